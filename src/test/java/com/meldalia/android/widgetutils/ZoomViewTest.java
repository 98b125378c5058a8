package com.meldalia.android.widgetutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A tap on a page toggles the bars, a double tap zooms it, a tap on a widget is the widget's. */
@RunWith(RobolectricTestRunner.class)
public class ZoomViewTest {

    private ZoomView page;
    private View area;
    private int pageClicks;
    private int areaClicks;

    @Before
    public void layOutPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new ZoomView(activity, null);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageClicks++;
            }
        });
        area = new View(activity);
        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                areaClicks++;
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(40, 40);
        params.leftMargin = 100;
        params.topMargin = 100;
        page.addView(area, params);
        activity.setContentView(page, new ViewGroup.LayoutParams(300, 400));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singleTapOnThePageGoesToItsClickListener() {
        tap(10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, pageClicks);
        assertEquals(1f, area.getScaleX(), 0f);
    }

    @Test
    public void doubleTapZoomsThePageAndIsNoClick() {
        tap(10, 10);
        tap(10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0, pageClicks);
        assertEquals(2f, area.getScaleX(), 0f);
        // The point tapped stays in place: the area at 100 is now at 10 + (100 - 10) * 2.
        float[] corner = {0, 0};
        area.getMatrix().mapPoints(corner);
        assertEquals(190f, area.getLeft() + corner[0], 0.5f);

        tap(10, 10);
        tap(10, 10);
        assertEquals(1f, area.getScaleX(), 0f);
    }

    @Test
    public void tapOnAWidgetIsTheWidgetsOnly() {
        tap(120, 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, areaClicks);
        assertEquals(0, pageClicks);
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
