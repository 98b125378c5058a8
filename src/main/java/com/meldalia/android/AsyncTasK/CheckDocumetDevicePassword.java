/*
 * Asks the catalog password service whether the user name and password saved in the default shared
 * preferences open catalog catalogId, and continues the download or update when they do.
 * onPreExecute shows a modal loading dialog, doInBackground posts a multipart form and saves a
 * session cookie into the same preferences, and onPostExecute closes the dialog and then either
 * shows the PIN alert or hands the catalog to the adapter. The task must be started from the UI
 * thread, and activity must be a BaseActivity because onPostExecute casts it.
 */
package com.meldalia.android.AsyncTasK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.meldalia.android.BaseActivity;
import com.meldalia.android.R;
import com.meldalia.android.arrayadapters.CatalogsLoginCallbacks;
import com.meldalia.android.beans.CatalogPlaceholder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class CheckDocumetDevicePassword extends AsyncTask<String, String, String> {
	
	private final Activity activity;
	private final String catalogId;
	private final String structureUrl;
	private final Button download;
	private final Button update;
	private final ProgressBar progressBar;
	private final String catalogName;
	private final CatalogsLoginCallbacks adapter;
	private final String type;
	/**
	 * Set in onPreExecute and dismissed in onPostExecute; it is non-null there only because
	 * onPreExecute always runs first.
	 */
	private ProgressDialog progressDialog;
	private final CatalogPlaceholder cp;
	
	public CheckDocumetDevicePassword(Activity activity, String catalogId, String structureUrl, Button download, ProgressBar progressBar,  Button update, String catalogName, String type, CatalogsLoginCallbacks adapter, int position, CatalogPlaceholder cp) {
		super();
		this.activity = activity;
		this.catalogId = catalogId;
		this.structureUrl = structureUrl;
		this.catalogName = catalogName;
		this.type = type;
		this.download = download;
		this.update = update;
		this.progressBar = progressBar;
		this.adapter = adapter;
		this.cp = cp;
	}

	/**
	 * This is to display loader until device login success or failure.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.login_loader));
	}
	
	@Override
	protected String doInBackground(String... params) {
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
	    // Connect and read timeouts are both 5000 ms, so a silent server ends in an exception
	    // after about 5 seconds and the task returns null.
	    int timeoutConnection = 5000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    int timeoutSocket = 5000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	    try {
	    	HttpPost httpUrl = new HttpPost("https://studio.catalogs.example/s1/services.php/api/checkCatalogPasswordXML");
	    	MultipartEntity entity = new MultipartEntity (HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart ("cid", new StringBody(catalogId,Charset.forName(HTTP.UTF_8)));  
	    	// The credentials come from the keys that DownloadHideCatalog writes after a
	    	// successful login; if either key is missing, an empty string is sent.
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor e = prefs.edit();
			entity.addPart ("username", new StringBody(prefs.getString("username_login", ""), Charset.forName(HTTP.UTF_8)));
			entity.addPart ("password", new StringBody(prefs.getString("password_login", ""), Charset.forName(HTTP.UTF_8)));
			httpUrl.setEntity(entity);
	        HttpResponse hResponse = httpClient.execute(httpUrl);
	        Header[] headers = hResponse.getHeaders("Set-Cookie");
			int count = headers.length;
			for (int i =0; i<count; i++) {
				// For each Set-Cookie header containing "ctasroac", the text before the first ';'
				// is split at '=' to get the value, and the third ';' part gives the domain,
				// falling back to the request host. For example "ctasroac=v1; path=/; domain=d"
				// stores value "v1" and domain "d". Each match overwrites the same keys, so the
				// last matching header wins. The stored name is the header name, not the cookie
				// name.
				if (headers[i].getValue().contains("ctasroac")) {
					e.putString("cookie_ctasroac_name", headers[i].getName());
					String[] cookie = headers[i].getValue().split(";");
					String[] name_value = cookie[0].split("=");
					String name = name_value[0];
					String value = name_value[1];
					String domain = cookie.length > 2 ? cookie[2].split("=")[1] : httpUrl.getURI().getHost();
					e.putString("cookie_ctasroac_value", value);
					e.putString("cookie_ctasroac_domain", domain);
					e.commit();
				}
			}
	        int statusCode = hResponse.getStatusLine().getStatusCode();
	        StringBuilder builder = new StringBuilder();
			// Any status other than 200 skips the body and falls through to return null.
			if(statusCode == 200) {
				InputStream content = hResponse.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	
				String line;
				// readLine drops line breaks, so a body split over several lines is compared as
				// one joined string.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String response = builder.toString();
				
				// Only an exact match counts. Any other body, even a yes with extra whitespace,
				// yields "error device user login".
				if("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>no</response>".equals(response)) {
					return "KO";
				} else if ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>yes</response>".equals(response)) {
					return "OK";
				} else {
					return "error device user login";
				}
			}
	    }  catch (SocketException e1) {
				
			} catch (Exception e) {
	        // Non-socket failures are only printed; either way the method returns null below.
	        e.printStackTrace();
	    } finally {
	    	// Runs on every path, including the returns inside try, so the client's connections
	    	// are always released.
	    	httpClient.getConnectionManager().shutdown();
	    }
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		progressDialog.dismiss();
		// Everything except "OK", including "KO", the error string and null, shows the PIN alert.
		if (!"OK".equals(result)) {
			((BaseActivity) activity).showAlertPin();
		} else {
			// The value "download" starts a download; any other type, including null, runs an
			// update with the placeholder cp.
			if ("download".equals(type)) {
				adapter.downloadElement(catalogId, structureUrl, download, progressBar, catalogName);
			} else {
				adapter.updateElement(catalogId, structureUrl, update, progressBar, cp);
			}
		}
	}
}
