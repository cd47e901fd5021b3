package com.syderia.enforcement.viewmodel;

/**
 * Represents an adapter item for custom fields.
 */
public class CustomFieldItem extends CheckedAdapterItem<String> {

    /**
     * May be null, in which case check changes are not reported to anyone.
     */
    private CustomFieldCheckedListener _listener;

    public CustomFieldItem(String item, CustomFieldCheckedListener listener) {

        super(item);

        _listener = listener;
    }

    @Override
    public String getDescription() {

        return getItem();
    }

    @Override
    public String getSubDescription() {

        return "";
    }

    /**
     * A plain check change counts as user initiated, so the listener is told about it.
     */
    @Override
    public void setIsChecked(boolean value) {

        setIsChecked(value, true);
    }

    /**
     * Allow for the ability to uncheck this item without notifying the listener.
     * @param value         True if the item should be set to "Checked".
     * @param isUserInitiated   True if the method needs to notify the listener.
     */
    public void setIsChecked(boolean value, boolean isUserInitiated) {

        // We must store this in wasChecked as super.setIsChecked(value) will update this value.
        boolean wasChecked = getIsChecked();

        super.setIsChecked(value);

        // The listener is called only when the state really flips, so setting the same value twice
        // gives one event.
        if (wasChecked != value && _listener != null && isUserInitiated) {

            _listener.onCheckedChanged(this);
        }
    }
}
