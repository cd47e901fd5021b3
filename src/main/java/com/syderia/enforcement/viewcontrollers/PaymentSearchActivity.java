/*
 * Shows a small form (a header, one editable search field and a Search button) that hands a search
 * term to the shared PaymentsManager and opens PaymentsListActivity in search mode once the
 * manager reports updated payments. While the request runs, a cancellable progress dialog is
 * shown, and cancelling it stops the manager. The activity adds itself as a manager listener in
 * onResume and removes itself in onPause, so it only gets notifications while resumed. Request
 * code 5 is used to open the list, and a result code of 5 coming back closes this form as well.
 */
package com.syderia.enforcement.viewcontrollers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.PaymentsManager;
import com.syderia.enforcement.model.PaymentsManagerNotificationListener;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.EditableRowItem;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.ArrayList;
import java.util.List;

public class PaymentSearchActivity extends BaseListActivity implements PaymentsManagerNotificationListener {

	/**
	 * Created once in the constructor and refilled in place by loadDetails, so the adapter built
	 * in onCreate is given this same list instance.
	 */
	private List<RowItem> _rowItems;
	
	private EditableRowItem _searchTermEditText;
	
	private ButtonRowItem _searchButton;
	
	private ProgressDialog _waitingDialog;
	
	public PaymentSearchActivity() {
		super();
		
		_rowItems = new ArrayList<RowItem>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Rows and adapter are only built when the base class allows continuing; otherwise the
		// list is left without an adapter.
		if(_canContinue) {
			loadDetails();
			
			RowItemsAdapter adapter = new RowItemsAdapter(this, _rowItems);
			setListAdapter(adapter);
		}
	}
	
	protected void onResume() {
		super.onResume();
		
		if(_canContinue) {
			// Creates the shared manager if no other screen has yet, so the registration call
			// below never runs against a null instance.
			if(PaymentsManager.getCurrentInstance() == null) {
				PaymentsManager.setCurrentInstance(new PaymentsManager(this));
			}
			
			PaymentsManager.getCurrentInstance().addPaymentsManagerNotificationListener(this);
		}
	}
	
	protected void onPause() {
		super.onPause();
		
		// Dismissed here so the progress dialog does not outlive the paused window; this runs even
		// when _canContinue is false.
		if(_waitingDialog != null) {			
			_waitingDialog.dismiss();
		}
		
		if(PaymentsManager.getCurrentInstance() != null) {
			PaymentsManager.getCurrentInstance().removePaymentsManagerNotificationListener(this);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // PaymentsListActivity returns 5 when back is pressed in search mode, so finishing here
        // skips this form and returns to the screen before it.
        if(resultCode == 5) {
        	finish();
        }
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus goes back to the search field on every focus change, gaining or losing; the null
		// checks cover the row or its view not existing yet.
		if(_searchTermEditText != null && _searchTermEditText.getEditText() != null) {
			_searchTermEditText.getEditText().requestFocus();
		}
	}

	@Override
	public void onPaymentsUpdated(PaymentsManager sender) {
		// Any update notification received while registered leads here, whether or not a search
		// started it.
		if(_waitingDialog != null) {
			_waitingDialog.dismiss();
		}
		
		
		// The search flag makes the list keep the term set here instead of clearing it, and gives
		// it only a Refresh footer button.
		Intent intent = new Intent(this, PaymentsListActivity.class);
		
		// Sets the "IsSearchingLicensePlate" and then expects a result from this later.
		intent.putExtra(PaymentsListActivity.IntentExtra_IsSearchingLicensePlate, true);
		
		startActivityForResult(intent, 5);

	}

	@Override
	public void onPaymentsUpdating(PaymentsManager sender) { }
	
	/**
	 * The field and button rows are created once and reused; each call clears the list and re-adds
	 * header, field and button in that order.
	 */
	private void loadDetails() {
		if (_searchTermEditText == null) {
			TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// With IME_NULL the event is the Enter key event; acting only on ACTION_DOWN
					// stops the matching ACTION_UP from starting a second search.
					if(actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
						onSearchVehicleRegistrationNumber();
						return true;
					}
					
					return false;
				}
			};
			
			// The label comes from the current enforcement region, so EnforcementRegionsManager
			// and its current region must already be set; no null check is made here.
			_searchTermEditText = new EditableRowItem(String.format("%s", EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getRegionTypeString(true)), listener)
					.setSuggestionsDisabled(true)
					.setIsFinalEditText();
		}
		
		if (_searchButton == null) {			
			View.OnClickListener listener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					onSearchVehicleRegistrationNumber();					
				}
			};
			
			_searchButton = new ButtonRowItem("Search", listener);
		}
		
		_rowItems.clear();
		
		RowItem headerRow = new RowItem(String.format("Search %s", EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getRegionTypeString(true)));
		_rowItems.add(headerRow);	
		_rowItems.add(_searchTermEditText);
		_rowItems.add(_searchButton);
		
		
	}
	
	private void onSearchVehicleRegistrationNumber() {
		// Any non-empty text is accepted, including whitespace only; an empty field shows the
		// "Oops" dialog instead and starts nothing.
		if(!_searchTermEditText.getEditText().getText().toString().isEmpty()) {
			final PaymentSearchActivity self = this;
			
			DialogInterface.OnCancelListener l = new DialogInterface.OnCancelListener() {					
				@Override
				public void onCancel(DialogInterface dialog) {
					PaymentsManager.getCurrentInstance().stop();					
				}
			};
			
			// Arguments are context, no title, message, indeterminate, cancelable; being
			// cancelable lets the back key cancel the dialog and run the stop listener.
			_waitingDialog = ProgressDialog.show(self, null, self.getString(R.string.ProgressDialogMessage), true, true, l);
			_waitingDialog.setCanceledOnTouchOutside(false);				
			
			// The term must be set before updatePayments so the request uses it; the result comes
			// back through onPaymentsUpdated.
			PaymentsManager.getCurrentInstance().setSearchTerm(this._searchTermEditText.getEditText().getText().toString());					
			PaymentsManager.getCurrentInstance().updatePayments();
		} else {
			ActivityHelper.displayBasicCustomDialog(this, "Oops", String.format("Please enter a %s.", EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getRegionTypeString(false)));
		}
	}
}
