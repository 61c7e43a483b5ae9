/*
 * Receives the background color picker's result and paints the chosen color onto the view that
 * opened it; cancelling leaves the view unchanged.
 */
package com.minomex.storagewidget;

import android.view.View;

import yuku.ambilwarna.AmbilWarnaDialog;

class BackgroundColorPickerCallback implements AmbilWarnaDialog.OnAmbilWarnaListener
{
    final View view;
    final BackgroundColorClickListener parent;

    BackgroundColorPickerCallback(BackgroundColorClickListener parent, View v)
    {
        this.parent = parent;
        this.view = v;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color)
    {
        // The view's background now holds the pick, which the next click reads back as the
        // picker's starting color.
        this.view.setBackgroundColor(color);
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog)
    {

    }
}
