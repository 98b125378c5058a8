/*
 * Downloads one catalog in numbered steps on the IntentService worker thread, storing each step
 * reached under the catalog code in private preferences and broadcasting it together with the
 * code. Steps 1 to 10 cover the catalog, DB, resources, skin and templates, and the pages then
 * share the progress up to 100. A progress value in the starting intent skips the steps below it
 * so a download can resume. An out-of-memory error turns HD off for the next try, and onDestroy
 * marks an unfinished catalog with -1.
 */
package com.meldalia.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.util.Log;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.BitmapsCache;
import com.meldalia.android.utils.FSUtils;

import java.util.Iterator;

/**
 * Service that allows to download and track the progress of a catalog download.
 */
public class DownloadIntentService extends IntentService {
	private static final String TAG = "DownloadIntentService";
	public String catalogCode;
	public boolean completed = false;

	/**
	 * These preferences map each catalog code to the last step reached, 100 when complete or -1
	 * when left unfinished. The in and out extras share key strings, so catalogCode and progress
	 * name the same keys in both directions.
	 */
	public static final String PREFS_NAME = "CatalogDownloadPrefs";
	public static final String PARAM_IN_CATALOG_CODE = "catalogCode";
	public static final String PARAM_IN_CATALOG_URL = "catalogUrl";
	public static final String PARAM_IN_PROGRESS = "progress";
	public static final String PARAM_OUT_CATALOG_CODE = "catalogCode";
	public static final String PARAM_OUT_MSG = "progress";
	public static final String COOKIE_PRESENCE = "cookie";
	public static final String RESULT_RECEIVER_IN = "result_receiver_in";


	/** Calls the super IntentService(String) constructor with a name for the worker thread. */
	public DownloadIntentService() {
		super("DownloadIntentService");
	}

	/** The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate. */
	@Override protected void onHandleIntent(Intent intent) {
		// Restore saved shared prefs
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Get catalog info
		catalogCode = intent.getStringExtra(PARAM_IN_CATALOG_CODE);
		String catalogUrl = intent.getStringExtra(PARAM_IN_CATALOG_URL);
		int progressToResume = intent.getIntExtra(PARAM_IN_PROGRESS, 0);
		ResultReceiver resultReceiver = intent.getParcelableExtra(RESULT_RECEIVER_IN);
		Intent intentOut = new Intent();
		String filter = "com.meldalia.intent.action.MESSAGE_PROCESSED";
		intentOut.setAction(filter);

		// Start download
		intentOut.addCategory(Intent.CATEGORY_DEFAULT);
		intentOut.putExtra(PARAM_OUT_CATALOG_CODE, catalogCode);
		FSUtils fsUtils = new FSUtils(this);
		try {
			Log.d(TAG, "Downloading catalog:"+ catalogUrl + " resuming from step " + progressToResume);
			if (catalogCode == null || catalogUrl==null) {
				return;
			}

			boolean supportsHD = settings.getBoolean("SUPPORTS_HD", true);

			// Download catalog.
			if (progressToResume <= 1) {
				// A step runs only when progressToResume is at or below its number; resuming from
				// 6 skips the markers 1 and 2 and the DB download, and starts again with the
				// resources.
				editor.putInt(catalogCode, 1);
				editor.commit();
				intentOut.putExtra(PARAM_OUT_MSG, 1);
				sendBroadcast(intentOut);
			}
			// The catalog is fetched on every run, resumed or not, because the later steps read
			// their URLs from it.
			DownloadHelper downloadHelper = DownloadHelper.getInstance(this);
			downloadHelper.setSupportsHD(supportsHD);
			Catalog catalog = downloadHelper.downloadCatalog(catalogCode, catalogUrl,resultReceiver);
			// A null catalog ends the run before any later step is recorded.
			if (catalog == null) {
				return;
			}
			// Get the files to download
			if (progressToResume <= 2) {
				editor.putInt(catalogCode, 2);
				editor.commit();
				intentOut.putExtra(PARAM_OUT_MSG, 2);
				sendBroadcast(intentOut);
			}

			// Download DB.
			if (progressToResume <= 4) {
				Log.d(TAG,"Downloading DB:"+catalog.getUrlDb());
				if((catalog.getUrlDb()!=null)){
					downloadHelper.downloadDB(catalog.getUrlDb(), catalog);
				}
				editor.putInt(catalogCode, 4);
				editor.commit();
				intentOut.putExtra(PARAM_OUT_MSG, 4);
				sendBroadcast(intentOut);
			}

			// Download general resources. 
			if (progressToResume <= 6) {
				Log.d(TAG,"Downloading general resources:"+catalog.getUrlGeneralResourcesZip());
				if((catalog.getUrlGeneralResourcesZip()!=null)){
					downloadHelper.downloadZip(catalog.getUrlGeneralResourcesZip(), fsUtils.getCatalogResourcesPath(catalog));
				}
				if((catalog.getUrlCover()!=null)){
					downloadHelper.downloadCoverPage(catalog, catalog.getUrlCover());
				}
				editor.putInt(catalogCode, 6);
				editor.commit();
				intentOut.putExtra(PARAM_OUT_MSG, 6);
				sendBroadcast(intentOut);
			}

			// Download skin. 
			if (progressToResume <= 8) {
				Log.d(TAG,"Downloading skin:"+catalog.getUrlSkin());
				if((catalog.getUrlSkin()!=null)){
					downloadHelper.downloadZip(catalog.getUrlSkin(), fsUtils.getCatalogSkinPath(catalog));
				}
				editor.putInt(catalogCode, 8);
				editor.commit();
				intentOut.putExtra(PARAM_OUT_MSG, 8);
				sendBroadcast(intentOut);
			}

			// Download templates 
			if (progressToResume <= 10) {
				Log.d(TAG,"Downloading templates:"+catalog.getUrlTemplates());
				if((catalog.getUrlTemplates()!=null)){
					downloadHelper.downloadZip(catalog.getUrlTemplates(), fsUtils.getCatalogTemplatesPath(catalog));
				}
				editor.putInt(catalogCode, 10);
				editor.commit();
				intentOut.putExtra(PARAM_OUT_MSG, 10);
				sendBroadcast(intentOut);
			}

			// Download pages
			int pagesSize = catalog.getPages().size();
			// With no pages the loop body never runs, so pagesSize is never used as a divisor.
			Iterator<Page> iPages = catalog.getPages().iterator();
			int progress = 0;
			int pageNumber = 0;
			Page pPage = null;
			// Pages take the last 90 steps of the progress, after the first 10
			int spread_offset=10;
			

			// For each page
			while (iPages.hasNext()) {
				Page cPage = iPages.next();
				pageNumber++;
				// Integer division spreads the pages over 1 to 90: with 45 pages, page 1 gives 1 *
				// 90 / 45 = 2 and page 45 gives 90.
				progress = pageNumber * (100 - spread_offset) / pagesSize;
				if (progressToResume <= progress) {
					downloadHelper.downloadPage(catalog, cPage);
					int page_position = (pageNumber - 1) % 2;

					// Drop stale cached bitmaps of the page and of its spread
					String cache_key = catalog.getCatalogId() + "-"
							+ cPage.getPageId();
					// Both the single-page key catalogId-pageId and the spread key
					// catalogId-previousPageId-pageId are evicted, so views reload the page just
					// downloaded; pPage advances only over pages downloaded in this run.
					BitmapsCache.getInstance(getApplicationContext()).removeBitmapFromMemCache(cache_key);
					if (pPage != null) {
						cache_key = catalog.getCatalogId() + "-" + pPage.getPageId() + "-"
								+ cPage.getPageId();
						BitmapsCache.getInstance(getApplicationContext()).removeBitmapFromMemCache(cache_key);
					}

					// Save progress to restore later
					editor.putInt(catalogCode, progress + spread_offset);
					editor.commit();
					intentOut.putExtra(PARAM_OUT_MSG, progress);
					sendBroadcast(intentOut);

					// Prepare next iteration
					pPage = cPage;
				}
			}
			
			// 100 marks completion and is the only stored value that onDestroy leaves alone.
			editor.putInt(catalogCode, 100);
			editor.commit();
			intentOut.putExtra(PARAM_OUT_MSG, 100);
			sendBroadcast(intentOut);

		} catch (OutOfMemoryError e) {
			// Disable HD for the next attempt
			editor.putBoolean("SUPPORTS_HD", false);
			editor.commit();
			// The run stops at the step where memory ran out, SUPPORTS_HD is read as false on
			// later runs, and -2 is broadcast; the stored step is left for onDestroy to replace
			// with -1.
			Log.e(TAG, "Error downloading data (probably out of memory). Progress="+progressToResume, e);
			System.gc();
		    Runtime.getRuntime().gc();
			intentOut.putExtra(PARAM_OUT_MSG, -2);
			sendBroadcast(intentOut);
		}
		
	}

	@Override
	public void onDestroy() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// catalogCode holds the code from the last handled intent. Any other stored value,
		// including a missing one read as 0, becomes -1, so interrupted and failed downloads look
		// the same in these preferences.
		if (settings.getInt(catalogCode, 0) != 100) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(catalogCode, -1); // Download no started or not finished.
			editor.commit();
		}
		super.onDestroy();
	}
}
