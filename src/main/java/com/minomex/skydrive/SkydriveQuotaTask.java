/*
 * Reads the OneDrive quota and the user's name through LiveConnectClient on a background thread.
 * On success it saves them with WidgetSettings and broadcasts ACTION_SKYDRIVE_COMPLETED to
 * StorageWidget for one widget id; on failure it shows the collected error message as a toast. The
 * static activeCount is a single busy flag for all widgets: onPreExecute sets it to 1 and
 * onPostExecute sets it back to 0. BetterStorageApplication starts no new task while it is
 * non-zero.
 */
package com.minomex.skydrive;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperationException;
import com.minomex.storagewidget.StorageWidget;
import com.minomex.util.WidgetSettings;

import org.json.JSONObject;

public class SkydriveQuotaTask extends AsyncTask<Void, Void, Boolean>{
    public static final String TAG = SkydriveQuotaTask.class.getSimpleName();

    private String errorMessage;
    private LiveConnectClient liveClient;
    private String userName;
    public static int activeCount = 0;
    private Context context;
    private long quotaBytes;
    private long availableBytes;
    private int appWidgetId;

    public SkydriveQuotaTask(Context context, LiveConnectClient liveClient, int id) {
        // The application context is kept because the toast and broadcast run after the calling
        // component may be gone.
        this.context = context.getApplicationContext();
        this.liveClient = liveClient;
        appWidgetId = id;
    }


    private void showToast(final String text) {
        // Called from doInBackground too; a toast can only be made on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onPreExecute() {
        // Set on the main thread, within execute(), so the next update sees the task running.
        activeCount = 1;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = true;
        try {
            // The two requests run in sequence, quota first and then profile; an exception in the
            // first skips the second.
            JSONObject result = liveClient.get("me/skydrive/quota").getResult();
            // An error reply does not throw. It only produces a toast, success stays true, and the
            // quota fields keep their prior values, which are 0 for a new task.
            if (result.has("error")) {
                JSONObject error = result.optJSONObject("error");
                showToast(error.optString("code") + ": " +
                        error.optString("message"));
            } else {
                quotaBytes = result.optLong("quota");
                // For example, quota 5368709120 and available 1073741824 leave 4294967296 bytes in
                // use; optLong returns 0 for a missing key.
                availableBytes = result.optLong("available");
            }
            result = liveClient.get("me").getResult();
            if (result.has("error")) {
                JSONObject error = result.optJSONObject("error");
                showToast(error.optString("code") + ": " +
                        error.optString("message"));
            } else {
                // optString gives an empty string for a missing name. After an error reply
                // userName stays null, and that null is what gets stored.
                userName = result.optString("name");
            }
        } catch (LiveOperationException liveEx) {
            success = false;
            errorMessage = "OneDrive quota query failed: " + liveEx.getMessage();
            Log.i(TAG, "LiveOperation failed: " + liveEx);
        } catch (Exception ex) {
            success = false;
            errorMessage = "OneDrive quota query failed: " + ex.getMessage();
            Log.i(TAG, "Async task failed: " + ex);
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            WidgetSettings.storeSkydriveInfo(context, userName, quotaBytes, availableBytes);
            Intent intent = new Intent(context, StorageWidget.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction(StorageWidget.ACTION_SKYDRIVE_COMPLETED);
            context.sendBroadcast(intent);
        } else {
            showToast(errorMessage);
        }
        activeCount = 0;
    }
}
