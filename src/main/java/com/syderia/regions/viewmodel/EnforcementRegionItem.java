/*
 * Wraps an EnforcementRegion as a checked list item: the region's name is the main text and its
 * infringing frog count is the secondary text.
 */
package com.syderia.regions.viewmodel;

import com.syderia.enforcement.viewmodel.CheckedAdapterItem;
import com.syderia.regions.model.EnforcementRegion;

public class EnforcementRegionItem extends CheckedAdapterItem<EnforcementRegion> {
	public EnforcementRegionItem(EnforcementRegion item) {
		super(item);
	}

	@Override
	public String getDescription() {
		return getItem().getName();
	}

	@Override
	public String getSubDescription() {
		return String.valueOf(getItem().getInfringingFrogCount());
	}
}
