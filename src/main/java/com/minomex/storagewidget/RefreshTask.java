/*
 * A TimerTask that broadcasts StorageWidget.ACTION_REFRESH on each run, with no widget id, so
 * StorageWidget rebuilds and refreshes every live widget instance.
 */
package com.minomex.storagewidget;

import android.content.Context;
import android.content.Intent;

import java.util.TimerTask;

class RefreshTask extends TimerTask 
{
    final StorageEventReceiver receiver;
	private Context appContext;	

    public RefreshTask(StorageEventReceiver receiver, Context context)
    {
       this.receiver = receiver;
       // Only the application context is kept, not the context passed in.
       this.appContext = context.getApplicationContext();
    }

    @Override
    public void run() 
    {
    	// Ask the widget to refresh itself
    	if(this.appContext != null)
    	{
			Intent intent = new Intent(appContext, StorageWidget.class);
			intent.setAction(StorageWidget.ACTION_REFRESH);
			appContext.sendBroadcast(intent);
    	}
    }
}
