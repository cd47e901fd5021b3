/*
 * Shows the payment held as current by the shared payments manager as a read-only list: a Details
 * heading, then label and value rows for space, plate, start time, expiry time and value. Times
 * use N/A as the default text passed to Constants. Going back clears the manager's current
 * payment.
 */
package com.syderia.enforcement.viewcontrollers;

import android.os.Bundle;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.Payment;
import com.syderia.enforcement.model.PaymentsManager;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to show the details of a selected payment.
 */
public class PaymentDetailsActivity extends BaseListActivity {

    private Payment _payment;
    private List<RowItem> _rowItems = new ArrayList<RowItem>();

    /* (non-Javadoc)
     * @see android.app.ListActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this._canContinue) {
            // A current payment must be set before this screen opens, because the title and every
            // row read it.
            _payment = PaymentsManager.getCurrentInstance().getCurrentPayment();
            this.setTitle(String.format("Payment - Vehicle %s", _payment.getVehicleRegistrationNumber()));

            _rowItems.add(new RowItem("Details"));

            _rowItems.add(new RowItem("Space Name", _payment.getBayName()));
            _rowItems.add(new RowItem("License Plate", _payment.getVehicleRegistrationNumber()));

            String defaultText = "N/A";
            _rowItems.add(new RowItem("Made On", Constants.getLongTimeFormatOrDefault(_payment.getMadeOn(), defaultText)));
            _rowItems.add(new RowItem("Expires On", Constants.getLongTimeFormatOrDefault(_payment.getExpiresOn(), defaultText)));

            _rowItems.add(new RowItem("Value", _payment.getValueInLocalCurrency()));

            this.setListAdapter(new RowItemsAdapter(this, _rowItems));
        }
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cleared after the base back handling, so later screens find no payment selected.
        PaymentsManager.getCurrentInstance().setCurrentPayment(null);
    }

}
