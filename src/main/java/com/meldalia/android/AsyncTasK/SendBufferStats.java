/*
 * Resends buffered statistics hits. For each cursor row it requests the "url" column with GET, and
 * rows answered with 200 are deleted from the Stats table. UpdateStats adds rows here when a hit
 * fails, and this task drains them. The cursor belongs to the task from construction on and is
 * closed in onPostExecute.
 */
package com.meldalia.android.AsyncTasK;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SendBufferStats extends AsyncTask<Void, Void, Void> {

	/**
	 * The loop reads the current row before moving, so the cursor must already be on the first row
	 * when the task starts. The caller must not close it.
	 */
	private Cursor cursor;
	private Context context;
	
	public SendBufferStats(Context context, Cursor cursor) {
		super();
		this.cursor = cursor;
		this.context = context;
	}
	
	/**
	 * This starts the task given as the argument, not this one. From Honeycomb on it uses the
	 * thread pool so it does not queue behind other serial AsyncTasks.
	 */
	public void startMyTask(SendBufferStats send) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		  send.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
		  send.execute();
		}

	@Override
	protected Void doInBackground(Void... urls) {
		
		HttpParams httpParameters = new BasicHttpParams();
	    httpParameters.setParameter (CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
	    // 10000 ms timeouts give slow stats endpoints twice the time the login tasks allow.
	    int timeoutConnection = 10000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    int timeoutSocket = 10000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	    int count = cursor.getCount();
	    // Each pass moves the cursor exactly once, on success or failure, so every row is tried
	    // once per run.
	    for (int i=0; i<cursor.getCount(); i++) {
		    try {    	
		    	String url = cursor.getString(cursor.getColumnIndex("url"));
				HttpGet httpUrl = new HttpGet(url);
			    HttpResponse hResponse = httpClient.execute(httpUrl);
			    int statusCode = hResponse.getStatusLine().getStatusCode();
			    // the one connection of this client is released only once the answer is read
			    if (hResponse.getEntity() != null) hResponse.getEntity().consumeContent();
			    if(statusCode == 200) {					
					// Only a 200 answer removes the row; any other status keeps it for a later
					// run.
					deleteUrl(url);					
			    }
			    cursor.moveToNext();
			    
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	// the row stays buffered for the next start; the rows after it are still sent
		    	cursor.moveToNext();
		    }
	    }
	    httpClient.getConnectionManager().shutdown();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		//close cursor
		cursor.close();
	}
	
	/**
	 * Opens and closes the database for each deleted row; the removal itself is done by
	 * Stats.deleteUrl using the url as the key.
	 */
	private void deleteUrl(String url) {
	     DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
	     SQLiteDatabase db = dbhelper.getWritableDatabase();
	     Stats stats = new Stats();
	     stats.deleteUrl(db, url); 
	     db.close();
	     dbhelper.close();
	}

}
