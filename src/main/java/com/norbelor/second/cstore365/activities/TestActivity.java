/*
 * An empty class with no fields, methods or behavior.
 */
package com.norbelor.second.cstore365.activities;

public class TestActivity {
}
