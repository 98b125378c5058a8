/*
 * Tappable rectangle, drawn as a colored outline at a fixed position on a page. The constructor
 * stores the area's origin and size, then createArea sets the border color, click listener and
 * layout parameters on the inherited image view. A tap either opens GenericDialogActivity with the
 * resolved link or moves the pager to linkTo.
 */
package com.meldalia.android.widgetutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.meldalia.android.GenericDialogActivity;
import com.meldalia.android.PageCatolgueFragment;
import com.meldalia.android.utils.ManageStats;

public class PlaceHolderArea extends PlaceHolder {
	private VideoView videoView;
	private WebView webView;
	/**
	 * The originalArea fields keep the constructor values; this class never changes them.
	 */
	private float areaPx, areaPy, originalAreaPx, originalAreaPy;
	private Integer areaWidth, areaHeight, originalAreaWidth, originalAreaHeight;
	private final Integer index;
	private final Integer linkTo;
	private final String borderColor, idCatalog;
	/**
	 * Receives page changes, and swipe disabling when a tap opens content.
	 */
	private final PageCatolgueFragment.OnWidgetCallbacks mainAdapter;

	public PlaceHolderArea(Number id, Integer areaWidth,
			Integer areaHeight, Integer areaPx, Integer areaPy, String type,
			Context context, Integer frameWidth, Integer frameHeight,
			String linkHtml, Integer linkTo, String borderColor, Integer index,
			String idCatolog, Integer pageVersion, PageCatolgueFragment.OnWidgetCallbacks mainAdapter, String placeholderName, String catalogName) {
		super(id,  linkHtml, frameWidth,
				frameHeight, context, type, idCatolog, pageVersion, placeholderName, catalogName);
		this.borderColor = borderColor;
		this.linkTo = linkTo;
		// The Integer arguments are unboxed, so they must be non-null.
		this.areaPx = areaPx.intValue();
		this.areaPy = areaPy.intValue();
		this.originalAreaPx = this.areaPx;
		this.originalAreaPy = this.areaPy;
		this.areaWidth = areaWidth.intValue();
		this.areaHeight = areaHeight.intValue();
		this.originalAreaWidth = this.areaWidth;
		this.originalAreaHeight = this.areaHeight;
		this.index = index;
		this.idCatalog = idCatolog;
		this.mainAdapter = mainAdapter;
		createArea();
	}

	@Override
	public void addToView(ViewGroup view) {
		view.addView(imageView);
	}

	/**
	 * borderColor has the form "r|g|b" with three decimal components; for example "255|0|0" gives
	 * opaque red. A null color gives a fully transparent outline, so the area is invisible but
	 * still tappable.
	 */
	public void createArea() {
		int colorArea;
		if (this.borderColor != null) {
			String[] rgb = this.borderColor.split("\\|");
			colorArea = Color.rgb(Integer.parseInt(rgb[0]),
					Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
			imageView.setBorderColor(colorArea);
		} else {
			imageView.setBorderColor(Color.argb(0, 0, 0, 0));
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click();

			}
		});

		imageView.setLayoutParams(setParams());
		// In MATRIX mode this shifts any drawn image content by the area origin, on top of the
		// layout margins.
		matrix.postTranslate(this.areaPx, this.areaPy);

		imageView.setImageMatrix(matrix);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);

	}

	public void click() {
		
		// With no target page, the tap disables swipe and opens the linked content. pageVersion
		// must be non-null for the stats call.
		if (this.linkTo == null) {
			mainAdapter.disableSwipe();
			Intent dialogIntent = new Intent(context,
					GenericDialogActivity.class);
			
			dialogIntent.putExtra("KEY_DATA",
					this.linkHtml);
			context.startActivity(dialogIntent);
	    	new ManageStats(context, 4, catalogName, pageVersion.toString(), placeholderName).sendStats();
		} else {
			mainAdapter.goToPage(this.linkTo);

		}
	}

	/**
	 * The left and top margins place the area at its origin inside a RelativeLayout.
	 */
	private RelativeLayout.LayoutParams setParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.areaWidth,
				this.areaHeight);

		params.leftMargin = (int) areaPx;
		params.topMargin = (int) areaPy;

		// This is the space left between the area's far edge and the screen edge. On a 1080 px
		// screen, an area at x 100 that is 200 px wide leaves 780, which gives a right margin of
		// -780. When the area reaches or passes the edge, the value is not positive and the margin
		// keeps its default.
		int rightMargin = getRightMargin((int) areaPx);
		int bottomMargin = getBottomMargin((int) areaPy);
		if (rightMargin > 0) {
			params.rightMargin = -(rightMargin);
		}
		if (bottomMargin > 0) {
			params.bottomMargin = -(bottomMargin);
		}

		return params;
	}

	int getRightMargin(int paramPx) {
		// context must be an Activity for this cast.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		int screenWidth = display.getWidth();


		return screenWidth - (paramPx + this.areaWidth);
	}

	int getBottomMargin(int paramPy) {
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		int screenHeight = display.getHeight();

		return screenHeight - (paramPy + this.areaHeight);
	}
}
