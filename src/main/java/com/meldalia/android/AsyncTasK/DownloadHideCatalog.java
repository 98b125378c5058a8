/*
 * Logs the user in for app id aid with a user name and password. It keeps the session cookie whose
 * header contains "symfony", writes the converted catalog XML to catalog_login.xml, and saves the
 * credentials with a logged-in flag in the default preferences. CheckDocumetDevicePassword later
 * reads those credential keys. onPostExecute closes the loading dialog, then either shows the
 * login alert or calls changeLock followed by refreshLogin on the BaseActivity.
 */
package com.meldalia.android.AsyncTasK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.meldalia.android.BaseActivity;
import com.meldalia.android.R;
import com.meldalia.android.utils.Api1Dot1HackUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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

public class DownloadHideCatalog extends AsyncTask<String, String, String> {
	
	private final Activity activity;
	private final String username;
	private final String password;
	private final String aid;
	private ProgressDialog progressDialog;
	
	public DownloadHideCatalog(Activity activity, String username, String password, String aid) {
		super();
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.aid = aid;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog stays up until onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.login_loader));
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
	    // Both timeouts are 5000 ms; hitting either throws, and the task returns null.
	    int timeoutConnection = 5000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    int timeoutSocket = 5000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	    try {
	    	HttpPost httpUrl = new HttpPost("https://studio.catalogs.example/s1/users/loginFromDeviceForUsersDevice");
	    	MultipartEntity entity = new MultipartEntity (HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart ("username", new StringBody(username, Charset.forName(HTTP.UTF_8)));
			entity.addPart ("password", new StringBody(password, Charset.forName(HTTP.UTF_8)));
			entity.addPart("aid", new StringBody(aid, Charset.forName(HTTP.UTF_8)));
			// "ver" comes from the api_new string resource, while "dev" is always the fixed value
			// "ipad".
			entity.addPart("ver", new StringBody(activity.getString(R.string.api_new), Charset.forName(HTTP.UTF_8)));
			entity.addPart("dev", new StringBody("ipad", Charset.forName(HTTP.UTF_8)));
			httpUrl.setEntity(entity);
	        HttpResponse hResponse = httpClient.execute(httpUrl);
	        Header[] headers = hResponse.getHeaders("Set-Cookie");
			int count = headers.length;
			// Parsed like the other login tasks but saved under the cookie_symfony_* keys. With
			// several matching headers, the last one overwrites the rest.
			for (int i =0; i<count; i++) {
				if (headers[i].getValue().contains("symfony")) {
					SharedPreferences prefs = 
							PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor e = prefs.edit();
					e.putString("cookie_symfony_name", headers[i].getName());
					String[] cookie = headers[i].getValue().split(";");
					String[] name_value = cookie[0].split("=");
					String name = name_value[0];
					String value = name_value[1];
					String domain = cookie.length > 2 ? cookie[2].split("=")[1] : httpUrl.getURI().getHost();
					e.putString("cookie_symfony_value", value);
					e.putString("cookie_symfony_domain", domain);
					e.commit();
				}
			}
			
			

	        int statusCode = hResponse.getStatusLine().getStatusCode();
	        StringBuilder builder = new StringBuilder();
			if(statusCode == 200) {
				 InputStream content = hResponse.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					String oldversion = builder.toString();
					
					// This rejection body has no XML declaration, unlike the password service's;
					// only this exact string gives "KO".
					if("<response>no</response>".equals(oldversion)) {
						return "KO";
					} else {
						String catalogXml = Api1Dot1HackUtils.useOldApiLevel1Dot0(activity, oldversion);
						
						// This is the same file CheckPin writes, so the latest successful login or
						// PIN check decides its content.
						File file= new File(activity.getFilesDir(),"catalog_login"+".xml");
						
						// A failed write is only printed and does not stop the login from being
						// recorded.
						try {
								OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
								writer.write(catalogXml);
								writer.close();
								} catch (IOException e) {
								e.printStackTrace();
									}

						
						SharedPreferences prefs = 
								PreferenceManager.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor e = prefs.edit();
						
						// Credentials are saved only after a non-rejected 200 answer, so a failed
						// login leaves the earlier stored pair untouched.
						e.putString("username_login", username);
						e.putString("password_login", password);
						e.putBoolean("is_logged", true);
						e.commit();						

					return "OK";	
					}
			}
			
	    } catch (SocketException e1) {
				
			} catch (Exception e) {
	        e.printStackTrace();
	    }
		// Reached on a non-200 status or an exception; null shows the same alert as "KO".
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// The isShowing check avoids dismissing a dialog that is already gone.
		if ( null != progressDialog && progressDialog.isShowing() ) {
			progressDialog.dismiss();
		}
		// Every result except "OK" shows the login alert; on success the lock state changes before
		// the login view refreshes.
		if (!"OK".equals(result)) {
			((BaseActivity) activity).showAlertLogin();
		} else {
			((BaseActivity) activity).changeLock();
			((BaseActivity) activity).refreshLogin();
		}
	}
}
