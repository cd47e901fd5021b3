/*
 * Maps the service's integer suppression codes to enum constants.
 */
package com.syderia.enforcement.model;

public enum SuppressionType {
	Unknown(-1),	
	SuppressionTypeSuppressForOccupation(0),
	SuppressionTypeSuppressForSubDurationOfOccupation(1),
	SuppressionTypeSuppressForDuration(2);
	
	private final int _index;
	SuppressionType(int index) {
		this._index = index;
	}
	public int getIndex() {
		return _index;
	}
	
	/**
	 * Matches codes 0, 1 and 2. For example, get(2) gives SuppressionTypeSuppressForDuration,
	 * while get(5) or get(-1) gives Unknown.
	 */
	public static SuppressionType get(int index) {
		if(SuppressionTypeSuppressForDuration.getIndex() == index) {
			return SuppressionTypeSuppressForDuration;
		}
		else if(SuppressionTypeSuppressForOccupation.getIndex() == index) {
			return SuppressionTypeSuppressForOccupation;
		}
		else if(SuppressionTypeSuppressForSubDurationOfOccupation.getIndex() == index) {
			return SuppressionTypeSuppressForSubDurationOfOccupation;
		}
		return SuppressionType.Unknown;
	}
}
