/*
 * Builds a fixed, read-only list for the maintenance job held in MaintenanceJob's static current
 * slot: its details, its yes/no task flags and each of its comments as a text row. The rows are
 * made once in onCreate, and finishing the screen clears the current job.
 */
package com.syderia.maintenance.viewcontrollers;

import android.os.Bundle;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.TextRowItem;
import com.syderia.maintenance.model.MaintenanceJob;
import com.syderia.maintenance.model.MaintenanceJobComment;

import java.util.ArrayList;
import java.util.List;

public class MaintenanceJobDetailsActivity extends BaseListActivity {

	// =================================================================================================================
	// Overriden Methods
	// =================================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Nothing is built when the base class leaves _canContinue false.
		if (_canContinue)
		{
			// MaintenanceFrogListActivity sets this just before starting the screen; the space
			// name and time zone come from the job's own frog, not from the current frog.
			_maintenanceJob = MaintenanceJob.getCurrentMaintenanceJob();
			
			// Header: Details
			_rowItems.add(new RowItem("Details"));
			// Stage
			_rowItems.add(new RowItem("Stage", _maintenanceJob.getStageDescription()));
			// Space Name
			_rowItems.add(new RowItem("Space Name", _maintenanceJob.getFrog().getBayName()));
			// Parking Time Zone
			_rowItems.add(new RowItem("Parking Time Zone", _maintenanceJob.getFrog().getParkingTimeZone().getName()));
			// Reference Code
			_rowItems.add(new RowItem("Reference Code", _maintenanceJob.getReferenceCode()));
			// Street Name
			_rowItems.add(new RowItem("Street Name", _maintenanceJob.getStreetName()));
			
			// Header: Tasks
			_rowItems.add(new RowItem("Tasks"));
			// Replacement Required
			_rowItems.add(new RowItem("Sensor Replacement Required", Constants.getLongYesNo(_maintenanceJob.getReplacementRequired())));
			// Bay Name Replacement Required
			_rowItems.add(new RowItem("Space Name Replacement Required", Constants.getLongYesNo(_maintenanceJob.getBayNameReplacementRequired())));
			// Cleaning Required
			_rowItems.add(new RowItem("Repair Required", Constants.getLongYesNo(_maintenanceJob.getCleaningRequired())));
			// Incorrect Parking Time Zone
			_rowItems.add(new RowItem("Incorrect Parking Time Zone", Constants.getLongYesNo(_maintenanceJob.getIncorrectParkingTimeZone())));
			
			// Header: Comments
			_rowItems.add(new RowItem("Description of issue"));
			// Add each comment
			for (MaintenanceJobComment comment : _maintenanceJob.getMaintenanceJobComments())
			{
				// Each comment becomes one plain text row under the "Description of issue" header,
				// in the order getMaintenanceJobComments returns them.
				TextRowItem rowItem = new TextRowItem(comment.getComment());
				_rowItems.add(rowItem);
			}
			// Set the List Adapter.
			setListAdapter(new RowItemsAdapter(this, _rowItems));
		}
	}
	
	@Override
	protected void onPause()
	{
		// Only a finishing screen clears the current job, so a plain pause keeps it.
		super.onPause();

		// Activity is finishing.
		if (isFinishing())
		{
			// Clear out the current maintenance job.
			MaintenanceJob.clearCurrentMaintenanceJob();
		}
	}

	// =================================================================================================================
	// Members
	// =================================================================================================================
	private MaintenanceJob _maintenanceJob;
	/**
	 * Filled once in onCreate and handed to the adapter; nothing adds to it afterwards.
	 */
	private List<RowItem> _rowItems = new ArrayList<RowItem>();

}
