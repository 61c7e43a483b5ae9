/*
 * Runs the app's OneDrive support under Robolectric against a local CloudServer that serves one
 * account line, which account() builds from a total and a used byte count. The server is static
 * and shared across the class: startServer and stopServer bracket it, and restartServer swaps in
 * new usage so that a later refresh reads different numbers. The first test runs in a fixed order:
 * it links on the configure screen, saves a widget that shows the OneDrive row, refreshes with and
 * without the application's connect client, and then unlinks. The second test links by hand with a
 * token that differs from the account's and checks the error toast.
 */
package com.minomex.storagewidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.minomex.util.StorageNode;
import com.minomex.util.WidgetSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

/** OneDrive login, quota and name, OneDrive row, refresh with and without a session, logout. */
@RunWith(AppTestRunner.class)
public class OneDriveTest {
    /**
     * One gibibyte as a long, so products such as 8 * GB stay in long arithmetic and cannot
     * overflow int.
     */
    private static final long GB = 1L << 30;
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.start(account(8 * GB, 2 * GB));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String account(long total, long used) {
        // The fields are tab-separated: service, token, display name, total and used. The token is
        // LiveAuthClient.STAND_IN_TOKEN, the one its login hands out. For 8 GB total and 2 GB
        // used, the widget is expected to show 6 GB free.
        return "onedrive\t" + LiveAuthClient.STAND_IN_TOKEN + "\tBo Example\t" + total + "\t" + used + "\n";
    }

    private static BetterStorageApplication app() {
        return (BetterStorageApplication) HomeScreen.app();
    }

    @Test
    public void loginShowRefreshAndLogout() throws Exception {
        // The df output has only its header, so no local mount rows are fed in.
        HomeScreen.setDf("Filesystem Size Used Free Blksize\n");
        int id = HomeScreen.placeWidget();
        ActivityController<WidgetConfigure> configure = HomeScreen.configure(id);
        Button login = configure.get().findViewById(R.id.button_skydrive_auth);
        login.performClick();
        // Runs posted work so the button label and the stored settings reflect the finished login.
        HomeScreen.settle();
        assertEquals("Unlink", login.getText().toString());
        assertTrue(WidgetSettings.isSkydriveLinked(app()));
        assertNotNull(app().getConnectClient());
        StorageNode stored = WidgetSettings.loadSkydriveInfo(app());
        assertEquals("Bo Example", stored.getPath());
        assertEquals(8 * GB, stored.getSize());
        // Free is total minus used: 8 GB − 2 GB = 6 GB.
        assertEquals(6 * GB, stored.getFree());

        // Show OneDrive, extra text = path, usage text = free amount.
        ((CheckBox) configure.get().findViewById(R.id.checkbox_show_skydrive)).setChecked(true);
        ((Spinner) configure.get().findViewById(R.id.spinner_extra)).setSelection(1);
        ((Spinner) configure.get().findViewById(R.id.spinner_utilization)).setSelection(1);
        // Spinner selection callbacks are posted, so they must run before Save reads the choices.
        HomeScreen.settle();
        configure.get().findViewById(R.id.button_save).performClick();
        HomeScreen.settle();
        // The row's columns are name, extra text (here the path) and usage text (here free).
        assertArrayEquals(new String[] { "OneDrive", "Bo Example", "6 GB" }, HomeScreen.row(id, "OneDrive"));

        // Refresh with the application's client.
        restartServer(8 * GB, 3 * GB);
        HomeScreen.refresh(id);
        // After the restart 3 GB is used, so free drops to 8 − 3 = 5 GB; this shows the refresh
        // asked the server again instead of reusing the stored info.
        assertArrayEquals(new String[] { "OneDrive", "Bo Example", "5 GB" }, HomeScreen.row(id, "OneDrive"));

        // Refresh without a client: the session is re-established first.
        app().setConnectClient(null);
        restartServer(8 * GB, 4 * GB);
        HomeScreen.refresh(id);
        // This is non-null only because the refresh set a new client, and the 8 − 4 = 4 GB below
        // shows that this client reached the restarted server.
        assertNotNull(app().getConnectClient());
        assertArrayEquals(new String[] { "OneDrive", "Bo Example", "4 GB" }, HomeScreen.row(id, "OneDrive"));

        // The next configure screen starts linked; its button logs out and unlinks.
        ActivityController<WidgetConfigure> again = HomeScreen.configure(id);
        // A fresh configure screen reads the linked state from settings, so its button starts as
        // Unlink.
        Button logout = again.get().findViewById(R.id.button_skydrive_auth);
        assertEquals("Unlink", logout.getText().toString());
        logout.performClick();
        HomeScreen.settle();
        assertEquals("Link", logout.getText().toString());
        assertFalse(WidgetSettings.isSkydriveLinked(app()));
        assertNull(app().getConnectClient());
        // Once OneDrive is unlinked the row is gone, even though the saved widget still has its
        // OneDrive checkbox set.
        assertNull(HomeScreen.row(id, "OneDrive"));
    }

    @Test
    public void serverErrorShowsCodeAndMessage() throws Exception {
        HomeScreen.setDf("Filesystem Size Used Free Blksize\n");
        WidgetSettings.storeSkydriveKey(app(), true);
        // Links without the login flow, using a token unlike the one in the server's account line,
        // so the widget's query fails.
        app().setConnectClient(new LiveConnectClient(new LiveConnectSession("unknown-token")));
        int id = HomeScreen.placeWidget();
        ActivityController<WidgetConfigure> configure = HomeScreen.configure(id);
        ((CheckBox) configure.get().findViewById(R.id.checkbox_show_skydrive)).setChecked(true);
        // Save refreshes the widget, which queries OneDrive with the application's client.
        configure.get().findViewById(R.id.button_save).performClick();
        HomeScreen.settle();
        // The toast joins the server's error code and message as "code: message".
        assertEquals("request_token_invalid: The access token isn't valid.", ShadowToast.getTextOfLatestToast());
    }

    private static void restartServer(long total, long used) throws Exception {
        server.stop();
        // Reassigns the static field so that stopServer at the end of the class stops the newest
        // instance.
        server = CloudServer.start(account(total, used));
    }
}
