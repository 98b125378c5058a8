/*
 * Builds a ViewPager in the constructor whose adapter turns each image name into a file in the
 * page folder. It decodes a bitmap, sized to the widget's width and height, only when the pager
 * asks for that position. show and hide only switch the pager's visibility. addToView must run
 * once to put the pager, and the activator icon when present, into the target layout.
 */
package com.meldalia.android.widgetutils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The gallery's images, one at a time, swiped. The images are read from the page's folder of
 * the catalog, pages/page_&lt;page number&gt;, as each comes into view.
 */
public class WGallery extends Widget {
	private final ViewPager pager;

	public WGallery(Number id, Integer px, Integer py, Integer width, Integer height,
			String widgetType, String catalogId, Integer pageIndex, Context applicationContext,
			FragmentManager fragmentManager, int aPx, int aPy, String aIcon, int aWidth,
			int aHeight, Vector<String> images, String resizeRule) {
		super(id, px, py, width, height, widgetType, applicationContext, aPx, aPy, aIcon,
				aWidth, aHeight, catalogId);
		// The folder name joins the page index directly, so page index 3 reads from pages/page_3
		// under the catalog's path.
		File pageFolder = new File(new FSUtils(context).getCatalogPath(catalogId),
				"pages" + File.separator + "page_" + pageIndex);
		final List<File> files = new ArrayList<File>();
		// A null image list leaves the adapter with a count of zero, giving an empty pager.
		if (images != null) {
			for (String image : images) {
				files.add(new File(pageFolder, image));
			}
		}

		pager = new ViewPager(context);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return files.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is the ImageView itself, which is why instantiateItem
				// returns the view and destroyItem removes the object it is given.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(container.getContext());
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setImageBitmap(ImageUtils.loadItemFromFile(files.get(position), widgetWidth, widgetHeight));
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
		params.leftMargin = widgetPx;
		params.topMargin = widgetPy;
		pager.setLayoutParams(params);
	}

	@Override
	public void show() {
		pager.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		pager.setVisibility(View.GONE);
	}

	@Override
	public void addToView(ViewGroup targetView) {
		// The inherited visibility flag sets the starting state before the pager joins the layout.
		pager.setVisibility(visibility ? View.VISIBLE : View.GONE);
		targetView.addView(pager);
		if (activatorPresence) {
			targetView.addView(imageView);
		}
	}
}
