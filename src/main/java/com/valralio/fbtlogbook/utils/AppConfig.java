/*
 * Holds server, sync, vehicle, driver, device and button settings plus logon and key-on flags as a
 * plain bean. The static get and save pair moves a whole instance in and out of preferences
 * through PreferencesUtil under AppConstants.APP_CONFIG, so a change made with a setter persists
 * only once save is called with that instance.
 */
package com.valralio.fbtlogbook.utils;

import android.content.Context;

public class AppConfig {


    /**
     * Fixed per instance and separate from hostName, which stays null until setHostName is called.
     */
    public final String	SERVER_HOSTNAME = "203.0.113.10";

    private String hostName ;
    private int port ;

    /**
     * Kept as text; nothing here parses or range-checks it.
     */
    private String syncFrequency  ;

    private String vehicleid;
    private String driverid;
    private String deviceid;
    private String buttonid;

    /**
     * Both flags start false on a new instance.
     */
    private boolean logon;
    private boolean keyon;

    public AppConfig(){
    }

    /**
     * Returns whatever PreferencesUtil yields for the key. ValraLioLogic dereferences it when
     * writing the logoff record, so a config must be saved before driver logoff.
     */
    public static AppConfig get(Context context) {
        AppConfig obj = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
        return obj;
    }

    /**
     * Replaces the stored instance as a whole; ValraLioLogic reads the config again for each
     * record it writes, so the next record reflects the saved values.
     */
    public static void save(Context context, AppConfig appConfig) {
        PreferencesUtil.put(context, AppConstants.APP_CONFIG, appConfig);
    }


    public String getHostName() {
        return hostName;
    }

    public void setHostName(String value) {
        this.hostName = value;
    }


    public void setPort(int value) {
        this.port =  value;
    }

    public int getPort() {
        return this.port;
    }

    public String getSyncFrequency() {
        return syncFrequency ;
    }

    public void setSyncFrequency(String value) {
        this.syncFrequency = value ;
    }


    public String getVehicleid() {
        return vehicleid;
    }

    public void setVehicleid(String vehicleid) {
        this.vehicleid = vehicleid;
    }

    public String getDriverid() {
        return driverid;
    }

    public void setDriverid(String driverid) {
        this.driverid = driverid;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getButtonid() {
        return buttonid;
    }

    public void setButtonid(String buttonid) {
        this.buttonid = buttonid;
    }

    public boolean isLogon() {
        return logon;
    }

    public void setLogon(boolean logon) {
        this.logon = logon;
    }

    public boolean isKeyon() {
        return keyon;
    }

    public void setKeyon(boolean keyon) {
        this.keyon = keyon;
    }


}
