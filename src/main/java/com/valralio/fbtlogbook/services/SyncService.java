/*
 * Uploads unsynced EventData rows from the local database to a server over one TCP socket per run.
 * Runs are triggered by alarms, start intents and UploadDuressEvent bus messages. onStartCommand
 * does nothing when the "isStarted" preference is false. SET_ALARM arms a one-minute alarm and an
 * hourly mandatory alarm. RUN_SYNC and RUN_SYNC_MANDATORY re-arm the minute alarm and sync, and
 * any other start re-arms the alarms only when the stored interval differs, then syncs. Each sync
 * runs on a new thread that writes every row's event string and deletes the rows written without
 * error.
 */
package com.valralio.fbtlogbook.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.valralio.fbtlogbook.db.EventData;
import com.valralio.fbtlogbook.db.EventDataDAO;
import com.valralio.fbtlogbook.db.TransactionDBManager;
import com.valralio.fbtlogbook.event.UploadDuressEvent;
import com.valralio.fbtlogbook.ui.Main2Activity;
import com.valralio.fbtlogbook.ui.MainApplication;
import com.valralio.fbtlogbook.utils.AppConfig;
import com.valralio.fbtlogbook.utils.AppConstants;
import com.valralio.fbtlogbook.utils.ExceptionHandler;
import com.valralio.fbtlogbook.utils.PreferencesUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;

public class SyncService extends Service {

	/**
	 * Start action that only arms both alarms; startSync sends it.
	 */
	public static final String SET_ALARM = "com.gpsapp.SyncService.SET_ALARM";
	public static final String SET_STOP_SERVICE = "com.gpsapp.SyncService.SET_STOP_SERVICE";

	private SyncRunner runner;

	// One minute interval
	private static final long TIME_INTERVAL = 60000;

	public static SyncService instance;
	/**
	 * Action carried by the one-minute alarm; each delivery re-arms the next one-shot alarm on
	 * KitKat and later, which keeps the chain going.
	 */
	public static String RUN_SYNC = "com.gpsapp.SyncService.RUN_SYNC";
	
	/**
	 * Action of the hourly alarm and of mandatorySync, handled exactly like RUN_SYNC in
	 * onStartCommand.
	 */
	public static String RUN_SYNC_MANDATORY = "com.gpsapp.SyncService.RUN_SYNC_MANDATORY";

	/**
	 * Written by runSync before its thread starts; syncEventData reads the host and port from it.
	 */
	private AppConfig appConfig;

	public SyncService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		instance = this;
		// Registration lets UploadDuressEvent trigger a sync; onDestroy undoes it.
		MainApplication.getInstance().getEventBus().register(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Alarm and scheduled sync requests keep the service sticky;
		// any other start is not sticky.

		Log.d("SyncService", "SyncService Started");
        // Uses instance as the context, which onCreate has already set. A missing key defaults to
        // true, so syncing goes ahead unless a trip flag of false is stored.
        boolean isStarted = PreferencesUtil.getBool(instance, "isStarted", true);

        if(!isStarted)
        {
            return START_NOT_STICKY;
        }

        // The intent is null when the system restarts the sticky service, and that case falls to
        // the last branch.
        if (intent != null && SET_ALARM.equals(intent.getAction())) {
            // Reset the Alarm
			resetAlarm();
		} else if (intent != null
				&& (RUN_SYNC.equals(intent.getAction()) || RUN_SYNC_MANDATORY
						.equals(intent.getAction()))) {
			setAlarmAboveKitKat();
			runSync();
		} else {

			// The "alarm" key records the interval the alarms were last armed with. Alarms are
			// reset only when the key is absent or differs from 60000, as on the very first start.
			long keytimerval = PreferencesUtil.getLong(this, "alarm", 0);
			if (!PreferencesUtil.contains(this, "alarm")			|| keytimerval != TIME_INTERVAL) {
				resetAlarm();
				PreferencesUtil.putLong(this, "alarm", TIME_INTERVAL);
			}
            runSync();
            // This path returns not sticky, although the sync thread has already started.
            return START_NOT_STICKY;
		}

		return START_STICKY;
	}

	private void runSync() {

		appConfig = PreferencesUtil.get(this, AppConstants.APP_CONFIG, AppConfig.class);
		// Each call reloads appConfig and starts a new thread; the field keeps only the latest
		// runner. syncEventData is synchronized, so the threads send one after another.
		runner = new SyncRunner();
		runner.start();
	}

	private void resetAlarm() {

		// Start Wake up Every one minute
		Calendar cal = Calendar.getInstance();
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, SyncService.class);
		intent.setAction(SyncService.RUN_SYNC);
		// Request code 0 is the minute alarm and 1 the hourly one; equal codes here and in
		// setAlarmAboveKitKat make re-arming replace the pending minute alarm.
		PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
		// From KitKat on, repeating alarms are inexact, so a one-shot exact alarm is used here and
		// setAlarmAboveKitKat re-arms it on each RUN_SYNC.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis()
					+ TIME_INTERVAL, pIntent);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				// Same PendingIntent, so this call replaces the setExact alarm above; on M and
				// later only the idle-allowed alarm remains.
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis()
						+ TIME_INTERVAL, pIntent);
			}

		} else {
			// Before KitKat one repeating alarm fires each minute with no re-arming, and
			// setAlarmAboveKitKat does nothing on those versions.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + TIME_INTERVAL,
					TIME_INTERVAL, pIntent);
		}
		
		//Set Mandatory Alarm Every Hour
		long timeInterval = 60*60*1000;
		
		Intent mandatoryIntent = new Intent(this, SyncService.class);
		mandatoryIntent.setAction(RUN_SYNC_MANDATORY);
		pIntent = PendingIntent.getService(this, 1, mandatoryIntent, 0);
		// Each reset replaces this repeating alarm and restarts its hour from now.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + timeInterval,
				timeInterval, pIntent);

	}
	/**
	 * Re-arms only the minute alarm and leaves the hourly alarm as it is.
	 */
	@TargetApi(19)
	private void setAlarmAboveKitKat() {
		// Start Wake up Every one minute
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Calendar cal = Calendar.getInstance();
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(this, SyncService.class);
			intent.setAction(SyncService.RUN_SYNC);
			PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis()
					+ TIME_INTERVAL, pIntent);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis()
						+ TIME_INTERVAL, pIntent);
			}
		}
	}

	public static SyncService getInstance() {
		return instance;
	}

	/**
	 * Sync Event Data to the Application Server
	 */
	public synchronized void syncEventData() throws Exception {
		Socket skt = null;
		CloseableWrappedIterable<EventData> list = null;
		int successCount = 0;
		int failedCount = 0;
		try {

			try {
				
				 // The socket is opened before the query, so an unreachable host throws to the
				 // catch below and no row is read or deleted.
				 skt = new Socket(appConfig.getHostName(),
								appConfig.getPort());
				skt.setKeepAlive(true);

				EventDataDAO dao = TransactionDBManager.getInstance()
						.getEventDao();

				QueryBuilder<EventData, Integer> queryBuilder = dao.queryBuilder();

				Where<EventData, Integer> where = queryBuilder.where();
				where.ne("synced", true);

				PreparedQuery<EventData> preparedQuery = queryBuilder.prepare();
				list = dao.getWrappedIterable(preparedQuery);
				Iterator<EventData> iterator = list.closeableIterator();

				while (iterator.hasNext()) {

					EventData details = iterator.next();

					boolean success = sendToServer(skt, details);

					if (!success) {
						Log.e(SyncService.class.getSimpleName(),
								"Error synchronizing Event details - "
										+ details.toString());
					}
					if (success) {
						successCount++;
						// Rows that were sent are deleted rather than flagged, and failed rows
						// stay for the next run. For example, 5 rows with 2 failures give Success:
						// 3 Failed: 2 and leave 2 rows.
						dao.delete(details);
					} else {
						failedCount++;
					}
				}
			} catch (Exception ex) {
				// Any exception ends the loop. Rows already deleted stay deleted and the rest wait
				// for a later run.
				Log.e(getClass().getSimpleName(), ex.getMessage(), ex);

			}
		} finally {
			if (list != null)
				list.close();

			if (skt != null) {
				skt.getOutputStream().flush();
				skt.getOutputStream().close();
				skt.close();
			}
		}
		// Logs only when at least one row was tried.
		if (successCount > 0 || failedCount > 0) {
			Log.i(SyncService.class.getSimpleName(),
					"Events Details Sync - Success: " + successCount
							+ " Failed: " + failedCount);
		}

	}



	private boolean sendToServer(Socket socket, EventData details) {
		try {

			Log.i("TripLog", details.getEvent());

			OutputStream out = socket.getOutputStream(); 
			PrintWriter output = new PrintWriter(out);     
			// Writes the event string with no separator or newline between rows.
			output.print(details.getEvent());
			System.out.println("Socket closing down...\n");

			output.flush();
			// PrintWriter swallows IOExceptions; checkError after the flush reports whether any
			// write failed.
			return !output.checkError();

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Start Sync Service
	 */
	public static void startSync(Context context) {
		try {
			Intent intent = new Intent(context, SyncService.class);
			intent.setAction(SyncService.SET_ALARM);
			context.startService(intent);

			// Also installs a process-wide uncaught-exception handler.
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
					context, Main2Activity.class));

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("[SGV] SyncService", ex.getMessage(), ex);
		}
	}

	/**
	 * Request a mandatory sync
	 */
	public static void mandatorySync(Context context) {
		try {
			
			
			Intent intent = new Intent(context, SyncService.class);
			intent.setAction(RUN_SYNC_MANDATORY);
			context.startService(intent);

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("[SGV] SyncService", ex.getMessage(), ex);
		}
	}

	/**
	 * Each thread makes one syncEventData call. Because that method is synchronized on the
	 * service, concurrent threads wait for each other.
	 */
	private class SyncRunner extends Thread {
		public void run() {
			try {
				syncEventData();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * A bus message starts a sync at once and leaves the alarms untouched; the event's content is
	 * not read.
	 */
	@Subscribe
	public void onMessage(UploadDuressEvent evt){
		runSync();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("SyncService", "SyncService Stopped");
		MainApplication.getInstance().getEventBus().unregister(this);
	}
}
