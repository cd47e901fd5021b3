/*
 * Holds one row's label and value for the list adapter: header rows carry only a label,
 * label/value rows carry both, and a bound TextView lets later value changes reach the screen.
 */
package com.syderia.enforcement.viewmodel;

import android.widget.TextView;

public class RowItem {

    private String _label;
    private boolean _isHeader;
    private boolean _multipleLines;

    private String _value;
    private TextView _valueTextView;

    public RowItem(String label, String value) {
        this._label = label;
        this._value = value;
        this._isHeader = false;
    }

    public RowItem(String label){
        _label = label;
        _isHeader = true;
    }

    /**
     * Header constructor whose flag lets the adapter wrap the header text instead of forcing it
     * onto one line.
     */
    public RowItem(String label, boolean multipleLines){
        _label = label;
        _multipleLines = multipleLines;
        _isHeader = true;
    }

    public boolean getIsHeader(){ return _isHeader; }
    public boolean getDisplayOnMultipleLines(){ return _multipleLines; }

    public String getLabel() { return _label; }
    protected void setLabel(String label) { _label = label; }

    public String getValue() {
        return _value;
    }
    /**
     * Also updates the bound view, if the adapter has attached one, so the change shows without
     * re-rendering the row.
     */
    public void setValue(String value){
        _value = value;
        if (_valueTextView != null) {
            _valueTextView.setText(value);
        }
    }
    public void setValueTextView(TextView textView){
        _valueTextView = textView;
    }

    public TextView getTextView(){
        return _valueTextView;
    }
}
