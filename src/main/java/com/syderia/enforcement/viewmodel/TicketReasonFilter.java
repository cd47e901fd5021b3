/*
 * Filters ticket reason rows with a lowercased query and ranks the matches for the adapter.
 * performFiltering builds the ranked list from a snapshot taken in the constructor, and
 * publishResults replaces the adapter's contents with that list. Rows added to the adapter after
 * construction are therefore never searched. Matches are grouped by how they match, in this order:
 * display code prefix, display code substring, code prefix, code substring, name prefix, name
 * substring. Within each group, rows keep code order.
 */
package com.syderia.enforcement.viewmodel;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TicketReasonFilter extends Filter {

    private enum SearchType {
        Prefix,
        Contains
    }

    private RowItemsAdapter _adapter;
    private List<TicketReasonCheckRowItem> _originalItems;

    public TicketReasonFilter(RowItemsAdapter adapter) {
        _adapter = adapter;

        // Create a copy for original values
        _originalItems = new ArrayList<>();
        // Every adapter row must be a TicketReasonCheckRowItem, or this cast throws
        // ClassCastException.
        for(RowItem rowItem : adapter.getItems()) {
            _originalItems.add((TicketReasonCheckRowItem)rowItem);
        }
    }

    @Override
    protected FilterResults performFiltering(CharSequence text) {
        // Order items by code, so that the results are sorted by code
        List<TicketReasonCheckRowItem> orderedOriginalItems = new ArrayList<>(_originalItems);
        Collections.sort(orderedOriginalItems);

        FilterResults results = new FilterResults();
        String query = text == null ? null : text.toString().toLowerCase();
        // An empty or null query returns the snapshot in its original adapter order, not the
        // sorted copy.
        if(query == null || query.length() == 0) {
            results.values = _originalItems;
            results.count = _originalItems.size();
        }
        else {
            ArrayList<TicketReasonCheckRowItem> newValues = new ArrayList<>();

            // Each counter holds how many items its group has so far. Adding up the counters of
            // the earlier groups gives the index where a new match for a later group is inserted.
            int codePrefixIndex = 0;
            int codeContainsIndex = 0;
            int displayCodePrefixIndex = 0;
            int displayCodeContainsIndex = 0;
            int namePrefixIndex = 0;
            int nameContainsIndex = 0;

            for(int i=0; i<orderedOriginalItems.size(); i++) {
                TicketReasonCheckRowItem item = orderedOriginalItems.get(i);

                // insertIndex grows by one group size before each test, so each test inserts at
                // the end of its own group. Example: item A (code 01) matches only by name prefix
                // and goes to index 0. Item B (code 02) then matches by display code prefix, is
                // inserted at index 0, and ends up before A.
                int insertIndex = displayCodePrefixIndex;

                // Try display code
                displayCodePrefixIndex += filterBy(
                        newValues,
                        item,
                        query,
                        item.getTicketReason().getDisplayCode(),
                        SearchType.Prefix,
                        insertIndex);

                insertIndex += displayCodeContainsIndex;

                // After a prefix match the item is already in the list, so this contains test
                // returns 0. Each item therefore stays in the first group it matches.
                displayCodeContainsIndex += filterBy(
                        newValues,
                        item,
                        query,
                        item.getTicketReason().getDisplayCode(),
                        SearchType.Contains,
                        insertIndex);

                insertIndex+= codePrefixIndex;

                // Try code
                codePrefixIndex += filterBy(
                        newValues,
                        item,
                        query,
                        item.getTicketReason().getCode(),
                        SearchType.Prefix,
                        insertIndex);

                insertIndex += codeContainsIndex;

                codeContainsIndex += filterBy(
                        newValues,
                        item,
                        query,
                        item.getTicketReason().getCode(),
                        SearchType.Contains,
                        insertIndex);

                insertIndex+= namePrefixIndex;

                // Try name
                namePrefixIndex += filterBy(
                        newValues,
                        item,
                        query,
                        item.getTicketReason().getName(),
                        SearchType.Prefix,
                        insertIndex);

                insertIndex += nameContainsIndex;

                nameContainsIndex += filterBy(
                        newValues,
                        item,
                        query,
                        item.getTicketReason().getName(),
                        SearchType.Contains,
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
        ArrayList<TicketReasonCheckRowItem> items = (ArrayList<TicketReasonCheckRowItem>)results.values;
        _adapter.clear();
        for(int i = 0, count = items.size(); i < count; i++) {
            RowItem item = items.get(i);
            _adapter.add(item);
        }
    }

    /**
     * Inserts the item at insertIndex and returns 1 when compareValue matches the query in the
     * given way, otherwise returns 0. The caller adds the result to that group's counter.
     * compareValue must be non-null because it is lowercased.
     */
    private int filterBy(ArrayList<TicketReasonCheckRowItem> newValues, TicketReasonCheckRowItem item, String query, String compareValue, SearchType comparator, int insertIndex) {
        // Skips items that an earlier test already placed, so each item appears in the list at
        // most once.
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
