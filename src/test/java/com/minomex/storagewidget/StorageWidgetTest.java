/*
 * Checks the storage widget end to end under Robolectric. setUp supplies chosen df output through
 * HomeScreen.setDf and StatFs figures for each path; a widget is then placed and saved through
 * WidgetConfigure, and its rows are read back from the widget's RemoteViews factory. Each test
 * changes one input, such as settings, df lines, StatFs stats, accounts, broadcasts or the content
 * provider. It then checks the rows, started activities, toasts or provider notifications that
 * follow. Clicks on rows go through the same fill-in intent path the home screen uses, so click
 * handling is tested as the launcher would drive it.
 */
package com.minomex.storagewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;

import com.minomex.util.WidgetSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The widget lists the device's storage. */
@RunWith(AppTestRunner.class)
public class StorageWidgetTest {
    private static final String HEAD = "Filesystem Size Used Free Blksize\n";
    /**
     * Three df lines in HEAD's format of name, size, used, free and block size.
     */
    private static final String PARTS = "/system 1G 800M 200M 4096\n/data 10G 7G 3G 4096\n/cache 512M 12M 500M 4096\n";
    private final Application app = HomeScreen.app();
    private String sd;

    @Before
    public void setUp() throws Exception {
        // Taken from Robolectric's Environment so that the df line and the StatFs stats below use
        // the same card path.
        sd = Environment.getExternalStorageDirectory().getPath();
        HomeScreen.setDf(HEAD + PARTS + sd + " 16G 4G 12G 4096\n");
        // Blocks of 4096: /data 10 GB with 2.5 GB free, the card 16 GB with 12 GB free.
        ShadowStatFs.registerStats("/data", 2621440, 655360, 655360);
        ShadowStatFs.registerStats(sd, 4194304, 3145728, 3145728);
        // 8388608 × 4096 bytes is 32 GB total, with 2097152 × 4096 = 8 GB free, matching the
        // /storage/sdcard1 df line that later tests add.
        ShadowStatFs.registerStats("/storage/sdcard1", 8388608, 2097152, 2097152);
    }

    /** Opens the configure screen, clicks the given controls and saves. */
    private void configure(int id, int... clicks) throws Exception {
        // Each call opens a new screen on the saved settings, and performClick toggles a checkbox,
        // so clicking an id in two calls restores its first state.
        WidgetConfigure c = HomeScreen.configure(id).get();
        for (int view : clicks) {
            c.findViewById(view).performClick();
        }
        c.findViewById(R.id.button_save).performClick();
        HomeScreen.settle();
    }

    private int placeAndSave() throws Exception {
        int id = HomeScreen.placeWidget();
        configure(id);
        return id;
    }

    private List<String> names(int id) {
        return HomeScreen.rows(id).stream().map(row -> row[0]).collect(Collectors.toList());
    }

    private View row(int id, int position) {
        // Applies the row's RemoteViews with no parent, giving a standalone view to inspect.
        return HomeScreen.factory(id).getViewAt(position).apply(app, null);
    }

    private WidgetSettings settings(int id) {
        WidgetSettings s = new WidgetSettings();
        s.load(app, id);
        return s;
    }

    /** Taps a view of a row in a list holding the widget's click template, as the home screen does. */
    private void tap(int id, int position, int viewId) throws Exception {
        RemoteViews rv = HomeScreen.factory(id).getViewAt(position);
        // Fill-in click intents only take effect on views applied as a collection child, so the
        // flag must be set before apply.
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        final View item = rv.apply(app, null);
        // addViewInLayout is protected, hence the anonymous subclass; -1 and -2 are MATCH_PARENT
        // and WRAP_CONTENT. The fill-in click looks for an AdapterView parent to find the
        // template.
        ListView list = new ListView(app) { { addViewInLayout(item, 0, new AbsListView.LayoutParams(-1, -2)); } };
        // Copies the real list's tag, which is where RemoteViews keeps the pending intent
        // template, so the fill-in intent merges with the widget's own template.
        list.setTag(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.list_storage).getTag());
        item.findViewById(viewId).performClick();
        HomeScreen.settle();
    }

    @Test
    public void savedWidgetListsRowsAsSettingsChoose() throws Exception {
        int id = HomeScreen.placeWidget();
        WidgetConfigure c = HomeScreen.configure(id).get();
        // Metro icons, used % (amount), free, contrast bar.
        ((Spinner) c.findViewById(R.id.spinner_icon_style)).setSelection(1);
        ((Spinner) c.findViewById(R.id.spinner_utilization)).setSelection(5);
        ((Spinner) c.findViewById(R.id.spinner_extra)).setSelection(2);
        ((Spinner) c.findViewById(R.id.spinner_progressbar_theme)).setSelection(4);
        // Spinner selections are delivered through the main looper, so it is idled before Save
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        c.findViewById(R.id.button_save).performClick();
        HomeScreen.settle();

        List<String[]> rows = HomeScreen.rows(id);
        assertEquals(2, rows.size());
        // Data has 2.5 GB free of 10 GB by StatFs, so 7.5 GB, or 75%, is used.
        assertEquals(Arrays.asList("Data", "2.5 GB", "75% (7.5 GB)"), Arrays.asList(rows.get(0)));
        // The SD card has 12 GB free of 16 GB, so 4 GB, or 25%, is used.
        assertEquals(Arrays.asList("SD Card", "12 GB", "25% (4 GB)"), Arrays.asList(rows.get(1)));
        View row = row(id, 0);
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.progressbar_storage_contrast);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar's progress holds the used percentage.
        assertEquals(75, bar.getProgress());
        // Only the chosen theme's bar is visible; the gradient one is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.progressbar_storage_gradient).getVisibility());
        ImageView icon = (ImageView) row.findViewById(R.id.button_storage_icon);
        assertEquals(R.drawable.metro_android_32, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void checkboxesChooseListedKinds() throws Exception {
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        // Adds a second card at /storage/sdcard1 to the default df lines.
        HomeScreen.setDf(HEAD + PARTS + sd + " 16G 4G 12G 4096\n/storage/sdcard1 32G 24G 8G 4096\n");
        int id = HomeScreen.placeWidget();
        // Custom storage is a name:path pair, and it is only listed once show_custom is switched
        // on below.
        WidgetSettings.storeCustomStorage(app, id, "Photos:/data/media");
        configure(id, R.id.checkbox_show_cache, R.id.checkbox_show_int_system, R.id.checkbox_show_int_data,
                R.id.checkbox_show_int_sd, R.id.checkbox_show_custom);
        assertEquals(Arrays.asList("System", "Cache", "SD Card", "Photos"), names(id));

        // The same five ids toggle those boxes back, and show_ext is switched on as well.
        configure(id, R.id.checkbox_show_cache, R.id.checkbox_show_int_system, R.id.checkbox_show_int_data,
                R.id.checkbox_show_int_sd, R.id.checkbox_show_ext, R.id.checkbox_show_custom);
        assertEquals(Arrays.asList("Data", "Internal SD"), names(id));
    }

    @Test
    public void rowClicksDoWhatTheirPartSays() throws Exception {
        int id = placeAndSave();
        WidgetSettings.storeDropboxInfo(app, "me", 2L << 30, 1L << 30);
        WidgetSettings s = settings(id);
        s.showDropbox = true;
        // Stored directly, without the configure screen, so the next read of the factory includes
        // the Dropbox row.
        s.store(app, id);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());

        // Usage text refreshes the data only while the refresh button is hidden.
        int notified = resolver.getNotifiedUris().size();
        tap(id, 0, R.id.text_percentage);
        // The usage tap gives exactly one notification while the refresh button is hidden.
        assertEquals(notified + 1, resolver.getNotifiedUris().size());
        s.showRefresh = true;
        s.store(app, id);
        tap(id, 0, R.id.text_percentage);
        // The count is unchanged from after the first tap.
        assertEquals(notified + 1, resolver.getNotifiedUris().size());

        for (int view : new int[] { R.id.text_name, R.id.progressbar_storage_holo }) {
            tap(id, 0, view);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(WidgetConfigure.class.getName(), started.getComponent().getClassName());
            // The default of -1 makes a missing widget id fail the check.
            assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }

        // Extra text cycles size -> path -> free -> size.
        for (String extra : new String[] { "/data", "2.5 GB", "10 GB" }) {
            tap(id, 0, R.id.text_path);
            assertEquals(extra, HomeScreen.rows(id).get(0)[1]);
        }

        // Dropbox is the third row, after Data and SD Card.
        assertEquals("Dropbox", HomeScreen.rows(id).get(2)[0]);
        tap(id, 2, R.id.button_storage_icon);
        // No package offers a Dropbox launcher activity yet, so the tap only shows a toast.
        assertEquals("Dropbox app is not installed", ShadowToast.getTextOfLatestToast());
        ComponentName dropbox = new ComponentName("com.dropbox.android", "com.dropbox.android.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the Dropbox main activity with a MAIN/LAUNCHER filter so the next tap finds it
        // and starts it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dropbox);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dropbox, launcher);
        tap(id, 2, R.id.button_storage_icon);
        assertEquals(dropbox, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void failedQueryAfterOneThatWorkedListsNothing() throws Exception {
        // Keeps the factory of a widget that listed Data and SD Card.
        RemoteViewsService.RemoteViewsFactory factory = HomeScreen.factory(placeAndSave());
        assertEquals(2, factory.getCount());
        // Replaces the provider behind the app's authority with one whose query throws.
        ShadowContentResolver.registerProviderInternal(StorageDataProvider.CONTENT_URI.getAuthority(), new StorageDataProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                throw new IllegalStateException("provider failed");
            }
        });
        factory.onDataSetChanged();
        // The two earlier rows are not kept when the reload fails.
        assertEquals(0, factory.getCount());
    }

    @Test
    public void narrowWidgetUsesCompactRows() throws Exception {
        int id = placeAndSave();
        // 99 and 100 dp straddle the threshold: widths below 100 use the small row layout.
        for (int width : new int[] { 99, 100 }) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
            // Sends the options-changed broadcast a launcher sends on resize, addressed to
            // StorageWidget.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, StorageWidget.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
            HomeScreen.settle();
            int layout = HomeScreen.factory(id).getViewAt(0).getLayoutId();
            assertEquals(width < 100 ? R.layout.icon_data_sm : R.layout.icon_data, layout);
        }
    }

    @Test
    public void deletedWidgetLosesItsSettings() throws Exception {
        int kept = placeAndSave();
        int id = placeAndSave();
        WidgetSettings.storeCustomStorage(app, id, "Photos:/data/media");
        // Adds Drive state for the widget to be deleted, so the cleanup has to remove it too.
        new WidgetSettings().storeDriveState(app, id, "a@example.com", true);
        new WidgetSettings().storeDriveStateString(app, id, "a@example.com,");
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, StorageWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        HomeScreen.settle();
        // load returns false once nothing is stored for the id.
        assertFalse(new WidgetSettings().load(app, id));
        // Checks every preference key by suffix, treating any key that ends in the id's digits as
        // belonging to the deleted widget.
        for (String key : app.getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE).getAll().keySet()) {
            assertFalse(key, key.endsWith(String.valueOf(id)));
        }
        // The other widget's settings survive the deletion.
        assertTrue(new WidgetSettings().load(app, kept));
    }

    /** How often the widgets' list data was reloaded, as a refresh does at its end. */
    private long reloads() {
        // Counts only notifications on the list data URI and ignores all others.
        return shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .filter(n -> StorageDataProvider.CONTENT_URI.equals(n.uri)).count();
    }

    @Test
    public void cardEventsRefreshWidgets() throws Exception {
        placeAndSave();
        // Two widgets are placed, yet each event below is expected to cause only one reload.
        placeAndSave();
        // Robolectric registers manifest receivers by action only, so the file: intents go to onReceive;
        // the main looper then delivers the receiver's refresh, which carries no widget id.
        Uri card = Uri.parse("file:///storage/extSdCard");
        for (String action : new String[] { Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_REMOVED }) {
            long before = reloads();
            new StorageEventReceiver().onReceive(app, new Intent(action, card));
            shadowOf(Looper.getMainLooper()).idle();
            // The action name labels a failure.
            assertEquals(action, before + 1, reloads());
        }
        long before = reloads();
        new StorageEventReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_UNMOUNTED, card));
        shadowOf(Looper.getMainLooper()).idle();
        // An unmount reloads nothing at once, because its refresh is scheduled on a
        // java.util.Timer.
        assertEquals(before, reloads());
        Thread.sleep(2500); // java.util.Timer runs on real time
        shadowOf(Looper.getMainLooper()).idle();
        // After the wait, the timer's refresh has reached the main looper and reloads once.
        assertEquals(before + 1, reloads());
    }

    @Test
    public void dfRowsKeepStorageMountsUnderTheirMountPoint() throws Exception {
        // Mixes the short format with a format of 1K-blocks, used, available, use% and mount
        // point, where the mount point comes last.
        HomeScreen.setDf(HEAD + "/proc 0K 0K 0K 4096\n/dev 487M 32K 487M 4096\n/sys 0K 0K 0K 4096\n/mnt/asec 487M 0K 487M 4096\n"
                + "tmpfs 498720 0 498720 0% /mnt/obb\ntmpfs 498720 0 498720 0% /mnt\n/mnt/sdcard/.android_secure 0K 0K 0K 4096\n"
                + "/dev/block/mmcblk0p9 1048576 838860 209716 80% /system\n/dev/block/dm-0 5127240 4893300 217556 96% /\n"
                + "/dev/block/mmcblk0p12 10485760 7864320 2621440 75% /data\n/mnt/secure/asec 16G 4G 12G 4096\n"
                + "/dev/block/vold/179:33 32G 24G 8G 32768 /storage/sdcard1\n" + sd + " 16G 4G 12G 4096\n");
        int id = HomeScreen.placeWidget();
        // Turns on System and Cache, but this df has no /cache line, so no Cache row appears.
        configure(id, R.id.checkbox_show_cache, R.id.checkbox_show_int_system);
        // Named and typed by the mount point; tmpfs and other system mounts are gone.
        assertEquals(Arrays.asList("System", "Data", "SD Card", "SD Card"), names(id));
        // The third row is /storage/sdcard1, whose df size is 32G.
        assertEquals("32 GB", HomeScreen.rows(id).get(2)[1]);
    }

    @Test
    public void driveRowOnlyForTheNamedAccount() throws Exception {
        int id = placeAndSave();
        for (String account : new String[] { "a@example.com", "b@example.com" }) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
            // Account a gets 15 GB total and b gets 100 GB, so the size shows whose row is listed.
            WidgetSettings.storeDriveInfo(app, account, account, account.startsWith("a") ? 15L << 30 : 100L << 30, 5L << 30);
        }
        WidgetSettings.storeDropboxInfo(app, "me", 2L << 30, 1L << 30);
        // A comma-terminated list of the chosen account names, stored for this widget.
        new WidgetSettings().storeDriveStateString(app, id, "b@example.com,");
        // Dropbox is not chosen; of the two Drive accounts only b is.
        assertEquals(Arrays.asList("Data", "SD Card", "Drive"), names(id));
        // 100 GB is b's total, so the Drive row belongs to b.
        assertEquals("100 GB", HomeScreen.rows(id).get(2)[1]);
    }

    @Test
    public void usageTextKindsAndBarValue() throws Exception {
        int id = placeAndSave();
        // The index is utilType: free %, free amount, both, then used %, used amount, both, for
        // /data's 2.5 GB free of 10 GB.
        String[] usage = { "25%", "2.5 GB", "25% (2.5 GB)", "75%", "7.5 GB", "75% (7.5 GB)" };
        WidgetSettings s = settings(id);
        for (int kind = 0; kind < usage.length; kind++) {
            s.utilType = kind;
            // Storing the settings is enough for the next read of the rows to use the new kind.
            s.store(app, id);
            assertEquals(usage[kind], HomeScreen.rows(id).get(0)[2]);
        }
        // 25.6% free: the bar shows the used part, truncated to 74.
        ShadowStatFs.registerStats("/data", 1000, 256, 256);
        ProgressBar bar = (ProgressBar) row(id, 0).findViewById(R.id.progressbar_storage_holo);
        assertEquals(74, bar.getProgress());
    }
}
