/*
 * Operation codes sent with an attached ticket; entries in the Default state are never serialized.
 */
package com.syderia.enforcement.model;

public enum AttachedTicketState {
    Default(0),
    Add(1),
    Delete(2);

    private final int _index;

    private AttachedTicketState(int index) {
        _index = index;
    }

    public int getIndex() {
        return _index;
    }
}
