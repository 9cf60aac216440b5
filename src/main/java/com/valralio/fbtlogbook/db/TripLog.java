package com.valralio.fbtlogbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One TripLogData record, waiting for the end of a trip to send it.
 */
@DatabaseTable(tableName = "TripLog", daoClass = TripLogDAO.class)
public class TripLog {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String tripLogData;

    @DatabaseField
    private boolean synced;

    public String getTripLogData() {
        return tripLogData;
    }

    public void setTripLogData(String tripLogData) {
        this.tripLogData = tripLogData;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
