/*
 * Operation codes sent with an attached ticket reason; Default entries are skipped when
 * serializing.
 */
package com.syderia.enforcement.model;

public enum AttachedTicketReasonState{
    Default(0),
    Add(1),
    Delete(2);

    private final int _index;

    AttachedTicketReasonState(int index){
        _index = index;
    }

    public int getIndex(){
        return _index;
    }
}
