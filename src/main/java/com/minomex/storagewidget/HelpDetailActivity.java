/*
 * Shows one help topic. It loads a banner ad, wires the OK button to a close listener, prints the
 * app's version name and code, and chooses the help text from the integer extra topicId. The
 * values 0 to 7 each select one string resource. Any other value, including the -1 used when the
 * extra is missing, leaves the message view with its layout text.
 */
package com.minomex.storagewidget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HelpDetailActivity extends Activity {
	/**
	 * Final int fields initialized with literals are constant variables, which is what lets them
	 * serve as case labels in the switch below.
	 */
	private final int topicAddWidget = 0;
	private final int topicChangeSetting = 1;
	private final int topicResize = 2;
	private final int topicShowLocal = 3;
	private final int topicShowCustom = 4;
	private final int topicShowCloud = 5;
	private final int topicMisc = 6;
	private final int topicCredit = 7;
	private final int topicNone = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		// Load banner ad
		AdView mAdView = (AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		final TextView version = (TextView)findViewById(R.id.text_version);
		final Button buttonOk = (Button)findViewById(R.id.button_ok);
		
		buttonOk.setOnClickListener(new HelpDetailCloseClickListener(this));

		try {
			// Flag 0 requests basic package info. The checked NameNotFoundException must be
			// handled, and if it is thrown the version line stays unset.
			final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// For example, versionName 2.1 and versionCode 21 give the str_version text followed
			// by "2.1 (21)".
			version.setText(getResources().getString(R.string.str_version) +
					info.versionName+ " ("+info.versionCode+")");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		final TextView helpMessage = (TextView) findViewById(R.id.text_help_message);
		Intent intent = getIntent();
		// topicNone is the fallback when the extra is absent; it matches no case, so the default
		// branch leaves the text unchanged.
		int topicId = intent.getIntExtra("topicId", topicNone);
		switch (topicId) {
		case topicAddWidget:
			helpMessage.setText(R.string.help_add_widget);
			break;
		case topicChangeSetting:
			helpMessage.setText(R.string.help_change_setting);
			break;
		case topicResize:
			helpMessage.setText(R.string.help_resize);
			break;
		case topicShowLocal:
			helpMessage.setText(R.string.help_show_local);
			break;
		case topicShowCustom:
			helpMessage.setText(R.string.help_show_custom);
			break;
		case topicShowCloud:
			helpMessage.setText(R.string.help_show_cloud);
			break;
		case topicMisc:
			helpMessage.setText(R.string.help_misc);
			break;
		case topicCredit:
			helpMessage.setText(R.string.help_credit);
			break;
		default:
			break;
		}
	}
}
