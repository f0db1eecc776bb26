/*
 * Holds a department name and type with its net sales and sales percent.
 */
package com.norbelor.second.model;

public class MerchadiseSales {

    public String depart;
    public String departType;
    public double netSales;
    public double salesPercent;
}
