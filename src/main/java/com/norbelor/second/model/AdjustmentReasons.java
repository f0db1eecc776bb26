/*
 * Plain holder pairing an identifier with a display name, both kept as public strings.
 */
package com.norbelor.second.model;

public class AdjustmentReasons {
    
    public String ID;
    public String Name;
}
