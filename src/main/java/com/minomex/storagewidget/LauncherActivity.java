package com.minomex.storagewidget;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's launcher screen: tells how to add the widget, and closes with its button.
 */
public class LauncherActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		findViewById(R.id.button_ok).setOnClickListener(new LauncherCloseClickListener(this));
	}
}
