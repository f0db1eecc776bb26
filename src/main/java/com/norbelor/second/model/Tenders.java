/*
 * Holds one tender type name and its amount as a double.
 */
package com.norbelor.second.model;

public class Tenders {

    public String type;
    public double amount;
}
