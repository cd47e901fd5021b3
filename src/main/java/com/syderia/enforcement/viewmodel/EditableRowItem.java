/*
 * Describes one editable text row. Configuration flags, a hint, listeners and an initial value are
 * set through chained setters before any EditText exists, and are read back through the getters by
 * whatever binds the row. When an EditText is bound, text typed into the previous view is moved
 * onto it so the value survives rebinding. The value getter and setter only work while a view is
 * bound.
 */
package com.syderia.enforcement.viewmodel;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class EditableRowItem extends RowItem {

    /**
     * Null until setEditText is called; every read and write of the value goes through this view.
     */
    private EditText _editText;
    private TextView.OnEditorActionListener _doneListener;
    private String _hint;
    private boolean _allowNumbersOnly;
    private boolean _passwordEntry;
    private String _initialValue;
    private boolean _capsOnly;
    private boolean _emailEntry;
    private boolean _suggestionsDisabled;
    private boolean _capsSentences;
    private boolean _allowAlphaNumericOnly;
    private int _imeOptions;
    private boolean _compactModeEnabled;
    private View.OnKeyListener _onKeyListener;

    public EditableRowItem(String hint, TextView.OnEditorActionListener listener) {

        // The hint also serves as the row label passed to the base row.
        super(hint);
        _doneListener = listener;
        _hint = hint;
    }

    /**
     * Used only when the first EditText is bound; after that, the text already in the bound view
     * takes precedence.
     */
    public EditableRowItem setInitialValue(String value) {

        _initialValue = value;
        return this;
    }

    public EditableRowItem setAllowNumbersOnly(boolean value) {

        _allowNumbersOnly = value;

        return this;
    }

    public EditableRowItem setIsPasswordEntry(boolean value) {

        _passwordEntry = value;

        return this;
    }

    public EditableRowItem setCapsOnly(boolean value) {

        _capsOnly = value;

        return this;
    }

    public EditableRowItem setIsEmailEntry(boolean value) {

        _emailEntry = value;

        return this;
    }

    public EditableRowItem setSuggestionsDisabled(boolean value) {

        _suggestionsDisabled = value;

        return this;
    }

    public EditableRowItem setCapSentences(boolean value) {

        _capsSentences = value;

        return this;
    }

    public EditableRowItem setAllowAlphaNumericOnly(boolean value) {

        _allowAlphaNumericOnly = value;

        return this;
    }

    public EditableRowItem setImeOptions(int value) {

        _imeOptions = value;

        return this;
    }

    public EditableRowItem setCompactModeEnabled(boolean value) {

        _compactModeEnabled = value;

        return this;
    }

    public EditableRowItem setOnKeyListener(android.view.View.OnKeyListener value) {

        _onKeyListener = value;

        return this;
    }

    /**
     * Marks the row whose keyboard action should be Go. It is applied in setEditText, so it must
     * be set before binding.
     */
    private boolean _finalEditText = false;
    public EditableRowItem setIsFinalEditText() {

        _finalEditText = true;
        return this;
    }

    public EditText getEditText() {

        return _editText;
    }

    /**
     * Copies text from the previously bound view to the new one, falling back to the initial value
     * on the first bind. Example: with initial value ABC and the user having typed ABCD, rebinding
     * shows ABCD, not ABC.
     */
    public void setEditText(EditText text) {

        String val = null;

        if (_editText != null) {

            val = _editText.getText().toString();
        } else {

            val = _initialValue;
        }

        _editText = text;
        _editText.setText(val);

        if (_finalEditText) {

            // Overrides any IME options already on the view; the stored _imeOptions value is not
            // applied here.
            _editText.setImeOptions(EditorInfo.IME_ACTION_GO);
        }
    }

    /**
     * Returns null both when no view is bound and when the text is empty, so callers cannot tell
     * the two cases apart.
     */
    public String getEditTextValue() {

        if (_editText != null && _editText.getText() != null && _editText.getText().toString() != null &&
                !_editText.getText().toString().isEmpty())  {

            return _editText.getText().toString();
        } else {

            return null;
        }
    }

    /**
     * Does nothing before a view is bound, and the value is not kept for a later bind.
     */
    public void setEditTextValue(String value) {

        if (_editText != null) {

            _editText.setText(value);
        }
    }

    public boolean getAllowNumbersOnly() {

        return _allowNumbersOnly;
    }

    public boolean getIsPasswordEntry() {

        return _passwordEntry;
    }

    public TextView.OnEditorActionListener getDoneListener() {

        return _doneListener;
    }

    public boolean getCapsOnly() {

        return _capsOnly;
    }

    public boolean getIsEmailEntry() {

        return _emailEntry;
    }

    public boolean getAreSuggestionsDisabled() {

        return _suggestionsDisabled;
    }

    public boolean getCapSentences() {

        return _capsSentences;
    }

    public boolean getAllowAlphaNumericOnly() {

        return _allowAlphaNumericOnly;
    }

    public int getImeOptions() {

        return _imeOptions;
    }

    public boolean getCompactModeEnabled() {

        return _compactModeEnabled;
    }

    public View.OnKeyListener getOnKeyListener() {

        return _onKeyListener;
    }
}
