/*
 * Drives ShelfActivity, the catalog grid, which each test opens as MeldaliaActivity would through
 * Screens. Because loading, covers, downloads and store calls run in the background against the
 * local server, tests poll with waitFor rather than asserting at once. Rows are read through row,
 * which builds a new view from the adapter on each call, so a row read after a change shows the
 * new state. Version rows are cleared before each test, and tests that need a catalog on disk or a
 * search table make them first.
 */
package com.meldalia.android;

import static com.meldalia.android.Screens.open;
import static com.meldalia.android.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldalia.android.beans.Category;

import androidx.viewpager.widget.ViewPager;

import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.parsing.Parsing;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.standin.billing.StandInBillingService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the grid screen, which MeldaliaActivity opens on a phone. */
@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Catalog lists, covers and downloads all come from the local server, which starts once
        // per JVM.
        StandInServerProcess.ensureStarted();
    }

    @Before
    public void forgetVersions() {
        Screens.forgetVersions();
    }

    @Test
    public void listsNamesAndCoversOrNoCatalogsFound() {
        ShelfActivity shelf = open(ShelfActivity.class);
        GridView grid = shelf.findViewById(R.id.listCatalog);
        // The adapter is set only once the background load ends.
        waitFor("the list", () -> grid.getAdapter() != null);
        assertEquals(List.of("Spring collection", "Garden tools", "Staff handbook"), names(grid));
        assertEquals(View.GONE, shelf.findViewById(R.id.no_catalogs_found).getVisibility());
        waitFor("the covers", () -> {
            ImageView cover = row(grid, 0).findViewById(R.id.webImageView1);
            // Once fetched, the cover replaces the placeholder drawable the row starts with.
            return shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.placeholder_cover;
        });

        // left while the list loads, then back: the list is shown
        ActivityController<ShelfActivity> left = Robolectric.buildActivity(ShelfActivity.class).setup();
        // saveInstanceState between stop and restart follows the order Android uses when the
        // screen is left and then shown again.
        left.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        GridView leftGrid = left.get().findViewById(R.id.listCatalog);
        waitFor("the list once back", () -> leftGrid.getAdapter() != null);

        // With no leading plus, setQualifiers replaces the qualifiers; under mcc002 the list comes
        // back empty.
        RuntimeEnvironment.setQualifiers("mcc002");
        ShelfActivity empty = open(ShelfActivity.class);
        // The empty case is awaited through the task's status, as there are no list contents to
        // wait for.
        waitFor("the empty list", () -> ((AsyncTask<?, ?, ?>) empty.getCatalogsTask).getStatus() == AsyncTask.Status.FINISHED);
        TextView noCatalogs = empty.findViewById(R.id.no_catalogs_found);
        assertEquals(View.VISIBLE, noCatalogs.getVisibility());
        assertEquals("No catalogs found.", noCatalogs.getText().toString());
    }

    @Test
    public void aCategoryShowsOnlyItsCatalogs() {
        ShelfActivity shelf = open(ShelfActivity.class);
        GridView grid = shelf.findViewById(R.id.listCatalog);
        Spinner categories = shelf.findViewById(R.id.categories);
        waitFor("the list", () -> grid.getAdapter() != null && categories.getAdapter() != null);
        // Spinner position 2 is the Garden category, and position 0 brings back all three
        // catalogs.
        assertEquals("Garden", ((Category) categories.getItemAtPosition(2)).getName());

        categories.setSelection(2);
        waitFor("the filter", () -> names(grid).size() == 2);
        assertEquals(List.of("Spring collection", "Garden tools"), names(grid));

        categories.setSelection(0);
        waitFor("all catalogs", () -> names(grid).size() == 3);
    }

    @Test
    public void downloadShowsProgressThenBrowseAndDelete() {
        ShelfActivity shelf = open(ShelfActivity.class);
        GridView grid = shelf.findViewById(R.id.listCatalog);
        waitFor("the list", () -> grid.getAdapter() != null);
        View row = row(grid, 0);

        row.findViewById(R.id.button1).performClick();
        // The click swaps button1 for the progress bar at once, before any download runs.
        assertEquals(View.GONE, row.findViewById(R.id.button1).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar1).getVisibility());

        // runDownload waits for the started service intent, then runs the service on this thread.
        Screens.runDownload("20");
        // The row is built again so it shows the state after the download.
        View done = row(grid, 0);
        assertEquals(View.VISIBLE, done.findViewById(R.id.button2).getVisibility());
        assertEquals(View.VISIBLE, done.findViewById(R.id.button3).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.progressBar1).getVisibility());
        // The catalog's catalog.xml on disk shows the download really took place.
        assertTrue(new File(new FSUtils(shelf).getCatalogPath("20"), "catalog.xml").isFile());
    }

    @Test
    public void deleteAfterItsConfirmRemovesFilesThumbsAndSearchTable() throws Exception {
        Screens.downloaded("20");
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The table is created only if it is missing, so the test always starts with a search
        // table to remove.
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = ?", new String[] {"search_20"}) == 0) {
            db.execSQL(Parsing.getCreateQuery("20"));
        }
        ShelfActivity shelf = open(ShelfActivity.class);
        GridView grid = shelf.findViewById(R.id.listCatalog);
        FSUtils fs = new FSUtils(shelf);
        File folder = fs.getCatalogPath("20");
        File thumbs = new File(fs.getThumbsPath(), "20");
        // At least one thumb must exist in the catalog's thumbs folder before the marker file is
        // added.
        waitFor("the list and its thumb", () -> grid.getAdapter() != null && thumbs.list() != null && thumbs.list().length > 0);
        // the grid may still be fetching its cover, so the test marks the cached thumbs with one more
        File thumb = new File(thumbs, "cached.jpg");
        assertTrue(thumb.createNewFile());
        View row = row(grid, 0);

        row.findViewById(R.id.button3).performClick();
        // button3 only asks for confirmation; the positive button starts the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> !folder.exists());

        assertEquals(View.VISIBLE, row.findViewById(R.id.button1).getVisibility());
        // The marker file is gone too, so the delete clears the catalog's whole thumbs folder, not
        // just the files it knew of.
        assertFalse(thumb.exists());
        db = DatabaseHelper.getInstance(shelf).getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = ?", new String[] {"search_20"}));
    }

    @Test
    public void updateDownloadsOnceTheOldVersionIsDeleted() {
        Screens.downloaded("20");
        // Marks the downloaded copy as version 1 before the screen opens.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "INSERT OR REPLACE INTO VersionControl (idCatalog, version) VALUES (?, ?)", new Object[] {"20", 1});
        ShelfActivity shelf = open(ShelfActivity.class);
        GridView grid = shelf.findViewById(R.id.listCatalog);
        waitFor("the list", () -> grid.getAdapter() != null);
        File folder = new FSUtils(shelf).getCatalogPath("20");
        row(grid, 0).findViewById(R.id.button4).performClick();
        // The update starts no download right away; it waits until the old folder is removed.
        assertEquals(null, Screens.downloadStarted("20"));
        waitFor("the old version's removal", () -> !folder.exists());
        Screens.runDownload("20");
        // Once the new download runs, the row shows button2 again.
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.button2).getVisibility());
    }

    @Test
    @Config(qualifiers = "+mcc001")
    public void wrongPreviewLoginAsksAgainWithNoWaitLeft() {
        ShelfActivity shelf = open(ShelfActivity.class);
        CoverFlowActivityTest.previewLogin("editor", "wrong");
        // The plus adds mcc001 to the qualifiers; the wrong preview login must end with its toast
        // and no progress dialog left showing.
        waitFor("the login again", () -> "Wrong email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shelf.progressDialog.isShowing());
    }

    @Test
    public void loginShowsReservedCatalogsUntilLogout() {
        ShelfActivity shelf = open(ShelfActivity.class);
        GridView grid = shelf.findViewById(R.id.listCatalog);
        waitFor("the list", () -> grid.getAdapter() != null);

        login(shelf, "anna", "wrong");
        // A refused login is reported in an alert dialog message, not a toast.
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Wrong email or password.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        login(shelf, "anna", "anna-pw");
        waitFor("the reserved catalogs", () -> names(grid).contains("Private offers"));

        // A new screen instance still lists Private offers, so the login outlives the screen.
        ShelfActivity again = open(ShelfActivity.class);
        GridView againGrid = again.findViewById(R.id.listCatalog);
        waitFor("the reserved catalogs at the next start", () -> againGrid.getAdapter() != null
                && names(againGrid).contains("Private offers"));
        // Once logged in, menu item 1 logs out and the list falls back to the three public
        // catalogs.
        shadowOf(again).clickMenuItem(1);
        waitFor("the public list", () -> names(againGrid).size() == 3);
        assertFalse(names(againGrid).contains("Private offers"));
    }

    @Test
    public void browseOpensTheReaderOnTheCatalog() {
        Screens.downloaded("20");
        ShelfActivity shelf = open(ShelfActivity.class);
        GridView grid = shelf.findViewById(R.id.listCatalog);
        waitFor("the list", () -> grid.getAdapter() != null);

        row(grid, 0).findViewById(R.id.button2).performClick();
        // The reader starts only after background work, so the test waits for the started
        // activity.
        waitFor("the reader", () -> shadowOf(shelf).peekNextStartedActivity() != null);

        Intent reader = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("20", reader.getStringExtra("catalogCode"));
        ViewPagerActivity pages = Robolectric.buildActivity(ViewPagerActivity.class, reader).setup().get();
        ViewPager pager = pages.findViewById(R.id.pager);
        // The pager's adapter is set only when the skin download ends, and the catalog has 5
        // pages.
        waitFor("the pages, set up when the skin download ends", () -> pager.getAdapter() != null);
        assertEquals(5, pager.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void subscribeFailsUnpaidAndPaidGoesPendingThenRefused() {
        // mcc003 replaces the qualifiers, and the store sells two subscription SKUs.
        StandInBillingService store = Screens.store("subscription_monthly", "subscription_yearly");
        ShelfActivity shelf = open(ShelfActivity.class);
        GridView grid = shelf.findViewById(R.id.listCatalog);
        waitFor("the subscriptions", () -> grid.getAdapter() != null
                && row(grid, 0).findViewById(R.id.button_subscribe).getVisibility() == View.VISIBLE);

        subscribe(shelf, grid);
        // An unpaid purchase fails with a toast.
        waitFor("the failure", () -> "The purchase failed.".equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toasts keeps the next wait from matching the earlier failure.
        ShadowToast.reset();

        store.pay("subscription_monthly");
        subscribe(shelf, grid);
        // Once paid, the row shows progress at once, then the refusal's toast and button_verify.
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.button_buy_progress).getVisibility());
        waitFor("the server's refusal", () -> "The purchase failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.button_verify).getVisibility());
    }

    /** Subscribe, the first subscription of the dialog, then the store's purchase screen. */
    static void subscribe(ShelfActivity shelf, GridView grid) {
        row(grid, 0).findViewById(R.id.button_subscribe).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view holds a group whose children are the subscriptions; child 0 is
        // the first.
        ViewGroup subscriptions = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        subscriptions.getChildAt(0).performClick();
        Activity purchase = Screens.purchaseScreen(shelf);
        // The purchase result is passed to onActivityResult by hand, with the request code the
        // flow used, as nothing else delivers it here.
        shelf.onActivityResult(Screens.purchaseRequestCode(shelf), shadowOf(purchase).getResultCode(),
                shadowOf(purchase).getResultIntent());
    }

    /** Logs in from the menu's login item and its dialog. */
    static void login(BaseActivity screen, String username, String password) {
        // Menu item 1 shows the login dialog, whose editText1 and editText2 take the user name and
        // password.
        shadowOf(screen).clickMenuItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(username);
        ((EditText) dialog.findViewById(R.id.editText2)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds every row to read its name, so the adapter must already be set.
            names.add(((TextView) row(grid, i).findViewById(R.id.textView1)).getText().toString());
        }
        return names;
    }

    static View row(GridView grid, int position) {
        // With a null view to reuse, getView builds a new row each call, which reflects the
        // adapter's state at that moment.
        return grid.getAdapter().getView(position, null, grid);
    }
}
