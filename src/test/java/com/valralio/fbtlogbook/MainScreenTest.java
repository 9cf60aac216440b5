/*
 * Robolectric tests of the main screen and the trip flow behind it. Each test starts from
 * AppTestSupport's fresh app and loopback server and drives Main2Activity, its start dialog and
 * LogTripActivity by clicks. GPS fixes are fed through the shadow LocationManager. The tests then
 * check the queued event texts, preferences, started services and activities, toasts, and the
 * bytes the server receives. startTrip is the common path for tests that need a running trip.
 */
package com.valralio.fbtlogbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valralio.fbtlogbook.db.TransactionDBManager;
import com.valralio.fbtlogbook.services.LocationService;
import com.valralio.fbtlogbook.services.SyncService;
import com.valralio.fbtlogbook.ui.LogTripActivity;
import com.valralio.fbtlogbook.ui.Main2Activity;
import com.valralio.fbtlogbook.utils.PreferencesUtil;
import com.valralio.fbtlogbook.utils.ValraLioLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    /**
     * Base time in milliseconds for the fixes; each test adds its own offsets, so T0 + 60_000 is
     * one minute later.
     */
    private static final long T0 = 1_700_000_000_000L;

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Main2Activity openMainScreen() {
        // setup runs create, start and resume, so the activity is already LocationService's
        // listener when this returns.
        return Robolectric.buildActivity(Main2Activity.class).setup().get();
    }

    /** Start Trip on the main screen, then the dialog filled in and confirmed. */
    private Main2Activity startTrip() {
        saveConfig();
        Main2Activity activity = openMainScreen();
        activity.findViewById(R.id.btnStartTrip).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etEmpId)).setText("E42");
        ((RadioButton) dialog.findViewById(R.id.rdBusiness)).setChecked(true);
        dialog.findViewById(R.id.btnStartTrip).performClick();
        // Robolectric only records startService, so LocationService is created and started here by
        // hand to receive the fixes.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        return activity;
    }

    @Test
    public void mainScreenShowsTheSavedSettings() {
        saveConfig();
        Main2Activity activity = openMainScreen();

        assertEquals("127.0.0.1", text(activity, R.id.etHost));
        assertEquals(String.valueOf(server.getLocalPort()), text(activity, R.id.etPort));
        assertEquals("VH1", text(activity, R.id.etVehicleId));
        assertEquals("DV1", text(activity, R.id.etDeviceId));
        assertEquals("BT1", text(activity, R.id.etButtonId));
        assertEquals("Start Trip", text(activity, R.id.btnStartTrip));
        assertEquals("End Trip", text(activity, R.id.btnEndTrip));
        assertEquals("Duress", text(activity, R.id.btnDuress));
    }

    @Test
    public void startTripChecksTheDialogThenQueuesTheStartRecords() throws Exception {
        saveConfig();
        Main2Activity activity = openMainScreen();
        ((EditText) activity.findViewById(R.id.etVehicleId)).setText("VH9");
        activity.findViewById(R.id.btnStartTrip).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText empId = dialog.findViewById(R.id.etEmpId);

        // First with no employee id, then with no trip type: each click is refused and nothing is
        // queued.
        dialog.findViewById(R.id.btnStartTrip).performClick();
        assertEquals("Required", empId.getError().toString());
        empId.setText("E42");
        dialog.findViewById(R.id.btnStartTrip).performClick();
        assertEquals("Select Trip type", ShadowToast.getTextOfLatestToast());
        assertTrue(queuedEvents().isEmpty());

        ((RadioButton) dialog.findViewById(R.id.rdPrivate)).setChecked(true);
        dialog.findViewById(R.id.btnStartTrip).performClick();
        assertFalse(dialog.isShowing());
        List<String> events = queuedEvents();
        // Three records in order: StartTrip with no fix yet, so position 0,0 before E42; Driver
        // Logon with device id DV1; Key On with vehicle id VH9.
        assertEquals(3, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("StartTrip,VH9,"));
        assertTrue(events.get(0), events.get(0).endsWith(",0,0,E42\r\n"));
        assertTrue(events.get(1).startsWith("Driver Logon,DV1,"));
        assertTrue(events.get(2).startsWith("Key On,VH9,"));
        assertTrue(PreferencesUtil.getBool(app, "isStarted", false));
        assertEquals("Private", PreferencesUtil.getString(app, "tripType", null));
        // Started services are read in order: LocationService first, then SyncService with
        // SET_ALARM.
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SyncService.SET_ALARM, shadowOf(app).getNextStartedService().getAction());

        // A second dialog that is cancelled adds no records.
        activity.findViewById(R.id.btnStartTrip).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btnCancel).performClick();
        assertFalse(again.isShowing());
        assertEquals(3, queuedEvents().size());
    }

    @Test
    public void fixesShowOnScreenAndQueueAGpsRecordEachMinute() throws Exception {
        Main2Activity activity = startTrip();

        // The first fix becomes the start latitude because startTrip left it at "0".
        fix(-33.86, 151.2, 10f, T0);
        assertTrue(text(activity, R.id.tvStatus).contains("Latitude = -33.860000 deg"));
        assertEquals("-33.86", PreferencesUtil.getString(app, "startLatitude", "0"));
        // 59 s after the first fix no GPS record is queued; at 60 s one is, so the interval is a
        // full minute.
        fix(-33.8601, 151.2, 10f, T0 + 59_000);
        assertFalse(lastEvent().startsWith("GPS,"));
        fix(-33.8602, 151.2, 10f, T0 + 60_000);
        assertTrue(lastEvent(), lastEvent().startsWith("GPS,VH1,"));
        // Three fixes so far, and the status text opens with that count.
        assertTrue(text(activity, R.id.tvStatus).startsWith("n = 3\n"));
    }

    @Test
    // The idle timers read System.currentTimeMillis, which follows Robolectric's clock only in
    // instrumented classes.
    @Config(instrumentedPackages = {"com.valralio.fbtlogbook.services", "com.valralio.fbtlogbook.utils"})
    public void slowFixesAfterKeyOnQueueIdleOnThenIdleOff() throws Exception {
        startTrip();

        // Two zero-speed fixes, with the clock moved two minutes between them, queue Idle On.
        fix(-33.86, 151.2, 0f, T0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        fix(-33.86, 151.2, 0f, T0 + 120_000);
        assertTrue(lastEvent(), lastEvent().startsWith("Idle On,VH1,"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        fix(-33.8601, 151.2, 5f, T0 + 150_000);
        assertTrue(lastEvent(), lastEvent().startsWith("Idle Off,VH1,"));
        // The 30 matches the 30 s the clock moved between Idle On and the moving fix.
        assertTrue(lastEvent(), lastEvent().contains(",0,0,0,0,0,0,0,0,30,"));
    }

    @Test
    @Config(instrumentedPackages = {"com.valralio.fbtlogbook.services", "com.valralio.fbtlogbook.utils"})
    public void tenMinutesIdleWithoutIdleOnEndsAStartedTrip() throws Exception {
        saveConfig();
        // A started trip with no Idle On yet; ten minutes at zero speed then makes LocationService
        // launch Main2Activity with END_TRIP.
        PreferencesUtil.putBool(app, "isStarted", true);
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);

        fix(-33.86, 151.2, 0f, T0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        fix(-33.86, 151.2, 0f, T0 + 600_000);
        Intent endTrip = shadowOf(app).getNextStartedActivity();
        assertEquals("END_TRIP", endTrip.getAction());

        // Building the activity with that intent runs endTrip from onCreate, so Key Off and Driver
        // Logoff are the last two records.
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class, endTrip).setup().get();
        List<String> events = queuedEvents();
        assertTrue(events.get(events.size() - 2).startsWith("Key Off,VH1,"));
        assertTrue(events.get(events.size() - 1).startsWith("Driver Logoff,VH1,"));
        assertEquals(LogTripActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void duressIsSentAtOnce() throws Exception {
        saveConfig();
        // Created first so a service is there to take the duress event from the bus and send it.
        Robolectric.buildService(SyncService.class).create();
        Main2Activity activity = openMainScreen();

        activity.findViewById(R.id.btnDuress).performClick();
        assertTrue(lastEvent().startsWith("DURESS,VH1,"));
        // Lets main-looper work due within 50 ms run before the server reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(receive("\r\n").startsWith("DURESS,VH1,"));
    }

    @Test
    public void endTripSendsTheTripLogWithAOneFieldDistanceUnderAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting writes decimals with a comma, which would split the distance into two
        // fields of the comma-separated record.
        Locale.setDefault(Locale.GERMANY);
        try {
            Main2Activity activity = startTrip();
            fix(-33.86, 151.2, 10f, T0);
            // 0.0009 degrees of latitude is about 100 m, so the record's distance reads 0.10.
            fix(-33.8609, 151.2, 10f, T0 + 1000);

            activity.findViewById(R.id.btnEndTrip).performClick();
            List<String> events = queuedEvents();
            // Indexes 3 and 4 follow the three records that startTrip queued.
            assertTrue(events.get(3).startsWith("Key Off,VH1,"));
            assertTrue(events.get(4).startsWith("Driver Logoff,VH1,"));
            Intent logTrip = shadowOf(activity).getNextStartedActivity();
            ActivityController<LogTripActivity> controller =
                    Robolectric.buildActivity(LogTripActivity.class, logTrip).setup();

            String[] record = receive("\r\n").trim().split(",");
            // 16 fields: start latitude at 6, end latitude at 8, distance at 10, trip type at 11
            // and employee id at 15.
            assertEquals(Arrays.toString(record), 16, record.length);
            assertEquals("TripLogData", record[0]);
            assertEquals("-33.86", record[6]);
            assertEquals("-33.8609", record[8]);
            assertEquals("0.10", record[10]);
            assertEquals("Business", record[11]);
            assertEquals("E42", record[15]);
            // The toast comes from background work, so the looper is run until it appears.
            waitFor(() -> "Trip Ended successfully".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Trip Ended successfully", ShadowToast.getTextOfLatestToast());
            assertFalse(PreferencesUtil.getBool(app, "isStarted", true));
            List<Intent> services = shadowOf(app).getAllStartedServices();
            assertEquals(SyncService.RUN_SYNC_MANDATORY, services.get(services.size() - 1).getAction());
            // ODO holds the odometer truncated to a long and multiplied by 1000.
            assertEquals(((long) ValraLioLogic.getInstance(app).odometer) * 1000,
                    PreferencesUtil.getLong(app, "ODO", 0));

            // Back leaves LogTripActivity with RESULT_CANCELED.
            controller.get().onBackPressed();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void endTripKeepsATripLogItCouldNotSendAndSaysWhenItMadeNone() throws Exception {
        // A start latitude but no fix at all: LogTripActivity reports it and stores no trip log.
        PreferencesUtil.putString(app, "startLatitude", "-33.86");
        Robolectric.buildActivity(LogTripActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No GPS fix ever. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(TransactionDBManager.getInstance().getTripDao().queryForAll().isEmpty());

        Main2Activity activity = startTrip();
        fix(-33.86, 151.2, 10f, T0);
        activity.findViewById(R.id.btnEndTrip).performClick();
        // Installed after End Trip's own records are queued and before LogTripActivity sends, so
        // only the trip log's send is reset and its row stays in TripLog.
        resetTheConnectionBeforeTheRecordIsFlushed();
        Robolectric.buildActivity(LogTripActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The success toast still shows after the failed send.
        waitFor(() -> "Trip Ended successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, TransactionDBManager.getInstance().getTripDao().queryForAll().size());
    }

    @Test
    public void odometerGrowsAgainAfterResetAndAfterAGpsDropout() throws Exception {
        startTrip();
        ValraLioLogic logic = ValraLioLogic.getInstance(app);
        fix(-33.86, 151.2, 10f, T0);
        fix(-33.8609, 151.2, 10f, T0 + 1000);
        // reset comes after about 100 m have been driven; the baseline for the checks below is
        // read after it.
        logic.reset();
        double odometer = logic.odometer;

        fix(-33.8618, 151.2, 10f, T0 + 2000);
        // Another 0.0009 degrees adds about 100 m, checked to within 1 m.
        assertEquals(odometer + 100, logic.odometer, 1);
        // A 0.01 degree jump after a 58 s gap is not added: after the next 0.0009 degree step the
        // total is only about 200 m.
        fix(-33.8718, 151.2, 10f, T0 + 60_000);
        fix(-33.8727, 151.2, 10f, T0 + 61_000);
        assertEquals(odometer + 200, logic.odometer, 1);
    }
}
