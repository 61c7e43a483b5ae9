package com.minomex.boxupdate;

import android.content.Context;
import android.util.Log;

import com.box.boxandroidlibv2.BoxAndroidClient;

public class BoxUpdateScheduler {
    public static final String TAG = BoxUpdateScheduler.class.getSimpleName();

    /** 1 while a Box update worker is running, 0 otherwise. */
    public static int workerActive = 0;

    /**
     * Activate single background worker and update the widget with its Box account info.
     * 
     * @param context   The context widget lives in.
     */
    public static void run(final Context context, BoxAndroidClient client, int widgetId){
        // The flag is set before execute, and BoxUserInfoTask.onPostExecute resets it. A call made
        // while a query is pending is dropped, not queued.
        if (workerActive == 0) {
            workerActive = 1;
            new BoxUserInfoTask(client, context, widgetId).execute();
        }
        else {
            Log.i(TAG, "Box update worker is active. Do nothing.");
        }
    }
}
