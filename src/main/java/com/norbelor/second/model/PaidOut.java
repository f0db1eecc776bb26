/*
 * Records one paid-out entry: payee, amount as a double, and cashier.
 */
package com.norbelor.second.model;

public class PaidOut {

    public String payee;
    public double amount;
    public String cashier;
}
