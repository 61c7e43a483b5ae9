/*
 * Receives the text color picker's result and paints the chosen color onto the swatch view that
 * opened it; cancelling leaves the swatch unchanged.
 */
package com.minomex.storagewidget;

import android.view.View;

import yuku.ambilwarna.AmbilWarnaDialog;

class TextColorPickerCallback implements AmbilWarnaDialog.OnAmbilWarnaListener
{
    final View view;
    final TextColorClickListener parent;

    TextColorPickerCallback(TextColorClickListener parent, View v)
    {
        this.parent = parent;
        this.view = v;
    }

    @Override
    public void onOk(AmbilWarnaDialog dialog, int color)
    {
        // The swatch's background now holds the pick, which the next click reads back as the
        // starting color.
        this.view.setBackgroundColor(color);
    }

    @Override
    public void onCancel(AmbilWarnaDialog dialog)
    {

    }
}
