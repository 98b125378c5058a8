/*
 * Starts the server process and puts the store in place, then launches the app through Host. It
 * lets the main looper run until the activity Host reports as started shows its lists, and waits
 * for their row counts to settle. It then prints the screen's texts and each list's rows, and
 * draws the window into a PNG. find and texts are both depth-first walks that append into the list
 * they are given and return that same list.
 */
package com.meldalia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The README's start, not a test (left out of `mvn test`; run with -Dtest=StartApp): starts the
 * stand-in server, then the app from its launcher as a device does, with Robolectric as the host.
 * Prints what the catalogs screen lists and saves it as target/start/catalogs.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServerProcess.ensureStarted();
        Host.putStoreInPlace();
        Activity splash = Host.launch();
        System.out.println("splash: " + splash.getClass().getSimpleName());
        // Advances the main looper's clock by three seconds and runs what falls due, so work the
        // splash posts with a delay of up to three seconds has run before the started activities
        // are read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Activity screen = Host.openStartedActivities(splash);

        // Waits until every list has its adapter and their counts have stayed the same for a second.
        List<AdapterView<?>> lists = new ArrayList<>();
        // Holds the previous poll's signature; a poll counts as settled only when it matches this.
        String counts = "";
        // Bounded at 300 polls of 100 ms, about 30 s, and ends early after 10 matching polls in a
        // row, about one second of stable counts.
        for (int i = 0, same = 0; i < 300 && same < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            lists = find(screen.getWindow().getDecorView(), new ArrayList<>());
            // Each list adds "-" while it has no adapter, or else its count, with no separator:
            // lists of 3 and 12 rows give "312", and a list without an adapter gives "3-".
            String now = lists.stream().map(list -> list.getAdapter() == null ? "-" : "" + list.getCount()).reduce("", String::concat);
            // The streak grows only when lists exist, all have adapters and the signature repeats,
            // so "3-" followed by "312" restarts it at 0.
            same = !lists.isEmpty() && !now.contains("-") && now.equals(counts) ? same + 1 : 0;
            counts = now;
        }
        System.out.println("catalogs screen: " + screen.getClass().getSimpleName());
        // texts stops at adapter views, so rows are left out here and printed per list below.
        for (String text : texts(screen.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println("  " + text);
        }
        for (AdapterView<?> list : lists) {
            System.out.println("  " + screen.getResources().getResourceEntryName(list.getId()) + ":");
            for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
                // getView with a null convertView inflates a fresh row for each position, and that
                // row's visible texts are joined with " | ".
                System.out.println("    " + String.join(" | ", texts(list.getAdapter().getView(i, null, list), new ArrayList<>())));
            }
        }

        View decor = screen.getWindow().getDecorView();
        // Sized from the decor view's current layout, so the image covers the window as laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class makes this draw real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start/catalogs.png");
        // Creates target/start when it is missing; the boolean result is not checked.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /**
     * Adds every AdapterView in pre-order and still descends into it, because an AdapterView is a
     * ViewGroup, so lists nested inside lists are found too.
     */
    private static List<AdapterView<?>> find(View view, List<AdapterView<?>> lists) {
        if (view instanceof AdapterView) {
            lists.add((AdapterView<?>) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), lists);
        }
        return lists;
    }

    /** The texts of the visible TextViews under view, outside lists. */
    private static List<String> texts(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE cuts off its whole subtree.
        if (view.getVisibility() != View.VISIBLE || view instanceof AdapterView) {
            return texts;
        }
        // TextViews with empty text add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
