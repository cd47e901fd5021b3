package com.syderia.enforcement.model;

import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an attached ticket reason and its pending operation
 */
public class AttachedTicketReason {
    private String _ticketReasonId;
    private double _value;
    private AttachedTicketReasonState _state;

    /**
     * On a JSON error the value stays 0 and the state stays null.
     */
    public AttachedTicketReason(JSONObject jsonObj){
        try {
            _ticketReasonId = jsonObj.getString("TicketReasonId");
            _value = jsonObj.getDouble("ValueInLocalCurrency");
            _state = AttachedTicketReasonState.Default;
        } catch (JSONException e) {}
    }

    public AttachedTicketReason(TicketReason ticketReason, AttachedTicketReasonState state){
        _ticketReasonId = ticketReason.getId();
        // Asks for the reason's value for the current enforcement region, passing null if no
        // manager or region is set.
        _value = ticketReason.getValue(EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null ? EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId() : null);
        _state = state;
    }

    public String getTicketReasonId(){ return _ticketReasonId; }

    public double getValue(){ return _value; }

    public AttachedTicketReasonState getState(){ return _state; }

    /**
     * JSON serialize the given AttachedTicketReason objects as a named array
     * @param name the name of the array
     * @param listOfValues the list of AttachedTicketReason items to serialize
     */
    public static String JSONSerializeArray(String name, List<AttachedTicketReason> listOfValues){
        // Produces a named member fragment rather than a full object, with Default items left out.
        String arrayOpening = String.format("\"%s\":[", name);

        StringBuilder result = new StringBuilder(arrayOpening);

        boolean firstItemAdded = false;
        for (AttachedTicketReason item : listOfValues) {
            // Only add ticket reasons that need to be sent to the server, skip the default ones
            if (item.getState() == AttachedTicketReasonState.Default)
                continue;

            // commas are used to separate the json items in the array
            if (firstItemAdded)
                result.append(",");

            result.append(item.JSONSerialize());
            firstItemAdded = true;
        }
        String arrayClosing = "]";
        result.append(arrayClosing);

        return result.toString();
    }

    public String JSONSerialize() {
        // Locale.US keeps a dot as the decimal separator, so the output remains valid JSON. %1.2f
        // rounds the value, so 12.5 becomes 12.50.
        String result = String.format(Locale.US, "{\"TicketReasonId\":%s, \"ValueInLocalCurrency\":%1.2f, \"Operation\":%d}",
                JSONObject.quote(_ticketReasonId), _value, _state.getIndex());

        return result;
    }
}
