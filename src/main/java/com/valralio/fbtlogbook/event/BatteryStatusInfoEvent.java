/*
 * Carries one battery reading, whether charging and the percent, both set only at construction
 * since no setters exist.
 */
package com.valralio.fbtlogbook.event;

public class BatteryStatusInfoEvent {

    private boolean isCharging;
    private int percent;

    public BatteryStatusInfoEvent(boolean isCharging, int percent) {
        this.isCharging = isCharging;
        this.percent = percent;
    }

    public boolean isCharging() {
        return isCharging;
    }

    public int getPercent() {
        return percent;
    }
}
