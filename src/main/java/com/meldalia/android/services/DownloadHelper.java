package com.meldalia.android.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.beans.Category;
import com.meldalia.android.beans.Page;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ManageCookie;
import com.meldalia.android.utils.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Talks to the catalogs server: the catalogs lists, the preview login, and a catalog's files,
 * stored in the FSUtils folders. Every request carries the cookies ManageCookie builds (the
 * ctasroac cookie of a PIN or users-list check, the symfony cookie of a login).
 */
public class DownloadHelper {
	private static final String TAG = "DownloadHelper";
	private static DownloadHelper instance;

	private Context context;
	private boolean supportsHD = true;
	/** The versions of the catalogs in the last list read, by catalog code. */
	private final Map<String, Integer> listVersions = new HashMap<String, Integer>();

	private DownloadHelper() {
	}

	/** One helper for the process; it keeps the application context of the latest caller. */
	public static synchronized DownloadHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadHelper();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	/** The catalogs and categories of one list. */
	public static class CatalogsList {
		private final List<CatalogPlaceholder> fullCatalogsList = new ArrayList<CatalogPlaceholder>();
		private final List<Category> categories = new ArrayList<Category>();

		public List<CatalogPlaceholder> getFullCatalogsList() {
			return fullCatalogsList;
		}

		public List<Category> getCategories() {
			return categories;
		}
	}

	/**
	 * Reads a catalogs list: the server's at url or, for "login" with a null url, the
	 * catalog_login.xml that the device login saved. A catalog whose version in the list is newer
	 * than the one VersionControl holds gets update "1". A list that cannot be read gives an empty
	 * CatalogsList.
	 */
	public CatalogsList getCatalogs(String url, Context activity, String type) {
		CatalogsList list = new CatalogsList();
		InputStream in = null;
		try {
			if (url == null && "login".equals(type)) {
				in = new FileInputStream(new File(activity.getFilesDir(), "catalog_login.xml"));
			} else {
				HttpResponse response = execute(new HttpGet(url));
				if (response.getStatusLine().getStatusCode() != 200) {
					Log.w(TAG, "Catalogs list " + url + ": " + response.getStatusLine());
					return list;
				}
				in = response.getEntity().getContent();
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			NodeList categories = doc.getElementsByTagName("category");
			for (int i = 0; i < categories.getLength(); i++) {
				Element category = (Element) categories.item(i);
				list.categories.add(new Category(category.getAttribute("id"), category.getAttribute("name")));
			}
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			VersionControl versionControl = new VersionControl();
			NodeList catalogs = doc.getElementsByTagName("catalog");
			for (int i = 0; i < catalogs.getLength(); i++) {
				Element catalog = (Element) catalogs.item(i);
				CatalogPlaceholder cp = new CatalogPlaceholder();
				cp.setCatalogCode(catalog.getAttribute("code"));
				cp.setCatalogName(catalog.getAttribute("name"));
				cp.setVersion(Integer.valueOf(catalog.getAttribute("version")));
				cp.setCateogryId(catalog.getAttribute("categories"));
				cp.setIsProtected("1".equals(catalog.getAttribute("protected")));
				cp.setIsEnableuserslist("1".equals(catalog.getAttribute("userslist")));
				cp.setStructureUrl(text(catalog, "structure"));
				cp.setThumbBigUrl(text(catalog, "thumb"));
				List<CatalogPlaceholder.Price> prices = new ArrayList<CatalogPlaceholder.Price>();
				NodeList priceNodes = catalog.getElementsByTagName("price");
				for (int j = 0; j < priceNodes.getLength(); j++) {
					CatalogPlaceholder.Price price = new CatalogPlaceholder.Price();
					price.setCode(((Element) priceNodes.item(j)).getAttribute("code"));
					price.setPrice(priceNodes.item(j).getTextContent());
					prices.add(price);
				}
				cp.setPriceList(prices);
				Cursor cursor = versionControl.getVersionFromCatalog(db, cp.getCatalogCode());
				if (cursor.moveToFirst() && cp.getVersion() > cursor.getInt(0)) {
					cp.setUpdate("1");
				} else {
					cp.setUpdate("0");
				}
				cursor.close();
				listVersions.put(cp.getCatalogCode(), cp.getVersion());
				list.fullCatalogsList.add(cp);
			}
			db.close();
			databaseHelper.close();
		} catch (Exception e) {
			Log.e(TAG, "Cannot read the catalogs list " + url, e);
		} finally {
			close(in);
		}
		return list;
	}

	/** Nothing to derive: the list gives every zip by its full URL. */
	public void getUrlAboutZip(String url) {
	}

	/**
	 * Logs the publisher in for the preview list; the server's session cookie is saved as
	 * DownloadHideCatalog saves the device login's, and the username and password are kept in
	 * CT_PREFERENCES for the next screen's login.
	 */
	public boolean makeLogin(String url, String username, String password) {
		try {
			HttpPost post = new HttpPost(url);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("username", new StringBody(username, Charset.forName(HTTP.UTF_8)));
			entity.addPart("password", new StringBody(password, Charset.forName(HTTP.UTF_8)));
			post.setEntity(entity);
			HttpResponse response = execute(post);
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			if (response.getStatusLine().getStatusCode() != 200 || !builder.toString().contains("<response>yes</response>")) {
				return false;
			}
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
			for (Header header : response.getHeaders("Set-Cookie")) {
				if (header.getValue().startsWith("symfony=")) {
					String[] cookie = header.getValue().split(";");
					e.putString("cookie_symfony_name", header.getName());
					e.putString("cookie_symfony_value", cookie[0].split("=")[1]);
					e.putString("cookie_symfony_domain", cookie.length > 2 ? cookie[2].split("=")[1] : post.getURI().getHost());
				}
			}
			e.commit();
			context.getSharedPreferences("CT_PREFERENCES", Context.MODE_PRIVATE).edit()
					.putString("username", username).putString("password", password).commit();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Login failed", e);
			return false;
		}
	}

	public void setSupportsHD(boolean supportsHD) {
		this.supportsHD = supportsHD;
	}

	/**
	 * Stores the catalog.xml at url in the catalog's folder and loads it. On failure it sends -1
	 * with the catalogCode to resultReceiver and returns null. A first download adds the
	 * catalog's version from the last list to VersionControl.
	 */
	public Catalog downloadCatalog(String catalogCode, String url, ResultReceiver resultReceiver) {
		FSUtils fsUtils = new FSUtils(context);
		Catalog catalog = null;
		HttpResponse response = get(url);
		if (response != null) {
			try {
				save(response, new File(fsUtils.getCatalogPath(catalogCode), "catalog.xml"));
				catalog = new XMLUtils().loadXMLforCatalogPlaseholder(fsUtils, catalogCode);
			} catch (IOException e) {
				Log.e(TAG, "Cannot store catalog " + catalogCode, e);
			}
		}
		if (catalog == null) {
			if (resultReceiver != null) {
				Bundle resultData = new Bundle();
				resultData.putString(DownloadIntentService.PARAM_OUT_CATALOG_CODE, catalogCode);
				resultReceiver.send(-1, resultData);
			}
			return null;
		}
		Integer version = listVersions.get(catalogCode);
		if (version != null) {
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			VersionControl versionControl = new VersionControl();
			Cursor cursor = versionControl.getVersionFromCatalog(db, catalogCode);
			if (!cursor.moveToFirst()) {
				versionControl.addCatalog(db, catalogCode, version);
			}
			cursor.close();
			db.close();
			databaseHelper.close();
		}
		// A catalog is on the device: the app may start offline (MainActivity).
		context.getSharedPreferences("offline_pref", Context.MODE_PRIVATE).edit().putBoolean("storage", true).commit();
		return catalog;
	}

	/** The database zip, whose database.xml goes to the catalog's folder. */
	public void downloadDB(String url, Catalog catalog) {
		downloadZip(url, new FSUtils(context).getCatalogPath(catalog));
	}

	/** Downloads the zip at url and unzips it into folder. */
	public void downloadZip(String url, File folder) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		File zip = new File(folder, name);
		HttpResponse response = get(url);
		if (response == null) {
			return;
		}
		try {
			save(response, zip);
			new FSUtils(context).unzip(folder.getAbsolutePath(), name);
		} catch (IOException e) {
			Log.e(TAG, "Cannot store " + url, e);
		}
		zip.delete();
	}

	/** The cover zip: images/ld, images/hd and images/th of the catalog's cover. */
	public void downloadCoverPage(Catalog catalog, String url) {
		FSUtils fsUtils = new FSUtils(context);
		downloadZip(url, fsUtils.getCatalogPath(catalog));
		useLdForHd(fsUtils, catalog, catalog.getCatalogCover());
	}

	/** The page zip: the page's images in images/ld, hd, th and its files in pages/page_<number>. */
	public void downloadPage(Catalog catalog, Page page) {
		FSUtils fsUtils = new FSUtils(context);
		downloadZip(page.getUrlpagezip(), fsUtils.getCatalogPath(catalog));
		useLdForHd(fsUtils, catalog, page.getImagePath());
	}

	/** Without HD support the LD image stands in for the HD one. */
	private void useLdForHd(FSUtils fsUtils, Catalog catalog, String image) {
		if (!supportsHD && image != null) {
			fsUtils.copyfile(fsUtils.getCatalogImagesLdPath(catalog) + File.separator + image,
					fsUtils.getCatalogImagesHdPath(catalog) + File.separator + image);
		}
	}

	/** The server's answer to a GET of url when it is 200, else null. */
	private HttpResponse get(String url) {
		try {
			HttpResponse response = execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == 200) {
				return response;
			}
			Log.w(TAG, url + ": " + response.getStatusLine());
			response.getEntity().consumeContent();
		} catch (Exception e) {
			Log.e(TAG, "Cannot download " + url, e);
		}
		return null;
	}

	private static void save(HttpResponse response, File file) throws IOException {
		InputStream in = response.getEntity().getContent();
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.close();
		in.close();
	}

	private HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		return new DefaultHttpClient(httpParameters).execute(request, ManageCookie.createHttpContext(context));
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
