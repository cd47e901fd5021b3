/*
 * Holds a checked flag for a labelled row and mirrors it onto a bound CheckBox. setIsChecked
 * updates the box once one is bound, but setCheckBox does not push the stored flag to the box. The
 * change listener is only stored here and is never attached to the box.
 */
package com.syderia.enforcement.viewmodel;

import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckBoxRowItem extends RowItem{
    private boolean _isChecked;
    private CheckBox _checkBox;
    private CompoundButton.OnCheckedChangeListener listener;

    public CheckBoxRowItem(String fieldName, boolean isChecked) {
        super(fieldName);
        _isChecked = isChecked;
    }

    public boolean getIsChecked() { return _isChecked; }

    public void setIsChecked(boolean isChecked) {
        _isChecked = isChecked;
        if( _checkBox != null) {
            _checkBox.setChecked(_isChecked);
        }
    }

    protected CheckBox getCheckBox() {
        return _checkBox;
    }
    public void setCheckBox(CheckBox checkBox) {
        _checkBox = checkBox;
    }

    public CompoundButton.OnCheckedChangeListener getListener() {
        return listener;
    }

    public void setListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

}
