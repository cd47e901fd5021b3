/*
 * Base class for list items that wrap a value of type TItem together with a checked flag and a
 * position. The position stays -1 until setPosition is called, and CheckedItemsAdapter stores it
 * as each row's tag.
 */
package com.syderia.enforcement.viewmodel;

public abstract class CheckedAdapterItem<TItem> {
    private TItem _item;
    private boolean _isChecked;
    private int _position;

    public CheckedAdapterItem(TItem item) {
        _item = item;
        _position = -1;
    }

    public abstract String getDescription();
    public abstract String getSubDescription();

    public TItem getItem() { return _item; }

    public boolean getIsChecked() { return _isChecked; }
    public void setIsChecked(boolean isChecked) { _isChecked = isChecked; }

    public int getPosition() { return _position; }
    public void setPosition(int position) { _position = position; }
}
