package com.minomex.storagewidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class StorageEventReceiver extends BroadcastReceiver {
	private final String TAG = StorageEventReceiver.class.getSimpleName();
	// One timer, and so one thread, runs the delayed refresh of every unmount event.
	private static final Timer timer = new Timer();
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: " + action);

        // Mounting or removing media triggers an immediate refresh broadcast to StorageWidget.
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
        	Intent i = new Intent(context, StorageWidget.class);
			i.setAction(StorageWidget.ACTION_REFRESH);
    		context.sendBroadcast(i);
        }
        else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
        	Intent i = new Intent(context, StorageWidget.class);
			i.setAction(StorageWidget.ACTION_REFRESH);
    		context.sendBroadcast(i);
        }
        else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
        	// Refresh after a delay of two seconds
    		TimerTask timerTask = new RefreshTask(this, context);
    		// The shared timer runs the refresh once after 2000 ms.
    		timer.schedule(timerTask, 2000);
        }
    }
}
