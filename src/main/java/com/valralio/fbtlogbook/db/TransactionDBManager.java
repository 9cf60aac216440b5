/*
 * Opens one ORMLite SQLite helper for the whole process and hands out the DAOs of the EventData
 * and TripLog tables. getInstance builds it lazily on the application context. onCreate makes both
 * tables the first time the database file is created, and the two getters return typed DAOs for
 * callers to query and add to.
 */
package com.valralio.fbtlogbook.db;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.valralio.fbtlogbook.ui.MainApplication;

import java.sql.SQLException;

/**
 * The app's one SQLite database, holding the event queue and the trip logs.
 */
public class TransactionDBManager extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "fbtlogbook.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Set once by getInstance; the tests clear it by reflection so each test gets a fresh helper.
     */
    private static TransactionDBManager instance;

    private TransactionDBManager() {
        // Needs MainApplication.onCreate to have run, because the context comes from its static
        // instance.
        super(MainApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized TransactionDBManager getInstance() {
        if (instance == null) {
            instance = new TransactionDBManager();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, EventData.class);
            TableUtils.createTable(connectionSource, TripLog.class);
        } catch (SQLException e) {
            // TableUtils throws a checked SQLException, which onCreate cannot declare, so it is
            // wrapped.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /** DaoManager keeps one DAO per table, so each call returns the same one. */
    public EventDataDAO getEventDao() throws SQLException {
        return getDao(EventData.class);
    }

    public TripLogDAO getTripDao() throws SQLException {
        return getDao(TripLog.class);
    }
}
