/*
 * Keeps a checked flag for a labelled row and copies each setIsChecked call onto a bound CheckBox.
 * It also stores a long-click listener, which only subclasses and this package can set.
 */
package com.syderia.enforcement.viewmodel;

import android.view.View;
import android.widget.CheckBox;

public class CheckedRowItem extends RowItem{
    private boolean _isChecked;
    private CheckBox _checkBox;
    private View.OnLongClickListener _longClickListener;

    public CheckedRowItem(String fieldName, boolean isChecked) {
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

    /**
     * Binding the box does not copy the stored flag onto it.
     */
    public void setCheckBox(CheckBox checkBox) {
        _checkBox = checkBox;
    }

    public View.OnLongClickListener getLongClickListener() { return _longClickListener; }

    protected CheckBox getCheckBox() { return _checkBox; }

    protected void setLongClickListener(View.OnLongClickListener listener) {
        _longClickListener = listener;
    }
}
