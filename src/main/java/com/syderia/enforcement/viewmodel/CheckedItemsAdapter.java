/*
 * Shows CheckedAdapterItems as list rows with a description, optional sub-text and a radio button,
 * and selectItemAtIndex leaves at most one item checked. The adapter keeps two lists: the
 * ArrayAdapter's displayed list, which a filter may clear and refill, and a private full list
 * whose indices selectItemAtIndex uses. getView remembers every RadioButton it binds, so a new
 * selection also updates rows already on screen. Row clicks go to the caller's listener, with the
 * item's position as the view tag.
 */
package com.syderia.enforcement.viewmodel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;

import java.util.ArrayList;
import java.util.List;

public class CheckedItemsAdapter<TCheckedItem extends CheckedAdapterItem<T>, T> extends ArrayAdapter<TCheckedItem>{
    private final static int LayoutId = R.layout.checkeditems_list_item;
    private List<TCheckedItem> _items;
    /**
     * Every radio button that getView has bound; recycled rows reuse their buttons, so the list
     * grows only when a new row is inflated.
     */
    private List<RadioButton> _radioButtons;
    private View.OnClickListener _clickListener;
    private Filter _filter;

    /**
     * selectItemAtIndex treats any negative index as clearing the selection, and this value is -1.
     */
    public final static int DefaultSelectionIndex = -1;

    public CheckedItemsAdapter(Context context, List<TCheckedItem> items,
                               View.OnClickListener clickListener) {
        // Two separate copies: a filter clears and refills the superclass list, while _items
        // always keeps every item.
        super(context, LayoutId, new ArrayList(items));
        _filter = null;
        _radioButtons = new ArrayList<>();
        _items = new ArrayList<>(items);
        _clickListener = clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedAdapterItem item = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.checkeditems_list_item, null);
            convertView.setClickable(true);
            convertView.setBackgroundResource(android.R.drawable.menuitem_background);
        }

        TextView headerTextView = (TextView) convertView.findViewById(R.id.HeaderTextView);
        TextView subTextView = (TextView) convertView.findViewById(R.id.SubTextView);
        RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.SelectedItemRadioButton);

        if (ApplicationSettings.getApplicationSettings() == null) {
            ApplicationSettings.load(convertView.getContext());
        }

        // Colors are set here only in day mode; in night mode the layout keeps its own colors.
        if (ApplicationSettings.getApplicationSettings().getUsesNightMode() == false) {
            headerTextView.setTextColor(Color.BLACK);
            subTextView.setTextColor(Color.BLACK);
            convertView.setBackgroundColor(Color.WHITE);
        }

        if (!_radioButtons.contains(radioButton)) {
            _radioButtons.add(radioButton);
        }

        // The button is retagged on every bind, so a recycled button points at the item it now
        // shows, which is what selectItemAtIndex compares against.
        radioButton.setTag(item);

        // Acts only when a button becomes checked, and looks the item up in the full list so the
        // index stays correct while the shown list is filtered.
        CompoundButton.OnCheckedChangeListener radioClickListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CheckedAdapterItem item = (CheckedAdapterItem) buttonView.getTag();
                if (isChecked) {
                    selectItemAtIndex(_items.indexOf(item));
                }
            }
        };

        radioButton.setOnCheckedChangeListener(radioClickListener);

        headerTextView.setText(item.getDescription());

        if (item.getSubDescription().isEmpty()) {
            subTextView.setVisibility(View.GONE);
        } else {
            subTextView.setText(item.getSubDescription());
            subTextView.setVisibility(View.VISIBLE);
        }

        // The listener is already attached, so if this call flips the button to checked it runs
        // selectItemAtIndex for this item.
        radioButton.setChecked(item.getIsChecked());
        // The button is not clickable, so taps reach the row's click listener instead.
        radioButton.setClickable(false);

        convertView.setTag(Integer.valueOf(item.getPosition()));
        convertView.setOnClickListener(_clickListener);

        return convertView;
    }

    /**
     * Checks the item at index in the full list, unchecks all others, then syncs every tracked
     * button by its tag. With items A, B and C and an index of 1, only B is checked and B is
     * returned. A negative index clears every item and returns null, and an index past the end
     * throws IndexOutOfBoundsException.
     */
    public TCheckedItem selectItemAtIndex(int index) {
        CheckedAdapterItem selectedItem = null;
        if (index >= 0) {
            selectedItem = _items.get(index);
        }
        for (CheckedAdapterItem item : _items) {
            boolean itemChecked = (selectedItem == item);
            item.setIsChecked(itemChecked);
        }

        for (RadioButton radioButton : _radioButtons) {
            CheckedAdapterItem item = (CheckedAdapterItem) radioButton.getTag();
            radioButton.setChecked((selectedItem == item));
        }

        return (TCheckedItem) selectedItem;
    }

    /**
     * Returns the internal full list itself, not a copy.
     */
    public List<TCheckedItem> getItems() { return _items; }

    public void setFilter(Filter filter) {
        _filter = filter;
    }

    /**
     * Returns null until setFilter has been called.
     */
    @Override
    public Filter getFilter() {
        return _filter;
    }
}
