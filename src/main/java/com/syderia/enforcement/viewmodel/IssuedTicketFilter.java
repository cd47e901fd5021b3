package com.syderia.enforcement.viewmodel;

import android.widget.Filter;

import com.syderia.enforcement.model.IssuedTicket;

import java.util.ArrayList;

/**
 * Filters issued ticket items by the prefix of their ticket's string value.
 */
public class IssuedTicketFilter extends Filter {

    private ArrayList<IssuedTicketItem> _originalItems;
    private PaymentsAdapter<IssuedTicketItem, IssuedTicket> _adapter;

    public IssuedTicketFilter(PaymentsAdapter<IssuedTicketItem, IssuedTicket> adapter) {

        _adapter = adapter;
        _originalItems = new ArrayList<IssuedTicketItem>(_adapter.getItems());
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        FilterResults results = new FilterResults();

        // Convert characters to lowercase.
        final String prefixString = constraint == null ? null : constraint.toString().toLowerCase();

        // Use cached items if there aren't any filter settings.
        ArrayList<IssuedTicketItem> filteredItems = new ArrayList<IssuedTicketItem>(_originalItems);

        // An empty or null constraint restores every item from the snapshot.
        if (prefixString == null || prefixString.length() == 0) {

            results.values = filteredItems;
            results.count = filteredItems.size();

        } else {

            ArrayList<IssuedTicketItem> matchedItems = new ArrayList<IssuedTicketItem>();

            int offset = 0;

            for (int index = 0; index < filteredItems.size(); index++) {

                final IssuedTicketItem item = filteredItems.get(index);

                // Matches are made on the ticket's toString. Offset keeps the matches in the same
                // order as the source.
                offset += filterBy(matchedItems, item, prefixString, item.getItem().toString(), SearchType.Prefix, offset);
            }

            results.values = matchedItems;
            results.count = matchedItems.size();
        }

        return results;
    }

    /**
     * Returns 1 when the item was added and 0 otherwise. An item already in the results is
     * skipped.
     */
    private int filterBy(ArrayList<IssuedTicketItem> results, IssuedTicketItem item, String prefixString, String valueText, SearchType searchType, int index) {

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
        ArrayList<IssuedTicketItem> filteredResults = (ArrayList<IssuedTicketItem>) results.values;

        // The adapter contents are replaced with the matched items in order.
        _adapter.clear();

        int count = filteredResults.size();

        for (int i = 0; i < count; i++) {

            IssuedTicketItem item = filteredResults.get(i);
            _adapter.add(item);
        }
    }

    private enum SearchType {
        Prefix, Contains
    }
}
