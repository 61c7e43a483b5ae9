/*
 * Fetches the current Box user off the main thread and, if that succeeds, stores its login and
 * space figures through WidgetSettings, then broadcasts StorageWidget.ACTION_BOX_COMPLETED for the
 * widget id. BoxUpdateScheduler.run sets its workerActive flag to 1 before starting this task, and
 * onPostExecute sets it back to 0 whatever the outcome, so that a later run can start a new task.
 * Failures are only logged; nothing is shown to the user.
 */
package com.minomex.boxupdate;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxjavalibv2.dao.BoxUser;
import com.box.restclientv2.exceptions.BoxSDKException;
import com.minomex.storagewidget.StorageWidget;
import com.minomex.util.WidgetSettings;

import org.apache.commons.lang.ObjectUtils;

/**
 * get Box account information for specific widget in a thread, aims at not blocking UI.
 */
final class BoxUserInfoTask extends AsyncTask<ObjectUtils.Null, Void, BoxUser>{
    /** Box client */
    final BoxAndroidClient client;
    final Context context;
    final int widgetId;

    BoxUserInfoTask(BoxAndroidClient client, Context context, int widgetId){
        this.client = client;
        this.context = context;
        this.widgetId = widgetId;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected BoxUser doInBackground(ObjectUtils.Null... params) {
        BoxUser user = null;

        // With a null or unauthenticated client no request is made and null is returned, which
        // onPostExecute treats as a failure.
        if (client != null && client.isAuthenticated()){
            try {
                Log.i(BoxUpdateScheduler.TAG, "Box client authenticated, querying user info.");
                // Any exception is logged and swallowed, leaving user null.
                user = client.getUsersManager().getCurrentUser(null);
            } catch (BoxSDKException ex) {
                Log.i(BoxUpdateScheduler.TAG, "Box GetUserInfoRequest failed. " + ex.getMessage());
            } catch (Exception e){
                Log.i(BoxUpdateScheduler.TAG, "Box GetUserInfoRequest failed. " + e.getMessage());
            }
        }

        return user;
    }

    @Override
    protected void onPostExecute(BoxUser user) {
        super.onPostExecute(user);

        // Update widget appearance
        if (user != null) {
            // Settings are written before the broadcast so the widget reads the new values when it
            // handles it.
            WidgetSettings.storeBoxInfo(context, user.getLogin(), user.getSpaceAmount().longValue(), user.getSpaceUsed().longValue());

            final Intent updateIntent = new Intent(context, StorageWidget.class);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            updateIntent.setAction(StorageWidget.ACTION_BOX_COMPLETED);
            context.sendBroadcast(updateIntent);
        }
        else {
            Log.v(BoxUpdateScheduler.TAG, "Box UserInfo query failed");
        }

        // Cleared on the main thread after both branches, so the scheduler accepts the next run.
        BoxUpdateScheduler.workerActive = 0;
    }
}
