/*
 * A map screen for suppressing a frog. It fetches frogs through FrogsManager and shows each one as
 * a labelled marker. The user enters a space number by typing it or tapping a marker, fills in the
 * custom fields and picks a reason, and the form is sent through SuppressInfringementManager. The
 * SuppressionJob being built is kept on the current User, so other screens can change it: onCreate
 * starts a fresh one, onResume reads it back, and a successful suppression replaces it. Listeners
 * are attached when each request starts and detached in onPause, so callbacks only reach this
 * screen while it is active.
 */
package com.syderia.suppressions.viewcontrollers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.GetFrogManager;
import com.syderia.enforcement.model.GetFrogManagerListener;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseMapFragmentActivity;
import com.syderia.enforcement.viewcontrollers.DropdownCustomFieldActivity;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.CustomFieldEditableRowItem;
import com.syderia.enforcement.viewmodel.EditableRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.regions.model.EnforcementRegion;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.syderia.suppressions.model.FrogsManager;
import com.syderia.suppressions.model.FrogsManagerListener;
import com.syderia.suppressions.model.SuppressInfringementManager;
import com.syderia.suppressions.model.SuppressInfringementManagerListener;
import com.syderia.suppressions.model.SuppressionJob;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ValidateActivity extends BaseMapFragmentActivity implements GoogleMap.OnInfoWindowClickListener,
		FrogsManagerListener, GoogleMap.OnMarkerClickListener, SuppressInfringementManagerListener,
		GetFrogManagerListener
{
	/**
	 * Markers now on the map, one for each job in the last successful fetch. The click handlers
	 * use membership in this set to ignore any other marker, and loadFrogs removes them all before
	 * a redraw.
	 */
	private Collection<Marker> _frogMarkers = new ArrayList<Marker>();
	
	private List<RowItem> _rowItems = new ArrayList<RowItem>();
	private EditableRowItem _bayNameRowItem;
	private ButtonRowItem _suppressionButtonItem;
	
	private List<CustomFieldEditableRowItem> _editableCustomFieldRowItems = new ArrayList<CustomFieldEditableRowItem>();
	private List<CustomField> _nonEditableCustomFields = new ArrayList<CustomField>();
	private List<ButtonRowItem> _dropdownCustomFields = new ArrayList<ButtonRowItem>();
	private TextView _frogsTextView;
	
	private SuppressionJob _suppressionJob;
	
	/**
	 * Whether the camera has already been fitted to the markers. loadFrogs frames the map only
	 * while this is false, so routine refreshes keep the user's view.
	 */
	private boolean _hasLoadedFrogs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content view is set, so this has to run
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// _canContinue comes from the base class. When it is false, no UI is bound and no fetch
		// starts.
		if(_canContinue)
		{
			setContentView(R.layout.validate);
			bindUI();
			
			// Starts every visit to this screen with an empty job, so onResume never reads a job
			// left over from an earlier session.
			User.getCurrentUser().setCurrentSuppressionJob(new SuppressionJob());
			getFrogs();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(_canContinue)
		{
			// Listeners are re-attached here because onPause detaches them. The job is re-read
			// from the User because SuppressionsActivity may have set its reason while this screen
			// was paused.
			User.getCurrentUser().addUserNotificationListener(this);
			if(FrogsManager.getCurrentInstance() != null) FrogsManager.getCurrentInstance().addListener(this);
			_suppressionJob = User.getCurrentUser().getCurrentSuppressionJob();
			
			loadUI();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if(User.getCurrentUser() != null) User.getCurrentUser().removeUserNotificationListener(this);
		
		if(FrogsManager.getCurrentInstance() != null)
		{
			FrogsManager.getCurrentInstance().removeListener(this);
			// The fetch is only stopped when the activity is really ending. A plain pause just
			// detaches this listener, and onResume re-attaches it.
			if(this.isFinishing()) FrogsManager.getCurrentInstance().stop();
		}
		
		if(SuppressInfringementManager.getCurrentInstance() != null) 
		{
			SuppressInfringementManager.getCurrentInstance().removeListener(this);
		}
		
		if(GetFrogManager.getCurrentInstance() != null)
		{
			GetFrogManager.getCurrentInstance().removeGetFrogManagerListener(this);
		}
	}
	
	/**
	 * One of three onSuccessfulResult overloads. Java picks this one by the manager's type, and it
	 * handles a finished suppression request.
	 */
	@Override
	public void onSuccessfulResult(SuppressInfringementManager manager)
	{
		dismissWaitingDialog();
    	ActivityHelper.displayBasicCustomDialog(this, "Success", "Successfully suppressed frog.");
    	
    	// Updates the cached job right away so it shows the new suppression before the refetch
    	// arrives. The minutes come from the user's entry only when the reason allows custom
    	// minutes; otherwise the reason's fixed value is used.
    	Job job = FrogsManager.getCurrentInstance().getFrogByBayName(_suppressionJob.getBayName());
    	int minutes = _suppressionJob.getSuppression().getCanCustomizeMinutesToSuppress() ? _suppressionJob.getMinutesToSuppress() :
    		_suppressionJob.getSuppression().getMinutesToSuppress();
    	
    	job.setExistingSuppression(_suppressionJob.getSuppression(), minutes);
    	// Clearing the flag makes the refetch frame all markers again.
    	_hasLoadedFrogs = false;
    	getFrogs();
    	
		// A new job replaces the submitted one on both this screen and the User, so the next entry
		// starts empty.
		_suppressionJob = new SuppressionJob();
		User.getCurrentUser().setCurrentSuppressionJob(_suppressionJob);
		resetUI();
	}
	
	@Override
	public void onFailedResult(SuppressInfringementManager manager)
	{
		dismissWaitingDialog();
		ActivityHelper.displayBasicCustomDialog(this, "Oops", manager.getErrorMessage());
	}
	
	@Override
	public void onFrogsUpdating(FrogsManager frogsManager)
	{
		_frogsTextView.setText("Fetching list of frogs...");
	}
	
	@Override
	public void onSuccessfulResult(FrogsManager frogsManager)
	{
		dismissWaitingDialog();
		
		// Pluralises by count: 0 gives "No frogs found", 1 gives "1 frog found", and 3 gives "3
		// frogs found".
		String frogCountText = frogsManager.getFrogs().isEmpty() ? "No frogs found" :
			String.format("%d frog%s found", frogsManager.getFrogs().size(), frogsManager.getFrogs().size() > 1 ? "s" : "");
		_frogsTextView.setText(frogCountText);
		
		loadFrogs(frogsManager.getFrogs());
	}
	
	@Override
	public void onFailedResult(FrogsManager frogsManager)
	{
		dismissWaitingDialog();
		
		// Offers a retry. "Yes" calls getFrogs again, which shows a new waiting dialog; "No" has
		// no listener and only closes the dialog.
		final CustomDialog customDialog = new CustomDialog(this, "Oops");
		customDialog.showTextView(String.format("%s%n%nWould you like to try again?", frogsManager.getErrorMessage()));
		customDialog.setPrimaryButton("Yes", new View.OnClickListener()
		{
			public void onClick(View view)
			{
				customDialog.dismiss();
				getFrogs();
			}
		});
		customDialog.showSecondaryButton("No", null);
		customDialog.show();
	}
	
	@Override
	public void onSuccessfulResult(GetFrogManager manager)
	{
		dismissWaitingDialog();
		
		// The result is read from the shared instance, not from the parameter. A missing instance
		// or result is treated as an error.
		if(GetFrogManager.getCurrentInstance() != null && GetFrogManager.getCurrentInstance().getResult() != null)
		{
			Job job = GetFrogManager.getCurrentInstance().getResult().getJob();
		
			if(job.getExistingSuppression() != null)
			{
				ActivityHelper.displayBasicCustomDialog(this, "Suppression Details", job.getExistingSuppression().toString());
			}
			else
			{
				ActivityHelper.displayBasicCustomDialog(this, "Suppression Details", "This frog is not suppressed.");
			}
			
			// The fetched job may carry a new suppression state, so its marker icon is redrawn
			// from the fetched data.
			updateFrogMarker(job);
		}
		else
		{
			ActivityHelper.displayBasicCustomDialog(this, "Oops", "An error occurred - please try again.");
		}
	}
	
	@Override
	public void onFailedResult(GetFrogManager manager)
	{
		dismissWaitingDialog();
		ActivityHelper.displayBasicCustomDialog(this, "Oops", manager.getErrorMessage());
	}
	
	@Override
	public void onInfoWindowClick(Marker marker)
	{
		// The marker's title is used as the bay name to find the cached job. If nothing matches,
		// getFrogDetails gets null and shows an error.
		if(_frogMarkers.contains(marker))
		{
			if(FrogsManager.getCurrentInstance() == null) FrogsManager.setCurrentInstance(new FrogsManager());
			Job clickedJob = FrogsManager.getCurrentInstance().getFrogByBayName(marker.getTitle());
			getFrogDetails(clickedJob);
		}
	}
	
	/**
	 * Tapping a frog marker copies its title into the space number field and moves the camera to
	 * it.
	 */
	public boolean onMarkerClick(Marker marker) 
	{
		if(checkReady() && _frogMarkers.contains(marker))
		{
			String bayName = marker.getTitle();
			_bayNameRowItem.setEditTextValue(bayName);
			
			if(checkReady())
			{
				// Zooms in to level 22 when the map is further out. At 22 or closer it only pans,
				// so the user's zoom level is kept.
				if(getMap().getCameraPosition().zoom < 22.0f)
				{
					getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 22.0f));
				}
				else
				{
					getMap().animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				}
				
				marker.showInfoWindow();
				// Returning true tells the map the click was handled, so its default camera move
				// does not fight the animation above. The info window is therefore opened by hand.
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected void setUpMap(GoogleMap map)
	{
		setMyLocationLayerEnabled(true);
		LatLng location = User.getCurrentUser().getCurrentLatLng();
		if(location != null)
		{
			// Zoom level 17 is used only when the user's position is already known. Otherwise the
			// camera stays put until loadFrogs frames the markers.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 17.0f));
		}
		map.getUiSettings().setZoomControlsEnabled(true);
		map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		
		map.setOnInfoWindowClickListener(this);
		map.setOnMarkerClickListener(this);
		
		// The current enforcement region, when it has at least one location, is drawn as a polygon
		// on the map.
		if(EnforcementRegionsManager.getCurrentInstance() != null && 
				EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null)
		{
			EnforcementRegion enforcementRegion = EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion();
			
			if(enforcementRegion.getLocations() != null && !enforcementRegion.getLocations().isEmpty())
			{
				map.addPolygon(createPolygon(enforcementRegion.getLocations()));
			}
		}
	}
	
	/**
	 * Builds the list rows in this order: space number, dropdown fields, editable fields,
	 * read-only fields, and last the reason button.
	 */
	private void bindUI()
	{
		hideTargetView();
		
		LinearLayout backgroundLinearLayout = (LinearLayout) findViewById(R.id.backgroundLinearLayout);
		// Settings are loaded on demand, since night mode decides the background colour.
		if(ApplicationSettings.getApplicationSettings() == null) ApplicationSettings.load(this);
		backgroundLinearLayout.setBackgroundColor(ApplicationSettings.getApplicationSettings().getUsesNightMode() ? 
				Color.BLACK : Color.WHITE);
		
		if(hasEnforcementRegion())
		{
			EnforcementRegion enforcementRegion = getEnforcementRegion();
			List<LatLng> locations = enforcementRegion.getLocations();
			
			if(locations != null && !locations.isEmpty())
			{
				if(checkReady() && checkReady())
				{
					getMap().addPolygon(createPolygon(locations));
				}
			}
		}
		
		ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(new OnClickListener() 
		{ 
			public void onClick(View view)
			{
				getFrogs();
			}
		});
		
		_frogsTextView = (TextView) findViewById(R.id.frogsTextView);
		
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onSaveButtonClicked();
			}
		});
		
		_rowItems.clear();
		
		// The space number row is created only once, so the text typed in it survives when the
		// list is rebuilt.
		if(_bayNameRowItem == null) {
			_bayNameRowItem = (EditableRowItem) new EditableRowItem("Space Number", null)
			 .setCapsOnly(true)
			 .setImeOptions(EditorInfo.IME_ACTION_SEARCH)
			 .setCompactModeEnabled(true)
			 .setOnKeyListener(new View.OnKeyListener()
	         {
				 public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
				 {
					 // Handles only the Enter key-down. A matched space moves the map to its
					 // marker and toggles the keyboard. An unknown space shows an error. The
					 // key-up and all other keys pass through.
					 if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) 
					 {
						 if(hasSelectedValidFrog())
						 {
							final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
						 }
						 else
						 {
							 ActivityHelper.displayBasicCustomDialog(ValidateActivity.this, "Oops", "Please enter a valid space name.");
						 }
						 
						 return true;
					 }
					 else return false;
				 }
	         });
		}
		_rowItems.add(_bayNameRowItem);
		
		List<CustomField> customFields = new ArrayList<CustomField>();
		// The suppression-type fields are read only when the configuration has custom fields at
		// all. Otherwise the list stays empty and only the fixed rows are added.
		if(User.getCurrentUser().getApplicationConfiguration().getCustomFields() != null &&
				!User.getCurrentUser().getApplicationConfiguration().getCustomFields().isEmpty())
		{
			customFields = User.getCurrentUser().getApplicationConfiguration().
					getCustomFieldsOfType(CustomField.CustomFieldType.Suppression);
		}
		
		if(customFields != null && !customFields.isEmpty())
		{
			_nonEditableCustomFields.clear();
			
			for(CustomField customField: customFields)
			{
				// Dropdown fields become buttons that open DropdownCustomFieldActivity.
				// TemplateVariable fields are left out of the form. Editable fields get an input
				// row. All other fields are shown read-only and added to the job as they stand.
				if(customField.getValueType() == CustomField.ValueType.Dropdown)
				{
					customField.reset();
					OnClickListener onClick = new OnClickListener() 
					{
						public void onClick(View view)
						{
							onEditDropdownCustomField(customField.getName());
						}
					};
					
					ButtonRowItem dropdownCustomField = new ButtonRowItem(customField.getName(), onClick).setStyleForLeftAlignment(true);
					_dropdownCustomFields.add(dropdownCustomField);
				}
				else if(customField.getValueType() == CustomField.ValueType.TemplateVariable) {}
				else if(customField.getValueCanBeEdited())
				{
					customField.reset();
					
					// An existing input row with the same field id is reused, so typed values
					// survive a rebuild. A new row holds a copy of the field, not the configured
					// object.
					CustomFieldEditableRowItem editableCustomFieldRowItem = getEditableCustomFieldRowItem(customField);
					
					if(editableCustomFieldRowItem == null)
					{
						editableCustomFieldRowItem = (CustomFieldEditableRowItem) new CustomFieldEditableRowItem(customField.getCopy()).setCompactModeEnabled(true);
						_editableCustomFieldRowItems.add(editableCustomFieldRowItem);
					}
				}
				else _nonEditableCustomFields.add(customField);
			}
			
			for(ButtonRowItem dropdownCustomField: _dropdownCustomFields)
			{
				_rowItems.add(dropdownCustomField);
			}
			
			for(CustomFieldEditableRowItem editableCustomField: _editableCustomFieldRowItems)
			{
				_rowItems.add(editableCustomField);
			}
			
			for(CustomField nonEditableCustomField: _nonEditableCustomFields)
			{
				_rowItems.add(new RowItem(nonEditableCustomField.getName(), nonEditableCustomField.getValue()));
			}
		}

		OnClickListener suppressionOnClick = new OnClickListener()
		{
			public void onClick(View view)
			{
				onSuppressionButtonClicked();
			}
		};
		_suppressionButtonItem = new ButtonRowItem("Suppression Reason", suppressionOnClick);
		_rowItems.add(_suppressionButtonItem);

		RowItemsAdapter rowItemsAdapter = new RowItemsAdapter(this, _rowItems);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(rowItemsAdapter);
		
		if(ApplicationSettings.getApplicationSettings() == null) ApplicationSettings.load(this);
		if(ApplicationSettings.getApplicationSettings().getUsesNightMode()) listView.setBackgroundColor(Color.BLACK);
		else listView.setBackgroundColor(Color.WHITE);
	}
	
	/**
	 * The reason button shows the reason chosen on the current job, or the placeholder
	 * "Suppression Reason" when none is chosen.
	 */
	private void loadUI()
	{
		String suppressionName = _suppressionJob.getSuppressionReason() != null ? _suppressionJob.getSuppressionReason() :
			"Suppression Reason";
		_suppressionButtonItem.setButtonName(suppressionName);
	}
	
	/**
	 * Clears the typed values and the reason label after a successful submit. The row objects
	 * themselves stay in the list.
	 */
	private void resetUI()
	{
		_bayNameRowItem.setEditTextValue("");
		if(_editableCustomFieldRowItems != null && !_editableCustomFieldRowItems.isEmpty())
		{
			for(EditableRowItem editableRowItem: _editableCustomFieldRowItems)
			{
				editableRowItem.setEditTextValue("");
			}
		}
		_suppressionButtonItem.setButtonName("Suppression Reason");
	}

	private void onSaveButtonClicked()
	{
		_rowItems.get(0);
		// The form is copied into the job before validation, because hasRequiredDetails checks the
		// job and not the views.
		updateSuppressionDetails();
		
		if(hasRequiredDetails())
		{
			showWaitingDialog(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the waiting dialog stops the request in progress.
					SuppressInfringementManager.getCurrentInstance().stop();
				}
			});
			
			// The listener is attached just before sending, and onPause detaches it.
			SuppressInfringementManager.getCurrentInstance().addListener(this);
			SuppressInfringementManager.getCurrentInstance().suppressInfringement();
		}
	}
	
	private void onSuppressionButtonClicked()
	{
		// The reason screen opens only for an empty space number or one that matches a marker. The
		// form is saved to the User first, so that screen sees the current values.
		if(hasSelectedValidFrog())
		{
			updateSuppressionDetails();
			Intent intent = new Intent(this, SuppressionsActivity.class);
			startActivity(intent);
		}
		else
		{
			ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter a valid space name.");
		}
	}
	
	private boolean hasSelectedValidFrog()
	{
		String bayName = _bayNameRowItem.getEditTextValue();
		
		// An empty space number counts as valid here and only a typed name is checked. A match
		// also moves the camera to that marker and opens its info window.
		if(bayName == null || bayName.isEmpty()) return true;
		else
		{
			Marker foundMarker = getFrogMarkerByBayName(bayName);
			if(foundMarker != null)
			{
				zoomToLocation(foundMarker.getPosition());
				foundMarker.showInfoWindow();
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * The checks run in order and only the first failure is reported. For example, with a frog
	 * chosen but no reason, the user sees "Please select a suppression reason." A reason that
	 * cannot be applied in advance is accepted only for an occupied frog.
	 */
	private boolean hasRequiredDetails()
	{
		String errorMessage = null;
		
		if(_suppressionJob.getFrog() == null) errorMessage = "Please select a frog.";
		else if(_suppressionJob.getSuppression() == null) errorMessage = "Please select a suppression reason.";
		else if(this.hasCustomFields() != null) errorMessage = this.hasCustomFields();
		else if(!_suppressionJob.getFrog().getIsOccupied() && !_suppressionJob.getSuppression().getCanPreApply())
		{
			errorMessage = "Sorry, you cannot apply this suppression right now. Please select another.";
		}
		
		if(errorMessage != null)
		{
			ActivityHelper.displayBasicCustomDialog(this, "Oops", errorMessage);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null when every required editable field is filled. Otherwise it returns a message
	 * for the first empty one: a required field named "Reference" gives "Please enter a
	 * reference."
	 */
	private String hasCustomFields()
	{
		if(_suppressionJob == null) return "Please enter the suppression details.";
		
		for(CustomFieldEditableRowItem customFieldEditableRowItem: _editableCustomFieldRowItems)
		{
			CustomField customField = customFieldEditableRowItem.getCustomField();
			
			if(customField != null && customField.getValueRequired())
			{
				if(customFieldEditableRowItem.getEditTextValue() == null || 
						customFieldEditableRowItem.getEditTextValue().isEmpty())
				{
					return String.format("Please enter a %s.", customField.getName().toLowerCase());
				}
			}
		}
		
		return null;
	}
	
	private void getFrogs()
	{
		// The waiting dialog stays open until a FrogsManager callback dismisses it. Cancelling it
		// stops the fetch.
		showWaitingDialog(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				FrogsManager.getCurrentInstance().stop();
			}
		});
		
		FrogsManager.getCurrentInstance().addListener(this);
		FrogsManager.getCurrentInstance().updateFrogs();
	}
	
	/**
	 * Redraws every marker from the new list. Any earlier marker is removed, so a job that has
	 * gone from the list also leaves the map.
	 */
	private void loadFrogs(List<Job> frogs)
	{
		if(!checkReady())
		{
			return;
		}
		
		for(Marker marker: _frogMarkers)
		{
			marker.remove();
		}
		_frogMarkers.clear();
		
		if(frogs != null && !frogs.isEmpty())
		{
			if(!checkReady())
			{
				return;
			}
			
			for(Job job: frogs)
			{
				_frogMarkers.add(getMap().addMarker(this.markerOptions(job).icon(getFrogMarkerIcon(job)).snippet("Tap to check")));
			}
		}
		
		// Frames all markers with 50dp of padding, but only on the first load after
		// _hasLoadedFrogs is cleared.
		if(_frogMarkers != null && !_frogMarkers.isEmpty())
		{
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

			for(Marker marker: _frogMarkers)
			{
				boundsBuilder.include(marker.getPosition());
			}
			
			LatLngBounds bounds = boundsBuilder.build();
			if(!_hasLoadedFrogs)
			{
				_hasLoadedFrogs = true;
				if(checkReady())
				{
					getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) convertDpToPixels(50)));
				}
			}
		}
	}
	
	/**
	 * Draws the bay name onto the job's marker image. The decoded resource is copied into a
	 * mutable ARGB_8888 bitmap because a Canvas can only draw into a mutable bitmap.
	 */
	private BitmapDescriptor getFrogMarkerIcon(Job job)
	 {
		 Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		 Bitmap originalbitmap = BitmapFactory.decodeResource(getResources(), job.getDrawableId());
		 Bitmap modifiedBitmap = originalbitmap.copy(bitmapConfig, true);
		 
		 Canvas bitmapCanvas = new Canvas(modifiedBitmap);
		 
		 TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
		 paint.setColor(Color.BLACK);
		 paint.setTextSize(convertDpToPixels(12));
		 paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
		 paint.setStrokeWidth(convertDpToPixels(3));
		 
		 // Text wider than the image wraps onto more lines, because the layout width equals the
		 // bitmap width.
		 StaticLayout textLayout = new StaticLayout(job.getBayName(), paint, originalbitmap.getWidth(), Layout.Alignment.ALIGN_CENTER, 
				 1.0f, 0.0f, false);
		 
		 // Draw the bay name centred near the top of the marker image
		 bitmapCanvas.save();
		 bitmapCanvas.translate(0, convertDpToPixels(5));
		 textLayout.draw(bitmapCanvas);
		 // Restore undoes the 5dp shift on this canvas.
		 bitmapCanvas.restore();
		 
		 return BitmapDescriptorFactory.fromBitmap(modifiedBitmap);
	 }
	
	/**
	 * Has no effect when no marker's title matches the job's bay name.
	 */
	private void updateFrogMarker(Job job)
	{
		Marker frogMarker = getFrogMarkerByBayName(job.getBayName());
		
		if(frogMarker != null)
		{
			frogMarker.setIcon(getFrogMarkerIcon(job));
		}
	}
	
	private Marker getFrogMarkerByBayName(String bayName)
	{
		if(_frogMarkers != null && !_frogMarkers.isEmpty())
		{
			for(Marker frogMarker: _frogMarkers)
			{
				// Titles are compared without regard to case, so "a12" finds the marker titled
				// "A12". The first match is returned, or null when none matches.
				if(frogMarker.getTitle().equalsIgnoreCase(bayName))
				{
					return frogMarker;
				}
			}
		}
		
		return null;
	}
	
	private void updateSuppressionDetails()
	{
		String bayName = _bayNameRowItem.getEditTextValue();
		// The frog is null when the typed name matches no cached job, and hasRequiredDetails then
		// reports "Please select a frog."
		Job frog = FrogsManager.getCurrentInstance().getFrogByBayName(bayName);
		
		_suppressionJob.setBayName(bayName);
		_suppressionJob.setFrog(frog);
		
		for(CustomFieldEditableRowItem editableRowItem: _editableCustomFieldRowItems)
		{
			CustomField customField = editableRowItem.getCustomField();
			// Each field is added by name. Editable fields use the typed text, and read-only ones
			// use their configured value.
			_suppressionJob.addCustomField(customField.getName(), editableRowItem.getEditTextValue());
		}
		
		for(CustomField nonEditableCustomField: _nonEditableCustomFields)
		{
			_suppressionJob.addCustomField(nonEditableCustomField.getName(), nonEditableCustomField.getValue());
		}
		
		// Storing the job back on the User lets SuppressionsActivity and onResume work on the same
		// object.
		User.getCurrentUser().setCurrentSuppressionJob(_suppressionJob);
	}
	
	/**
	 * Uses the same zoom rule as onMarkerClick, but moves the camera at once instead of animating.
	 */
	private void zoomToLocation(LatLng location)
	{
		if(checkReady() && checkReady())
		{
			if(getMap().getCameraPosition().zoom < 22.0f)
			{
				getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(location, 22.0f));
			}
			else
			{
				getMap().moveCamera(CameraUpdateFactory.newLatLng(location));
			}
		}
	}
	
	private CustomFieldEditableRowItem getEditableCustomFieldRowItem(CustomField customField)
	{
		for(CustomFieldEditableRowItem editableRowItem: _editableCustomFieldRowItems)
		{
			// Field ids are compared without regard to case. The first matching row is returned,
			// or null if there is none.
			if(customField.getId().equalsIgnoreCase(editableRowItem.getCustomField().getId()))
			{
				return editableRowItem;
			}
		}
		  
		return null;
	}
	
	private void onEditDropdownCustomField(String customFieldName)
	{
		Intent intent = new Intent(this, DropdownCustomFieldActivity.class);
    	// Only the field's name is passed, so the dropdown screen has to find the field by that
    	// name.
    	intent.putExtra(DropdownCustomFieldActivity.IntentExtra_CustomFieldName, customFieldName);
    	startActivity(intent);
	}
	
	private void getFrogDetails(Job frog)
	{
		if(frog != null)
    	{
    		// The details manager is created on first use. Its result arrives in
    		// onSuccessfulResult(GetFrogManager), which also redraws the marker.
    		if(GetFrogManager.getCurrentInstance() == null) GetFrogManager.setCurrentInstance(new GetFrogManager());
    		
    		this.showWaitingDialog(new DialogInterface.OnCancelListener()
    		{
    			public void onCancel(DialogInterface dialog)
    			{
    				GetFrogManager.getCurrentInstance().stop();
    			}
    		});
    		
    		GetFrogManager.getCurrentInstance().addGetFrogManagerListener(this);
    		GetFrogManager.getCurrentInstance().getFrog(frog.getId());
    	}
    	else
    	{
    		ActivityHelper.displayBasicCustomDialog(this, "Oops", "An error occurred - please try again.");
    	}
	}
}
