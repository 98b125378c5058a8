/*
 * Binds each catalog to a shelf row and picks which buttons that row shows, based on the download
 * progress saved under the catalog code and, when in-app billing is on, on the billing inventory.
 * The row's click handlers do several jobs: they start or resume DownloadIntentService, delete a
 * catalog's files and search rows in DeleteAsynchTask, build the catalog's search table before
 * opening ViewPagerActivity, or run the PIN and device-user checks. Those checks call back into
 * downloadElement and updateElement through CatalogsLoginCallbacks. The progress preference is the
 * shared state: click handlers and the service result receiver write it, and getView reads it on
 * every redraw.
 */
package com.meldalia.android.arrayadapters;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.AsyncTasK.CheckDocumetDevicePassword;
import com.meldalia.android.AsyncTasK.CheckPin;
import com.meldalia.android.BaseActivity;
import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.iabilling.IabManager;
import com.meldalia.android.iabilling.Inventory;
import com.meldalia.android.iabilling.Purchase;
import com.meldalia.android.iabilling.SkuDetails;
import com.meldalia.android.iabilling.ui.IabSubscriptionListItemView;
import com.meldalia.android.parsing.Parsing;
import com.meldalia.android.services.DownloadIntentService;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ManageStats;
import com.meldalia.android.utils.ViewUtils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

public class CatalogArrayAdapter extends ArrayAdapter<CatalogPlaceholder> implements CatalogsLoginCallbacks {
	/**
	 * Log tag used by the progress and thumbnail messages below.
	 */
	public String TAG = "CatalogArrayAdapter";
	/**
	 * The hosting activity; click handlers cast it to BaseActivity for isOnline, so it has to be
	 * one.
	 */
	private final Activity context;
	/**
	 * The same list handed to ArrayAdapter, so position indexes match the adapter's own items.
	 */
	public final List<CatalogPlaceholder> catalogs;
	/**
	 * Set to true whenever a download or update is started from this adapter.
	 */
	protected boolean downloading;
	/**
	 * Shared with DeleteAsynchTask, which dismisses it when deletion ends; only the delete button
	 * assigns it.
	 */
	ProgressDialog deletingDialog;
	/**
	 * The "CatalogDownloadPrefs" store: one int per catalog code, where 0 means not downloaded,
	 * 100 means complete, -1 means files are missing and the download must restart, and other
	 * positive values are partial progress.
	 */
	SharedPreferences settings;

	private FSUtils fsutils;
	public int currentDownloadPos = -1;
	LayoutInflater inflater;

	// Iap INFO
	private IabManager mIabManager;
	/**
	 * Null until billing data arrives; while null, billing rows show a loading spinner instead of
	 * buy or subscribe buttons.
	 */
	private Inventory mInventory = null;

	/**
	 * The inventory may be null here and supplied later through setInventory.
	 */
	public CatalogArrayAdapter(Activity context, List<CatalogPlaceholder> catalogs, IabManager iabManager,
			Inventory inventory) {
		super(context, R.layout.rowlayout, catalogs);
		fsutils = new FSUtils(context);
		this.context = context;
		this.catalogs = catalogs;
		this.settings = context.getSharedPreferences("CatalogDownloadPrefs", Context.MODE_PRIVATE);
		inflater = context.getLayoutInflater();
		// Iap INFO
		this.mIabManager = iabManager;
		this.mInventory = inventory;
	}

	/** Receive inventory in case it is loaded after the adapter is created */
	public void setInventory(Inventory inventory) {
		// Rows drawn before this call show the price-loading spinner; they pick up the inventory
		// the next time getView runs for them.
		this.mInventory = inventory;
	}

	/**
	 * Return the position in catalogs of the catalog identified by
	 * catalogCode*/
	public int getPositionByCatalogCode(String catalogCode) {
		// catalogCode must not be null, since equals is called on it.
		int i = 0;
		for (CatalogPlaceholder cat : catalogs) {
			if (catalogCode.equals(cat.getCatalogCode())) {
				return i;
			}
			i++;
		}
		// With no match the loop runs to the end, so i equals catalogs.size(), for example 3 for a
		// three-item list, which is not a valid index.
		return i;
	}

	/**
	 * Builds one row in three stages. First it decides button visibility from the stored progress
	 * and billing state. Then it loads the thumbnail from disk or the network. Finally it rewires
	 * every click handler, because a recycled row still holds the listeners of the catalog it
	 * showed before.
	 */
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		final int currentPosition = position;
		final CatalogPlaceholder cp = catalogs.get(position);

		// Check if is protected by password
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// The default preferences can hold a per-catalog boolean under the catalog code; when true
		// the lock icon is hidden even for protected catalogs.
		boolean isProtectionDisabledInSettings = prefs.getBoolean(cp.getCatalogCode(), false);

		// reuse views
		ViewHolder viewHolder;
		// A null rowView means no recycled row is available; the holder caches the view lookups so
		// reused rows skip findViewById.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.rowlayout, null, true);
			// Configure viewHolder
			viewHolder = new ViewHolder();
			viewHolder.textView = rowView.findViewById(R.id.textView1);
			viewHolder.imageView = rowView.findViewById(R.id.webImageView1);
			viewHolder.buttonDownload = rowView.findViewById(R.id.button1);
			viewHolder.buttonDelete = rowView.findViewById(R.id.button3);
			viewHolder.buttonBrowse = rowView.findViewById(R.id.button2);
			viewHolder.buttonUpdate = rowView.findViewById(R.id.button4);
			viewHolder.progressBar = rowView.findViewById(R.id.progressBar1);
			viewHolder.newLabel = rowView.findViewById(R.id.new_label);
			viewHolder.lock = rowView.findViewById(R.id.lock);
			viewHolder.rootLayout = rowView.findViewById(R.id.row_root_linear_layout);
			viewHolder.catalogError = rowView.findViewById(R.id.error_message);
			// IAP INFO
			viewHolder.buttonBuy = rowView.findViewById(R.id.button_buy);
			viewHolder.buttonSubscribe = rowView.findViewById(R.id.button_subscribe);
			viewHolder.buttonVerifyPurchase = rowView.findViewById(R.id.button_verify);
			viewHolder.progressBuyPriceLoading = rowView.findViewById(R.id.button_buy_progress);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		// *************** Lock Icon Protected Catalog - START
		if ((cp.getIsProtected() || cp.getIsEnableuserslist()) && !isProtectionDisabledInSettings) {
			viewHolder.lock.setVisibility(View.VISIBLE);
		} else {
			viewHolder.lock.setVisibility(View.GONE);
		}
		// *************** Lock Icon Protected Catalog - STOP

		// DEFINITIONS
		if (viewHolder.rootLayout != null) {

			// Rows alternate shelf backgrounds by parity: positions 0, 2, 4 use the left image and
			// 1, 3, 5 the right one.
			int firstRowReminder = currentPosition % 2;
			// layout_left
			if (firstRowReminder == 0) {
				viewHolder.rootLayout.setBackgroundResource(R.drawable.shelf_land_row_bg_left);
			} else
			// layout_right
			{
				viewHolder.rootLayout.setBackgroundResource(R.drawable.shelf_land_row_bg_right);
			}

			// remove root layout background if current row is last
			if (currentPosition == (catalogs.size() - 1) && firstRowReminder == 0) {
				viewHolder.rootLayout.setBackgroundResource(0);
			}
		}
		// The badge is hidden first and shown again only by the update branches below.
		viewHolder.newLabel.setVisibility(View.GONE);
		// END DEFINITIONS

		viewHolder.progressBar.setMax(100);

		// Identify catalog state and check if thumbnail is stored. If not,
		// download and store it on filesystem.

		int downloadProgress = settings.getInt(cp.getCatalogCode(), 0);

		// RESET views
		ViewUtils.hide(viewHolder.buttonDownload);
		// Every optional widget starts hidden because a recycled row may still show another
		// catalog's buttons; each branch below then shows only what its state needs.
		ViewUtils.hide(viewHolder.buttonDelete);
		ViewUtils.hide(viewHolder.buttonBrowse);
		ViewUtils.hide(viewHolder.buttonUpdate);
		ViewUtils.hide(viewHolder.progressBar);
		ViewUtils.hide(viewHolder.buttonBuy);
		ViewUtils.hide(viewHolder.buttonSubscribe);
		ViewUtils.hide(viewHolder.buttonVerifyPurchase);
		ViewUtils.hide(viewHolder.progressBuyPriceLoading);
		ViewUtils.hide(viewHolder.catalogError);

		// Download subscriptions, if not purchased
		if (getContext().getResources().getBoolean(R.bool.iab_enabled)
				&& getContext().getResources().getBoolean(R.bool.iab_has_subscriptions)
 && (mInventory == null
				|| !mInventory.hasPurchase(getContext().getResources().getStringArray(R.array.iab_subscriptions_skus)))) {
			// With subscriptions on and none bought, no download state is shown at all: a spinner
			// appears while the inventory is loading, and a subscribe button once it is known.
			if (mInventory == null) {
				ViewUtils.show(viewHolder.progressBuyPriceLoading);
			} else {
				// Subscription not bought, show subscribe button
				ViewUtils.show(viewHolder.buttonSubscribe);
			}
		} else {
			// no subscription enabled or subscription bought
			if (downloadProgress == 100) {
				/*
				 * Catalog is downloaded
				 */
				if (cp.update() && !cp.getUpdating()) {
					// A downloaded catalog with a newer version that is not being fetched yet
					// offers the update button and the "new" badge.
					ViewUtils.show(viewHolder.buttonUpdate);
					viewHolder.newLabel.setVisibility(View.VISIBLE);
					// if protected then update/download new version, show lock
					// icon.
					if (cp.getIsProtected() || cp.getIsEnableuserslist()) {
						if (viewHolder.lock != null) {
							viewHolder.lock.setVisibility(View.VISIBLE);
						}
					}
				} else if (cp.update() && cp.getUpdating()) {
					// Progress is back at 100 while the catalog is marked updating, so the new
					// version has finished downloading and the row returns to the browse and
					// delete state.
					ViewUtils.show(viewHolder.buttonDelete);
					ViewUtils.enableButton(viewHolder.buttonDelete);
					ViewUtils.show(viewHolder.buttonBrowse);
					ViewUtils.enableButton(viewHolder.buttonBrowse);
					viewHolder.newLabel.setVisibility(View.GONE);

					// update INFO about the new catalog version if update SUCCESSFUL
					DatabaseHelper db_h = DatabaseHelper.getInstance(context);
					SQLiteDatabase db = db_h.getWritableDatabase();
					VersionControl versionControl = new VersionControl();
					versionControl.updateCatalog(db, cp.getCatalogCode(), cp.getVersion());
					db.close();
					db_h.close();
					// Clearing the update flag makes later redraws take the plain downloaded
					// branch instead of recording the version again.
					cp.setUpdate("0");
				} else {
					ViewUtils.show(viewHolder.buttonDelete);
					ViewUtils.enableButton(viewHolder.buttonDelete);
					ViewUtils.show(viewHolder.buttonBrowse);
					ViewUtils.enableButton(viewHolder.buttonBrowse);
				}
			} else if (downloadProgress == -1) {
				/*
				 * missing images or files to download, restart download
				 */
				if (!isDownloadServiceRunning()) {
					// The last argument tells the service to send the session cookie; protected
					// catalogs need it, open ones do not.
					if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
						startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, false);
					} else {
						startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, true);
					}
				}
				// The progress bar is shown even if a service is already running, since that
				// service is assumed to be the one filling this catalog.
				ViewUtils.show(viewHolder.progressBar);
			} else if (downloadProgress == 0) {
				// User request info downloaded: show download button.
				// if an update is available, show update button
				if (cp.update()) {
					// When an update exists for a catalog that is not on the device, the update
					// button stands in for the download button.
					ViewUtils.show(viewHolder.buttonUpdate);
					viewHolder.newLabel.setVisibility(View.VISIBLE);
				}
				// catalog need to be bought and user needs to sign bill preference
				else if (getContext().getResources().getBoolean(R.bool.iab_enabled)
						&& getContext().getResources().getBoolean(R.bool.iab_has_subscriptions)) {

					if (mInventory == null) {
						ViewUtils.show(viewHolder.progressBuyPriceLoading);
					} else if (mInventory
							.hasPurchase(getContext().getResources().getStringArray(R.array.iab_subscriptions_skus))) {
						// The user is subscribed
						Purchase userPurchase = null;
						// The first subscription SKU in array order that the inventory holds
						// decides the purchase used for verification.
						String[] skus = getContext().getResources().getStringArray(R.array.iab_subscriptions_skus);
						for (final String sku : skus) {
							if (mInventory.hasPurchase(sku)) {
								userPurchase = mInventory.getPurchase(sku);
								break;
							}
						}

						// The check above found a purchase among these SKUs, so a null result here
						// means the inventory changed in between.
						if (userPurchase == null) {
							throw new RuntimeException("A subscription purchase has been found, but then diseappeared");
						}

						// A purchase flagged for verification must be checked by the billing
						// manager before downloading; a spinner shows while that check runs.
						if (userPurchase.hasPendingVerify()) {
							// This purchase has to be validated, show verify button
							if (mIabManager.hasVerificationRunning(userPurchase)) {
								ViewUtils.show(viewHolder.progressBuyPriceLoading);
							} else {
								// Show verify button and force verification
								ViewUtils.show(viewHolder.buttonVerifyPurchase);
								final Purchase finalPurchase = userPurchase;
								viewHolder.buttonVerifyPurchase.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										mIabManager.verifyPurchase(getContext(), finalPurchase);
									}
								});
							}
						} else {
							// Show download button
							ViewUtils.show(viewHolder.buttonDownload);
						}
					} else {
						// The user is not subscribed, show subscription options
						// TODO Subscriptions: if subscriptions.legth > 1, show multiple subscriptions
						ViewUtils.show(viewHolder.buttonSubscribe);
					}

				} else if (getContext().getResources().getBoolean(R.bool.iab_enabled) && cp.hasInAppBilling()) {
					// Single-catalog purchases use the catalog code as the SKU in the inventory.
					if (mInventory == null) {
						ViewUtils.show(viewHolder.progressBuyPriceLoading);
					} else if (mInventory.hasPurchase(cp.getCatalogCode())) {
						// The user has bought the catalog
						final Purchase purchase = mInventory.getPurchase(cp.getCatalogCode());

						/* Show the download button or the verification button */
						if (purchase.hasPendingVerify()) {
							// This purchase has to be validated, show verify button
							if (mIabManager.hasVerificationRunning(purchase)) {
								ViewUtils.show(viewHolder.progressBuyPriceLoading);
							} else {
								// Show verify button and force verification
								ViewUtils.show(viewHolder.buttonVerifyPurchase);
								viewHolder.buttonVerifyPurchase.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										mIabManager.verifyPurchase(getContext(), purchase);
									}
								});
							}
						} else {
							// Show download button
							ViewUtils.show(viewHolder.buttonDownload);
						}

					} else if (mInventory.hasDetails(cp.getCatalogCode())) {
						// The user has not bought the catalog, show buy button
						ViewUtils.show(viewHolder.buttonBuy);
						// Only SKUs with loaded details can be offered for sale; the click starts
						// the purchase flow for that SKU.
						final SkuDetails skuDetails = mInventory.getSkuDetails(cp.getCatalogCode());
						// The label joins price and currency code, for example "4.99" and "EUR"
						// become "4.99 EUR".
						viewHolder.buttonBuy.setText(skuDetails.getPrice() + " " + skuDetails.getPriceCurrencyCode());
						viewHolder.buttonBuy.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mIabManager.launchPurchaseFlow(context, skuDetails.getSku());
							}
						});
					} else {
						// Unknown SkuDetails for this catalog! i.e. something is misconfigured
						viewHolder.catalogError.setText(R.string.iab_not_enabled);
						// Billing is on and the catalog is billable, but the inventory has neither
						// a purchase nor details for its code, so an error text replaces the
						// buttons.
						ViewUtils.show(viewHolder.catalogError);
					}
				} else {
					// the user can download the catalog
					ViewUtils.show(viewHolder.buttonDownload);
				}

			} else {
				// catalog is partially downloaded: resume download if not running
				// TODO Browse sometimes activated and Delete sometimes
				// deactivated
				if (!isDownloadServiceRunning()) {
					// Any other progress value means a partial download; it is resumed from the
					// stored value only when no download service is running.
					if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
						startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, false);
					} else {
						startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, true);
					}
				}

				if (downloadProgress > 0) {
					// Values above 2 and values of 1 or 2 differ only in the log message; both
					// show the bar at the stored percentage.
					if (downloadProgress > 2) {
						Log.v(TAG, "catalog: " + cp.getCatalogCode() + " pos=" + position + " DOWNLOADING _ SI BROWSE");
					} else {
						Log.v(TAG, "catalog: " + cp.getCatalogCode() + " pos=" + position + " DOWNLOADING _ NO BROWSE");
					}

					ViewUtils.show(viewHolder.progressBar);
					viewHolder.progressBar.setProgress(downloadProgress);
				} else {
					// Negative values other than -1 reach this branch and leave the row with no
					// button.
					Log.v(TAG, "catalog: " + cp.getCatalogCode() + " CASO NON GESTITO!");
				}
			}
		}

		// use the stored thumbnail if present, otherwise download and store it
		String thumbUrlSegments[] = cp.getThumbBigUrl().split("/");
		// The stored file takes the last path segment of the thumbnail URL, for example
		// "covers/big.jpg" is saved as "big.jpg" under the thumbs path and a folder named after
		// the catalog code.
		String filename = thumbUrlSegments[thumbUrlSegments.length - 1];
		File existing = new File(fsutils.getThumbsPath() + File.separator + cp.getCatalogCode() + File.separator
				+ filename);
		// the row's catalog, for a download that ends after the row is used for another one
		viewHolder.imageView.setTag(cp.getThumbBigUrl());
		// A file on disk skips the network; a file that cannot be decoded is removed so the next
		// redraw fetches it again.
		if (existing.exists()) {
			Bitmap thumbBitmap = BitmapFactory.decodeFile(existing.getAbsolutePath());
			if (thumbBitmap != null) {
				viewHolder.imageView.setImageBitmap(thumbBitmap);
			} else {
				// The stored thumbnail is unreadable, delete it
				existing.delete();
				viewHolder.imageView.setImageResource(R.drawable.placeholder_cover);
			}
		} else {
			// The placeholder covers the row until the remote image arrives.
			viewHolder.imageView.setImageResource(R.drawable.placeholder_cover);
			// The holder is captured for the callback. Because the row may be reused by then, the
			// tag check inside decides whether to show the bitmap, while the bitmap is saved to
			// disk either way.
			final ViewHolder thumbHolder = viewHolder;
			//loads icon
			UrlImageViewHelper.loadUrlDrawable(context, cp.getThumbBigUrl(), 0, new UrlImageViewCallback() {
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
					// Sets icon on loaded, unless the row shows another catalog by now
					if (url.equals(thumbHolder.imageView.getTag())) {
						thumbHolder.imageView.setImageBitmap(loadedBitmap);
					}
					// store obtained bitmap
					saveThumb(loadedBitmap, filename, cp.getCatalogCode());
				}
			});
		}

		// Set the catalog name
		viewHolder.textView.setText(cp.getCatalogName());

		// button update title. Check if catalog is protected
		final ViewHolder holder = viewHolder;
		// Handlers are set on every getView call, so each one closes over the current catalog and
		// this row's holder.
		viewHolder.buttonUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context localContext = context.getApplicationContext();

				// Offline taps only show a toast; nothing is changed.
				if (((BaseActivity) context).isOnline()) {
					if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
						// Marking the placeholder as updating makes the row show the browse state
						// once progress returns to 100, instead of the update button.
						cp.setUpdating(true);
						ViewUtils.hide(holder.buttonUpdate);

						// Progress is set to 0 while the old files are deleted, and raised to 1
						// only after deletion. A redraw in between therefore does not resume a
						// download into a folder that is being removed.
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt(cp.getCatalogCode(), 0);
						editor.commit();
						new DeleteAsynchTask() {
							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								// the new version is downloaded once the old one is deleted
								editor.putInt(cp.getCatalogCode(), 1);
								editor.commit();

								// Progress 0 asks the service for a fresh download; open catalogs
								// need no cookie.
								startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), 0, false);
							}
						}.execute(cp.getCatalogCode());
						// update
						downloading = true;

						ViewUtils.show(holder.progressBar);
					} else {
						// A catalog with both flags runs both checks, each with its own task.
						if (cp.getIsProtected()) {
							checkCredential(cp.getCatalogCode(), cp.getStructureUrl(), null, holder.progressBar,
									holder.buttonUpdate, null, "update", position, cp);
						}
						if (cp.getIsEnableuserslist()) {
							checkCredentialDeviceUsers(cp.getCatalogCode(), cp.getStructureUrl(), null,
									holder.progressBar, holder.buttonUpdate, null, "update", position, cp);
						}
					}
				} else {
					String errortextmessage = CatalogArrayAdapter.this.context.getResources().getString(
							R.string.alert_network_error_message);
					Toast.makeText(localContext, errortextmessage, Toast.LENGTH_LONG).show();
				}
			}
		});

		// set new button title. Check if catalog is protected
		viewHolder.buttonDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Context localContext = context.getApplicationContext();

				// Storing 1 before starting the service means a redraw treats the catalog as
				// partially downloaded and shows the progress bar, not the download button.
				if (((BaseActivity) context).isOnline()) {
					if (!cp.getIsProtected() && !cp.getIsEnableuserslist()) {
						downloading = true;
						// Be sure about the status
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt(cp.getCatalogCode(), 1);
						editor.commit();

						// Start download service
						startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), 0, false);

						ViewUtils.hide(holder.buttonDownload);

						ViewUtils.show(holder.progressBar);

						// manage stat
						String statsLabel = cp.getCatalogName();
						// The stats call uses event type 5 for a download, labelled with the
						// catalog name.
						ManageStats stats = new ManageStats(context, 5, statsLabel);
						stats.sendStats();
					} else {
						if (cp.getIsProtected()) {
							checkCredential(cp.getCatalogCode(), cp.getStructureUrl(), holder.buttonDownload,
									holder.progressBar, null, cp.getCatalogName(), "download", position, cp);
						}
						if (cp.getIsEnableuserslist()) {
							checkCredentialDeviceUsers(cp.getCatalogCode(), cp.getStructureUrl(), holder.buttonDownload,
									holder.progressBar, null, cp.getCatalogName(), "download", position, cp);
						}
					}
				} else {
					String errortextmessage = CatalogArrayAdapter.this.context.getResources().getString(
							R.string.alert_network_error_message);
					Toast.makeText(localContext, errortextmessage, Toast.LENGTH_LONG).show();
				}
			}
		});

		// delete button title
		viewHolder.buttonDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				adb.setMessage(context.getString(R.string.sure_delete_catalog));
				adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// stop download service if running
						stopDownloadService();

						// Any running download is stopped first so it does not write into the
						// folder being deleted, and progress is reset to 0 so redraws show the
						// download button.
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt(cp.getCatalogCode(), 0);
						editor.commit();

						// This field lets DeleteAsynchTask dismiss the dialog when it finishes.
						deletingDialog = ProgressDialog.show(context, "",
								context.getString(R.string.alert_deleting), true);

						// The row widgets are switched at once, without waiting for the background
						// deletion to end.
						new DeleteAsynchTask().execute(cp.getCatalogCode());
						ViewUtils.show(holder.buttonDownload);
						ViewUtils.hide(holder.buttonBrowse);
						ViewUtils.hide(holder.buttonDelete);
						ViewUtils.hide(holder.progressBar);
						// If the catalog is protected, show the lock icon
						if (cp.getIsProtected() || cp.getIsEnableuserslist()) {
							holder.lock.setVisibility(View.VISIBLE);
						}
					}
				});
				adb.create().show();
			}
		});

		// browse button title. Check if in device exist table 'search'.
		// If not it creates the table based on database.xml
		viewHolder.buttonBrowse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// check if there is a local search table, otherwise create it
				AsyncTask<Void, String, Void> creatingDatabaseAsyncTask = new AsyncTask<Void, String, Void>() {
					ProgressDialog creatingDbDialog;

					@Override
					protected Void doInBackground(Void... params) {
						// Query SQLITE_MASTER table to get all existen tables
						String searchTableName = "search_search_" + cp.getCatalogCode();
						DatabaseHelper tempDatabaseHelper = DatabaseHelper.getInstance(context);
						SQLiteDatabase db = tempDatabaseHelper.getReadableDatabase();
						Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null);
						boolean searchExist = false;// search table
						if (cursor.moveToFirst()) {
							for (int i = 0; i < cursor.getCount(); i++) {
								// Each table name from sqlite_master is prefixed with "search_"
								// and compared, so a table named "search_C1" matches
								// "search_search_C1" for code "C1".
								String table = searchTableName
										.equals("search_" + cursor.getString(cursor.getColumnIndex("name"))) ? "searchExist"
										: "";
								if (table.equals("searchExist"))
									searchExist = true;
								cursor.moveToNext();
							}
						}
						cursor.close();
						db.close();
						tempDatabaseHelper.close();

						// The table is built only on the first browse of a catalog; parsing errors
						// are only printed, and the reader opens anyway.
						if (!searchExist) {
							publishProgress(context.getString(R.string.extracting_database));

							// The catalog's database.xml lives in external storage under the
							// package name, a "Meldalia" folder and the catalog code.
							String extSdCard = Environment.getExternalStorageDirectory() + "/";
							String meldaliaFolder = extSdCard + context.getPackageName() + "/Meldalia/";

							String databaseXmlCatalog = meldaliaFolder + cp.getCatalogCode() + "/database.xml";
							try {
								Parsing.parsingVirtualTable(databaseXmlCatalog);

								// getCreateQuery gets the catalog code, while the insert queries
								// reuse the generic table name and are renamed one by one below.
								String queryCreate = Parsing.getCreateQuery(cp.getCatalogCode());
								Vector<String> queryInsert = Parsing.getInsertQuery();

								DatabaseHelper tempInternalDb = DatabaseHelper.getInstance(context);
								SQLiteDatabase sqLiteDatabase = tempDatabaseHelper.getReadableDatabase();

								sqLiteDatabase.execSQL(queryCreate);
								for (String query : queryInsert) {
									String tableReplace = "search_" + cp.getCatalogCode();
									// "text_search" is renamed to "text" first so that the second
									// replace does not change it. For code "C1", "insert into
									// search (text_search)" becomes "insert into search_C1
									// (text)".
									query = query.replace("text_search", "text").replace("search", tableReplace);
									sqLiteDatabase.execSQL(query);
								}

								sqLiteDatabase.close();
								tempInternalDb.close();

							} catch (Exception e) {
								// Cannot create the search table
								e.printStackTrace();
							}
						}

						return null;
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						creatingDbDialog = ProgressDialog.show(context, "",
								context.getString(R.string.checking_database), true);
					};

					@Override
					protected void onProgressUpdate(String... values) {
						creatingDbDialog.setMessage(values[0]);
						super.onProgressUpdate(values);
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);

						// The reader starts only after the table check, so it can rely on the
						// search table when one could be built.
						creatingDbDialog.dismiss();

						// manage stat
						String statsLabel = cp.getCatalogName();
						// Event type 6 records a browse, labelled with the catalog name.
						ManageStats stats = new ManageStats(context, 6, statsLabel);
						stats.sendStats();

						// launch view pager
						Intent intent = new Intent(context, ViewPagerActivity.class);
						intent.putExtra("catalogCode", cp.getCatalogCode());
						context.startActivity(intent);
					}

				};

				creatingDatabaseAsyncTask.execute(null, null, null);// (asinchron)

			}
		});

		// IAP INFO
		viewHolder.buttonSubscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This button is shown only when the inventory is loaded, so mInventory is
				// non-null here.
				String[] subscriptions = getContext().getResources().getStringArray(R.array.iab_subscriptions_skus);
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
				LinearLayout subscriptionsListHolder = new LinearLayout(getContext());
				subscriptionsListHolder.setOrientation(LinearLayout.VERTICAL);
				dialogBuilder.setTitle(R.string.iab_dialog_title);
				dialogBuilder.setView(subscriptionsListHolder);
				dialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				final AlertDialog dialog = dialogBuilder.create();

				// Each subscription SKU becomes one row with its title, description and price;
				// choosing one starts its purchase flow and closes the dialog.
				for (final String subSku : subscriptions) {
					SkuDetails sub = mInventory.getSkuDetails(subSku);
					final IabSubscriptionListItemView subView = new IabSubscriptionListItemView(getContext(),
							sub.getTitle(), sub.getDescription(), sub.getPrice());
					subscriptionsListHolder.addView(subView);
					subView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mIabManager.launchSubscriptionPurchaseFlow(context, subSku);
							dialog.dismiss();
						}
					});
				}
				dialog.show();
			}
		});

		return rowView;
	}

	/**
	 * Save pic*/
	private void saveThumb(Bitmap loadedBitmap, String filename, String catalogCode) {
		// The bitmap is compressed to JPEG at quality 40 in memory before any file is opened.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		loadedBitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);

		File thumbsDirectory = new File(fsutils.getThumbsPath() + File.separator + catalogCode);
		// mkdirs creates the catalog's thumbs folder on first use; a write failure is only logged,
		// so the next redraw fetches the image again.
		thumbsDirectory.mkdirs();
		File f = new File(thumbsDirectory, filename);
		try {
			f.createNewFile();
			FileOutputStream fo;
			fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();
		} catch (Exception e) {
			Log.e(TAG, "Cannot save thumb: ");
			e.printStackTrace();
		}
	}

	// check credential
	private void checkCredential(final String catalogCode, final String catalogUrl, final Button download,
			final ProgressBar progressBar, final Button update, String catalogName, String option, int position,
			final CatalogPlaceholder cp) {
		// A dialog asks for the PIN; it closes on cancel, and on confirm it closes and hands the
		// typed text to CheckPin.
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Holo_Light_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pin_dialog);
		final Button checkButton = dialog.findViewById(R.id.pin_check);
		final Button cancelButton = dialog.findViewById(R.id.pin_cancel);
		final EditText password = dialog.findViewById(R.id.pin_password);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		checkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// The adapter is passed as the callbacks object, so a correct PIN leads to
				// downloadElement or updateElement depending on option.
				CheckPin checkPin = new CheckPin(context, password.getText().toString(), catalogCode, catalogUrl,
						download, progressBar, update, catalogName, option, CatalogArrayAdapter.this, position, cp);

				startMyTask(checkPin);

			}
		});
		dialog.show();
	}

	// check credential
	private void checkCredentialDeviceUsers(String catalog_code, String structureUrl, Button download,
			ProgressBar progressBar, Button buttonUpdate, String catalogName, String option, int position,
			CatalogPlaceholder cp) {

		// No input is asked for here; CheckDocumetDevicePassword gets the same arguments as
		// CheckPin except a password and reports back through this adapter.
		CheckDocumetDevicePassword checkDevicePassword = new CheckDocumetDevicePassword(context, catalog_code,
				structureUrl, download, progressBar, buttonUpdate, catalogName, option, this, position, cp);
		startMyTaskDevicePassword(checkDevicePassword);
	}

	// Asynctask
	public void startMyTask(CheckPin asyncTask) {
		// From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread pool
		// executor lets the check run beside other tasks such as deletions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}

	// Asynctask
	public void startMyTaskDevicePassword(CheckDocumetDevicePassword asyncTask) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}

	/**
	 * Called after a successful credential check for a download; it matches the open-catalog
	 * download path except that the service is told to send the cookie.
	 */
	@Override
	public void downloadElement(String catalog_code, String structureUrl, Button buttonDownload,
			ProgressBar progressBar, String labelName) {
		downloading = true;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(catalog_code, 1);
		editor.commit();
		startDownloadService(catalog_code, structureUrl, 0, true);
		ViewUtils.hide(buttonDownload);
		ViewUtils.show(progressBar);
		// manage stats

		ManageStats stats = new ManageStats(context, 5, labelName);
		stats.sendStats();
	}

	/**
	 * Called after a successful credential check for an update; it follows the open-catalog update
	 * path with the cookie enabled.
	 */
	@Override
	public void updateElement(final String catalog_code, final String structureUrl, Button buttonDownload,
			ProgressBar progressBar, final CatalogPlaceholder cp) {
		cp.setUpdating(true);
		ViewUtils.hide(buttonDownload);

		// The 0 written here, then 1 after deletion, keeps redraws from resuming a download while
		// the old files are being removed.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(catalog_code, 0);
		editor.commit();
		new DeleteAsynchTask() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// the new version is downloaded once the old one is deleted
				editor.putInt(catalog_code, 1);
				editor.commit();

				startDownloadService(catalog_code, structureUrl, 0, true);
			}
		}.execute(catalog_code);
		// update
		downloading = true;

		ViewUtils.show(progressBar);
	}

	/** Check if a download intent service is already running */
	private boolean isDownloadServiceRunning() {
		// Any running service whose class name ends with the download service's suffix counts,
		// whatever catalog it is fetching.
		ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().endsWith(".services.DownloadIntentService")) {
				return true;
			}
		}
		return false;
	}

	/** Stop running download services */
	protected void stopDownloadService() {
		// Stops the download service whatever catalog it is working on.
		Intent downloadService = new Intent(context, DownloadIntentService.class);
		context.stopService(downloadService);
	}

	/** Configure and start a download service */
	protected void startDownloadService(String catalog_code, String catalog_url, int progress, boolean cookie) {
		// The service reads its task from these extras: the catalog code, the structure URL, the
		// progress to resume from, and whether to send the cookie.
		Intent downloadService = new Intent(context, DownloadIntentService.class);
		downloadService.putExtra("catalogCode", catalog_code);
		downloadService.putExtra("catalogUrl", catalog_url);
		downloadService.putExtra("progress", progress);
		downloadService.putExtra("cookie", cookie);
		// The Handler is tied to the calling thread's looper, so results are delivered on the UI
		// thread and can show toasts and redraw rows.
		downloadService.putExtra("result_receiver_in", new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);
				// Result code -1 marks a failed download; other codes are ignored here.
				if (resultCode == -1) {
					// Notify error downloading
					Toast.makeText(context, R.string.alert_error_downloading, Toast.LENGTH_LONG).show();

					// When billing data is loaded, the purchase for the failed catalog is stored
					// as unverified, and its download state is reset to 0.
					if (mInventory != null) {
						// Get the catalog code from the result data
						String catalogCode = resultData.getString("catalogCode");
						// Get the item from the inventory with this
						Purchase purchase = mInventory.getPurchase(catalogCode);
						// Store it as a pending to validate purchase
						mIabManager.storeUnverifiedPurchase(purchase);
						// Flagging the purchase makes the redraw show the verify button instead of
						// download.
						if (purchase != null) {
							purchase.setHasPendingVerify(true);
						}
						// Reset the download status
						SharedPreferences preferences = context.getSharedPreferences(
								"CatalogDownloadPrefs", Context.MODE_PRIVATE);
						// Storing 0 and redrawing moves the row back to its not-downloaded state.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt(catalogCode, 0);
						editor.commit();
						notifyDataSetChanged();
					}
				}
			}
		});
		// The intent is only started when both code and URL are present; otherwise nothing
		// happens.
		if (catalog_code != null && catalog_url != null)
			context.startService(downloadService);
	}

	/**
	 * On Background thread, Async, delete a catalog.<br>
	 * This is used for deleting catalog data, like resources.<br>
	 * This deletes the catalog directory, its thumbs and its shelves.
	 * */
	protected class DeleteAsynchTask extends AsyncTask<String, String, String> {

		/**
		 * Deletion removes the catalog folder first, then its thumbnails, then its search rows.
		 */
		@Override
		protected String doInBackground(String... params) {
			String catalog_code = params[0];

			fsutils.deleteRecursive(fsutils.getCatalogPath(catalog_code));

			// delete thumbs
			fsutils.deleteCatalogThumbs(catalog_code);

			// Delete shelves associated
			String queryDelete = Parsing.getDeleteQuery(catalog_code);

			DatabaseHelper db_h = DatabaseHelper.getInstance(context);
			SQLiteDatabase dbdel = db_h.getReadableDatabase();
			// The search table is created on the first browse, so a catalog that was never opened
			// has none and the SQL error is ignored.
			try {
				dbdel.execSQL(queryDelete);
			} catch (android.database.SQLException noSearchTable) {
				// the search table is made at the first Browse, so a catalog never read has none
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the delete button sets the dialog; updates run this task without one, and the
			// field may still hold an earlier, already dismissed dialog.
			if (deletingDialog != null) {
				deletingDialog.dismiss();
			}
		}

	};

	/**
	 * Holds one row's child views, stored as the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView textView;
		ImageView imageView, newLabel, lock;
		Button buttonDownload, buttonDelete, buttonBrowse, buttonUpdate;
		ProgressBar progressBar;
		ViewGroup rootLayout;
		TextView catalogError;
		// IAP INFO
		Button buttonBuy;
		Button buttonSubscribe;
		Button buttonVerifyPurchase;
		ProgressBar progressBuyPriceLoading;
	}
}
