/*
 * Builds a department record from a JSON object using org.json opt methods, so missing keys yield
 * an empty string, 0 or false instead of throwing.
 */
package com.norbelor.second.model;

import org.json.JSONObject;

public class Department {

    public String id;
    public String name;
    public Integer minimunAge;
    public String nacsCode;
    public String taxRateId;

    public Boolean foodStamp;

    public Department(JSONObject dept) {
        id = dept.optString("ID");
        name = dept.optString("Name");
        minimunAge = dept.optInt("MinimunAge");
        // NACSCode alone gets extra handling: text equal to "null" in any letter case is stored as
        // an empty string.
        if (dept.optString("NACSCode").equalsIgnoreCase("null")) {
            nacsCode = "";
        } else {
            nacsCode = dept.optString("NACSCode");
        }
        taxRateId = dept.optString("TaxRateID");

        foodStamp = dept.optBoolean("FoodStamp");
    }
}
