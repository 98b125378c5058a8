/*
 * Drives the reader screen's option menu under Robolectric. Each test downloads and opens the same
 * catalog through ViewPagerActivityTest's helpers, picks a menu item, and acts on the dialog it
 * shows through the private helpers at the bottom. menu, indexDialog, tapDetail and press all idle
 * the main looper after acting, so the next lookup of the latest dialog, toast or started activity
 * sees the result. Bookmarks and notes live in the process-wide database, which the setup empties
 * before each test. The search tests build the catalog's search table themselves.
 */
package com.meldalia.android;

import static com.meldalia.android.ViewPagerActivityTest.idle;
import static com.meldalia.android.ViewPagerActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.fragments.DialogIndexWidgetsFragment;
import com.meldalia.android.parsing.Parsing;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.widgets.FavoriteDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The reader's menu on catalog 20 downloaded from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {

    /**
     * Reassigned when a test recreates or reopens the reader, so the helpers, which read this
     * field, act on the current instance.
     */
    private ViewPagerActivity activity;
    /**
     * Taken from the first opened reader; tests that recreate or reopen it look the pager up again
     * from activity instead.
     */
    private ViewPager pager;

    @BeforeClass
    public static void startServer() throws Exception {
        // The catalog download in the setup goes to the local server, which ensureStarted launches
        // only once per JVM and then shares with every test class.
        StandInServerProcess.ensureStarted();
    }

    @Before
    public void openCatalog() {
        // Puts catalog CODE on disk, then opens the reader on it; the pager is looked up once here
        // for all assertions on the shown item.
        ViewPagerActivityTest.download(ViewPagerActivityTest.CODE);
        activity = open(ViewPagerActivityTest.CODE);
        pager = activity.findViewById(R.id.pager);
        // The app's database helper is one per process, so rows of an earlier test may remain.
        DatabaseHelper.getInstance(activity).getWritableDatabase().delete("bookmarks", null, null);
        // Notes are cleared as well, so row 0 of the note list in each test is the note that test
        // wrote.
        DatabaseHelper.getInstance(activity).getWritableDatabase().delete("notes", null, null);
    }

    @Test
    public void bookmarkIsAddedOnceListedOpenedAndRemoved() {
        // In portrait, bookmarking pager item 2 must give the row title Page 2, tying the title to
        // the pager index.
        pager.setCurrentItem(2, false);
        AlertDialog dialog = menu(R.id.menu_bookmark);
        press(dialog);
        assertEquals(activity.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
        // The same page bookmarked again must be refused with already_favorite instead of adding a
        // second row.
        press(menu(R.id.menu_bookmark));
        assertEquals(activity.getString(R.string.already_favorite), ShadowToast.getTextOfLatestToast());

        // Moving to item 0 first means the tap on the listed bookmark must really turn the pager
        // back to item 2.
        pager.setCurrentItem(0, false);
        ListView list = menu(R.id.menu_bookmark).findViewById(R.id.favorite_list);
        View row = list.getChildAt(0);
        assertEquals("Page 2", ((TextView) row.findViewById(R.id.favorite_title_page)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.favorite_thumb_page)).getDrawable());
        list.performItemClick(row, 0, 0);
        assertEquals(2, pager.getCurrentItem());

        // A fresh bookmark dialog is opened so the long press acts on a newly built list.
        list = menu(R.id.menu_bookmark).findViewById(R.id.favorite_list);
        list.getChildAt(0).performLongClick();
        // confirm answers the newest dialog, which is the remove question the long press just
        // showed.
        confirm();
        // The same list object is checked, so its adapter must drop the removed row in place.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void noteIsAddedListedChangedAndRemoved() {
        pager.setCurrentItem(3, false);
        // Pressing the note dialog's positive button leads to the editor whose bookmark_text field
        // write fills in and saves.
        press(menu(R.id.menu_note));
        write("Ask for the blue chairs");

        pager.setCurrentItem(0, false);
        ListView list = menu(R.id.menu_note).findViewById(R.id.bookmark_list);
        View row = list.getChildAt(0);
        assertEquals("Ask for the blue chairs", ((TextView) row.findViewById(R.id.bookmark_content_page)).getText().toString());
        // Tapping the note goes back to item 3 and shows the editor again, so the next write edits
        // the existing note.
        list.performItemClick(row, 0, 0);
        assertEquals(3, pager.getCurrentItem());
        write("Ask for the red chairs");

        // The first row now holds the new text, so saving an edit changes the note rather than
        // adding a row next to the old one.
        list = menu(R.id.menu_note).findViewById(R.id.bookmark_list);
        assertEquals("Ask for the red chairs",
                ((TextView) list.getChildAt(0).findViewById(R.id.bookmark_content_page)).getText().toString());
        list.getChildAt(0).performLongClick();
        confirm();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeBookmarkAndNoteGoBackToTheirSpread() {
        // With the land qualifier, bookmarking item 2 gives the title Page 3, not Page 2 as in
        // portrait, yet both the bookmark and the note must lead back to item 2.
        pager.setCurrentItem(2, false);
        press(menu(R.id.menu_bookmark));
        press(menu(R.id.menu_note));
        write("Spread of pages 3 and 4");

        pager.setCurrentItem(0, false);
        ListView list = menu(R.id.menu_bookmark).findViewById(R.id.favorite_list);
        assertEquals("Page 3", ((TextView) list.getChildAt(0).findViewById(R.id.favorite_title_page)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(0, false);
        list = menu(R.id.menu_note).findViewById(R.id.bookmark_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void bookmarkWithoutACatalogIdIsAddedOnce() {
        for (int i = 0; i < 2; i++) {
            // FavoriteDialog is called directly with a new Catalog, so the bookmark has no catalog
            // id; show is needed before press because an AlertDialog makes its buttons only when
            // it is created.
            AlertDialog dialog = (AlertDialog) FavoriteDialog.getDialog(activity, null, 2, new Catalog(), false);
            dialog.show();
            press(dialog);
        }
        // The second round must still spot the duplicate, so the last toast is already_favorite.
        assertEquals(activity.getString(R.string.already_favorite), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedReaderBookmarksTheShownPage() {
        pager.setCurrentItem(1, false);
        // Recreating after moving to item 1 must keep that page, so the bookmark made in the new
        // instance is titled Page 1.
        ViewPagerActivityTest.controller.recreate();
        activity = ViewPagerActivityTest.controller.get();
        press(menu(R.id.menu_bookmark));
        ListView list = menu(R.id.menu_bookmark).findViewById(R.id.favorite_list);
        assertEquals("Page 1", ((TextView) list.getChildAt(0).findViewById(R.id.favorite_title_page)).getText().toString());
    }

    @Test
    public void readerTurnedToLandscapeBookmarksTheShownSpread() {
        pager.setCurrentItem(1, false);
        // The leading plus adds land to the current qualifiers, and configurationChange hands the
        // new configuration to the running reader.
        RuntimeEnvironment.setQualifiers("+land");
        ViewPagerActivityTest.controller.configurationChange(activity.getResources().getConfiguration());
        activity = ViewPagerActivityTest.controller.get();
        press(menu(R.id.menu_bookmark));
        ListView list = menu(R.id.menu_bookmark).findViewById(R.id.favorite_list);
        assertEquals("Page 1", ((TextView) list.getChildAt(0).findViewById(R.id.favorite_title_page)).getText().toString());
    }

    @Test
    public void searchListsThePagesWithTheWordAndGoesToOne() throws Exception {
        // Without this table the search dialog has nothing to query.
        searchTable();
        AlertDialog dialog = menu(R.id.menu_search);
        ((SearchView) dialog.findViewById(R.id.search)).setQuery("chairs", false);
        // setQuery with false only changes the text without submitting, and idle lets the results
        // reach the list.
        idle();
        ListView list = dialog.findViewById(R.id.search_list);
        // Exactly one page has the word: list row 0 is titled Page 3 and takes the pager to item
        // 3.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Page 3", ((TextView) row.findViewById(R.id.title_page)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertEquals(3, pager.getCurrentItem());

        dialog = menu(R.id.menu_search);
        ((SearchView) dialog.findViewById(R.id.search)).setQuery("violet", false);
        // The count is read straight after setQuery, with no idle between.
        assertEquals(0, ((ListView) dialog.findViewById(R.id.search_list)).getAdapter().getCount());
    }

    @Test
    public void searchLeavesNoClosedCursorForTheReaderToRequery() throws Exception {
        searchTable();
        SearchView search = menu(R.id.menu_search).findViewById(R.id.search);
        // Two queries in a row make the second replace the first one's results.
        search.setQuery("chairs", false);
        search.setQuery("colours", false);
        // Every cursor the activity manages must still be open, even after the second query
        // replaced the first.
        for (Cursor cursor : shadowOf(activity).getManagedCursors()) {
            assertFalse(cursor.isClosed());
        }
    }

    @Test
    public void indexRestoredWithTheReaderOpensADetailOnItsPage() {
        // The index dialog is showing when the reader is recreated, so tapDetail must find the
        // restored fragment in the new instance.
        indexDialog();
        ViewPagerActivityTest.controller.recreate();
        activity = ViewPagerActivityTest.controller.get();
        idle();
        tapDetail(2);
        // Details row 2 leads to pager item 1 and also starts GenericDialogActivity.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(GenericDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void indexDetailOfACatalogWithoutCoverOpensOnItsPage() {
        // Deleting the cover file makes the next open see a catalog without a cover.
        assertTrue(new File(new FSUtils(activity).getCatalogPath(ViewPagerActivityTest.CODE), "images/ld/cover.jpg").delete());
        activity = open(ViewPagerActivityTest.CODE);
        indexDialog();
        tapDetail(2);
        // Without the cover, details row 2 leads to item 0, whereas with it the same row leads to
        // item 1.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(GenericDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mailShowsTheFirstPageOfACatalogWithoutCover() {
        assertTrue(new File(new FSUtils(activity).getCatalogPath(ViewPagerActivityTest.CODE), "images/ld/cover.jpg").delete());
        activity = open(ViewPagerActivityTest.CODE);
        // The mail dialog still gets an image when the cover is missing.
        assertNotNull(((ImageView) menu(R.id.menu_mail).findViewById(R.id.photo_mail)).getDrawable());
    }

    @Test
    public void indexGoesToAPageAndOpensADetailsPlaceholder() {
        DialogFragment index = indexDialog();
        // The first child fragment is the pages list, with two entries; its row 1 takes the pager
        // to item 3.
        ListFragment pages = (ListFragment) index.getChildFragmentManager().getFragments().get(0);
        assertEquals(2, pages.getListAdapter().getCount());
        pages.getListView().performItemClick(pages.getListView().getChildAt(1), 1, 1);
        idle();
        assertEquals(3, pager.getCurrentItem());

        index = indexDialog();
        StickyListHeadersListView details = null;
        // The details tab is found by its type here, while tapDetail takes the second child
        // fragment.
        for (Fragment fragment : index.getChildFragmentManager().getFragments()) {
            if (fragment instanceof DialogIndexWidgetsFragment) {
                details = (StickyListHeadersListView) fragment.getView();
            }
        }
        // Position 2 falls under the Information header, and tapping it leads to item 1 and starts
        // GenericDialogActivity.
        View header = details.getAdapter().getHeaderView(2, null, details);
        assertEquals("Information", ((TextView) header.findViewById(R.id.header)).getText().toString());
        details.getWrappedList().performItemClick(details.getWrappedList().getChildAt(2), 2, 2);
        idle();
        assertEquals(1, pager.getCurrentItem());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenericDialogActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void mailShowsThePageAndSendsItsImage() {
        pager.setCurrentItem(2, false);
        AlertDialog dialog = menu(R.id.menu_mail);
        assertNotNull(((ImageView) dialog.findViewById(R.id.photo_mail)).getDrawable());
        // The positive button sends the page, which starts an ACTION_SEND activity.
        press(dialog);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Pager item 2 gives p2.jpg under images/hd of the catalog folder, served through the
        // app's content provider.
        assertEquals("content://com.meldalia.android.provider/catalogs/Meldalia/20/images/hd/p2.jpg", stream.toString());
    }

    /** Builds the search table from the catalog's database.xml, as the Browse button does. */
    private void searchTable() throws Exception {
        File catalog = new FSUtils(activity).getCatalogPath(ViewPagerActivityTest.CODE);
        // Parsing keeps the parsed statements, which getCreateQuery and getInsertQuery then
        // return.
        Parsing.parsingVirtualTable(new File(catalog, "database.xml").getPath());
        SQLiteDatabase db = DatabaseHelper.getInstance(activity).getReadableDatabase();
        // The database is process-wide, so an earlier test's table is dropped before it is made
        // again.
        db.execSQL("DROP TABLE IF EXISTS search_" + ViewPagerActivityTest.CODE);
        db.execSQL(Parsing.getCreateQuery(ViewPagerActivityTest.CODE));
        for (String query : Parsing.getInsertQuery()) {
            // text_search is replaced first: replacing search first would turn text_search into
            // text_search_ plus CODE, and the column would no longer match.
            db.execSQL(query.replace("text_search", "text").replace("search", "search_" + ViewPagerActivityTest.CODE));
        }
    }

    /** Picks a menu item and returns the dialog it shows. */
    private AlertDialog menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        // Idling lets the menu action show its dialog before the latest one is read.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private DialogFragment indexDialog() {
        shadowOf(activity).clickMenuItem(R.id.menu_index);
        idle();
        // The index is a DialogFragment that the support fragment manager holds, not an
        // AlertDialog, so it is fetched from there.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
    }

    /** Taps this row of the showing index's details tab. */
    private void tapDetail(int row) {
        DialogFragment index = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        // The details tab is taken as the index's second child fragment.
        StickyListHeadersListView details = (StickyListHeadersListView) index.getChildFragmentManager().getFragments().get(1).getView();
        details.getWrappedList().performItemClick(details.getWrappedList().getChildAt(row), row, row);
        idle();
    }

    /** Types the text in the note dialog that is showing and saves it. */
    private void write(String text) {
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.bookmark_text)).setText(text);
        press(note);
        // Every save, an edit included, must show note_added.
        assertEquals(activity.getString(R.string.note_added), ShadowToast.getTextOfLatestToast());
    }

    /** Answers yes to the remove question that is showing. */
    private void confirm() {
        press((AlertDialog) ShadowDialog.getLatestDialog());
    }

    /** Presses the dialog's positive button. */
    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's effects, such as a toast, the next dialog or a started activity,
        // be seen.
        idle();
    }
}
