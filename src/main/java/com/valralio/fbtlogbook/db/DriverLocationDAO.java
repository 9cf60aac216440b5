/*
 * ORMLite data-access object for DriverLocation rows keyed by Integer ids; it adds nothing beyond
 * the inherited BaseDaoImpl operations.
 */
package com.valralio.fbtlogbook.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class DriverLocationDAO extends BaseDaoImpl<DriverLocation, Integer> {

    public DriverLocationDAO(ConnectionSource connectionSource, Class<DriverLocation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
