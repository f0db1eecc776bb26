/*
 * Reads a category's "ID" and "Name" from JSON as strings, with missing keys giving empty strings.
 */
package com.norbelor.second.model;

import org.json.JSONObject;

public class ProductCategory {

    public String id;
    public String name;

    public ProductCategory(JSONObject category) {
        id = category.optString("ID");
        name = category.optString("Name");
    }
}
