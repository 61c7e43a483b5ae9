/*
 * Runs the home-screen storage widget: it builds each instance's RemoteViews, reacts to row
 * clicks, refresh requests and per-service completion broadcasts, and starts cloud quota updates.
 * Every broadcast enters onReceive, which picks a branch by action string and then passes the
 * intent to AppWidgetProvider, so onUpdate, onDeleted and onAppWidgetOptionsChanged still run.
 * Refreshes go through updateData, which starts the Dropbox, Skydrive, Box and Drive updates
 * chosen in the widget's settings when a network is connected, then updates the storage content
 * provider. The completion broadcasts only make the list reload, and the built views carry pending
 * intents that lead back here or to WidgetConfigure.
 */
package com.minomex.storagewidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.minomex.boxupdate.BoxUpdateScheduler;
import com.minomex.dropboxupdate.DropboxConstants;
import com.minomex.dropboxupdate.DropboxUpdateTask;
import com.minomex.quota.DriveQuotaTask;
import com.minomex.quota.QueryType;
import com.minomex.util.CloudCredentials;
import com.minomex.util.WidgetSettings;

import java.util.Arrays;

/**
 * Each widget id has its own settings in WidgetSettings, but the Dropbox keys read by
 * createDropboxSession take no widget id, so all instances share one Dropbox link.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StorageWidget extends AppWidgetProvider {
    public static final String TAG = StorageWidget.class.getSimpleName();
    public static String ACTION_CLICK         	       = "com.minomex.storagewidget.CLICK";
    public static String ACTION_REFRESH			   = "com.minomex.storagewidget.REFRESH";
    public static String ACTION_DROPBOX_COMPLETED  	   = "com.minomex.storagewidget.DROPBOX_COMPLETED";
    public static String ACTION_DROPBOX_UNAUTHENTICATED = "com.minomex.storagewidget.DROPBOX_UNAUTHENTICATED";    
    public static String ACTION_SKYDRIVE_COMPLETED     = "com.minomex.storagewidget.SKYDRIVE_COMPLETED";
    public static String ACTION_BOX_COMPLETED	   	   = "com.minomex.storagewidget.BOX_COMPLETED";		
    public static String ACTION_DRIVE_COMPLETED	   	   = "com.minomex.storagewidget.DRIVE_COMPLETED";				
    
    public static String EXTRA_PATH					   = "com.minomex.storagewidget.path";
    public static String EXTRA_TYPE					   = "com.minomex.storagewidget.type";
    public static String EXTRA_REFRESH_VISIBLE         = "com.minomex.storagewidget.refresh_visible";
    public static String EXTRA_LAYOUT				   = "com.minomex.storagewidget.layout";

    
    //***************************************************************************
    // Dropbox
    //***************************************************************************
    private static AndroidAuthSession createDropboxSession(Context context)
    {		
    	// Create a session from the stored access token, if any
    	AndroidAuthSession session = null;
		AppKeyPair appKeys = new AppKeyPair(CloudCredentials.getDropboxId(), CloudCredentials.getDropboxSecret());
		
		// The stored keys are app-wide, not per widget; element 0 is passed as the token key and
		// element 1 as its secret, so a non-null array must hold at least two entries.
		String[] storedKeys = WidgetSettings.getKeys(context);
		if(storedKeys != null)
		{
			AccessTokenPair accessToken = new AccessTokenPair(storedKeys[0], storedKeys[1]);
			session = new AndroidAuthSession(appKeys, DropboxConstants.accessType, accessToken);

		}		
		// Null means no Dropbox link is stored, and updateData then skips Dropbox entirely; once
		// ACTION_DROPBOX_UNAUTHENTICATED clears the keys, this stays null until new keys are
		// saved.
		return session;
    }
    
    //***************************************************************************
    // Event Methods
    //***************************************************************************
    @Override
   	    public void onEnabled(Context context) 
   	    {
    		super.onEnabled(context);
   	    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {    	
        // Only the deleted widgets' own settings are removed; app-wide data such as the Dropbox
        // keys stays for the remaining instances.
        Log.i(TAG, "onDeleted, appWidgetIds.length = " + String.valueOf(appWidgetIds.length));

        // Remove Each Persistent Data
        for(int i=0; i < appWidgetIds.length; i++)
        {
            // Delete Each Persistent Data
        	WidgetSettings.delete(context, appWidgetIds[i]);
        }
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
    	// Option sizes are in dp, and only the minimum width affects the layout choice.
    	int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    	int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
    	int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    	int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
    	
    	// Example: a widget resized to a minimum width of 80 gets the compact flag, while 100 or
    	// more clears it. A bundle without the key yields 0, which also counts as compact.
    	if(minWidth < 100)
    	{
    		WidgetSettings.setUseCompactLayout(context, appWidgetId, true);
    	}
    	else
    	{
    		WidgetSettings.setUseCompactLayout(context, appWidgetId, false);
    	}
    	
        // Update appWidget based on the new options. 
        appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, appWidgetId));
    }
    
    /**
     * Builds a fresh view tree for one widget id: the storage list bound to
     * StorageListRemoteService, the refresh button shown or hidden from settings, and pending
     * intents for row clicks, configuration and refresh. If any step throws, the trace is printed
     * and the partly configured views are still returned, so callers always have something to push
     * to the widget.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private RemoteViews buildRemoteViews(Context context, int appWidgetId)
    {
    	RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.main_widget);

        Intent mainIntent;
        
        try
        {
        	// ***************************************************************
        	// Set up the intent that starts the StorageListRemoteService, which will
            // provide the views for this collection.
            mainIntent = new Intent(context, StorageListRemoteService.class);
            // Add the app widget ID to the intent extras.
            mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            
            // Intent equality ignores extras, so the extras are also encoded into the data URI.
            // This makes each widget id's service intent distinct, so instances do not share a
            // single list factory.
            mainIntent.setData(Uri.parse(mainIntent.toUri(Intent.URI_INTENT_SCHEME)));
            
            // Set up the RemoteViews object to use a RemoteViews adapter. 
            // This adapter connects to the StorageListRemoteService via an intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
            {
                // only works if API >= 14
                rv.setRemoteAdapter(R.id.list_storage, mainIntent);
            } 
            else 
            {
            	// works if API < 14
        		rv.setRemoteAdapter(appWidgetId,  R.id.list_storage, mainIntent);
            }
            
            // The empty view is displayed when the collection has no items. 
            // It should be a sibling of the collection view.
            rv.setEmptyView(R.id.list_storage, R.id.text_empty);
            
            // The setting is read on every build, so a changed refresh preference appears only
            // after the next rebuild, from onUpdate, a refresh, or an options change.
            if(WidgetSettings.isShowRefresh(context, appWidgetId) == true)
            {
            	rv.setViewVisibility(R.id.button_refresh, View.VISIBLE);
            }
            else
            {
            	rv.setViewVisibility(R.id.button_refresh, View.GONE);
            }
            
            // ***************************************************************
            Intent clickIntent = new Intent(context, StorageWidget.class);
            // Row taps broadcast ACTION_CLICK back to this provider. The action id, path and type
            // that onReceive reads are not set on this template and must arrive through each row's
            // fill-in intent.
            clickIntent.setAction(StorageWidget.ACTION_CLICK);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // This uses the same data URI encoding as the service intent, so each widget's click
            // template stays distinct.
            clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            
            // The widget id as request code keeps one pending intent per widget, and
            // FLAG_UPDATE_CURRENT replaces its extras on every build instead of reusing stale
            // ones.
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Implement the template clicks
            rv.setPendingIntentTemplate(R.id.list_storage, clickPendingIntent);

            // ***************************************************************
            // Configuration clicks
            Intent confIntent = new Intent(context, WidgetConfigure.class);
            // Add the app widget ID to the intent extras.
            confIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            
            // Both the header button and the empty-list text open WidgetConfigure for this widget
            // id.
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, confIntent,	PendingIntent.FLAG_UPDATE_CURRENT);

            rv.setOnClickPendingIntent(R.id.button_header, configPendingIntent);
            rv.setOnClickPendingIntent(R.id.text_empty, configPendingIntent);

            // ***************************************************************
            // Refresh clicks
            Intent intent = new Intent(context, StorageWidget.class);
            // This intent has no data URI; only the distinct request code separates the widgets,
            // and onReceive uses the id extra to rebuild just this widget.
            intent.setAction(StorageWidget.ACTION_REFRESH);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
                                                            
            rv.setOnClickPendingIntent(R.id.button_refresh, pendingIntent);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        return rv;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {    	
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName appWidget = new ComponentName(context.getPackageName(), StorageWidget.class.getName());
        // These are all live instances of this provider, used by every branch whose intent carries
        // no usable widget id.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(appWidget);

        // Receive Action
        String action = intent.getAction();
        
        // The intent must carry an action, because calling equals on a null action throws before
        // any branch or the super call runs.
        if(action.equals(ACTION_CLICK))
        {
            // Missing extras fall back to INVALID_APPWIDGET_ID, null and -1, and an action id of
            // -1 matches no case, so the click is only logged.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    String path = intent.getStringExtra(EXTRA_PATH);
		    int type = intent.getIntExtra(EXTRA_TYPE, -1);
		    int action_id = intent.getIntExtra("com.minomex.storagewidget.click_action", -1);
		    
            Log.v(TAG, path + " in storage widget " + appWidgetId + " clicked");
		    switch(action_id)
		    {
		    	// Action 0 refreshes only when the row reports the refresh button as hidden. A
		    	// missing EXTRA_REFRESH_VISIBLE defaults to true, so such a click does nothing.
		    	case 0:
		    		boolean refreshVisible = intent.getBooleanExtra(StorageWidget.EXTRA_REFRESH_VISIBLE, true);
		    			    		
					if(refreshVisible == false)
					{
			            // Manual Refresh
			    		updateData(context, appWidgetId);
			    		
			    		// Update the grid view data
			            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
			            {
			            	// The reload is limited to the clicked widget when its id is known.
			            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_storage);
			            }
			            else
			            {
			            	// Without a widget id, every live instance's list is told to reload.
			            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_storage);
			            }
		            }
	            	break;
	            case 1:
			        // Launch Settings Page
	                Log.v(TAG, "Launching : " + WidgetConfigure.class.getName());
	                
	                Intent settingsIntent = new Intent();
	                settingsIntent.setClassName(context, WidgetConfigure.class.getName());
	                settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                // FLAG_ACTIVITY_NEW_TASK, set above, is required because a receiver's context
	                // is not an activity.
	                context.startActivity(settingsIntent);     
	                break;
		    	// Cycles this widget's extra text setting and makes the list reload so the rows
		    	// show the new text; no network update starts.
		    	case 2:
			    	// Switch to the next extra text type
		    		WidgetSettings.nextExtraTextType(context, appWidgetId);
		            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_storage);
		    		break;
		    	// Action 3 opens an installed storage app by row type: 4, 6, 5 and 9 use the
		    	// launch intents of com.dropbox.android, com.google.android.apps.docs,
		    	// com.microsoft.skydrive and com.box.android, and any other type is ignored. A
		    	// null launch intent means the package is not installed, so a toast appears
		    	// instead.
		    	case 3:
		    		if(type == 4)
		    		{
		    			Log.v(TAG, "onReceive->open dropbox");
		                Intent dropboxIntent = context.getPackageManager().getLaunchIntentForPackage("com.dropbox.android");
		                if(dropboxIntent != null)
		                {
		                    context.startActivity(dropboxIntent);
		                }
		                else
		                {
		                    Toast.makeText(context, context.getString(R.string.err_dropbox_not_installed), Toast.LENGTH_SHORT).show();
		                }
		    		}
		    		else if(type == 6)
		    		{
		    			Log.v(TAG, "onReceive->open drive");
		                Intent driveIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
		                if(driveIntent != null)
		                {
		                    context.startActivity(driveIntent);
		                }
		                else
		                {
		                    Toast.makeText(context, context.getString(R.string.err_drive_not_installed), Toast.LENGTH_SHORT).show();
		                }		    			
		    		}
		    		else if(type == 5)
		    		{
		    			Log.v(TAG, "onReceive->open drive");
		                Intent skydriveIntent = context.getPackageManager().getLaunchIntentForPackage("com.microsoft.skydrive");
		                if(skydriveIntent != null)
		                {
		                    context.startActivity(skydriveIntent);
		                }
		                else
		                {
		                    Toast.makeText(context, context.getString(R.string.err_skydrive_not_installed), Toast.LENGTH_SHORT).show();
		                }
		    		}
		    		else if(type == 9)
		    		{
		    			Log.v(TAG, "onReceive->open drive");
		                Intent boxIntent = context.getPackageManager().getLaunchIntentForPackage("com.box.android");
		                if(boxIntent != null)
		                {
		                    context.startActivity(boxIntent);
		                }
		                else
		                {
		                    Toast.makeText(context, context.getString(R.string.err_box_not_installed), Toast.LENGTH_SHORT).show();
		                }		    			
		    		}
		    		break;
		    	}
        }
        else if(action.equals(ACTION_REFRESH))
        {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A refresh from RefreshTask has no widget id, so views are rebuilt for every live
            // instance. updateData then runs once with the id exactly as received, even
            // INVALID_APPWIDGET_ID, not once per widget, before the list or lists are told to
            // reload.
            Log.d(TAG, "onReceive->refresh: " + appWidgetId + " of " + String.valueOf(appWidgetIds.length)  + " storage widget");
            
            // Update the RamoteViews of the given widget, or of each live one when none is given
            for (int id : appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ? new int[] {appWidgetId} : appWidgetIds)
            {
                // Rebuilding first applies the current settings, such as refresh-button visibility
                // and pending intents, to the views.
                appWidgetManager.updateAppWidget(id, buildRemoteViews(context, id));
            }
            
           	// Performs actual data update
            updateData(context, appWidgetId);
            
            // Update the grid view data
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_storage);
            }
            else
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_storage);
            }
        }
        else if(action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        {
            // The system's own update broadcast names its targets in EXTRA_APPWIDGET_IDS, not in
            // this single-id extra, so for that broadcast the id is invalid and every live widget
            // gets a data update. super.onReceive below then sends the same intent to onUpdate,
            // which rebuilds the views.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.d(TAG, "onReceive->update: " + appWidgetId);

            // Performs the actual data update, of each live widget when none is given
            for (int id : appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ? new int[] {appWidgetId} : appWidgetIds)
            {
                // Each instance runs its own pass, so one broadcast can start a quota update per
                // widget and service.
                updateData(context, id);
            }
            
            // Refresh the views
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_storage);
            }
            else
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_storage);
            }
        }
        else if(action.equals(StorageWidget.ACTION_DROPBOX_COMPLETED))
        {
            // The Dropbox, Skydrive, Box and Drive completion broadcasts do no work of their own.
            // They only make the named widget's list reload, or every list when no id is given.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.d(TAG, "onReceive->dropbox: " + appWidgetId);
        
            // Refresh the views
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_storage);
            }
            else
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_storage);
            }        
        }
        else if(action.equals(ACTION_DROPBOX_UNAUTHENTICATED))
        {
            // Remove the data from preferences
        	WidgetSettings.clearKeys(context);
        }
        else if(action.equals(ACTION_SKYDRIVE_COMPLETED))
        {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.d(TAG, "onReceive->onedrive: " + appWidgetId);

            // Refresh the views
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_storage);
            }
            else
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_storage);
            }       
        }
        else if(action.equals(ACTION_BOX_COMPLETED))
        {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.d(TAG, "onReceive->box: " + appWidgetId);

            // Refresh the views
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_storage);
            }
            else
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_storage);
            }        
        }
        else if(action.equals(ACTION_DRIVE_COMPLETED))
        {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.d(TAG, "onReceive->drive: " + appWidgetId);

            // Refresh the views
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_storage);
            }
            else
            {
            	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_storage);
            }        
        }
        // This call must stay last and run for every action, because AppWidgetProvider dispatches
        // the system's update, deleted, enabled and options-changed broadcasts to the overridden
        // methods from here.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.i(TAG, "onUpdate->appWidgetIds.length = " + String.valueOf(appWidgetIds.length));
        
        // Update each widget whose settings could be loaded
        for (int appWidgetId : appWidgetIds)
        {
        	// Widgets whose settings fail to load are skipped and keep what they show. No network
        	// update starts here; for the same system broadcast, that happens in onReceive's
        	// update branch.
        	WidgetSettings settings = new WidgetSettings();
            boolean configured = settings.load(context, appWidgetId);
            if(configured)
            {
	            Log.i(TAG, "Updating widgetId " + String.valueOf(appWidgetId));
	            RemoteViews rv = buildRemoteViews(context, appWidgetId);
	            appWidgetManager.updateAppWidget(appWidgetId, rv);
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    //***************************************************************************
    // Methods
    //***************************************************************************
    private void updateData(Context context, int widgetId)
    {
		/* ************************************************************
		 * ************************************************************
		 * Step 1: Check if network is available
		 * ************************************************************
		 * ************************************************************/
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Starts the cloud quota updates chosen for widgetId. All of them are skipped when there
		// is no connected network, but the provider update at the end still runs.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that exists but is not connected counts as offline.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		
		if (isConnected)
		{
			/* *******************************************************
			 * *******************************************************
			 * Step 2: Dropbox Initialization using session
			 * *******************************************************
			 * *******************************************************/	            
			WidgetSettings settings = new WidgetSettings();
			// Dropbox needs both this widget's show flag and the app-wide stored keys; without
			// keys the session is null and nothing starts.
			if(settings.isShowDropbox(context, widgetId))
			{
				AndroidAuthSession dropboxSession = StorageWidget.createDropboxSession(context);
				if((dropboxSession != null))
				{
					DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(dropboxSession);
					
					// The static counter prevents a second Dropbox task from starting while one is
					// running; any nonzero value skips Dropbox for this call.
					if(DropboxUpdateTask.workerActive == 0)
					{
			            new DropboxUpdateTask(context, api, widgetId).execute();
					}
					else
					{
						// Do nothing
						Log.w(TAG, "updateData->Dropbox worker is currently active. Do nothing.");
					}
				}
			}
			
        	/* ***************************************************
        	 * ***************************************************
        	 * Step 3: Skydrive Initialization using session
        	 * ***************************************************
        	 * **************************************************/
            if(settings.isShowSkydrive(context, widgetId) == true)
            {            	
                try
                {
                	// The cast assumes the application is BetterStorageApplication. A failed cast
                	// or any exception in updateSkydrive is caught and logged, so the Box and
                	// Drive steps still run.
                	BetterStorageApplication application = (BetterStorageApplication) context.getApplicationContext();
                	application.updateSkydrive(widgetId);
                }
                catch(Exception e)
                {
                	Log.d(TAG, "updataData->context crash?: " + e.getMessage() );
                }
            }            
            /* ***************************************************
             * ***************************************************
             * Step 4: Box Initialization using session
             * ***************************************************
             * **************************************************/
	  		if(settings.isShowBox(context, widgetId) == true)
	  		{
		  		try
		  		{
		  			// The null and authentication checks below only log. BoxUpdateScheduler.run is called
		  			// whatever state boxClient is in.
		  			BoxAndroidClient boxClient = ((BetterStorageApplication)context.getApplicationContext()).getBoxClient();
		  			if(boxClient == null)
		  			{
		  				// The stored Box key only changes which message is logged here.
		  				String authData = WidgetSettings.getBoxKey(context);
		  				if(authData != null)
		  				{
		  					Log.d(TAG, "BoxClient is null, but authData exist");
		  				}
		  				else
		  				{
		  					Log.d(TAG, "BoxClient is null, and account is not linked.");
		  				}
		  			}
		  			else
		  			{
		  				if(boxClient.isAuthenticated() == false)
		  				{
		  					Log.d(TAG, "BoxClient is not authenticated");
		  				}
		  				else
		  				{
		  					Log.d(TAG, "BoxClient is valid");
		  				}
		  			}
		  			// The client is passed as is, even when it is null or unauthenticated. Any
		  			// exception from here or from getBoxClient is logged, so Drive still gets its
		  			// turn.
		  			BoxUpdateScheduler.run(context, boxClient, widgetId);
		  		}
				catch(Exception e)
				{
					Log.d(TAG, "updataData->box context crash?: " + e.getMessage() );
				}
			} 	  			
  			  			
	  		/*************************************************************
  			 * ************************************************************
  			 * Step 5: Drive (one of the type multiple accounts)
  			 * ************************************************************
  			 * ***********************************************************/	
	  		String driveAccounts = settings.getShowDriveString(context, widgetId);
	  		// The setting is a comma-separated account list. For example, "acct1,,acct2" splits
	  		// into three parts and the empty middle part is skipped; only accounts that
	  		// WidgetSettings marks as linked get a request.
	  		if(driveAccounts.isEmpty() == false)
	  		{
	  			String [] accounts = driveAccounts.split(",");
	  			for(String account : accounts)
	  			{
	  				if(account.isEmpty() == false)
	  				{
	  					if(WidgetSettings.isDriveLinked(context, account) == true)
	  					{
	  						
	  						try
	  				        {
	  							
	  			  				// Each account gets its own credential with the read-only Drive
	  			  				// metadata scope and its own Drive client. A failure while
	  			  				// building or running one is caught, so the remaining accounts are
	  			  				// still tried.
	  			  				GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), Arrays.asList("https://www.googleapis.com/auth/drive.metadata.readonly"));
	  			                credential.setSelectedAccountName(account);
	  							
	  							Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
	  									.setApplicationName(context.getString(R.string.app_name))
	  									.build();
	  					        	  					        		             
	  					        // The application context, the widget id and the account go with
	  					        // the request, and QueryType.TYPE_WIDGET selects the widget query.
	  					        DriveQuotaTask.run(context.getApplicationContext(), widgetId, account, drive, QueryType.TYPE_WIDGET);
	  				        }
	  				        catch(Exception ex)
	  				        {
	  				        	Log.d(TAG, "updataData->drive crash?: " + ex.getMessage() );
	  				        }
	  					}

	  				}
	  			}
	  		}
		}
		else
		{
			Log.d(TAG, "Network is not connected. Cloud refresh skipped");
		}

		// Refresh the view
        final ContentResolver cr = context.getContentResolver();
        // Row 0 of StorageDataProvider.CONTENT_URI is updated with no values or selection, whether
        // or not the network step ran; a failure is only logged.
        Uri content = ContentUris.withAppendedId(StorageDataProvider.CONTENT_URI, 0);
        try
        {
        	cr.update(content, null, null, null);
        }
        catch(Exception e)
        {
        	Log.d(TAG, "Update exception: " + StorageDataProvider.CONTENT_URI.toString() +" ("+ e.getMessage() + ")");
        }
    }
}
