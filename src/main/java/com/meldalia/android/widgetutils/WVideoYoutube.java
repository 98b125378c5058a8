package com.meldalia.android.widgetutils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.meldalia.android.VideoEnabledWebChromeClient;
import com.meldalia.android.VideoEnabledWebView;

/**
 * A web video (an embed page's address) in a web view on the page; in full screen it covers
 * the page.
 */
public class WVideoYoutube extends Widget {
	private final VideoEnabledWebView webView;

	public WVideoYoutube(Number id, Integer px, Integer py, Integer width, Integer height,
			String widgetType, Context applicationContext, int aPx, int aPy, String aIcon,
			int aWidth, int aHeight, String videoWeb, FragmentManager fragmentManager,
			String catalogId) {
		super(id, px, py, width, height, widgetType, applicationContext, aPx, aPy, aIcon,
				aWidth, aHeight, catalogId);
		webView = new VideoEnabledWebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		// Pages the embed opens stay in this view.
		webView.setWebViewClient(new WebViewClient());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
		params.leftMargin = widgetPx;
		params.topMargin = widgetPy;
		webView.setLayoutParams(params);
		if (videoWeb != null) {
			webView.loadUrl(videoWeb);
		}
	}

	@Override
	public void show() {
		webView.onResume();
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		// Pausing the web view stops its video.
		webView.onPause();
		webView.setVisibility(View.GONE);
	}

	@Override
	public void addToView(ViewGroup targetView) {
		webView.setWebChromeClient(new VideoEnabledWebChromeClient(context, webView, targetView,
				null, webView));
		webView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		targetView.addView(webView);
		if (activatorPresence) {
			targetView.addView(imageView);
		}
	}
}
