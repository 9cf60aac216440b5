/*
 * ORMLite row of the EventData table: a queued event's text under a generated id, plus a synced
 * flag; only the text has accessors here.
 */
package com.valralio.fbtlogbook.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One queued event line, waiting for SyncService to send it.
 */
@DatabaseTable(tableName = "EventData", daoClass = EventDataDAO.class)
public class EventData {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String event;

    @DatabaseField
    private boolean synced;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
