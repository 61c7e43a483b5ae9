/*
 * Shows the background-alpha seek bar's position in the configure screen's label as it moves;
 * touch start and stop do nothing.
 */
package com.minomex.storagewidget;

import android.widget.SeekBar;

class AlphaSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final WidgetConfigure configure;

    AlphaSeekBarListener(WidgetConfigure configure)
    {
        this.configure = configure;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The label is the prompt string, a colon, then the raw progress and a percent sign, e.g.
        // progress 40 gives "...: 40%".
        this.configure.bgAlphaText.setText(configure.getResources().getString(R.string.text_select_bg_alpha) + ": " + progress + "%");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
}
