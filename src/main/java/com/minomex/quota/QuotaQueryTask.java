/*
 * Runs a cloud quota query on an AsyncTask and routes the outcome by QueryType, either to the
 * WidgetConfigure activity or to the widget. Subclasses supply the blocking work in the
 * no-argument doInBackground(). The final varargs version wraps it and turns its caught exceptions
 * into a false result. onPostExecute then refreshes the activity's Drive view, broadcasts
 * ACTION_DRIVE_COMPLETED for the widget id, or shows a failure toast. activeQueries is the static
 * per-account busy flag shared by every task.
 */
package com.minomex.quota;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.minomex.storagewidget.R;
import com.minomex.storagewidget.StorageWidget;
import com.minomex.storagewidget.WidgetConfigure;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class QuotaQueryTask extends AsyncTask<Void, Void, Boolean> {

    public static final String TAG = QuotaQueryTask.class.getSimpleName();
    /**
     * Keyed by account name. An entry exists from onPreExecute until
     * onPostExecute, and DriveQuotaTask.run skips any account that has one. The stored value is
     * never read.
     */
    public static Map<String, Integer> activeQueries = new HashMap<String, Integer>();


    final int appWidgetId;
    final QueryType sourceType;
    final String accountName;
    final Context context;
    QuotaQueryTask(final Context context, final int appWidgetId, final String accountName, final QueryType type) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.accountName = accountName;
        sourceType = type;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Marks the account as busy on the main thread, within execute(), so a second run for the
        // same account is skipped.
        activeQueries.put(accountName, 1);
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        try {
            doInBackground();
            return true;
        } catch (final GooglePlayServicesAvailabilityIOException e) {
            // Only an activity source can show the Play Services dialog; the cast requires context
            // to be the WidgetConfigure instance in that case.
            if (sourceType == QueryType.TYPE_ACTIVITY) {
                ((WidgetConfigure) context)
                        .showGooglePlayServicesAvailabilityErrorDialog(
                                e.getConnectionStatusCode());
            } else {
            ErrorReporter.logAndShow(context, TAG, e);
            }
        } catch (final UserRecoverableAuthIOException e) {

            // From the activity, the user is sent to the intent carried by the exception with
            // request code 2, and the answer comes back to that activity's onActivityResult; from
            // the widget, the error is only reported.
            if (sourceType == QueryType.TYPE_ACTIVITY) {
                ((WidgetConfigure) context).startActivityForResult(e.getIntent(), 2);
            } else {
            ErrorReporter.logAndShow(context, TAG, e);
            }
        } catch (final IOException e) {
            ErrorReporter.logAndShow(context, TAG, e);
        }
        // Every caught failure falls through to here, so onPostExecute receives false.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            if (sourceType == QueryType.TYPE_ACTIVITY) {
                ((WidgetConfigure) context).refreshDriveUI(accountName, true);
            }
            else {
                // The widget learns of success only through this broadcast, which carries the id
                // of the widget that started the query.
                Intent intent = new Intent(context, StorageWidget.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.setAction(StorageWidget.ACTION_DRIVE_COMPLETED);
                context.sendBroadcast(intent);
            }
        }
        else {
            if (sourceType == QueryType.TYPE_ACTIVITY) {
                ((WidgetConfigure) context).refreshDriveUI(accountName, false);
            }
            else {
                Toast.makeText(context, context.getString(R.string.err_drive_fail_query) + accountName,
                        Toast.LENGTH_LONG).show();
                Log.v(TAG, accountName + ": Drive quota query failed");
            }
        }
        // This runs after both branches so the account can be queried again. A cancelled task gets
        // onCancelled instead of onPostExecute, so its entry would stay.
        activeQueries.remove(accountName);
    }

    /**
     * Does the blocking request and stores its result on the background thread; throwing
     * IOException marks the task as failed.
     */
    protected abstract void doInBackground() throws IOException;
}
