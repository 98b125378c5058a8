/*
 * Builds one statistics tracking URL per event and delivers it. Each constructor turns an event
 * code plus names into a path-like label, which getUrlStats URL-encodes into a request with the
 * site id and a random number. sendStats starts an UpdateStats task when online, or stores the URL
 * in the Stats table otherwise. checkBuffer later passes the stored rows to a SendBufferStats task
 * once the device is online.
 */
package com.meldalia.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldalia.android.AsyncTasK.SendBufferStats;
import com.meldalia.android.AsyncTasK.UpdateStats;
import com.meldalia.android.R;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

/**
 * This class send Stats Events to server.
 */
public class ManageStats {
	private String param;
	private ManageStats manageStats;
	private Context context;
	private String url;

	public ManageStats(Context context, int code) {
		this.context = context;
		switch (code) {
		// Codes 0 to 2 are app lifecycle events with fixed labels; the other codes go through the
		// overloads that take names.
		case 0:
			param = "First start";
			break;

		case 1:
			param = "App start";
			break;

		case 2:
			param = "App restart";
			break;

		}
		url = getUrlStats();
	}

	
	public ManageStats(Context context, int code, String name) {
		this.context = context;
		switch (code) {
		case 5:
			param = "download/" + name;
			break;

		case 6:
			// For example, code 6 with the name "Spring" gives the label "Spring/open".
			param = name + "/open";
			break;

		}
		url = getUrlStats();
	}
	
	public ManageStats(Context context, int code, String name, String page) {
		this.context = context;
			switch (code) {
			case 3:
				param = name + "/add favourite/Page " + page;
				break;
			}
		url = getUrlStats();
	}

	public ManageStats(Context context, int code, String name, String page,	String eventName) {
		this.context = context;
		switch (code) {
		
		case 4:
			param = name + "/Page " + page + "/Detail " + eventName;
			break;
		case 7:
			param = name + "/search/ " + eventName + "/Page " + page;
			break;
			}
		url = getUrlStats();
	}

	public void sendStats() {
		
		if(ConnectionManager.isOnline(context)) {
			UpdateStats update = new UpdateStats(context, url);
			update.startMyTask(update);
		} else {
			// Offline events are stored for a later checkBuffer call instead of being dropped.
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Stats stats = new Stats();
			stats.addUrl(db, url);
			db.close();
			dbHelper.close();
		}
	}

	/**
	 * A number from 0 to 9999 is added to each URL, so two identical events usually produce
	 * different request URLs.
	 */
	private String getRandom() {
		Random r = new Random();
		return Integer.toString(r.nextInt(10000));
	}

	private String getUrlStats() {

		String idSite = context.getResources().getString(R.string.siteId);
		String rand = getRandom();
		// The label is encoded as a single query value, so "Spring/open" is sent as
		// "Spring%2Fopen".
		String url = "http://metrics.example/s1/piwik.php?idsite=" + idSite + "&rec=1&url=" + getParamEncoding(param) + "&rand=" + rand;

		return url;
	}

	private String getParamEncoding(String param) {
		String encodedParam = "";

		try {
			encodedParam = URLEncoder.encode(param,"utf-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return encodedParam;
	}
	
	public void checkBuffer() {
		if(ConnectionManager.isOnline(context)) {

			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Stats stats = new Stats();

			Cursor cursor = stats.getStats(db);

			// When rows exist, the cursor is handed to the task and not closed here; an empty
			// cursor is closed at once.
			if (cursor.moveToFirst()) {
				SendBufferStats task = new SendBufferStats(context, cursor);
				task.startMyTask(task);
			} else {
				cursor.close();
			}
			db.close();
			dbHelper.close();
		}
	}
}
