/*
 * Maps the integer AppliesTo codes from the server onto named constants. Lookup goes through get,
 * which falls back to Unknown.
 */
package com.syderia.enforcement.model;

/**
 * Enum for ticket reason types which parking fees this ticket reason applies to.
 */
public enum JobTicketReasonAppliesToType {
    Unknown(-1),
    JobTicketReasonAppliesToTypeAll(0),
    JobTicketReasonAppliesToTypePaidMetered(1),
    JobTicketReasonAppliesToTypeNonPaidMetered(2),
    JobTicketReasonAppliesToTypeNonMetered(3);

    /**
     * Server code for this constant, also returned by getIndex.
     */
    private final int _index;

    private JobTicketReasonAppliesToType(int index)
    {
        this._index = index;
    }

    public int getIndex() { return _index; }

    /**
     * Compares against each known code in turn. Any other value, including -1 itself, yields
     * Unknown: get(2) returns JobTicketReasonAppliesToTypeNonPaidMetered, and get(7) returns
     * Unknown.
     */
    public static JobTicketReasonAppliesToType get(int index) {
        if (JobTicketReasonAppliesToTypeAll.getIndex() == index) {
            return JobTicketReasonAppliesToTypeAll;
        } else if (JobTicketReasonAppliesToTypePaidMetered.getIndex() == index) {
            return JobTicketReasonAppliesToTypePaidMetered;
        } else if (JobTicketReasonAppliesToTypeNonPaidMetered.getIndex() == index) {
            return JobTicketReasonAppliesToTypeNonPaidMetered;
        } else if (JobTicketReasonAppliesToTypeNonMetered.getIndex() == index) {
            return JobTicketReasonAppliesToTypeNonMetered;
        } else {
            return Unknown;
        }
    }
}
