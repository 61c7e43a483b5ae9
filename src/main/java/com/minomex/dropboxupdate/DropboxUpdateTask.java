/*
 * Reads Dropbox account info on a background thread and reports the result to a widget.
 * doInBackground fills userName, quota and quotaUsed on success, or errorMessage and
 * sessionExpired on failure, and returns which case happened. onPostExecute then either stores the
 * figures through WidgetSettings and broadcasts ACTION_DROPBOX_COMPLETED, or shows errorMessage as
 * a toast and, when the session has expired, broadcasts ACTION_DROPBOX_UNAUTHENTICATED. The static
 * workerActive flag is set in onPreExecute and cleared at the end of onPostExecute, both on the
 * main thread.
 */
package com.minomex.dropboxupdate;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.minomex.storagewidget.R;
import com.minomex.storagewidget.StorageWidget;
import com.minomex.util.WidgetSettings;

/**
 * Background task to query Dropbox space information for a widget and report errors.
 */
public class DropboxUpdateTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private DropboxAPI<?> dropboxApi;

    /**
     * These results are written in doInBackground and read only in onPostExecute, which AsyncTask
     * runs after the background work has finished.
     */
    private String errorMessage;
    private boolean sessionExpired = false;
    private String userName;
    private long quota;
    private long quotaUsed;
    private int widgetId;

    public DropboxUpdateTask(final Context context, final DropboxAPI<?> dropboxApi, final int widgetId){
        super();
        // The application context lets the task toast and broadcast without keeping the caller's
        // context alive.
        this.context = context.getApplicationContext();
        this.dropboxApi = dropboxApi;
        this.widgetId = widgetId;
        sessionExpired = false;
    }

    /** 1 while a Dropbox update worker is running, 0 otherwise. */
    public static int workerActive = 0;

    @Override
    protected void onPreExecute() {
        // Set on the main thread, within execute(), so the next update sees the worker running.
        workerActive = 1;
    }

    /**
     * Query Dropbox account info.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            DropboxAPI.Account info = dropboxApi.accountInfo();
            userName = info.displayName;
            quota = info.quota;
            quotaUsed = info.quotaNormal;

            // On success errorMessage stays null and sessionExpired stays false.
            return true;
        } catch (DropboxUnlinkedException e) {
            // Builds a two-line message, and sessionExpired makes onPostExecute also send the
            // unauthenticated broadcast.
            errorMessage = context.getString(R.string.err_dropbox_session_expired) + '\n' +
                    context.getString(R.string.please_reauthenticate);
            sessionExpired = true;
        } catch (DropboxPartialFileException e) {
            errorMessage = context.getString(R.string.err_dropbox_canceled);
        } catch (DropboxServerException e) {
            // Only 401 (unauthorized) needs extra handling here.
            if (e.error == 304) {
                // Not modified: not an error.
            } else if (e.error == 401) {
                // A 401 reply counts as an expired session just like an unlinked one, though its
                // message comes from the response body below.
                sessionExpired = true;
            } else if (e.error == 403) {
            } else if (e.error == 404) {
            } else if (e.error == 406) {
            } else if (e.error == 415) {
            } else if (e.error == 507) {
            }

            // The message falls back to e.body.error when e.body.userError is null.
            if (e.body.userError == null) {
                errorMessage = context.getString(R.string.err_dropbox_fail_query)
                        + e.body.error;
            } else {
                errorMessage = context.getString(R.string.err_dropbox_fail_query)
                        + e.body.userError;
            }
        } catch (DropboxIOException e) {
            // No automatic retry.
            errorMessage = context.getString(R.string.err_dropbox_fail_query)
                    + context.getString(R.string.err_dropbox_network_problem);
        } catch (DropboxParseException e) {
            errorMessage = context.getString(R.string.err_dropbox_fail_query)
                    + context.getString(R.string.err_dropbox_parse_problem);
        } catch (DropboxException e) {
            // Catches any remaining DropboxException; it comes last so the more specific handlers
            // above match first.
            errorMessage = context.getString(R.string.err_dropbox_fail_query)
                    + context.getString(R.string.err_dropbox_unknown);
        }

        // Every caught failure ends here, with errorMessage set by its handler.
        return false;
    }

    /**
     * Store the dropbox account information to widget preferences and broadcast update for widget.
     * */
    @Override
    protected void onPostExecute(Boolean result) {
        if (result){
            // Stored before the broadcast so the widget reads fresh values when it handles it.
            WidgetSettings.storeDropboxInfo(context, userName, quota, quotaUsed);

            final Intent updateIntent = new Intent(context, StorageWidget.class);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            updateIntent.setAction(StorageWidget.ACTION_DROPBOX_COMPLETED);
            context.sendBroadcast(updateIntent);
        } else{
            // Every failure shows the toast; only an expired session also tells the widget.
            showToast(errorMessage);
            if (sessionExpired) {
                final Intent expirationIntent = new Intent(context, StorageWidget.class);
                expirationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                expirationIntent.setAction(StorageWidget.ACTION_DROPBOX_UNAUTHENTICATED);
                context.sendBroadcast(expirationIntent);
            }
        }

        // Cleared after both branches, on the main thread, so the next update can start a worker.
        workerActive = 0;
    }

    private void showToast(String msg) {
        // LENGTH_LONG keeps multi-line messages, like the session-expired one, on screen longer.
        Toast error = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        error.show();
    }
}
