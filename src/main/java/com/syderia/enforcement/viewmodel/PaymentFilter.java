/*
 * Narrows a payments adapter to the payment items whose payment text, from toString, starts with
 * the typed constraint, ignoring case. The adapter's items are copied once at construction. Each
 * filter pass works from that copy, and publishResults clears the adapter and adds the matches
 * back one by one. Android runs performFiltering on a worker thread and publishResults on the UI
 * thread.
 */
package com.syderia.enforcement.viewmodel;

import android.widget.Filter;

import com.syderia.enforcement.model.Payment;

import java.util.ArrayList;

public class PaymentFilter extends Filter {

    private ArrayList<PaymentItem> _originalItems;
    private PaymentsAdapter<PaymentItem, Payment> _adapter;

    public PaymentFilter(PaymentsAdapter<PaymentItem, Payment> adapter) {

        _adapter = adapter;
        // getItems returns the adapter's full list rather than the rows currently shown, so a
        // filter built after an earlier pass still starts from every item.
        _originalItems = new ArrayList<PaymentItem>(_adapter.getItems());
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        FilterResults results = new FilterResults();

        // Convert characters to lowercase.
        final String prefixString = constraint == null ? null : constraint.toString().toLowerCase();

        // Use cached items if there aren't any filter settings.
        ArrayList<PaymentItem> filteredItems = new ArrayList<PaymentItem>(_originalItems);

        // A null or empty constraint gives back the whole snapshot.
        if (prefixString == null || prefixString.length() == 0) {

            results.values = filteredItems;
            results.count = filteredItems.size();

        } else {

            ArrayList<PaymentItem> matchedItems = new ArrayList<PaymentItem>();

            // Equals the number of matches so far, so each insertion lands at the end. Example:
            // for payments ab1, xy2, AB3 and constraint ab, the result is ab1 then AB3.
            int offset = 0;

            for (int index = 0; index < filteredItems.size(); index++) {

                final PaymentItem item = filteredItems.get(index);

                offset += filterBy(matchedItems, item, prefixString, item.getItem().toString(), SearchType.Prefix, offset);
            }

            results.values = matchedItems;
            results.count = matchedItems.size();
        }

        return results;
    }

    /**
     * Lower-cases the value before comparing, to match the already lower-cased constraint. Returns
     * 1 on insertion and 0 on a miss or a duplicate.
     */
    private int filterBy(ArrayList<PaymentItem> results, PaymentItem item, String prefixString, String valueText, SearchType searchType, int index) {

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
        ArrayList<PaymentItem> filteredResults = (ArrayList<PaymentItem>) results.values;

        _adapter.clear();

        int count = filteredResults.size();

        for (int i = 0; i < count; i++) {

            PaymentItem item = filteredResults.get(i);
            _adapter.add(item);
        }
    }

    private enum SearchType {
        Prefix, Contains
    }
}
