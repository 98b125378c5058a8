/*
 * Opens GenericDialogActivity with a KEY_DATA extra and checks three behaviours: local files load
 * as file URLs, empty data closes the activity at once, and full-screen video comes back out. The
 * web view is found as the first child of the content's first child. Full screen is entered by
 * calling the web view's chrome client directly.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A placeholder's content in GenericDialogActivity, and its video in full screen. */
@RunWith(RobolectricTestRunner.class)
public class GenericDialogActivityTest {

    @Test
    public void localHtmlFileIsShownFromDisk() {
        GenericDialogActivity activity = open("/sdcard/app/Meldalia/20/pages/page_1/info.html");

        assertEquals("file:///sdcard/app/Meldalia/20/pages/page_1/info.html",
                shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(webView(activity).getSettings().getAllowFileAccess());
    }

    @Test
    public void placeholderWithoutContentClosesAtOnce() {
        // Empty data finishes the activity right after setup.
        assertTrue(open("").isFinishing());
    }

    @Test
    public void videoEndLeavesFullScreen() throws Exception {
        GenericDialogActivity activity = open("https://video.example/embed/demo");
        VideoEnabledWebView webView = webView(activity);
        FrameLayout video = new FrameLayout(activity);
        // Entering full screen hides the web view as INVISIBLE.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, (WebChromeClient.CustomViewCallback) () -> { });
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Calls notifyVideoEnd through reflection on the JavaScript interface registered as
        // _VideoEnabledWebView, as the page's script would.
        Object script = shadowOf(webView).getJavascriptInterface("_VideoEnabledWebView");
        script.getClass().getMethod("notifyVideoEnd").invoke(script);
        // The assertions hold only after the main looper has run what is queued.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(null, video.getParent());
    }

    /**
     * The first back press only leaves full screen; the second closes the activity.
     */
    @Test
    public void backLeavesFullScreenBeforeClosing() {
        GenericDialogActivity activity = open("https://video.example/embed/demo");
        VideoEnabledWebView webView = webView(activity);
        shadowOf(webView).getWebChromeClient().onShowCustomView(new FrameLayout(activity),
                (WebChromeClient.CustomViewCallback) () -> { });

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, webView.getVisibility());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static GenericDialogActivity open(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericDialogActivity.class)
                .putExtra("KEY_DATA", data);
        // setup carries the activity through create, start and resume.
        return Robolectric.buildActivity(GenericDialogActivity.class, intent).setup().get();
    }

    private static VideoEnabledWebView webView(GenericDialogActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Depends on the web view being the first child of the content's first child.
        return (VideoEnabledWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
}
