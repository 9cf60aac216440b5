package com.valralio.fbtlogbook;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valralio.fbtlogbook.db.EventData;
import com.valralio.fbtlogbook.db.TransactionDBManager;
import com.valralio.fbtlogbook.services.LocationService;
import com.valralio.fbtlogbook.utils.AppConfig;
import com.valralio.fbtlogbook.utils.ValraLioLogic;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: a fresh app with its settings pointing at a TCP listener on this
 * machine, which stands in for the fleet server.
 */
public abstract class AppTestSupport {

    protected Application app;
    protected ServerSocket server;
    private final PrintStream out = System.out;

    @Before
    public void freshApp() throws Exception {
        // The app keeps these for the life of the process; each test has a new application.
        for (Class<?> type : new Class<?>[]{ValraLioLogic.class, TransactionDBManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        LocationService.mListener = null;
        app = RuntimeEnvironment.getApplication();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
    }

    @After
    public void closeServer() throws Exception {
        System.setOut(out);
        server.close();
    }

    /**
     * The senders print "Socket closing down..." after a record is written into the PrintWriter
     * and before it is flushed; there the server resets the connection, so the flush fails.
     */
    protected void resetTheConnectionBeforeTheRecordIsFlushed() {
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line.startsWith("Socket closing down")) {
                    try (Socket socket = server.accept()) {
                        socket.setSoLinger(true, 0);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
    }

    protected AppConfig saveConfig() {
        AppConfig appConfig = new AppConfig();
        appConfig.setHostName("127.0.0.1");
        appConfig.setPort(server.getLocalPort());
        appConfig.setVehicleid("VH1");
        appConfig.setDeviceid("DV1");
        appConfig.setButtonid("BT1");
        AppConfig.save(app, appConfig);
        return appConfig;
    }

    /** Reads every connection the app opens until the text holds the expected part. */
    protected String receive(String expected) throws Exception {
        StringBuilder text = new StringBuilder();
        while (!text.toString().contains(expected)) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    /** Runs the main looper until the app's background work makes the condition true, or 10 s pass. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.call() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected List<String> queuedEvents() throws Exception {
        List<String> events = new ArrayList<>();
        for (EventData data : TransactionDBManager.getInstance().getEventDao().queryForAll()) {
            events.add(data.getEvent());
        }
        return events;
    }

    protected String lastEvent() throws Exception {
        List<String> events = queuedEvents();
        return events.get(events.size() - 1);
    }

    protected void fix(double latitude, double longitude, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
