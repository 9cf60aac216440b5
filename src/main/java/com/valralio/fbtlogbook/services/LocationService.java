/*
 * Runs as a sticky started service that asks for GPS updates and, for each fix, passes it to
 * ValraLioLogic, stores the current and first-seen coordinates in preferences, adds to an odometer
 * and times stationary stretches. Two minutes stationary asks the logic for an idle-on event. Ten
 * minutes with idle still off ends a started trip through Main2Activity and stops the service.
 * Battery status reaches the same logic object from the battery broadcast and from event-bus
 * messages. A partial wake lock is held from onCreate to onDestroy, and a status text built for
 * each fix goes to the static listener.
 */
package com.valralio.fbtlogbook.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.valralio.fbtlogbook.event.BatteryStatusInfoEvent;
import com.valralio.fbtlogbook.ui.Main2Activity;
import com.valralio.fbtlogbook.ui.MainApplication;
import com.valralio.fbtlogbook.utils.AppConfig;
import com.valralio.fbtlogbook.utils.AppConstants;
import com.valralio.fbtlogbook.utils.ExceptionHandler;
import com.valralio.fbtlogbook.utils.ValraLioLogic;
import com.valralio.fbtlogbook.utils.PreferencesUtil;

import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.Subscribe;

/**
 * Tracks GPS fixes, adds up distance travelled, times idle periods and passes battery status to
 * ValraLioLogic.
 */
public class LocationService extends Service implements LocationListener {

    /**
     * Receives the multi-line status text built at the end of onLocationChanged.
     */
    public interface LocationUpdateListener {
        void updateText(String text);
    }

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onProviderDisabled(String s) {}

    @Override
    public void onStatusChanged(String s, int status, Bundle bundle) {}

    /**
     * Static, so whichever component sets it gets the text from the running service; while it is
     * null the text is built but not delivered.
     */
    public static LocationUpdateListener mListener;
    private LocationManager locationManager;
    /**
     * Set in onCreate, so getInstance returns null until the service has been created.
     */
    public static LocationService instance;

    private ConcurrentLinkedQueue<String> uplinkbuff;

    /**
     * Counts fixes; zero marks the first fix, which seeds lastLocation.
     */
    private int nupdates = 0;
    // -1 means no idle period is being timed
    private long idleStartTime = -1;
    /**
     * True while idle-on is in effect, either because sendIdleOnEvent reported true or because the
     * ten-minute path set it; cleared when speed rises again.
     */
    private boolean IdleStatusEnabled = false;
    /**
     * Odometer anchor, moved only on moving fixes so that slow drift adds no distance.
     */
    private Location lastLocation;
    /**
     * Metres, as Location.distanceTo returns metres.
     */
    private double odometer;
    private ValraLioLogic logic;

    private PowerManager.WakeLock wl;

    public static LocationService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        logic = ValraLioLogic.getInstance(getApplication()); // this will instantiate the object

        locationManager =(LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The handler is process-wide and covers every thread, not only this service.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this.getApplication(), Main2Activity.class));

        // start the battery client
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        MainApplication.getInstance().getEventBus().register(this);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so fixes keep being
        // handled; onDestroy releases it.
        this.wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        this.wl.acquire();
    }

    /**   * Stop receiving GPS location updates   */
    public void stopUsingGPS(){
        try {
            if(locationManager != null) {
                locationManager.removeUpdates(LocationService.this);
            }
        } catch (SecurityException exc) {exc.printStackTrace();}
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A 100 ms minimum time and 0 m minimum distance deliver every GPS fix. The exceptions
            // cover a missing location permission or a missing GPS provider.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, this);
        } catch (SecurityException | IllegalArgumentException e) {e.printStackTrace(); }
        // Let it continue running until it is stopped.
        return  START_STICKY;
    }


    @Override
    @SuppressLint("DefaultLocale")
    public void onLocationChanged(Location location)  {
        // The logic sees every fix before the local bookkeeping below runs.
        logic.UpdateLoc(location);
        logic.Service();

        if(location != null) {
            PreferencesUtil.putString(getApplicationContext(), "currentLatitude", String.valueOf(location.getLatitude()));
            PreferencesUtil.putString(getApplicationContext(), "currentLongitude", String.valueOf(location.getLongitude()));

            String startLatitude = PreferencesUtil.getString(getApplicationContext(), "startLatitude", "0");
            String startLongitude = PreferencesUtil.getString(getApplicationContext(), "startLongitude", "0");

            // "0" is the default when no start point is stored, so the first fix after the keys
            // are cleared becomes the trip start.
            if ("0".equals(startLatitude)) {
                PreferencesUtil.putString(getApplicationContext(), "startLatitude", String.valueOf(location.getLatitude()));
                PreferencesUtil.putString(getApplicationContext(), "startLongitude", String.valueOf(location.getLongitude()));
            }

        }

        if (nupdates == 0) lastLocation = location;
            nupdates++;


        // 0.56 m/s is about 2 km/h. For example, a fix at 3 m/s that lies 40 m from the anchor
        // adds 40 m and becomes the new anchor.
        if (location.getSpeed() > 0.56) {
            odometer += lastLocation.distanceTo(location);
            lastLocation = location;
        }




        // 0.27 m/s (about 1 km/h) or less counts as stationary. Speeds between 0.27 and 0.56 end
        // idle timing but add no distance.
        if (location.getSpeed() <= 0.27) {
            if (idleStartTime == -1) idleStartTime=System.currentTimeMillis();
            else {

                long idletime = System.currentTimeMillis()-idleStartTime;

                // Tried again on every stationary fix after 120000 ms until sendIdleOnEvent
                // returns true.
                if (idletime>=2*60*1000 && !IdleStatusEnabled) {
                    IdleStatusEnabled = logic.sendIdleOnEvent();
                    Log.d("LocationService", "Idle status " + IdleStatusEnabled);
                }

                // Reached only when idle-on has not succeeded by 600000 ms. The flag is set even
                // when no trip is started, so this branch runs once per idle stretch.
                if (idletime>=10*60*1000 && !IdleStatusEnabled) {
                    IdleStatusEnabled = true;

                    boolean isAlreadyStarted = PreferencesUtil.getBool(this, "isStarted", false);

                    if(isAlreadyStarted){
                        Log.d("LocationService", "End Trip Forcefully " + IdleStatusEnabled);

                        Intent endTripIntent = new Intent(this, Main2Activity.class);
                        endTripIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        endTripIntent.setAction(Main2Activity.END_TRIP);
                        startActivity(endTripIntent);

                        // stopSelf leads to onDestroy, which removes GPS updates and releases the
                        // wake lock.
                        stopSelf();

                    }


                }
            }

        }
        else {

            // An idle-off event is sent only if idle-on was in effect; the timer is reset in both
            // branches.
            if(IdleStatusEnabled && idleStartTime > -1){
                long idletime = System.currentTimeMillis( )-idleStartTime;

                logic.sendIdleOffEvent();

                IdleStatusEnabled = false;
                idleStartTime = -1;

                Log.d("LocationService", "Idle status OFF: " + idletime / 1000 + " sec");
            } else if(!IdleStatusEnabled && idleStartTime > -1){
                idleStartTime = -1;
            }

        }


        Date date = new Date();
        // Uses the fix's own timestamp, not the device clock.
        date.setTime(location.getTime());


        String text = "";
        text += "n = "          + nupdates + "\n";
        text += "Fix Time = "   + DateFormat.format("yyyy-MM-dd hh:mm:ss",date ) + "\n";
        text += "Latitude = "   + String.format("%.6f",location.getLatitude()) + " deg\n";
        text += "Longitude = "  + String.format("%.6f",location.getLongitude()) + " deg\n";
        // Converts m/s to km/h by multiplying by 3.6, so 10 m/s shows as 36.00 km/h.
        text += "Speed = "      + String.format("%.2f",location.getSpeed()*3.6) + " km/h\n";
        text += "Odometer = "   + String.format("%.1f",odometer) + " m\n";

        // The config is read again from preferences on every fix, so a changed vehicle id shows up
        // on the next fix.
        AppConfig appConfig = PreferencesUtil.get(this, AppConstants.APP_CONFIG, AppConfig.class);

        String vehicleId = appConfig.getVehicleid();

        text += "IMEI = " + (vehicleId != null ? vehicleId : "") + "\n";

        if (mListener != null) {
            mListener.updateText(text);
        }

    }

    /**
     * Registered for the sticky ACTION_BATTERY_CHANGED broadcast, so it runs once at registration
     * with the current state and again on each change.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // A full battery also counts as charging.
            boolean isCharging = plugged == BatteryManager.BATTERY_STATUS_CHARGING || plugged == BatteryManager.BATTERY_STATUS_FULL;

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // For example, level 45 and scale 100 give 0.45 and a percent of 45; the int cast
            // truncates.
            float batperc = (float)level / (float)scale;

            int percent = (int) (batperc * 100);

            if(logic != null){
                logic.setBatteryStatus(isCharging, percent);
            }
        }
    };


    /**
     * A second battery source through the event bus, feeding the same setBatteryStatus.
     */
    @Subscribe
    public void onMessage(BatteryStatusInfoEvent evt){


        if(logic != null){
            logic.setBatteryStatus(evt.isCharging(), evt.getPercent());
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // GPS updates stop, and the battery receiver and bus registration are undone, before the
        // wake lock taken in onCreate is released.
        stopUsingGPS();
        unregisterReceiver(mBatInfoReceiver);
        MainApplication.getInstance().getEventBus().unregister(this);
        this.wl.release();
    }
}
