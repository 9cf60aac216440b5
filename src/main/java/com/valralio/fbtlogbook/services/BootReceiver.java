package com.valralio.fbtlogbook.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Started after device boot; it brings up both the location and the sync services.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();
 
   @Override
   public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Boot received");

        if (context == null) {
            return;
        }

        Intent serviceIntent = new Intent(context, LocationService.class);
        // Start service
        context.startService(serviceIntent);

        Intent syncIntent = new Intent(context, SyncService.class);
        // With SET_ALARM the start only resets the sync alarms and does not run a sync.
        syncIntent.setAction(SyncService.SET_ALARM);
        // Start Sync Service
        context.startService( syncIntent);

        Toast.makeText(context, "SyncService Started", Toast.LENGTH_SHORT).show();

    }
    
 
   
}
