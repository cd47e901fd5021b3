/*
 * Lists every printer type except Unknown as a checkable item and pre-checks the one stored in the
 * user's settings. A tap selects the item through the adapter and then runs onCheckedChanged. That
 * handler stores the checked type, saves the settings, unchecks all other items, and closes the
 * screen unless the list is still being built.
 */
package com.syderia.enforcement.viewcontrollers;

import android.os.Bundle;
import android.view.View;

import com.syderia.enforcement.model.Constants.PrinterType;
import com.syderia.enforcement.model.UserApplicationSettings;
import com.syderia.enforcement.viewmodel.CheckedItemsAdapter;
import com.syderia.enforcement.viewmodel.PrinterTypeCheckedListener;
import com.syderia.enforcement.viewmodel.PrinterTypeItem;

import java.util.ArrayList;
import java.util.List;

public class SelectPrinterTypeActivity extends BaseListActivity implements
		PrinterTypeCheckedListener {

	private List<PrinterTypeItem> _printerTypeItems;
	private CheckedItemsAdapter<PrinterTypeItem, PrinterType> _printerTypeAdapter;
	/**
	 * True while onCreate builds the list, so an onCheckedChanged call in that window saves
	 * without closing the screen.
	 */
	private boolean _initializingListSelection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (_canContinue) {
			_initializingListSelection = true;
			_printerTypeItems = new ArrayList<PrinterTypeItem>();

			int index = 0;
			for (PrinterType printerType : PrinterType.values()) {
				if (printerType != PrinterType.Unknown) {
					PrinterTypeItem printerTypeItem = new PrinterTypeItem(
							printerType, this);
					// Counts only non-Unknown types, so each position equals the item's index in
					// _printerTypeItems, which the click handler relies on.
					printerTypeItem.setPosition(index++);
					if (UserApplicationSettings.getUserApplicationSettings()
							.getPrinterType() != null
							&& printerTypeItem.getItem() == UserApplicationSettings
									.getUserApplicationSettings()
									.getPrinterType()) {
						printerTypeItem.setIsChecked(true);
					}
					_printerTypeItems.add(printerTypeItem);
				}
			}

			_printerTypeAdapter = new CheckedItemsAdapter<PrinterTypeItem, PrinterType>(
					this, _printerTypeItems, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The view tag holds the item's list position.
							int position = (Integer) v.getTag();
							_printerTypeAdapter.selectItemAtIndex(position);
							onCheckedChanged(_printerTypeItems.get(position));
						}
					});

			setListAdapter(_printerTypeAdapter);
			_initializingListSelection = false;
		}
	}

	@Override
	public void onCheckedChanged(PrinterTypeItem printerType) {
		if (printerType.getIsChecked()) {
			UserApplicationSettings.getUserApplicationSettings().setPrinterType(
					printerType.getItem());
		} 
		// Settings are saved even when the item is unchecked, leaving the stored type unchanged.
		UserApplicationSettings.save(this);
		
		for (PrinterTypeItem printerItem : _printerTypeItems) {
			if (printerItem != printerType) {
				// Every other item is unchecked so that only one type stays checked.
				printerItem.setIsChecked(false, false);
			}
		}
		
		if (!_initializingListSelection) {
			finish();
		}
	}
}
