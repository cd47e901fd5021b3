package com.syderia.permits.viewmodel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.permits.model.Region;

import java.util.List;

/**
 * Represents an adapter that will customize the list of permit regions.
 */
public class PermitRegionsAdapter extends ArrayAdapter<Region> {

	/**
	 * Holds the layout which will be used to draw the item.
	 */
	private static final int LayoutId = R.layout.custom_list_item;

	/**
	 * Initializes a new instance.
	 * 
	 * @param context
	 * @param objects
	 */
	public PermitRegionsAdapter(Context context, List<Region> objects) {
		// The same layout id is used for inflation in getView.
		super(context, LayoutId, objects);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the item.
		Region rowItem = this.getItem(position);

		// Create the view if necessary.
		if (convertView == null) {
			// Try and inflate the view.
			LayoutInflater inflator = (LayoutInflater) getContext().getSystemService("layout_inflater");
			// Inflated without a parent, so layout parameters from the XML root are not applied.
			convertView = inflator.inflate(LayoutId, null);
		}

		// Load the view.
		TextView headerTextView = (TextView) convertView.findViewById(R.id.custom_list_item);

		// Populate the values.
		headerTextView.setText(rowItem.getName());

		// Ensure that the application settings have been loaded.
		if (ApplicationSettings.getApplicationSettings() == null) {
			// Load the application settings.
			ApplicationSettings.load(convertView.getContext());
		}

		// Check if the user has night mode selected.
		if (ApplicationSettings.getApplicationSettings().getUsesNightMode() == false) {
			// Set the colors to default.
			headerTextView.setTextColor(Color.BLACK);
			// Both branches set the colors, so recycled views never keep the previous mode's
			// colors.
			convertView.setBackgroundColor(Color.WHITE);
		}
		else {
			// Set the colors to night mode.
			headerTextView.setTextColor(Color.WHITE);
			convertView.setBackgroundColor(Color.BLACK);
		}

		return convertView;
	}
}
