/*
 * Filters a checked-items adapter of street names by case-insensitive name prefix. Items are
 * snapshotted once at construction; performFiltering builds the matching subset from that
 * snapshot, and publishResults clears the adapter and re-adds the matches in their original order.
 * Every filtering pass therefore starts from the full snapshot rather than from the items
 * currently shown.
 */
package com.syderia.enforcement.viewmodel;

import android.widget.Filter;

import com.syderia.enforcement.model.StreetName;

import java.util.ArrayList;

public class StreetNameFilter extends Filter {

    private enum SearchType {
        Prefix,
        Contains
    }

    private CheckedItemsAdapter<StreetNameItem, StreetName> _adapter;
    private ArrayList<StreetNameItem> _originalItems;

    public StreetNameFilter(CheckedItemsAdapter<StreetNameItem, StreetName> adapter) {
        _adapter = adapter;
        // The copy is taken now, so items added to the adapter later are not searchable by this
        // filter.
        _originalItems = new ArrayList<StreetNameItem>(_adapter.getItems());
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();

        // A null or empty constraint shows all.
        String searchString = constraint == null ? null : constraint.toString().toLowerCase();
        ArrayList<StreetNameItem> values = new ArrayList<>(_originalItems);

        if (searchString == null || searchString.length() == 0) {
            results.values = values;
            results.count = values.size();
        } else {
            // Filter.
            ArrayList<StreetNameItem> filteredItems = new ArrayList<>();

            // Each match is inserted at the count of earlier matches, which equals the list size,
            // so matches keep their source order; for example, searching "ma" over "Main St",
            // "High St", "Maple Rd" yields "Main St", "Maple Rd".
            int itemsAddedBeforeSearch = 0;

            for (int i = 0; i < values.size(); i++){
                StreetNameItem item =  values.get(i);
                itemsAddedBeforeSearch += filterBy(filteredItems, item, searchString, item.getItem().getName(), SearchType.Prefix, itemsAddedBeforeSearch + 0);
            }

            results.values = filteredItems;
            results.count = filteredItems.size();
        }

        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Replaces the adapter contents with the filtered list; an empty result leaves the adapter
        // empty.
        ArrayList<StreetNameItem> filteredResults = (ArrayList<StreetNameItem>)results.values;
        _adapter.clear();
        int limit = filteredResults.size();
        for (int i = 0; i < limit; i++){
            StreetNameItem item = filteredResults.get(i);
            _adapter.add(item);
        }
    }

    /**
     * Both key and search text are compared lower-cased; returns 1 if the item was inserted at the
     * given index, else 0.
     */
    private int filterBy(ArrayList<StreetNameItem> filteredItems, StreetNameItem sourceItem, String searchString, String key, SearchType searchType, int location){

        int itemsAdded = 0;

        // Add the item if it doesn't exist already (prevents dupes from performing multiple searches)
        if (!filteredItems.contains(sourceItem)) {

            key = key.toLowerCase();

            if (searchType == SearchType.Prefix) {
                if (key.startsWith(searchString)){
                    filteredItems.add(location, sourceItem);
                    itemsAdded++;
                }
            } else if (searchType == SearchType.Contains) {
                if (key.contains(searchString)){
                    filteredItems.add(location, sourceItem);
                    itemsAdded++;
                }
            }
        }
        return itemsAdded;
    }
}
