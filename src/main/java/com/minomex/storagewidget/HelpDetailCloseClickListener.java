/*
 * Closes the HelpDetailActivity it was built with whenever the view it listens to is clicked.
 */
package com.minomex.storagewidget;

import android.view.View;

class HelpDetailCloseClickListener implements View.OnClickListener
{
	final HelpDetailActivity activity;
	
	HelpDetailCloseClickListener(HelpDetailActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View  v)
	{
		this.activity.finish();
	}
}
