/*
 * Reads "ID" and "Name" from JSON; optInt makes itemId 0, never null, when ID is missing or not
 * numeric.
 */
package com.norbelor.second.model;

import org.json.JSONObject;

public class IdNameModel {

    public Integer itemId;
    public String itemName;

    public IdNameModel(JSONObject object) {
        itemId = object.optInt("ID");
        itemName = object.optString("Name");
    }
}
