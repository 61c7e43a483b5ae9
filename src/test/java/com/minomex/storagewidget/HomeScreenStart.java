/*
 * Runs the README start sequence end to end and prints each step instead of asserting: it opens
 * and closes the launcher, sets df output and StatFs figures for four mounts, places a widget,
 * saves its configure screen with default settings and prints the rows the widget then shows.
 */
package com.minomex.storagewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The README's start: opens the launcher screen, places a widget, saves its configure screen and
 * prints the rows the widget shows. Device figures (df, StatFs) are given here as a device would.
 */
@RunWith(AppTestRunner.class)
public class HomeScreenStart {

    @Test
    public void start() throws Exception {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        System.out.println("Launcher screen: " + HomeScreen.text(launcher.get().findViewById(android.R.id.content), R.id.text_help_message));
        launcher.get().findViewById(R.id.button_ok).performClick();
        System.out.println("Launcher closed: " + launcher.get().isFinishing());

        // The external storage path comes from the environment, so the df line and StatFs entry
        // use it rather than a fixed path.
        String sd = Environment.getExternalStorageDirectory().getPath();
        HomeScreen.setDf("Filesystem Size Used Free Blksize\n/system 1G 800M 200M 4096\n/data 8G 3G 5G 4096\n/cache 512M 12M 500M 4096\n" + sd + " 16G 4G 12G 4096\n");
        // registerStats takes a path, its block count, then free and available blocks.
        ShadowStatFs.registerStats("/system", 262144, 51200, 51200);
        ShadowStatFs.registerStats("/data", 2097152, 1310720, 1310720);
        ShadowStatFs.registerStats("/cache", 131072, 128000, 128000);
        ShadowStatFs.registerStats(sd, 4194304, 3145728, 3145728);

        int widgetId = HomeScreen.placeWidget();
        ActivityController<WidgetConfigure> configure = HomeScreen.configure(widgetId);
        System.out.println("Configure screen open for widget " + widgetId);
        configure.get().findViewById(R.id.button_save).performClick();
        // Save's refresh runs in the background; settle waits before the rows are read.
        HomeScreen.settle();
        System.out.println("Saved: " + (shadowOf(configure.get()).getResultCode() == Activity.RESULT_OK));
        for (String[] row : HomeScreen.rows(widgetId)) {
            System.out.println("Row: " + row[0] + " | " + row[1] + " | " + row[2]);
        }
    }
}
