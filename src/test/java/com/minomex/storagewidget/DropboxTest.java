/*
 * Tests Dropbox linking, quota display and unlinking on the configure screen against a local
 * CloudServer that knows one account by the token AndroidAuthSession.STAND_IN_TOKEN. Linking
 * begins on the button click and completes when the activity resumes, storing keys and quota;
 * Save, the widget's refresh broadcast and the system update each fetch quota again for the
 * Dropbox row. The server is restarted with new figures to show which path fetched them, and a
 * stored token it does not know makes the refresh clear the keys.
 */
package com.minomex.storagewidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.dropbox.client2.android.AndroidAuthSession;
import com.minomex.util.StorageNode;
import com.minomex.util.WidgetSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

/** Dropbox link, quota on link and on refresh, Dropbox row, unlink, expired session. */
@RunWith(AppTestRunner.class)
public class DropboxTest {
    private static final long GB = 1L << 30;
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // 2 GB total and 0.5 GB used, so 1.5 GB free.
        server = CloudServer.start(account(2 * GB, GB / 2));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String account(long total, long used) {
        // Tab-separated: service, token, account name, total bytes, used bytes.
        return "dropbox\t" + AndroidAuthSession.STAND_IN_TOKEN + "\tAnn Example\t" + total + "\t" + used + "\n";
    }

    @Test
    public void linkShowRefreshAndUnlink() throws Exception {
        HomeScreen.setDf("Filesystem Size Used Free Blksize\n");
        int id = HomeScreen.placeWidget();
        ActivityController<WidgetConfigure> configure = HomeScreen.configure(id);
        Button link = configure.get().findViewById(R.id.button_auth);
        assertEquals("Link", link.getText().toString());

        // Sign-in starts on the click and is finished when the screen resumes.
        link.performClick();
        // Pausing and resuming plays the return from sign-in.
        configure.pause().resume();
        HomeScreen.settle();
        assertEquals(AndroidAuthSession.STAND_IN_TOKEN, WidgetSettings.getKeys(HomeScreen.app())[0]);
        assertEquals("Unlink", link.getText().toString());
        StorageNode stored = WidgetSettings.loadDropboxInfo(HomeScreen.app());
        assertEquals("Ann Example", stored.getPath());
        assertEquals(2 * GB, stored.getSize());
        // Free is 2 GB minus 0.5 GB.
        assertEquals(2 * GB - GB / 2, stored.getFree());

        // Show Dropbox, extra text = path, usage text = free amount.
        ((CheckBox) configure.get().findViewById(R.id.checkbox_show_dropbox)).setChecked(true);
        ((Spinner) configure.get().findViewById(R.id.spinner_extra)).setSelection(1);
        ((Spinner) configure.get().findViewById(R.id.spinner_utilization)).setSelection(1);
        HomeScreen.settle();
        configure.get().findViewById(R.id.button_save).performClick();
        HomeScreen.settle();
        // Utilization position 1 prints the free amount: 1.5 GB.
        assertArrayEquals(new String[] { "Dropbox", "Ann Example", "1.5 GB" }, HomeScreen.row(id, "Dropbox"));

        // The server's figures change; a widget refresh fetches them again.
        server.stop();
        server = CloudServer.start(account(5 * GB, GB));
        // 5 GB minus 1 GB gives the 4 GB free shown.
        HomeScreen.refresh(id);
        assertArrayEquals(new String[] { "Dropbox", "Ann Example", "4 GB" }, HomeScreen.row(id, "Dropbox"));

        // The system's periodic update names its widgets in the plural ids extra; it fetches too.
        server.stop();
        server = CloudServer.start(account(5 * GB, 2 * GB));
        HomeScreen.app().sendBroadcast(new Intent(HomeScreen.app(), StorageWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        HomeScreen.settle();
        // 5 GB minus 2 GB gives 3 GB free after ACTION_APPWIDGET_UPDATE with EXTRA_APPWIDGET_IDS.
        assertArrayEquals(new String[] { "Dropbox", "Ann Example", "3 GB" }, HomeScreen.row(id, "Dropbox"));

        // The next configure screen starts linked from the stored keys; its button unlinks.
        ActivityController<WidgetConfigure> again = HomeScreen.configure(id);
        Button unlink = again.get().findViewById(R.id.button_auth);
        assertEquals("Unlink", unlink.getText().toString());
        unlink.performClick();
        // Unlink takes effect immediately and clears both keys and stored quota.
        assertEquals("Link", unlink.getText().toString());
        assertNull(WidgetSettings.getKeys(HomeScreen.app()));
        assertNull(WidgetSettings.loadDropboxInfo(HomeScreen.app()));
    }

    @Test
    public void unknownTokenShowsToastAndClearsKeys() throws Exception {
        HomeScreen.setDf("Filesystem Size Used Free Blksize\n");
        // A token the server does not know.
        WidgetSettings.storeKeys(HomeScreen.app(), "expired-token", "expired-secret");
        int id = HomeScreen.placeWidget();
        ActivityController<WidgetConfigure> configure = HomeScreen.configure(id);
        ((CheckBox) configure.get().findViewById(R.id.checkbox_show_dropbox)).setChecked(true);
        // Save refreshes the widget, which queries Dropbox with the stored token.
        configure.get().findViewById(R.id.button_save).performClick();
        HomeScreen.settle();
        assertEquals("Dropbox session expired.\nPlease link the account again.", ShadowToast.getTextOfLatestToast());
        // The refusal also clears the stored keys.
        assertNull(WidgetSettings.getKeys(HomeScreen.app()));
    }
}
