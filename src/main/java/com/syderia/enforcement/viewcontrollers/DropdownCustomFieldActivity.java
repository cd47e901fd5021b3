/*
 * Lets the user choose one value for a dropdown custom field on the current printer ticket and
 * writes that choice onto the ticket. The field name comes from the IntentExtra_CustomFieldName
 * extra, and the allowed values come from the user's application configuration. Each value becomes
 * an item, which is checked when it matches the ticket's current value, ignoring case. A row click
 * selects the item in the adapter and goes through onCheckedChanged. That method stores the value,
 * adding the field to the ticket if it lacks one, unchecks the other items, and finishes the
 * screen unless the list is still being built.
 */
package com.syderia.enforcement.viewcontrollers;

import android.os.Bundle;
import android.view.View;

import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.CheckedItemsAdapter;
import com.syderia.enforcement.viewmodel.CustomFieldCheckedListener;
import com.syderia.enforcement.viewmodel.CustomFieldFilter;
import com.syderia.enforcement.viewmodel.CustomFieldItem;

import java.util.ArrayList;
import java.util.List;

public class DropdownCustomFieldActivity extends BaseListActivity implements
        CustomFieldCheckedListener {
    /**
     * Key under which callers pass the custom field name; the same name becomes the screen title.
     */
    public static String IntentExtra_CustomFieldName = "com.syderia.enforcement.viewcontrollers.DropdownCustomFieldActivity.CustomFieldName";

    private String _customFieldName;
    private List<CustomFieldItem> _customFieldItems;
    private CheckedItemsAdapter<CustomFieldItem, String> _customFieldAdapter;

    private Ticket _ticket;

    /**
     * Set while the list is being built, so that restoring the current selection doesn't finish this activity
     */
    private boolean _initializingListSelection;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_canContinue) {
            // Held for the whole list build, so any onCheckedChanged call made while items are
            // being set up leaves the screen open.
            _initializingListSelection = true;
            _ticket = User.getCurrentUser().getCurrentPrinterTicket();
            _customFieldItems = new ArrayList<CustomFieldItem>();

            _customFieldName = getIntent().getStringExtra(IntentExtra_CustomFieldName);
            this.setTitle(_customFieldName);

            int i = 0;
            // The field must be defined in the configuration, because the lookup result is used
            // directly; each value gets its index as position, starting at 0.
            for(String key : User.getCurrentUser().getApplicationConfiguration().getCustomFieldByName(_customFieldName).getDropdownValues()) {
                CustomFieldItem item = new CustomFieldItem(key, this);
                item.setPosition(i++);

                // Matching ignores case, so a ticket value of "yes" checks the item "Yes"; a field
                // missing from the ticket checks nothing.
                if (_ticket.getCustomFieldByName(_customFieldName) != null
                        && item.getItem().equalsIgnoreCase(_ticket.getCustomFieldByName(_customFieldName).getValue())) {
                    item.setIsChecked(true);
                }
                _customFieldItems.add(item);
            }
            _customFieldAdapter = new CheckedItemsAdapter<CustomFieldItem, String>(
                    this, _customFieldItems, new View.OnClickListener() {

                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    _customFieldAdapter.selectItemAtIndex(pos);
                    onCheckedChanged(_customFieldItems.get(pos));
                }
            });
            CustomFieldFilter filter = new CustomFieldFilter(_customFieldAdapter);
            _customFieldAdapter.setFilter(filter);

            getListView().setFastScrollEnabled(true);
            getListView().setTextFilterEnabled(true);

            setListAdapter(_customFieldAdapter);

            _initializingListSelection = false;
        }
    }

    /**
     * A checked item writes its value, adding the field to the ticket if absent. An unchecked item
     * clears the value to null, which requires the field to already exist on the ticket.
     */
    public void onCheckedChanged(CustomFieldItem activeItem) {
        if (activeItem.getIsChecked()) {
            if (_ticket.getCustomFieldByName(_customFieldName) == null) {
                _ticket.getCustomFields().add(
                        new CustomField(_customFieldName, activeItem.getItem()));
            }
            else {
                _ticket.getCustomFieldByName(_customFieldName).setValue(activeItem.getItem());
            }
        } else {
            _ticket.getCustomFieldByName(_customFieldName).setValue(null);
        }

        // Items are compared by identity, so every item except activeItem is unchecked.
        for (CustomFieldItem item : _customFieldItems) {
            if (item != activeItem) {
                item.setIsChecked(false, false);
            }
        }

        // Only a user choice made after the list is built closes the screen.
        if (!_initializingListSelection) {
            finish();
        }
    }
}
