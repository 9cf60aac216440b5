/*
 * ORMLite data-access object for EventData rows keyed by Integer ids; add wraps an event string in
 * a new row and saves it, printing rather than throwing any SQL failure.
 */
package com.valralio.fbtlogbook.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class EventDataDAO extends BaseDaoImpl<EventData, Integer> {

    public EventDataDAO(ConnectionSource connectionSource, Class<EventData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void add(String event) {
        EventData eventData = new EventData();
        eventData.setEvent(event);

        try {
            createOrUpdate(eventData);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
