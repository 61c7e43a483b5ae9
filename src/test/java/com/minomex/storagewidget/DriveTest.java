/*
 * Tests Google Drive accounts on the configure screen against a local CloudServer whose account
 * table the class restarts between steps. Each device account gets its own Link/Unlink button and
 * checkbox, found by tag; linking fetches its quota, showing it adds a Drive row at Save, and
 * unlinking clears the stored link and info. serve replaces the running server, so later queries
 * see new figures or a refused account; one server serves every test in the class and is stopped
 * once at the end.
 */
package com.minomex.storagewidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.minomex.util.StorageNode;
import com.minomex.util.WidgetSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.CloudServer;

/** Google Drive, per Google account of the device, from the configure screen. */
@RunWith(AppTestRunner.class)
public class DriveTest {
    private static final String ANN = "ann@gmail.com";
    private static final String BOB = "bob@gmail.com";
    private static final String EVE = "eve@gmail.com";
    /**
     * One gibibyte in bytes; figures below are multiples of it.
     */
    private static final long GB = 1L << 30;
    /**
     * Shared across tests and replaced by serve, so stopServer stops whichever one is current.
     */
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts with Ann using 4 of 16 GB, so her free space is 12 GB.
        serve(4, "");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Restarts the stand-in server: Ann uses annUsed of 16 GB, Bob 1 GB of 16 GB; extra lines added. */
    private static void serve(long annUsed, String extra) throws Exception {
        if (server != null) {
            server.stop();
        }
        // Each line is tab-separated: service, a key built from the account name, display name,
        // total bytes, used bytes; extra appends more accounts such as Eve.
        server = CloudServer.start("drive\tdrive-" + ANN + "\tAnn\t" + 16 * GB + "\t" + annUsed * GB + "\n"
                + "drive\tdrive-" + BOB + "\tBob\t" + 16 * GB + "\t" + GB + "\n" + extra);
    }

    @Test
    public void linkShowRefreshListAndUnlink() throws Exception {
        HomeScreen.setDf("Filesystem Size Used Free Blksize\n");
        addAccounts(ANN, BOB);
        int id = HomeScreen.placeWidget();
        Activity configure = HomeScreen.configure(id).get();
        // An unlinked account shows Link and a disabled checkbox.
        assertEquals("Link", button(configure, ANN).getText().toString());
        assertFalse(checkBox(configure, ANN).isEnabled());

        button(configure, ANN).performClick();
        // Linking fetches in the background; settle waits before the next account is linked.
        HomeScreen.settle();
        button(configure, BOB).performClick();
        HomeScreen.settle();
        for (String account : new String[] { ANN, BOB }) {
            assertTrue(account, WidgetSettings.isDriveLinked(configure, account));
            assertEquals("Unlink", button(configure, account).getText().toString());
            assertTrue(checkBox(configure, account).isEnabled());
        }
        StorageNode ann = WidgetSettings.loadDriveInfo(configure, ANN);
        assertEquals(16 * GB, ann.getSize());
        // Free is total minus used: 16 GB minus 4 GB.
        assertEquals(12 * GB, ann.getFree());

        // Show Ann only, with the path as extra text; the server's figures change before Save
        checkBox(configure, ANN).performClick();
        ((Spinner) configure.findViewById(R.id.spinner_extra)).setSelection(1);
        // Ann now uses 12 of 16 GB; Save's refresh fetches this, and the row's usage text then
        // reads 25%.
        serve(12, "");
        configure.findViewById(R.id.button_save).performClick();
        HomeScreen.settle();
        assertEquals(1, driveRows(id).size());
        // Columns are name, extra text (the account, since extra position 1 shows the path) and
        // usage text.
        assertArrayEquals(new String[] { "Drive", ANN, "25%" }, driveRows(id).get(0));
        // Bob is linked but not shown, so the refresh did not fetch him
        assertEquals(15 * GB, WidgetSettings.loadDriveInfo(configure, BOB).getFree());

        // A linked account's button unlinks it
        Activity next = HomeScreen.configure(id).get();
        // Unlink acts at once with no settle, and the widget's rows drop the account.
        button(next, ANN).performClick();
        assertFalse(WidgetSettings.isDriveLinked(next, ANN));
        assertNull(WidgetSettings.loadDriveInfo(next, ANN));
        assertEquals("Link", button(next, ANN).getText().toString());
        assertFalse(checkBox(next, ANN).isEnabled());
        assertTrue(driveRows(id).isEmpty());
    }

    @Test
    public void refusedAccountShowsErrorAndIsUnlinked() throws Exception {
        addAccounts(EVE);
        int id = HomeScreen.placeWidget();
        // The message a refusal produces, formatted through error_format.
        String error = HomeScreen.app().getString(R.string.error_format, "Invalid Credentials");
        // Eve is linked and shown while the server knows her; then the server refuses her
        serve(4, "drive\tdrive-" + EVE + "\tEve\t" + 16 * GB + "\t" + GB + "\n");
        Activity configure = HomeScreen.configure(id).get();
        button(configure, EVE).performClick();
        HomeScreen.settle();
        checkBox(configure, EVE).performClick();
        // Restarting without Eve makes the server refuse her key at the next query.
        serve(4, "");
        configure.findViewById(R.id.button_save).performClick();
        HomeScreen.settle();
        // Over the widget the error shows as a toast, followed by the failed query's toast
        assertTrue(ShadowToast.showedToast(error));
        assertEquals("Drive quota query failed for " + EVE, ShadowToast.getTextOfLatestToast());

        // Linking again over the configure screen shows the error dialog and leaves her unlinked
        Activity next = HomeScreen.configure(id).get();
        button(next, EVE).performClick();
        // One click turns the button back to Link without waiting for background work.
        assertEquals("Link", button(next, EVE).getText().toString());
        button(next, EVE).performClick();
        // The second click starts a link the server refuses; on this screen the error shows in a
        // dialog.
        HomeScreen.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(error, shadowOf(dialog).getMessage().toString());
        assertFalse(WidgetSettings.isDriveLinked(next, EVE));
        assertEquals("Link", button(next, EVE).getText().toString());
        assertFalse(checkBox(next, EVE).isEnabled());
    }

    private static void addAccounts(String... names) {
        for (String name : names) {
            // Added with type com.google, as Google accounts.
            shadowOf(AccountManager.get(HomeScreen.app())).addAccount(new Account(name, "com.google"));
        }
    }

    private static Button button(Activity configure, String account) {
        // Per-account views are found by tag: a fixed prefix plus the account name.
        return (Button) configure.getWindow().getDecorView().findViewWithTag("gdrive_button_" + account);
    }

    private static CheckBox checkBox(Activity configure, String account) {
        return (CheckBox) configure.getWindow().getDecorView().findViewWithTag("gdrive_checkbox_" + account);
    }

    private static List<String[]> driveRows(int id) {
        List<String[]> rows = new ArrayList<String[]>();
        for (String[] row : HomeScreen.rows(id)) {
            // Keeps only Drive rows, so local storage rows don't affect counts.
            if (row[0].equals("Drive")) {
                rows.add(row);
            }
        }
        return rows;
    }
}
