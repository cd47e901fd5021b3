/*
 * Fetches payment records from the enforcement service and keeps the latest page for screens that
 * register as listeners. updatePayments composes a JSON body from the user's SID, paging, either
 * the current job's position or the current region, and an optional search term, then launches an
 * async task. onPostExecute clears the list and either stores the returned payments and paging
 * info or reports failure. Listeners get onPaymentsUpdating before a request and onPaymentsUpdated
 * after it, on success and failure alike.
 */
package com.syderia.enforcement.model;

import android.content.Context;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetPaymentsJsonResult;
import com.syderia.enforcement.model.web.GetPaymentsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.PagingInfo;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.model.EnforcementRegion;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PaymentsManager implements QueryServerAsyncTaskNotificationListener<GetPaymentsJsonResult> {

	/**
	 * Replaced by the result's list on success; emptied at the start of every processed result and
	 * by stop().
	 */
	protected List<Payment> _payments;
	/**
	 * Paging info from the last successful result; its page number is sent in the next request
	 * without a search term.
	 */
	private PagingInfo _pagingInfo;
	private Payment _payment;
	private List<PaymentsManagerNotificationListener> _listeners;
	private static PaymentsManager _currentInstance;
	private String _searchTerm;
	
	private Context _context;
	
	public PaymentsManager(Context context) {
		this._payments = new ArrayList<Payment>();
		this._listeners = new ArrayList<PaymentsManagerNotificationListener>();
		
		_context = context;
	}
	
	public void stop() {
		_payments.clear();
		this._payment = null;
		// Forgetting the worker lets a new request start; a result from the old task still passes
		// onPostExecute's check, which only rejects tasks when a different worker is set.
		this._worker = null;
		this._searchTerm = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.stop();
		super.finalize();
	}
	
	public void addPaymentsManagerNotificationListener(PaymentsManagerNotificationListener listener) {
		if (!this._listeners.contains(listener)) {
			Log.d("Listener", "add");
			this._listeners.add(listener);
		}
	}
	
	public void removePaymentsManagerNotificationListener(PaymentsManagerNotificationListener listener) {
		this._listeners.remove(listener);
	}
	
	public List<Payment> getPayments() {
		return this._payments;
	}
	
	public static PaymentsManager getCurrentInstance() {
		return _currentInstance;
	}
	
	public static void setCurrentInstance(PaymentsManager currentInstance) {
		_currentInstance = currentInstance;
	}

	public String getSearchTerm() {
		return this._searchTerm;
	}
	
	public void setSearchTerm(String searchTerm) {
		this._searchTerm = searchTerm;
	}
	
	public void updatePayments() {
		String searchTerm = ""; 
		if (this._searchTerm != null && !this._searchTerm.isEmpty()) {
			// JSONObject.quote escapes and wraps the term, so a term such as ab"1 becomes "ab\"1"
			// inside the body.
			searchTerm = String.format(", \"SearchTerm\":%s", JSONObject.quote(this._searchTerm));
		}
		
		Log.d("LicensePlate", searchTerm);
		
		// While a request is in flight the call does nothing, and listeners are not told an update
		// is starting.
		if (this._worker == null) {
			Log.d("PaymentsManager.updatePayments", "call service");
			for (PaymentsManagerNotificationListener listener : this._listeners) {
				listener.onPaymentsUpdating(this);
			}
			
			String paging = "";
			
			// Browsing without a term pages 100 at a time from the last known page, page 0 before
			// any result; a search always asks for page 0 with 10 results.
			if (this._searchTerm == null || this._searchTerm.isEmpty()) {
				if (this._pagingInfo != null) {
					Log.d("Page", String.valueOf(this._pagingInfo.getPage()));
				}
				
				if (this._pagingInfo != null) {
					paging = String.format(", \"Page\":%d, \"PageSize\":100", this._pagingInfo.getPage());
				} else {
					paging = ", \"Page\":0, \"PageSize\":100";
				}
			} else {
				paging = ", \"Page\":0, \"PageSize\":10";
			}
			
			String regionId = "";
			
			String location = "";
			
			// A current job's position takes precedence; the region id is sent only when there is
			// no job, and neither is sent when no region is known.
			if (User.getCurrentUser().getCurrentJob() != null) {
				LatLng position = User.getCurrentUser().getCurrentJob().getPosition();
				// Locale.US keeps a dot as the decimal mark; latitude 51.5 prints as 51.500000.
				location = String.format(Locale.US, ", \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}", position.latitude, position.longitude);
			} else {
				if (EnforcementRegionsManager.getCurrentInstance() != null) {
					EnforcementRegion currentRegion = EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion();
					if (currentRegion != null) {
						regionId = ", \"RegionId\":\"" + currentRegion.getId() + "\"";
					}
				}
			}
			
			// Each fragment is empty or starts with ", ", so the body stays one JSON object
			// whichever options are present. User.getCurrentUser() and its authorization result
			// must be non-null.
			JsonRequest getPaymentsRequest = new JsonRequest(String.format("%s/GetPayments", Config.getSyderiaParkingEnforcementServiceUrl())
	 																   ,String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"%s%s%s%s}"
	 																		 		 ,User.getCurrentUser().getAuthorizationResult().getSID()
	 																		 		 ,Config.getApplicationDetails()
	 																		 		 ,paging
	 																		 		 ,regionId
	 																		 		 ,location
	 																		 		 ,searchTerm));
			this._worker = (GetPaymentsQueryServerAsyncTask) new GetPaymentsQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(getPaymentsRequest);
		}
	}
	
	protected void onPaymentsUpdating(PaymentsManager paymentsManager) {
		Log.d("Model.PaymentsManager.onPaymentsUpdating", String.format("tick %s", User.getCurrentUser() != null ? User.getCurrentUser().getEmail() : ""));
		for (PaymentsManagerNotificationListener paymentsManagerNotificationListener : this._listeners) {
			paymentsManagerNotificationListener.onPaymentsUpdating(this);
		}
	}

	public void onSuccessfulPaymentsUpdate(GetPaymentsJsonResult paymentsJsonResult) {
		Log.d("Model.PaymentsManager.onSuccessfulPaymentsUpdate", "tick");
		Log.d("Result", paymentsJsonResult.getJsonString());
		// The list object is replaced rather than filled, so a list obtained earlier from
		// getPayments() stays emptied by onPostExecute instead of being updated.
		this._payments = paymentsJsonResult.getPayments();
		this._pagingInfo = paymentsJsonResult.getPagingInfo();
		Log.d("Payments", String.valueOf(this._payments.size()));
		for (PaymentsManagerNotificationListener paymentsManagerNotificationListener : this._listeners) {
			paymentsManagerNotificationListener.onPaymentsUpdated(this);
		}
	}
	
	protected void onFailedPaymentsUpdate() {
		Log.d("Model.PaymentsManager.onFailedPaymentsUpdate", "tick");
		// Failure sends the same onPaymentsUpdated callback as success, with an empty payment
		// list.
		for (PaymentsManagerNotificationListener paymentsManagerNotificationListener : this._listeners) {
			paymentsManagerNotificationListener.onPaymentsUpdated(this);
		}
	}
	
	private GetPaymentsQueryServerAsyncTask _worker;
	
	@Override
	public void onPostExecute(QueryServerAsyncTask<GetPaymentsJsonResult> queryServerAsyncTask) {
		// Rejects only results from a task other than the current worker; when _worker is null, as
		// after stop(), the result is still applied.
		if (this._worker != null && this._worker != queryServerAsyncTask) {
			return;
		}
		try {
			this._worker = null;
			// Cleared before reading the result, so a null or failed result leaves the list empty.
			this._payments.clear();
			GetPaymentsJsonResult paymentsJsonResult = queryServerAsyncTask.get();

			if (paymentsJsonResult != null) {
				Log.d("PaymentsManager.onPostExecute", paymentsJsonResult.getJsonString());

				if (paymentsJsonResult.getSuccess()) {
					this.onSuccessfulPaymentsUpdate(paymentsJsonResult);
					return;
				}
			}					
		} catch (Exception ex) {
			// Exceptions are printed and then fall through to the failure path.
			ex.printStackTrace();
		}
		
		this.onFailedPaymentsUpdate();
	}
	
	public Payment getCurrentPayment() {
		return this._payment;
	}
	
	public void setCurrentPayment(Payment payment) {
		this._payment = payment;
	}

	public PagingInfo getPagingInfo() {
		return this._pagingInfo;
	}
}
