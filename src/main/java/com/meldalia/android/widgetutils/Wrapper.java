package com.meldalia.android.widgetutils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.meldalia.android.PageCatolgueFragment;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.Widgets;
import com.meldalia.android.utils.FSUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Класс обертка для вызова методов определенного виджета
 */
public class Wrapper {
	/**
	 * getWidget and getPlaceholder return these vectors themselves, so callers see later
	 * additions.
	 */
	private final Vector<Widget> widgets;
	private final Vector<PlaceHolder> placeholders;
	private final Context context;
	private final FragmentManager mFragmentManager;
	private final Catalog catalog;
	private final Integer index;
	
	//для изображения кнопок виджетов
	private int actX = 0;
	private int actY = 0;
	private int actW = 0;
	private int actH = 0;
	private String actImage = null;
	
	//для обеспечения единства пропорций
	private Integer px, py, w, h;
	/**
	 * Starts at 0, so setScaleFactor must be called before setWidget or setPlaceholder, or every
	 * size is 0. px, py, w, h and the act* fields are scratch values. Each measure call overwrites
	 * them and the add method reads them right after, so the measure call must come first.
	 */
	private float mScaleFactor;
	private int mHeightOffset;
	private int mWidthOffset;
	private PageCatolgueFragment.OnWidgetCallbacks mainAdapter;
	
	/**
	 * @param pContext the current context
	 * @param fragmentManager the fragment manager used by the widgets
	 * @param pCatalog the catalog the page belongs to
	 * @param pPageIndex the page index which to set the widgets
	 */
	public Wrapper(Context pContext, FragmentManager fragmentManager, Catalog pCatalog, Integer pPageIndex) {
		mFragmentManager = fragmentManager;
		widgets = new Vector<Widget>();
		placeholders = new Vector<PlaceHolder>();
		context = pContext;
		catalog = pCatalog;
		index = pPageIndex;
	}
	
	/**
	 * @return the widgets
	 */
	public Vector<Widget> getWidget() {
		return widgets;
	}

	/**
	 * @return the placeholders
	 */
	public Vector<PlaceHolder> getPlaceholder() {
		return placeholders;
	}
	
	/**
	 * Placeholders are added before widgets, so widgets are drawn on top of them.
	 */
	public void addToView(ViewGroup targetView) {
		Iterator<PlaceHolder> phIter = placeholders.iterator();
		while(phIter.hasNext()) {
			phIter.next().addToView(targetView);
		}
		
		Iterator<Widget> wIter = widgets.iterator();
		while(wIter.hasNext()) {
			wIter.next().addToView(targetView);
		}
	}
	
	/**
	 * Parse the widgets and put them in the corresponding vector
	 * @param widgetset list of parsed widgets
	 * @param pAppContext the current application's context
	 * @param pMainAdapter callbacks for the widgets
	 */
	public void setWidget(List<Widgets> widgetset, Context pAppContext, PageCatolgueFragment.OnWidgetCallbacks pMainAdapter) {
		mainAdapter = pMainAdapter;
		int i;
		
		// Types match exactly and case-sensitively; an unknown type adds nothing.
		for(i = 0; i < widgetset.size(); i++) {
			if("wtext".equals(widgetset.get(i).getType())) {
				addWText(widgetset, pAppContext, i);
			}
			if("wgallery".equals(widgetset.get(i).getType())) {
				addWGallery(widgetset, pAppContext, i);
			}
			if("wvideo".equals(widgetset.get(i).getType())) {
				addWVideo(widgetset, pAppContext, i);
			}
			if ("wvideoyoutube".equals(widgetset.get(i).getType())) {
				addWVideoYoutube(widgetset, pAppContext, i);
			}
		}
	}
	
	/**
	 * Parse the placeholders and put them in the corresponding vector
	 * @param placeholderset list of parsed placeholders
	 * @param pAppContext the current application's context
	 */
	public void setPlaceholder(List<Placeholder> placeholderset, Context pAppContext, PageCatolgueFragment.OnWidgetCallbacks pMainAdapter, Integer pPageIndex, Page page, String catalogName) {
		mainAdapter = pMainAdapter;
		// This local hides the field of the same name. It must be index-aligned with
		// placeholderset: entry i of both lists is taken as the same placeholder, and a shorter
		// page list throws IndexOutOfBoundsException.
		List<Placeholder> placeholders = page.getPlaceholders();
		int i;
		
		for(i = 0; i < placeholderset.size(); i++) {
			// Any type other than "area", null included, becomes an image placeholder.
			if("area".equals(placeholderset.get(i).getType())) {
				String placeholderName = placeholders.get(i).getPlaceholderId().toString();
				addPArea(placeholderset, pAppContext, i, pPageIndex, placeholderName, catalogName);
			} else {
				String placeholderName = placeholders.get(i).getPlaceholderId().toString();
				addPImage(placeholderset, pAppContext, i, pPageIndex, placeholderName, catalogName);
			}
		}
	}
	
	/**
	 * calculate the widget's position, width and height according to the page's width and height plus the page offset
	 * @param widgetset list of parsed widgets
	 * @param widgetIndex corresponding widget index for which to re-calculate the values
	 */
	private void getWidgetMeasure(List<Widgets> widgetset, int widgetIndex, String catalogId) {
		
		Point widgetPosition = widgetset.get(widgetIndex).getPosition();
		// Scaling truncates: x 201 at scale 1.5 gives 301. Offsets are added after scaling, so
		// they are in screen pixels.
		px = (int) (widgetPosition.x * mScaleFactor);
		py = (int) (widgetPosition.y * mScaleFactor);
		
		Integer widgetWidth = (Integer) widgetset.get(widgetIndex).getWidth();
		Integer widgetHeight = (Integer) widgetset.get(widgetIndex).getHeight();
		w = (int) (widgetWidth * mScaleFactor);
		h = (int) (widgetHeight* mScaleFactor);
		
		//сдвигаем в случае двух страниц
		px = px + mWidthOffset;
		py = py + mHeightOffset;
		
		//корректировка для несоответствия по пропорции
		if (widgetset.get(widgetIndex).getActX() != null && widgetset.get(widgetIndex).getActY() != null ) {
			// ActX and ActY must be numeric strings; parseInt throws otherwise.
			actX = Integer.parseInt(widgetset.get(widgetIndex).getActX());
			actX = (int) (actX * mScaleFactor);
			actY = Integer.parseInt(widgetset.get(widgetIndex).getActY());
			actY = (int) (actY * mScaleFactor);
			
			actX = actX + mWidthOffset;
			actY = actY + mHeightOffset;
			
			actImage = widgetset.get(widgetIndex).getActImage();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the size is read, and no pixels are loaded. An unreadable file leaves outWidth
			// and outHeight at -1, which gives a negative size after scaling.
			options.inJustDecodeBounds = true;
			
			
			FSUtils fsUtils = new FSUtils(context);
			// The argument here is the catalog id.
			File catalogFolder = fsUtils.getCatalogPath(catalogId);
			String buttonPath = catalogFolder.getAbsolutePath() + "/files/ico/" + actImage;
					
			// only the image bounds are decoded
			BitmapFactory.decodeFile(buttonPath,options);
			actW = options.outWidth;
			
			actH = options.outHeight;
			
			actW = (int) (actW * mScaleFactor);
			actH = (int) (actH * mScaleFactor);
		} else {
			// Reset so a widget without an activator does not inherit the previous widget's
			// values.
			actX = 0;
			actY = 0;
			actW = 0;
			actH = 0;
			actImage = null;
		}
	}
	
	/**
	 * calculate the placeholder's position and width/height according to the page's width and height plus the page offset
	 * @param placeholderset list of parsed placeholders
	 * @param index corresponding placeholder index for which to re-calculate the values
	 * @param catalogId id of the catalog holding the placeholder's image
	 */
	private void getPlaceholderMeasure(List<Placeholder> placeholderset, int index, String catalogId) {
		Placeholder placeholder = placeholderset.get(index);
		
		Point placeholderPosition = placeholderset.get(index).getPosition();
		// Kept as float and truncated only after the offset is added.
		float x = placeholderPosition.x * mScaleFactor;
		float y = placeholderPosition.y * mScaleFactor;
		
		// Areas use their declared size; image placeholders take their size from the image file,
		// scaled the same way.
		if("area".equals(placeholder.getType())) {
			Integer placeholderWidth = placeholderset.get(index).getWidth();
			Integer placeholderHeight = placeholderset.get(index).getHeight();
			w = (int) (placeholderWidth * mScaleFactor);
			h = (int) (placeholderHeight* mScaleFactor);
			
			
		} else {
			FSUtils fsUtils = new FSUtils(context);
			File catalogFolder = fsUtils.getCatalogPath(catalogId);
			
			
			String buttonPath = catalogFolder.getAbsolutePath() + "/files/ico/" + placeholderset.get(index).getImagePath();
			
			// size is taken from the image bounds
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(buttonPath,options);
			w = options.outWidth;
			h = options.outHeight;
			w = (int) (w * mScaleFactor);
			h = (int) (h * mScaleFactor);
			
		}
		px = (int) (x + mWidthOffset);
		py = (int) (y + mHeightOffset);
	}
		
	/**
	 * @param widgetset list with widgets objects
	 * @param pAppContext the current application's context
	 * @param index index of the widget
	 */
	private void addWGallery(List<Widgets> widgetset, Context pAppContext, Integer index) {
		// The measure call fills px, py, w, h and the act* fields for the constructor on the next
		// line.
		getWidgetMeasure(widgetset, index, catalog.getCatalogId());
		widgets.add(new WGallery(widgetset.get(index).getWidgetId(), px, py, w, h,
				widgetset.get(index).getType(), catalog.getCatalogId(), this.index,
				pAppContext, mFragmentManager, actX, actY, actImage, actW, actH,
				widgetset.get(index).getWGalleryPath(), widgetset.get(index).getResizeRule()));
	}
	
	/**
	 * @param widgetset list with widgets objects
	 * @param pAppContext the current application's context
	 * @param index index of the widget
	 */
	private void addWText(List<Widgets> widgetset, Context pAppContext, Integer index) {
		getWidgetMeasure(widgetset, index, catalog.getCatalogId());
		widgets.add(new WText(widgetset.get(index).getWidgetId(), px, py, w, h, 
				widgetset.get(index).getType(), pAppContext, 
				actX, actY, actImage, actW, actH, widgetset.get(index).getTextHtml(), 
				widgetset.get(index).getBackgroundColor(), catalog.getCatalogId()));
	}
	
	/**
	 * @param widgetset list with widgets objects
	 * @param pAppContext the current application's context
	 * @param index index of the widget
	 */
	private void addWVideo(List<Widgets> widgetset, Context pAppContext, Integer index) {
		getWidgetMeasure(widgetset, index, catalog.getCatalogId());
		widgets.add(new WVideo(widgetset.get(index).getWidgetId(), px, py, w, h, 
				widgetset.get(index).getType(), catalog.getCatalogId(), this.index, pAppContext, 
				actX, actY, actImage, actW, actH, widgetset.get(index).getVideoLocal(), 
				widgetset.get(index).getVideoCover(), widgetset.get(index).getVideoStream(),
				widgetset.get(index).getStartVideo()));
	}
	
	/**
	 * @param widgetset list with widgets objects
	 * @param pAppContext the current application's context
	 * @param index index of the widget
	 */
	private void addWVideoYoutube(List<Widgets> widgetset, Context pAppContext, Integer index) {
		getWidgetMeasure(widgetset, index, catalog.getCatalogId());
		widgets.add(new WVideoYoutube(widgetset.get(index).getWidgetId(), px, py, w, h,
				widgetset.get(index).getType(), pAppContext, 
				actX, actY, actImage, actW, actH, widgetset.get(index).getVideoWeb(), mFragmentManager, catalog.getCatalogId()));
	}
	
	/**
	 * @param placeholderset list with placeholder objects
	 * @param pAppContext the current application's context
	 * @param index index of the placeholder
	 */
	private void addPArea(List<Placeholder> placeholderset, Context pAppContext, Integer index, 
			Integer pageIndex, String placeholderName, String catalogName) {
		getPlaceholderMeasure(placeholderset, index, catalog.getCatalogId());
		
		// A page link passes the computed page number and no frame size. Otherwise the frame size
		// and link are passed and the page number is null.
		if (placeholderset.get(index).getLinkTo() != null) {
			int pageNumber = getPageNumber(placeholderset.get(index).getLinkTo());
			placeholders.add(new PlaceHolderArea(placeholderset.get(index).getPlaceholderId(), 
					w, h, px, py, placeholderset.get(index).getType(), pAppContext, null, null, 
					null, pageNumber, placeholderset.get(index).getBorderColor(), this.index, 
					catalog.getCatalogId(), pageIndex,
					mainAdapter, placeholderName, catalogName));
		} else {
			placeholders.add(new PlaceHolderArea(placeholderset.get(index).getPlaceholderId(),
					w, h, px, py, placeholderset.get(index).getType(), pAppContext, 
					placeholderset.get(index).getFrameWidth(), placeholderset.get(index).getFrameHeight(), 
					placeholderset.get(index).getLink(), null, placeholderset.get(index).getBorderColor(),
					this.index, catalog.getCatalogId(), pageIndex,
					mainAdapter, placeholderName, catalogName));
		}
	}
	
	/**
	 * Finds the number of the linked page; in landscape two pages are shown per spread.
	 */
	private int getPageNumber(Integer pageLinkTo) {
		// Returns 0 when no page id matches; with duplicate ids the last match wins. Ids are
		// compared as strings.
		int pageNumber = 0;
		for (Page page : catalog.getPages()) {
			if(page.getPageId().equals(String.valueOf(pageLinkTo))) {
				pageNumber = page.getPageNumber();
			}
		}
		if(context.getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape shows two pages per spread. Page 5 with a cover becomes (5+1)/2 = 3;
			// without one it becomes 5/2 = 2. getCatalogCover must not be null.
			if(!catalog.getCatalogCover().isEmpty()) pageNumber += 1;
			pageNumber = pageNumber / 2;
		}
		return pageNumber;
	}

	/**
	 * @param placeholderset list with placeholder objects
	 * @param pAppContext the current application's context
	 * @param index index of the placeholder
	 */
	private void addPImage(List<Placeholder> placeholderset, Context pAppContext, Integer index, 
			Integer pageIndex, String placeholderName, String catalogName) {
		getPlaceholderMeasure(placeholderset, index, catalog.getCatalogId());
		
		if (placeholderset.get(index).getLinkTo() != null) {
			int pageNumber = getPageNumber(placeholderset.get(index).getLinkTo());
			placeholders.add(new PlaceHolderImage(placeholderset.get(index).getPlaceholderId(), 
					w, h, px, py, placeholderset.get(index).getImagePath(), 
					placeholderset.get(index).getType(), catalog.getCatalogId(), this.index, 
					pAppContext, null, null, null, pageNumber, 
					catalog.getCatalogId(), pageIndex, placeholderName, catalogName, mainAdapter));
		} else {
			placeholders.add(new PlaceHolderImage(placeholderset.get(index).getPlaceholderId(), 
					w, h, px, py, placeholderset.get(index).getImagePath(), 
					placeholderset.get(index).getType(), catalog.getCatalogId(), this.index, 
					pAppContext, placeholderset.get(index).getFrameWidth(), 
					placeholderset.get(index).getFrameHeight(), placeholderset.get(index).getLink(), 
					null, catalog.getCatalogId(), pageIndex, placeholderName, catalogName, mainAdapter));
		}
	}
	
	/**
	 * @param pWidth the page width
	 * @param pHeight the page height
	 */
	public void setPageSize(Integer pWidth, Integer pHeight) {
		
	}

	/**
	 * Set the page offset
	 * @param pOffset value for the page y axis offset
	 */
	public void setHeightOffset(int pOffset) {
		// Added to y after scaling, so it is given in screen pixels.
		mHeightOffset = pOffset;
	}

	/**
	 * Set the page offset
	 * @param pOffset value for the page x axis offset
	 */
	public void setWidthOffset(int pOffset) {
		// Added to x after scaling, so it is given in screen pixels.
		mWidthOffset = pOffset;
	}

	/**
	 * Set the scaling factor
	 * @param scaleFactor scaling factor for the current page
	 */
	public void setScaleFactor(float scaleFactor) {
		mScaleFactor = scaleFactor;
	}
}
