/*
 * Shows the app's catalogs in a cover-flow carousel and decides, for the selected catalog, which
 * action to offer: subscribe, buy, verify a purchase, download, update, delete or browse. A
 * catalog list from GetCatalogsAsyncTask or refreshLogin becomes a FancyCoverFlowSampleAdapter on
 * mCoverFlow, and setupListeners makes each selection run checkButtons. checkButtons combines two
 * sources: the download progress stored under each catalog code in the "CatalogDownloadPrefs"
 * preferences, and the billing Inventory kept in mInventory. Downloads run in
 * DownloadIntentService, which reports back through ResponseReceiver broadcasts and a per-request
 * ResultReceiver. IabManager callbacks update mInventory and re-run checkButtons, so both kinds of
 * state feed the same refresh path.
 */
package com.meldalia.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.AsyncTasK.CheckDocumetDevicePassword;
import com.meldalia.android.AsyncTasK.CheckPin;
import com.meldalia.android.AsyncTasK.DownloadHideCatalog;
import com.meldalia.android.arrayadapters.CatalogsLoginCallbacks;
import com.meldalia.android.arrayadapters.FancyCoverFlowSampleAdapter;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.beans.Category;
import com.meldalia.android.coverflow.CoverFlow;
import com.meldalia.android.coverflow.ReflectingImageAdapter;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.iabilling.IabManager;
import com.meldalia.android.iabilling.Inventory;
import com.meldalia.android.iabilling.Purchase;
import com.meldalia.android.iabilling.SkuDetails;
import com.meldalia.android.iabilling.ui.IabSubscriptionListItemView;
import com.meldalia.android.parsing.Parsing;
import com.meldalia.android.services.DownloadHelper;
import com.meldalia.android.services.DownloadHelper.CatalogsList;
import com.meldalia.android.services.DownloadIntentService;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ManageStats;
import com.meldalia.android.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The activity passes itself as the callbacks object to the CheckPin and
 * CheckDocumetDevicePassword tasks. downloadElement and updateElement, which start downloads with
 * the cookie flag set, are the callback methods those tasks can reach.
 */
@SuppressWarnings("deprecation")
public class CoverFlowActivity extends BaseActivity implements CatalogsLoginCallbacks {

	private static final String TAG = "MeldaliaActivity";

	ProgressDialog progressDialog;

	private CoverFlow mCoverFlow;
	private TextView catalogName;
	private TextView catalogError;
	private Button buttonDownload;
	private Button buttonBuy;
	private Button buttonSubscribe;
	private Button buttonDelete;
	private Button buttonBrowse;
	private Button buttonUpdate;
	private ProgressBar progressBar;
	private ProgressBar progressBuyPriceLoading;
	private TextView mNoCatalogsFound;
	/**
	 * Holds the full, unfiltered catalog list. onFilterCatalogs builds narrower adapters from it,
	 * so adapter.getCatalogs() can be a subset of this list.
	 */
	private List<CatalogPlaceholder> mCatalogs;
	/**
	 * This index points into the list of the adapter currently shown, not into mCatalogs. Billing
	 * and download callbacks use it to redraw the buttons for the selected item.
	 */
	private int mActualCoverFlowPosition;
	private IabManager mIabManager;
	/**
	 * Stays null until IabManager reports a loaded inventory. checkButtons treats null as "prices
	 * still loading" and shows progressBuyPriceLoading instead of a buy or subscribe button.
	 */
	private Inventory mInventory = null;

	FancyCoverFlowSampleAdapter adapter;

	GetCatalogsAsyncTask getCatalogsTask;

	/**
	 * The field is static, so it outlives this activity instance. In preview mode, a true value
	 * makes onCreate retry the login with the saved credentials instead of opening the login
	 * dialog.
	 */
	static boolean alredyLogged = false;

	/**
	 * This task is checked against FINISHED before a new login starts, so at most one login
	 * request from this activity runs at a time.
	 */
	LoginAsyncTask makeLoginTask;

	ResponseReceiver receiver;

	/**
	 * Holds the preview login dialog so onDestroy can dismiss it rather than leak its window.
	 */
	public AlertDialog alert;

	/**
	 * Shared DownloadHelper instance, used both for the login call and for fetching catalog lists.
	 */
	DownloadHelper loginService;

	private Button buttonVerifyPurchase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginService = DownloadHelper.getInstance(this);
		setTheme(R.style.CoverFlowActivity);
		setContentView(R.layout.main_nologin_coverflow);
		// Download progress broadcasts arrive on this action. Because CATEGORY_DEFAULT is in the
		// filter, intents that carry that category still match.
		IntentFilter filter = new IntentFilter(
				"com.meldalia.intent.action.MESSAGE_PROCESSED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ResponseReceiver();
		registerReceiver(receiver, filter);

		ViewGroup viewGroup = findViewById(R.id.main_root);
		mNoCatalogsFound = findViewById(R.id.no_catalogs_found);
		// The "no catalogs" label stays visible, and the catalog name stays hidden, until a
		// non-empty list is installed.
		mNoCatalogsFound.setVisibility(View.VISIBLE);

		mCoverFlow = findViewById(R.id.coverflow);
		catalogName = findViewById(R.id.textView1);
		catalogName.setVisibility(View.GONE);
		catalogError = findViewById(R.id.error_message);

		buttonDownload = findViewById(R.id.button1);
		buttonBuy = findViewById(R.id.button_buy);
		buttonSubscribe = findViewById(R.id.button_subscribe);
		buttonVerifyPurchase = findViewById(R.id.button_verify);
		progressBuyPriceLoading = findViewById(R.id.button_buy_progress);
		buttonDelete = findViewById(R.id.button3);
		buttonBrowse = findViewById(R.id.button2);
		buttonUpdate = findViewById(R.id.button4);
		progressBar = findViewById(R.id.progressBar1);

		// Every billing outcome ends by re-running checkButtons for the current position, so the
		// visible buttons follow the new inventory state.
		mIabManager = new IabManager(CoverFlowActivity.this, new IabManager.IabManagerCallback() {

			@Override
			public void onItemAlreadyOwned() {
				Toast.makeText(CoverFlowActivity.this, R.string.iab_item_already_owned, Toast.LENGTH_LONG).show();
				checkButtons(mActualCoverFlowPosition, adapter.getCatalogs(), mInventory);
				if (mCatalogs != null) {
					mIabManager.loadInventory(mCatalogs, Arrays.asList(getResources().getStringArray(R.array.iab_subscriptions_skus)));
				}
			}

			@Override
			public void onIabSetupSuccessful() {
				// If setup finishes before the catalogs arrive, the inventory is not loaded here.
				// GetCatalogsAsyncTask and refreshLogin load it later once isSetupDone is true, so
				// either order of arrival ends with a load.
				if (mCatalogs != null) {
					mIabManager.loadInventory(mCatalogs, Arrays.asList(getResources().getStringArray(R.array.iab_subscriptions_skus)));
				}
			}

			@Override
			public void onIabSetupFailed() {
				Toast.makeText(CoverFlowActivity.this, R.string.iab_init_failed, Toast.LENGTH_LONG).show();

			}

			@Override
			public void onInventoryLoadFailed() {
				Toast.makeText(CoverFlowActivity.this, R.string.iab_inventory_load_failed, Toast.LENGTH_LONG).show();

			}

			@Override
			public void onInventoryLoaded(Inventory inventory) {
				mInventory = inventory;
				checkButtons(mActualCoverFlowPosition, adapter.getCatalogs(), mInventory);
			}

			@Override
			public void onPurchaseSuccess(Purchase purchase) {
				// A verified purchase and a pending one are both added to the inventory.
				// checkButtons later tells them apart by hasPendingVerify.
				mInventory.addPurchase(purchase);
				checkButtons(mActualCoverFlowPosition, adapter.getCatalogs(), mInventory);
			}

			@Override
			public void onPurchaseVerificationPending(Purchase purchase) {
				mInventory.addPurchase(purchase);
				checkButtons(mActualCoverFlowPosition, adapter.getCatalogs(), mInventory);
			}

			@Override
			public void onPurchaseFailed(Purchase purchase) {
				Toast.makeText(CoverFlowActivity.this, R.string.iab_purchase_failed, Toast.LENGTH_LONG).show();
				checkButtons(mActualCoverFlowPosition, adapter.getCatalogs(), mInventory);

			}
		});

		// Every action view starts hidden. checkButtons is the place that decides which ones
		// appear.
		ViewUtils.hide(buttonDownload);
		ViewUtils.hide(buttonBuy);
		ViewUtils.hide(buttonSubscribe);
		ViewUtils.hide(buttonDelete);
		ViewUtils.hide(buttonBrowse);
		ViewUtils.hide(buttonUpdate);
		ViewUtils.hide(progressBar);
		ViewUtils.hide(buttonVerifyPurchase);

		if (isPreview()) {
			viewGroup.setBackgroundResource(R.drawable.preview_background);

			// In preview mode with a prior login, the credentials saved in CT_PREFERENCES are
			// replayed. If either value is empty, nothing happens here and no dialog is shown
			// either.
			if (alredyLogged) {
				SharedPreferences preferences = getSharedPreferences(
						"CT_PREFERENCES", Context.MODE_PRIVATE);
				String username = preferences.getString("username", "");
				String psw = preferences.getString("password", "");
				if (!username.isEmpty() && !psw.isEmpty()) {
					if (makeLoginTask == null
							|| makeLoginTask.getStatus().equals(
									AsyncTask.Status.FINISHED)) {
						progressDialog = ProgressDialog
								.show(CoverFlowActivity.this,
										"",
										CoverFlowActivity.this
												.getString(R.string.alert_wait),
										true);
						makeLoginTask = new LoginAsyncTask();
						makeLoginTask.execute(username, psw);
					}
				}
			}

			if (!alredyLogged) {
				showPreviewLogin();
			}

		} else {

			// Outside preview mode, a stored "is_logged" flag switches to the logged-in flow,
			// which runs DownloadHideCatalog with the saved login. Otherwise the public catalog
			// list is fetched.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean isLogged = preferences.getBoolean("is_logged", false);
			if (isLogged) {
				showLoginButton();
				String appId = getResources().getString(R.string.appId);
				startMyTask(new DownloadHideCatalog(this, preferences.getString("username_login", ""), preferences.getString("password_login", ""), appId));
			} else{
				if (getCatalogsTask == null || getCatalogsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					progressDialog = ProgressDialog.show(CoverFlowActivity.this, "", getString(R.string.alert_wait), true);
					getCatalogsTask = new GetCatalogsAsyncTask();
					getCatalogsTask.execute();
				}
			}
		}

		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// IabManager gets the first chance at every activity result, because purchase flows return
		// through this method. Unhandled results fall through to the base class.
		if (!mIabManager.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void refresh() {
		// The FINISHED check keeps a second list fetch from starting while one is still running.
		if (getCatalogsTask == null
				|| getCatalogsTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			progressDialog = ProgressDialog.show(CoverFlowActivity.this, "",
					getString(R.string.alert_wait), true);
			getCatalogsTask = new GetCatalogsAsyncTask();
			getCatalogsTask.execute();
		}
	}

	/**
	 * Reads the catalog list from the adapter at selection time, so the position always indexes
	 * the displayed, possibly filtered, list.
	 */
	private void setupListeners(final CoverFlow coverFlow, final List<CatalogPlaceholder> catalogs) {

		OnItemClickListener onItemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		};

		OnItemSelectedListener onItemSelectedListener = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				mActualCoverFlowPosition = position;
				// The carousel may hold either a FancyCoverFlowSampleAdapter directly or a
				// ReflectingImageAdapter that wraps one. Both cases end at the same catalog list.
				List<CatalogPlaceholder> cat = coverFlow.getAdapter() instanceof FancyCoverFlowSampleAdapter ? ((FancyCoverFlowSampleAdapter) coverFlow.getAdapter())
						.getCatalogs() : ((ReflectingImageAdapter) coverFlow
						.getAdapter()).getLinkedAdapter().getCatalogs();
				checkButtons(position, cat, mInventory);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

		coverFlow.setOnItemSelectedListener(onItemSelectedListener);
		coverFlow.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Shows the right controls for the catalog at position. The stored progress decides the
	 * branch: 100 means downloaded, -1 means just requested, 0 means not present, and any other
	 * value means in progress. The subscription check runs first. For example, if subscriptions
	 * are enabled and none is owned, a catalog at progress 100 shows only the subscribe button, or
	 * the price spinner while the inventory is null.
	 */
	private void checkButtons(int position, List<CatalogPlaceholder> catalogList, Inventory inventory) {
		if (catalogList == null) {
			Log.d(TAG, "Catalog list is null in checkButtons");
			return;
		}
		// position must be a valid index into catalogList, because List.get throws otherwise.
		CatalogPlaceholder cp = catalogList.get(position);
		catalogName.setText(cp.getCatalogName());
		// The per-catalog progress key is the catalog code. A code that was never written reads as
		// 0, the "not downloaded" state.
		SharedPreferences prefs = getSharedPreferences("CatalogDownloadPrefs", Context.MODE_PRIVATE);
		int progress = prefs.getInt(cp.getCatalogCode(), 0);
		// Protected catalogs and user-list catalogs get a lock icon on their name.
		if (cp.getIsProtected() || cp.getIsEnableuserslist()) {
			catalogName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_old, 0, 0, 0);
		} else {
			catalogName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		progressBar.setMax(100);
		// Everything is hidden before the branches run, so only the views picked by one branch end
		// up visible.
		ViewUtils.hide(catalogError);
		ViewUtils.hide(buttonDownload);
		ViewUtils.hide(buttonBuy);
		ViewUtils.hide(buttonSubscribe);
		ViewUtils.hide(progressBuyPriceLoading);
		ViewUtils.hide(buttonDelete);
		ViewUtils.hide(buttonBrowse);
		ViewUtils.hide(buttonUpdate);
		ViewUtils.hide(progressBar);
		ViewUtils.hide(buttonVerifyPurchase);
		// If subscriptions are enabled and none is owned, offer them
		if (getResources().getBoolean(R.bool.iab_enabled) && getResources().getBoolean(R.bool.iab_has_subscriptions) && (inventory == null || !inventory.hasPurchase(getResources().getStringArray(R.array.iab_subscriptions_skus)))) {
			// A null inventory means the subscription state is not known yet, so a loading spinner
			// stands in for the subscribe button.
			if (inventory == null) {
				ViewUtils.show(progressBuyPriceLoading);
			} else {
				ViewUtils.show(buttonSubscribe);
			}
		}
		// The catalog is already downloaded
		else if (progress == 100) {
			
			// For a downloaded catalog, an update not yet started offers the update button.
			if (cp.update() && !cp.getUpdating()) {
				ViewUtils.show(buttonUpdate);
			}else if (cp.update() && cp.getUpdating()){
				ViewUtils.show(buttonDelete);
				ViewUtils.enableButton(buttonDelete);
				ViewUtils.show(buttonBrowse);		
				ViewUtils.enableButton(buttonBrowse);
				VersionControl version = new VersionControl();
				DatabaseHelper databaseHelper = DatabaseHelper.getInstance(CoverFlowActivity.this);
				SQLiteDatabase db = databaseHelper.getWritableDatabase();
				version.updateCatalog(db, cp.getCatalogCode(), cp.getVersion());
				db.close();
				databaseHelper.close();
				cp.setUpdate("0");
			}else {
				ViewUtils.show(buttonDelete);	
				ViewUtils.enableButton(buttonDelete);
				ViewUtils.show(buttonBrowse);
				ViewUtils.enableButton(buttonBrowse);
			}
		}
		// The download has just been requested
		else if (progress == -1) {
			// A just-requested download starts the service only if none is running. The last
			// argument asks for cookies when the catalog is protected or uses a user list.
			if (!isDownloadServiceRunning()) {
				if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), progress, false);
				} else {
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), progress, true);

				}
			}
			ViewUtils.show(progressBar);
		}
		// The catalog is not downloading nor it is in the database, so give the
		// option to buy it
		else if (progress == 0) {
			// If subscriptions have been enabled, give the option to buy the
			// appropriate subscription
			if (getResources().getBoolean(R.bool.iab_enabled) && getResources().getBoolean(R.bool.iab_has_subscriptions)) {
				// With subscriptions enabled, an owned subscription unlocks the download.
				// Otherwise, or while the inventory loads, the same spinner-or-subscribe choice as
				// above applies.
				if (inventory == null) {
					ViewUtils.show(progressBuyPriceLoading);
				} else {
					if (inventory.hasPurchase(getResources().getStringArray(R.array.iab_subscriptions_skus))) {
						Purchase currentSubscriptionPurchase = null;
						// Takes the first owned subscription in the order of the resource array.
						// The exception covers an array-level hasPurchase that found a match no
						// single SKU confirms.
						for (String sku : getResources().getStringArray(R.array.iab_subscriptions_skus)) {
							if (inventory.hasPurchase(sku)) {
								currentSubscriptionPurchase = inventory.getPurchase(sku);
								break;
							}
						}
						if (currentSubscriptionPurchase == null) {
							throw new RuntimeException("A subscription purchase has been found, but then diseappeared");
						}
						// A purchase waiting for verification shows a spinner while IabManager is
						// verifying it. Otherwise it shows a verify button bound to that exact
						// purchase.
						if (currentSubscriptionPurchase.hasPendingVerify()) {
							if (mIabManager.hasVerificationRunning(currentSubscriptionPurchase)) {
								ViewUtils.show(progressBuyPriceLoading);
							} else {
								ViewUtils.show(buttonVerifyPurchase);
								final Purchase finalPurchase = currentSubscriptionPurchase;
								buttonVerifyPurchase.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										mIabManager.verifyPurchase(CoverFlowActivity.this, finalPurchase);
									}
								});
							}
						} else {
							ViewUtils.show(buttonDownload);
						}
					} else {
						ViewUtils.show(buttonSubscribe);
					}
				}
			}
			// else, if in app purchase is enabled for the current catalog, then
			// give the option to buy it
			else if (getResources().getBoolean(R.bool.iab_enabled) && cp.hasInAppBilling()) {
				// Per-catalog billing uses the catalog code as the SKU, for both the purchase
				// lookup and the price details.
				if (inventory == null) {
					ViewUtils.show(progressBuyPriceLoading);
				} else {

					if (inventory.hasPurchase(cp.getCatalogCode())) {
						final Purchase purchase = inventory.getPurchase(cp.getCatalogCode());
						if (purchase.hasPendingVerify()) {
							if (mIabManager.hasVerificationRunning(purchase)) {
								ViewUtils.show(progressBuyPriceLoading);
							} else {
								ViewUtils.show(buttonVerifyPurchase);
								buttonVerifyPurchase.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										mIabManager.verifyPurchase(CoverFlowActivity.this, purchase);
									}
								});
							}
						} else {
							if (cp.update()) {
								ViewUtils.show(buttonUpdate);
							} else {
								ViewUtils.show(buttonDownload);
							}
						}
					} else if (inventory.hasDetails(cp.getCatalogCode())) {
						// Known SKU details that are not yet owned give a buy button labelled with
						// the store price, then a space, then the currency code. Tapping it starts
						// the purchase flow for that SKU.
						ViewUtils.show(buttonBuy);
						final SkuDetails skuDetails = inventory.getSkuDetails(cp.getCatalogCode());
						buttonBuy.setText(skuDetails.getPrice() + " " + skuDetails.getPriceCurrencyCode());
						buttonBuy.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								mIabManager.launchPurchaseFlow(CoverFlowActivity.this, skuDetails.getSku());
							}
						});
					} else {
						// Billing is on for this catalog but the store returned no details for its
						// code, so an error message replaces the buttons.
						catalogError.setText(R.string.iab_not_enabled);
						ViewUtils.show(catalogError);
					}
				}
			} 
			//else, show download button if there is no update, otherwise show update button.
			else {
				// Free catalogs go straight to update or download, whichever applies.
				if (cp.update()) {
					ViewUtils.show(buttonUpdate);
				} else {
					ViewUtils.show(buttonDownload);
				}
			}
		} else {
			// else, the download is in progress: restart the service if it
			// is not running
			if (!isDownloadServiceRunning()) {
				// Covers positive values other than 100 and negative values other than -1. The
				// stored progress is passed along when the service is restarted.
				if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), progress, false);
				} else {
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), progress, true);
				}
			}

			// Only positive values draw the bar. Other negative values are logged and leave every
			// action view hidden.
			if (progress > 0) {
				if (progress > 2) {
					Log.v(TAG, "catalog: " + cp.getCatalogCode() + " pos=" + position + " DOWNLOADING _ SI BROWSE");
				} else {
					Log.v(TAG, "catalog: " + cp.getCatalogCode() + " pos=" + position + " DOWNLOADING _ NO BROWSE");
				}
				ViewUtils.show(progressBar);
				progressBar.setProgress(progress);
			} else {
				Log.v(TAG, "catalog: " + cp.getCatalogCode() + " CASO NON GESTITO!");
			}
		}
		

		// The listeners are set again on every call, so they always capture the catalog and
		// position currently shown and replace the earlier ones.
		buttonUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOnline()) {

					if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
						// The update flag and a progress of 0 are stored first, so a redraw during
						// deletion does not still treat the old copy as downloaded.
						cp.setUpdating(true);
						ViewUtils.hide(buttonUpdate);
						SharedPreferences.Editor editor = getSharedPreferences(
								"CatalogDownloadPrefs",
								Context.MODE_PRIVATE).edit();
						editor.putInt(cp.getCatalogCode(), 0);
						editor.commit();
					

						// The new download starts in onPostExecute, after the old files and rows
						// are gone. Starting it earlier would let the deletion remove freshly
						// downloaded files.
						new DeleteAsynchTask() {
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								// the new version is downloaded once the old one is deleted
								editor.putInt(cp.getCatalogCode(), 1);
								editor.commit();
								startDownloadService(cp.getCatalogCode(),
										cp.getStructureUrl(), 0, false);
							}
						}.execute(cp.getCatalogCode());
						ViewUtils.show(progressBar);
					} else {
						// Protected catalogs ask for a PIN, and user-list catalogs run the
						// device-password check. A catalog with both flags starts both checks.
						if (cp.getIsProtected()) {
							checkCredential(cp.getCatalogCode(),
									cp.getStructureUrl(), null, progressBar, buttonUpdate, null, "update", position, cp);

						}

						if (cp.getIsEnableuserslist()) {
							checkCredentialDeviceUsers(cp.getCatalogCode(),
									cp.getStructureUrl(), null, progressBar, buttonUpdate, null, "update", position, cp);
						}

					}
				} else {
					Toast.makeText(CoverFlowActivity.this,
							getResources().getString(R.string.alert_network_error_message), Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		buttonDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOnline()) {
					if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
						SharedPreferences.Editor editor = getSharedPreferences("CatalogDownloadPrefs", Context.MODE_PRIVATE).edit();
						// Progress 1 is stored before the service starts, so a redraw before the
						// first broadcast shows the progress bar instead of the download button
						// again.
						editor.putInt(cp.getCatalogCode(),1);
						editor.commit();
						startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), 0, false);
						ViewUtils.hide(buttonDownload);
						ViewUtils.show(progressBar);
						// Sends the same stats event code as downloadElement, with the catalog
						// name.
						new ManageStats(CoverFlowActivity.this, 5, cp.getCatalogName()).sendStats();
					} else {
						if (cp.getIsProtected()) {
							checkCredential(cp.getCatalogCode(),cp.getStructureUrl(), buttonDownload, progressBar, null, cp.getCatalogName(), "download", position, cp);
						}

						if (cp.getIsEnableuserslist()) {
							checkCredentialDeviceUsers(cp.getCatalogCode(),cp.getStructureUrl(), buttonDownload, progressBar, null, cp.getCatalogName(), "download", position, cp);

						}
					}
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_network_error_message), Toast.LENGTH_LONG).show();
				}
			}

		});
		
		buttonDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(CoverFlowActivity.this);
				alert.setMessage(getString(R.string.sure_delete_catalog));
				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				alert.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,int which) {
						// This stops the whole download service, not just this catalog's request.
						// The progress is reset to 0, and the buttons switch to "download" at
						// once, without waiting for the asynchronous delete to finish.
						stopDownloadService();
						SharedPreferences.Editor editor = getSharedPreferences("CatalogDownloadPrefs",Context.MODE_PRIVATE).edit();
						editor.putInt(cp.getCatalogCode(), 0);
						editor.commit();

						new DeleteAsynchTask().execute(cp.getCatalogCode());

						ViewUtils.show(buttonDownload);
						ViewUtils.hide(buttonBrowse);
						ViewUtils.hide(buttonDelete);
						ViewUtils.hide(progressBar);
						if (cp.getIsProtected() || cp.getIsEnableuserslist()) {
							catalogName.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.lock_old, 0, 0, 0);
						}
					}
				});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();

			}
		});

		buttonBrowse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Before browsing, makes sure the catalog's search table exists, building it from
				// the downloaded database.xml if needed. The viewer opens afterwards either way.
				AsyncTask<Void, String, Void> fileParser = new AsyncTask<Void, String, Void>() {

					private ProgressDialog creatingDbDialog;
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						creatingDbDialog = ProgressDialog.show(CoverFlowActivity.this, "", getString(R.string.checking_database), true);
					}

					@Override
					protected void onProgressUpdate(String... values) {
						creatingDbDialog.setMessage(values[0]);
						super.onProgressUpdate(values);
					}

					@Override
					protected Void doInBackground(Void... params) {	
						String table = "search_search_" + cp.getCatalogCode();
						boolean tableExists = false;
						DatabaseHelper databaseHelper = DatabaseHelper.getInstance(CoverFlowActivity.this);
						SQLiteDatabase db = databaseHelper.getReadableDatabase();
						Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
						if (c.moveToFirst()) {
							for (int i = 0; i < c.getCount(); i++) {
								// Each sqlite_master name is compared with "search_" in front,
								// against "search_search_" plus the code. For code "abc", the
								// check therefore matches a table named "search_abc".
								if (table.equals("search_" + c.getString(c.getColumnIndex("name")))) {
									tableExists = true;
								}
								c.moveToNext();
							}
						}
						c.close();
						db.close();
						databaseHelper.close();
						if (!tableExists) {
							publishProgress(getString(R.string.extracting_database));
							String root = Environment.getExternalStorageDirectory() + "/";
							// The XML is read from the package-named folder under external
							// storage: root, then package name, then Meldalia, then the catalog
							// code, then database.xml.
							String catalogsDir = root + CoverFlowActivity.this.getPackageName() + "/Meldalia/";
							String pathDbXml = catalogsDir + cp.getCatalogCode() + "/database.xml";
							try {
								Parsing.parsingVirtualTable(pathDbXml);				
								String createQuery = Parsing.getCreateQuery(cp.getCatalogCode());
								Vector<String> insertQuery =Parsing.getInsertQuery();
								DatabaseHelper dbHelper = DatabaseHelper	.getInstance(CoverFlowActivity.this);							
								SQLiteDatabase db1 = databaseHelper.getReadableDatabase();
								db1.execSQL(createQuery);
								String changeQuery;
								for (String query : insertQuery) {
									changeQuery = "search_" + cp.getCatalogCode();
									// "text_search" is rewritten before "search". Reversed, the
									// second replace would first turn "text_search" into
									// "text_search_abc" for code "abc". String.replace also
									// rewrites every "search" in the query, not just the first
									// one.
									query = query.replace("text_search", "text");
									query = query.replace("search", changeQuery);
									db1.execSQL(query);
								}
								db1.close();
								dbHelper.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Runs on the main thread once the table check or build ends. It closes
						// the dialog, logs a stats event and opens ViewPagerActivity with the
						// catalog code.
						super.onPostExecute(result);
						if (creatingDbDialog != null && creatingDbDialog.isShowing()) {
							creatingDbDialog.dismiss();
						}
						new ManageStats (CoverFlowActivity.this, 6, cp.getCatalogName()).sendStats();
						Intent browse = new Intent(CoverFlowActivity.this, ViewPagerActivity.class);
						browse.putExtra("catalogCode", cp.getCatalogCode());    
						startActivity(browse);
					}
				};
				// The three nulls only fill the varargs array. doInBackground ignores its
				// parameters.
				fileParser.execute((Void) null, (Void) null, (Void) null);
			}
		});
		
		buttonSubscribe.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkButtons shows this button only when the inventory is non-null. Each
				// subscription SKU in the resource array becomes one row, built from its store
				// details, and tapping a row starts that subscription's purchase flow and closes
				// the dialog.
				final String[] subscriptions = getResources().getStringArray(R.array.iab_subscriptions_skus);
				Builder builder = new AlertDialog.Builder(CoverFlowActivity.this);
				LinearLayout linearLayout = new LinearLayout(CoverFlowActivity.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				builder.setTitle(R.string.iab_dialog_title);
				builder.setView(linearLayout);
				builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				final AlertDialog dialog = builder.create();
				for (final String subSku : subscriptions) {
					SkuDetails skuDetails = mInventory.getSkuDetails(subSku);
					IabSubscriptionListItemView subscriptionView = new IabSubscriptionListItemView(CoverFlowActivity.this, skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice());
					linearLayout.addView(subscriptionView);
					subscriptionView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mIabManager.launchSubscriptionPurchaseFlow(CoverFlowActivity.this, subSku);
							dialog.dismiss();
						}
					});
				}
				dialog.show();
			}
		});
	}

	protected void stopDownloadService() {
		// Stops DownloadIntentService as a whole, whichever catalog it is downloading.
		stopService(new Intent(this, DownloadIntentService.class));
	}


	// CHECK CREDENTIAL ON CUSTOM USER LIST
	private void checkCredentialDeviceUsers(final String catalog,final String url, final Button download, ProgressBar bar, Button update, String name, String type, int position, CatalogPlaceholder cp) {
		// Hands every argument to CheckDocumetDevicePassword, which runs on the thread pool and
		// receives this activity as its callbacks object.
		startMyTaskDevicePassword(new CheckDocumetDevicePassword(this, catalog, url, download, bar, update, name, type, this,position, cp));
	}
	
	
	// CHECK CREDENTIAL ON CUSTOM DEVICE PASSWORD
	private void checkCredential(final String catalog, final String url, final Button download, ProgressBar bar, Button update, String name, String type, int position, CatalogPlaceholder cp) {

		// Asks for a PIN in a title-less dialog. Confirming closes the dialog and starts CheckPin
		// with the typed text, even if it is empty. Cancel only closes the dialog.
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Holo_Light_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pin_dialog);

		Button check = dialog.findViewById(R.id.pin_check);
		Button close = dialog.findViewById(R.id.pin_cancel);
		final EditText psw = dialog.findViewById(R.id.pin_password);

		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		check.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();				
				CheckPin checkPin = new CheckPin(CoverFlowActivity.this, psw.getText().toString(), catalog, url, download, bar, update, name, type, CoverFlowActivity.this,position, cp);
				startMyTask(checkPin);
			}
		});
		dialog.show();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button finishes the activity, and the item is still passed to the base class.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	public void startMyTask(CheckPin asyncTask) {
		// From Honeycomb on, AsyncTask.execute runs tasks one at a time. The thread-pool executor
		// lets the credential check run in parallel with other running tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}

	@SuppressLint("NewApi")
	public void startMyTaskDevicePassword(CheckDocumetDevicePassword asyncTask) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}

	/**
	 * Same steps as the free download path, except the service is asked to use cookies, as
	 * protected downloads need.
	 */
	@Override
	public void downloadElement(String catalog, String url, Button download, ProgressBar bar, String name) {
		SharedPreferences.Editor editor = getSharedPreferences("CatalogDownloadPrefs", Context.MODE_PRIVATE).edit();
		editor.putInt(catalog, 1);
		editor.commit();
		startDownloadService(catalog, url, 0, true);
		ViewUtils.hide(download);
		ViewUtils.show(bar);
		new ManageStats(this, 5, name).sendStats();

	}

	@Override
	public void updateElement(String catalog, String url, Button update,ProgressBar bar, CatalogPlaceholder cp) {
		// Same delete-then-download sequence as the free update path, with the cookie flag set for
		// the new download.
		cp.setUpdating(true);
		ViewUtils.hide(update);
		SharedPreferences.Editor editor = getSharedPreferences("CatalogDownloadPrefs", Context.MODE_PRIVATE).edit();
		editor.putInt(catalog, 0);
		editor.commit();

		new DeleteAsynchTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// the new version is downloaded once the old one is deleted
				editor.putInt(catalog, 1);
				editor.commit();
				startDownloadService(catalog, url, 0, true);
			}
		}.execute(catalog);
		ViewUtils.show(bar);
	}

	/**
	 * Packs the catalog code, URL, resume progress and cookie flag into the service intent.
	 * Nothing is started if the code or the URL is null.
	 */
	protected void startDownloadService(String catalogCode, String catalogUrl,
			int progress, boolean useCookie) {
		Intent catalogDownloadIntent = new Intent(this,
				DownloadIntentService.class);
		catalogDownloadIntent.putExtra("catalogCode", catalogCode);
		catalogDownloadIntent.putExtra("catalogUrl", catalogUrl);
		catalogDownloadIntent.putExtra("progress", progress);
		catalogDownloadIntent.putExtra("cookie", useCookie);
		// The Handler is built on the calling thread, normally the main thread, so onReceiveResult
		// can touch views and show toasts.
		catalogDownloadIntent.putExtra("result_receiver_in", new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);
				// -1 signals a failed download
				if (resultCode == -1) {
					
					Toast.makeText(CoverFlowActivity.this, R.string.alert_error_downloading, Toast.LENGTH_LONG).show();
					// The failure path runs only once an inventory is loaded. The catalog's
					// purchase, which is null for a catalog nobody bought, is stored as unverified
					// and marked pending, and progress goes back to 0. The redraw can then offer a
					// verify button instead of a download.
					if (mInventory != null ) {
						String catalogCode = resultData.getString("catalogCode");
						Purchase catalogPurchase = mInventory.getPurchase(catalogCode);
						mIabManager.storeUnverifiedPurchase(catalogPurchase);	
						if (catalogPurchase != null) {
							catalogPurchase.setHasPendingVerify(true);
						}
						SharedPreferences.Editor editor = getSharedPreferences("CatalogDownloadPrefs", Context.MODE_PRIVATE).edit();
						editor.putInt(catalogCode, 0);
						editor.commit();
						checkButtons(mActualCoverFlowPosition, adapter.getCatalogs(), mInventory);
					}
				}
			}
		});
		if (catalogCode != null && catalogUrl != null) {
			startService(catalogDownloadIntent);
		}
	}

	/**
	 * Receives the service's progress broadcasts. The bar shows the value stored in preferences
	 * for the catalog, while the intent's own progress value only decides whether the download has
	 * completed.
	 */
	public class ResponseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int progress = intent.getIntExtra("progress", 0);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			SharedPreferences prefs = context.getSharedPreferences("CatalogDownloadPrefs", Context.MODE_PRIVATE);
			String catalogReceived = intent.getStringExtra("catalogCode");
			int catalogProgress = prefs.getInt(catalogReceived, 0);

			if (adapter != null && adapter.getCatalogs() != null) {
				// The size check stops an index error when the selected position lies past the end
				// of the current list, which a filtered adapter can cause.
				if (adapter.getCatalogs().size() > mActualCoverFlowPosition && 	adapter.getCatalogs().get(mActualCoverFlowPosition).getCatalogCode().equals(catalogReceived)) {

					if (progressBar != null) {
						progressBar.setProgress(catalogProgress);
					}

					// On completion, browse and delete appear only when the finished catalog is
					// the one currently selected.
					if (progress == 100) {
						buttonBrowse.setVisibility(View.VISIBLE);
						buttonDelete.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
					}
				}
				
				// A completed download that was an update has its new version recorded and its
				// update flag cleared. This matches the progress-100 update branch of
				// checkButtons.
				if (progress == 100) {
					for (CatalogPlaceholder catalog : mCatalogs) {
						if (catalog.getCatalogCode().equals(catalogReceived)) {

							if (catalog.update() && catalog.getUpdating()) {
								VersionControl version = new VersionControl();
								DatabaseHelper dataBaseHelperUpdate = DatabaseHelper.getInstance(CoverFlowActivity.this);
								SQLiteDatabase dbUpdate = dataBaseHelperUpdate.getWritableDatabase();
								version.updateCatalog(dbUpdate,catalog.getCatalogCode(),catalog.getVersion());
								dbUpdate.close();
								dataBaseHelperUpdate.close();
								catalog.setUpdate("0");
							}

						}
					}

				}
			}
		}
	}

	/**
	 * Matches on the class-name suffix, so a download of any catalog counts as running. That is
	 * why checkButtons does not start a second service for another catalog meanwhile.
	 */
	private boolean isDownloadServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {

			if (service.service.getClassName().endsWith(
					".services.DownloadIntentService")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The parameters are the username and then the password. On success the open wait dialog is
	 * left for GetCatalogsAsyncTask to dismiss. On failure it is closed here and the login dialog
	 * comes back with a centered error toast.
	 */
	private class LoginAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String loginUrl = getString(R.string.baseurl_secure)
					+ getString(R.string.makelogin);
			Log.w(TAG, loginUrl);
			return loginService.makeLogin(loginUrl, params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result.equals(Boolean.TRUE)) {
				if (getCatalogsTask == null
						|| getCatalogsTask.getStatus().equals(
								AsyncTask.Status.FINISHED)) {
					getCatalogsTask = new GetCatalogsAsyncTask();
					getCatalogsTask.execute();
				}
			} else {
				progressDialog.dismiss();
				showPreviewLogin();
				Toast toast = Toast.makeText(CoverFlowActivity.this,
						R.string.alert_wrong_email_psw, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		}

	}

	@Override
	public void refreshLogin() {
		// Builds the logged-in list on the calling thread. Unlike GetCatalogsAsyncTask, it
		// installs an adapter even when the list is empty.
		mCatalogs = new ArrayList<CatalogPlaceholder>();
		List<Category> categories = null;

		CatalogsList catalogsList = loginService.getCatalogs(null,this, "login");
		categories = catalogsList.getCategories();
		mCatalogs.addAll(catalogsList.getFullCatalogsList());
		setCategoryAdapter(categories);

		adapter = new FancyCoverFlowSampleAdapter(this, mCatalogs);
		supportInvalidateOptionsMenu();

		if (mCatalogs != null & !mCatalogs.isEmpty()) {
			mNoCatalogsFound.setVisibility(View.GONE);
			catalogName.setVisibility(View.VISIBLE);
		}
		mCoverFlow.setAdapter(adapter);
		setupListeners(mCoverFlow, mCatalogs);
		adapter.notifyDataSetChanged();
		if (mIabManager.isSetupDone()) {
			mIabManager.loadInventory(mCatalogs, Arrays.asList(getResources().getStringArray(R.array.iab_subscriptions_skus)));
		}

	}

	/**
	 * Fetches the catalog list off the main thread. In preview mode the URL is the secure base
	 * plus the logged-user path, then "/dev/", the device string, "/ver/" and the API string.
	 */
	private class GetCatalogsAsyncTask extends
	AsyncTask<Void, Void, List<CatalogPlaceholder>> {

		@Override
		protected List<CatalogPlaceholder> doInBackground(Void... params) {
			String url = null;
			List<Category> categories = null;

			if (isPreview()) {
				url = getString(R.string.baseurl_secure)+ getString(R.string.getcatalogslistloggeduser)+ "/dev/"+ getString(R.string.device)+ "/ver/"+ getString(R.string.api_new);
			}else{
				url= getCatalogsUrl();
			}
			
			loginService.getUrlAboutZip(url);
			List<CatalogPlaceholder> catalogList = new ArrayList<CatalogPlaceholder>();
			CatalogsList list = loginService.getCatalogs(url, CoverFlowActivity.this, "no_login");
			if (list != null) {
				if (list.getFullCatalogsList() != null) {
					catalogList.addAll(list.getFullCatalogsList());
				}
				categories = list.getCategories();
				setCategoryAdapter(categories);
			}
			return catalogList;
		}

		@Override
		protected void onPostExecute(final List<CatalogPlaceholder> catalogs) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// An empty result keeps the previous adapter and the "no catalogs" label, and only
			// closes the wait dialog.
			if (!catalogs.isEmpty()) {
				mCatalogs = catalogs;
				adapter = new FancyCoverFlowSampleAdapter(CoverFlowActivity.this, catalogs);

				supportInvalidateOptionsMenu();

				if (!catalogs.isEmpty()) {
					mNoCatalogsFound.setVisibility(View.GONE);
					catalogName.setVisibility(View.VISIBLE);
				}
									
				mCoverFlow.setAdapter(adapter);
				setupListeners(mCoverFlow, catalogs);
				// Runs after the adapter and listeners are in place, so its work applies to the
				// newly installed list.
				downloadCatalogsIfLogged();			

				adapter.notifyDataSetChanged();
				if (mIabManager.isSetupDone()) {
					mIabManager.loadInventory(mCatalogs, Arrays.asList(getResources().getStringArray(R.array.iab_subscriptions_skus)));
				}

			}
			
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unregisterReceiver throws if the receiver is not registered. That exception is ignored
		// so destruction goes on.
		try {
			unregisterReceiver(receiver);
		} catch (final Exception e) {
		}

		if (alert != null) {
			alert.dismiss();
		}
	}

	@Override
	protected void onFilterCatalogs(Category category) {
		// Filters from mCatalogs every time, so switching categories never compounds an earlier
		// filter. mCatalogs itself is never changed here.
		List<CatalogPlaceholder> catalogs = new ArrayList<CatalogPlaceholder>();
		
		if (mCatalogs != null) {
			for (CatalogPlaceholder catalog : mCatalogs) {
				// A null category, or one with id "-1", keeps every catalog.
				if (category == null || "-1".equals(category.getId())) {
					catalogs.add(catalog);
				} else {
					// A catalog's category ids are a comma-separated string. For example, "3,7"
					// matches category "7". The break keeps a catalog from being added twice.
					String[] categoryIds = catalog.getCateogryId().split(",");
					for (String categoryId : categoryIds) {
						if (category.getId().equals(categoryId)) {
							catalogs.add(catalog);
							break;
						}
					}
				}
			}
			adapter = new FancyCoverFlowSampleAdapter(CoverFlowActivity.this,catalogs);
			mCoverFlow.setAdapter(adapter);
			setupListeners(mCoverFlow, mCatalogs);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void showPreviewLogin() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Login");
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.login, null);

		// The fields are prefilled from CT_PREFERENCES, the same store onCreate replays in preview
		// mode.
		SharedPreferences preferences = getSharedPreferences("CT_PREFERENCES", Context.MODE_PRIVATE);
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");

		EditText editTextUsername = textEntryView.findViewById(R.id.editText1);
		EditText editTextPassword = textEntryView.findViewById(R.id.editText2);

		editTextUsername.setText(username);
		editTextPassword.setText(password);

		alertDialog.setIcon(R.drawable.icon);
		alertDialog.setView(textEntryView);
		alertDialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				EditText username = textEntryView.findViewById(R.id.editText1);
				EditText password = textEntryView.findViewById(R.id.editText2);
				String usernameStr = username.getText().toString();
				String passwordStr = password.getText().toString();
				// With either field empty, the dialog just closes and nothing starts. alredyLogged
				// becomes true before the login result is known, and a failed login reopens this
				// dialog from LoginAsyncTask.
				if (!usernameStr.isEmpty() && !passwordStr.isEmpty()) {
					if (makeLoginTask == null|| makeLoginTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						progressDialog = ProgressDialog.show(CoverFlowActivity.this, "", getString(R.string.alert_wait), true);
						makeLoginTask = new LoginAsyncTask();
						makeLoginTask.execute(usernameStr, passwordStr);
					}
					alredyLogged = true;
				}
			}
		});

		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				return;
			}
		});

		// Not cancelable, so back or an outside tap cannot dismiss it. Only Login or Cancel closes
		// it.
		alertDialog.setCancelable(false);
		alert = alertDialog.create();
		alert.show();

	}

	/**
	 * Removes a catalog's files, thumbnails and search rows in the background behind a progress
	 * dialog. Anonymous subclasses that override onPostExecute call super so the dialog still
	 * closes.
	 */
	protected class DeleteAsynchTask extends AsyncTask<String, String, String> {
		private ProgressDialog deletingDialog;

		@Override
		protected void onPreExecute() {
			deletingDialog =  ProgressDialog.show(CoverFlowActivity.this, "", getString(R.string.alert_deleting), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... catalogCode) {
			// Deletes the catalog folder and its thumbnails first, then runs the delete query
			// built by Parsing for that catalog code.
			FSUtils fsUtils = new FSUtils(CoverFlowActivity.this);
			fsUtils.deleteRecursive( fsUtils.getCatalogPath(catalogCode[0]));
			fsUtils.deleteCatalogThumbs(catalogCode[0]);
			String deleteQuery = Parsing.getDeleteQuery(catalogCode[0]);
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(CoverFlowActivity.this);
			SQLiteDatabase db = databaseHelper.getReadableDatabase();			
			try {
				db.execSQL(deleteQuery);
			} catch (android.database.SQLException noSearchTable) {
				// the search table is made at the first Browse, so a catalog never read has none
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (deletingDialog != null) {
				deletingDialog.dismiss();
			}
		}
	}

}
