/*
 * ArrayAdapter that shows CheckedAdapterItems as heading/subtext rows and hands each row's click
 * to the listener it is given. The constructor copies the items twice. The ArrayAdapter's list is
 * what is shown, and it is changed by clear and add. _items is what selectItemAtIndex and getItems
 * use, and those calls never change it, so selection works on the full list even while a filter is
 * applied.
 */
package com.syderia.vehiclenotices.viewmodel;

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
import com.syderia.enforcement.viewmodel.CheckedAdapterItem;

import java.util.ArrayList;
import java.util.List;

public class VehicleNoticesAdapter<TCheckedItem extends CheckedAdapterItem<T>, T> extends ArrayAdapter<TCheckedItem>
{
	private static final int LayoutId = R.layout.permits_list_item;
    /**
     * Passing this to selectItemAtIndex unchecks every item.
     */
    public static final int DefaultSelectionIndex = -1;

    private View.OnClickListener _clickListener;
    private List<TCheckedItem> _items;
    /**
     * getFilter returns null until setFilter is called.
     */
    private Filter _filter = null;

    public VehicleNoticesAdapter(Context context, List<TCheckedItem> items, View.OnClickListener clickListener)
	{
		super(context, LayoutId, new ArrayList<TCheckedItem>(items));

        _items = new ArrayList<TCheckedItem>(items);
        _clickListener = clickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		@SuppressWarnings("unchecked")
		CheckedAdapterItem<T> item = (CheckedAdapterItem<T>)getItem(position);
		View view = convertView;
		
		if (view == null) 
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, and only when no recycled view is given. Rows reuse
			// whatever convertView they receive.
			view = vi.inflate(LayoutId, null);
			
			view.setClickable(true);
			view.setBackgroundResource(android.R.drawable.menuitem_background);
		}

		TextView headerText = (TextView)view.findViewById(R.id.HeaderTextView);
		TextView subText = (TextView)view.findViewById(R.id.SubTextView);

		headerText.setText(item.getDescription());
		
		// An empty subtext hides its view, so the heading stands alone. Otherwise the view is
		// shown again, which matters for recycled rows.
		if (item.getSubDescription().isEmpty())
		{
			subText.setVisibility(View.GONE);
		}
		else
		{
			subText.setText(item.getSubDescription());
			subText.setVisibility(View.VISIBLE);
		}

		// The click listener can read the item's own position from the tag, not the row index,
		// which differs once the list is filtered.
		view.setTag(item.getPosition());
		view.setOnClickListener(_clickListener);

        // Settings are loaded on first use, so the night-mode check below does not read null.
        if (ApplicationSettings.getApplicationSettings() == null)
        {
            ApplicationSettings.load(view.getContext());
        }

        // Only day mode forces black text on a white background. In night mode the colors are left
        // as they are.
        if (!ApplicationSettings.getApplicationSettings().getUsesNightMode())
        {
            headerText.setTextColor(Color.BLACK);
            subText.setTextColor(Color.BLACK);
            view.setBackgroundColor(Color.WHITE);
        }
		
		return view;
	}

    public TCheckedItem selectItemAtIndex(int position)
    {
        // A negative position selects nothing. Otherwise the item at that index in the full list
        // is checked and all others are unchecked.
        TCheckedItem checked = position >= 0 ? _items.get(position) : null;

        for (TCheckedItem item : _items)
        {
            item.setIsChecked(checked == item ? true : false);
        }

        return checked;
    }

    public List<TCheckedItem> getItems()
    {
        return _items;
    }

    public void setFilter(Filter filter)
    {
        _filter = filter;
    }

    @Override
    public Filter getFilter() {
        return _filter;
    }
}
