/*
 * Fills three lookup lists from a server reply after the base class parse. Vehicle colors, types
 * and brands are read from the arrays of the same names. Each JSON entry becomes one model object
 * built from that entry, and the getters return the lists built by the last parse.
 */
package com.syderia.enforcement.model.web;

import com.syderia.enforcement.model.VehicleBrand;
import com.syderia.enforcement.model.VehicleColor;
import com.syderia.enforcement.model.VehicleType;
import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetVehicleDetailsJsonResult extends JsonResult<GetVehicleDetailsJsonResult> {
    private List<VehicleColor> _vehicleColors;
    private List<VehicleType> _vehicleTypes;
    private List<VehicleBrand> _vehicleBrands;

    @Override
    protected void onParse() {
        super.onParse();

        try {
            // All three lists are created before any lookup. Once onParse has run, every getter
            // returns a list, possibly empty or partly filled, even if a lookup fails.
            _vehicleColors = new ArrayList<>();
            _vehicleTypes = new ArrayList<>();
            _vehicleBrands = new ArrayList<>();

            // The arrays are read in the order colors, types, brands. A JSONException in colors,
            // for example, leaves the types and brands lists empty, because the catch ends the
            // whole parse.
            JSONArray jsonColors = getJson().getJSONArray("VehicleColors");
            if (jsonColors != null && jsonColors.length() > 0) {
                for (int i = 0; i < jsonColors.length(); i++) {
                    _vehicleColors.add(new VehicleColor(jsonColors.getJSONObject(i)));
                }
            }

            JSONArray jsonTypes = getJson().getJSONArray("VehicleTypes");
            if (jsonTypes != null && jsonTypes.length() > 0) {
                for (int i = 0; i < jsonTypes.length(); i++) {
                    _vehicleTypes.add(new VehicleType(jsonTypes.getJSONObject(i)));
                }
            }

            JSONArray jsonBrands = getJson().getJSONArray("VehicleBrands");
            if (jsonBrands != null && jsonBrands.length() > 0) {
                for (int i = 0; i < jsonBrands.length(); i++) {
                    _vehicleBrands.add(new VehicleBrand(jsonBrands.getJSONObject(i)));
                }
            }

        } catch (JSONException ex) {
        }
    }

    /**
     * Each getter returns the stored list itself, not a copy, so callers share it with this
     * result.
     */
    public List<VehicleColor> getVehicleColors() {
        return _vehicleColors;
    }

    public List<VehicleType> getVehicleTypes() {
        return _vehicleTypes;
    }

    public List<VehicleBrand> getVehicleBrands() {
        return _vehicleBrands;
    }
}
