package com.minomex.storagewidget;

import com.a.a.aj;
import com.a.a.ak;
import com.a.a.at;
import com.a.a.bb;

class AuthLogoutListener implements ak
{
    final WidgetConfigure configure;

    AuthLogoutListener(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onAuthError(aj authError, Object userState)
    {
        // An error only shows a toast; the stored session and client are left in place.
        this.configure.showToast(authError.getMessage());
    }

    @Override
    public void onAuthComplete(bb status, at session, Object userState)
    {
        // clear the stored session and client whatever the logout status
        this.configure.app.setSession(null);
        this.configure.app.setConnectClient(null);
    }
}
