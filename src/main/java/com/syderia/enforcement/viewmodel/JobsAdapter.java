/*
 * Lists jobs as rows of two text lines, marks bays that still need payment, and uses dark text on
 * white when night mode is off. Filtering is delegated to a Filter supplied from outside through
 * setFilter.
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
import com.syderia.enforcement.model.Job;

import java.util.List;

public class JobsAdapter extends ArrayAdapter<Job> {

    /**
     * Layout passed to the base ArrayAdapter; getView inflates the same layout itself.
     */
    private static final int LayoutId = R.layout.jobs_list_item;
    private Filter _filter = null;

    public JobsAdapter(Context context, List<Job> jobs) {

        super(context, LayoutId, jobs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        Job job = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent, so layout parameters from the list are not applied to the
            // row root.
            convertView = inflater.inflate(R.layout.jobs_list_item, null);
        }

        TextView headerTextView = (TextView)convertView.findViewById(R.id.HeaderTextView);
        TextView subTextView = (TextView)convertView.findViewById(R.id.SubTextView);

        //if the parking time zone requires payment and no payment has been entered
        if(job.getParkingTimeZone().getRequiresPayment() && !job.hasPayments()) {

            // A leading asterisk flags a bay whose zone requires payment but whose job has no
            // payments. For example, bay A12 shows as *A12.
            headerTextView.setText(String.format("*%s", job.getBayName()));
        } else {

            headerTextView.setText(String.format("%s", job.getBayName()));
        }

        subTextView.setText(String.format("%s - %s", job.getInfringementDetailsString(), job.getParkingTimeZone().getName()));

        if(ApplicationSettings.getApplicationSettings() == null) {

            ApplicationSettings.load(convertView.getContext());
        }

        // Colours are set only in day mode; in night mode the row keeps the colours it was
        // inflated with.
        if (!ApplicationSettings.getApplicationSettings().getUsesNightMode()) {

            headerTextView.setTextColor(Color.BLACK);
            subTextView.setTextColor(Color.BLACK);
            convertView.setBackgroundColor(Color.WHITE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    public void setFilter(Filter filter) {

        _filter = filter;
    }

    /**
     * Returns null until setFilter is called.
     */
    @Override
    public Filter getFilter() {

        return _filter;
    }
}
