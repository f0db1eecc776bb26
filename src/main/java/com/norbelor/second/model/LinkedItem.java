/*
 * Reads "ID" and "Name" from JSON as strings; missing keys become empty strings.
 */
package com.norbelor.second.model;

import org.json.JSONObject;

public class LinkedItem {
    public String id;
    public String name;

    public LinkedItem(JSONObject object) {
        id = object.optString("ID");
        name = object.optString("Name");
    }
}
