package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.widgets.MyGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** J13 and J14: a downloaded catalog read in ViewPagerActivity, its pages and their widgets. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    static final String CODE = "20";

    @Before
    public void layOutCatalog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReaderCatalog.layOut(context, CODE, CATALOG_XML, "p1.jpg", "p2.jpg", "p3.jpg", "p4.jpg");
        ReaderCatalog.image(context, CODE, "files/ico/info.png");
        ReaderCatalog.file(context, CODE, "pages/page_1/info.html",
                "<html><body><table><tr><td>Open Monday to Saturday.</td></tr></table></body></html>");
    }

    @Test
    public void showsPagesAndThumbnailsAndGalleryTapMovesPager() {
        ViewPagerActivity activity = open(CODE);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertNotNull(pageImage(activity, 0, R.id.page_view).getDrawable());

        MyGallery gallery = activity.findViewById(R.id.gallery1);
        assertEquals(5, gallery.getAdapter().getCount());
        View thumb = gallery.getAdapter().getView(2, null, gallery);
        assertNotNull(((ImageView) thumb).getDrawable());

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
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, pageImage(activity, 0, R.id.page_view_2).getVisibility());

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

        tap(page(activity, 1), placeholderViews(page(activity, 1))[0]);

        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void placeholderWithALinkOpensItsContent() {
        ViewPagerActivity activity = open(CODE);
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        idle();

        tap(page(activity, 1), placeholderViews(page(activity, 1))[1]);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenericDialogActivity.class.getName(), started.getComponent().getClassName());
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
    public void unknownCatalogCodeClosesTheActivity() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class)
                .putExtra("catalogCode", "no-such-catalog");
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }

    static ViewPagerActivity open(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class)
                .putExtra("catalogCode", code);
        ActivityController<ViewPagerActivity> controller =
                Robolectric.buildActivity(ViewPagerActivity.class, intent).setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // The skin download runs off the main thread; the pages are set up when it ends.
        long end = System.currentTimeMillis() + 20000;
        while (pager.getAdapter() == null && System.currentTimeMillis() < end) {
            idle();
            SystemClock.sleep(20);
        }
        idle();
        assertNotNull("pages set up", pager.getAdapter());
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ViewGroup page(ViewPagerActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return (ViewGroup) ((PagerAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    static ImageView pageImage(ViewPagerActivity activity, int position, int id) {
        return page(activity, position).findViewById(id);
    }

    /** The page's placeholder views, in the order of catalog.xml. */
    static View[] placeholderViews(ViewGroup page) {
        java.util.List<View> views = new java.util.ArrayList<View>();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i).hasOnClickListeners()) {
                views.add(page.getChildAt(i));
            }
        }
        return views.toArray(new View[0]);
    }

    static int indexOf(ViewGroup parent, View child) {
        return parent.indexOfChild(child);
    }

    /** A finger's tap on the page at the middle of a view, through the page's ZoomView. */
    static void tap(ViewGroup page, View target) {
        float x = (target.getLeft() + target.getRight()) / 2f;
        float y = (target.getTop() + target.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        page.dispatchTouchEvent(down);
        page.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static final String CATALOG_XML = "<catalog type=\"0\"><name>Spring collection</name><pagesCount>4</pagesCount>"
            + "<cover>cover.jpg</cover><urlskinzip>http://127.0.0.1:9/skin.zip</urlskinzip><urlxmldbzip>db.zip</urlxmldbzip>"
            + "<indexes><pageindex><page pid=\"1\" name=\"Welcome\"/></pageindex><detailindex/></indexes><pages>"
            + "<page id=\"1\" type=\"0\" number=\"1\" progressive=\"1\"><urlpagezip>1.zip</urlpagezip>"
            + "<image width=\"240\" height=\"320\">p1.jpg</image><placeholders>"
            + "<placeholder did=\"5\" type=\"area\"><x>20</x><y>250</y><width>100</width><height>40</height><linktopid>3</linktopid></placeholder>"
            + "<placeholder did=\"6\" type=\"image\"><x>190</x><y>20</y><width>24</width><height>24</height><image>info.png</image>"
            + "<link>info.html</link><linkwidth>200</linkwidth><linkheight>150</linkheight></placeholder>"
            + "</placeholders></page>"
            + "<page id=\"2\" type=\"0\" number=\"2\" progressive=\"2\"><urlpagezip>2.zip</urlpagezip>"
            + "<image width=\"240\" height=\"320\">p2.jpg</image><widgets>"
            + "<widget did=\"1\" type=\"wtext\"><x>20</x><y>40</y><width>200</width><height>80</height>"
            + "<backgroundcolor>#FFFFEE</backgroundcolor><texthtml>&lt;p&gt;Fresh colours for the new season.&lt;/p&gt;</texthtml>"
            + "<activator><image>info.png</image><x>20</x><y>10</y></activator></widget>"
            + "</widgets></page>"
            + "<page id=\"3\" type=\"0\" number=\"3\" progressive=\"3\"><urlpagezip>3.zip</urlpagezip>"
            + "<image width=\"240\" height=\"320\">p3.jpg</image></page>"
            + "<page id=\"4\" type=\"0\" number=\"4\" progressive=\"4\"><urlpagezip>4.zip</urlpagezip>"
            + "<image width=\"240\" height=\"320\">p4.jpg</image></page>"
            + "</pages></catalog>";
}
