/*
 * Binds each EnforcementRegion to a reused or newly inflated row. The row shows the name as
 * header, the infringing frog count as value, and a subtitle built from the unique name plus, for
 * permit regions, the applied-permit count. When night mode is off, the row gets black text on
 * white, and application settings are loaded first if they are not loaded yet.
 */
package com.syderia.regions.viewmodel;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.regions.model.EnforcementRegion;

import java.util.List;

public class EnforcementRegionsAdapter extends ArrayAdapter<EnforcementRegion> {
	private static final int LayoutId = R.layout.enforcement_region_row_list_item;

	public EnforcementRegionsAdapter(Context context, List<EnforcementRegion> values) {
		super(context, LayoutId, values);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		EnforcementRegion region = getItem(position);

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(LayoutId, null);
		}

		TextView headerTextView = (TextView)row.findViewById(R.id.HeaderTextView);
		TextView valueTextView = (TextView)row.findViewById(R.id.ValueTextView);
		TextView subtitleTextView = (TextView)row.findViewById(R.id.SubtitleTextView);

		headerTextView.setText(region.getName());
		valueTextView.setText(String.valueOf(region.getInfringingFrogCount()));

		String uniqueName = region.getUniqueName() != null ? region.getUniqueName() : "";

		if (region.getIsPermitRegion()) {
			// For example, unique name "Zone A" with 3 permits gives "Zone A\nApplied Permits: 3",
			// while an empty unique name gives just "Applied Permits: 3" with no leading newline.
			uniqueName = String.format("%s%sApplied Permits: %d", uniqueName, !uniqueName.isEmpty() ? "\n" : "", region.getAppliedPermitsCount());
		}

		if (uniqueName.isEmpty()) {
			// Rows are recycled, so the subtitle is shown again below whenever there is text for it.
			subtitleTextView.setVisibility(View.GONE);
		} else {
			subtitleTextView.setVisibility(View.VISIBLE);
			subtitleTextView.setText(uniqueName);
		}

		// Settings must be loaded before the night-mode check below, which calls straight through
		// the returned instance.
		if (ApplicationSettings.getApplicationSettings() == null) {
			ApplicationSettings.load(row.getContext());
		}

		// Only day mode sets colors here; in night mode the colors the row already has are left
		// unchanged.
		if (!ApplicationSettings.getApplicationSettings().getUsesNightMode()) {
			headerTextView.setTextColor(Color.BLACK);
			valueTextView.setTextColor(Color.BLACK);
			subtitleTextView.setTextColor(Color.BLACK);
			row.setBackgroundColor(Color.WHITE);
		}

		return row;
	}
}
