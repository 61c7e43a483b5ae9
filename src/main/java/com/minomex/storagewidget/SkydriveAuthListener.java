/*
 * Handles the result of a Live sign-in made for one widget. On a connected status it stores the
 * session and a new LiveConnectClient on the application and starts a SkydriveQuotaTask for that
 * widget id; on any other status or an auth error it shows a toast.
 */
package com.minomex.storagewidget;

import android.content.Context;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.minomex.skydrive.SkydriveQuotaTask;

class SkydriveAuthListener implements LiveAuthListener
{
	final BetterStorageApplication application;
	private Context appContext;
	private int widgetId;
	
	public SkydriveAuthListener(BetterStorageApplication application, Context context, int id)
	{
        this.application = application;
        this.appContext = context.getApplicationContext();
        this.widgetId = id;
	}

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState)
    {
        if (status == LiveStatus.CONNECTED)
        {
            assert(session != null);
            // Both are kept on the application object, so they outlive this listener and can be
            // reused.
            this.application.session = session;
            this.application.connectClient = new LiveConnectClient(session);

            // The quota task gets the widget id given at construction, so its result belongs to
            // that widget.
            SkydriveQuotaTask request  = new SkydriveQuotaTask(appContext, application.connectClient, this.widgetId);         
            request.execute();
        }
        else
        {
            // Any status other than CONNECTED falls through to this generic connection-failure
            // message.
            application.showToast(application.getResources().getString(R.string.err_live_fail_connect));
        }
    }
    
    @Override
    public void onAuthError(LiveAuthException exception, Object userState)
    {
    	// The exception's own message is appended directly to the localized error text.
    	application.showToast(application.getResources().getString(R.string.err_skydrive_fail_update) + exception.getMessage());
    }
}
