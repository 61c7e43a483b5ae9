/*
 * Links or unlinks one Google Drive account from its row's button. The button first shows a wait
 * text and is disabled. If the account is already linked, it is unlinked and the row is reset to
 * logged out. Otherwise an OAuth2 credential for read-only Drive metadata is built for that
 * account, and an activity-type quota query starts through a Drive service made by the configure
 * screen.
 */
package com.minomex.storagewidget;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.minomex.quota.DriveQuotaTask;
import com.minomex.quota.QueryType;
import com.minomex.util.WidgetSettings;

import java.util.Arrays;

class DriveLinkClickListener implements View.OnClickListener
{
    final WidgetConfigure configure;
    /**
     * The row's button and checkbox, which are reset when linking is undone or fails.
     */
    private Button button;
    private CheckBox checkBox;
    private String accountName;

    public DriveLinkClickListener(WidgetConfigure configure, String accountName, Button button, CheckBox checkBox)
    {
        this.configure = configure;
        this.button = button;
        this.checkBox = checkBox;
        this.accountName = accountName;
    }

    @Override
    public void onClick(View v)
    {
        Log.v(WidgetConfigure.TAG, "Button=" + this.button.getId() + ", checkbox=" + this.checkBox.getId() + ", view=" + v.getId());

        this.button.setText(R.string.text_wait);
        this.button.setEnabled(false);

        // Linked state comes from the saved settings for this account, not from the button.
        if( WidgetSettings.isDriveLinked(this.configure, this.accountName) )
        {
            this.configure.unlinkDrive(this.accountName);
            this.configure.setDriveLoggedIn(false, this.button, this.checkBox);
            return;
        }
        else
        {
            Log.v(WidgetConfigure.TAG, "Starting auth process for " + this.accountName + ", " + this.configure.appWidgetId);
        }

        try
        {
            // Requests only read access to file metadata.
            String DRIVE_ACTIVITY_SCOPE = "https://www.googleapis.com/auth/drive.metadata.readonly";

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this.configure.getApplicationContext(), Arrays.asList(DRIVE_ACTIVITY_SCOPE));

            // Without a selected account name the credential has no account to request tokens for.
            credential.setSelectedAccountName(this.accountName);

            DriveQuotaTask.run(this.configure, this.configure.appWidgetId, this.accountName, this.configure.createDriveService(credential), QueryType.TYPE_ACTIVITY);
        }
        catch( Exception e )
        {
            // Any failure while setting up or starting the quota request unlinks the account
            // again and resets the button and checkbox, so linking can be retried.
            this.configure.unlinkDrive(this.accountName);
            this.configure.setDriveLoggedIn(false, this.button, this.checkBox);
            Log.v(WidgetConfigure.TAG, "Drive link onClick ex " + e.getMessage());
        }
    }
}
