/*
 * Supplies a catalog viewer's pages as fragments, with a leading cover item when a low-resolution
 * cover.jpg exists on disk. The constructor detects the cover and builds one Wrapper per pager
 * index, with index 0 reserved for the cover. getItem creates a PageCatolgueFragment from the
 * catalog code, position and cover flag. Live fragments are kept in a sparse array keyed by
 * position: instantiateItem adds them and destroyItem removes them, so getFragment can reach the
 * fragment on screen. Every call to getItemPosition answers POSITION_NONE, so a data change
 * rebuilds all pages.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.meldalia.android.PageCatolgueFragment;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.widgetutils.Wrapper;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class PagerAdapter extends FragmentStatePagerAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = "NewPagerAdapter";
    private final Catalog browsedCatalog;
    private final ViewPagerActivity context;
    /**
     * Set only in the constructor; when true, every page index is shifted by one to leave index 0
     * for the cover.
     */
    private boolean hasCover = false;
    private float layoutHeight;
    private float layoutWidth;
	private final String mCatalogCode;
	private final ViewPagerActivity.PagerCallbacks mPagerCallbacks;
	/**
	 * One Wrapper per pager index, with the cover first when present; filled only in the
	 * constructor.
	 */
	private final Vector<Wrapper> listWrapper;
    /**
     * Fragments currently instantiated, keyed by pager position; getFragment returns null for
     * positions not held here.
     */
    SparseArray<PageCatolgueFragment> mFragmentSparseArray = new SparseArray<PageCatolgueFragment>();

	public PagerAdapter(final ViewPagerActivity viewPagerActivity, final Catalog input, String catalogCode, final Bitmap loading, final Bitmap error, final ViewPagerActivity.PagerCallbacks pc) {
		super(viewPagerActivity.getSupportFragmentManager());
		this.browsedCatalog = input;
		this.context = viewPagerActivity;
		mCatalogCode = catalogCode;
		this.mPagerCallbacks = pc;

        FSUtils fs = new FSUtils(viewPagerActivity);

        Boolean highResImages = false; // from sharedPref
        SharedPreferences prefs = viewPagerActivity.getSharedPreferences("CatalogDownloadPrefs", Context.MODE_PRIVATE);
        highResImages = prefs.getBoolean("SUPPORTS_HD", true);

		// The cover is detected only by the presence of cover.jpg in the catalog's low-resolution
		// image folder.
		final File file = new File(fs.getCatalogImagesLdPath(input) + File.separator + "cover.jpg");
		if (file.exists())
			this.hasCover = true;
		final List<Page> pages = input.getPages();

		this.listWrapper = new Vector<>();
		int pagesCount = (Integer) input.getPagesCount();
		if (this.hasCover) {
            String cvrLd = fs.getCatalogImagesLdPath(input) + File.separator + "cover.jpg";
            String cvrHd = fs.getCatalogImagesHdPath(input) + File.separator + "cover.jpg";
			// The loop bound counts the cover too, so i indexes wrappers while j indexes catalog
			// pages. For example, 10 pages with a cover gives i = 1..10 and j = 0..9.
			pagesCount +=1;
			this.listWrapper.add(new Wrapper(viewPagerActivity, null, input, 0));
		}
		for (int i = (this.hasCover ? 1 : 0), j = 0; i < pagesCount; j++, i++) {
			final Page page = pages.get(j);

			String imgLd = fs.getCatalogImagesLdPath(input) + File.separator + page.getImagePath();
			String imgHd = fs.getCatalogImagesHdPath(input) + File.separator + page.getImagePath();

            // The wrapper takes the page's own page number, not the loop index.
            this.listWrapper.add(new Wrapper(viewPagerActivity, null, input, page.getPageNumber().intValue()));



			// get(i) is the wrapper just added, because the list holds exactly i elements before
			// each add.
			this.listWrapper.get(i).setPageSize(page.getImageWidth(), page.getImageHeight());
		}
	}

	@Override
	public int getCount() {
		//check doublepage
		int orientation = this.context.getResources().getConfiguration().orientation;

		int pagesCount = this.browsedCatalog.getPagesCount().intValue();

        // In landscape, two pages share one pager item, rounding up: 7 pages give 4 items and 8
        // pages give 4.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            if (pagesCount%2>0)
            {
                pagesCount = pagesCount /2 + 1;
            }else
            {
                pagesCount = pagesCount /2;
            }
        }


		// The cover is added afterwards as its own item, so 7 pages in landscape with a cover
		// gives 5.
		if (this.hasCover)

			pagesCount += 1;

		return pagesCount;
	}

	@Override
	public Fragment getItem(final int position) {
		Bundle extras = new Bundle();
		extras.putString("catalog_code", mCatalogCode);
		// The fragment receives only the code, position and cover flag, and must find its page
		// from these.
		extras.putInt("position", position);
		extras.putBoolean("key_has_cover",hasCover);
		PageCatolgueFragment fragment = PageCatolgueFragment.newInstance(extras);
		// Recorded at creation; instantiateItem records it again, whichever path produced it.
		mFragmentSparseArray.put(position, fragment);
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A fragment restored with the activity comes back here without getItem, so it is
		// tracked here as well.
		mFragmentSparseArray.put(position, (PageCatolgueFragment) super.instantiateItem(container, position));
		return mFragmentSparseArray.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Removed once destroyed, so getFragment never hands back a fragment the pager has
		// dropped.
		mFragmentSparseArray.remove(position);
	}

	public PageCatolgueFragment getFragment(final int position) {
		return mFragmentSparseArray.get(position);
	}

	@Override
	public int getItemPosition(final Object object) {
		// POSITION_NONE makes the pager treat every item as changed on notifyDataSetChanged, so
		// all fragments are recreated.
		return PagerAdapter.POSITION_NONE;
	}

}
