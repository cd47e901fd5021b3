/*
 * A row item that drives a Button: the row's label becomes the button text, and clicks go to the
 * listener given at construction. The one-name constructor makes a button-only row, while the
 * name-and-value constructor marks the row as having row fields, which hasRowFields reports.
 * setButton binds the view, pushes the current label to it and attaches the listener; before that,
 * setButtonName changes only the label.
 */
package com.syderia.enforcement.viewmodel;

import android.view.View;
import android.widget.Button;

public class ButtonRowItem extends RowItem {
    private String _buttonName;
    private boolean _styleForLeftAlignment;
    private View.OnClickListener _clickListener;
    private boolean _hasRowFields;
    private Button _button;

    public ButtonRowItem(String name, View.OnClickListener clickListener) {
        super(name);
        _buttonName = name;
        _clickListener = clickListener;
        _hasRowFields = false;
    }

    public ButtonRowItem(String initialName, String initialValue,  View.OnClickListener clickListener) {
        super(initialName, initialValue);
        _clickListener = clickListener;
        _hasRowFields = true;
    }

    public boolean getStyleForLeftAlignment() { return _styleForLeftAlignment; }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public ButtonRowItem setStyleForLeftAlignment(boolean styleForLeftAlignment) {
        _styleForLeftAlignment = styleForLeftAlignment;
        return this;
    }

    public View.OnClickListener getOnClickListener() { return _clickListener; }

    public boolean hasRowFields() { return _hasRowFields; }

    public void setButtonName(String buttonName) {
        setLabel(buttonName);
        if( _button != null) {
            _button.setText(getLabel());
        }
    }

    /**
     * button must be non-null, because its click listener is set directly.
     */
    public void setButton(Button button) {
        _button = button;
        setButtonName(getLabel());
        _button.setOnClickListener(_clickListener);
    }

    public String getButtonName() { return _buttonName; }

}
