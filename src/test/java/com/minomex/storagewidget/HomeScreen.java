package com.minomex.storagewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helper playing the home screen: places widgets, opens their configure screen, shows rows. */
final class HomeScreen {
    private HomeScreen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets what the device's df prints (read by stubs/bin/df). */
    static void setDf(String output) throws IOException {
        try (FileWriter w = new FileWriter(System.getProperty("stub.df"))) {
            w.write(output);
        }
    }

    /** Places a widget as a home screen does and returns its id. */
    static int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(StorageWidget.class, R.layout.main_widget);
    }

    static ActivityController<WidgetConfigure> configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigure.class, intent).setup();
    }

    /** Runs the main looper and background tasks until both are quiet. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows the widget's list shows: name, extra text, usage text. */
    static List<String[]> rows(int widgetId) {
        RemoteViewsService.RemoteViewsFactory factory = factory(widgetId);
        List<String[]> rows = new ArrayList<String[]>();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app(), new FrameLayout(app()));
            rows.add(new String[] { text(row, R.id.text_name), text(row, R.id.text_path), text(row, R.id.text_percentage) });
        }
        factory.onDestroy();
        return rows;
    }

    /** The first row with this name, or null. */
    static String[] row(int widgetId, String name) {
        for (String[] row : rows(widgetId)) {
            if (row[0].equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** Sends the widget its refresh, as its refresh button does, and waits for the fetches. */
    static void refresh(int widgetId) throws InterruptedException {
        app().sendBroadcast(new Intent(app(), StorageWidget.class).setAction(StorageWidget.ACTION_REFRESH)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        settle();
    }

    static RemoteViewsService.RemoteViewsFactory factory(int widgetId) {
        Intent intent = new Intent(app(), StorageListRemoteService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(StorageListRemoteService.class).onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
