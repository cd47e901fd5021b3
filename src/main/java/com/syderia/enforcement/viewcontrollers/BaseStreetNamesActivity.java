/*
 * Builds a single-choice list of the street names in the current enforcement region and closes the
 * screen once the user picks one. onCreate first calls initializeStreetNameHolder. It then wraps
 * each street name in an item that records its list position, passes each item to checkIfSelected,
 * and binds the items through a filtering adapter. A row click selects the item in the adapter and
 * then calls onCheckedChanged, which unchecks every other item. The _initializingListSelection
 * flag keeps onCheckedChanged from finishing the activity while the list is still being filled.
 */
package com.syderia.enforcement.viewcontrollers;

import android.os.Bundle;
import android.view.View;

import com.syderia.enforcement.model.StreetName;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.viewmodel.CheckedItemsAdapter;
import com.syderia.enforcement.viewmodel.StreetNameCheckedListener;
import com.syderia.enforcement.viewmodel.StreetNameFilter;
import com.syderia.enforcement.viewmodel.StreetNameItem;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseStreetNamesActivity extends BaseListActivity implements
        StreetNameCheckedListener {

    /**
     * Called in onCreate before any item is built, so it runs before checkIfSelected sees any
     * item.
     */
    protected abstract void initializeStreetNameHolder();

    private List<StreetNameItem> _streetNameItems;
    private CheckedItemsAdapter<StreetNameItem, StreetName> _streetNameAdapter;

    /**
     * Set while the list is being built, so that restoring the current selection doesn't finish this activity
     */
    private boolean _initializingListSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class leaves _canContinue false, nothing below runs and the list fields
        // stay null.
        if (_canContinue) {

            initializeStreetNameHolder();
            // Raised before checkIfSelected runs on any item, so an onCheckedChanged call made
            // while restoring the selection leaves the screen open.
            _initializingListSelection = true;
            _streetNameItems = new ArrayList<StreetNameItem>();

            // Street names are looked up by the regions manager's current region, so a manager for
            // the current user is created here if none exists yet.
            if (EnforcementRegionsManager.getCurrentInstance() == null) {
                EnforcementRegionsManager.setCurrentInstance(new EnforcementRegionsManager(User.getCurrentUser()));
            }

            // i gives each item its index in _streetNameItems, starting at 0; the click handler
            // uses a row's tag as an index into that same list, so positions must follow list
            // order.
            int i = 0;
            for(StreetName sn : StreetNamesManager.getCurrentInstance().getStreetNames(
                            EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion())) {
                StreetNameItem item = new StreetNameItem(sn, this);
                item.setPosition(i);
                _streetNameItems.add(item);
                checkIfSelected(item);
                i++;
            }

            _streetNameAdapter = new CheckedItemsAdapter<StreetNameItem, StreetName>(
                    this, _streetNameItems, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The row's tag is read as an Integer index into the full item list, and the
                    // same index is passed to selectItemAtIndex.
                    int pos = (Integer) v.getTag();
                    _streetNameAdapter.selectItemAtIndex(pos);
                    onCheckedChanged(_streetNameItems.get(pos));
                }
            });
            // The filter wraps the adapter, and text filtering is switched on for the list view
            // below so typing narrows the names.
            StreetNameFilter filter = new StreetNameFilter(_streetNameAdapter);
            _streetNameAdapter.setFilter(filter);

            getListView().setFastScrollEnabled(true);
            getListView().setTextFilterEnabled(true);

            setListAdapter(_streetNameAdapter);

            // Cleared only after the adapter is set, so any later check made by the user finishes
            // the activity.
            _initializingListSelection = false;
        }
    }

    protected abstract void checkIfSelected(StreetNameItem item);

    /**
     * Items are compared by identity, so activeItem is the only item left untouched and every
     * other item is set unchecked.
     */
    public void onCheckedChanged(StreetNameItem activeItem) {

        for (StreetNameItem item : _streetNameItems) {
            if (item != activeItem) {
                item.setIsChecked(false, false);
            }
        }

        // A change made while the list is being built leaves the screen open; a user selection
        // closes it.
        if (!_initializingListSelection) {
            finish();
        }
    }

}
