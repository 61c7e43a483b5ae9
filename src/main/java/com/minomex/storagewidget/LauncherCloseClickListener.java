/*
 * Closes the LauncherActivity it was built with whenever the view it listens to is clicked.
 */
package com.minomex.storagewidget;

import android.view.View;

class LauncherCloseClickListener implements View.OnClickListener
{
	final LauncherActivity activity;
	
	LauncherCloseClickListener(LauncherActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View  v)
	{
		this.activity.finish();
	}
}
