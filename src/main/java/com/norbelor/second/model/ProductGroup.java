/*
 * Reads a group's "ID" and "Name" from JSON as strings, with missing keys giving empty strings.
 */
package com.norbelor.second.model;

import org.json.JSONObject;

public class ProductGroup {

    public String id;
    public String name;

    public ProductGroup(JSONObject productGroup) {
        id = productGroup.optString("ID");
        name = productGroup.optString("Name");
    }
}
