/*
 * Drives CoverFlowActivity under Robolectric at a tablet-width qualifier, against a server process
 * started once for the class, through PIN-protected catalogs, catalogs limited to listed users,
 * updating a downloaded catalog, preview login and a purchase. Each test opens the screen with
 * Screens.open and picks a catalog with select, which waits until the cover flow's adapter lists
 * the name and the title shows it. It then clicks buttons and polls with waitFor until an alert, a
 * toast or a view's state shows the outcome. The version records that Screens.forgetVersions
 * clears are cleared before each test.
 */
package com.meldalia.android;

import static com.meldalia.android.Screens.open;
import static com.meldalia.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldalia.android.arrayadapters.FancyCoverFlowSampleAdapter;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.coverflow.CoverFlow;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.standin.billing.StandInBillingService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the cover flow screen, which MeldaliaActivity opens on a tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class CoverFlowActivityTest {

    /**
     * Runs once, before any test opens a screen.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServerProcess.ensureStarted();
    }

    /**
     * Runs before each test, so whatever Screens.forgetVersions clears does not carry over from
     * one test to the next.
     */
    @Before
    public void forgetVersions() {
        Screens.forgetVersions();
    }

    /**
     * A wrong PIN brings the refusal alert. The right PIN then lets catalog 30 download on the
     * same screen.
     */
    @Test
    public void pinCatalogDownloadsWithTheRightPinOnly() {
        CoverFlowActivity screen = open(CoverFlowActivity.class);
        select(screen, "Garden tools");

        // The wrong PIN comes first, which shows that a refusal does not block a later right try
        // in the same screen.
        pin(screen, "0000");
        waitFor("the PIN alert", () -> alertSays("Access to this catalog was refused."));
        pin(screen, "4321");
        Screens.runDownload("30");

        // These tests take a visible button2 and button3 as the sign that a download finished.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button2).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button3).getVisibility());
    }

    /**
     * The same catalog is refused for one login and downloads for another. Each login is written
     * to preferences before its own screen is opened.
     */
    @Test
    public void usersListCatalogDownloadsForItsUserOnly() {
        logged("bruno", "bruno-pw");
        CoverFlowActivity other = open(CoverFlowActivity.class);
        select(other, "Staff handbook");
        other.findViewById(R.id.button1).performClick();
        waitFor("the refusal", () -> alertSays("Access to this catalog was refused."));
        // A null from downloadStarted means the refusal kept catalog 40 from starting a download.
        assertEquals(null, Screens.downloadStarted("40"));

        logged("anna", "anna-pw");
        CoverFlowActivity user = open(CoverFlowActivity.class);
        select(user, "Staff handbook");
        user.findViewById(R.id.button1).performClick();
        Screens.runDownload("40");
        assertEquals(View.VISIBLE, user.findViewById(R.id.button2).getVisibility());
    }

    /**
     * Catalog 20 is on disk at version 1. The update button then replaces it, and the version row
     * afterwards reads 2.
     */
    @Test
    public void updateDownloadsTheNewerVersion() {
        Screens.downloaded("20");
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // version 1 on the device, whether or not a list was read before the download recorded one
        db.execSQL("INSERT OR REPLACE INTO VersionControl (idCatalog, version) VALUES (?, ?)", new Object[] {"20", 1});
        CoverFlowActivity screen = open(CoverFlowActivity.class);
        select(screen, "Spring collection");
        // button4 is the update control, shown for a catalog that is already downloaded.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button4).getVisibility());
        CoverFlow flow = screen.findViewById(R.id.coverflow);
        // Polls until the first cover is no longer the placeholder_cover resource.
        waitFor("the new version's cover", () -> shadowOf(((ImageView) flow.getAdapter().getView(0, null, flow))
                .getDrawable()).getCreatedFromResId() != R.drawable.placeholder_cover);

        // The folder is taken before the click so that its removal can be polled afterwards.
        File folder = new FSUtils(screen).getCatalogPath("20");
        screen.findViewById(R.id.button4).performClick();
        assertEquals(null, Screens.downloadStarted("20")); // not before the old version is deleted
        waitFor("the old version's removal", () -> !folder.exists());
        Screens.runDownload("20");

        assertEquals(View.VISIBLE, screen.findViewById(R.id.button2).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button3).getVisibility());
        // After the update, the VersionControl row for 20 holds 2, replacing the 1 inserted above.
        Cursor version = new VersionControl().getVersionFromCatalog(
                DatabaseHelper.getInstance(screen).getReadableDatabase(), "20");
        assertTrue(version.moveToFirst());
        assertEquals(2, version.getInt(0));
    }

    /**
     * The leading "+" adds this qualifier to the class's sw600dp for this test only.
     */
    @Test
    @Config(qualifiers = "+mcc001")
    public void previewLoginShowsThePublishersCatalogs() {
        CoverFlowActivity screen = open(CoverFlowActivity.class);

        // A wrong password brings a toast, and the progress dialog must be closed again.
        previewLogin("editor", "wrong");
        waitFor("the login again", () -> "Wrong email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.progressDialog.isShowing());
        previewLogin("editor", "editor-pw");
        waitFor("the publisher's catalogs", () -> names(screen).size() == 4);
        assertTrue(names(screen).contains("Private offers"));

        // The reset makes getLatestAlertDialog see only dialogs from the second screen.
        ShadowAlertDialog.reset();
        CoverFlowActivity again = open(CoverFlowActivity.class);
        waitFor("the publisher's catalogs again", () -> names(again).size() == 4);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // The second screen shows the same 4 catalogs without asking again. Either no alert
        // appears, or the alert has no editText1 login field.
        assertTrue(asked == null || asked.findViewById(R.id.editText1) == null);
    }

    /**
     * The first purchase, unpaid, fails and leaves the title as it was. After store.pay the second
     * one shows its progress, is refused by the server, and leaves the verify button visible.
     */
    @Test
    public void buyFailsUnpaidAndPaidGoesPendingThenRefused() {
        StandInBillingService store = Screens.store("50");
        logged("anna", "anna-pw");
        CoverFlowActivity screen = open(CoverFlowActivity.class);
        // All 4 catalogs are listed first. Category 1 then filters them down to 3.
        waitFor("the catalogs", () -> names(screen).size() == 4);
        ((Spinner) screen.findViewById(R.id.categories)).setSelection(1); // Home: Private offers is the third
        waitFor("the filter", () -> names(screen).size() == 3);
        select(screen, "Private offers");
        Button buy = screen.findViewById(R.id.button_buy);
        waitFor("the price", () -> buy.getVisibility() == View.VISIBLE);
        assertEquals("2.49 EUR", buy.getText().toString());

        buy.performClick();
        pay(screen);
        waitFor("the failure", () -> "The purchase failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Private offers", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
        // Clearing the toast keeps the later wait from passing on this first failure's message.
        ShadowToast.reset();

        store.pay("50");
        buy.performClick();
        pay(screen);
        // The progress view must show at once, before the server's answer comes back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_buy_progress).getVisibility());
        waitFor("the server's refusal", () -> "The purchase failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_verify).getVisibility());
    }

    /** Hands the store's purchase screen's result back to the screen, as the platform does. */
    static void pay(CoverFlowActivity screen) {
        // The request code comes from Screens, and the result code and intent come from the
        // purchase activity's shadow.
        Activity purchase = Screens.purchaseScreen(screen);
        screen.onActivityResult(Screens.purchaseRequestCode(screen), shadowOf(purchase).getResultCode(),
                shadowOf(purchase).getResultIntent());
    }

    /**
     * commit writes synchronously, so the login is stored before the next screen is opened.
     */
    static void logged(String username, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_logged", true).putString("username_login", username)
                .putString("password_login", password).commit();
    }

    /**
     * The index is looked up only after the wait, since indexOf returns -1 for a name not yet
     * listed.
     */
    static void select(CoverFlowActivity screen, String name) {
        CoverFlow coverFlow = screen.findViewById(R.id.coverflow);
        waitFor("the catalogs", () -> names(screen).contains(name));
        coverFlow.setSelection(names(screen).indexOf(name));
        TextView title = screen.findViewById(R.id.textView1);
        waitFor(name, () -> name.equals(title.getText().toString()));
    }

    /**
     * Returns an empty list while the cover flow has no adapter, so a poll keeps trying instead of
     * throwing.
     */
    static List<String> names(CoverFlowActivity screen) {
        List<String> names = new ArrayList<>();
        CoverFlow coverFlow = screen.findViewById(R.id.coverflow);
        if (coverFlow.getAdapter() != null) {
            for (CatalogPlaceholder cp : ((FancyCoverFlowSampleAdapter) coverFlow.getAdapter()).getCatalogs()) {
                names.add(cp.getCatalogName());
            }
        }
        return names;
    }

    /**
     * Clicking button1 opens the PIN dialog, which is then the latest one; the PIN is typed into
     * pin_password and sent with pin_check.
     */
    static void pin(CoverFlowActivity screen, String pin) {
        screen.findViewById(R.id.button1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin_password)).setText(pin);
        dialog.findViewById(R.id.pin_check).performClick();
    }

    /**
     * Expects the login dialog to be the latest alert shown.
     */
    static void previewLogin(String username, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(username);
        ((EditText) dialog.findViewById(R.id.editText2)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns false while there is no alert or it is closed, so waitFor keeps polling until the
     * message shows.
     */
    static boolean alertSays(String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() && message.equals(shadowOf(alert).getMessage().toString());
    }
}
