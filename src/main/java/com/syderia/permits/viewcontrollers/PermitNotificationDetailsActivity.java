/*
 * Shows the notification held in PermitNotification's static current slot as three rows: state,
 * type and recorded time. The rows are filled before the adapter is attached, once per creation.
 * Back clears that slot, and Done returns result 4 without clearing it.
 */
package com.syderia.permits.viewcontrollers;

import android.os.Bundle;
import android.view.View;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.viewcontrollers.BaseListActivity;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.permits.model.PermitNotification;

import java.util.ArrayList;
import java.util.List;

public class PermitNotificationDetailsActivity extends BaseListActivity {
    private List<RowItem> _rowItems = new ArrayList<>();
    private PermitNotification _permitNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {
            // When the base class leaves _canContinue false, the notification is not read and no
            // rows are shown.
            _permitNotification = PermitNotification.getCurrentPermitNotification();

            initializeFooterButtons();
            loadDetails();

            setListAdapter(new RowItemsAdapter(this, _rowItems));
        }
    }

    @Override
    public void onBackPressed() {
        PermitNotification.clearCurrentPermitNotification();

        super.onBackPressed();
    }

    private void initializeFooterButtons()
    {
        showFooterButton1("Done", onDoneButtonClicked());
    }

    private View.OnClickListener onDoneButtonClicked() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Result 4 is the same value that PermitDetailsActivity treats as done.
                setResult(RESULT_DONE);
                finish();
            }
        };
    }

    private void loadDetails() {
        _rowItems.clear();

        _rowItems.add(new RowItem("State", _permitNotification.getPermitNotificationState().getDescription()));
        _rowItems.add(new RowItem("Type", _permitNotification.getPermitNotificationType().getDescription()));
        // "N/A" is the fallback passed for a missing recorded time; the time is otherwise shown to
        // the second.
        _rowItems.add(new RowItem("Recorded On", Constants.getLongTimeWithSecsFormatOrDefault(_permitNotification.getRecordedOn(), "N/A")));
    }

    // region Constants
    private final int RESULT_DONE = 4;
    // endregion
}
