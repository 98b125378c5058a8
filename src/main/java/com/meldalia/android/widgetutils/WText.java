package com.meldalia.android.widgetutils;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A box on the page with its HTML text on its background colour; a longer text scrolls.
 */
public class WText extends Widget {
	private final TextView textView;

	public WText(Number id, Integer px, Integer py, Integer width, Integer height,
			String widgetType, Context applicationContext, int aPx, int aPy, String aIcon,
			int aWidth, int aHeight, String textHtml, String backgroundColor, String catalogId) {
		super(id, px, py, width, height, widgetType, applicationContext, aPx, aPy, aIcon,
				aWidth, aHeight, catalogId);
		textView = new TextView(context);
		if (textHtml != null) {
			textView.setText(Html.fromHtml(textHtml));
		}
		// Links in the text open, and a text longer than the box scrolls.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		if (backgroundColor != null) {
			textView.setBackgroundColor(parseColor(backgroundColor));
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
		params.leftMargin = widgetPx;
		params.topMargin = widgetPy;
		textView.setLayoutParams(params);
	}

	/**
	 * Reads "r|g|b", as placeholder borders are written, or "#rrggbb"; a colour that reads as
	 * neither leaves the box transparent.
	 */
	private static int parseColor(String color) {
		try {
			if (color.contains("|")) {
				String[] rgb = color.split("\\|");
				return Color.rgb(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
						Integer.parseInt(rgb[2].trim()));
			}
			return Color.parseColor(color.trim());
		} catch (RuntimeException e) {
			return Color.TRANSPARENT;
		}
	}

	@Override
	public void show() {
		textView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		textView.setVisibility(View.GONE);
	}

	@Override
	public void addToView(ViewGroup targetView) {
		textView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		targetView.addView(textView);
		if (activatorPresence) {
			targetView.addView(imageView);
		}
	}
}
