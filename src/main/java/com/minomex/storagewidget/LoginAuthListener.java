package com.minomex.storagewidget;

import com.a.a.aj;
import com.a.a.ak;
import com.a.a.at;
import com.a.a.bb;
import com.minomex.skydrive.SkydriveQuotaTask;

class LoginAuthListener implements ak
{
    final WidgetConfigure configure;

    LoginAuthListener(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onAuthComplete(bb status, at session, Object userState)
    {
        // Any status other than CONNECTED shows a toast with the status and leaves the logged-in
        // state untouched, unlike onAuthError, which clears it.
        if( status != bb.CONNECTED )
        {
            this.configure.showToast(this.configure.getResources().getString(R.string.err_live_fail_connect_status) + status + ".");

            return;
        }

        // The quota task is started only after a connected login.
        this.configure.setLiveSession(session);
        this.configure.setLiveLoggedIn(true);

        // obtain quota information on auth too
        new SkydriveQuotaTask(this.configure, this.configure.app.getConnectClient(), this.configure.appWidgetId).execute();
    }

    @Override
    public void onAuthError(aj error, Object userState)
    {
        this.configure.setLiveLoggedIn(false);
        this.configure.showToast(error.getMessage());
    }
}
