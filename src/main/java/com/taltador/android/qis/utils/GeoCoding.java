/*
 * Extracts a status string and the first postal code from a geocoding JSON response parsed with
 * json-smart. parse walks results in order, then each result's address_components, and stops at
 * the first component whose types list contains postal_code, taking its long_name as the zipcode.
 * isSuccess then tells callers whether the status equals OK.
 */
package com.taltador.android.qis.utils;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class GeoCoding {

    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_RESULTS = "results";
    public static final String COLUMN_ADDRESS_COMPONENTS = "address_components";
    public static final String COLUMN_TYPES = "types";
    public static final String COLUMN_POSTAL_CODE = "postal_code";
    public static final String COLUMN_LONG_NAME = "long_name";

    public static final String SUCCESS_TOKEN = "OK";

    private String status;
    private String zipcode;

    /**
     * False when the response had no status key, because status then stays null.
     */
    public boolean isSuccess() {
        return SUCCESS_TOKEN.equals(status);
    }

    /**
     * Expects a JSONObject; any other input, or arrays and entries of another shape, fail with
     * ClassCastException. If no postal code is found, zipcode stays null and the object is still
     * returned with whatever status it read.
     */
    public static GeoCoding parse(Object result) {
        GeoCoding geoCoding = new GeoCoding();
        JSONObject jobj = (JSONObject) result;
        if (jobj.containsKey(COLUMN_STATUS)) {
            geoCoding.setStatus(jobj.get(COLUMN_STATUS).toString());
        }
        if (jobj.containsKey(GeoCoding.COLUMN_RESULTS)) {
            JSONArray addresses = (JSONArray) jobj.get(COLUMN_RESULTS);
            for (int index = 0; index < addresses.size(); index++) {
                JSONObject address = (JSONObject) addresses.get(index);
                if (address.containsKey(COLUMN_ADDRESS_COMPONENTS)) {
                    JSONArray components = (JSONArray) address.get(COLUMN_ADDRESS_COMPONENTS);
                    for (int j = 0; j < components.size(); j++) {
                        JSONObject component = (JSONObject) components.get(j);
                        if (component.containsKey(COLUMN_TYPES)) {
                            JSONArray types = (JSONArray) component.get(COLUMN_TYPES);
                            if (types.contains(COLUMN_POSTAL_CODE)) {
                                // Returns at once, so any later result with another postal code is
                                // ignored; the matching component must carry long_name.
                                geoCoding.setZipcode(component.get(COLUMN_LONG_NAME).toString());
                                return geoCoding;
                            }
                        }
                    }
                }
            }
        }
        return geoCoding;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }
}
