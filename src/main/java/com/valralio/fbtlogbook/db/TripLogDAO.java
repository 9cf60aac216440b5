package com.valralio.fbtlogbook.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TripLogDAO extends BaseDaoImpl<TripLog, Integer> {

    public TripLogDAO(ConnectionSource connectionSource, Class<TripLog> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Queues a row marked unsynced. SQL failures are printed and passed on to the caller.
     */
    public void add(String log) throws SQLException {
        TripLog tripLog = new TripLog();
        tripLog.setTripLogData(log);
        tripLog.setSynced(false);
        try {
            createOrUpdate(tripLog);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
