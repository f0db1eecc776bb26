/*
 * Carries the inputs for a purchase entry together with an existing purchase JSON object and a
 * boolean flag. Every numeric field is a raw string, so callers must parse and check it
 * themselves.
 */
package com.norbelor.second.model;

import org.json.JSONObject;

public class PurchaseCriteria {

    public JSONObject existingPurchaseObj;
    public boolean isTBX;

    public String upcValue;
    public String caseCost;
    public String unitPerCase;
    public String qtyValue;
    public String orderQtyValue;
    public String taxDepart;
    public String descValue;
    public String caseDiscount;
    public String unitRetail;
    public String itemKey;
    public String itemId;
}
