/*
 * When run, shows the Google Play services error dialog for the stored error code over the
 * configure activity.
 */
package com.minomex.storagewidget;

import com.google.android.gms.common.GooglePlayServicesUtil;

class PlayServicesErrorRunnable implements Runnable
{
    final WidgetConfigure configure;
    final int errorCode;

    PlayServicesErrorRunnable(WidgetConfigure configure, int errorCode)
    {
        this.configure = configure;
        this.errorCode = errorCode;
    }

    @Override
    public void run()
    {
        // Request code 0 identifies the dialog's result to the activity.
        GooglePlayServicesUtil.getErrorDialog(errorCode, this.configure, 0).show();
    }
}
