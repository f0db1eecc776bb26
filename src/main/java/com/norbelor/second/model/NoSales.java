/*
 * Records one no-sale event as a cashier name and a time string.
 */
package com.norbelor.second.model;

public class NoSales {
    public String cashier;
    public String time;
}
