/*
 * Narrows a checked-items adapter of custom field entries to those whose text starts with the
 * typed constraint, ignoring case. The constructor snapshots the adapter's items once. Each call
 * to performFiltering builds a new list from that snapshot, and publishResults clears the adapter
 * and refills it, so every pass starts from the snapshot and not from what the adapter currently
 * shows. Android's Filter runs performFiltering off the UI thread and publishResults on it.
 */
package com.syderia.enforcement.viewmodel;

import android.widget.Filter;

import java.util.ArrayList;

public class CustomFieldFilter extends Filter {

    /**
     * Copy of the adapter's items taken at construction, so items added to the adapter afterwards
     * never take part in later filter passes.
     */
    private ArrayList<CustomFieldItem> _originalItems;
    private CheckedItemsAdapter<CustomFieldItem, String> _adapter;

    public CustomFieldFilter(CheckedItemsAdapter<CustomFieldItem, String> adapter) {

        _adapter = adapter;
        _originalItems = new ArrayList<CustomFieldItem>(_adapter.getItems());
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        FilterResults results = new FilterResults();

        // Convert characters to lowercase.
        final String prefixString = constraint == null ? null : constraint.toString().toLowerCase();

        // Use cached items if there aren't any filter settings.
        ArrayList<CustomFieldItem> filteredItems = new ArrayList<CustomFieldItem>(_originalItems);

        // A null or empty constraint returns every snapshot item, which restores the full list.
        if (prefixString == null || prefixString.length() == 0) {

            results.values = filteredItems;
            results.count = filteredItems.size();

        } else {

            ArrayList<CustomFieldItem> matchedItems = new ArrayList<CustomFieldItem>();

            // Holds the number of matches so far, so each match is inserted at the end and the
            // original order is kept. Example: items Red, Blue, rose with constraint R put Red at
            // 0, skip Blue, then put rose at 1.
            int offset = 0;

            for (int index = 0; index < filteredItems.size(); index++) {

                final CustomFieldItem item = filteredItems.get(index);

                offset += filterBy(matchedItems, item, prefixString, item.getItem(), SearchType.Prefix, offset);
            }

            results.values = matchedItems;
            results.count = matchedItems.size();
        }

        return results;
    }

    /**
     * Returns 1 when the item was added and 0 otherwise, including when it is already in the
     * results. This keeps the caller's offset equal to the result size.
     */
    private int filterBy(ArrayList<CustomFieldItem> results, CustomFieldItem item, String prefixString, String valueText, SearchType searchType, int index) {

        boolean countAsSuccessful = false;

        if (!results.contains(item)) {

            valueText = valueText.toLowerCase();

            if (searchType == SearchType.Prefix) {

                // Check if the string starts with the filter text.
                if (valueText.startsWith(prefixString)) {

                    results.add(index, item);

                    countAsSuccessful = true;
                }

            } else if (searchType == SearchType.Contains) {

                // Check if the string contains anywhere the filter text.
                if (valueText.contains(prefixString)) {

                    results.add(index, item);

                    countAsSuccessful = true;
                }
            }
        }

        return countAsSuccessful ? 1 : 0;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

        // Replace the adapter contents with the filtered results.
        ArrayList<CustomFieldItem> filteredResults = (ArrayList<CustomFieldItem>) results.values;

        _adapter.clear();

        int count = filteredResults.size();

        for (int i = 0; i < count; i++) {

            CustomFieldItem item = filteredResults.get(i);
            _adapter.add(item);
        }
    }

    private enum SearchType {
        Prefix, Contains
    }
}
