/*
 * Records one void as a double amount, a time string and a cashier.
 */
package com.norbelor.second.model;

public class VoidModel {

    public double amount;
    public String time;
    public String cashier;
}
