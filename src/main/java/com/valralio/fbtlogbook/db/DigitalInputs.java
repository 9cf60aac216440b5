/*
 * Holds eight comma-separated input values, starting as all zeros.
 */
package com.valralio.fbtlogbook.db;

public class DigitalInputs {
    public String inputs = "0,0,0,0,0,0,0,0";
}
