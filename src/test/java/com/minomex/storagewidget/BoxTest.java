/*
 * Drives a Box sign-in through the configure screen under AppTestRunner. The click starts
 * OAuthActivity for a result, and the test hands that result back by hand. A CloudServer serving
 * account lines is started once and shared by both tests. The first test replaces it partway, so
 * stopServer stops whichever server is current.
 */
package com.minomex.storagewidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;

import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.minomex.util.StorageNode;
import com.minomex.util.WidgetSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;

/** Box linked through the OAuth activity's result, restored, refreshed and unlinked. */
@RunWith(AppTestRunner.class)
public class BoxTest {
    private static final String TOKEN = OAuthActivity.STAND_IN_TOKEN;
    // The stand-in server answers a refresh of token R with "refreshed-" + R.
    private static final String REFRESHED = "refreshed-" + OAuthActivity.STAND_IN_REFRESH_TOKEN;
    /**
     * Tab-separated fields are service, token, account, total bytes and used bytes. The assertions
     * read free as total minus the last field, so this line has 8589934592 total, 6442450944 used
     * and 2147483648 free.
     */
    private static final String REFRESHED_ACCOUNT = "box\t" + REFRESHED + "\tann@box.example\t8589934592\t6442450944\n";
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server starts knowing both the first token's account and the refreshed one.
        server = CloudServer.start("box\t" + TOKEN + "\tann@box.example\t8589934592\t2147483648\n" + REFRESHED_ACCOUNT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void linkListRestoreRefreshAndUnlink() throws Exception {
        HomeScreen.setDf("Filesystem Size Used Free Blksize\n");
        BetterStorageApplication app = (BetterStorageApplication) HomeScreen.app();
        int id = HomeScreen.placeWidget();
        ActivityController<WidgetConfigure> controller = HomeScreen.configure(id);
        WidgetConfigure configure = controller.get();

        Intent request = startSignIn(controller);
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, request).setup().get();
        // The OAuth activity's own result code and intent are passed back as if the system
        // delivered them.
        deliver(controller, request, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        HomeScreen.settle();
        assertTrue(WidgetSettings.getBoxKey(app).contains("\"" + TOKEN + "\""));
        StorageNode info = WidgetSettings.loadBoxInfo(app);
        assertEquals("ann@box.example", info.getPath());
        assertEquals(8589934592L, info.getSize());
        // 8589934592 − 2147483648 = 6442450944 free, which is 6 GiB.
        assertEquals(8589934592L - 2147483648L, info.getFree());
        assertEquals("Unlink", text(configure));

        // Show Box with free space as extra text, then Save
        configure.findViewById(R.id.checkbox_show_box).performClick();
        ((Spinner) configure.findViewById(R.id.spinner_extra)).setSelection(2);
        configure.findViewById(R.id.button_save).performClick();
        HomeScreen.settle();
        // The row shows 6442450944 free as "6 GB", and 75% is 6 GiB of 8 GiB.
        assertArrayEquals(new String[] { "Box", "6 GB", "75%" }, HomeScreen.row(id, "Box"));

        // Box stops taking the first token. Without the application's client (a new process) a
        // widget refresh fetches nothing
        server.stop();
        server = CloudServer.start(REFRESHED_ACCOUNT);
        app.setBoxClient(null);
        HomeScreen.refresh(id);
        // The row keeps the first account's figures, because nothing new was fetched.
        assertArrayEquals(new String[] { "Box", "6 GB", "75%" }, HomeScreen.row(id, "Box"));

        // The next configure restores the client from the stored token. On a widget refresh the
        // server refuses that token, the client refreshes it, the refreshed token is stored and
        // the refreshed account's figures arrive
        ActivityController<WidgetConfigure> next = HomeScreen.configure(id);
        assertNotNull(app.getBoxClient());
        HomeScreen.refresh(id);
        assertTrue(WidgetSettings.getBoxKey(app).contains("\"" + REFRESHED + "\""));
        // The refreshed account has 8 GiB total and 6 GiB used, so 2147483648 free formats as "2
        // GB", and 2 of 8 is 25%.
        assertArrayEquals(new String[] { "Box", "2 GB", "25%" }, HomeScreen.row(id, "Box"));

        // The button unlinks: the key and the row are gone
        assertEquals("Unlink", text(next.get()));
        // While linked, the same button unlinks. Removing the row needs no settle before the
        // check.
        next.get().findViewById(R.id.button_box_auth).performClick();
        assertNull(WidgetSettings.getBoxKey(app));
        assertEquals("Link", text(next.get()));
        assertNull(HomeScreen.row(id, "Box"));
    }

    @Test
    public void cancelledOrFailedSignInShowsToast() throws Exception {
        ActivityController<WidgetConfigure> controller = HomeScreen.configure(HomeScreen.placeWidget());
        // A null data intent is reported as a user cancel.
        deliver(controller, startSignIn(controller), Activity.RESULT_CANCELED, null);
        assertEquals("Authentication is canceled by user.", ShadowToast.getTextOfLatestToast());
        // An "exception" extra switches the toast to "Auth fail: " followed by its value.
        deliver(controller, startSignIn(controller), Activity.RESULT_CANCELED,
                new Intent().putExtra("exception", "access_denied"));
        assertEquals("Auth fail: access_denied", ShadowToast.getTextOfLatestToast());
        assertNull(WidgetSettings.getBoxKey(HomeScreen.app()));
        assertEquals("Link", text(controller.get()));
        // After either failure the button is enabled again and still reads "Link".
        assertTrue(controller.get().findViewById(R.id.button_box_auth).isEnabled());
    }

    /** Taps the Box button; the OAuth activity is started for result 3 and covers the screen. */
    private static Intent startSignIn(ActivityController<WidgetConfigure> controller) {
        controller.get().findViewById(R.id.button_box_auth).performClick();
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Request code 3 is what deliver later passes back through receiveResult.
        assertEquals(3, started.requestCode);
        // Pausing mirrors the covered screen. deliver resumes it after the result arrives,
        // matching the system's result-then-resume order.
        controller.pause();
        return started.intent;
    }

    private static void deliver(ActivityController<WidgetConfigure> controller, Intent request, int code, Intent data) {
        shadowOf(controller.get()).receiveResult(request, code, data);
        controller.resume();
    }

    private static String text(WidgetConfigure configure) {
        return ((Button) configure.findViewById(R.id.button_box_auth)).getText().toString();
    }
}
