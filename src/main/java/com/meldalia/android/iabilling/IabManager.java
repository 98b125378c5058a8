/*
 * Wraps IabHelper for in-app billing. The constructor starts setup, loadInventory queries
 * products, and the two purchase flows buy items or subscriptions. The app's server checks each
 * successful purchase before it is recorded locally with Paper, and results reach the app only
 * through IabManagerCallback. Purchases under check are tracked in memory. Verified ones persist
 * under VER_PURCH_KEY and decide which inventory purchases are flagged as pending. The host
 * activity must forward handleActivityResult so the helper can finish a purchase flow, and dispose
 * releases the helper.
 */
package com.meldalia.android.iabilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meldalia.android.R;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.network.MeldaliaNetworkFramework;
import com.meldalia.android.network.NetworkCallback;
import com.meldalia.android.network.responses.CheckIabPurchaseResponse;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

public class IabManager {
	/**
	 * Request codes given to the helper for product and subscription purchase flows. Their results
	 * come back through handleActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	static final int RC_SUB_REQUEST = 10002;

	private static final String TAG = IabManager.class.getSimpleName();
	/**
	 * Paper key of the stored list of purchases that the server has confirmed.
	 */
	private static final String VER_PURCH_KEY = "verified_purchases";

	private MeldaliaNetworkFramework mNetworkFramework;

	private IabHelper mHelper;
	private boolean mIabEnabled = false;

	private IabManagerCallback mCallback;

	/**
	 * Purchases sent for a server check whose response has not arrived yet.
	 */
	private List<Purchase> mVerificationRunningPurchases;

	public IabManager(Context context, IabManagerCallback callback) {
		// When the boolean resource turns billing off, the constructor returns before setting the
		// helper, callback, network framework or running list. In that case isSetupDone returns
		// false, and loadInventory and handleActivityResult do nothing.
		mIabEnabled = context.getResources().getBoolean(R.bool.iab_enabled);

		// If IAB is disabled, don't instantiate the stuff below.
		if (!mIabEnabled) {
			Log.i(TAG, "In-app billing disabled, stopping init");
			return;
		}

		mNetworkFramework = MeldaliaNetworkFramework.getInstance(context);

		mCallback = callback;

		mVerificationRunningPurchases = new ArrayList<Purchase>();

		Log.d(TAG, "Creating IAB helper.");
		// The helper takes the base64 public key from a string resource. Setup is asynchronous and
		// reports success or failure through the callback.
		mHelper = new IabHelper(context, context.getString(R.string.iab_b64_public_key));

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Log.d(TAG, "Setup failed with message: " + result.getMessage());
					mCallback.onIabSetupFailed();
					return;
				}

				Log.d(TAG, "Setup successful.");
				mCallback.onIabSetupSuccessful();
			}
		});
	}

	/**
	 * Call this method when you are done with in app billing
	 */
	public void dispose() {
		if (mHelper != null) {
			Log.d(TAG, "Destroying helper.");
			// disposeWhenFinished lets a running async operation complete. Nulling mHelper makes
			// the pending listeners below return early.
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	public boolean isSetupDone() {
		if (mHelper != null) {
			return mHelper.isSetupDone();
		}

		return false;
	}

	/**
	 * Loads the inventory.
	 */
	public void loadInventory(List<CatalogPlaceholder> placeholders, List<String> subs) {
		if (mHelper == null) {
			Log.d(TAG, "No helper available in loadInventory");
			return;
		}

		List<String> skuList = new ArrayList<String>();
		// Each placeholder's catalog code is queried as a sku, while subscriptions come in the
		// separate subs list.
		for (CatalogPlaceholder cph : placeholders) {
			skuList.add(cph.getCatalogCode());
		}

		try {
			mHelper.queryInventoryAsync(true, skuList, subs, new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					Log.d(TAG, "Query inventory finished.");

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null) return;

					// Is it a failure?
					if (result.isFailure()) {
						Log.d(TAG, "Failed to query inventory: " + result);
						mCallback.onInventoryLoadFailed();
						return;
					}

					Log.d(TAG, "Query inventory was successful.");
					// Owned purchases that are missing from the stored verified list are marked as
					// pending verification before the app sees the inventory.
					inventory = enrichInventory(inventory);
					mCallback.onInventoryLoaded(inventory);
				}
			});
		} catch (IabHelper.IabAsyncInProgressException e) {
			// If another async helper call is running, the query is dropped after logging and no
			// callback fires.
			Log.e(TAG, "Error querying inventory. Another async operation in progress.", e);
		}
	}

	public void launchPurchaseFlow(final Activity activity, String sku) {
		try {
			mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

					// if we were disposed of in the meantime, quit.
					if (mHelper == null) return;

					if (result.isFailure()) {
						// Report an already owned item separately
						if (result.getResponse() == -1012) {
							mCallback.onItemAlreadyOwned();
						} else {
							mCallback.onPurchaseFailed(purchase);
						}
						return;
					}

					// The purchase is first removed from the verified list and flagged pending, so
					// it counts as unverified until the server answers in verifyPurchase.
					storeUnverifiedPurchase(purchase);
					purchase.setHasPendingVerify(true);
					verifyPurchase(activity, purchase);
				}
			}, "");
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}

	public void launchSubscriptionPurchaseFlow(final Activity activity, String sku) {
		try {
			mHelper.launchSubscriptionPurchaseFlow(activity, sku, RC_SUB_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

					// if we were disposed of in the meantime, quit.
					if (mHelper == null) return;

					if (result.isFailure()) {
						// Report an already owned item separately
						if (result.getResponse() == -1012) {
							mCallback.onItemAlreadyOwned();
						} else {
							mCallback.onPurchaseFailed(purchase);
						}
						return;
					}

					storeUnverifiedPurchase(purchase);
					purchase.setHasPendingVerify(true);
					verifyPurchase(activity, purchase);
				}
			}, "");
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the purchase as running, tells the callback it is pending, and sends its sku,
	 * signature and original JSON to the server. A positive response stores it as verified and
	 * reports success. A negative response or a network error keeps it out of the verified list
	 * and reports failure. In every case it leaves the running list, and the method returns true.
	 */
	public boolean verifyPurchase(final Context context, final Purchase purchase) {
		mVerificationRunningPurchases.add(purchase);
		mCallback.onPurchaseVerificationPending(purchase);

		purchase.getDeveloperPayload();
		mNetworkFramework.checkIabPurchase(context, purchase.getSku(), purchase.getSignature(),
				purchase.getOriginalJson(), new NetworkCallback<CheckIabPurchaseResponse>() {

					@Override
					public void onSuccess(CheckIabPurchaseResponse object) {
						if (object.isResponse()) {
							Log.d(TAG, "Purchase successful.");
							mVerificationRunningPurchases.remove(purchase);
							purchase.setHasPendingVerify(false);
							storeVerifiedPurchase(purchase);
							mCallback.onPurchaseSuccess(purchase);
						} else {
							Log.d(TAG, "Purchase verification failed.");
							mVerificationRunningPurchases.remove(purchase);
							storeUnverifiedPurchase(purchase);
							mCallback.onPurchaseFailed(purchase);
						}
					}

					@Override
					public void onError() {
						Log.d(TAG, "Purchase verification failed.");
						mVerificationRunningPurchases.remove(purchase);
						storeUnverifiedPurchase(purchase);
						mCallback.onPurchaseFailed(purchase);
					}

					@Override
					public void onFinally() {}
				});

		return true;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// if we were disposed of in the meantime, quit.
		if (mHelper == null) return false;

		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/** Verified purchase handling */
	public void storeUnverifiedPurchase(final Purchase purchase) {
		// Paper returns an empty list when nothing is stored. Removal relies on Purchase.equals,
		// so an unverified purchase is simply one absent from the stored list.
		List<Purchase> purchases = Paper.book().read(VER_PURCH_KEY, new ArrayList<Purchase>());
		if (purchases.contains(purchase)) {
			purchases.remove(purchase);
		}
		Paper.book().write(VER_PURCH_KEY, purchases);
	}

	public void storeVerifiedPurchase(final Purchase purchase) {
		List<Purchase> purchases = Paper.book().read(VER_PURCH_KEY, new ArrayList<Purchase>());
		if (purchases.contains(purchase)) {
			purchases.remove(purchase);
		}
		// Removing first keeps one entry per equal purchase and replaces the older copy with this
		// one.
		purchases.add(purchase);
		Paper.book().write(VER_PURCH_KEY, purchases);
	}

	private Inventory enrichInventory(Inventory inventory) {
		List<Purchase> purchases = Paper.book().read(VER_PURCH_KEY, new ArrayList<Purchase>());

		for (Purchase p : inventory.getAllPurchases()) {
			// A purchase counts as pending whenever the stored verified list has no equal entry,
			// for example after a failed or unfinished server check.
			p.setHasPendingVerify(!purchases.contains(p));
		}

		return inventory;
	}

	public boolean hasVerificationRunning(Purchase purchase) {
		return mVerificationRunningPurchases.contains(purchase);
	}

	public interface IabManagerCallback {
		void onPurchaseVerificationPending(Purchase purchase);
		void onPurchaseFailed(Purchase purchase);
		void onPurchaseSuccess(Purchase purchase);
		void onIabSetupFailed();
		void onIabSetupSuccessful();
		void onInventoryLoadFailed();
		void onInventoryLoaded(Inventory inventory);
		void onItemAlreadyOwned();
	}

}
