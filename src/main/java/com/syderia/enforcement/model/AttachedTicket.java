package com.syderia.enforcement.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an attached ticket and its pending operation
 */
public class AttachedTicket {
    private String _referenceCode;
    private Double _value;
    private AttachedTicketState _state;

    /**
     * A missing ReferenceCode leaves the state null too, because the exception skips the
     * assignment; JSONSerialize would then throw.
     */
    public AttachedTicket(JSONObject jsonObj) {
        try {
            _referenceCode = jsonObj.getString("ReferenceCode");
            // A null value on the server stays null here rather than becoming zero.
            if (!jsonObj.isNull("ValueInLocalCurrency"))
                _value = jsonObj.getDouble("ValueInLocalCurrency");

            _state = AttachedTicketState.Default;
        } catch (JSONException e) {
        }
    }

    /**
     * Tickets created locally are marked Add so they are sent to the server.
     */
    public AttachedTicket(String referenceCode, Double value) {
        _referenceCode = referenceCode;
        _value = value;
        _state = AttachedTicketState.Add;
    }

    public String getReferenceCode() {
        return _referenceCode;
    }

    public Double getValue() {
        return _value;
    }

    public AttachedTicketState getState() {
        return _state;
    }

    public void markForDeletion() {
        _state = AttachedTicketState.Delete;
    }

    /**
     * JSON serialize the given AttachedTicket objects as a named array
     *
     * @param name         the name of the array
     * @param listOfValues the list of AttachedTicket items to serialize
     */
    public static String JSONSerializeArray(String name, List<AttachedTicket> listOfValues) {
        // Produces a named member fragment, not a complete object, so callers must embed it inside
        // braces. Example: "Tickets":[{...},{...}].
        String arrayOpening = String.format("\"%s\":[", name);

        StringBuilder result = new StringBuilder(arrayOpening);

        boolean firstItemAdded = false;
        // An empty list, or one holding only Default items, yields an empty array "name":[].
        for (AttachedTicket item : listOfValues) {
            // Only add tickets that need to be sent to the server, skip the default ones
            if (item.getState() == AttachedTicketState.Default) continue;

            // commas are used to separate the json items in the array
            if (firstItemAdded) result.append(",");

            result.append(item.JSONSerialize());
            firstItemAdded = true;
        }
        String arrayClosing = "]";
        result.append(arrayClosing);

        return result.toString();
    }

    public String JSONSerialize() {
        return String.format("{\"ReferenceCode\":%s, \"ValueInLocalCurrency\":%s, \"Operation\":%d}",
                JSONObject.quote(_referenceCode),
                _value == null ? "null" : _value.toString(),
                _state.getIndex());
    }
}
