/*
 * Holds the labels and click listeners for a row with two buttons, and applies them once the row's
 * Button views are bound through setButton and setButton2.
 */
package com.syderia.enforcement.viewmodel;

import android.view.View;
import android.widget.Button;

public class DoubleButtonRowItem extends RowItem {

    private View.OnClickListener _clickListener;
    private Button _button;
    private String _button2Name;
    private Button _button2;
    private View.OnClickListener _clickListener2;
    private boolean _buttonsEquallySized;

    public DoubleButtonRowItem(String buttonName, View.OnClickListener clickListener, String button2Name, View.OnClickListener clickListener2) {

        super(buttonName);
        _clickListener = clickListener;
        _button2Name = button2Name;
        _clickListener2 = clickListener2;
    }

    public View.OnClickListener getOnClickListener() {

        return _clickListener;
    }

    /**
     * The first button's name lives in the row label, so it is kept until a button is bound and is
     * shown at once if one already is.
     */
    public void setButtonName(String name) {

        setLabel(name);

        if (_button != null) {

            _button.setText(getLabel());
        }
    }

    public void setButton(Button button) {

        _button = button;
        setButtonName(getLabel());
        _button.setOnClickListener(_clickListener);
    }

    /**
     * Only updates a button that is already bound; the name is not stored, so a later setButton2
     * shows the constructor's name again.
     */
    public void setButton2Name(String name) {

        if (_button2 != null) {

            _button2.setText(name);
        }
    }

    public void setButton2(Button button) {

        _button2 = button;
        setButton2Name(_button2Name);
        _button2.setOnClickListener(_clickListener2);
    }

    public boolean getButtonsEquallySized() {

        return _buttonsEquallySized;
    }

    /**
     * Returns this for chaining and only stores the flag; nothing here resizes the buttons.
     */
    public DoubleButtonRowItem setButtonsEquallySized(boolean buttonsEquallySized) {

        _buttonsEquallySized = buttonsEquallySized;
        return this;
    }
}
