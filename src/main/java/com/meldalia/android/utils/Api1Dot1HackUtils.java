package com.meldalia.android.utils;

import android.content.Context;

import com.meldalia.android.R;

/**
 * This class is a wrapper for the URL Hack with old usage of Api 1.0 (for server)
 *
 */
public class Api1Dot1HackUtils {

	public static String useOldApiLevel1Dot0(Context context, String url){
		if (url != null){
			// replaceAll reads api_new as a regular expression, so every match of that pattern
			// becomes api.
			String newUrl = url.replaceAll(context.getString(R.string.api_new), context.getString(R.string.api));
			return newUrl;
		} else {
			return null;
		}
	}
}
