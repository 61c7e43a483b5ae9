/*
 * Completes configuration. Settings are saved, the widget is told to update, the widget id is
 * logged and the activity closes.
 */
package com.minomex.storagewidget;

import android.util.Log;
import android.view.View;

class SaveClickListener implements View.OnClickListener
{
    final WidgetConfigure configure;
    final int widgetId;

    SaveClickListener(WidgetConfigure configure, int id)
    {
        this.configure = configure;
        this.widgetId = id;
    }

    @Override
    public void onClick(View v)
    {
        // Saving comes before the update notice so the refreshed widget reads the new settings.
        this.configure.saveSettings();

        this.configure.notifyWidgetUpdated();

        Log.d(WidgetConfigure.TAG, "Widget config saved. WidgetId=" + this.widgetId);

        this.configure.finish();
    }
}
