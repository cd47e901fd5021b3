/*
 * Shows the user's current job as a single marker on a map and lets the officer check that job
 * against the server. onCreate takes the job from the current user and sets up three footer
 * buttons. The Check button sends a GetFrog JSON request through a GetFrogQueryServerAsyncTask
 * while a cancelable progress dialog is shown. onPostExecute accepts only the result of the task
 * still held in _worker, updates the job, and then shows either an outcome dialog offering the
 * ticket, suppress or permits screens, or an error dialog. Child screens are started with request
 * code 1, and a result code of 1 from any of them closes this screen with result 1 as well.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.SuppressionsManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.web.GetFrogJsonResult;
import com.syderia.enforcement.model.web.GetFrogQueryServerAsyncTask;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.permits.viewcontrollers.SearchForPermitsActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.ExecutionException;

public class JobMapActivity extends BaseMapFragmentActivity implements QueryServerAsyncTaskNotificationListener<GetFrogJsonResult>
{
	private static final String TAG = "JobMapActivity";
	/**
	 * Zoom used for the first camera position, and passed through maximisedZoom when the Job
	 * button recentres the map.
	 */
	private static final float INITIAL_ZOOM_LEVEL = 19f;

	/**
	 * Set once in onCreate from the current user; setUpMap, onCheckJob and the Job button all read
	 * it.
	 */
	private Job _job;

	private ProgressDialog _waitingDialog;

	/**
	 * The task whose result is still wanted; it is set to null when the progress dialog is
	 * cancelled or when its result is handled, so a late callback from an abandoned task does
	 * nothing.
	 */
	private GetFrogQueryServerAsyncTask _worker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(this._canContinue)
		{
			this.setContentView(R.layout.activity_maps_base);		
			((Spinner)this.findViewById(R.id.map_level_spinner)).setVisibility(View.GONE);
			this.hideTargetView();

			this._job = User.getCurrentUser().getCurrentJob();
			if(this._job != null)
				this.setTitle(String.format("Job - %s", this._job.getBayName()));
			
			this.initializeFooterButtons();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(this._canContinue)
		{
			User.getCurrentUser().addUserNotificationListener(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Cancelling rather than dismissing fires the dialog's OnCancelListener, which clears
		// _worker so the pending result is dropped when it arrives.
		if(this._waitingDialog != null && this._waitingDialog.isShowing())
			this._waitingDialog.cancel();

		if(this._canContinue)
		{
			// The listener is removed on every pause and added again in onResume.
			User.getCurrentUser().removeUserNotificationListener(this);
		}
	}

	@Override
	protected void setUpMap(GoogleMap map)
	{
		this.setMyLocationLayerEnabled(true);

		// The marker comes from markerOptions for the current job; the camera jumps to it at
		// INITIAL_ZOOM_LEVEL and its info window opens at once.
		Marker marker = map.addMarker(this.markerOptions(this._job));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), INITIAL_ZOOM_LEVEL));
		marker.showInfoWindow();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Result 1 means the job was dealt with in a child screen; passing it on lets each screen
		// in the chain close back to the one that started this activity.
		if(resultCode == 1)
		{
			this.setResult(1);
			this.finish();
		}
	}

	@Override
	public void onPostExecute(QueryServerAsyncTask<GetFrogJsonResult> caller)
	{
		// Drops results from an older task that a later Check press has replaced.
		if(this._worker != null && this._worker != caller)
			return;

		if(this._waitingDialog != null)
			this._waitingDialog.dismiss();

		// A null _worker here means the dialog was cancelled, so the result is ignored without any
		// message.
		if(this._worker != null)
		{
			try
			{
				// Cleared before get() so the task counts as handled even if get throws; get does
				// not block, because the task has already finished by the time of this callback.
				this._worker = null;
				GetFrogJsonResult jsonResult = caller.get();

				if(jsonResult != null)
				{
					Log.d("GetFrogJsonResult", jsonResult.getJsonString());

					// Success needs both the server flag and job.update returning true; a null
					// result, a false flag, a failed update or either exception all fall through
					// to onFailedToCheckJob.
					if(jsonResult.getSuccess() && this._job.update(jsonResult.getJob()))
					{
						if(jsonResult.getWebTicket() != null)
							User.getCurrentUser().setWebTicket(jsonResult.getWebTicket());

						this.onSuccessfullyCheckedJob();
						return;
					}
				}
			}
			catch (InterruptedException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			catch (ExecutionException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}

			this.onFailedToCheckJob();
		}
	}

	private void onCheckJob()
	{
		Log.d(TAG, "Checking job...");

		// Indeterminate and cancelable; cancelling it clears _worker, which abandons the request.
		this._waitingDialog = ProgressDialog.show(
				this,
				null,
				this.getString(R.string.ProgressDialogMessage),
				true,
				true,
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						_worker = null;
					}
				}
		);
		this._waitingDialog.setCanceledOnTouchOutside(false);

		// The body carries the session SID, the application details and the job id as FrogId.
		JsonRequest jsonRequest = new JsonRequest(
				String.format("%s/GetFrog", Config.getSyderiaParkingEnforcementServiceUrl()),
				String.format(
						"{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"FrogId\":\"%s\"}",
						User.getCurrentUser().getAuthorizationResult().getSID(),
						Config.getApplicationDetails(),
						this._job.getId()
				)
		);

		// The listener is attached before execute so that onPostExecute reaches this activity.
		this._worker = (GetFrogQueryServerAsyncTask) new GetFrogQueryServerAsyncTask()
		.setQueryServerAsyncTaskListener(this)
		.execute(jsonRequest);

	}

	private void onSuccessfullyCheckedJob()
	{
		Log.d(TAG, "Successfully checked job");

		// The dialog starts in the "No Infringement" form, where Ok closes with result 1; if the
		// job can still be ticketed, the title, text and primary button below overwrite that
		// setup.
		final CustomDialog customDialog = new CustomDialog(this, "No Infringement");
		customDialog.showTextView("This frog is no longer reporting an infringement.");
		customDialog.setPrimaryButton(
				"Ok",
				new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						customDialog.dismiss();
						setResult(1);
						finish();
					}
				}
		);

		if(this._job.getCanLogTicket())
		{
			customDialog.setTitle("Infringement");
			customDialog.showTextView("This frog is still reporting an infringement.");
			customDialog.setPrimaryButton("Ticket",
					new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							customDialog.dismiss();
							Intent intent = new Intent(JobMapActivity.this, TicketJobActivity.class);
							startActivityForResult(intent, 1);
						}
					}
			);

			customDialog.showSecondaryButton("Suppress",
					new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							customDialog.dismiss();

							// SuppressJobActivity opens only when suppression reasons exist; a
							// missing manager and an empty list both show the same message.
							if(SuppressionsManager.getCurrentInstance() != null)
							{
								if(!SuppressionsManager.getCurrentInstance().getSuppressions().isEmpty())
								{
									Intent intent = new Intent(JobMapActivity.this, SuppressJobActivity.class);
									startActivityForResult(intent, 1);

								}
								else
								{
									ActivityHelper.displayBasicCustomDialog(JobMapActivity.this, "Oops", "Please add some suppressions reasons on the website.");
								}
							}
							else
							{
								ActivityHelper.displayBasicCustomDialog(JobMapActivity.this, "Oops", "Please add some suppressions reasons on the website.");
							}

						}
					}
			);

			// The Permits button is offered only when the user's configuration enables permit
			// management.
			if(User.getCurrentUser().getApplicationConfiguration().getPermitManagementEnabled())
			{
				customDialog.showTertiaryButton("Permits", new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						customDialog.dismiss();
						Intent intent = new Intent(JobMapActivity.this, SearchForPermitsActivity.class);
						startActivityForResult(intent, 1);
					}
				});
			}
		}

		customDialog.show();
	}

	private void onFailedToCheckJob()
	{
		Log.d(TAG, "Failed to check job");
		ActivityHelper.displayBasicCustomDialog(this, "Oops", "An error occurred - the action was not completed. Please try again.");
	}

	private void initializeFooterButtons()
	{
		this.showFooterButton1("Job", this.onJobButtonClicked());
		this.showFooterButton2("Details", this.onDetailsButtonClicked());
		this.showFooterButton3("Check", this.onCheckButtonClicked());
		((ViewGroup) this.findViewById(R.id.footerButtonPanel)).setVisibility(View.VISIBLE);
	}

	private OnClickListener onJobButtonClicked()
	{
		return new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The camera moves only when checkReady passes, recentring on the job at
				// maximisedZoom(INITIAL_ZOOM_LEVEL).
				if(JobMapActivity.this.checkReady())
				{
					JobMapActivity.this.getMap().animateCamera(
							CameraUpdateFactory.newLatLngZoom(JobMapActivity.this._job.getPosition(),
									JobMapActivity.this.maximisedZoom(INITIAL_ZOOM_LEVEL)
							)
					);
				}
			}
		};
	}

	private OnClickListener onDetailsButtonClicked()
	{
		// The intent is built once when the buttons are set up and reused on every click; the
		// details screen is started without a request code, so it takes no part in the result-1
		// chain.
		final Intent intent = new Intent(this, JobDetailsActivity.class);
		return new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				JobMapActivity.this.startActivity(intent);
			}
		};
	}

	private OnClickListener onCheckButtonClicked()
	{
		return new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				JobMapActivity.this.onCheckJob();
			}
		};
	}
}
