/*
 * Turns location fixes and driver, ignition and idle actions into event messages, adding each to
 * the event DAO from TransactionDBManager through one shared instance. UpdateLoc feeds fixes that
 * drive the odometer, while Service, called separately, writes a periodic GPS record once fix
 * times advance by the reporting interval. The send methods record logon, logoff, key and idle
 * events, linked by idleStartTime: idle-on sets it, idle-off clears it to -1, and logoff or
 * key-off close an open idle period after their own record. Every record reloads AppConfig and
 * carries the current fix, odometer and battery text.
 */
package com.valralio.fbtlogbook.utils;

import android.app.Application;
import android.location.Location;
import android.os.Handler;

import com.valralio.fbtlogbook.db.DigitalInputs;
import com.valralio.fbtlogbook.db.EventDataDAO;
import com.valralio.fbtlogbook.db.TransactionDBManager;
import com.valralio.fbtlogbook.db.VehicleParams;
import com.valralio.fbtlogbook.event.UploadDuressEvent;
import com.valralio.fbtlogbook.net.APIProcessor;
import com.valralio.fbtlogbook.ui.MainApplication;

import java.util.Date;
import java.util.Locale;

public class ValraLioLogic {

    /**
     * Created by the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static ValraLioLogic instance = null;
    private Application context;

    private EventDataDAO uplinkbuff;

    private Location location = new Location("default");
    /**
     * Counts UpdateLoc calls; init leaves it untouched, so only the very first fix sets the
     * anchors.
     */
    private int nupdates = 0;


    /**
     * Metres summed from distanceTo between fixes; starts at 1 unless init restores a stored
     * value.
     */
    public double odometer = 1;
    public double startOdo =1;
    private double totalBreakDistance ;
    /**
     * Static trip figures, shared by all instances and read only by the logoff record.
     */
    private static long totalBrakeTime ;
    private static long RPMTime ;
    /**
     * Epoch ms when the open idle period began, or -1 when none is open.
     */
    private long idleStartTime ;
    private static int brakeActivationsCount ;
    private static int timeHighSpeed;
    private static int timeMediumSpeed;
    private static int timeLowSpeed;
    private static long timeSinceLogon ;
    private long logonTime ;


    private Location lastOdometerLocation  = new Location("default");

    /**
     * Holds the latest fix time; GPSLogService compares it with LastGPSUpdate, the fix time of the
     * last GPS record, so intervals follow fix clocks, not the device clock.
     */
    private Date date = new Date();
    private Date LastGPSUpdate = new Date();

    /**
     * In km/h; GPSLogService divides by 3.6 to compare with speed in m/s, giving about 0.56 m/s.
     */
    private float GPSLog_VehicleMovingThres_km_h = 2.0f;
    /**
     * With both intervals at 60 000 ms, the moving and stopped branches of GPSLogService act
     * alike.
     */
    private int GPSLog_ReportingIntervalWhileStopped_ms_rec = 1*60*1000; //60
    private int GPSLog_ReportingIntervalWhileMoving_ms_rec = 1*60*1000;  //60


    /**
     * Set by key-on, cleared by key-off; idle-on records nothing while false.
     */
    private boolean EngineIsRunning = false ;

    /**
     * Empty until setBatteryStatus is first called, so earlier records carry an empty battery
     * field.
     */
    private  String batteryStatus = "";

    private ValraLioLogic(Application context) {

        init(context) ;

    }

    public final static ValraLioLogic getInstance(Application context) {
        if (instance == null) {
            instance = new ValraLioLogic(context);
        }

        return instance;
    }

    /**
     * Also rerun by reset, which sets idleStartTime back to -1, so an idle period open at reset
     * gets no idle-off record later.
     */
    private void init(Application context){

        try {
            this.context  = context;
            uplinkbuff = TransactionDBManager.getInstance().getEventDao();
            this.totalBreakDistance = -1;
            this.idleStartTime = -1;

            // Out-of-range placeholder fix, sent in events until the first UpdateLoc. Speed -1
            // makes Service use the stopped interval. It is a Location of its own, so a rerun by
            // reset leaves the one last passed to UpdateLoc, the odometer anchor, as it is.
            location = new Location("default");
            location.setLatitude(99.99999);
            location.setLongitude(199.99999);
            location.setSpeed(-1);
            location.setBearing(999);
            location.setAltitude(-9999);
            location.setTime(0);

            // ODO holds the odometer times 1000: a stored 1234000 restores 1234.0. A value of 0 or
            // 1, including the default for a missing key, keeps the current odometer.
            long odo = PreferencesUtil.getLong(context, "ODO", 0);

            if (odo > 1){
                this.odometer = odo /1000.0 ;
                this.startOdo = this.odometer;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void reset(){
        // The cast drops the fraction before scaling: 1234.7 is stored as 1234000 and reloads as
        // 1234.0.
        PreferencesUtil.putLong(context, "ODO", ((long)odometer)*1000);
        init(context);
    }



    public void UpdateLoc(Location location) {

        this.location = location;
        date.setTime(this.location.getTime());

        // The first fix is both odometer anchor and start of the logging interval, so it adds no
        // distance and the first GPS record waits a full interval.
        if (nupdates == 0) {
            lastOdometerLocation = location;
            LastGPSUpdate.setTime(location.getTime());

        } else {
            OdometerUpdate();
        }
        nupdates ++ ;


    }

    /**
     * Writes nothing until UpdateLoc has moved date an interval past LastGPSUpdate; before any fix
     * both hold roughly the construction time.
     */
    public void Service() {

        GPSLogService();

    }

    public void sendLogonEvent() {
        // Kept for the logoff record, which sends it with the trip figures.
        logonTime = System.currentTimeMillis();
        AppConfig appConfig = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
        String msg =  APIProcessor.createLogOnEvent(appConfig, this.location, this.odometer, -1, getBatteryStateString());
        this.uplinkbuff.add(msg);

    }

    public void sendLogoffEvent(){
        // The logoff record goes first and still carries the open idleStartTime; the idle-off
        // record then clears it.
        DriverLogoff_WriteRecord();
        if (idleStartTime > -1 ){
            sendIdleOffEvent();
        }
    }

    public void sendKeyOnEvent(){
        KeyOn_WriteRecord();
        this.EngineIsRunning = true;
    }

    public void sendKeyOffEvent(){
        KeyOff_WriteRecord();
        if (idleStartTime > -1 ){
            sendIdleOffEvent();
        }
        this.EngineIsRunning = false;
    }

    /**
     * Returns whether a record was written. A repeat call while idle is open restarts the period
     * with no idle-off between.
     */
    public boolean sendIdleOnEvent(){
        boolean ret = false ;
        if ( this.EngineIsRunning){
            idleStartTime = System.currentTimeMillis();
            IdleOn_WriteRecord();
            ret = true;
        }
        return  ret ;
    }

    public void sendIdleOffEvent(){
        long totalTime = 0 ;
        if (this.idleStartTime > 0){
            // Whole seconds by integer division: a start at 1 000 000 ms and a call at 1 125 500
            // ms give 125. With no open period the record is still written, with 0.
            totalTime =  (System.currentTimeMillis() - this.idleStartTime)/1000;
        }
        IdleOff_WriteRecord(totalTime) ;
        this.idleStartTime = -1;
    }

    /**
     * A fix at or below the speed limit and under 200 m away changes nothing, so the next moving
     * fix adds the whole distance from the old anchor.
     */
    private void OdometerUpdate() {

        // Speed is in m/s, so 0.56 is about 2 km/h. A fix 200 m or more from the anchor, as after
        // a GPS dropout, adds nothing but becomes the new anchor.
        float distance = lastOdometerLocation.distanceTo(this.location);
        if (this.location.getSpeed() > 0.56 && distance < 200) {
            odometer += distance;
            lastOdometerLocation = this.location;
        } else if (distance >= 200) {
            lastOdometerLocation = this.location;
        }

    }

    private void GPSLogService() {

        // The placeholder speed of -1 counts as stopped; each branch moves LastGPSUpdate to the
        // current fix time before writing.
        if (this.location.getSpeed() > GPSLog_VehicleMovingThres_km_h/3.6f ){
            if (date.getTime() - LastGPSUpdate.getTime() >= GPSLog_ReportingIntervalWhileMoving_ms_rec ){
                LastGPSUpdate.setTime(location.getTime()) ;
                GPSLog_WriteRecord();
            }
        }else{
            if (date.getTime() - LastGPSUpdate.getTime() >= GPSLog_ReportingIntervalWhileStopped_ms_rec ){
                LastGPSUpdate.setTime(location.getTime());
                GPSLog_WriteRecord();
            }
        }

    }

    private void GPSLog_WriteRecord() {
        AppConfig appConfig = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();
        // A fixed status string and a freshly built DigitalInputs go into every GPS record.
        String gsmStatus = "99,99,99" ;
        String msg =  APIProcessor.createGpsLocationEvent(appConfig, this.location, this.odometer, -1, inputs, gsmStatus, getBatteryStateString(), false) ;
        this.uplinkbuff.add(msg);

    }

    /**
     * Writes the GPS message with its final flag true. The Handler binds to the calling thread's
     * Looper, so the caller needs one, such as the main thread; 50 ms later UploadDuressEvent is
     * posted, with the record already buffered.
     */
    public void DuressLog_WriteRecord() {
        AppConfig appConfig = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();
        String gsmStatus = "99,99,99" ;
        String msg =  APIProcessor.createGpsLocationEvent(appConfig, this.location, this.odometer, -1, inputs, gsmStatus, getBatteryStateString(), true) ;
        this.uplinkbuff.add(msg);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainApplication.getInstance().getEventBus().post(new UploadDuressEvent()) ;
            }
        },50);

    }

    /**
     * Combines the static trip figures with this instance's idle start and brake distance, which
     * init sets to -1.
     */
    private void DriverLogoff_WriteRecord() {

        AppConfig appConfig = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
        VehicleParams vParams = new VehicleParams();
        vParams.setVehicleid(appConfig.getVehicleid());
        vParams.setBrakeActivationsCount(ValraLioLogic.brakeActivationsCount);
        vParams.setIdleStartTime(this.idleStartTime);
        vParams.setRPMTime(ValraLioLogic.RPMTime);
        vParams.setTimeHighSpeed(ValraLioLogic.timeHighSpeed);
        vParams.setTimeLowSpeed(ValraLioLogic.timeLowSpeed);
        vParams.setTimeMediumSpeed(ValraLioLogic.timeMediumSpeed);
        vParams.setTimeSinceLogon(ValraLioLogic.timeSinceLogon);
        vParams.setTotalBrakeTime(ValraLioLogic.totalBrakeTime);
        vParams.setTotalBreakDistance(this.totalBreakDistance);

        String msg =  APIProcessor.createLogOffEvent( appConfig, this.logonTime, this.location, this.odometer, -1, vParams, getBatteryStateString());
        this.uplinkbuff.add(msg);
    }

    private void KeyOn_WriteRecord() {
        AppConfig appConfig = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();

        String msg =  APIProcessor.createKeyOnEvent(appConfig, this.location, this.odometer, -1, inputs, getBatteryStateString()) ;
        this.uplinkbuff.add(msg);

    }

    private void KeyOff_WriteRecord() {
        AppConfig appConfig = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();

        String msg =  APIProcessor.createKeyOffEvent(appConfig, this.location, this.odometer, -1, inputs, getBatteryStateString()) ;
        this.uplinkbuff.add(msg);

    }

    private void IdleOn_WriteRecord() {
        AppConfig appConfig = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();

        String msg =  APIProcessor.createIdleOnEvent(appConfig, this.location, this.odometer, -1, inputs, getBatteryStateString()) ;
        this.uplinkbuff.add(msg);

    }

    private void IdleOff_WriteRecord(long timediff) {
        AppConfig appConfig = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();

        String msg =  APIProcessor.createIdleOffEvent(appConfig, this.location, this.odometer, -1, inputs, timediff, getBatteryStateString()) ;
        this.uplinkbuff.add(msg);

    }

    private String getBatteryStateString() {
        return batteryStatus ;
     }

    public void setBatteryStatus(boolean isCharging, int percent){
        // Gives text such as "charging,85" or "no charging,85"; Locale.US keeps the digits ASCII
        // whatever the device locale.
        batteryStatus = String.format(Locale.US, "%s,%d",
                (isCharging) ? "charging":"no charging",
                percent);
    }

}
