package com.valralio.fbtlogbook.db;

/**
 * Row type of DriverLocationDAO; nothing stores one yet.
 */
public class DriverLocation {
}
