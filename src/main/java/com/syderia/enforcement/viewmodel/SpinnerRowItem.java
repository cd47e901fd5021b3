/*
 * Header row that drives a spinner over a supplied adapter and remembers the selected index across
 * the spinner views the list adapter hands it. A selection requested while no spinner is live is
 * stored as pending and applied on the next setSpinner call. Position 0 counts as a real selection
 * only after includeFirstElement is called.
 */
package com.syderia.enforcement.viewmodel;

import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.syderia.enforcement.R;

public class SpinnerRowItem<T>  extends RowItem {

    private ArrayAdapter<T> _itemsAdapter;
    private Spinner _spinner;
    private int _selectedIndex;
    private boolean _selectionPending;
    private boolean _includeFirstElement;
    private AdapterView.OnItemSelectedListener _itemSelectedListener;

    /**
     * The adapter must be non-null; its drop-down layout is overridden here.
     */
    public SpinnerRowItem(String label, ArrayAdapter<T> itemsAdapter){
        super(label);
        _itemsAdapter = itemsAdapter;
        _itemsAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
    }

    public int getCount(){
        return _itemsAdapter.getCount();
    }

    public void setSpinner(Spinner spinner){

        // When the item is re-bound to a new spinner, the old spinner's current position is
        // carried over unless setSelectedItem queued a different index.
        if (_spinner != null && !_selectionPending) {
            _selectedIndex = _spinner.getSelectedItemPosition();
        }
        _selectionPending = false;

        // Unlikely but possible for a spinner item selection status to be unknown (-1)
        if (_selectedIndex == - 1){
            _selectedIndex = 0;
        }

        _spinner = spinner;
        _spinner.setAdapter(_itemsAdapter);
        _spinner.setSelection(_selectedIndex);
        _spinner.setPrompt(getLabel());
        _spinner.setOnItemSelectedListener(_itemSelectedListener);
    }

    public T getSelectedItem(){
        // Returns the item at the current position; position 0 yields null unless
        // includeFirstElement was called, and with no spinner yet the first item is returned only
        // in that mode.
        if (_includeFirstElement) {
            if (_spinner == null){
                return _itemsAdapter.getItem(0);
            }
            else if (_spinner.getSelectedItemPosition() >= 0){
                return _itemsAdapter.getItem(_spinner.getSelectedItemPosition());
            }
        } else {
            if (_spinner == null){
                return null;
            } else if (_spinner.getSelectedItemPosition() > 0){
                return _itemsAdapter.getItem(_spinner.getSelectedItemPosition());
            }
        }
        return null;
    }

    public String getSelectedText() {
        T selectedItem = getSelectedItem();
        return (selectedItem != null ? selectedItem.toString() : "");
    }

    public void setSelectedItem(int index){
        // Set the selection the next time this is live...
        _selectedIndex = index;
        _selectionPending = true;
    }

    public T getItemAt(int index){
        return _itemsAdapter.getItem(index);
    }

    public void includeFirstElement(){
        _includeFirstElement = true;
    }
}
