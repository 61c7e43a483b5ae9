/*
 * Toggles the Live link from one button. The button is disabled and shows a wait text. A linked
 * session is then logged out; otherwise a login starts with the app's scope list, and a
 * LoginAuthListener handles its result.
 */
package com.minomex.storagewidget;

import android.view.View;

import com.minomex.skydrive.SkydriveScopes;

import java.util.Arrays;
import java.util.List;

class LoginClickListener implements View.OnClickListener
{
    final WidgetConfigure configure;

    LoginClickListener(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onClick(View v)
    {
        this.configure.liveButton.setEnabled(false);
        this.configure.liveButton.setText(R.string.text_wait);

        if( this.configure.liveLinked )
        {
            this.configure.liveLogOut();
            return;
        }

        /* live scopes to request */
        List<String> scopes = Arrays.asList(SkydriveScopes.SCOPES);
        this.configure.liveAuthClient.login(this.configure, scopes, new LoginAuthListener(this.configure));
    }
}
