/*
 * Narrows a VehicleNoticesAdapter to items whose model text starts with the typed text, ignoring
 * case. performFiltering builds a new list from a snapshot of the adapter's items, and
 * publishResults replaces the adapter's contents with that list. Both read the snapshot taken in
 * the constructor, so items added to the adapter later are never searched.
 */
package com.syderia.vehiclenotices.viewmodel;

import android.widget.Filter;

import com.syderia.vehiclenotices.model.MappedVehicleNotices;

import java.util.ArrayList;

public class MappedVehicleNoticesFilter extends Filter
{
    private enum SearchType {
        Prefix,
        Contains
    }

    /**
     * Copied once from the adapter's getItems; every filter pass starts again from this full list,
     * so clearing the adapter does not lose items.
     */
    private ArrayList<MappedVehicleNoticesItem> _originalItems;
    private VehicleNoticesAdapter<MappedVehicleNoticesItem, MappedVehicleNotices> _adapter;

    public MappedVehicleNoticesFilter(VehicleNoticesAdapter<MappedVehicleNoticesItem, MappedVehicleNotices> adapter)
    {
        _adapter = adapter;
        this._originalItems = new ArrayList<MappedVehicleNoticesItem>(_adapter.getItems());
    }
	
	@Override
	protected FilterResults performFiltering(CharSequence constraint) 
	{
		FilterResults results = new FilterResults();

        // Lowercased so it can match the lowercased item text in filterBy. A null or empty
        // constraint returns every item.
        String filterString = constraint == null ? null : constraint.toString().toLowerCase();
        final ArrayList<MappedVehicleNoticesItem> items = new ArrayList<MappedVehicleNoticesItem>(_originalItems);

        if (filterString == null || filterString.length() == 0)
        {
            results.values = items;
            results.count = items.size();
        }
        else
        {
            final ArrayList<MappedVehicleNoticesItem> filteredItems = new ArrayList<MappedVehicleNoticesItem>();
            // Index where the next prefix match is inserted, and also the running count of
            // matches.
            int startsWithCount = 0;

            for (int i = 0; i < items.size(); i++)
            {
                MappedVehicleNoticesItem item = items.get(i);
                // Matches against the model's toString, not the displayed description. Each match
                // is inserted at startsWithCount, which then grows by one, so matches keep their
                // order. For example, with "AB1", "XY2", "AB3" and "ab", AB1 goes to index 0 and
                // AB3 to index 1.
                startsWithCount += filterBy(filteredItems, item, filterString, item.getItem().toString(), SearchType.Prefix, startsWithCount);
            }

            results.values = filteredItems;
            results.count = filteredItems.size();
        }

        return results;
	}

	@Override
    @SuppressWarnings("unchecked")
	protected void publishResults(CharSequence constraint, FilterResults results) 
	{
		final ArrayList<MappedVehicleNoticesItem> items = (ArrayList<MappedVehicleNoticesItem>)results.values;

		// The adapter is emptied first so it shows exactly the filtered list.
		_adapter.clear();
		
		final int count = items.size();
		
		for (int i = 0; i < count; i++) 
		{
			MappedVehicleNoticesItem item = items.get(i);
			_adapter.add(item);
		}
	}

    /**
     * Returns 1 if the item was inserted at startsWithAppendIdx, otherwise 0, so the caller can
     * move its insert index forward.
     */
    private int filterBy(ArrayList<MappedVehicleNoticesItem> filteredItems, MappedVehicleNoticesItem item, String filterTerm, String itemValue, SearchType preferredSearchType, int startsWithAppendIdx)
    {
        int appendCount = 0;

        // An item already in the list is skipped, so duplicates are not added.
        if (!filteredItems.contains(item))
        {
            String toFilter = itemValue.toLowerCase();

            if (preferredSearchType == SearchType.Prefix)
            {
                if (toFilter.startsWith(filterTerm))
                {
                    filteredItems.add(startsWithAppendIdx, item);
                    appendCount++;
                }
            }
            else if (preferredSearchType == SearchType.Contains)
            {
                if (toFilter.contains(filterTerm))
                {
                    filteredItems.add(startsWithAppendIdx, item);
                    appendCount++;
                }
            }
        }

        return appendCount;
    }
}
