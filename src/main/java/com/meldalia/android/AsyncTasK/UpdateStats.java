/*
 * Sends one statistics hit with a GET to url. If the answer is not 200 or an IOException occurs,
 * it stores the url in the Stats table through storageUrl, so SendBufferStats can resend it later.
 * A null url sends nothing and stores nothing.
 */
package com.meldalia.android.AsyncTasK;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateStats extends AsyncTask<Void, Void, Void> {

	private String url;
	private Context context;
	
	public UpdateStats(Context context, String url) {
		super();
		this.url = url;
		this.context = context;
	}
	
	/**
	 * Runs the given task on the thread pool from Honeycomb on, and serially on older versions.
	 */
	public void startMyTask(UpdateStats loader) {
	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		  loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	  else
		  loader.execute();
	}
	
	@Override
	protected Void doInBackground(Void... voids) {
		
		HttpParams httpParameters = new BasicHttpParams();
	    httpParameters.setParameter (CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
	    int timeoutConnection = 10000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    int timeoutSocket = 10000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	    try {    	
	    	if(url!=null) {
				HttpGet httpUrl = new HttpGet(url);
			    HttpResponse hResponse = httpClient.execute(httpUrl);
			    int statusCode = hResponse.getStatusLine().getStatusCode();
			    // A reply other than 200 is buffered for resending, just like a network failure.
			    if(statusCode != 200) {
			    	storageUrl();
			    }
	    	}
	    	
		} catch (IOException e) {
			// offline or timed out: kept, as sendStats keeps an event made offline
			e.printStackTrace();
			storageUrl();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    // Runs after both the success and the failure paths, releasing the connection even though
	    // the response body is never read.
	    httpClient.getConnectionManager().shutdown();
		return null;
		
	}
		
	
	@Override
	protected void onPostExecute(Void result) {
		
	}
	
	/**
	 * Adds the url through Stats.addUrl, opening and closing the database for this one write.
	 */
	private void storageUrl() {
		     DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
		     SQLiteDatabase db = dbhelper.getWritableDatabase();
		     Stats stats = new Stats();
		     stats.addUrl(db, url);
		     db.close();
		     dbhelper.close();
		}

}
