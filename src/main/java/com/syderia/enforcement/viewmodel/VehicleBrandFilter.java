/*
 * Filters vehicle brand rows so that only brands whose name starts with the query, ignoring case,
 * stay in the adapter. performFiltering works on a copy of the rows taken when the filter was
 * built. publishResults then clears the adapter and adds the chosen rows back. An empty or null
 * query restores all the original rows.
 */
package com.syderia.enforcement.viewmodel;

import android.widget.Filter;

import com.syderia.enforcement.model.VehicleBrand;

import java.util.ArrayList;

public class VehicleBrandFilter extends Filter {

    private enum SearchType {
        Prefix,
        Contains
    }

    private CheckedItemsAdapter<VehicleBrandItem, VehicleBrand> _adapter;
    private ArrayList<VehicleBrandItem> _originalItems;

    public VehicleBrandFilter(CheckedItemsAdapter<VehicleBrandItem, VehicleBrand> adapter) {
        _adapter = adapter;

        // Create a copy for original values
        _originalItems = new ArrayList<>(_adapter.getItems());
    }

    @Override
    protected FilterResults performFiltering(CharSequence text) {
        FilterResults results = new FilterResults();
        String query = text == null ? null : text.toString().toLowerCase();

        ArrayList<VehicleBrandItem> orderedOriginalItems = new ArrayList<>(_originalItems);

        if(query == null || query.length() == 0) {
            results.values = orderedOriginalItems;
            results.count = orderedOriginalItems.size();
        }
        else {
            ArrayList<VehicleBrandItem> newValues = new ArrayList<>();

            int namePrefixIndex = 0;

            for(int i=0; i<orderedOriginalItems.size(); i++) {
                VehicleBrandItem item = orderedOriginalItems.get(i);

                // namePrefixIndex equals the number of matches so far, so each match is appended
                // and results keep their original order. Example: with query "al", the rows
                // "Alpha", "Beta" and "Alps" give [Alpha, Alps].
                int insertIndex = namePrefixIndex;

                // Try name
                namePrefixIndex += filterBy(
                        newValues,
                        item,
                        query,
                        item.getItem().getName(),
                        SearchType.Prefix,
                        insertIndex);
            }

            results.values = newValues;
            results.count = newValues.size();
        }

        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Both branches of performFiltering produce an ArrayList, so this cast holds.
        ArrayList<VehicleBrandItem> items = (ArrayList<VehicleBrandItem>)results.values;
        _adapter.clear();
        for(int i = 0, count = items.size(); i < count; i++) {
            VehicleBrandItem item = items.get(i);
            _adapter.add(item);
        }
    }

    /**
     * Inserts the item at insertIndex and returns 1 on a match, otherwise 0. The name must be
     * non-null because it is lowercased.
     */
    private int filterBy(ArrayList<VehicleBrandItem> newValues, VehicleBrandItem item, String query, String compareValue, SearchType comparator, int insertIndex) {
        if(newValues.contains(item)) {
            return 0;
        }
        else {
            String cmpstr = compareValue.toLowerCase();
            if(comparator == SearchType.Prefix && cmpstr.startsWith(query)) {
                newValues.add(insertIndex, item);
                return 1;
            }
            else if(comparator == SearchType.Contains && cmpstr.contains(query)) {
                newValues.add(insertIndex, item);
                return 1;
            }
        }

        return 0;
    }
}
