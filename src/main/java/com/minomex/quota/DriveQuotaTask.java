/*
 * Fetches one account's Drive name and storage quota with the Drive About call and saves them
 * through WidgetSettings. run checks the shared activeQueries map and starts a task only when that
 * account has no query in flight. The base class runs the abstract doInBackground() off the main
 * thread and reports the result.
 */
package com.minomex.quota;

import android.content.Context;
import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.minomex.util.WidgetSettings;

import java.io.IOException;

public class DriveQuotaTask extends QuotaQueryTask {
    public static final String driveTag = DriveQuotaTask.class.getSimpleName();
    private String driveName;
    private long quotaTotal;
    private long quotaUsed;

    final Drive driveService;
    DriveQuotaTask(Context context, int appWidgetId, String accountName, Drive service, QueryType type) {
        super(context, appWidgetId, accountName, type);
        driveService = service;
    }

    public static void run(Context context, int appWidgetId, String accountName, Drive driveService, QueryType type){

        if (QuotaQueryTask.activeQueries.containsKey(accountName)) {
            Log.w(driveTag, "Drive query for " + accountName + " is active. Skip query");
        }
        else {
            DriveQuotaTask task = new DriveQuotaTask(context, appWidgetId, accountName,
                    driveService, type);
            task.execute();
        }
    }

    @Override
    protected void doInBackground() throws IOException {
        // This is a blocking network call. An IOException from it propagates to the base class,
        // which reports it and fails the task before anything is stored.
        final About about = driveService.about().get().execute();
        driveName = about.getName();
        quotaTotal = about.getQuotaBytesTotal();
        quotaUsed = about.getQuotaBytesUsedAggregate();
        WidgetSettings.storeDriveInfo(context, accountName, driveName, quotaTotal, quotaUsed);
    }
}
