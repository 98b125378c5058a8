/*
 * Before every test the catalog is downloaded. download looks up its structure URL in the list and
 * runs DownloadIntentService on this thread. open builds the reader, keeps its controller in the
 * shared static field, and waits until the pager has an adapter. page and pageImage reach a page's
 * views through the fragment that PagerAdapter keeps for a position. tap sends a down and up pair
 * at the middle of a view, then moves the main looper's clock forward. The counts asserted are
 * those of catalog CODE: five pages in portrait.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.meldalia.android.AsyncTasK.DownloadCatalogFile;
import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.beans.Page;
import com.meldalia.android.services.DownloadHelper;
import com.meldalia.android.services.DownloadIntentService;
import com.meldalia.android.widgets.MyGallery;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

/** A downloaded catalog read in ViewPagerActivity, its pages and their widgets. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    /**
     * Catalog code used by every test except the unknown-code one.
     */
    static final String CODE = "20";
    /** The controller of the reader that open() made last. */
    static ActivityController<ViewPagerActivity> controller;
    /**
     * Used only by download to read the catalog list and find CODE's structure URL.
     */
    static final String LIST_URL =
            "https://studio.catalogs.example/s1/services.php/api/getCatalogsList/app/1/dev/android/ver/1.1";

    @BeforeClass
    public static void startServer() throws Exception {
        // Must run before the @Before download, which fetches from the server.
        StandInServerProcess.ensureStarted();
    }

    @Before
    public void downloadCatalog() {
        // Runs before every test, so each open finds the catalog's files in place.
        download(CODE);
    }

    @Test
    public void showsPagesAndThumbnailsAndGalleryTapMovesPager() {
        ViewPagerActivity activity = open(CODE);
        ViewPager pager = activity.findViewById(R.id.pager);
        // In portrait each pager item is one page: five pages give five items.
        assertEquals(5, pager.getAdapter().getCount());
        assertNotNull(pageImage(activity, 0, R.id.page_view).getDrawable());

        MyGallery gallery = activity.findViewById(R.id.gallery1);
        assertEquals(5, gallery.getAdapter().getCount());
        View thumb = gallery.getAdapter().getView(2, null, gallery);
        assertNotNull(((ImageView) thumb).getDrawable());

        // Position 2 with id 2; the pager is expected to follow the gallery's position.
        gallery.performItemClick(thumb, 2, 2);
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(pageImage(activity, 2, R.id.page_view).getDrawable());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheCoverAloneThenSpreadsOfTwoPages() {
        ViewPagerActivity activity = open(CODE);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Landscape pairs pages after the cover: 5 pages give the cover, then pages 2–3 and 4–5,
        // so 1 + 4/2 = 3 items.
        assertEquals(3, pager.getAdapter().getCount());
        // The cover item hides its second image.
        assertEquals(View.GONE, pageImage(activity, 0, R.id.page_view_2).getVisibility());

        // false turns off smooth scrolling so the item changes at once; idle then runs the posted
        // fragment work.
        pager.setCurrentItem(1, false);
        idle();
        assertNotNull(pageImage(activity, 1, R.id.page_view).getDrawable());
        assertNotNull(pageImage(activity, 1, R.id.page_view_2).getDrawable());
    }

    @Test
    public void areaLinkedToAPageMovesThePager() {
        ViewPagerActivity activity = open(CODE);
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        idle();

        // The first clickable child of item 1 is the area that links to item 3.
        tap(page(activity, 1), placeholderViews(page(activity, 1))[0]);

        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void placeholderWithALinkOpensItsContent() {
        ViewPagerActivity activity = open(CODE);
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        idle();

        // The second clickable child is the placeholder whose link opens content.
        tap(page(activity, 1), placeholderViews(page(activity, 1))[1]);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenericDialogActivity.class.getName(), started.getComponent().getClassName());
        // The extra itself is the failure message, so a failure shows the actual path.
        assertTrue(started.getStringExtra("KEY_DATA"),
                started.getStringExtra("KEY_DATA").endsWith("/Meldalia/20/pages/page_1/info.html"));
    }

    @Test
    public void textWidgetIsOnThePageAndItsActivatorShowsIt() {
        ViewPagerActivity activity = open(CODE);
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        idle();
        ViewGroup page = page(activity, 2);
        TextView text = null;
        // Keeps the last direct TextView child of the page; text stays null when there is none.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof TextView) {
                text = (TextView) page.getChildAt(i);
            }
        }
        assertEquals("Fresh colours for the new season.", text.getText().toString().trim());
        assertEquals(View.GONE, text.getVisibility());

        // The activator is the view added right after the text.
        tap(page, page.getChildAt(indexOf(page, text) + 1));

        assertEquals(View.VISIBLE, text.getVisibility());
    }

    @Test
    public void galleryWidgetShowsItsImagesFromThePageFolder() {
        ViewPagerActivity activity = open(CODE);
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        idle();

        // The gallery widget is a nested ViewPager, a direct child of the page.
        ViewPager gallery = (ViewPager) childOfType(page(activity, 2), ViewPager.class);
        assertEquals(2, gallery.getAdapter().getCount());
        // With ViewPager's default offscreen limit of one, both images of a two-item gallery are
        // attached as children.
        assertNotNull(((ImageView) gallery.getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) gallery.getChildAt(1)).getDrawable());
    }

    @Test
    public void videoStartedFromItsCoverPausesWhenThePageIsLeft() {
        ViewPagerActivity activity = open(CODE);
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(3, false);
        idle();
        ViewGroup page = page(activity, 3);
        FrameLayout frame = (FrameLayout) childOfType(page, FrameLayout.class);
        // The video is the frame's first child; the frame itself starts hidden.
        VideoView video = (VideoView) frame.getChildAt(0);

        // The child after the frame is its activator: the first tap shows the frame and the
        // second, on the frame, starts the video.
        tap(page, page.getChildAt(indexOf(page, frame) + 1));
        assertEquals(View.VISIBLE, frame.getVisibility());
        tap(page, frame);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        pager.beginFakeDrag();
        // Dragging left by 80% of the width passes the halfway mark, so endFakeDrag settles on the
        // next item, from 3 to 4.
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        idle();

        assertEquals(4, pager.getCurrentItem());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void galleryItemIsThePageOfItsThumb() {
        MyGallery gallery = open(CODE).findViewById(R.id.gallery1);
        gallery.setSelection(2);
        assertEquals(2, ((Page) gallery.getSelectedItem()).getPageNumber().intValue());
    }

    @Test
    public void videoPausesWhenAGalleryThumbLeavesItsPage() {
        ViewPagerActivity activity = open(CODE);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3, false);
        idle();
        ViewGroup page = page(activity, 3);
        FrameLayout frame = (FrameLayout) childOfType(page, FrameLayout.class);
        tap(page, page.getChildAt(indexOf(page, frame) + 1));
        tap(page, frame);

        ((MyGallery) activity.findViewById(R.id.gallery1)).performItemClick(null, 4, 4);
        idle();

        assertEquals(ShadowVideoView.PAUSE, shadowOf((VideoView) frame.getChildAt(0)).getCurrentVideoState());
    }

    @Test
    public void areaLinkMovesThePagerOfTheRecreatedActivity() {
        ((ViewPager) open(CODE).findViewById(R.id.pager)).setCurrentItem(1, false);
        // recreate destroys the activity and builds a new instance, so the tap checks that the
        // area links reach the new pager and not the old one.
        controller.recreate();
        idle();
        ViewPagerActivity activity = controller.get();

        tap(page(activity, 1), placeholderViews(page(activity, 1))[0]);

        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void failedSkinDownloadIsNotReportedOk() throws Exception {
        ViewPagerActivity activity = open(CODE);
        // get() blocks until the AsyncTask ends; null is the "not OK" result for both a missing
        // file on the known host and an unknown host.
        assertNull(new DownloadCatalogFile(activity, CODE).execute("https://studio.catalogs.example/s1/common/none.zip").get());
        assertNull(new DownloadCatalogFile(activity, CODE).execute("https://none.example/skin.zip").get());
    }

    @Test
    public void unknownCatalogCodeClosesTheActivity() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class)
                .putExtra("catalogCode", "no-such-catalog");
        // setup runs create, start and resume; with an unlisted code the activity ends up
        // finishing.
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }

    /** Downloads a catalog from the stand-in server, as the Download button starts it. */
    static void download(String code) {
        Context context = RuntimeEnvironment.getApplication();
        String url = null;
        // If CODE is not listed, url stays null and the service gets a null catalogUrl; if it is
        // listed twice, the last entry wins.
        for (CatalogPlaceholder listed : DownloadHelper.getInstance(context).getCatalogs(LIST_URL, context, "no_login")
                .getFullCatalogsList()) {
            if (code.equals(listed.getCatalogCode())) {
                url = listed.getStructureUrl();
            }
        }
        Intent intent = new Intent(context, DownloadIntentService.class)
                .putExtra("catalogCode", code)
                .putExtra("catalogUrl", url)
                .putExtra("progress", 0)
                .putExtra("result_receiver_in", new ResultReceiver(null));
        // handleIntent runs onHandleIntent on the calling thread, so the files are in place when
        // download returns.
        Robolectric.buildIntentService(DownloadIntentService.class, intent).create().handleIntent().destroy();
    }

    static ViewPagerActivity open(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class)
                .putExtra("catalogCode", code);
        controller = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup();
        // The pager is read once; the adapter is set on this same view later.
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // The skin download runs off the main thread; the pages are set up when it ends.
        long end = System.currentTimeMillis() + 20000;
        // Runs until the adapter appears or 20 s pass: idle lets the main-thread completion run,
        // and the 20 ms sleep gives the background download real time.
        while (pager.getAdapter() == null && System.currentTimeMillis() < end) {
            idle();
            SystemClock.sleep(20);
        }
        idle();
        // After the timeout this fails with "pages set up".
        assertNotNull("pages set up", pager.getAdapter());
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ViewGroup page(ViewPagerActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Each pager position is a fragment; its root view is cast to ViewGroup because the
        // helpers walk its children.
        return (ViewGroup) ((PagerAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    static ImageView pageImage(ViewPagerActivity activity, int position, int id) {
        return page(activity, position).findViewById(id);
    }

    /** The page's placeholder views, in the order of catalog.xml. */
    static View[] placeholderViews(ViewGroup page) {
        java.util.List<View> views = new java.util.ArrayList<View>();
        for (int i = 0; i < page.getChildCount(); i++) {
            // Only direct children are checked, and any clickable child counts, so the indexes
            // depend on which children carry click listeners.
            if (page.getChildAt(i).hasOnClickListeners()) {
                views.add(page.getChildAt(i));
            }
        }
        return views.toArray(new View[0]);
    }

    static View childOfType(ViewGroup parent, Class<?> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Returns the first direct child of the type, or null when there is none.
            if (type.isInstance(parent.getChildAt(i))) {
                return parent.getChildAt(i);
            }
        }
        return null;
    }

    static int indexOf(ViewGroup parent, View child) {
        return parent.indexOfChild(child);
    }

    /** A finger's tap on the page at the middle of a view, through the page's ZoomView. */
    static void tap(ViewGroup page, View target) {
        // getLeft and the other edges are relative to the parent, so when target is a direct child
        // of page this is the centre in page's own coordinates.
        float x = (target.getLeft() + target.getRight()) / 2f;
        float y = (target.getTop() + target.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        // The up event comes 50 ms after the down event at the same point, which reads as a tap
        // rather than a drag or a long press.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        page.dispatchTouchEvent(down);
        page.dispatchTouchEvent(up);
        // Moves the clock forward 500 ms so work that the touch handling posts with a delay runs
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
