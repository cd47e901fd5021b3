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
import com.syderia.enforcement.model.Constants;
import com.syderia.permits.model.PermitNotification;

import java.util.List;

/**
 * Customizes the list of permit notifications.
 */
public class PermitNotificationsAdapter extends ArrayAdapter<PermitNotification> {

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
	public PermitNotificationsAdapter(Context context, List<PermitNotification> objects) {
		// The layout id passed here is also used for inflation in getView.
		super(context, LayoutId, objects);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the item.
		PermitNotification rowItem = this.getItem(position);

		// Create the view if necessary.
		if (convertView == null) {
			// Try and inflate the view.
			LayoutInflater inflator = (LayoutInflater) getContext().getSystemService("layout_inflater");
			// Inflated without a parent, so layout parameters from the XML root are not applied.
			convertView = inflator.inflate(LayoutId, null);
		}

		// Load the view.
		TextView headerTextView = (TextView) convertView.findViewById(R.id.HeaderTextView);
		TextView subHeaderTextView = (TextView) convertView.findViewById(R.id.SubTextView);

		// Populate the values.
		headerTextView.setText(rowItem.getPermitNotificationState().getDescription());
		// Shows "N/A" when the recorded time cannot be formatted.
		subHeaderTextView.setText(Constants.getLongTimeFormatOrDefault(rowItem.getRecordedOn(), "N/A"));

		// Ensure that the application settings have been loaded.
		if (ApplicationSettings.getApplicationSettings() == null) {
			// Load the application settings.
			ApplicationSettings.load(convertView.getContext());
		}

		// Check if the user has night mode selected.
		if (ApplicationSettings.getApplicationSettings().getUsesNightMode() == false) {
			// Set the colors to default.
			headerTextView.setTextColor(Color.BLACK);
			// Colors are set only in day mode; a recycled view keeps whatever colors it already
			// had, so night mode relies on the layout defaults.
			subHeaderTextView.setTextColor(Color.BLACK);
			convertView.setBackgroundColor(Color.WHITE);
		}

		return convertView;
	}

}
