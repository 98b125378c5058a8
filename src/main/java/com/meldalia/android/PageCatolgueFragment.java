/*
 * Shows one catalog page, or a two-page spread when the layout also has a second image view,
 * inside a zoomable root view. onActivityCreated reads the catalog description, decodes the page
 * images from the catalog's HD image folder, and computes a fit-to-window scale and the margins
 * around the image. It passes those numbers to Wrapper objects, which lay widgets and placeholders
 * over the page. downgradeImage and upgradeImage re-decode the same files at low or full
 * resolution on a background thread and swap them in. onDestroy recycles the bitmaps and clears
 * the image views.
 */
package com.meldalia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import androidx.fragment.app.Fragment;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.Widgets;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.HeapLogger;
import com.meldalia.android.utils.XMLUtils;
import com.meldalia.android.widgetutils.Wrapper;
import com.meldalia.android.widgetutils.ZoomView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a page
 *
 */
public class PageCatolgueFragment extends Fragment {
    /**
     * Argument keys: the catalog code and pager position are read in onActivityCreated, and the
     * cover flag is read in onCreateView.
     */
    public static final String KEY_CATALOG_CODE = "catalog_code";
    public static final String KEY_POSITION = "position";
    public static final String KEY_HAS_COVER = "key_has_cover";
    public static final String KEY_PAGER_CALLBACK = "key_pager_callbacks";


    /**
     * The inflated layout itself, cast to ZoomView; both wrappers add their overlays to it and
     * OnWidgetCallbacks.getLayout hands it out.
     */
    private ZoomView mRoot;
    /**
     * Overlays for the first (or only) page go in mWrapper; mLandWrapper holds those of the second
     * page of a spread.
     */
    private Wrapper mWrapper;
    private Wrapper mLandWrapper;

    private ViewPagerActivity.PagerCallbacks mPagerCallbacks;
    /**
     * When true, index -1 stands for cover.jpg and every catalog page shifts one step later in the
     * pager.
     */
    private boolean mHasCover;

    private ImageView mImage;
    /**
     * Null when page_layout has no page_view_2; every "mImageNext != null" check below means
     * two-page mode.
     */
    private ImageView mImageNext;

    /**
     * Kept so downgradeImage and upgradeImage can decode the same files again.
     */
    private String mFilePath;
    private String mFilePathNext;


    /**
     * Bitmaps decoded by this fragment; onDestroy recycles them.
     */
    private Bitmap mBitmapNext;

    private Bitmap mBitmap;

    private static final String TAG = PageCatolgueFragment.class.getSimpleName();
    /**
     * With inSampleSize 8 the decoder keeps every 8th pixel in each direction, so a 1600x2400 page
     * becomes 200x300, 1/64 of the memory.
     */
    private final int lowSampleSize = 8;

    public static PageCatolgueFragment newInstance(Bundle args) {
        PageCatolgueFragment fragment = new PageCatolgueFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * arguments come only through newInstance.
     */
    public PageCatolgueFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.page_layout, container,
                false);

        mRoot = (ZoomView) layout;
        mRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPagerCallbacks.toglleActionBar();
            }
        });

        mImage = mRoot.findViewById(R.id.page_view);
        mImageNext = mRoot.findViewById(R.id.page_view_2);
        // The arguments must carry KEY_HAS_COVER. The callbacks, used for the action bar toggle on
        // tap, are the current activity's, also for a page restored with a new activity.
        mHasCover = getArguments().getBoolean(KEY_HAS_COVER);
        mPagerCallbacks = ((ViewPagerActivity) getActivity()).new PagerCallbacks();

        return mRoot;
    }

    @Override
    public void onDestroy() {
        mPagerCallbacks = null;

        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mBitmapNext != null) {
            mBitmapNext.recycle();
            mBitmapNext = null;
        }

        stripImageView(mImage);
        if (mImageNext != null)
            stripImageView(mImageNext);

        super.onDestroy();
    }

    /**
     * Recycles the bitmap behind the view's drawable, detaches the drawable's callback and empties
     * the view; a view with no drawable is left alone.
     */
    public static void stripImageView(ImageView view) {
        if (view != null && view.getDrawable() != null
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null) {

            if (view.getDrawable() instanceof BitmapDrawable) {
                ((BitmapDrawable) view.getDrawable()).getBitmap().recycle();
            }

            view.getDrawable().setCallback(null);
            view.setImageDrawable(null);
            view.getResources().flushLayoutCache();
            view.destroyDrawingCache();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        FSUtils mFsUtil = new FSUtils(getActivity());
        XMLUtils mXmlUtil = new XMLUtils();

        // In landscape each page of a spread gets half the width, so a 1920 px wide display gives
        // 960 px per page.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = screenWidth / 2;
        }



        // Catalog pages and their widgets come from the catalog's XML; the pager position picks
        // one of them below.
        Catalog mCatalog = mXmlUtil.loadXMLforCatalogPlaseholder(mFsUtil, getArguments()
                .getString(KEY_CATALOG_CODE));
        int position = getArguments().getInt(KEY_POSITION);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        SharedPreferences settings = this.getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        boolean isChangingOrientation = settings.getBoolean("changing_orientation", false);

        // The first pager position and pages built during an orientation change decode at full
        // size; all others start at 1/8 and rely on upgradeImage for full resolution.
        if ((position == 0) || isChangingOrientation) {

            options.inSampleSize = 1;
        } else {
            options.inSampleSize = lowSampleSize;
        }

        if (isChangingOrientation) {
            editor.putBoolean("changing_orientation", true);
            editor.commit();
        }

        int windowWidth = screenWidth;
        // The usable height leaves out the status bar, so the fit ratio below uses the space
        // actually shown.
        int windowHeight = screenHeight - getStatusBarHeight();

        // In two-page mode the position counts spreads, not single pages
        if (mImageNext != null) {
            // Worked example with a cover: spread 1 gives position 2-1=1, then page index 0 (with
            // index 1 beside it); spread 2 gives 3, then indices 2 and 3. Without a cover, spread
            // 1 gives indices 2 and 3.
            position *= 2;

            if (mHasCover && position != 0) {
                position = position - 1;
            }
        }

        // Positions outside the catalog show nothing and only call through to super.
        if (position >= 0 && position <= mCatalog.getPages().size()) {
            Page mNextPage;
            int nextPagePositon = 0;

            // nextPagePositon is an index into getPages(); with a cover, position 0 maps to -1,
            // which getFilePath turns into cover.jpg.
            if (mHasCover) {
                nextPagePositon = position - 1;
            } else {
                nextPagePositon = position;
            }

            mFilePath = getFilePath(mFsUtil, mCatalog, nextPagePositon);
            File mImgFile = new File(mFilePath);

            // A missing image file leaves the view empty, but overlays for the page are still
            // placed.
            if (mImgFile.exists()) {
                mBitmap = BitmapFactory.decodeFile(mImgFile.getAbsolutePath(), options);
                mImage.setImageBitmap(mBitmap);
            }


            // The cover has no Page entry, so it gets no scale ratio and no overlays.
            if (nextPagePositon != -1) {
                mNextPage = mCatalog.getPages().get(nextPagePositon);


                int pageX = mNextPage.getImageWidth();
                int pageY = mNextPage.getImageHeight();


                int mapX = 0;
                int mapY = 0;

                // Despite the names, widthRatio fits the height and heightRatio fits the width;
                // the smaller one makes the whole page fit.
                float widthRatio = (float) windowHeight / (float) pageY;
                float heightRatio = (float) windowWidth / (float) pageX;

                float smallRatio = Math.min(widthRatio, heightRatio);

                // Example: window 1080x1776, page 1000x1400 gives ratios 1.2686 and 1.08, so 1.08
                // scales the page to 1080x1512.
                mapX = (int) (pageX * smallRatio);
                mapY = (int) (pageY * smallRatio);


                int spaceX = 0;
                int spaceY = 0;

                int orientation = getActivity().getResources().getConfiguration().orientation;

                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        // Portrait centers the page: with the example above spaceX is
                        // (1080-1080)/2=0 and spaceY is (1776-1512)/2=132.
                        spaceX = (windowWidth - mapX) / 2;
                        spaceY = (windowHeight - mapY) / 2;
                        break;

                    case Configuration.ORIENTATION_LANDSCAPE:
                        // In landscape the left page is pushed against the right edge of its half,
                        // so the whole horizontal gap lies to its left.
                        spaceX = (windowWidth - mapX);
                        spaceY = (windowHeight - mapY) / 2;

                        // Page width over height; above 1 means wider than tall. In a wide
                        // half-screen a wide page is centered and a narrow one aligned to the end;
                        // in a narrow half the reverse.
                        float isVertical = (float) pageX / (float) pageY;

                        float ratioScreen = (float) windowWidth / (float) windowHeight;

                        if (ratioScreen > 1) {

                            if (isVertical > 1) {
                                mImage.setScaleType(ScaleType.FIT_CENTER);
                            } else {
                                mImage.setScaleType(ScaleType.FIT_END);
                            }
                        } else {
                            if (isVertical < 1) {
                                mImage.setScaleType(ScaleType.FIT_END);
                            } else {
                                mImage.setScaleType(ScaleType.FIT_CENTER);
                            }
                        }
                        break;
                    default:
                        break;
                }

                // The first page's overlays are built in both orientations; in two-page mode
                // addPortraitWidgets keeps only items inside this page's width.
                addPortraitWidgets(mCatalog, spaceX, spaceY, mNextPage, smallRatio);
            }

            if (mImageNext != null) {

                // The cover fills a spread alone: the second view is hidden and the cover
                // centered, and the method returns before the heap is logged.
                if (position == 0 && mHasCover) {
                    mImageNext.setVisibility(View.GONE);
                    mImage.setScaleType(ScaleType.FIT_CENTER);
                    super.onActivityCreated(savedInstanceState);
                    return;
                } else {
                    nextPagePositon++;
                }

                // For an odd page count the last spread has only a left page, so the second view
                // stays empty.
                if (nextPagePositon >= mCatalog.getPages().size()) {
                    super.onActivityCreated(savedInstanceState);
                    return;
                }

                mFilePathNext = getFilePath(mFsUtil, mCatalog, nextPagePositon);
                if (!TextUtils.isEmpty(mFilePathNext)) {
                    File mImgFileNext = new File(mFilePathNext);


                    if (mImgFileNext.exists()) {
                        mBitmapNext = BitmapFactory.decodeFile(mImgFileNext.getAbsolutePath(), options);
                        mImageNext.setImageBitmap(mBitmapNext);
                    }
                }
                mNextPage = mCatalog.getPages().get(nextPagePositon);
                int pageX = mNextPage.getImageWidth();
                int pageY = mNextPage.getImageHeight();


                int mapY = 0;

                // Same fit formula as the first page, with the same swapped ratio names.
                float widthRatio = (float) windowHeight / (float) pageY;
                float heightRatio = (float) windowWidth / (float) pageX;

                float smallRatio = Math.min(widthRatio, heightRatio);

                mapY = (int) (pageY * smallRatio);


                // The second page's wrapper gets the whole half-width as its width offset, the
                // span taken by the left page, and no centering margin.
                int spaceX = windowWidth;
                int spaceY = (windowHeight - mapY) / 2;

                int orientation = getActivity().getResources().getConfiguration().orientation;

                switch (orientation) {

                    // Only landscape sets a scale type here; the second page aligns to the start
                    // of its half, toward the spine.
                    case Configuration.ORIENTATION_LANDSCAPE:
                        float isVertical = (float) pageX / (float) pageY;

                        float ratioScreen = (float) windowWidth / (float) windowHeight;

                        if (ratioScreen > 1) {

                            if (isVertical > 1) {
                                mImageNext.setScaleType(ScaleType.FIT_CENTER);
                            } else {
                                mImageNext.setScaleType(ScaleType.FIT_START);
                            }
                        } else {
                            if (isVertical < 1) {
                                mImageNext.setScaleType(ScaleType.FIT_START);
                            } else {
                                mImageNext.setScaleType(ScaleType.FIT_CENTER);
                            }
                        }
                        break;
                }
                addLandscapeWidgets(mCatalog, spaceX, spaceY, mNextPage, smallRatio);

            }
        } else {
            super.onActivityCreated(savedInstanceState);
            return;
        }

        HeapLogger.logHeap();


        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Looks up the platform dimension named status_bar_height; if no such resource exists the
     * height is 0.
     */
    public int getStatusBarHeight() {
        int mStatusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            mStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return mStatusBarHeight;
    }

    /**
     * Unlike addPortraitWidgets, every widget and placeholder of the second page is passed on
     * unfiltered.
     */
    private void addLandscapeWidgets(Catalog mCatalog, int spaceX, int spaceY,
                                     Page mNextPage, float ratio) {
        mLandWrapper = new Wrapper(getActivity(), getChildFragmentManager(), mCatalog,
                mNextPage.getPageNumber());

        mLandWrapper.setPageSize(mNextPage.getImageWidth(), mNextPage
                .getImageHeight());
        mLandWrapper.setHeightOffset(spaceY);
        mLandWrapper.setWidthOffset(spaceX);
        mLandWrapper.setScaleFactor(ratio);

        OnWidgetCallbacks callbacks = new OnWidgetCallbacks();

        List<Widgets> mWidgets = mNextPage.getWidgets();
        if (!mWidgets.isEmpty()) {
            mLandWrapper.setWidget(mWidgets, getActivity(), callbacks);
        }

        List<Placeholder> mPlaceholders = mNextPage.getPlaceholders();
        if (!mPlaceholders.isEmpty()) {
            mLandWrapper.setPlaceholder(mPlaceholders, getActivity(), callbacks,
                    mNextPage.getPageNumber(), mNextPage, mCatalog.getCatalogName());

        }

        mLandWrapper.addToView(mRoot);
    }


    /**
     * Builds mWrapper for the first page with its size, margins and scale, then adds its overlays
     * to mRoot.
     */
    private void addPortraitWidgets(Catalog mCatalog, int spaceX, int spaceY, Page mPage, float ratio) {

        mWrapper = new Wrapper(getActivity(), getChildFragmentManager(), mCatalog,
                mPage.getPageNumber());

        mWrapper.setPageSize(mPage.getImageWidth(), mPage.getImageHeight());
        mWrapper.setHeightOffset(spaceY);
        mWrapper.setWidthOffset(spaceX);
        mWrapper.setScaleFactor(ratio);

        OnWidgetCallbacks callbacks = new OnWidgetCallbacks();



        // In two-page mode only the items that fit inside this page are kept
        List<Widgets> mWidgets = mPage.getWidgets();
        List<Widgets> mWidgetsList = new ArrayList<Widgets>();
        if (!mWidgets.isEmpty()) {
            if (mImageNext != null) {
                for (Widgets widget : mWidgets) {
                    // Example: on a 1000 px wide page a widget at x=800 with width 250 ends at
                    // 1050 and is dropped in two-page mode.
                    if ((widget.getPosition().x + (Integer) widget.getWidth()) <= mPage.getImageWidth()) {
                        mWidgetsList.add(widget);
                    }
                }
                mWidgets = mWidgetsList;
            }

            mWrapper.setWidget(mWidgets, getActivity(), callbacks);
        }

        List<Placeholder> mPlaceholders = mPage.getPlaceholders();
        List<Placeholder> mPlaceholdersList = new ArrayList<Placeholder>();
        if (!mPlaceholders.isEmpty()) {

            if (mImageNext != null) {
                for (Placeholder placeholder : mPlaceholders) {
                    if ((placeholder.getPosition().x + placeholder.getWidth()) <= mPage.getImageWidth()) {
                        mPlaceholdersList.add(placeholder);
                    }
                }
            } else {
                // In single-page mode every placeholder is kept.
                mPlaceholdersList = mPlaceholders;
            }

            mWrapper.setPlaceholder(mPlaceholdersList, getActivity(), callbacks,
                    mPage.getPageNumber(), mPage, mCatalog.getCatalogName());

        }

        mWrapper.addToView(mRoot);
    }

    /**
     * Given to the wrappers so widgets can reach the root layout and ask the pager to jump to a
     * page; disableSwipe has an empty body.
     */
    public class OnWidgetCallbacks {

        public void disableSwipe() {

        }

        public ViewGroup getLayout() {
            return mRoot;
        }

        public void goToPage(int nPage) {
            // Goes through the pager callbacks, which onDestroy sets to null.
            mPagerCallbacks.goToPage(nPage);
        }

    }

    /**
     * Index -1 with a cover yields cover.jpg; any other index must be a valid page index, and its
     * image path is joined to the catalog's HD image folder.
     */
    public String getFilePath(FSUtils mFsUtil, Catalog mCatalog, int position) {
        String path;

        if ((position == -1) && mHasCover) {
            path = mFsUtil.getCatalogImagesHdPath(mCatalog) + File.separator + "cover.jpg";
        } else {
            final Page mPage = mCatalog.getPages().get(position);
            path = mFsUtil.getCatalogImagesHdPath(mCatalog) + File.separator + mPage.getImagePath();
        }

        return path;
    }

    @Override
    public void onStart() {
        resetZoom();
        super.onStart();
    }

    public void resetZoom() {
    }

    public Wrapper getWrapper() {
        // Null until onActivityCreated builds it, and stays null for the cover or an out-of-range
        // position.
        return mWrapper;
    }

    public Wrapper getLandWrapper() {
        // Set only when a spread has a second page.
        return mLandWrapper;
    }

    /**
     * Only bitmaps that were loaded are decoded again at 1/8; the fields are replaced on the
     * background thread and the views are updated in onPostExecute on the main thread.
     */
    public void downgradeImage() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inSampleSize = lowSampleSize;

                if (PageCatolgueFragment.this.mBitmap != null) {
                    File mImgFile = new File(mFilePath);
                    PageCatolgueFragment.this.mBitmap = BitmapFactory.decodeFile(mImgFile.getAbsolutePath(), options);
                }

                if (PageCatolgueFragment.this.mBitmapNext != null) {
                    File mImgFileNext = new File(mFilePathNext);
                    PageCatolgueFragment.this.mBitmapNext = BitmapFactory.decodeFile(mImgFileNext.getAbsolutePath(), options);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                if (PageCatolgueFragment.this.mImage != null && PageCatolgueFragment.this.mBitmap != null)
                    PageCatolgueFragment.this.mImage.setImageBitmap(PageCatolgueFragment.this.mBitmap);

                if (PageCatolgueFragment.this.mImageNext != null && PageCatolgueFragment.this.mBitmapNext != null)
                    PageCatolgueFragment.this.mImageNext.setImageBitmap(PageCatolgueFragment.this.mBitmapNext);

                super.onPostExecute(result);
            }

        }.execute();
    }

    /**
     * With no inSampleSize set the decoder uses 1, so loaded pages come back at full resolution,
     * still in RGB_565.
     */
    public void upgradeImage() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                if (PageCatolgueFragment.this.mBitmap != null) {
                    File mImgFile = new File(mFilePath);
                    PageCatolgueFragment.this.mBitmap = BitmapFactory.decodeFile(mImgFile.getAbsolutePath(), options);
                }

                if (PageCatolgueFragment.this.mBitmapNext != null) {
                    File mImgFileNext = new File(mFilePathNext);
                    PageCatolgueFragment.this.mBitmapNext = BitmapFactory.decodeFile(mImgFileNext.getAbsolutePath(), options);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                if (PageCatolgueFragment.this.mImage != null && PageCatolgueFragment.this.mBitmap != null)
                    PageCatolgueFragment.this.mImage.setImageBitmap(PageCatolgueFragment.this.mBitmap);

                if (PageCatolgueFragment.this.mImageNext != null && PageCatolgueFragment.this.mBitmapNext != null)
                    PageCatolgueFragment.this.mImageNext.setImageBitmap(PageCatolgueFragment.this.mBitmapNext);

                super.onPostExecute(result);
            }

        }.execute();
    }

}
