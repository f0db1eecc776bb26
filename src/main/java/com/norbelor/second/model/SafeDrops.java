/*
 * Records one safe drop as a time string, a double amount and a cashier.
 */
package com.norbelor.second.model;

public class SafeDrops {

    public String time;
    public double amount;
    public String cashier;
}
