package com.minomex.storagewidget;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.minomex.skydrive.SkydriveQuotaTask;

class LoginAuthListener implements LiveAuthListener
{
    final WidgetConfigure configure;

    LoginAuthListener(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState)
    {
        // Any status other than CONNECTED shows a toast with the status and leaves the logged-in
        // state untouched, unlike onAuthError, which clears it. The button is enabled again.
        if( status != LiveStatus.CONNECTED )
        {
            this.configure.showToast(this.configure.getResources().getString(R.string.err_live_fail_connect_status) + status + ".");
            this.configure.setLiveLoggedIn(this.configure.liveLinked);

            return;
        }

        // The quota task is started only after a connected login.
        this.configure.setLiveSession(session);
        this.configure.setLiveLoggedIn(true);

        // obtain quota information on auth too
        new SkydriveQuotaTask(this.configure, this.configure.app.getConnectClient(), this.configure.appWidgetId).execute();
    }

    @Override
    public void onAuthError(LiveAuthException error, Object userState)
    {
        this.configure.setLiveLoggedIn(false);
        this.configure.showToast(error.getMessage());
    }
}
