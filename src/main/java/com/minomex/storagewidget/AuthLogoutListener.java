/*
 * Handles the result of a Live sign-out for the configure screen. An error is shown as a toast
 * with its message, and completion drops the application's stored session and connect client.
 */
package com.minomex.storagewidget;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

class AuthLogoutListener implements LiveAuthListener
{
    final WidgetConfigure configure;

    AuthLogoutListener(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onAuthError(LiveAuthException authError, Object userState)
    {
        // On error the stored session and client are left as they were.
        this.configure.showToast(authError.getMessage());
    }

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState)
    {
        // clear the stored session and client whatever the logout status
        this.configure.app.setSession(null);
        this.configure.app.setConnectClient(null);
    }
}
