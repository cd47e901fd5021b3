/*
 * Extends the editable row with a button whose click listener is stored for the code that binds
 * the row to attach.
 */
package com.syderia.enforcement.viewmodel;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class EditableWithButtonRowItem extends EditableRowItem {

    private View.OnClickListener _buttonListener;
    private Button _button;

    public EditableWithButtonRowItem(String hint, TextView.OnEditorActionListener listener, View.OnClickListener buttonListener) {

        super(hint, listener);
        _buttonListener = buttonListener;
    }

    /**
     * Requires setButton to have been called first, because it writes straight to the bound
     * button.
     */
    public EditableWithButtonRowItem setButtonLabel(String label) {

        _button.setText(label);
        return this;
    }

    public Button getButton() {

        return _button;
    }

    public void setButton(Button button) {

        _button = button;
    }

    public View.OnClickListener getButtonOnClickListener() {

        return _buttonListener;
    }
}
