/*
 * Opens HelpDetailActivity for a tapped help topic, passing the tapped row's text as topicTitle
 * and its list position as topicId.
 */
package com.minomex.storagewidget;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class HelpTopicItemClickListener implements AdapterView.OnItemClickListener
{
	final HelpTopicActivity activity;
	
	HelpTopicItemClickListener(HelpTopicActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?>  parent, View view, int position, long id)
	{
		// The row view itself must be a TextView, or this cast throws ClassCastException.
		TextView titleText = (TextView)view;
		String title = titleText.getText().toString();
		
		Intent detailIntent = new Intent(this.activity.getApplicationContext(), HelpDetailActivity.class);
		detailIntent.putExtra("topicTitle", title);
		detailIntent.putExtra("topicId", position);
		this.activity.startActivity(detailIntent);
	}	
}
