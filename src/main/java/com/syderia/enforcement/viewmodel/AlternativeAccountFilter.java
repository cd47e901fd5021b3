/*
 * Filters the adapter's alternative-account rows by a case-insensitive prefix match on each
 * account's name. The constructor copies the adapter's item list once, and every search runs
 * against that copy rather than against the rows currently shown. performFiltering builds the
 * matching list, and publishResults replaces the adapter's displayed rows with it; as with any
 * Android Filter, the first runs on a worker thread and the second on the UI thread. Only the
 * displayed rows change, and the list returned by the adapter's getItems is left as it was.
 */
package com.syderia.enforcement.viewmodel;

import android.widget.Filter;

import com.syderia.enforcement.model.AlternativeAccount;

import java.util.ArrayList;

public class AlternativeAccountFilter extends Filter {
    private enum SearchType {Prefix, Contains}

    private ArrayList<AlternativeAccountItem> _originalItems;
    private CheckedItemsAdapter<AlternativeAccountItem, AlternativeAccount> _adapter;

    public AlternativeAccountFilter(CheckedItemsAdapter<AlternativeAccountItem, AlternativeAccount> adapter) {
        _adapter = adapter;
        // Copy taken at construction, so items added to the adapter later are never searched.
        _originalItems = new ArrayList<>(_adapter.getItems());
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();

        String filterString = constraint == null ? null : constraint.toString().toLowerCase();
        ArrayList<AlternativeAccountItem> showingItems = new ArrayList<>(_originalItems);

        // An empty or null constraint restores every original item.
        if (filterString == null || filterString.length() == 0) {
            filterResults.values = showingItems;
            filterResults.count = showingItems.size();

            return filterResults;
        }

        ArrayList<AlternativeAccountItem> itemsMatchingFilter = new ArrayList<>();
        // Each match goes in at currentInsertIndex, which then grows by one, so matches keep their
        // original order. For names "Alpha", "beta" and "Alfred" with constraint "AL", the result
        // is Alpha then Alfred.
        int currentInsertIndex = 0;
        int numItems = showingItems.size();
        for (int i = 0; i < numItems; i++) {
            AlternativeAccountItem item = showingItems.get(i);
            currentInsertIndex += filterBy(itemsMatchingFilter, item, filterString, item.getItem().getName(),
                    SearchType.Prefix, currentInsertIndex);
        }

        filterResults.values = itemsMatchingFilter;
        filterResults.count = itemsMatchingFilter.size();

        return filterResults;
    }


    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Unchecked cast; performFiltering puts an ArrayList in values on both of its return
        // paths.
        ArrayList<AlternativeAccountItem> filteredItems = (ArrayList<AlternativeAccountItem>)results.values;
        _adapter.clear();
        int numItems = filteredItems.size();
        for(int i = 0; i < numItems; i++) {
            AlternativeAccountItem item = filteredItems.get(i);
            _adapter.add(item);
        }
    }

    /**
     * Inserts item at index when its lowercased description starts with (Prefix) or contains
     * (Contains) the already-lowercased filter string, and returns 1 if it was added and 0
     * otherwise. An item already in the list is never added twice.
     */
    private int filterBy(ArrayList<AlternativeAccountItem> itemsMatchingFilter, AlternativeAccountItem item,
                         String filterString, String itemStringDescription, SearchType searchType,
                         int index) {
        if (!itemsMatchingFilter.contains(item)) {
            String description = itemStringDescription.toLowerCase();
            if (searchType == SearchType.Prefix) {
                if (description.startsWith(filterString)) {
                    itemsMatchingFilter.add(index, item);
                    return 1;
                }
            } else if (searchType == SearchType.Contains) {
                if (description.contains(filterString)) {
                    itemsMatchingFilter.add(index, item);
                    return 1;
                }
            }
        }

        return 0;
    }
}
