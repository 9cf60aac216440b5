/*
 * Activity that, once created, passes itself to EndTripUtil, which builds, stores and syncs the
 * end-of-trip record in the background. It also has its own save task and socket sync, which take
 * a finished record string, store it, send every unsynced row, delete the rows that were sent and
 * finish the activity with a result code. A back press returns RESULT_CANCELED to the caller.
 */
package com.valralio.fbtlogbook.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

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

/**
 * Ends the current trip on creation.
 */
public class LogTripActivity extends AppCompatActivity {

    RadioGroup radioGroup1;
    Button btnSave,btnCancel;
    EditText etEndOdometer;
    EditText etTripPurpose;
    EditText etDistance;

    ProgressDialog pDialog;

    private AppConfig appConfig;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EndTripUtil uses this activity as the context for its progress dialog, toasts and
        // preferences. onCreate itself returns straight away.
        new EndTripUtil().endTrip(this);
    }



    /**
     * Uses the same UTC "yyyy-MM-dd,HH:mm:ss" plus "+00" format as the trip start, so start and
     * end times share one layout.
     */
    private static String getCurrentTimeWithUTCOffset() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(tz);
        String utcTime = sdf.format(now.getTime());
        return utcTime + "+00";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The returned intent has no extras, so only the result code reaches the caller.
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Stores and sends one record passed as the first argument, then finishes this activity with
     * RESULT_OK, or RESULT_CANCELED if that threw.
     */
    private class SaveTripLog extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(LogTripActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // execute needs at least one argument. The first is the complete record and is stored
            // unchanged.
            String inputData = params[0];
            Log.d("InputData", inputData);

            try {
                TripLogDAO tripLog = TransactionDBManager.getInstance().getTripDao();
                // The record is stored before syncEventData runs, so a failed send leaves it in
                // the table; rows are deleted only after a successful write.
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
            Intent returnIntent = new Intent();
            // RESULT_CANCELED when storing or syncing threw.
            setResult(success ? RESULT_OK : RESULT_CANCELED, returnIntent);
            finish();
        }
    }
    /**
     * Follows the same steps as EndTripUtil.syncEventData, except that the finally block does not
     * call SyncService.mandatorySync. Failures inside the try are logged rather than thrown, so
     * the task still reports success.
     */
    public void syncEventData() throws Exception {
        appConfig = PreferencesUtil.get(LogTripActivity.this, AppConstants.APP_CONFIG, AppConfig.class);
        int successes = 0;
        int failures = 0;
        Socket socketClient = null;
        CloseableWrappedIterable<TripLog> iterable = null;

        try {
            // One connection serves the whole batch. If it cannot be opened, the loop never runs
            // and both counts stay 0.
            socketClient = new Socket(appConfig.getHostName(), appConfig.getPort());
            socketClient.setKeepAlive(true);
            TripLogDAO dao = TransactionDBManager.getInstance().getTripDao();
            // Query the trip logs that are not yet synced
            QueryBuilder<TripLog, Integer> queryBuilder = dao.queryBuilder();
            Where<TripLog, Integer> where = queryBuilder.where();
            where.ne("synced", true);

            PreparedQuery<TripLog> records = queryBuilder.prepare();

            iterable = dao.getWrappedIterable(records);

            // The closeable iterator keeps a database cursor open until iterable.close() runs in
            // finally.
            for (Iterator<TripLog> iterator = iterable.closeableIterator(); iterator.hasNext(); ) {
                TripLog event = iterator.next();

                boolean isSent = sendToServer(socketClient, event);

                if (!isSent) {
                    // Failed to send to server
                    Log.e(SyncService.class.getSimpleName(), "Error synchronizing Event details - " + event.toString());
                }
                if (isSent) {
                    successes++;
                    // A row is deleted only after its write passed checkError, so an unsent row is
                    // tried again on the next sync.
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
            // The output stream and then the socket are closed once the whole batch is done. With
            // no rows, the connection is just opened and closed.
            if (socketClient != null) {
                socketClient.getOutputStream().flush();
                socketClient.getOutputStream().close();
                socketClient.close();
            }
        }
        // If no row was tried, isStarted is left unchanged. One or more attempts, sent or not,
        // clear it.
        if (successes > 0 || failures > 0) {
            PreferencesUtil.putBool(LogTripActivity.this, "isStarted", false);
            Log.i(LogTripActivity.class.getSimpleName(), "Events Details Sync - Success: " + successes + " Failed: " + failures);
        }
    }

    /**
     * Writes the stored record text unchanged and flushes it. PrintWriter swallows IOExceptions,
     * so checkError decides the result. The writer is left open, because closing it would close
     * the shared socket stream before the next row.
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
