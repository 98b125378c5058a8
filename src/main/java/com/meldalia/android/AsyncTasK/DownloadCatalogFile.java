/*
 * Downloads a catalog archive from the URL passed as the first execute argument and stores it as
 * data.zip in the folder FSUtils gives for the catalog. It then unzips the archive into that
 * folder's "files" subfolder. The request uses the HTTP context from
 * ManageCookie.createHttpContext. When finished, onPostExecute calls endOnCreate on the
 * ViewPagerActivity whatever the result.
 */
package com.meldalia.android.AsyncTasK;

import android.app.Activity;
import android.os.AsyncTask;

import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.utils.Decompress;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ManageCookie;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadCatalogFile extends AsyncTask<String, String, String> {

	/**
	 * Set to null in onPostExecute, so the finished task keeps no reference to the activity.
	 */
	private Activity activity;
	private String mCatalogId;
	
	public DownloadCatalogFile(Activity activity, String catalogId) {
		this.activity = activity;
		this.mCatalogId = catalogId;
	    
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... downloadUrl) {
		InputStream is;
		FSUtils fs = new FSUtils(activity);
		File catalogPath = fs.getCatalogPath(mCatalogId);
		String mCatalogPathString = catalogPath.getAbsolutePath();
		// For a catalog path of "/x/c1", files unzip into "/x/c1/files/" and the archive is
		// "/x/c1/data.zip".
		String unzipLocation = catalogPath.getAbsolutePath() + "/files/";		
		String fileToUnzip = mCatalogPathString + "/data.zip";
		
		try {
			// A malformed URL throws here, before any request, and ends in the catch with null.
			URL url = new URL(downloadUrl[0]);
			DefaultHttpClient client = new DefaultHttpClient();
	        HttpGet request = new HttpGet(downloadUrl[0]);
	        HttpResponse response = client.execute(request, ManageCookie.createHttpContext(activity));
	        // An error page is no archive.
	        if (response.getStatusLine().getStatusCode() != 200) {
	        	throw new IOException(response.getStatusLine().toString());
	        }
	        is = response.getEntity().getContent();
			  
			File folder = new File(mCatalogPathString);
			// If the folder already exists, mkdirs returns false without harm; the result is not
			// checked.
			folder.mkdirs();
		
			File outFile = new File(mCatalogPathString, "data.zip");
			// try-with-resources closes both the response stream and the file, even if a read
			// fails midway.
			try (InputStream in = is; FileOutputStream fos = new FileOutputStream(outFile)) {
				// Only len bytes are written each time, so the last partial 1024-byte chunk does
				// not add stale buffer bytes.
				byte[] buffer = new byte[1024];
				int len;
				BufferedInputStream bis = new BufferedInputStream(in);
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// A failed download is not unzipped, and the task reports null instead of "ok".
			return null;
		}
	
		//Unzip
		return new Decompress(fileToUnzip, unzipLocation, activity).unzip() ? "ok" : null;
	}

	@Override
	protected void onPostExecute(String result) {
		// An activity recreated meanwhile has started its own download.
		if (!activity.isDestroyed())
			((ViewPagerActivity)activity).endOnCreate();
		// Cleared after the callback, whether or not endOnCreate ran.
		activity = null;
	}
}
