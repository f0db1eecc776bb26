/*
 * Holds a fuel type string with three doubles: amount, gallens and retail.
 */
package com.norbelor.second.model;

public class Fuel {
    public String fuelType;
    public double amount;
    public double gallens;
    public double retail;
}
