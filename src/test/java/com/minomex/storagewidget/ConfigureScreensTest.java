/*
 * Drives the widget configure screen and its help, support and launcher screens under Robolectric,
 * checking what they load, show, store and send. Most tests place a widget through HomeScreen,
 * open its configure activity, act on its views and dialogs, then compare the screen or storage
 * with expected values. Two helpers, controls and stored, render the screen and the saved
 * WidgetSettings in one shared format, so a single expected string checks both sides of a save.
 * The dialog helpers act on the latest AlertDialog, so each must run right after the click that
 * opens its dialog.
 */
package com.minomex.storagewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.minomex.util.WidgetSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ConfigureScreensTest {
    /**
     * Checkbox ids in the order controls writes their 1/0 digits; stored lists the WidgetSettings
     * flags in the same order, so reordering one array without the other breaks every comparison.
     */
    private static final int[] CHECKS = { R.id.checkbox_show_cache, R.id.checkbox_show_int_system,
            R.id.checkbox_show_int_data, R.id.checkbox_show_int_sd, R.id.checkbox_show_ext,
            R.id.checkbox_show_custom, R.id.checkbox_show_dropbox, R.id.checkbox_show_skydrive,
            R.id.checkbox_show_box, R.id.checkbox_show_icon, R.id.checkbox_show_utilization,
            R.id.checkbox_show_extra, R.id.checkbox_show_name, R.id.checkbox_show_refresh,
            R.id.checkbox_use_compact, R.id.checkbox_force_text_singleline };
    /**
     * Spinner ids in the order their positions follow the checkbox digits; the picks array in the
     * first test is indexed by this order.
     */
    private static final int[] SPINNERS = { R.id.spinner_icon_style, R.id.spinner_utilization,
            R.id.spinner_extra, R.id.spinner_progressbar_theme };

    @Test
    public void configureLoadsStoredSettingsAndSaveStoresTheControls() throws Exception {
        int id = HomeScreen.placeWidget();
        WidgetSettings s = new WidgetSettings();
        // Fields not set here keep their defaults, which the expected string below shows as
        // skydrive 0, utilization 1, extra 1 and compact 0.
        s.showCache = true; s.showInt = true; s.showIntData = false; s.showIntSd = true; s.showExt = false;
        s.showCustom = true; s.customStorage = "Docs:/docs"; s.showDropbox = true; s.showBox = true;
        s.showIcon = false; s.showName = false; s.showRefresh = true; s.forceSingleLine = true;
        s.iconMapId = 2; s.utilType = 5; s.extraType = 1; s.themeId = 4;
        s.headerTextColor = 0xFF112233; s.bgColor = 0xFF445566; s.bgAlpha = 60;
        s.store(HomeScreen.app(), id);

        WidgetConfigure a = HomeScreen.configure(id).get();
        assertEquals("1101011010110101 2 5 1 4 FF112233 FF445566 60", controls(a));
        assertEquals(alphaLabel(60), text(a, R.id.text_bg_alpa_select));

        // These three clicks flip digits 1, 5 and 15, turning 1101011010110101 into the
        // 0101111010110111 expected below.
        a.findViewById(R.id.checkbox_show_cache).performClick();
        a.findViewById(R.id.checkbox_show_ext).performClick();
        a.findViewById(R.id.checkbox_use_compact).performClick();
        int[] picks = { 1, 3, 2, 0 };
        for (int i = 0; i < SPINNERS.length; i++) {
            ((Spinner) a.findViewById(SPINNERS[i])).setSelection(picks[i]);
        }
        // Hex text without alpha comes back opaque: #ABCDEF is read back as FFABCDEF.
        pickColour(a, R.id.button_text_color, "#ABCDEF");
        pickColour(a, R.id.button_bg_color, "#102030");
        ((SeekBar) a.findViewById(R.id.seekbar_bg_alpha)).setProgress(35);
        // The label follows the seekbar as it moves, not only when settings load.
        assertEquals(alphaLabel(35), text(a, R.id.text_bg_alpa_select));
        String shown = "0101111010110111 1 3 2 0 FFABCDEF FF102030 35";
        assertEquals(shown, controls(a));

        // Save stores the controls, finishes with RESULT_OK and the widget id, and broadcasts a
        // refresh for that id; each is checked below.
        a.findViewById(R.id.button_save).performClick();
        assertEquals(shown, stored(id));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(refreshSent(id));
    }

    @Test
    public void backSavesCancelStoresNothingAndNoIdCloses() {
        int id = HomeScreen.placeWidget();
        WidgetConfigure a = HomeScreen.configure(id).get();
        a.findViewById(R.id.checkbox_show_cache).performClick();
        // Back acts like Save: the flipped cache box is stored and the widget is refreshed.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(refreshSent(id));
        WidgetSettings s = new WidgetSettings();
        assertTrue(s.load(HomeScreen.app(), id));
        // True only because the single click flipped an unchecked default.
        assertTrue(s.showCache);

        int other = HomeScreen.placeWidget();
        WidgetConfigure b = HomeScreen.configure(other).get();
        b.findViewById(R.id.checkbox_show_cache).performClick();
        b.findViewById(R.id.button_cancel).performClick();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        // load returns false when nothing was ever stored for this id, so Cancel wrote no settings
        // at all.
        assertFalse(new WidgetSettings().load(HomeScreen.app(), other));

        Intent noId = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        // Without EXTRA_APPWIDGET_ID the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(WidgetConfigure.class, noId).setup().get().isFinishing());
    }

    @Test
    public void customStorageDialogListsNamedFoldersAndEmptyTextClearsTheBox() throws Exception {
        // df lists no mounts here; the custom paths get their figures from the ShadowStatFs
        // entries below.
        HomeScreen.setDf("Filesystem Size Used Free Blksize\n");
        ShadowStatFs.registerStats("/music", 1000, 250, 250);
        ShadowStatFs.registerStats("/photos", 2000, 1000, 1000);
        int id = HomeScreen.placeWidget();
        WidgetConfigure a = HomeScreen.configure(id).get();
        CheckBox custom = (CheckBox) a.findViewById(R.id.checkbox_show_custom);
        // The custom box stays disabled until some custom storage is set.
        assertFalse(custom.isEnabled());

        // The dialog's view is a single EditText taking comma-separated Name:path pairs.
        AlertDialog d = customDialog(a);
        ((EditText) shadowOf(d).getView()).setText("Music:/music,Photos:/photos");
        clickOk(d);
        assertTrue(custom.isEnabled());
        custom.performClick();
        a.findViewById(R.id.button_save).performClick();
        // Save's refresh runs in the background; settle waits for it before the rows are read.
        HomeScreen.settle();
        List<String> names = new ArrayList<String>();
        for (String[] row : HomeScreen.rows(id)) {
            names.add(row[0]);
        }
        assertTrue(names.toString(), names.contains("Music") && names.contains("Photos"));

        WidgetConfigure b = HomeScreen.configure(id).get();
        custom = (CheckBox) b.findViewById(R.id.checkbox_show_custom);
        assertTrue(custom.isEnabled() && custom.isChecked());
        d = customDialog(b);
        EditText text = (EditText) shadowOf(d).getView();
        // Reopening fills the dialog with the stored string unchanged.
        assertEquals("Music:/music,Photos:/photos", text.getText().toString());
        text.setText("");
        // Confirming empty text disables and unchecks the box and stores an empty string at once,
        // with no Save click.
        clickOk(d);
        assertFalse(custom.isEnabled() || custom.isChecked());
        WidgetSettings s = new WidgetSettings();
        s.load(HomeScreen.app(), id);
        assertEquals("", s.customStorage);
    }

    @Test
    public void helpListsTopicsAndATopicShowsItsTextAndVersion() {
        WidgetConfigure a = HomeScreen.configure(HomeScreen.placeWidget()).get();
        // The Help menu item opens the topic list; its intent is read from the activity's started
        // intents.
        shadowOf(a).clickMenuItem(R.id.help);
        Intent topics = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpTopicActivity.class.getName(), topics.getComponent().getClassName());
        HelpTopicActivity list = Robolectric.buildActivity(HelpTopicActivity.class, topics).setup().get();
        assertEquals(8, list.getListView().getCount());

        // Item views must exist before performItemClick can click position 4.
        shadowOf(list.getListView()).populateItems();
        shadowOf(list.getListView()).performItemClick(4);
        // The detail launch is recorded on the application rather than on the list activity, so it
        // is read from there.
        Intent topic = shadowOf(HomeScreen.app()).getNextStartedActivity();
        assertEquals(HelpDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(4, topic.getIntExtra("topicId", -1));
        HelpDetailActivity detail = Robolectric.buildActivity(HelpDetailActivity.class, topic).setup().get();
        // Topic 4 shows the custom storage help text.
        assertEquals(a.getString(R.string.help_show_custom), text(detail, R.id.text_help_message));
        assertEquals("Version 1.0 (1)", text(detail, R.id.text_version));

        // Each screen's OK button finishes that screen.
        detail.findViewById(R.id.button_ok).performClick();
        assertTrue(detail.isFinishing());
        list.findViewById(R.id.button_ok).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void supportMailHoldsDeviceVersionDfAndEnvironment() throws Exception {
        // This df text is copied verbatim into the mail body, as checked further down.
        HomeScreen.setDf("Filesystem Size Used Free Blksize\n/data 8G 3G 5G 4096\n");
        WidgetConfigure a = HomeScreen.configure(HomeScreen.placeWidget()).get();
        // Support sends ACTION_SENDTO wrapped in a chooser; supportMail unwraps it.
        Intent mail = supportMail(a);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("[Storage Widget] - Support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Device info:\n"));
        // The device line ends with the Android release, followed by the app version name on its
        // own line.
        assertTrue(body, body.contains(" - Android " + Build.VERSION.RELEASE + "\nStorage Widget Version 1.0\n"));
        assertTrue(body, body.contains("df output:\nFilesystem Size Used Free Blksize\n/data 8G 3G 5G 4096\n"));
        assertTrue(body, body.contains("Environment:\nEnvironment external storage:\n"));
    }

    @Test
    public void deviceLineNamesTheMakerOnce() throws Exception {
        HomeScreen.setDf("Filesystem Size Used Free Blksize\n");
        WidgetConfigure a = HomeScreen.configure(HomeScreen.placeWidget()).get();
        // Build values are set after the screen opens, so the mail reads them when Support is
        // clicked.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme One");
        // Maker acme with model acme One yields Acme One, the maker named once.
        assertTrue(supportMail(a).getStringExtra(Intent.EXTRA_TEXT).startsWith("Device info:\nAcme One - Android"));
        // A model without the maker gets it in front: acme with X1 yields Acme X1.
        ShadowBuild.setModel("X1");
        assertTrue(supportMail(a).getStringExtra(Intent.EXTRA_TEXT).startsWith("Device info:\nAcme X1 - Android"));
    }

    @Test
    public void launcherOpensAndItsButtonClosesIt() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher shows the add-widget help text.
        assertEquals(a.getString(R.string.help_add_widget), text(a, R.id.text_help_message));
        a.findViewById(R.id.button_ok).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void outOfRangeStoredValuesLoadClampedAndOldColourIdIsConverted() {
        int id = HomeScreen.placeWidget();
        // Writes raw keys, each suffixed with the widget id, past WidgetSettings, so loading meets
        // values outside what the spinners can hold.
        prefs().edit()
                .putInt("ICON_MAP_ID" + id, 3).putInt("UTIL_TYPE" + id, 6).putInt("EXTRA_TYPE" + id, -1)
                .putInt("THEME_ID" + id, 6).putInt("HEADER_TEXT_COLOR_ID" + id, 3).commit();
        WidgetConfigure a = HomeScreen.configure(id).get();
        // Icon 3, utilization 6 and extra -1 load as 0, theme 6 as 1, and the old colour index 3
        // becomes FF3399FF; background and transparency keep FFFFFFFF and 80.
        assertTrue(controls(a), controls(a).endsWith(" 0 0 0 1 FF3399FF FFFFFFFF 80"));

        a.findViewById(R.id.button_save).performClick();
        // Saving removes the old index key while storage holds the converted colour.
        assertFalse(prefs().contains("HEADER_TEXT_COLOR_ID" + id));
        assertTrue(stored(id), stored(id).endsWith(" 0 0 0 1 FF3399FF FFFFFFFF 80"));

        // An index past the palette falls back to its first colour.
        prefs().edit().putInt("HEADER_TEXT_COLOR_ID" + id, 9).commit();
        WidgetSettings s = new WidgetSettings();
        s.load(HomeScreen.app(), id);
        assertEquals(WidgetSettings.textColorOptions.get(0).intValue(), s.headerTextColor);
    }

    /** Checkboxes as 1/0, spinner positions, text and background colours, transparency. */
    private static String controls(Activity a) {
        // Idles the main looper first so work posted by the last action has run before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        for (int id : CHECKS) {
            out.append(((CheckBox) a.findViewById(id)).isChecked() ? '1' : '0');
        }
        for (int id : SPINNERS) {
            out.append(' ').append(((Spinner) a.findViewById(id)).getSelectedItemPosition());
        }
        // Colours print as eight uppercase hex digits including alpha, the same format stored
        // uses.
        return out + String.format(" %08X %08X %d", colour(a, R.id.button_text_color), colour(a, R.id.button_bg_color),
                ((SeekBar) a.findViewById(R.id.seekbar_bg_alpha)).getProgress());
    }

    private static String stored(int id) {
        WidgetSettings s = new WidgetSettings();
        s.load(HomeScreen.app(), id);
        // Same order as CHECKS; keep the two in step.
        boolean[] checks = { s.showCache, s.showInt, s.showIntData, s.showIntSd, s.showExt, s.showCustom, s.showDropbox,
                s.showSkydrive, s.showBox, s.showIcon, s.showUtil, s.showExtra, s.showName, s.showRefresh, s.useCompact,
                s.forceSingleLine };
        StringBuilder out = new StringBuilder();
        for (boolean c : checks) {
            out.append(c ? '1' : '0');
        }
        // These fields are compared with spinner positions, so each stored value must equal its
        // spinner's position.
        return out + String.format(" %d %d %d %d %08X %08X %d", s.iconMapId, s.utilType, s.extraType, s.themeId,
                s.headerTextColor, s.bgColor, s.bgAlpha);
    }

    private static SharedPreferences prefs() {
        // The preference file all widgets share; keys carry the widget id as a suffix, as the
        // clamping test writes them.
        return HomeScreen.app().getSharedPreferences("StorageWidgetPrefs", Context.MODE_PRIVATE);
    }

    private static String text(Activity a, int id) {
        return HomeScreen.text(a.getWindow().getDecorView(), id);
    }

    private static int colour(Activity a, int buttonId) {
        // Relies on the colour buttons having a ColorDrawable background; any other drawable
        // throws ClassCastException.
        return ((ColorDrawable) a.findViewById(buttonId).getBackground()).getColor();
    }

    private static String alphaLabel(int percent) {
        // For 35 this gives the label text followed by ": 35%".
        return HomeScreen.app().getString(R.string.text_select_bg_alpha) + ": " + percent + "%";
    }

    /** Opens the colour picker of a button, types the colour and presses OK. */
    private static void pickColour(Activity a, int buttonId, String colour) {
        a.findViewById(buttonId).performClick();
        // Takes the most recent dialog, so it must follow the click that opened it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(colour);
        clickOk(d);
    }

    private static void clickOk(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after OK so the dialog's effects on the screen are visible to the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog customDialog(WidgetConfigure a) {
        a.findViewById(R.id.button_set_custom).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks menu Support and returns the mail intent the chooser wraps. */
    private static Intent supportMail(WidgetConfigure a) {
        shadowOf(a).clickMenuItem(R.id.support);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped mail intent travels as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static boolean refreshSent(int id) {
        // Scans every broadcast the application has sent, so an earlier refresh for the same id
        // also counts; the -1 default keeps a missing id extra from matching.
        for (Intent i : shadowOf(HomeScreen.app()).getBroadcastIntents()) {
            if (StorageWidget.ACTION_REFRESH.equals(i.getAction())
                    && i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == id) {
                return true;
            }
        }
        return false;
    }
}
