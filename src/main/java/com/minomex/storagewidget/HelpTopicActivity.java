/*
 * Lists the help topics from the help_topic string array in a ListActivity, together with a banner
 * ad, the app's version line and an OK button tied to a close listener. HelpTopicItemClickListener
 * handles taps on list rows.
 */
package com.minomex.storagewidget;

import android.app.ListActivity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HelpTopicActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_topic);
		
		// Load banner ad
		AdView mAdView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		final TextView version = (TextView)findViewById(R.id.text_version);
		final Button buttonOk = (Button)findViewById(R.id.button_ok);
		
		buttonOk.setOnClickListener(new HelpTopicCloseClickListener(this));

		try {
			// Flag 0 requests basic package info; if the lookup throws, the version text is simply
			// not set.
			final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version.setText(getResources().getString(R.string.str_version) +
					info.versionName+ " ("+info.versionCode+")");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Get resource array
		String[] topicArray = getResources().getStringArray(R.array.help_topic);
		// simple_list_item_1 shows each array string as one text row, in array order, so a row's
		// position equals its index in topicArray.
		setListAdapter(new ArrayAdapter<>(
				this, 
				android.R.layout.simple_list_item_1, 
				topicArray
		));
		
		ListView lv = getListView();
		lv.setOnItemClickListener(new HelpTopicItemClickListener(this));
	}
}
