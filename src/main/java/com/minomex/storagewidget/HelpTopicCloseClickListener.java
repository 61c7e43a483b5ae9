/*
 * Closes the HelpTopicActivity it was built with whenever the view it listens to is clicked.
 */
package com.minomex.storagewidget;

import android.view.View;

class HelpTopicCloseClickListener implements View.OnClickListener
{
	final HelpTopicActivity activity;
	
	HelpTopicCloseClickListener(HelpTopicActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View  v)
	{
		this.activity.finish();
	}
}
