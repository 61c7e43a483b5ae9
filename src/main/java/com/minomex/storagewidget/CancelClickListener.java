/*
 * Closes the configure activity without saving, logging the id of the widget it was configuring.
 */
package com.minomex.storagewidget;

import android.util.Log;
import android.view.View;

class CancelClickListener implements View.OnClickListener
{
    final WidgetConfigure configure;
    final int widgetId;

    CancelClickListener(WidgetConfigure configure, int id)
    {
        this.configure = configure;
        this.widgetId = id;
    }

    @Override
    public void onClick(View v)
    {
        Log.d(WidgetConfigure.TAG, "Widget config canceled. WidgetId=" + this.widgetId);

        // Unlike the save path, no settings are stored and the widget is not notified.
        this.configure.finish();
    }
}
