/*
 * Icon widget drawn from an image file in the catalog's icon folder and centered on a given point
 * of the page. The constructor resolves the file path first. Only if the file exists does it store
 * the geometry and build the ImageView with its bitmap, click listener and layout parameters.
 * Otherwise the icon stays null and addToView only logs a warning. A tap opens the resolved link
 * in GenericDialogActivity or moves the pager to linkTo.
 */
package com.meldalia.android.widgetutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldalia.android.GenericDialogActivity;
import com.meldalia.android.PageCatolgueFragment;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ManageStats;

import java.io.File;

public class PlaceHolderImage extends PlaceHolder {
    private static final String TAG = PlaceHolderImage.class.getSimpleName();
	private ImageView placeholderIcon;
	private WebView webView;
	private Integer iconWidth, iconHeight, originalIconWidth, originalIconHeight;
	private float iconPx, iconPy, originalIconPx, originalIconPy;
	private Integer index;
	private final PageCatolgueFragment.OnWidgetCallbacks mAdapter;
	private Integer linkTo;
	private final String path;
    private String pathHtml;
	private String idCatalog;

	public PlaceHolderImage(Number id, Integer iconWidth,
			Integer iconHeight, float iconPx, float iconPy,
			String path, String type, String idCatalog,Integer index, Context context, Integer frameWidth,
			Integer frameHeight, String linkHtml,
			Integer linkTo, String idCatalogo, Integer pageVersion, String placeholderName, String catalogName, PageCatolgueFragment.OnWidgetCallbacks mAdapter) {
		super(id, linkHtml, frameWidth, frameHeight,
				context, type, idCatalogo, pageVersion, placeholderName, catalogName);
		
		this.mAdapter=mAdapter;

		String workSpacePath = new FSUtils(context).getCatalogPath(idCatalogo).getAbsolutePath();
				
		// For example, an icon name of "a.png" resolves to the catalog path followed by
		// "/files/ico/a.png".
		this.path = workSpacePath + "/files/ico/" + path;
		
		// without the icon file no placeholder is created
		if (!new File(this.path).exists()) {
		    return;   
		}
		
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
		this.linkTo = linkTo;
		this.iconPx = iconPx;
		this.iconPy = iconPy;
		this.originalIconPx = this.iconPx;
		this.originalIconPy = this.iconPy;
		this.index = index;
		// Taken from the idCatalog argument; the idCatalogo argument is the one passed to the base
		// class and used for the icon path.
		this.idCatalog = idCatalog;
		createPlaceHolder();
	}

	private void createPlaceHolder() {
		// Replaces the base class matrix with a new identity matrix.
		matrix = new Matrix();
		placeholderIcon = new ImageView(context);
		placeholderIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click();

			}
		});
		placeholderIcon.setImageMatrix(matrix);

		// FIT_XY stretches the bitmap to the icon's width and height, whatever the bitmap's own
		// size.
		placeholderIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		bitmap = Bitmap.createBitmap(BitmapFactory.decodeFile(path));
		
        placeholderIcon.setImageBitmap(
        		bitmap);

		// These are set here rather than in the constructor, so they stay null when the icon file
		// is missing.
		originalIconWidth = this.iconWidth;
		originalIconHeight = this.iconHeight;
		placeholderIcon.setLayoutParams(setParams());
	}
	
	/**
	 * With no target page, the tap disables swipe and shows linkHtml in GenericDialogActivity.
	 * pageVersion must be non-null for the stats call.
	 */
	public void click() {
		if (this.linkTo == null) {
			mAdapter.disableSwipe();
			Intent dialogIntent = new Intent(context,
					GenericDialogActivity.class);
			
			dialogIntent.putExtra("KEY_DATA",
					this.linkHtml);
			context.startActivity(dialogIntent);
	    	new ManageStats(context, 4, catalogName, pageVersion.toString(), placeholderName).sendStats();
		} else {
			mAdapter.goToPage(this.linkTo);

		}
	}

	private RelativeLayout.LayoutParams setParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconWidth, iconHeight);

		// the icon is centered on its position
		params.leftMargin = (int)originalIconPx-iconWidth/2;
		params.topMargin = (int)originalIconPy-iconHeight/2; 
		
		// Distance between the icon's right edge and the screen edge, taken as an absolute value.
		int rightOfset = getRightMargin(params.leftMargin);
		int bottomOfset = getBottomMargin(params.topMargin);
		
		if (rightOfset > 0) {
			params.rightMargin = -(rightOfset);
		}
		if (bottomOfset > 0) {
			params.bottomMargin = -(bottomOfset);
		}

		return params;
	}

	int getRightMargin(int paramPx) {
		// context must be an Activity for this cast.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		int screenWidth = display.getWidth();
		// Because of Math.abs the result is never negative, so a negative right margin is set
		// whether the icon stops short of the edge or passes it. On a 1080 px screen with a width
		// of 80, a left margin of 260 gives 740 and a left margin of 1050 gives 50. Only an icon
		// ending exactly at the edge gives 0.
		return Math.abs((paramPx + iconWidth)-screenWidth);
	}

	int getBottomMargin(int paramPy) {
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		int screenHeight = display.getHeight();
		return Math.abs((paramPy + iconHeight)-screenHeight);
	}

	@Override
	public void addToView(ViewGroup view) {
	    if (placeholderIcon != null) {
	        view.addView(placeholderIcon);
	    } else {
	        Log.w(TAG, "placeholderIcon is null in addToView");
	    }
	}

}
