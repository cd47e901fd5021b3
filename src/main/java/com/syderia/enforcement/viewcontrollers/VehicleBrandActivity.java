/*
 * Lets the user pick one vehicle brand for the current user's printer ticket from a filterable,
 * fast-scrolling checked list. onCreate wraps each brand from the shared VehicleDetailsManager in
 * an item and pre-checks the one the ticket already holds. It hands the items to an adapter whose
 * click listener selects the row and then calls onCheckedChanged. onCheckedChanged writes the
 * choice, or null when unchecked, back to the ticket and unchecks every other item. It then closes
 * the screen, except while onCreate is still building the list, which _initializingListSelection
 * marks.
 */
package com.syderia.enforcement.viewcontrollers;

import android.os.Bundle;
import android.view.View;

import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.VehicleBrand;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.CheckedItemsAdapter;
import com.syderia.enforcement.viewmodel.VehicleBrandCheckedListener;
import com.syderia.enforcement.viewmodel.VehicleBrandFilter;
import com.syderia.enforcement.viewmodel.VehicleBrandItem;

import java.util.ArrayList;
import java.util.List;

public class VehicleBrandActivity extends BaseListActivity implements VehicleBrandCheckedListener {

    private CheckedItemsAdapter<VehicleBrandItem, VehicleBrand> _vehicleBrandAdapter;
    private List<VehicleBrandItem> _vehicleBrandItems;
    private Ticket _ticket;
    /**
     * True only while onCreate builds the list, so a check change in that time updates the ticket
     * without closing the screen.
     */
    private boolean _initializingListSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_canContinue) {

            _initializingListSelection = true;
            _ticket = User.getCurrentUser().getCurrentPrinterTicket();

            _vehicleBrandItems = new ArrayList<VehicleBrandItem>();

            int counter = 0;
            for (VehicleBrand vehicleBrand : VehicleDetailsManager.getCurrentInstance().getVehicleBrands()) {

                VehicleBrandItem vehicleBrandItem = new VehicleBrandItem(vehicleBrand, this);
                // Positions run 0, 1, 2 in brand order; the click listener reads a row view's
                // Integer tag as this position to index _vehicleBrandItems.
                vehicleBrandItem.setPosition(counter++);

                if (_ticket.getVehicleBrand() != null) {

                    // Reference comparison: only the very brand object the ticket holds is
                    // pre-checked, not an equal copy of it.
                    if (vehicleBrandItem.getItem() == _ticket.getVehicleBrand()) {
                        vehicleBrandItem.setIsChecked(true);
                    }
                }

                _vehicleBrandItems.add(vehicleBrandItem);
            }

            _vehicleBrandAdapter = new CheckedItemsAdapter<VehicleBrandItem, VehicleBrand>(this, _vehicleBrandItems, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag must be an Integer, or the cast throws; the position indexes
                    // _vehicleBrandItems, not the adapter.
                    int position = ((Integer) view.getTag()).intValue();
                    _vehicleBrandAdapter.selectItemAtIndex(position);
                    onCheckedChanged(_vehicleBrandItems.get(position));
                }
            });

            _vehicleBrandAdapter.setFilter(new VehicleBrandFilter(_vehicleBrandAdapter));

            getListView().setFastScrollEnabled(true);
            getListView().setTextFilterEnabled(true);

            setListAdapter(_vehicleBrandAdapter);

            _initializingListSelection = false;
        }
    }

    @Override
    public void onCheckedChanged(VehicleBrandItem item) {

        if (item.getIsChecked()) {
            _ticket.setVehicleBrand(item.getItem());
        } else {
            _ticket.setVehicleBrand(null);
        }

        //Deselect all other checkboxes
        for (VehicleBrandItem vehicleBrandItem : _vehicleBrandItems) {

            // Identity check skips the item that changed, so at most that one stays checked.
            if (vehicleBrandItem != item) {
                vehicleBrandItem.setIsChecked(false, false);
            }
        }

        //Finish activity if we are not initializing the adapter with the selected value
        if (!_initializingListSelection) {
            // Reached after a user click, so one tap both stores the brand and leaves the screen.
            finish();
        }
    }
}
