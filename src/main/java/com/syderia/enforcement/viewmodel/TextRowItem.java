/*
 * Holds a text row's title, optional subtitle and optional click handler, and copies the title
 * into a TextView once one is attached. Callers read these fields to render the row. A setText
 * call made after binding updates the view at once. A setText call made before binding only stores
 * the text, and setTextView shows it later.
 */
package com.syderia.enforcement.viewmodel;

import android.view.View;
import android.widget.TextView;

public class TextRowItem extends RowItem {

    private String _text;
    private String _subtitle;

    private TextView _textView;
    private TextView _subtitleTextView;

    private View.OnClickListener _clickListener;

    public TextRowItem(String text) {
        // Passes an empty label to the base row, because this class keeps the title in _text.
        super("");
        _text = text;
    }

    public TextRowItem(String text, View.OnClickListener clickListener) {
        super("");
        _text = text;
        _clickListener = clickListener;
    }

    public TextRowItem(String text, String subtitle, View.OnClickListener clickListener) {
        super("");
        _text = text;
        _subtitle = subtitle;
        _clickListener = clickListener;
    }

    public String getText() {
        return _text;
    }

    public TextRowItem setText(String text) {
        this._text = text;
        if(_textView != null) _textView.setText(_text);
        return this;
    }

    public boolean getClickable() {
        return _clickListener != null;
    }
    public View.OnClickListener getClickListener() { return _clickListener; }

    public void setTextView(TextView tv) {
        _textView = tv;
        _textView.setText(_text);
    }

    public boolean hasSubtitle() {
        return _subtitle != null && !_subtitle.isEmpty();
    }

    public String getSubtitle() {
        return _subtitle;
    }
}
