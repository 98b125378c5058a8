/*
 * Base for page widgets that keep their current and original geometry and may carry an activator
 * icon that toggles them. The constructor stores position and size, copies each value into an
 * "original" field, and builds the activator when its x, y and icon are all set. A click on the
 * activator's ImageView calls changeVisibility, which flips the flag and dispatches to the
 * subclass's show or hide. Screen-size helpers cast the context to Activity, so the context passed
 * in must be an Activity whenever they run. Subclasses supply show, hide and addToView.
 */
package com.meldalia.android.widgetutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldalia.android.utils.FSUtils;

import java.io.File;

public abstract class Widget {
	protected Context context;
	protected String type;
	private String mCatalogId;
	protected Integer widgetPx,  originalWidgetPx;
	protected Integer widgetPy, originalWidgetPy;
	protected Integer widgetWidth, originalWidgetWidth;
	protected Integer widgetHeight, originalWidgetHeight;
	private Number mId;
	
	protected Integer activatorPx;
	protected Integer originalActivatorPx;
	protected Integer activatorPy;
	protected Integer originalActivatorPy;
	protected Integer activatorWidth;
	protected Integer activatorHeight;
	protected Integer originalActivatorWidth;
	protected Integer originalActivatorHeight;
	
	protected boolean visibility;
	protected String activatorIconPath; 
	protected ImageView imageView;
	protected Matrix matrix;
	private String path; 
	protected Bitmap bitmap;
	protected boolean activatorPresence; 
	
	public Number getId() {
		return mId;
	}
	
	protected Widget(Number id, Integer px, Integer py, Integer width, Integer height, 
			String widgetType, Context applicationContext, Integer aPx, Integer aPy, String aIcon, 
			int aWidth, int aHeight, String catalogId) {
		mId = id;
		context = applicationContext;
		type = widgetType;
		
		widgetPx = px;
		// Activator size is stored before createActivator runs, because setActParams reads these
		// fields to build the layout params.
		activatorWidth = aWidth;
		activatorHeight = aHeight;
		mCatalogId = catalogId;
		
		originalWidgetPx = widgetPx;
		
		widgetPy = py;
		originalWidgetPy = widgetPy;
		
		widgetWidth = width;
		originalWidgetWidth = widgetWidth;
		
		widgetHeight = height;
		originalWidgetHeight = widgetHeight;
		
		activatorPx = aPx;
		originalActivatorPx = activatorPx;
		
		activatorPy = aPy;
		originalActivatorPy = activatorPy;
		
		activatorIconPath = aIcon;
		
		visibility = true;
		// A zero x or y, or a null icon, means the widget has no activator and stays visible;
		// otherwise createActivator sets it hidden.
		activatorPresence = originalActivatorPx != 0 && activatorPy != 0 && activatorIconPath != null;
		if(activatorPresence) {
			createActivator(aPx, aPy, aIcon);
		}
	}
	
	/**
	 * @param left left margin of the widget
	 * @return space between the widget's right edge and the screen's right edge
	 */
	int getRightMargin(int left) {
		// Example: with a screen 1080 wide, left 100 and width 300, the result is 680; it turns
		// negative when the widget runs past the right edge.
		int screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		return screenWidth - (left + widgetWidth);
	}
	
	/**
	 * @param top top margin of the widget
	 * @return space between the widget's bottom edge and the screen's bottom edge
	 */
	int getBottomMargin(int top) {
		int screenHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
		return screenHeight - (top + widgetHeight);
	}
	
	/**
	 * Toggles the widget between shown and hidden.
	 */
	public void changeVisibility() {
		// The flag is flipped before dispatching, so show or hide runs with the new state already
		// stored.
		visibility = !visibility;
		if(visibility) {
			this.show();
		} else {
			this.hide();
		}
	}
	
	public abstract void show();
	
	public abstract void hide();
	
	/**
	 * 
	 * @param px маргин слева
	 * @param py маргин сверху
	 * @param aPath путь к изображению
	 */
	private void createActivator(Integer px, Integer py, String aPath) {
	  	// With an activator the widget starts hidden, so the first click on the icon shows it.
	  	visibility = false;
		
	  	matrix = new Matrix();
		imageView = new ImageView(context);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Widget.this.changeVisibility();
			}
		});
		imageView.setImageMatrix(matrix);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		FSUtils fsUtils = new FSUtils(context);
		File catalogFolder = fsUtils.getCatalogPath(mCatalogId);
		// The icon is read from the catalog folder's files/ico directory, by the catalog id given
		// to the constructor.
		path = catalogFolder.getAbsolutePath() + "/files/ico/" + aPath;
		bitmap = BitmapFactory.decodeFile(path);
		bitmap = Bitmap.createBitmap(bitmap);
		imageView.setImageBitmap(bitmap);
		
		// The current activator size becomes the original one here, so this pair is only set when
		// an activator exists.
		originalActivatorWidth = activatorWidth;
		originalActivatorHeight = activatorHeight;
		
		imageView.setLayoutParams(this.setActParams());
	}
	
	/**
	 * Builds the activator's layout params; negative right/bottom margins let it reach past the screen edge.
	 */
	private RelativeLayout.LayoutParams setActParams() {
		RelativeLayout.LayoutParams toReturn = new RelativeLayout.LayoutParams(activatorWidth, activatorHeight);
		toReturn.leftMargin = activatorPx;
		toReturn.topMargin = activatorPy;
		
		// Example: on a 1080-wide screen with activatorPx 1000 and width 120, the distance is 40
		// and rightMargin becomes -40; with activatorPx 100 it is 860, giving -860.
		int rightMargin = getActivatorRightMargin(toReturn.leftMargin);
		int bottomMargin = getActivatorBottomMargin(toReturn.topMargin);
		
		if (rightMargin > 0) {
			toReturn.rightMargin = - rightMargin;
		}
		if (bottomMargin > 0) {
			toReturn.bottomMargin = - bottomMargin;
		}
		return toReturn;
	}
	
	private int getActivatorRightMargin(int leftMargin) {
		int screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
		// Math.abs makes this the distance between the icon's right edge and the screen edge,
		// whichever side the edge falls on.
		return Math.abs(leftMargin + activatorWidth - screenWidth);
	}
	
	private int getActivatorBottomMargin(int topMargin) {
		int screenHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
		return Math.abs(topMargin + activatorHeight - screenHeight);
	}
		
	/**
	 * @param x horizontal shift
	 * @param y vertical shift
	 */
	public void translateActivator(float x, float y) {
		if(imageView != null) {
			// The stored coordinates follow the matrix shift, but the int cast drops fractions, so
			// many small moves can drift from the matrix offset.
			activatorPx = (int) (activatorPx + x);
			activatorPy = (int) (activatorPy + y);
			matrix.postTranslate(x, y);
			imageView.setImageMatrix(matrix);
		}
	}
	
	/**
	 * Converts a value in dp to pixels for the current screen density.
	 * @return the value in pixels
	 */
	protected int convertDpToPixels(float pDP) {
		// Example: at densityDpi 480 the factor is 480 / 160 = 3, so 10 dp gives 30 px; the cast
		// truncates any fraction.
		return (int) (pDP * ((float) context.getResources().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT));
	} 
	
	public String getType() {
		return type;
	}
	
	public void setType(String aType) {
		this.type = aType;
	}
	
	public abstract void addToView(ViewGroup targetView);
}
