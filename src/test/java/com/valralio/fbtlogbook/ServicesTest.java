/*
 * Robolectric tests of the background side: settings storage, battery status in records, the sync
 * service's send-and-delete rule, failed sends, the boot receiver and the crash handler. They
 * build services by hand and feed in broadcasts and bus events. They then check queued events, the
 * loopback server's input, logs, toasts and started components.
 */
package com.valralio.fbtlogbook;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valralio.fbtlogbook.event.BatteryStatusInfoEvent;
import com.valralio.fbtlogbook.services.LocationService;
import com.valralio.fbtlogbook.services.SyncService;
import com.valralio.fbtlogbook.ui.Main2Activity;
import com.valralio.fbtlogbook.ui.MainApplication;
import com.valralio.fbtlogbook.utils.AppConfig;
import com.valralio.fbtlogbook.utils.PreferencesUtil;
import com.valralio.fbtlogbook.utils.ValraLioLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTestSupport {

    @Test
    public void settingsAreOneEntryReadByRecordWriters() throws Exception {
        saveConfig();

        // AppConfig is kept as a single preference entry, which AppConfig.get reads back whole.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getAll().size());
        AppConfig read = AppConfig.get(app);
        assertEquals("127.0.0.1", read.getHostName());
        assertEquals(server.getLocalPort(), read.getPort());

        // The record writer reads those settings: Driver Logon carries device id DV1.
        ValraLioLogic.getInstance(app).sendLogonEvent();
        assertTrue(lastEvent(), lastEvent().startsWith("Driver Logon,DV1,"));
    }

    @Test
    public void batteryStatusGoesIntoTheNextRecord() throws Exception {
        saveConfig();
        // LocationService is created before the broadcast so that the battery change is picked up.
        Robolectric.buildService(LocationService.class).create();
        ValraLioLogic logic = ValraLioLogic.getInstance(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 85)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Broadcast delivery runs on the main looper, so the looper is idled before the record is
        // written.
        shadowOf(Looper.getMainLooper()).idle();
        logic.sendKeyOnEvent();
        assertTrue(lastEvent(), lastEvent().endsWith(",charging,85\r\n"));

        // Posting the bus event directly has the same effect on the next record as the broadcast.
        MainApplication.getInstance().getEventBus().post(new BatteryStatusInfoEvent(false, 40));
        logic.sendKeyOffEvent();
        assertTrue(lastEvent(), lastEvent().endsWith(",no charging,40\r\n"));
    }

    @Test
    public void syncSendsQueuedEventsAndDeletesThemOnlyWhileStarted() throws Exception {
        saveConfig();
        ValraLioLogic.getInstance(app).sendKeyOnEvent();
        Intent runSync = new Intent(app, SyncService.class).setAction(SyncService.RUN_SYNC);

        // With isStarted false, the service opens no connection within a second and the event
        // stays queued.
        PreferencesUtil.putBool(app, "isStarted", false);
        Robolectric.buildService(SyncService.class, runSync).create().startCommand(0, 1);
        server.setSoTimeout(1000);
        try {
            server.accept();
            fail("sent while isStarted is false");
        } catch (SocketTimeoutException expected) {
            assertEquals(1, queuedEvents().size());
        }

        server.setSoTimeout(10000);
        // Once isStarted is true, the same intent sends the event and it is deleted from the
        // queue.
        PreferencesUtil.putBool(app, "isStarted", true);
        Robolectric.buildService(SyncService.class, runSync).create().startCommand(0, 2);
        assertTrue(receive("\r\n").startsWith("Key On,VH1,"));
        waitFor(() -> queuedEvents().isEmpty());
        assertTrue(queuedEvents().isEmpty());
    }

    @Test
    public void anEventWhoseSendFailsStaysQueued() throws Exception {
        saveConfig();
        ValraLioLogic.getInstance(app).sendKeyOnEvent();
        // The server resets the connection before the record is flushed, so the send fails.
        resetTheConnectionBeforeTheRecordIsFlushed();

        Robolectric.buildService(SyncService.class,
                new Intent(app, SyncService.class).setAction(SyncService.RUN_SYNC)).create().startCommand(0, 1);
        Callable<String> result = () -> ShadowLog.getLogsForTag("SyncService").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("Events Details")).findFirst().orElse(null);
        waitFor(() -> result.call() != null);
        // The summary log counts the failure, and the event is kept for the next sync.
        assertEquals("Events Details Sync - Success: 0 Failed: 1", result.call());
        assertEquals(1, queuedEvents().size());
    }

    @Test
    public void bootStartsBothServices() {
        // One boot broadcast starts LocationService, then SyncService with SET_ALARM, and shows a
        // toast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(SyncService.SET_ALARM, sync.getAction());
        assertEquals("SyncService Started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uncaughtExceptionRestartsTheMainScreen() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Creating LocationService installs the default handler that relaunches Main2Activity;
            // the previous handler is put back afterwards so later tests are unaffected.
            Robolectric.buildService(LocationService.class).create();
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            assertEquals(Main2Activity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
