/*
 * Opens a color picker seeded with the clicked view's current background color, and passes the
 * view to the callback so the chosen color lands on that same view.
 */
package com.minomex.storagewidget;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import yuku.ambilwarna.AmbilWarnaDialog;

class BackgroundColorClickListener implements View.OnClickListener
{
    final WidgetConfigure configure;

    BackgroundColorClickListener(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onClick(View v)
    {
        // The cast needs the view's background to be a ColorDrawable, or it throws.
        int color = ((ColorDrawable) v.getBackground()).getColor();

        AmbilWarnaDialog dialog = new AmbilWarnaDialog(v.getContext(), color, new BackgroundColorPickerCallback(this, v));

        dialog.show();
    }
}
