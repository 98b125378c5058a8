/*
 * Shows one downloaded catalog as swipeable pages in a ViewPager, with a thumbnail gallery, an
 * action bar and a bottom menu bar that fade in and out, and menu dialogs for search, notes,
 * bookmarks, index and mail. onCreate loads the catalog descriptor and finishes if there is none.
 * On a first start, or when the state bundle says no pages were built, it starts
 * DownloadCatalogFile and shows a blocking progress dialog. endOnCreate builds the pager adapter
 * and gallery, wires the listeners and dismisses that dialog; a recreation that already had pages
 * calls it directly. Pages reach back into the activity through a PagerCallbacks instance handed
 * to the adapter.
 */
package com.meldalia.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.meldalia.android.AsyncTasK.DownloadCatalogFile;
import com.meldalia.android.arrayadapters.ImageAdapter;
import com.meldalia.android.arrayadapters.PagerAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.HeapLogger;
import com.meldalia.android.utils.XMLUtils;
import com.meldalia.android.widgets.FavoriteDialog;
import com.meldalia.android.widgets.IndexDialog;
import com.meldalia.android.widgets.MailDialog;
import com.meldalia.android.widgets.MyGallery;
import com.meldalia.android.widgets.NoteDialog;
import com.meldalia.android.widgets.SearchDialog;
import com.meldalia.android.widgetutils.PlaceHolder;
import com.meldalia.android.widgetutils.WVideo;
import com.meldalia.android.widgetutils.Widget;
import com.meldalia.android.widgetutils.Wrapper;

import java.io.File;

public class ViewPagerActivity extends AppCompatActivity {

    private static final String TAG = ViewPagerActivity.class.getSimpleName();
    /**
     * Preference file and keys used to carry the pager position across an orientation change;
     * onSaveInstanceState writes them and onCreate reads the position back.
     */
    public static final String PREFS_NAME = "Prefs";
    public static final String KEY_POSITION = "position";
    public static final String KEY_CHANGING_ORIENTATION = "changing_orientation";

    /**
     * Static and replaced on every onCreate, so all instances share the one built by the latest
     * activity.
     */
    private static FSUtils fsutils;
    /**
     * Static so code outside this class can reach it; it is shown while the download runs and
     * dismissed in endOnCreate or when the state is saved.
     */
    public static ProgressDialog mProgressDialog;

    private ViewPager viewPager;
    private PagerAdapter adapter;
    private Catalog browsedCatalog;
    /**
     * Index of the pager item selected last; onCreateDialog converts it to a page number for the
     * dialogs.
     */
    protected int currentPage = 0;

    private RelativeLayout menuBarBottom;
    private String mCatalogCode;
    /**
     * Pager item to restore after a rotation; 0 means no repositioning is done in endOnCreate.
     */
    private int mPosition;
    // The orientation this instance lays its pages out in; the resources may already show the
    // next one when the state is saved for a rotation.
    private int mOrientation;

    /**
     * Whether cover.jpg exists for the catalog; set in endOnCreate and used to shift page numbers
     * in landscape.
     */
    private static boolean hasCover;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.ViewPagerActivity);
        // Must be created before the XML load below, which takes it as an argument.
        fsutils = new FSUtils(this);
        setContentView(R.layout.fragment_pager);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Get catalog info.
        mCatalogCode = getIntent().getExtras().getString("catalogCode");
        browsedCatalog = new XMLUtils().loadXMLforCatalogPlaseholder(fsutils,mCatalogCode);
        // A catalog that fails to load ends the activity here, before any view code dereferences
        // it.
        if(browsedCatalog == null){
            finish();
            return;
        }

        attachElements();

        viewPager = findViewById(R.id.pager);
        // Keeps one page on each side of the current one alive besides the visible page.
        viewPager.setOffscreenPageLimit(1);
        mOrientation = getResources().getConfiguration().orientation;

        // Check for previous data/state.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("pages_set")) {
            // we are here the first time, or the activity was recreated before the download ended
            startDownload(browsedCatalog.getUrlSkin(),browsedCatalog.getCatalogId());
            // Not cancelable, so the user waits until endOnCreate or onSaveInstanceState dismisses
            // it.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.alert_wait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else {
            // On recreation the position is read from the preferences written in
            // onSaveInstanceState, not from the bundle, and only after an orientation change;
            // otherwise the pager restores its own item.
            if (savedInstanceState.getInt("orientation") != getResources().getConfiguration().orientation)
                mPosition = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt(KEY_POSITION, 0);
            // The pages were already built before the recreation, so no new download is started.
            endOnCreate();
        }

        // Home is shown as an up arrow, and onOptionsItemSelected finishes the activity when it is
        // pressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position goes to preferences, which onCreate reads only when the saved orientation
        // differs from the new one.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putInt(KEY_POSITION, viewPager.getCurrentItem()).
                putBoolean(KEY_CHANGING_ORIENTATION, true);
        outState.putInt("orientation", mOrientation);
        // True only once endOnCreate has built the adapter; false makes the recreated activity
        // download again.
        outState.putBoolean("pages_set", adapter != null);
        // Dismissing here keeps the dialog from staying attached to the window that is being torn
        // down.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        // commit writes synchronously, so the position is stored before the recreated activity
        // reads it.
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.viewpager_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Every menu choice except home opens a dialog by id, and Activity.showDialog builds that
        // dialog through onCreateDialog below.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_search) {
            showDialog(DIALOG_SEARCH);
        } else if (itemId == R.id.menu_note) {
            showDialog(DIALOG_NOTE);
        } else if (itemId == R.id.menu_bookmark) {
            showDialog(DIALOG_FAVORITE);
        } else if (itemId == R.id.menu_index) {
            showDialog(DIALOG_INDEX);
        } else if (itemId == R.id.menu_mail) {
            showDialog(DIALOG_MAIL);
        }
        return super.onOptionsItemSelected(item);
    }

    public void endOnCreate() {
        // isOpen starts true, so this first toggle hides the action bar and menu bar 1.5 seconds
        // after the pages appear.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toggle();
            }
        }, 1500);

        // The PagerCallbacks instance lets each page jump to other pages, open placeholders and
        // toggle the bars.
        adapter = new PagerAdapter(ViewPagerActivity.this, browsedCatalog,
                ViewPagerActivity.this.mCatalogCode, null, null, new PagerCallbacks());
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //If we change orientation.
        if (mPosition != 0) {
            // Landscape shows two pages per item, so a portrait item of 5 becomes 5 / 2 + 1 = 3,
            // and a landscape item of 3 becomes 3 * 2 - 1 = 5 in portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                viewPager.setCurrentItem(mPosition / 2 + 1, false);
            else
                viewPager.setCurrentItem(mPosition * 2 - 1, false);
            // The listener below is not set yet, so it does not see this move.
            currentPage = viewPager.getCurrentItem();
        }

        MyGallery gallery = findViewById(R.id.gallery1);
        // The gallery is told the page count before its adapter is set.
        gallery.setNumberPages((Integer) browsedCatalog.getPagesCount());
        gallery.setAdapter(new ImageAdapter(this, browsedCatalog, null, null));

        // Looks for cover.jpg in the catalog's image folder, the same path goToPage builds.
        hasCover = (new File(fsutils.getCatalogImagesLdPath(browsedCatalog)
                + File.separator + "cover.jpg").exists());

        // Set a listener for scrolling.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The page selected last, so a page change made through setCurrentItem from the
            // gallery or the callbacks leaves the right page too.
            int prevPage = currentPage;

            @Override
            public void onPageSelected(int position) {
                // currentPage is updated before the comparison, so the check below tests the old
                // page against the new one.
                ViewPagerActivity.this.currentPage = position;
                // If we moved away from a page.
                if (prevPage != currentPage) {

                    PageCatolgueFragment fragment = adapter.getFragment(prevPage);
                    if (fragment != null) {
                        fragment.downgradeImage();

                        if (fragment.getWrapper() != null) {
                            for (Widget w : fragment.getWrapper().getWidget()) {
                                if (w instanceof WVideo) {
                                    ((WVideo) w).pauseVideoRemote();
                                }
                            }
                        }
                    }
                }

                // The new page gets its full image, and videos whose start mode is "auto" begin
                // playing.
                PageCatolgueFragment fragment = adapter.getFragment(position);
                if (fragment != null) {
                    fragment.upgradeImage();

                    if (fragment.getWrapper() != null) {
                        for (Widget w : fragment.getWrapper().getWidget()) {
                            if (w instanceof WVideo) {
                                WVideo video = (WVideo) w;
                                if ("auto".equals(video.getStartVideo())) {
                                    video.startVideoRemote();
                                }
                            }
                        }
                    }
                }
                // Stored so the next selection knows which page it leaves, even when the move
                // comes from setCurrentItem rather than a drag.
                prevPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Resets the left page at the start of each drag, in case currentPage was changed
                // without a selection event.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Dragging started, store initial page.
                    this.prevPage = ViewPagerActivity.this.currentPage;
                }
            }

        });

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Gallery positions are used directly as pager items, and the jump is not
                // animated.
                viewPager.setCurrentItem(position, false);
            }
        });

        // Ends the wait started in onCreate; on a recreation there may be no dialog showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Page numbers for the dialogs come from the pager item; in landscape item 3 becomes page
        // 6, or 5 when a cover exists.
        int pageToShow = currentPage;

        // adapt to current orientation
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageToShow *= 2;
            if(hasCover)
                pageToShow--;
        }

        // Ids come from the DIALOG_ constants below; an unknown id gets null.
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Please wait...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;

            case DIALOG_FAVORITE:
                return FavoriteDialog.getDialog(ViewPagerActivity.this,
                        browsedCatalog.getCatalogId(), pageToShow, browsedCatalog, hasCover);

            case DIALOG_NOTE:
                return NoteDialog.getDialog(ViewPagerActivity.this,
                        browsedCatalog.getCatalogId(),  pageToShow, browsedCatalog, hasCover);

            case DIALOG_MAIL:
                return MailDialog.getDialog(ViewPagerActivity.this, browsedCatalog, pageToShow);

            case DIALOG_SEARCH:
                // Below Honeycomb, search only shows a toast with the SDK level and returns no
                // dialog.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    Toast toast = Toast.makeText(this,
                            getString(R.string.android_too_old, String.valueOf(android.os.Build.VERSION.SDK_INT)),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    return null;
                }
                return SearchDialog.getDialog(ViewPagerActivity.this, browsedCatalog);

            // The index is a fragment dialog shown through the fragment manager, so this case
            // returns null after showing it.
            case DIALOG_INDEX:
                IndexDialog dialog = new IndexDialog();
                Bundle b = new Bundle();
                b.putString("key_catalog_code", browsedCatalog.getCatalogId());
                b.putBoolean("key_has_cover", hasCover);
                dialog.setArguments(b);
                dialog.show(getSupportFragmentManager(), "");
                break;

            default:
                return null;
        }
        return null;
    }

    private void startDownload(String urlSkin, String catalogId) {
        // Downloads the catalog's skin from urlSkin for the given catalog id.
        new DownloadCatalogFile(ViewPagerActivity.this, catalogId).execute(urlSkin);
    }

    @Override
    protected void onResume() {
        // Logs heap usage each time the activity comes to the front.
        HeapLogger.logHeap();
        super.onResume();
    }

    private void attachElements() {
        menuBarBottom = findViewById(R.id.menu_bar_bottom);
    }

    /**
     * Unlike PagerCallbacks.goToPage, this uses the one-argument setCurrentItem, which lets the
     * pager animate the move.
     */
    public void goToPage(Integer page) {
        File cover = new File(fsutils.getCatalogImagesLdPath(browsedCatalog)
                + File.separator + "cover.jpg");
        viewPager.setCurrentItem(page);
    }

    /**
     * Starts true to match the bars being visible when the layout first appears.
     */
    private boolean isOpen = true;

    public void toggle() {
        // The action bar is shown or hidden at once, while the bottom bar fades over 250 ms.
        isOpen = !isOpen;

        if (isOpen)
            getSupportActionBar().show();
        else
            getSupportActionBar().hide();

        AlphaAnimation animation;
        // The bar is made visible before fading in; on fade-out collapseListener sets it to GONE
        // only after the animation ends.
        if (isOpen) {
            //an-fade-in
            menuBarBottom.setVisibility(View.VISIBLE);
            animation = new AlphaAnimation(0, 1);
        } else {
            //an-fade-out
            animation = new AlphaAnimation(1, 0);
            animation.setAnimationListener(collapseListener);
        }
        animation.setDuration(250);
        animation.setInterpolator(new AccelerateInterpolator(1));
        menuBarBottom.startAnimation(animation);
    }

    /**
     * Runs at the end of the fade-out, so the bar stops taking space only after it has faded.
     */
    Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            menuBarBottom.setVisibility(View.GONE);
        }
    };

    /**
     * Ids passed to showDialog and handled in onCreateDialog.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    public static final int DIALOG_FAVORITE = 1;
    public static final int DIALOG_NOTE = 2;
    public static final int DIALOG_SEARCH = 4;
    public static final int DIALOG_MAIL = 5;
    public static final int DIALOG_INDEX = 6;

    /**
     * Parcelable so it can be passed to the adapter's pages; it writes no fields, and every method
     * acts on the enclosing activity.
     */
    public class PagerCallbacks implements Parcelable {

        public PagerCallbacks() {
        }

        /**
         * Jumps without animation, unlike the activity's own goToPage.
         */
        public void goToPage(int page) {
            viewPager.setCurrentItem(page, false);
        }

        /**
         * Clicks the first placeholder whose id matches the given Placeholder's id, looking in the
         * page's wrapper first and then its landscape wrapper; anything other than a Placeholder
         * clicks nothing.
         */
        public void goToPageAndOpenWidget(int page, Object placeholder) {
            ViewPagerActivity.this.viewPager.setCurrentItem(page, false);
            // The fragment is looked up right after the jump; a page out of range has none, and
            // the cover has no wrapper.
            PageCatolgueFragment frag = ((PagerAdapter) ViewPagerActivity.this.viewPager.getAdapter()).getFragment(page);
            if(frag == null) {
                return;
            }
            Wrapper wrapper = frag.getWrapper();
            // A match here returns at once, so the landscape wrapper is searched only when this
            // one has no match.
            if(wrapper != null && placeholder instanceof Placeholder) {
                for (PlaceHolder ph : wrapper.getPlaceholder()) {
                    if (ph.getId().intValue() == ((Placeholder) placeholder).getPlaceholderId().intValue()) {
                        ph.click();
                        return;
                    }
                }
            }
            // A page without a landscape wrapper ends the search with no click.
            Wrapper landWrapper = frag.getLandWrapper();
            if(landWrapper == null) {
                return;
            }
            if(placeholder instanceof Placeholder) {
                for(PlaceHolder ph : landWrapper.getPlaceholder()) {
                    if(ph.getId().intValue() == ((Placeholder) placeholder).getPlaceholderId().intValue()) {
                        ph.click();
                        return;
                    }
                }
            }
        }

        /**
         * Lets a page show or hide the action bar and menu bar.
         */
        public void toglleActionBar()  {
            ViewPagerActivity.this.toggle();
        }

        public PagerCallbacks(Parcel in) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        /**
         * Rebuilds instances from a parcel with the constructor that reads nothing.
         */
        public final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public PagerCallbacks createFromParcel(Parcel in) {
                return new PagerCallbacks(in);
            }

            public PagerCallbacks[] newArray(int size) {
                return new PagerCallbacks[size];
            }
        };
    }
}
