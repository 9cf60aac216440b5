/*
 * Drives a trip from the main screen. The form shows and saves the AppConfig settings. Start Trip
 * saves them and opens DiologStartTracking, which calls startTrip to flag the trip, queue the
 * start records and start LocationService and syncing. While resumed, the activity is the static
 * listener through which LocationService writes GPS status into tvStatus. End Trip, or an END_TRIP
 * intent arriving in onCreate or onNewIntent, queues the key-off and logoff records and opens
 * LogTripActivity.
 */
package com.valralio.fbtlogbook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valralio.fbtlogbook.R;
import com.valralio.fbtlogbook.db.TransactionDBManager;
import com.valralio.fbtlogbook.net.APIProcessor;
import com.valralio.fbtlogbook.services.LocationService;
import com.valralio.fbtlogbook.services.SyncService;
import com.valralio.fbtlogbook.utils.AppConfig;
import com.valralio.fbtlogbook.utils.PreferencesUtil;
import com.valralio.fbtlogbook.utils.ValraLioLogic;

import java.sql.SQLException;

/**
 * The settings form, the live GPS status and the Start Trip, End Trip and Duress buttons. An
 * intent with action END_TRIP ends the trip as the End Trip button does.
 */
public class Main2Activity extends AppCompatActivity implements LocationService.LocationUpdateListener {

    /**
     * Intent action checked in onCreate and onNewIntent; whoever starts this activity with it ends
     * the trip at once.
     */
    public static final String END_TRIP = "END_TRIP";

    private EditText etHost, etPort, etVehicleId, etDeviceId, etButtonId;
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        etHost = (EditText) findViewById(R.id.etHost);
        etPort = (EditText) findViewById(R.id.etPort);
        etVehicleId = (EditText) findViewById(R.id.etVehicleId);
        etDeviceId = (EditText) findViewById(R.id.etDeviceId);
        etButtonId = (EditText) findViewById(R.id.etButtonId);
        tvStatus = (TextView) findViewById(R.id.tvStatus);

        AppConfig appConfig = AppConfig.get(this);
        // AppConfig.get may give null; the fields then keep their layout text.
        if (appConfig != null) {
            etHost.setText(appConfig.getHostName());
            etPort.setText(String.valueOf(appConfig.getPort()));
            etVehicleId.setText(appConfig.getVehicleid());
            etDeviceId.setText(appConfig.getDeviceid());
            etButtonId.setText(appConfig.getButtonid());
        }

        findViewById(R.id.btnStartTrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before the dialog opens, so the records startTrip builds use what is typed
                // now rather than the last saved settings.
                saveConfig();
                new DiologStartTracking(Main2Activity.this).show();
            }
        });
        findViewById(R.id.btnEndTrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endTrip();
            }
        });
        findViewById(R.id.btnDuress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Duress is written straight away, with no dialog and without saving the form
                // first.
                ValraLioLogic.getInstance(getApplication()).DuressLog_WriteRecord();
            }
        });

        if (END_TRIP.equals(getIntent().getAction())) {
            endTrip();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers an END_TRIP intent delivered to an instance that already exists, which onCreate
        // would not see.
        if (END_TRIP.equals(intent.getAction())) {
            endTrip();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is a single static slot, so only the most recently resumed screen gets
        // status text.
        LocationService.mListener = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only if it is still this instance, so this pause cannot wipe a listener that
        // another instance set in its own onResume.
        if (LocationService.mListener == this) {
            LocationService.mListener = null;
        }
    }

    @Override
    public void updateText(String text) {
        tvStatus.setText(text);
    }

    private void saveConfig() {
        AppConfig appConfig = new AppConfig();
        String port = etPort.getText().toString();
        appConfig.setHostName(etHost.getText().toString());
        // An empty port becomes 0; any other text goes through parseInt, so "8080" gives 8080 and
        // non-numeric text throws NumberFormatException.
        appConfig.setPort(TextUtils.isEmpty(port) ? 0 : Integer.parseInt(port));
        appConfig.setVehicleid(etVehicleId.getText().toString());
        appConfig.setDeviceid(etDeviceId.getText().toString());
        appConfig.setButtonid(etButtonId.getText().toString());
        AppConfig.save(this, appConfig);
    }

    /**
     * Called by DiologStartTracking once empId, startDateTime and tripType are stored. The start
     * position is cleared, so LocationService takes the next fix as the trip start.
     */
    public void startTrip() {
        PreferencesUtil.putBool(this, "isStarted", true);
        PreferencesUtil.putString(this, "startLatitude", "0");
        PreferencesUtil.putString(this, "startLongitude", "0");

        // With no fix yet, the current position falls back to "0","0", which the tests see at the
        // end of the StartTrip record just before the employee id.
        String event = APIProcessor.createStartTripEvent(AppConfig.get(this),
                PreferencesUtil.getString(this, "startDateTime", ""),
                PreferencesUtil.getString(this, "empId", ""),
                PreferencesUtil.getString(this, "currentLatitude", "0"),
                PreferencesUtil.getString(this, "currentLongitude", "0"));
        try {
            TransactionDBManager.getInstance().getEventDao().add(event);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ValraLioLogic logic = ValraLioLogic.getInstance(getApplication());
        logic.sendLogonEvent();
        logic.sendKeyOnEvent();

        startService(new Intent(this, LocationService.class));
        SyncService.startSync(this);
    }

    private void endTrip() {
        ValraLioLogic logic = ValraLioLogic.getInstance(getApplication());
        // Key Off is queued before Driver Logoff, and only then does LogTripActivity open.
        logic.sendKeyOffEvent();
        logic.sendLogoffEvent();
        startActivity(new Intent(this, LogTripActivity.class));
    }
}
