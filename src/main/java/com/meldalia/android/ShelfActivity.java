/*
 * Shows the app's catalogs in a grid and manages login and in-app billing around that list.
 * onCreate registers a broadcast receiver and builds the billing manager, then takes one of two
 * paths. In preview mode it logs in through a dialog or stored credentials, and a successful
 * LoginAsyncTask starts GetCatalogsAsyncTask. Otherwise it either downloads hidden catalogs with
 * stored credentials or fetches the list directly. The fetched list is kept in mCatalogs and bound
 * through a CatalogArrayAdapter that also carries the billing inventory. The inventory is loaded
 * by whichever finishes second, billing setup or the catalog fetch, and onDestroy cancels a
 * running fetch, unregisters the receiver and dismisses the login dialog.
 */
package com.meldalia.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.AsyncTasK.DownloadHideCatalog;
import com.meldalia.android.arrayadapters.CatalogArrayAdapter;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.beans.Category;
import com.meldalia.android.iabilling.IabManager;
import com.meldalia.android.iabilling.Inventory;
import com.meldalia.android.iabilling.Purchase;
import com.meldalia.android.services.DownloadHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity for showing the Catalogs list
 * 
 */
public class ShelfActivity extends BaseActivity {

    /**
     * onCreate, refresh and a successful login start a new fetch only when this is null or
     * FINISHED, and onDestroy cancels it while it is RUNNING.
     */
    GetCatalogsAsyncTask getCatalogsTask;
    /**
     * Full, unfiltered list from the last fetch or login refresh, and null until the first one
     * completes; filtering always reads from this list, so it is never narrowed itself.
     */
    List<CatalogPlaceholder> mCatalogs;

    /**
     * Guarded the same way as getCatalogsTask, so a second login is not started while one is still
     * in progress.
     */
    LoginAsyncTask makeLoginTask;
    CatalogArrayAdapter adapter;
    /**
     * Shared by every task. A successful login leaves it open and the following catalog fetch
     * dismisses it in onPostExecute, while a failed login dismisses it itself.
     */
    ProgressDialog progressDialog;
    private GridView gv;
    private TextView mNoCatalogsFound;
    DownloadHelper loginService;

    private static final String TAG = "MeldaliaActivity";

    public AlertDialog alert;
    /**
     * Static, so it outlives this activity instance; it is set once the user submits non-empty
     * credentials, and while it is true a new preview screen tries the stored credentials instead
     * of showing the login popup.
     */
    static boolean alredyLogged = false;

    ResponseReceiver receiver;

    /* In App billing */
    private IabManager mIabManager;
    /**
     * Stays null until onInventoryLoaded runs, and every new adapter is given whatever value it
     * holds at that moment.
     */
    private Inventory mInventory = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One helper serves login, the no_login list fetch and the login catalog list in
        // refreshLogin.
        loginService = DownloadHelper.getInstance(this);

        setTheme(R.style.ShelfActivity);
        setContentView(R.layout.main_nologin);

        // The receiver only redraws the grid on each matching broadcast, and it stays registered
        // until onDestroy.
        IntentFilter filter = new IntentFilter("com.meldalia.intent.action.MESSAGE_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiver();

        registerReceiver(receiver, filter);

        mNoCatalogsFound = findViewById(R.id.no_catalogs_found);
        // Visible until a non-empty list is bound; only onFilterCatalogs makes it visible again
        // once it has been hidden.
        mNoCatalogsFound.setVisibility(View.VISIBLE);

        gv = findViewById(R.id.listCatalog);
        gv.setCacheColorHint(Color.TRANSPARENT);

        // The column count comes from an integer resource, so resource qualifiers can give
        // different counts on different devices.
        final int numCol = getResources().getInteger(R.integer.num_columns_shelf);

        gv.setNumColumns(numCol);

        /* Initialize a in App Billing item manager for the Activity */
        mIabManager = new IabManager(this, new IabManager.IabManagerCallback() {

            // Redraws the grid and, if catalogs are already loaded, reloads the inventory so the
            // owned item appears as bought.
            @Override
            public void onItemAlreadyOwned() {
                /* in case the user already bought the item:
                 * 1) refresh the adapter
                 * 2) reload the inventory for the current Catalogs */

                Toast.makeText(ShelfActivity.this, R.string.iab_item_already_owned,
                        Toast.LENGTH_LONG).show();
                adapter.notifyDataSetChanged();

                if (mCatalogs != null) {
                    mIabManager.loadInventory(mCatalogs,
                            Arrays.asList(getResources().getStringArray(R.array.iab_subscriptions_skus)));
                }

            }

            // Keeps the inventory so adapters built later by fetch, login or filtering receive it,
            // and updates the adapter currently shown.
            @Override
            public void onInventoryLoaded(Inventory inventory) {
                mInventory = inventory;
                if (adapter != null) {
                    adapter.setInventory(inventory);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onInventoryLoadFailed() {
                Toast.makeText(ShelfActivity.this, R.string.iab_inventory_load_failed,
                        Toast.LENGTH_LONG).show();
            }

            // Loads the inventory only if the catalogs have already arrived; otherwise the fetch's
            // onPostExecute or refreshLogin loads it once setup reports done.
            @Override
            public void onIabSetupSuccessful() {
                if (mCatalogs != null) {

                    mIabManager.loadInventory(mCatalogs,
                            Arrays.asList(getResources().getStringArray(R.array.iab_subscriptions_skus)));
                }
            }

            @Override
            public void onIabSetupFailed() {
                Toast.makeText(ShelfActivity.this, R.string.iab_init_failed,
                        Toast.LENGTH_LONG).show();

            }

            // Adds the purchase to the held inventory so the grid reflects it without reloading
            // the inventory.
            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                mInventory.addPurchase(purchase);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // A purchase awaiting verification is recorded and redrawn in the same way as a
            // completed one.
            @Override
            public void onPurchaseVerificationPending(Purchase purchase) {
                mInventory.addPurchase(purchase);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPurchaseFailed(Purchase purchase) {
                Toast.makeText(ShelfActivity.this, R.string.iab_purchase_failed,
                        Toast.LENGTH_LONG).show();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        /* if it is a preview manage a pop-up in order to get the credentials */
        if (isPreview()) {

            // On a later preview screen the login is retried with the credentials in
            // CT_PREFERENCES, and it runs only when both are non-empty.
            if (alredyLogged) {
                SharedPreferences sharedPref = getSharedPreferences("CT_PREFERENCES", MODE_PRIVATE);
                String meldaliaUsername = sharedPref.getString("username", "");
                String meldaliaPassword = sharedPref.getString("password", "");
                if (!meldaliaUsername.isEmpty() && !meldaliaPassword.isEmpty()) {
                    if (makeLoginTask == null || makeLoginTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
                        makeLoginTask = new LoginAsyncTask();
                        makeLoginTask.execute(meldaliaUsername, meldaliaPassword);
                    }
                }
            }
            // A separate check rather than an else, so the popup appears only while the flag is
            // still false.
            if (!alredyLogged) {
                showpopup();
            }
        } else {

            /* if the user is logged in the settings section, show the login buttons
             * and download the hidden catalogs with the stored credentials;
             * otherwise fetch the Catalogs list from the server.
             */
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // In normal mode, a true is_logged preference shows the login buttons and starts the
            // hidden catalog download with the stored credentials, using an empty string for any
            // missing value.
            if (sharedPref.getBoolean("is_logged", false)) {

                showLoginButton();
                String id = this.getResources().getString(R.string.appId);
                startMyTask(new DownloadHideCatalog(this, sharedPref.getString("username_login", ""),
                        sharedPref.getString("password_login", ""), id));

            } else {
                // Without a stored login the plain catalog fetch runs behind a progress dialog.
                if (getCatalogsTask == null || getCatalogsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
                    getCatalogsTask = new GetCatalogsAsyncTask();
                    getCatalogsTask.execute();
                }
            }
        }
    }

    /**
     * The billing manager gets the first chance at each result, since a purchase flow returns
     * here, and only results it declines go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!mIabManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Function to refresh the content in the shelf
     */
    @Override
    public void refresh() {
        // While a fetch is running a refresh request is ignored, so only one list request is in
        // flight at a time.
        if (getCatalogsTask == null || getCatalogsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
            getCatalogsTask = new GetCatalogsAsyncTask();
            getCatalogsTask.execute();
        }
    }

    /**
     * Access reserved catalogs by login.
     */
    @Override
    public void refreshLogin() {
        // Runs on the calling thread, unlike the asynchronous fetch, and replaces the whole
        // catalog list with the result of a login mode request.
        mCatalogs = new ArrayList<CatalogPlaceholder>();

        // Passes a null URL with the mode "login", whereas GetCatalogsAsyncTask passes a built URL
        // with "no_login".
        DownloadHelper.CatalogsList loginCatalogList = loginService.getCatalogs(null, this, "login");

        mCatalogs.addAll(loginCatalogList.getFullCatalogsList());

        setCategoryAdapter(loginCatalogList.getCategories());

        adapter = new CatalogArrayAdapter(this, mCatalogs, mIabManager, mInventory);

        supportInvalidateOptionsMenu();

        // Only hides the empty message; an empty login list leaves its current visibility
        // unchanged.
        if (!mCatalogs.isEmpty()) {
            mNoCatalogsFound.setVisibility(View.GONE);
        }

        gv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // If billing setup has not finished yet, onIabSetupSuccessful loads the inventory later.
        if (mIabManager.isSetupDone()) {
            mIabManager.loadInventory(mCatalogs,
                    Arrays.asList(getResources().getStringArray(R.array.iab_subscriptions_skus)));
        }
    }

    /**
     * Filter the catalogs list by the given category
     * 
     * @param selectedCategory the category to show
     */
    @Override
    protected void onFilterCatalogs(Category selectedCategory) {
        List<CatalogPlaceholder> filteredCatalogs = new ArrayList<CatalogPlaceholder>();

        // Before the first list arrives mCatalogs is null, and the grid is left unchanged.
        if (mCatalogs != null) {
            for (CatalogPlaceholder catalog : mCatalogs) {
                // A null category or one whose id is "-1" means no filter, so every catalog
                // passes.
                if (selectedCategory == null || "-1".equals(selectedCategory.getId())) {
                    /* the category filter is not set (show all categories) */
                    filteredCatalogs.add(catalog);
                } else {
                    // A catalog can belong to several categories given as comma-separated ids. For
                    // example, "3,7,12" with category "7" selected splits into three ids and
                    // matches the second, and the break adds the catalog only once. The comparison
                    // is exact, so an id written with a space, such as " 7", does not match.
                    String catalogCategoryIds[] = catalog.getCateogryId().split(",");

                    for (String catalogCategoryId : catalogCategoryIds) {
                        if (selectedCategory.getId().equals(catalogCategoryId)) {
                            filteredCatalogs.add(catalog);
                            break;
                        }
                    }
                }
            }

            // A fresh adapter wraps the filtered copy while mCatalogs stays intact, so choosing
            // "-1" afterwards restores the full list.
            adapter = new CatalogArrayAdapter(this, filteredCatalogs, mIabManager, mInventory);

            if (!filteredCatalogs.isEmpty()) {
                mNoCatalogsFound.setVisibility(View.GONE);
            } else {
                mNoCatalogsFound.setVisibility(View.VISIBLE);
            }

            gv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asynchronous task to get the Catalogs from the server.
     */
    private class GetCatalogsAsyncTask extends AsyncTask<Void, Void, List<CatalogPlaceholder>> {

        /**
         * Preview mode builds its URL from resources, as base URL + logged-user list path +
         * "/dev/" + device + "/ver/" + API version. Normal mode takes the URL from getCatalogsUrl.
         */
        @Override
        protected List<CatalogPlaceholder> doInBackground(Void... params) {

            /* retrieve catalogs from the API */
            String catalogsUrl = "";
            if (isPreview()) {
                catalogsUrl = getString(R.string.baseurl_secure)
                        + getString(R.string.getcatalogslistloggeduser) + "/dev/" + getString(R.string.device)
                        + "/ver/" + getString(R.string.api_new);
            }
            else {
                catalogsUrl = getCatalogsUrl();
            }

            loginService.getUrlAboutZip(catalogsUrl);
            List<CatalogPlaceholder> catalogList = new ArrayList<CatalogPlaceholder>();
            DownloadHelper.CatalogsList fetchedList = loginService.getCatalogs(catalogsUrl,
                    ShelfActivity.this, "no_login");
            catalogList.addAll(fetchedList.getFullCatalogsList());

            // The categories come from the same response as the catalogs, so the category list
            // matches the fetched list.
            setCategoryAdapter(fetchedList.getCategories());

            return catalogList;
        }

        @Override
        protected void onPostExecute(List<CatalogPlaceholder> result) {
            // Dismissed before the result is checked, so an empty list still removes the wait
            // dialog.
            progressDialog.dismiss();

            mCatalogs = result;
            // mCatalogs is replaced even when the result is empty, but the previous adapter and
            // the empty message are then left as they were.
            if (!result.isEmpty()) {
                adapter = new CatalogArrayAdapter(ShelfActivity.this, mCatalogs, mIabManager, mInventory);

                supportInvalidateOptionsMenu();

                if (!result.isEmpty()) {
                    mNoCatalogsFound.setVisibility(View.GONE);
                }

                gv.setAdapter(adapter);
                downloadCatalogsIfLogged();

                adapter.notifyDataSetChanged();

                if (mIabManager.isSetupDone()) {
                    mIabManager.loadInventory(mCatalogs,
                            Arrays.asList(getResources().getStringArray(R.array.iab_subscriptions_skus)));
                }
            }
        }
    }

    /**
     * Asynchronous task to make the login to the server.
     */
    private class LoginAsyncTask extends AsyncTask<String, Void, Boolean> {

        /**
         * The credentials arrive as username then password, in the order both execute calls pass
         * them.
         */
        @Override
        protected Boolean doInBackground(String... credentials) {

            String loginUrl = getString(R.string.baseurl_secure) + getString(R.string.makelogin);
            Log.w(TAG, loginUrl);
            return loginService.makeLogin(loginUrl, credentials[0], credentials[1]);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the progress dialog stays up for the catalog fetch; if a fetch is already
            // running, no new one starts and the running one's onPostExecute dismisses whatever
            // dialog the field then holds.
            if (result.equals(true)) {

                if (getCatalogsTask == null || getCatalogsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    getCatalogsTask = new GetCatalogsAsyncTask();
                    getCatalogsTask.execute();
                }
            } else {
                // On failure the wait dialog closes, the popup reopens with the stored values, and
                // a centered toast reports the wrong email or password.
                progressDialog.dismiss();
                showpopup();

                Toast toast = Toast.makeText(ShelfActivity.this, R.string.alert_wrong_email_psw,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Create the login pop up.
     */
    private void showpopup() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShelfActivity.this);
        alertDialogBuilder.setTitle("Login");
        // setup a dialog window
        LayoutInflater lInflater = LayoutInflater.from(ShelfActivity.this);
        final View textEntryView = lInflater.inflate(R.layout.login, null);

        // The fields are prefilled from the same CT_PREFERENCES keys that onCreate reads for its
        // silent retry.
        SharedPreferences sharedPref = getSharedPreferences("CT_PREFERENCES", MODE_PRIVATE);
        String user = sharedPref.getString("username", "");
        String password = sharedPref.getString("password", "");

        EditText username = textEntryView.findViewById(R.id.editText1);
        EditText psw = textEntryView.findViewById(R.id.editText2);
        username.setText(user);
        psw.setText(password);

        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setView(textEntryView);

        alertDialogBuilder.setPositiveButton("Login", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                EditText emailEdt = textEntryView.findViewById(R.id.editText1);
                EditText pswEdt = textEntryView.findViewById(R.id.editText2);

                final String meldaliaUsername = emailEdt.getText().toString();
                final String meldaliaPassword = pswEdt.getText().toString();
                // If either field is empty the dialog closes without a login and the flag keeps
                // its value.
                if (!meldaliaUsername.isEmpty() && !meldaliaPassword.isEmpty()) {
                    if (makeLoginTask == null || makeLoginTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        progressDialog = ProgressDialog.show(ShelfActivity.this, "",
                                getString(R.string.alert_wait), true);
                        makeLoginTask = new LoginAsyncTask();
                        makeLoginTask.execute(meldaliaUsername, meldaliaPassword);

                    }
                    // The flag is set even when the guard skipped starting a new task because a
                    // login was already running.
                    alredyLogged = true;
                }
            }

        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes an open wait dialog and leaves the flag false, so the next
                // preview screen asks again.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });

        // Kept in a field so onDestroy can dismiss a dialog that is still open.
        alert = alertDialogBuilder.create();
        alert.show();

    }

    @Override
    public void showPreviewLogin() {

    }

    /**
     * Registered for the MESSAGE_PROCESSED action; it only redraws the current adapter and leaves
     * the catalog list unchanged.
     */
    public class ResponseReceiver extends BroadcastReceiver
    {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // the list task goes on while the screen is only left, and ends with it
        if (getCatalogsTask != null) {
            // Only a RUNNING task is cancelled, and cancel(true) also interrupts its background
            // thread.
            if (getCatalogsTask.getStatus().equals(AsyncTask.Status.RUNNING))
                getCatalogsTask.cancel(true);
        }

        /* unregister the Broadcast receiver */
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; any exception here is caught and ignored so that the dialog is still
            // dismissed.
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }

        if (alert != null) {
            alert.dismiss();
        }
    }

}
