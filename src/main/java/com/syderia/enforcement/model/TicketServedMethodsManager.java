/*
 * Keeps the ticket served methods, filled from a JSON array or a given list, behind a static
 * current instance. It finds methods by id or by the default flag.
 */
package com.syderia.enforcement.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TicketServedMethodsManager {

    private List<TicketServedMethod> _ticketServedMethods;

    private static TicketServedMethodsManager _currentInstance;

    public static TicketServedMethodsManager getCurrentInstance() { return _currentInstance; }

    public static void setCurrentInstance(TicketServedMethodsManager currentInstance) { _currentInstance = currentInstance;
    }
    public TicketServedMethodsManager() {
        _ticketServedMethods = new ArrayList<>();
    }

    /**
     * Returns the stored list itself, so callers share it with this manager.
     */
    public List<TicketServedMethod> getTicketServedMethods() { return _ticketServedMethods; }

    public void setTicketServedMethods(List<TicketServedMethod> ticketServedMethods) { _ticketServedMethods = ticketServedMethods; }

    /**
     * Empties the current list in place, then adds one entry per array object. A parse error stops
     * the loop and keeps the entries added so far; a null array leaves the list empty.
     */
    public void setTicketServedMethods(JSONArray jsonArray){
        _ticketServedMethods.clear();
        try{
            if(jsonArray != null) {
                if (jsonArray.length() > 0) {
                    for(int i = 0; i < jsonArray.length(); i++){
                        _ticketServedMethods.add(new TicketServedMethod(jsonArray.getJSONObject(i)));
                    }
                }
            }
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Returns the first method that is flagged default. If none is flagged it returns the first
     * entry, so the list must not be empty.
     */
    public TicketServedMethod getDefaultOption(){
        for(TicketServedMethod c : _ticketServedMethods){
            if (c.getIsDefaultOption()){
                return c;
            }
        }
        return _ticketServedMethods.get(0);
    }

    /**
     * Compares ids without regard to case; entries made from a label have an empty id.
     */
    public TicketServedMethod getTicketServedMethod(String ticketServedMethodId) {
        for (TicketServedMethod ticketServedMethod : _ticketServedMethods) {
            if (ticketServedMethod.getId().equalsIgnoreCase(ticketServedMethodId)) {
                return ticketServedMethod;
            }
        }
        return null;
    }
}
