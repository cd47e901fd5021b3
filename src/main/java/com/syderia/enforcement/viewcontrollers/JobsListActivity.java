/*
 * Lists the jobs that can still be ticketed, fed by the shared JobsManager. The activity registers
 * as a listener in onCreate and onResume, unregisters in onPause, and rebuilds the list on each
 * onJobsUpdated. When the configuration has multiple levels, a Spinner header chooses the level
 * and triggers a new fetch. Tapping a row stores that job as the current job and opens
 * JobMapActivity, while the Map button saves job-map mode and switches to JobsMapActivity.
 */
package com.syderia.enforcement.viewcontrollers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.JobsManager;
import com.syderia.enforcement.model.JobsManagerNotificationListener;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewmodel.JobsAdapter;

import java.util.ArrayList;
import java.util.List;

public class JobsListActivity extends BaseListActivity implements JobsManagerNotificationListener
{
	/**
	 * Filtered copy that backs the adapter; row positions index into it after the header offset is
	 * removed.
	 */
	private final List<Job> _jobs = new ArrayList<Job>();
	
	/**
	 * Gates only the toasts; updates that arrive while paused still rebuild the list.
	 */
	private boolean _isInForeground;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(this._canContinue)
		{
			this.initializeFooterButtons();
			
			this._isInForeground = true;
			this.updateJobsInList();
			JobsManager.getCurrentInstance().addJobsManagerNotificationListener(this);
			JobsManager.getCurrentInstance().updateJobs();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(this._canContinue)
		{
			JobsManager.getCurrentInstance().addJobsManagerNotificationListener(this);
			this._isInForeground = true;
			// Returning here clears the current job, so only a new row tap sets one.
			User.getCurrentUser().clearCurrentJob();
			this.updateJobsInList();
			if(User.getCurrentUser().getShouldViewJobs())
				User.getCurrentUser().setShouldViewJobs(false);
			
			// The UploadManager is created the first time it is needed and started on every
			// resume.
			if(UploadManager.getCurrentInstance() == null)
				UploadManager.setCurrentInstance(new UploadManager(this, User.getCurrentUser()));

			UploadManager.getCurrentInstance().start();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		JobsManager.getCurrentInstance().removeJobsManagerNotificationListener(this);
		this._isInForeground = false;
	}
	
	@Override
	public void onJobsUpdating(JobsManager jobsManager)
	{
		if(this._isInForeground)
			Toast.makeText(this, "Fetching list of jobs...", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onJobsUpdated(JobsManager jobsManager)
	{
		if(JobsManager.getCurrentInstance().getJobs().isEmpty())
		{
			if(this._isInForeground)
				Toast.makeText(this, "No jobs found", Toast.LENGTH_LONG).show();
		}
		this.updateJobsInList();
	}
	
	private void initializeFooterButtons()
	{
		this.showFooterButton1("Map", this.onMapButtonClicked());
		this.showFooterButton2("Refresh", this.onRefreshButtonClicked());
	}
	
	private OnClickListener onMapButtonClicked()
	{
		return new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				JobsListActivity.this.goToMapView();
			}
		};
	}
	
	private void goToMapView()
	{
		if(ApplicationSettings.getApplicationSettings() != null)
		{
			ApplicationSettings.getApplicationSettings().setUsesJobMapMode(true);
			ApplicationSettings.getApplicationSettings().save(this);
		}
		
		this.startActivity(new Intent(this, JobsMapActivity.class));
		this.finish();
	}
	
	private OnClickListener onRefreshButtonClicked()
	{
		return new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (JobsManager.getCurrentInstance() != null)
				{
					JobsManager.getCurrentInstance().updateJobs();
				}
			}
		};
	}
	
	private void updateJobsInList()
	{
		this._jobs.clear();
		
		// The header count check ensures the level spinner is added only once, even though this
		// method runs on every rebuild.
		if(this.getListView().getHeaderViewsCount() < 1 && User.getCurrentUser().getApplicationConfiguration().hasMultipleLevels())
		{
			final int minLevel = User.getCurrentUser().getApplicationConfiguration().getMinLevel();
			final int maxLevel = User.getCurrentUser().getApplicationConfiguration().getMaxLevel();
			final Spinner spinner = new Spinner(this);
			spinner.setPrompt("Select Level");
			ArrayAdapter<String> levelsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					new ArrayList<String>()
					{
					private static final long serialVersionUID = 1L;

					{
						// Levels are listed from highest to lowest, so position p stands for level
						// maxLevel - p; for example, with min -1 and max 2 the items are "Level
						// 2", "Level 1", "Ground Level", "Level -1", and position 2 is level 0.
						for(int i = maxLevel; i > minLevel - 1; i--)
							if(i == 0)
								this.add("Ground Level");
							else
								this.add("Level " + i);
					}
					}
					);

			levelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(levelsAdapter);

			// Applies the inverse of that mapping: level L selects position maxLevel - L.
			if(JobsManager.getCurrentInstance() != null)
				spinner.setSelection(maxLevel - JobsManager.getCurrentInstance().getLevel());
			else
				spinner.setSelection(maxLevel - User.getCurrentUser().getApplicationConfiguration().getDefaultLevel());
				
			spinner.setOnItemSelectedListener(
					new OnItemSelectedListener()
					{
						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
						{
							if(JobsManager.getCurrentInstance() == null)
								JobsManager.setCurrentInstance(new JobsManager(JobsListActivity.this, User.getCurrentUser(), true));

							// The listener is added again because a new manager may have just been
							// created above.
							JobsManager.getCurrentInstance().addJobsManagerNotificationListener(JobsListActivity.this);
							JobsManager.getCurrentInstance().setLevel(maxLevel - position);
							JobsManager.getCurrentInstance().updateJobs();
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
					}
					);

			this.getListView().addHeaderView(spinner);
		}

		final List<Job> jobs = JobsManager.getCurrentInstance().getJobs(); 

		if(jobs != null && !jobs.isEmpty())
		{
			// Only jobs whose getCanLogTicket is true are kept.
			for(Job job : jobs)
				if(job.getCanLogTicket())
					this._jobs.add(job);

			JobsAdapter adapter = new JobsAdapter(this, this._jobs);
			this.setListAdapter(adapter);
			this.getListView().setOnItemClickListener(
					new OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
						{
							JobsListActivity.this.onListItemSelected(position);
						}
					}
					);
		}
		
		// Also reached when the manager's list is null or empty, or when nothing passed the
		// filter; a single "No jobs found." row replaces the adapter, its layout follows night
		// mode (loading settings first if needed), and clicks are switched off.
		if(this._jobs.isEmpty())
		{
			ArrayAdapter<String> adapter = null;

			if(ApplicationSettings.getApplicationSettings() == null)
				ApplicationSettings.load(this);
			
			if(ApplicationSettings.getApplicationSettings().getUsesNightMode())
			{
				adapter = new ArrayAdapter<String>(this, R.layout.custom_list_item_night,
						new ArrayList<String>()
						{
						{
							this.add("No jobs found.");
						}
						}
						);
			}
			else
			{
				adapter = new ArrayAdapter<String>(this, R.layout.custom_list_item,
						new ArrayList<String>()
						{
						{
							this.add("No jobs found.");
						}
						}
						);
			}
			this.setListAdapter(adapter);

			ListView lv = this.getListView();
			// A hint of 0 makes the scrolling cache colour transparent.
			lv.setCacheColorHint(0);
			lv.requestFocus(0);
			lv.setClickable(false);
			lv.setOnItemClickListener(null);
		}
	}

	
	private void onListItemSelected(int position)
	{
		// With multiple levels the spinner header sits at position 0, so taps on it are ignored
		// and other positions shift down by one; for example, position 3 selects _jobs.get(2).
		if(User.getCurrentUser().getApplicationConfiguration().hasMultipleLevels())
		{
			if(position < 1)
				return;
			else
				position--;
		}
		
		Job job = this._jobs.get(position);

		User.getCurrentUser().setCurrentJob(job);
		// Request code 1; JobMapActivity finishes with result 1 once the job has been dealt with.
		this.startActivityForResult(new Intent(this, JobMapActivity.class), 1);
	}

	@Override
	protected boolean getShouldCloseOnNotification()
	{
		return false;
	}
}
