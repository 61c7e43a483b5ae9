/*
 * Holds the app-wide cloud clients: the Live auth and connect clients with their session, and a
 * Box client set from elsewhere. updateSkydrive refreshes OneDrive data for one widget. With a
 * connect client, it starts a SkydriveQuotaTask unless one is already running. Without one, it
 * creates the auth client if needed and initializes it with the OneDrive scopes, handing further
 * steps to SkydriveAuthListener.
 */
package com.minomex.storagewidget;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.minomex.skydrive.SkydriveQuotaTask;
import com.minomex.skydrive.SkydriveScopes;
import com.minomex.util.CloudCredentials;

import java.util.Arrays;

/**
 * Starting point
 *
 */
public class BetterStorageApplication extends Application {
    private final static String TAG = BetterStorageApplication.class.getSimpleName();
    private LiveAuthClient authClient;
    /**
     * This field is null until setConnectClient is called, and whether it is set decides which
     * branch updateSkydrive takes.
     */
    LiveConnectClient connectClient;
    LiveConnectSession session;
    private BoxAndroidClient boxClient;


    public BoxAndroidClient getBoxClient() {
        return boxClient;
    }

    public void setBoxClient(BoxAndroidClient boxClient) {
        this.boxClient = boxClient;
    }

    final void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public LiveAuthClient getAuthClient() {
        return authClient;
    }

    public void setAuthClient(LiveAuthClient client) {
        authClient = client;
    }

    public LiveConnectClient getConnectClient() {
        return connectClient;
    }

    public void setConnectClient(LiveConnectClient client) {
        connectClient = client;
    }

    public void setSession(LiveConnectSession session) {
        this.session = session;
    }

    public void updateSkydrive(int appWidgetId) {
        /* If a connect client already exists, reuse it to get the quota
    * and name data; otherwise re-establish the session first.
    */
        if (connectClient != null) {
            // activeCount is one flag for every widget, so a request for another widget id during
            // a running query is dropped, not queued.
            if(SkydriveQuotaTask.activeCount == 0) {
                Log.v(TAG, "updateOneDrive->Using existing client connection, id " + appWidgetId);
                SkydriveQuotaTask task = new SkydriveQuotaTask(this, connectClient, appWidgetId);
                task.execute();
            }
            else {
                Log.w(TAG,"updateOneDrive->OneDrive worker is currently active. Do nothing.");
            }
        } else {
            if (authClient == null) {
                Log.v(TAG, "updateOneDrive->Spawning new LiveAuthClient");
                // The auth client is created once and kept, so later calls reuse it for
                // initialize.
                authClient = new LiveAuthClient(this, CloudCredentials.getLiveId());
            }
            Log.v(TAG, "updateOneDrive->Reestablishing session");
            // Initialization is asynchronous; the listener receives this application as both its
            // first arguments, together with the widget id being updated.
            authClient.initialize(Arrays.asList(SkydriveScopes.SCOPES),
                    new SkydriveAuthListener(this, this, appWidgetId));
        }
    }
}
