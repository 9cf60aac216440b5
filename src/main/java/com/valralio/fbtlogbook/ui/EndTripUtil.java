/*
 * Ends a trip on a background task. It builds one comma-separated trip record from shared
 * preferences and the ValraLioLogic odometer, stores it through TripLogDAO, then sends every
 * unsynced stored record over a plain TCP socket and deletes each one written without error.
 * endTrip must be called first, because it sets the context field that SaveTripLog,
 * fillEndTripData and syncEventData all read. A progress dialog covers the work, and on success
 * the ValraLioLogic trip state is reset.
 */
package com.valralio.fbtlogbook.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.valralio.fbtlogbook.db.TransactionDBManager;
import com.valralio.fbtlogbook.db.TripLog;
import com.valralio.fbtlogbook.db.TripLogDAO;
import com.valralio.fbtlogbook.services.SyncService;
import com.valralio.fbtlogbook.utils.AppConfig;
import com.valralio.fbtlogbook.utils.AppConstants;
import com.valralio.fbtlogbook.utils.ValraLioLogic;
import com.valralio.fbtlogbook.utils.PreferencesUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class EndTripUtil {
	/**
	 * Set by endTrip and reused by the background task and the sync. It also supplies the
	 * Application for ValraLioLogic.
	 */
	private Activity context;

	private LocationManager locationManager;

    private ProgressDialog pDialog;

    private AppConfig appConfig;

    /**
     * Starts the whole end-of-trip flow for callers in this package such as LogTripActivity. It
     * returns at once, and the work runs on the AsyncTask.
     */
    protected void endTrip(Activity context) {
		this.context = context;
        new SaveTripLog().execute();
	}
	
	/**
	 * Returns the CRLF-terminated record, or null on any exception, which the caller treats as a
	 * failed save. It blocks in Thread.sleep, so it has to run off the main thread, as it does
	 * from doInBackground.
	 */
	private String fillEndTripData(Activity context) {
    	try {
    		this.context = context;
    		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            appConfig = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);

            String startDateTime = PreferencesUtil.getString(context, "startDateTime", "0");
    		String startLatitude = PreferencesUtil.getString(context, "startLatitude", "0");
    		String startLongitude = PreferencesUtil.getString(context, "startLongitude", "0");

    		// Wait up to about a minute for a start location fix
    		if("0".equals(startLatitude)) {
                int count=0;
                // Polls every 2 seconds. count passes 30 on the 31st pass, so the wait ends after
                // about 62 seconds, and the record then keeps the "0" start coordinates.
                do {
                    Thread.sleep(2000);
                    count++;
                    if(count > 30) break;
                    startLatitude = PreferencesUtil.getString(context, "startLatitude", "0");
                    startLongitude = PreferencesUtil.getString(context, "startLongitude", "0");
                }
                while ("0".equals(startLatitude));
    		}

    		String tripPurpose = null;

    		// The end position is the current location last saved to preferences, or "0" if none
    		// was saved.
    		String endLatitude = PreferencesUtil.getString(context, "currentLatitude", "0");
    		String endLongitude = PreferencesUtil.getString(context, "currentLongitude", "0");

    		// Calculate distance
    		String distanceTravelled = "0.00";
    		double distance = 0;
    		double endOdo = ValraLioLogic.getInstance(context.getApplication()).odometer;
    		double startOdo = ValraLioLogic.getInstance(context.getApplication()).startOdo;
    		// A non-positive odometer leaves distance at 0 and the text at "0.00". Example: endOdo
    		// 15250 and startOdo 3000 give (15250 - 3000) / 1000 = 12.25, written as "12.25".
    		if(endOdo > 0) {
                distance = ((endOdo - startOdo)/1000);
                // Locale.US keeps the decimal mark '.', so the distance stays one field.
                distanceTravelled = String.format(Locale.US, "%.2f", distance);
    		}

            String tripType = PreferencesUtil.getString(context, "tripType", "Business");

    		String empId = PreferencesUtil.getString(context, "empId", "0");

            StringBuilder tripLogData = new StringBuilder();

            // Fields go in a fixed order: label, vehicle id, start timestamp, end timestamp, start
            // and end coordinates, distance, type, purpose, both odometer readings as Java doubles
            // such as "3000.0", and employee id. The CRLF at the end separates this record from
            // the next on the socket.
            tripLogData.append("TripLogData").append(",").append(appConfig.getVehicleid())
                    .append(",")
                    .append(startDateTime).append(",")
                    .append(getCurrentTimeWithUTCOffset()).append(",")
                    .append(startLatitude).append(",")
                    .append(startLongitude).append(",")
                    .append(endLatitude).append(",")
                    .append(endLongitude).append(",")
                    .append(distanceTravelled).append(",")
                    .append(tripType).append(",")
                    .append(tripPurpose).append(",")
                    .append(startOdo).append(",")
                    .append(endOdo).append(",")
                    .append(empId).append("\r\n");

            Log.e("TripLogData", tripLogData.toString());
	    	return tripLogData.toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    		return null;
    	}
	}
    /**
     * Uses the same UTC "yyyy-MM-dd,HH:mm:ss" plus "+00" layout as the start time stored by
     * DiologStartTracking, so both timestamps in a record match.
     */
    private static String getCurrentTimeWithUTCOffset() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(tz);
        String utcTime = sdf.format(now.getTime());
        return utcTime + "+00";
    }

    /**
     * Runs record building, storing and syncing on a worker thread. Its Boolean result picks the
     * closing toast.
     */
    private class SaveTripLog extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built from the Activity in context, so endTrip must have set that
            // field before execute.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // If building the record throws, the result is null and nothing is stored.
            String inputData = fillEndTripData(context);
            if (inputData == null) {
                return false;
            }
            Log.d("InputData", inputData);

            try {
                TripLogDAO tripLog = TransactionDBManager.getInstance().getTripDao();
                // The record is stored before it is sent, so a failed send leaves it in the table;
                // syncEventData deletes a row only after a successful write.
                tripLog.add(inputData);
                syncEventData();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (pDialog.isShowing())
                pDialog.dismiss();

            // Every false result, whether from building, storing or syncing, shows this same
            // message.
            if(!success) {
                Toast.makeText(context, "No GPS fix ever. Please try again.", Toast.LENGTH_SHORT).show();
            } else {
                // Show confirmation that trip has ended
                Toast.makeText(context, "Trip Ended successfully", Toast.LENGTH_SHORT).show();
                // The reset runs only after success, so a failed attempt keeps the odometer
                // values.
                ValraLioLogic.getInstance(context.getApplication()).reset();
            }
        }
    }

    /**
     * Sends each unsynced stored record over one socket and deletes those written without error.
     * Errors inside the try are logged rather than thrown, so a failed connection still lets
     * doInBackground return true.
     */
    public void syncEventData() throws Exception {
        appConfig = PreferencesUtil.get(context, AppConstants.APP_CONFIG, AppConfig.class);
        int successes = 0;
        int failures = 0;
        Socket socketClient = null;
        CloseableWrappedIterable<TripLog> iterable = null;

        try {
            socketClient = new Socket(appConfig.getHostName(), appConfig.getPort());
            socketClient.setKeepAlive(true);
            TripLogDAO dao = TransactionDBManager.getInstance().getTripDao();
            // Query the trip logs that are not yet synced
            QueryBuilder<TripLog, Integer> queryBuilder = dao.queryBuilder();
            Where<TripLog, Integer> where = queryBuilder.where();
            where.ne("synced", true);

            PreparedQuery<TripLog> records = queryBuilder.prepare();

            iterable = dao.getWrappedIterable(records);

            // The closeable iterator holds a database cursor, which iterable.close() in the
            // finally block releases.
            for (Iterator<TripLog> iterator = iterable.closeableIterator(); iterator.hasNext(); ) {
                TripLog event = iterator.next();
                boolean isSent = sendToServer(socketClient, event);

                if (!isSent) {
                    // Failed to send to server
                    Log.e(SyncService.class.getSimpleName(), "Error synchronizing Event details - " + event.toString());
                }
                if (isSent) {
                    successes++;
                    // Example: with three unsynced rows where the second write fails, two rows are
                    // deleted, successes is 2, failures is 1, and the failed row stays for the
                    // next sync.
                    dao.delete(event);
                } else {
                    failures++;
                }

            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        } finally {
            if (iterable != null) {
                iterable.close();
            }
            if (socketClient != null) {
                socketClient.getOutputStream().flush();
                socketClient.getOutputStream().close();
                socketClient.close();
            }
            // This runs in finally, so the SyncService sync is requested even when connecting or
            // querying failed.
            SyncService.mandatorySync(context);
        }
        // isStarted is cleared only when at least one row was tried. If the connection failed
        // before the loop, both counts stay 0 and the flag is left as it was.
        if (successes > 0 || failures > 0) {
            PreferencesUtil.putBool(context, "isStarted", false);
            Log.i(EndTripUtil.class.getSimpleName(), "Events Details Sync - Success: " + successes + " Failed: " + failures);
        }
    }


    /**
     * Every record goes through the caller's shared socket stream. The PrintWriter is flushed but
     * not closed, because closing it would close the socket stream too. PrintWriter hides write
     * errors, so checkError after the flush decides the result.
     */
    private boolean sendToServer(Socket client, TripLog details) {
        try {
            System.out.println(" getTripLogData "+details.getTripLogData());
            OutputStream outToServer = client.getOutputStream();
            PrintWriter out = new PrintWriter(outToServer);
            out.print(details.getTripLogData());
            System.out.println("Socket closing down...\n");
            out.flush();
            return !out.checkError();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
       return false;
    }

}
