/*
 * Wraps an alternative account as a checkable item shown by its display name with no sub-text, and
 * reports real changes in its checked state to an optional listener. Because the one-argument
 * setIsChecked always asks for notification, CheckedItemsAdapter.selectItemAtIndex can fire the
 * listener once for the item it unchecks and once for the item it checks.
 */
package com.syderia.enforcement.viewmodel;

import com.syderia.enforcement.model.AlternativeAccount;

public class AlternativeAccountItem extends CheckedAdapterItem<AlternativeAccount> {
    private AlternativeAccountCheckedListener _listener;

    public AlternativeAccountItem(AlternativeAccount alternativeAccount,
                                  AlternativeAccountCheckedListener listener) {
        super(alternativeAccount);
        _listener = listener;
    }

    @Override
    public String getDescription() { return getItem().getDisplayName(); }

    @Override
    public String getSubDescription() { return ""; }

    @Override
    public void setIsChecked(boolean isChecked) { setIsChecked(isChecked, true); }

    /**
     * Pass false for listenForChanges to change the state silently; the listener runs only when
     * the new value differs from the old one.
     */
    public void setIsChecked(boolean isChecked, boolean listenForChanges) {
        boolean originalValue = getIsChecked();
        super.setIsChecked(isChecked);

        if (originalValue != isChecked) {
            if (_listener != null && listenForChanges) {
                _listener.onCheckedChanged(this);
            }
        }
    }
}
