package com.meldalia.android;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Shows a placeholder's content, given in KEY_DATA: a web address, or the path of the page's
 * local HTML file. A video in it can go full screen over the whole window.
 */
public class GenericDialogActivity extends AppCompatActivity {
    private static final String KEY_DATA = "KEY_DATA";

    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getStringExtra(KEY_DATA);
        // A placeholder whose HTML names no address has nothing to show.
        if (TextUtils.isEmpty(data)) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        webView = new VideoEnabledWebView(this);
        FrameLayout videoLayout = new FrameLayout(this);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(videoLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webChromeClient = new VideoEnabledWebChromeClient(this, webView, videoLayout, null, webView);
        webView.setWebChromeClient(webChromeClient);

        if (data.startsWith(File.separator)) {
            webView.getSettings().setAllowFileAccess(true);
            webView.loadUrl("file://" + data);
        } else {
            webView.loadUrl(data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves a full-screen video first.
        if (webChromeClient != null && webChromeClient.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
