/*
 * Shows one page of hot list vehicle notices through the shared GetVehicleNoticesManager; the Prev
 * and Next buttons change pages, and tapping a row opens that item. A button press moves
 * _currentPage before the request starts, while _lastLoadedPage holds the last confirmed page so
 * that a cancel or failure can roll back. Successful results are stored in the shared
 * VehicleNoticesManager, and loadVehicleNotices then rebuilds the list from its unique notices or
 * shows a single "No vehicles found." row. Listener registration follows onResume and onPause, and
 * result code 8 from the view screen is passed up and closes this screen.
 */
package com.syderia.vehiclenotices.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.viewcontrollers.ActivityHelper;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.vehiclenotices.model.GetVehicleNoticesManager;
import com.syderia.vehiclenotices.model.GetVehicleNoticesManagerListener;
import com.syderia.vehiclenotices.model.MappedVehicleNotices;
import com.syderia.vehiclenotices.model.VehicleNoticesManager;
import com.syderia.vehiclenotices.viewmodel.MappedVehicleNoticesFilter;
import com.syderia.vehiclenotices.viewmodel.MappedVehicleNoticesItem;
import com.syderia.vehiclenotices.viewmodel.VehicleNoticesAdapter;
import com.syderia.vehiclenotices.web.GetVehicleNoticesJsonResult;

import java.util.ArrayList;
import java.util.List;

public class VehicleNoticeListActivity extends BaseListActivity implements GetVehicleNoticesManagerListener {

	/**
	 * Rebuilt on each non-empty load; the row click handler reads the current instance when a row
	 * is clicked.
	 */
	private VehicleNoticesAdapter<MappedVehicleNoticesItem, MappedVehicleNotices> _vehicleNoticesAdapter;
	private List<MappedVehicleNoticesItem> _mappedVehicleNoticesItems;

	private ProgressDialog _waitingDialog;
	/**
	 * Page requested or shown; it changes before a request completes.
	 */
	private int _currentPage;
	/**
	 * Page last confirmed by a successful result; cancel and failure restore _currentPage from it.
	 */
	private int _lastLoadedPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (_canContinue) {
			
			// Restores the page the shared manager last fetched. onCreate sends no request; it
			// lists whatever VehicleNoticesManager already holds.
			if (GetVehicleNoticesManager.getCurrentInstance() != null && GetVehicleNoticesManager.getCurrentInstance().getPagingInfo() != null) {
				
				_currentPage = GetVehicleNoticesManager.getCurrentInstance().getPagingInfo().getPage();
				_lastLoadedPage = _currentPage;
				
			}
			
			initializeFooterButtons();
			loadVehicleNotices();
		
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registering again on resume lets a request that was started before the pause report to
		// this screen.
		if (GetVehicleNoticesManager.getCurrentInstance() != null) {
			GetVehicleNoticesManager.getCurrentInstance().addGetVehicleNoticesManagerListener(this);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (GetVehicleNoticesManager.getCurrentInstance() != null) {
			GetVehicleNoticesManager.getCurrentInstance().removeGetVehicleNoticesManagerListener(this);
		}

		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only result 8 from the view screen, which was started with request code 8, is forwarded;
		// any other result leaves this screen open and unchanged.
		if (resultCode == 8) {
			
			setResult(8);
			finish();
			
		}
		
	}

	@Override
	public void onSuccessfulResult(GetVehicleNoticesManager getVehicleNoticesManager) {

		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}

		// A page that arrives after its dialog was cancelled is still the page on screen.
		if (getVehicleNoticesManager.getPagingInfo() != null) {
			// The server's page number replaces the value moved by the button: Next from page 2
			// sets 3, and a reply for page 3 confirms 3 for both fields.
			_currentPage = getVehicleNoticesManager.getPagingInfo().getPage();
		}
		_lastLoadedPage = _currentPage;
		GetVehicleNoticesJsonResult result = getVehicleNoticesManager.getResult();

		// When the reply has no notice list, the rows are left as they were, but the buttons are
		// still refreshed from the new paging info.
		if (result != null && result.getVehicleNotices() != null) {

			if (VehicleNoticesManager.getCurrentInstance() == null) {
				VehicleNoticesManager.setCurrentInstance(new VehicleNoticesManager());
			}

			VehicleNoticesManager.getCurrentInstance().setVehicleNotices(result.getVehicleNotices());
			loadVehicleNotices();

		}

		updateFooterButtons();

	}

	@Override
	public void onFailedResult(GetVehicleNoticesManager getVehicleNoticesManager) {

		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}

		// Failure rolls the page back: at page 2, Next sets 3, and a failed reply restores 2.
		_currentPage = _lastLoadedPage;
		ActivityHelper.displayBasicCustomDialog(this, "Oops", getVehicleNoticesManager.getErrorMessage());

	}

	private void initializeFooterButtons() {
		showFooterButton1("Prev", onPreviousButtonClicked());
		showFooterButton2("Next", onNextButtonClicked());
		updateFooterButtons();
	}

	private View.OnClickListener onPreviousButtonClicked() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPreviousPageOfVehicleNotices();
			}
		};
	}

	private void getPreviousPageOfVehicleNotices() {
		// The page is changed before the request is made and is rolled back if the request
		// fails or is cancelled. The Prev button is disabled at page 0, which keeps the value from
		// going negative.
		_currentPage--;
		getPageOfVehicleNotices();
	}

	private View.OnClickListener onNextButtonClicked() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNextPageOfVehicleNotices();
			}
		};
	}

	private void getNextPageOfVehicleNotices() {
		_currentPage++;
		getPageOfVehicleNotices();
	}

	/**
	 * Prev is enabled only above page 0. Next is enabled only when the manager's paging info
	 * reports a next page, so Next stays disabled until a page with paging info has loaded.
	 */
	private void updateFooterButtons() {

		boolean shouldEnableFooterButton1 = false;
		boolean shouldEnableFooterButton2 = false;

		if (_currentPage > 0) {
			shouldEnableFooterButton1 = true;
		}

		if (GetVehicleNoticesManager.getCurrentInstance() != null && GetVehicleNoticesManager.getCurrentInstance().getPagingInfo() != null && GetVehicleNoticesManager.getCurrentInstance().getPagingInfo().getHasNextPage()) {
			shouldEnableFooterButton2 = true;
		}

		setFooterButton1Enabled(shouldEnableFooterButton1);
		setFooterButton2Enabled(shouldEnableFooterButton2);
	}

	private void getPageOfVehicleNotices() {

		// Dismissing any earlier dialog first means only one progress dialog is on screen.
		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}

		_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel restores the confirmed page before stopping the request, so the buttons
				// and later requests use the page still on screen.
				_currentPage = _lastLoadedPage;
				if (GetVehicleNoticesManager.getCurrentInstance() != null) {
					GetVehicleNoticesManager.getCurrentInstance().stop();

				}
			}
		});
		_waitingDialog.setCanceledOnTouchOutside(false);

		if (GetVehicleNoticesManager.getCurrentInstance() == null) {
			GetVehicleNoticesManager.setCurrentInstance(new GetVehicleNoticesManager());
		}

		// The listener is added before search starts, so a fast reply is not missed.
		GetVehicleNoticesManager.getCurrentInstance().addGetVehicleNoticesManagerListener(this);
		GetVehicleNoticesManager.getCurrentInstance().search(_currentPage);

	}

	private void loadVehicleNotices() {
		Log.d("Load data", "tick");
		
		// The previous adapter is refreshed before it is replaced further below.
		if (_vehicleNoticesAdapter != null){
			getListView().invalidate();
			_vehicleNoticesAdapter.notifyDataSetChanged();
		}

		_mappedVehicleNoticesItems = new ArrayList<MappedVehicleNoticesItem>();

		List<MappedVehicleNotices> vehicleNotices = VehicleNoticesManager.getCurrentInstance().getUniqueVehicleNotices();

		if (!vehicleNotices.isEmpty()) {

			// Each item gets its index in the unique-notice list; a row click later passes this
			// index to the manager as the selection.
			int counter = 0;
			for (MappedVehicleNotices mappedVehicleNotices : vehicleNotices) {

				MappedVehicleNoticesItem mappedVehicleNoticesItem = new MappedVehicleNoticesItem(mappedVehicleNotices);
				mappedVehicleNoticesItem.setPosition(counter);

				_mappedVehicleNoticesItems.add(mappedVehicleNoticesItem);

				counter++;

			}

			_vehicleNoticesAdapter = new VehicleNoticesAdapter<MappedVehicleNoticesItem, MappedVehicleNotices>(this, _mappedVehicleNoticesItems, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = (Integer) view.getTag();
					_vehicleNoticesAdapter.selectItemAtIndex(position);
					onListItemSelected(position);
				}
			});

			_vehicleNoticesAdapter.setFilter(new MappedVehicleNoticesFilter(_vehicleNoticesAdapter));
			getListView().setFastScrollEnabled(true);
			getListView().setTextFilterEnabled(true);

			this.setListAdapter(_vehicleNoticesAdapter);

		} else {

			// Settings are loaded lazily only to choose the night or day layout for the
			// placeholder row.
			if (ApplicationSettings.getApplicationSettings() == null) {
				ApplicationSettings.load(this);
			}

			if (ApplicationSettings.getApplicationSettings().getUsesNightMode()) {

				this.setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, new ArrayList<String>() {
					{
						add("No vehicles found.");
					}
				}));

			} else {

				this.setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, new ArrayList<String>() {
					{
						add("No vehicles found.");
					}
				}));

			}

			// The placeholder row is made unclickable and loses any item listener, so tapping it
			// opens nothing.
			final ListView listView = getListView();
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.requestFocus(0);
			listView.setClickable(false);
			listView.setOnItemClickListener(null);

		}

	}

	private void onListItemSelected(int position) {

		// Marks the chosen notice as current in the shared manager, so the view screen can read it
		// before it starts.
		VehicleNoticesManager.getCurrentInstance().setCurrentMappedVehicleNotice(position);
		
		Intent intent = new Intent(this, VehicleNoticeViewActivity.class);
		this.startActivityForResult(intent, 8);
	
	}

}
