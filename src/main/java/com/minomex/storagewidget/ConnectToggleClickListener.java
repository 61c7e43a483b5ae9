/*
 * Toggles the Box link. The button is disabled and shows a wait text; then a linked account is
 * logged out, or else Box authorization starts.
 */
package com.minomex.storagewidget;

import android.view.View;

class ConnectToggleClickListener implements View.OnClickListener
{
    final WidgetConfigure configure;

    ConnectToggleClickListener(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onClick(View v)
    {
        // Disabling first stops repeat taps while the request runs.
        this.configure.boxButton.setEnabled(false);
        this.configure.boxButton.setText(R.string.text_wait);

        if( this.configure.boxLinked )
        {
            this.configure.boxLogOut();
            return;
        }

        this.configure.startBoxAuth();
    }
}
