package com.meldalia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.meldalia.android.AsyncTasK.DownloadHideCatalog;
import com.meldalia.android.arrayadapters.CategoryAdapter;
import com.meldalia.android.beans.Category;
import com.meldalia.android.utils.ConnectionManager;

import java.io.File;
import java.util.List;

/**
 * What the two catalogs screens share: the server settings, the categories filter and the login
 * of a device user, who then sees the catalogs reserved for him as well.
 */
public abstract class BaseActivity extends AppCompatActivity {

	private static final int MENU_LOGIN = 1;

	public abstract void refresh();

	public abstract void refreshLogin();

	protected abstract void onFilterCatalogs(Category category);

	public abstract void showPreviewLogin();

	public boolean isOnline() {
		return ConnectionManager.isOnline(this);
	}

	/** A preview app shows a publisher's catalogs after his login (off in the shipped app). */
	public boolean isPreview() {
		return getResources().getBoolean(R.bool.is_preview);
	}

	public String getCatalogsUrl() {
		return getString(R.string.baseurl_secure) + "services.php/api/getCatalogsList/app/" + getString(R.string.appId)
				+ "/dev/" + getString(R.string.device) + "/ver/" + getString(R.string.api_new);
	}

	/** Shows the categories in the screen's spinner; picking one filters the catalogs. Any thread. */
	public void setCategoryAdapter(final List<Category> categories) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Spinner spinner = findViewById(R.id.categories);
				if (categories == null || categories.isEmpty()) {
					spinner.setVisibility(View.GONE);
					return;
				}
				spinner.setVisibility(View.VISIBLE);
				spinner.setAdapter(new CategoryAdapter(BaseActivity.this, categories));
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						onFilterCatalogs((Category) parent.getItemAtPosition(position));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		});
	}

	/** Adds the reserved catalogs of the logged device user to the list just loaded. */
	public void downloadCatalogsIfLogged() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("is_logged", false)) {
			startMyTask(new DownloadHideCatalog(this, prefs.getString("username_login", ""),
					prefs.getString("password_login", ""), getString(R.string.appId)));
		}
	}

	public void startMyTask(DownloadHideCatalog asyncTask) {
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void showAlertPin() {
		showAlert(R.string.alert_wrong_pin);
	}

	public void showAlertLogin() {
		showAlert(R.string.alert_wrong_email_psw);
	}

	private void showAlert(int message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/** The menu's login item shows whether a device user is logged in. */
	public void showLoginButton() {
		supportInvalidateOptionsMenu();
	}

	/** Called once a login succeeded: the menu now offers the logout. */
	public void changeLock() {
		showLoginButton();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!isPreview()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String title = prefs.getBoolean("is_logged", false)
					? getString(R.string.logout, prefs.getString("username_login", "")) : getString(R.string.login);
			menu.add(Menu.NONE, MENU_LOGIN, Menu.NONE, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_LOGIN) {
			return super.onOptionsItemSelected(item);
		}
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_logged", false)) {
			logout();
		} else {
			showLogin();
		}
		return true;
	}

	private void showLogin() {
		final View view = LayoutInflater.from(this).inflate(R.layout.login, null);
		new AlertDialog.Builder(this).setTitle(R.string.login).setView(view)
				.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String username = ((EditText) view.findViewById(R.id.editText1)).getText().toString();
						String password = ((EditText) view.findViewById(R.id.editText2)).getText().toString();
						if (!username.isEmpty() && !password.isEmpty()) {
							startMyTask(new DownloadHideCatalog(BaseActivity.this, username, password, getString(R.string.appId)));
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Forgets the device user and his reserved catalogs, then shows the public list again. */
	private void logout() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("is_logged").remove("username_login")
				.remove("password_login").remove("cookie_symfony_value").commit();
		new File(getFilesDir(), "catalog_login.xml").delete();
		supportInvalidateOptionsMenu();
		refresh();
	}
}
