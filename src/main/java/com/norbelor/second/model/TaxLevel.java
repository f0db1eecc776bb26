/*
 * Reads a tax level's "ID" and "Name" from JSON; missing keys give empty strings.
 */
package com.norbelor.second.model;

import org.json.JSONObject;

public class TaxLevel {

    public String id;
    public String name;

    public TaxLevel(JSONObject obj){
        id = obj.optString("ID");
        name = obj.optString("Name");
    }
}
