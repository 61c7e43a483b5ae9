/*
 * Handles OK in the custom-name dialog. The entered text becomes the configure screen's custom
 * text, decides whether the show-custom checkbox can be used, and is stored for the widget at
 * once.
 */
package com.minomex.storagewidget;

import android.content.DialogInterface;
import android.widget.EditText;

import com.minomex.util.WidgetSettings;

class CustomNameOkListener implements DialogInterface.OnClickListener
{
    final WidgetConfigure configure;
    final EditText nameField;

    CustomNameOkListener(WidgetConfigure configure, EditText nameField)
    {
        this.configure = configure;
        this.nameField = nameField;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        this.configure.customText = this.nameField.getText().toString();

        // An empty entry disables and unchecks the checkbox, so an empty custom value cannot stay
        // selected; a non-empty one only enables it and keeps its checked state.
        if( this.configure.customText.isEmpty() )
        {
            this.configure.showCustomCheck.setEnabled(false);
            this.configure.showCustomCheck.setChecked(false);
        }
        else
        {
            this.configure.showCustomCheck.setEnabled(true);
        }

        // Stored even when the entry is empty.
        WidgetSettings.storeCustomStorage(this.configure, this.configure.appWidgetId, this.configure.customText);
    }
}
