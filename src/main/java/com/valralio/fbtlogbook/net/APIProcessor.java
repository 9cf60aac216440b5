/*
 * Builds the text lines for trip events: logon, logoff, key on and off, idle on and off, GPS or
 * duress position, and trip start. Each builder joins comma-separated fields into one string
 * ending in CRLF, starting with a label and an id. Every builder except createStartTripEvent
 * stamps the current UTC time from getCurrentTimeWithUTCOffset, which spans two fields.
 * Coordinates get five decimals, distances are divided by 1000 and shown with one decimal, and
 * Locale.US keeps the decimal point a dot whatever the device locale. The methods are static and
 * keep no state, so calls may come in any order.
 */
package com.valralio.fbtlogbook.net;

import android.location.Location;

import com.valralio.fbtlogbook.db.DigitalInputs;
import com.valralio.fbtlogbook.db.VehicleParams;
import com.valralio.fbtlogbook.utils.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class APIProcessor {

    public static String createLogOnEvent(AppConfig appConfig, Location location,
                                          double totalDistance, double fuelBurn, String batteryStatus) {

        // Uses the device id where the other events use a vehicle id, and ends with the button id
        // and battery status. Location must be non-null since its coordinates are read directly.
        // Example: totalDistance 12345.0 prints as 12.3 and fuelBurn 4.26 as 4.3.
        String event = "Driver Logon," + appConfig.getDeviceid() + "," + getCurrentTimeWithUTCOffset() + "," +
                String.format(Locale.US, "%.5f", location.getLatitude()) + "," + String.format(Locale.US, "%.5f", location.getLongitude()) + "," +
                String.format(Locale.US, "%.1f", totalDistance / 1000) + "," + String.format(Locale.US, "%.1f", fuelBurn) +
                "," + appConfig.getButtonid() + "," + batteryStatus + "\r\n";

        return event;
    }

    public static String createLogOffEvent(AppConfig appConfig, long logonTime,
                                           Location location, double totalDistance, double fuelBurn,
                                           VehicleParams vParams, String batteryStatus) {

        // Milliseconds since logon truncated to whole seconds, with Math.max clamping to 0 when
        // logonTime lies in the future; 90500 ms gives 90.
        long timeSinceLogon = Math.max(0, System.currentTimeMillis() - logonTime) / 1000;

        // The id comes from vParams rather than appConfig. Counters are appended raw, so only
        // coordinates, distance and fuel are rounded here.
        String event = "Driver Logoff," + vParams.getVehicleid() + "," + getCurrentTimeWithUTCOffset()
                + "," + String.format(Locale.US, "%.5f", location.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", location.getLongitude()) + ","
                + vParams.getBrakeActivationsCount() + "," + vParams.getTotalBrakeTime() + "," + timeSinceLogon + "," + vParams.getRPMTime() + ","
                + vParams.getTimeLowSpeed() + "," + vParams.getTimeMediumSpeed() + "," + vParams.getTimeHighSpeed() + ","
                + vParams.getTotalBreakDistance() + "," + String.format(Locale.US, "%.1f", totalDistance / 1000) + "," + String.format(Locale.US, "%.1f", fuelBurn)
                + "," + appConfig.getButtonid() + "," + batteryStatus + "\r\n";

        return event;
    }

    public static String createKeyOnEvent(AppConfig appConfig,
                                          Location location, double totalDistance, double totalFuel, DigitalInputs inputs, String batteryStatus) {

        // Key On and Key Off share this layout apart from the label; inputs.inputs is inserted
        // verbatim, so its default of eight comma-separated zeros adds eight fields.
        String event = "Key On," + appConfig.getVehicleid() + "," + getCurrentTimeWithUTCOffset()
                + "," + String.format(Locale.US, "%.5f", location.getLatitude()) + "," + String.format(Locale.US, "%.5f", location.getLongitude()) + ","
                + String.format(Locale.US, "%.1f", totalDistance / 1000) + "," + String.format(Locale.US, "%.1f", totalFuel)
                + "," + appConfig.getButtonid() + "," + inputs.inputs + "," + batteryStatus + "\r\n";

        return event;
    }

    public static String createKeyOffEvent(AppConfig appConfig,
                                           Location location, double totalDistance, double totalFuel, DigitalInputs inputs, String batteryStatus) {
        // Same field order as Key On.
        String event = "Key Off," + appConfig.getVehicleid() + "," + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", location.getLatitude()) + "," + String.format(Locale.US, "%.5f", location.getLongitude()) + ","
                + String.format(Locale.US, "%.1f", totalDistance / 1000) + "," + String.format(Locale.US, "%.1f", totalFuel)
                + "," + appConfig.getButtonid() + "," + inputs.inputs + "," + batteryStatus + "\r\n";
        return event;
    }

    public static String createIdleOnEvent(AppConfig appConfig,
                                           Location location, double totalDistance, double totalFuel, DigitalInputs inputs, String batteryStatus) {
        // Idle lines carry no button id, so the inputs follow fuel directly.
        String event = "Idle On," + appConfig.getVehicleid() + "," + getCurrentTimeWithUTCOffset() +
                "," + String.format(Locale.US, "%.5f", location.getLatitude()) + "," + String.format(Locale.US, "%.5f", location.getLongitude())
                + "," + String.format(Locale.US, "%.1f", totalDistance / 1000) + "," + String.format(Locale.US, "%.1f", totalFuel)
                + "," + inputs.inputs + "," + batteryStatus + "\r\n";
        return event;
    }

    public static String createIdleOffEvent(AppConfig appConfig,
                                            Location location, double totalDistance, double totalFuel, DigitalInputs inputs, long idleDuration, String batteryStatus) {
        // idleDuration is appended as given, between the inputs and battery status, with no unit
        // conversion.
        String event = "Idle Off," + appConfig.getVehicleid() + "," + getCurrentTimeWithUTCOffset() +
                "," + String.format(Locale.US, "%.5f", location.getLatitude()) +
                "," + String.format(Locale.US, "%.5f", location.getLongitude()) + "," + String.format(Locale.US, "%.1f", totalDistance / 1000)
                + "," + String.format(Locale.US, "%.1f", totalFuel) + "," + inputs.inputs + "," + idleDuration + "," + batteryStatus + "\r\n";
        return event;
    }

    public static String createGpsLocationEvent(AppConfig appConfig, Location location,
                                                double totalDistance, double totalFuel, DigitalInputs inputs, String gsmStatus, String batteryStatus, boolean isDuress) {

        StringBuilder builder = new StringBuilder();

        // This first label is the only difference between a duress line and a normal position
        // line.
        if (isDuress) {
            builder.append("DURESS");
        } else {
            builder.append("GPS");
        }
        // Field order after the label: vehicle id, date, time, latitude, longitude, speed in km/h,
        // distance, bearing, accuracy, battery status.
        builder.append(",");
        builder.append(appConfig.getVehicleid());
        builder.append(",");
        builder.append(getCurrentTimeWithUTCOffset());
        builder.append(",");
        builder.append(String.format(Locale.US, "%.5f", location.getLatitude()));
        builder.append(",");
        builder.append(String.format(Locale.US, "%.5f", location.getLongitude()));
        builder.append(",");
        builder.append(getSpeedString(location));
        builder.append(",");
        builder.append(String.format(Locale.US, "%.1f", totalDistance / 1000));
        builder.append(",");
        // Bearing and accuracy are floats appended through Float.toString, so they are not rounded
        // like the coordinates.
        builder.append(location.getBearing());
        builder.append(",");
        builder.append(location.getAccuracy());
        builder.append(",");
        builder.append(batteryStatus);
        builder.append("\r\n");

        return builder.toString();
    }

    // Current time formatted in UTC, always suffixed with a "+00" offset
    private static String getCurrentTimeWithUTCOffset() {
        Calendar mCalendar = Calendar.getInstance();

        String dateFormat = "yyyy-MM-dd,HH:mm:ss";
        // A new SimpleDateFormat is made per call, which avoids sharing that class, which is not
        // thread-safe, between callers.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The time is formatted in UTC, so the fixed +00 suffix matches it; the comma in the
        // pattern splits date and time into two fields.
        String timeInString = sdf.format(mCalendar.getTime()) + "+00";
        return timeInString;
    }

    private static String getSpeedString(Location location) {
        double speedInKMH = location.getSpeed();
        // m/s to km/h
        speedInKMH *= 3.6;
        // Example: 10 m/s becomes 36.0 km/h.
        return String.format(Locale.US, "%.1f", speedInKMH);
    }

    //StartTrip,vehicleid,yyyy-MM-dd,HH:mm:ss+00,startLat,startLong,employeeid
    public static String createStartTripEvent(AppConfig appConfig, String startDateTime, String empID, String StartLat, String startLong) {
        String event;
        // All values are inserted as passed in, with no rounding or clock read, so callers must
        // supply coordinates and timestamp already formatted.
        event = "StartTrip," + appConfig.getVehicleid() + "," + startDateTime + "," + StartLat + "," + startLong + "," + empID + "\r\n";
        return event;
    }

}
