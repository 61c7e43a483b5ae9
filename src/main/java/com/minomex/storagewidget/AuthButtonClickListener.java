/*
 * Toggles the Dropbox link from one button. The button is disabled and shows a wait text first;
 * then a linked account is logged out, or else session authentication starts with the configure
 * activity as context.
 */
package com.minomex.storagewidget;

import android.view.View;

class AuthButtonClickListener implements View.OnClickListener
{
    final WidgetConfigure configure;

    AuthButtonClickListener(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onClick(View v)
    {
        this.configure.dropboxButton.setEnabled(false);
        this.configure.dropboxButton.setText(R.string.text_wait);

        if( this.configure.dropboxLinked )
        {
            this.configure.dropboxLogOut();
            return;
        }

        this.configure.dropboxApi.getSession().startAuthentication(this.configure);
    }
}
