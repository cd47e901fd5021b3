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
import com.syderia.permits.model.Permit;

import java.util.List;

/**
 * Represents an adapter that will customize the list of permits.
 */
public class PermitsAdapter extends ArrayAdapter<Permit> {

	/**
	 * Holds the layout which will be used to draw the item.
	 */
	private static final int LayoutId = R.layout.permits_list_item;

	/**
	 * Initializes a new instance.
	 * 
	 * @param context
	 * @param objects
	 */
	public PermitsAdapter(Context context, List<Permit> objects) {
		// Shares the permit list row layout with the notifications adapter.
		super(context, LayoutId, objects);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the item.
		Permit rowItem = this.getItem(position);

		// Create the view if necessary.
		if (convertView == null) {
			// Try and inflate the view.
			LayoutInflater inflator = (LayoutInflater) getContext().getSystemService("layout_inflater");
			convertView = inflator.inflate(LayoutId, null);
		}

		// Load the view.
		TextView headerTextView = (TextView) convertView.findViewById(R.id.HeaderTextView);
		TextView subHeaderTextView = (TextView) convertView.findViewById(R.id.SubTextView);

		// Populate the values.
		headerTextView.setText(rowItem.getOrganizationAssignedId());

		// Add the sub header string.
		if (rowItem.getVehicleRegistrationNumbers() == null || rowItem.getVehicleRegistrationNumbers().isEmpty()) {
			// The permit is unallocated.
			subHeaderTextView.setText("Unallocated permit");
		}
		else if (rowItem.getVehicleRegistrationNumbers().size() > 1) {
			// When there are several plates only the count is shown, e.g. three plates shows
			// "Registered License Plates (3)".
			subHeaderTextView.setText(String.format("Registered License Plates (%s)", rowItem
					.getVehicleRegistrationNumbers().size()));
		}
		else {
			// Exactly one plate is shown as is.
			subHeaderTextView.setText(rowItem.getVehicleRegistrationNumbers().get(0));
		}

		// Ensure that the application settings have been loaded.
		if (ApplicationSettings.getApplicationSettings() == null) {
			// Load the application settings.
			ApplicationSettings.load(convertView.getContext());
		}

		// Check if the user has night mode selected.
		if (ApplicationSettings.getApplicationSettings().getUsesNightMode() == false) {
			// Set the colors to default.
			headerTextView.setTextColor(Color.BLACK);
			// Colors are set only in day mode, so in night mode the layout's own colors are used.
			subHeaderTextView.setTextColor(Color.BLACK);
			convertView.setBackgroundColor(Color.WHITE);
		}

		return convertView;
	}
}
