/*
 * Mutable holder of per-vehicle counters that APIProcessor.createLogOffEvent reads when building
 * the Driver Logoff line. Every field has a plain getter and setter with no checks, so numbers
 * start at zero and vehicleid at null until set.
 */
package com.valralio.fbtlogbook.db;

public class VehicleParams {
    /**
     * Written as the second field of the logoff line, so a null id prints as the text null.
     */
    private String vehicleid;
    /**
     * Appended to the logoff line through Double.toString without rounding, so 12.5 prints as 12.5
     * and very large or very small values use E notation.
     */
    private double totalBreakDistance;

    private int timeHighSpeed;
    private int timeMediumSpeed;
    private int timeLowSpeed;

    /**
     * The logoff line writes this count, then totalBrakeTime, its own computed seconds since
     * logon, RPMTime and the low, medium and high speed times, in that order.
     */
    private int brakeActivationsCount;

    private long RPMTime;

    private long timeSinceLogon;
    private long totalBrakeTime;

    private long idleStartTime;

    public String getVehicleid() {
        return vehicleid;
    }

    public void setVehicleid(String vehicleid) {
        this.vehicleid = vehicleid;
    }

    public double getTotalBreakDistance() {
        return totalBreakDistance;
    }

    public void setTotalBreakDistance(double totalBreakDistance) {
        this.totalBreakDistance = totalBreakDistance;
    }

    public int getTimeHighSpeed() {
        return timeHighSpeed;
    }

    public void setTimeHighSpeed(int timeHighSpeed) {
        this.timeHighSpeed = timeHighSpeed;
    }

    public int getTimeMediumSpeed() {
        return timeMediumSpeed;
    }

    public void setTimeMediumSpeed(int timeMediumSpeed) {
        this.timeMediumSpeed = timeMediumSpeed;
    }

    public int getTimeLowSpeed() {
        return timeLowSpeed;
    }

    public void setTimeLowSpeed(int timeLowSpeed) {
        this.timeLowSpeed = timeLowSpeed;
    }

    public int getBrakeActivationsCount() {
        return brakeActivationsCount;
    }

    public void setBrakeActivationsCount(int brakeActivationsCount) {
        this.brakeActivationsCount = brakeActivationsCount;
    }

    public long getRPMTime() {
        return RPMTime;
    }

    public void setRPMTime(long RPMTime) {
        this.RPMTime = RPMTime;
    }

    public long getTimeSinceLogon() {
        return timeSinceLogon;
    }

    public void setTimeSinceLogon(long timeSinceLogon) {
        this.timeSinceLogon = timeSinceLogon;
    }

    public long getTotalBrakeTime() {
        return totalBrakeTime;
    }

    public void setTotalBrakeTime(long totalBrakeTime) {
        this.totalBrakeTime = totalBrakeTime;
    }

    public long getIdleStartTime() {
        return idleStartTime;
    }

    public void setIdleStartTime(long idleStartTime) {
        this.idleStartTime = idleStartTime;
    }
}
