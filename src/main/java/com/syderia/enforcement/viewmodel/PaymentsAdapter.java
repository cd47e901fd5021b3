/*
 * Shows checked items as two-line clickable rows, with one click listener shared by all rows. The
 * base ArrayAdapter gets its own copy of the items, which a filter may clear and refill. _items
 * keeps a separate full copy that is used for selection and for seeding filters. Settings are
 * loaded on demand to choose the day colours.
 */
package com.syderia.enforcement.viewmodel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;

import java.util.ArrayList;
import java.util.List;

public class PaymentsAdapter<TCheckedItem extends CheckedAdapterItem<T>, T> extends ArrayAdapter<TCheckedItem> {

    /**
     * Index that selectItemAtIndex treats as no selection.
     */
    public static final int DefaultSelectionIndex = -1;
    private static final int LayoutId = R.layout.jobs_list_item;
    private View.OnClickListener _clickListener;
    private List<TCheckedItem> _items;
    private Filter _filter = null;

    public PaymentsAdapter(Context context, List<TCheckedItem> items, View.OnClickListener clickListener) {

        // Separate copies keep the full list in _items intact when the displayed list is filtered.
        super(context, LayoutId, new ArrayList<TCheckedItem>(items));

        _items = new ArrayList<TCheckedItem>(items);
        _clickListener = clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        TCheckedItem item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.jobs_list_item, null);

            convertView.setClickable(true);
            // Clickability and the pressed background are set only on fresh inflation, and
            // recycled views keep them. In day mode the code below replaces the background with
            // white.
            convertView.setBackgroundResource(android.R.drawable.menuitem_background);
        }

        TextView headerTextView = (TextView)convertView.findViewById(R.id.HeaderTextView);
        TextView subTextView = (TextView)convertView.findViewById(R.id.SubTextView);

        // Populate the data into the template view using the data object
        headerTextView.setText(item.getDescription());

        // An empty sub-description removes the second line instead of leaving a blank one.
        if (item.getSubDescription().isEmpty()) {

            subTextView.setVisibility(View.GONE);

        } else {

            subTextView.setText(item.getSubDescription());
            subTextView.setVisibility(View.VISIBLE);
        }

        // The tag carries the item's position value so the shared listener can tell which row was
        // tapped.
        convertView.setTag(item.getPosition());
        convertView.setOnClickListener(_clickListener);

        if(ApplicationSettings.getApplicationSettings() == null) {

            ApplicationSettings.load(convertView.getContext());
        }

        if (!ApplicationSettings.getApplicationSettings().getUsesNightMode()) {

            headerTextView.setTextColor(Color.BLACK);
            subTextView.setTextColor(Color.BLACK);
            convertView.setBackgroundColor(Color.WHITE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Checks only the item at index in the full list and unchecks the others, comparing by
     * identity. A negative index such as -1 unchecks all and returns null; an index past the end
     * throws IndexOutOfBoundsException.
     */
    public TCheckedItem selectItemAtIndex(int index) {

        TCheckedItem selectedItem = null;

        if (index >= 0) {

            selectedItem = _items.get(index);
        }

        for (TCheckedItem item : _items) {

            item.setIsChecked(selectedItem == item);
        }

        return selectedItem;
    }

    public List<TCheckedItem> getItems() {

        return _items;
    }

    public void setFilter(Filter filter) {

        _filter = filter;
    }

    @Override
    public Filter getFilter() {

        return _filter;
    }
}
