/*
 * Lists payments from the shared PaymentsManager and lets the user refresh, page through them,
 * search, and open one payment's details. Two modes are picked from intent extras: browse mode (no
 * search flag and no search term) shows Search, Refresh, Prev 100 and Next 100, and search mode
 * shows only Refresh. onCreate sets the manager's search term and starts an update. Each
 * onPaymentsUpdated callback then rebuilds the rows and the paging buttons, and these callbacks
 * arrive only between onResume and onPause, while the activity is registered. Picking a payment
 * stores it as the manager's current payment before PaymentDetailsActivity opens.
 */
package com.syderia.enforcement.viewcontrollers;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;
import com.syderia.enforcement.model.Payment;
import com.syderia.enforcement.model.PaymentsManager;
import com.syderia.enforcement.model.PaymentsManagerNotificationListener;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewmodel.PaymentItem;
import com.syderia.enforcement.viewmodel.PaymentsAdapter;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.ArrayList;
import java.util.List;

public class PaymentsListActivity extends BaseListActivity implements PaymentsManagerNotificationListener {

	/**
	 * Rebuilt on every load; each item's index matches its position in the manager's payment list.
	 */
	private List<PaymentItem> _paymentItems;
	
	/**
	 * Set only when there are payments to show; it keeps its old value after a placeholder adapter
	 * replaces it in the list.
	 */
	private PaymentsAdapter<PaymentItem, Payment> _paymentAdapter;
	
	/**
	 * Boolean extra set by PaymentSearchActivity: when true, the manager's current term is kept,
	 * the footer shows only Refresh, and back returns result 5.
	 */
	public static String IntentExtra_IsSearchingLicensePlate = "com.syderia.enforcement.viewcontrollers.PaymentsListActivity.IsSearchingLicensePlate";
	
	/**
	 * A non-empty string here becomes the manager's search term and also selects the search-mode
	 * footer.
	 */
	public static String IntentExtra_SearchTerm = "com.syderia.enforcement.viewcontrollers.PaymentsListActivity.SearchTerm";
	
	/**
	 * Lets the toasts show only while visible; it is set true in onCreate as well, before onResume
	 * runs.
	 */
	private boolean _isInForeground;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(_canContinue) {
			initializeFooterButtons();
			
			_isInForeground = true;
			
			// The title uses the current job's bay name if there is one, then the region name, and
			// otherwise leaves the default title.
			if(User.getCurrentUser().getCurrentJob() != null) {				
				setTitle("Payments - Space " + User.getCurrentUser().getCurrentJob().getBayName());
			} else {
				if(EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null) {	
					setTitle("Payments - " + EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getName());
				}
			}
			
			if(PaymentsManager.getCurrentInstance() == null) {
				PaymentsManager.setCurrentInstance(new PaymentsManager(this));
			}
			
			// A non-empty term extra wins; without it, browse mode clears the term so an earlier
			// search does not filter the list, and search mode keeps the term
			// PaymentSearchActivity set.
			if(getIntent().getStringExtra(IntentExtra_SearchTerm) != null && !getIntent().getStringExtra(IntentExtra_SearchTerm).isEmpty()) {
				PaymentsManager.getCurrentInstance().setSearchTerm(getIntent().getStringExtra(IntentExtra_SearchTerm));
			} else {
				if(!getIntent().getBooleanExtra(IntentExtra_IsSearchingLicensePlate, false)) {
					PaymentsManager.getCurrentInstance().setSearchTerm(null);
				}
			}
			
			// The activity is not yet registered as a listener at this point; that happens in
			// onResume.
			PaymentsManager.getCurrentInstance().updatePayments();
		}
	}
	
	protected void onResume() {
		super.onResume();
		
		if(_canContinue) {
			_isInForeground = true;
			
			if(PaymentsManager.getCurrentInstance() == null) {
				PaymentsManager.setCurrentInstance(new PaymentsManager(this));
			}
			
			// Added on every resume and removed in onPause, so the two calls stay balanced.
			PaymentsManager.getCurrentInstance().addPaymentsManagerNotificationListener(this);
		
			Log.d("PaymentsListActivity", "OnResume");
		}
	}
	
	protected void onPause() {
		super.onPause();
		
		_isInForeground = false;
		
		if(PaymentsManager.getCurrentInstance() != null) {
			PaymentsManager.getCurrentInstance().removePaymentsManagerNotificationListener(this);
		}
	}
	
	public PaymentsListActivity() {
		super();
	}
	
	@Override
	public void onBackPressed() {		
		// In search mode, clearing the term and returning 5 makes PaymentSearchActivity finish
		// too; in browse mode, normal back handling runs first and the manager is then stopped.
		if(getIntent().getBooleanExtra(IntentExtra_IsSearchingLicensePlate, false)) {
			PaymentsManager.getCurrentInstance().setSearchTerm(null);
			
			setResult(5);
			finish();
		}
		else {
			super.onBackPressed();
			
			PaymentsManager.getCurrentInstance().stop();
		}
	}

	@Override
	public void onPaymentsUpdating(PaymentsManager sender) {
		if(_isInForeground) {			
			Toast.makeText(this, "Fetching list of payments...", 5).show();
		}
	}

	@Override
	public void onPaymentsUpdated(PaymentsManager sender) {
		Log.d("onPaymentsUpdated", "tick");
		// An empty result gets a toast while visible, and loadDetails below then shows a
		// placeholder row.
		if(PaymentsManager.getCurrentInstance().getPayments().isEmpty()) {
			if(_isInForeground) {								
				Toast.makeText(this, "No payments found", 5).show();
			}
		}
		
		this.loadDetails();
		this.updatePagingButtons();
	}
	
	private void initializeFooterButtons() {
		// Customize the footer buttons based on the search configuration.
		if(!getIntent().getBooleanExtra(IntentExtra_IsSearchingLicensePlate, false) && (getIntent().getStringExtra(IntentExtra_SearchTerm) == null || getIntent().getStringExtra(IntentExtra_SearchTerm).isEmpty())) {
			showFooterButton1("Search", onSearchButtonClicked());		
			showFooterButton2("Refresh", onRefreshButtonClicked());
			showFooterButton4("Prev 100", onPreviousButtonClicked());
			showFooterButton5("Next 100", onNextButtonClicked());	
		}
		else {
			showFooterButton1("Refresh", onRefreshButtonClicked());
		}
		
		// Paging state comes from whatever the manager already holds; with no paging info yet,
		// both buttons start disabled.
		updatePagingButtons();
	}
	
	private void updatePagingButtons() {
		// Each flag is false when the manager or its paging info is missing, so a null value never
		// reaches the getters.
		boolean isPreviousPageEnabled = PaymentsManager.getCurrentInstance() != null && PaymentsManager.getCurrentInstance().getPagingInfo() != null && PaymentsManager.getCurrentInstance().getPagingInfo().getHasPreviousPage();
		boolean isNextPageEnabled = PaymentsManager.getCurrentInstance() != null && PaymentsManager.getCurrentInstance().getPagingInfo() != null && PaymentsManager.getCurrentInstance().getPagingInfo().getHasNextPage();
		
		// In browse mode the paging buttons are footer slots 4 and 5; otherwise the enabled state
		// is applied to slots 2 and 3.
		if(!getIntent().getBooleanExtra(IntentExtra_IsSearchingLicensePlate, false) && (getIntent().getStringExtra(IntentExtra_SearchTerm) == null || getIntent().getStringExtra(IntentExtra_SearchTerm).isEmpty())) {
			setFooterButton4Enabled(isPreviousPageEnabled);
			setFooterButton5Enabled(isNextPageEnabled);
		}
		else {
			setFooterButton2Enabled(isPreviousPageEnabled);
			setFooterButton3Enabled(isNextPageEnabled);
		}
	}
	
	private View.OnClickListener onSearchButtonClicked() {
		final PaymentsListActivity self = this; 
		
		return new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The button is only shown in browse mode; this check skips navigation if the
				// search flag is set.
				if(!self.getIntent().getBooleanExtra(IntentExtra_IsSearchingLicensePlate, false)) {
					self.goToSearchActivity();
				}
			}
		};
	}
	
	private void goToSearchActivity() {
		Intent intent = new Intent(this, PaymentSearchActivity.class);
		
		// Uses the same request code, 5, that PaymentSearchActivity uses when it opens a results
		// list.
		startActivityForResult(intent, 5);
	}

	private View.OnClickListener onRefreshButtonClicked() {
		return new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(PaymentsManager.getCurrentInstance() != null) {
					PaymentsManager.getCurrentInstance().updatePayments();
				}
			}
		};
	}
	
	private View.OnClickListener onPreviousButtonClicked() {
		final PaymentsListActivity self = this;
		
		return new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				self.getPreviousPageOfPayments();		
			}
		};
	}
	
	private void getPreviousPageOfPayments() {
		// Does nothing on the first page; otherwise it moves the paging info back one page and
		// fetches again, and the new rows and button states arrive through onPaymentsUpdated.
		if(PaymentsManager.getCurrentInstance() != null && PaymentsManager.getCurrentInstance().getPagingInfo() != null && PaymentsManager.getCurrentInstance().getPagingInfo().getHasPreviousPage()) {
			PaymentsManager.getCurrentInstance().getPagingInfo().decrementPage();
			
			PaymentsManager.getCurrentInstance().updatePayments();
		}	
	}
	
	private View.OnClickListener onNextButtonClicked() {
		final PaymentsListActivity self = this;
		
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.getNextPageOfPayments();		
			}
		};
	}
	
	private void getNextPageOfPayments() {
		// Mirror of the previous-page case: only acts when a next page exists, then increments and
		// fetches again.
		if(PaymentsManager.getCurrentInstance() != null && PaymentsManager.getCurrentInstance().getPagingInfo() != null && PaymentsManager.getCurrentInstance().getPagingInfo().getHasNextPage()) {
			PaymentsManager.getCurrentInstance().getPagingInfo().incrementPage();
			
			PaymentsManager.getCurrentInstance().updatePayments();
		}
	}
	
	/**
	 * Notifies any old adapter first, then builds fresh items; an empty result gets a one-line
	 * ArrayAdapter, and otherwise a new PaymentsAdapter replaces the old one.
	 */
	private void loadDetails() {
		if(_paymentAdapter != null) {
			getListView().invalidate();
			_paymentAdapter.notifyDataSetChanged();
		}
		
		_paymentItems = new ArrayList<PaymentItem>();
		
		List<Payment> payments = PaymentsManager.getCurrentInstance().getPayments();
		// Show a placeholder message if no payments returned
		if(payments.isEmpty()) {	
			String message;
			
			if(!getIntent().getBooleanExtra(IntentExtra_IsSearchingLicensePlate, false)) {
				message = "No current payments found.";
			}
			else {
				message = "No payments found matching this criteria.";
			}
			
			// Settings are loaded on demand, because the night-mode flag picks the placeholder
			// layout.
			if(ApplicationSettings.getApplicationSettings() == null) {
				ApplicationSettings.load(this);
			}
			
			if(ApplicationSettings.getApplicationSettings().getUsesNightMode()) {				
				// Double-brace initialization builds an anonymous ArrayList whose only element is
				// the message.
				setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_night, new ArrayList<String>() { { add(message); } }));
			} else {
				setListAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item, new ArrayList<String>() { { add(message); } }));
			}
			ListView lv = getListView();
			lv.setCacheColorHint(Color.TRANSPARENT);
			lv.requestFocus(0);
			// The placeholder row is not clickable and has no item listener, so tapping it never
			// reaches onListItemSelected.
			lv.setClickable(false);
			lv.setOnItemClickListener(null);
		}
		else {
			// Create PaymentItems for the Payments.
			int i = 0;			
			// Positions run from 0 to n-1 in payment order; for example, the third payment gets
			// position 2, which is its index in _paymentItems.
			for(Payment payment : payments) {
				PaymentItem paymentItem = new PaymentItem(payment);
				
				paymentItem.setPosition(i);					
				_paymentItems.add(paymentItem);					
				i++;
			}					
			
			// View onClickListener
			View.OnClickListener cl = new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The view's tag must hold an Integer index into _paymentItems; it is used
					// both to highlight the row and to pick the payment.
					int index = (Integer)v.getTag();
					
					_paymentAdapter.selectItemAtIndex(index);
					
					onListItemSelected(index);
				}
			};	
			
			// Assign the adapter.
			_paymentAdapter = new PaymentsAdapter<PaymentItem, Payment>(this, _paymentItems, cl);				
			setListAdapter(_paymentAdapter);						
		}
	}
	
	private void onListItemSelected(int index) {
		// Opens details only for a real payment (non-null, not a placeholder, with a non-empty
		// id); other rows are highlighted but nothing opens.
		if(_paymentItems.get(index).getItem() != null && !_paymentItems.get(index).getItem().getIsPlaceholder() && _paymentItems.get(index).getItem().getId() != null && !_paymentItems.get(index).getItem().getId().isEmpty()) {
			PaymentsManager.getCurrentInstance().setCurrentPayment(_paymentItems.get(index).getItem());
			
			startActivity(new Intent(this, PaymentDetailsActivity.class));
		}
	}
}
