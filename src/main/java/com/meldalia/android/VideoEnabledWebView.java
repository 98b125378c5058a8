package com.meldalia.android;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView whose VideoEnabledWebChromeClient learns of an HTML5 video's end: the script the
 * client loads calls _VideoEnabledWebView.notifyVideoEnd(), which leaves full screen.
 */
public class VideoEnabledWebView extends WebView {
    private VideoEnabledWebChromeClient videoEnabledWebChromeClient;

    public VideoEnabledWebView(Context context) {
        super(context);
        addJavascriptInterface(new JavascriptInterface(), "_VideoEnabledWebView");
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (client instanceof VideoEnabledWebChromeClient) {
            videoEnabledWebChromeClient = (VideoEnabledWebChromeClient) client;
        }
        super.setWebChromeClient(client);
    }

    public class JavascriptInterface {
        /**
         * Called on the web view's script thread, so full screen is left on the UI thread.
         */
        @android.webkit.JavascriptInterface
        public void notifyVideoEnd() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (videoEnabledWebChromeClient != null) {
                        videoEnabledWebChromeClient.onHideCustomView();
                    }
                }
            });
        }
    }
}
