/*
 * On click, opens the configure activity's managed dialog with id 10.
 */
package com.minomex.storagewidget;

import android.view.View;

class ShowDialogClickListener implements View.OnClickListener
{
    final WidgetConfigure configure;

    ShowDialogClickListener(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onClick(View v)
    {
        // The id must match a dialog the activity creates for it.
        this.configure.showDialog(10);
    }
}
