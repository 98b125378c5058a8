/*
 * Base class for widgets laid over a catalog page. It holds their position, frame size, catalog
 * and stats data and a bordered image view. When a link is given, the constructor reads the page's
 * XML file with WebViewHandler and replaces linkHtml with the URL it finds. If parsing fails, or
 * the handler reports sent, linkHtml becomes the file path itself. Subclasses build their view in
 * their own constructors, add it to a page through addToView and react to taps in click.
 */
package com.meldalia.android.widgetutils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldalia.android.parsing.WebViewHandler;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class PlaceHolder {

	/**
	 * Used for resources, for the view constructors and for starting activities in subclasses.
	 */
	protected Context context;
	protected Integer pageVersion;

	protected Dialog wrapperWebview = null;
	public Number getId() {
		return mId;
	}
	protected String type;
	private Number mId;
	/**
	 * Set only by a successful parse of the page file; it stays 0 otherwise.
	 */
	protected int typeContent;
	/**
	 * Holds the link as given until the constructor resolves it to a URL or a file path.
	 */
	protected String linkHtml;
	protected Integer frameWidth, frameHeight;
	/**
	 * Created in the constructor for every subclass, with a black border.
	 */
	protected CustomAreaImageView imageView;
	protected Bitmap bitmap;
	/**
	 * Starts as an identity matrix; subclasses translate or replace it.
	 */
	protected Matrix matrix;
	protected String idCatalog;
	protected String placeholderName;
	protected String catalogName;
	/**
	 * Copied from the handler after parsing; when true, linkHtml is the file path.
	 */
	protected boolean sent;

	protected PlaceHolder(Number id,
			String linkHtml, Integer frameWidth, Integer frameHeight,
			Context context, String type, String idCatalog, Integer pageVersion, String placeholderName, String catalogname) {
		this.mId = id;
		this.pageVersion = pageVersion;
		this.context = context;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.linkHtml = linkHtml;
		this.idCatalog = idCatalog;
		this.placeholderName = placeholderName;
		this.catalogName = catalogname;
		
		if (linkHtml != null) {
			String workSpacePath = Environment.getExternalStorageDirectory()
					+ File.separator;
			// When linkHtml is set, pageVersion must be non-null. The file read is external
			// storage/<package>/Meldalia/<idCatalog>/pages/page_<pageVersion>/<linkHtml>.
			String pageFolder = "page_" + pageVersion.toString();
			String pathHtml = workSpacePath
					+ this.context.getApplicationContext().getPackageName()
					+ File.separator + "Meldalia" + File.separator
					+ idCatalog + File.separator + "pages" + File.separator
					+ pageFolder + File.separator + linkHtml;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handlers read localName, which a parser fills only when namespace aware.
			spf.setNamespaceAware(true);
			WebViewHandler whandler = null;
			try {
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// external entities are not resolved
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// the parser does not support these features
				}
				whandler = new WebViewHandler();
				xr.setContentHandler(whandler);
				InputSource is = new InputSource(new FileInputStream(pathHtml));
				is.setEncoding("utf-8");
				xr.parse(is);

				// On success the link becomes the URL found in the file, and the content type
				// comes from the handler.
				String url = whandler.getUrl();
				typeContent = whandler.getType();
				this.linkHtml = url;

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				// Any parsing failure falls back to the local file path as the link.
				this.linkHtml = pathHtml;
			} catch (SAXException e) {
				e.printStackTrace();
				this.linkHtml = pathHtml;
			} catch (Exception e) {
				e.printStackTrace();
				this.linkHtml = pathHtml;
			}
			sent = whandler.getSent();
			if (sent) {
				// When sent is true, the file path replaces a parsed URL.
				this.linkHtml = pathHtml;
			}
		}
		this.type = type;
		this.matrix = new Matrix();
		this.imageView = new CustomAreaImageView(this.context, Color.BLACK);

	}

	public abstract void addToView(ViewGroup view);
	
	/**
	 * Scales by screen density relative to the 160 dpi baseline, truncating the result: 2 dp is 4
	 * px at 320 dpi and 3 px at 240 dpi.
	 */
	protected int convertDpToPixels(float dp){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return (int) (dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Image view that paints only a rectangular outline, in its border color, around its full
	 * bounds.
	 */
	class CustomAreaImageView extends ImageView {

		/**
		 * The border color.
		 */
		private int mBorderColor;
		Paint p = new Paint();

		/**
		 * Instantiates a new {@link CustomAreaImageView}.
		 * 
		 * @param context
		 *            the context of the application
		 * @param borderColor
		 *            the border color, in int
		 */
		public CustomAreaImageView(Context context, int borderColor) {
			super(context);
			mBorderColor = borderColor;
		}

		/**
		 * Gets the border color.
		 * 
		 * @return the border color
		 */
		public int getBorderColor() {
			return mBorderColor;
		}

		/**
		 * Sets the border color.
		 * 
		 * @param borderColor
		 *            the new border color, in int
		 */
		public void setBorderColor(int borderColor) {
			mBorderColor = borderColor;
		}
		
		@Override
		public void onDraw(Canvas canvas) {
		
			// The shared Paint is reset on each draw so earlier settings do not carry over.
			p.reset();
			p.setColor(mBorderColor);
			// The stroke is 2 dp, converted for the screen density.
			int strokeW = convertDpToPixels(2); 
			p.setStrokeWidth(strokeW);
			p.setStyle(Paint.Style.STROKE);
        	canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), p);
		}
	}
	
	
	/**
	 * Called from the subclasses' click listeners.
	 */
	public abstract void click();
}
