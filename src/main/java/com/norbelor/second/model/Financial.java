/*
 * Mutable bean for one financial amount, tagged with source, account type, subtype and
 * chart-account identifiers and names, reached only through getter and setter pairs. With no
 * constructor arguments or validation, unset ints read as 0, names as null and Amount as 0.0.
 */
package com.norbelor.second.model;

public class Financial {
    private int SourceTypeID;
    private int AccountTypeID;
    private String AccountTypeName;
    private int AccountSubTypeID;
    private String AccountSubTypeName;
    private int ChartAccountID;
    private String ChartAccountName;
    /**
     * Held as a double, so summing many amounts can build up binary rounding error; round before
     * showing or comparing totals.
     */
    private double Amount;

    public int getSourceTypeID() {
        return SourceTypeID;
    }

    public void setSourceTypeID(int sourceTypeID) {
        SourceTypeID = sourceTypeID;
    }

    public int getAccountTypeID() {
        return AccountTypeID;
    }

    public void setAccountTypeID(int accountTypeID) {
        AccountTypeID = accountTypeID;
    }

    public String getAccountTypeName() {
        return AccountTypeName;
    }

    public void setAccountTypeName(String accountTypeName) {
        AccountTypeName = accountTypeName;
    }

    public int getAccountSubTypeID() {
        return AccountSubTypeID;
    }

    public void setAccountSubTypeID(int accountSubTypeID) {
        AccountSubTypeID = accountSubTypeID;
    }

    public String getAccountSubTypeName() {
        return AccountSubTypeName;
    }

    public void setAccountSubTypeName(String accountSubTypeName) {
        AccountSubTypeName = accountSubTypeName;
    }

    public int getChartAccountID() {
        return ChartAccountID;
    }

    public void setChartAccountID(int chartAccountID) {
        ChartAccountID = chartAccountID;
    }

    public String getChartAccountName() {
        return ChartAccountName;
    }

    public void setChartAccountName(String chartAccountName) {
        ChartAccountName = chartAccountName;
    }

    public double getAmount() {
        return Amount;
    }

    public void setAmount(double amount) {
        Amount = amount;
    }
}
