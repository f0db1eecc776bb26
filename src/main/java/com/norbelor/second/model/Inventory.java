/*
 * Holds one inventory row's key, quantity, description and UPC, all as strings.
 */
package com.norbelor.second.model;

public class Inventory {

    public String ItemKey;
    public String InvQty;
    public String ItemDesc;
    public String UPC;
}
