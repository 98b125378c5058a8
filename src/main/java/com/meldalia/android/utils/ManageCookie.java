/*
 * Builds an HTTP client context that carries two session cookies, ctasroac and symfony, whose
 * values and domains are read from the default shared preferences.
 */
package com.meldalia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ManageCookie {
	public static HttpContext createHttpContext(Context context) {

		// get id cookies from preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Keys that were never stored fall back to empty strings, so both cookies are still
		// created, with an empty value and domain.
		String cookieCtasroacValue = prefs.getString("cookie_ctasroac_value", "");
		String cookieCtasroacDomain = prefs.getString("cookie_ctasroac_domain", "");
		String cookieSymfonyValue = prefs.getString("cookie_symfony_value", "");
		String cookieSymfonyDomain = prefs.getString("cookie_symfony_domain", "");

		CookieStore cookieStore = new BasicCookieStore();
		
		// Creates both cookies
		BasicClientCookie ctasroacCookie = new BasicClientCookie("ctasroac", cookieCtasroacValue);
		ctasroacCookie.setDomain(cookieCtasroacDomain);

		BasicClientCookie symfonyCookie = new BasicClientCookie("symfony", cookieSymfonyValue);
		symfonyCookie.setDomain(cookieSymfonyDomain);

		// adds cookies to the cookie store
		cookieStore.addCookie(ctasroacCookie);
		cookieStore.addCookie(symfonyCookie);

		// Set the store
		HttpContext httpContext = new BasicHttpContext();
		// Registering the store under COOKIE_STORE lets a client that executes a request with this
		// context send these cookies. Cookies set by the response are kept in the same store.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		return httpContext;

	}
}
