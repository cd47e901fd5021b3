/*
 * Holds one way a ticket can be served: its id, display name and whether it is the default choice.
 */
package com.syderia.enforcement.model;

import org.json.JSONObject;

public class TicketServedMethod {

    private String _id;
    private String _name;
    private boolean _isDefaultOption;

    /**
     * A missing or mistyped key is caught, so the fields set before it keep their values and the
     * rest stay at null or false.
     */
    public TicketServedMethod(JSONObject obj){
        try {
            this._id = obj.getString("Id");
            this._name = obj.getString("Name");
            this._isDefaultOption = obj.getBoolean("IsDefaultOption");
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Creates an entry that shows only a label, with an empty id, and it is never the default.
     */
    public TicketServedMethod(String label){
        this._id = "";
        this._name = label;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public boolean getIsDefaultOption() { return _isDefaultOption; }

    @Override
    public String toString(){
        return this.getName();
    }

}
