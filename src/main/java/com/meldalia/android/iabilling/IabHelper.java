/*
 * startSetup must report success before queryInventoryAsync, launchPurchaseFlow or
 * launchSubscriptionPurchaseFlow, which until then throw IllegalStateException. Each of those sets
 * mAsyncInProgress, and a second call throws IabAsyncInProgressException until flagEndAsync clears
 * it. An inventory query makes its binder calls on a new thread. A purchase flow ends only when
 * the activity hands its result to handleActivityResult. disposeWhenFinished either unbinds at
 * once or defers the unbind to that same flagEndAsync.
 */
package com.meldalia.android.iabilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3), bound through the platform with
 * an explicit intent. Calls go through IBinder.transact as the service's AIDL interface lays
 * them out. Only one asynchronous operation (an inventory query or a purchase flow) runs at a
 * time; results reach the listeners on the main thread.
 *
 * Purchases are not verified here: IabManager sends each one with its signature to the app's
 * server, which decides.
 */
public class IabHelper {
	/**
	 * Response codes of the billing service. The negative IABHELPER_ codes are this helper's own,
	 * for failures that happen outside a store reply.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	/** What IabManager reads as "already owned". */
	private static final int IABHELPER_ITEM_ALREADY_OWNED = -1012;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	/**
	 * AIDL numbers transactions from FIRST_CALL_TRANSACTION in the order the interface declares
	 * its methods, so these four codes must keep that order.
	 */
	private static final int TRANSACTION_IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
	private static final int TRANSACTION_GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
	private static final int TRANSACTION_GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
	private static final int TRANSACTION_GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	private final Context mContext;
	/**
	 * Bound to the main looper, so runnables posted from the inventory thread run on the UI
	 * thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection mServiceConn;
	private IBinder mService;
	/**
	 * mSetupDone is true only between a successful billing check and a dispose or service
	 * disconnect. mAsyncInProgress is set by checkSetupAndStartAsync and cleared only by
	 * flagEndAsync.
	 */
	private boolean mSetupDone = false;
	private boolean mAsyncInProgress = false;
	/**
	 * Set by disposeWhenFinished while an operation runs, so that flagEndAsync unbinds afterwards.
	 */
	private boolean mDisposeAfterAsync = false;

	/**
	 * Set only when a purchase intent is started, so that handleActivityResult can match the
	 * request code and find the listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The key is kept in resources for signature checks; this helper makes none (see above), so
	 * an empty key passes nothing.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
	}

	/**
	 * Binding is asynchronous. The listener learns of success from onServiceConnected, or hears at
	 * once, inside this call, when the bind fails.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				int response;
				try {
					// A null binder counts as billing unavailable. Otherwise the reply's int is
					// the service's answer for in-app items at API_VERSION.
					response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: readInt(call(service, TRANSACTION_IS_BILLING_SUPPORTED, API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP));
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				if (response != BILLING_RESPONSE_RESULT_OK) {
					// Unbinds on failure, so the connection is not left bound without a finished
					// setup.
					dispose();
					listener.onIabSetupFinished(new IabResult(response, "Billing service unavailable."));
					return;
				}
				mService = service;
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			// After a disconnect, isSetupDone is false and any new operation throws
			// IllegalStateException until onServiceConnected succeeds again.
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				mSetupDone = false;
			}
		};

		// setPackage makes the intent explicit, which bindService requires for services on current
		// platform versions.
		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that a later dispose does not unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on this device."));
		}
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	/** Unbinds now, or when the running asynchronous operation ends. */
	public void disposeWhenFinished() {
		if (mAsyncInProgress) {
			mDisposeAfterAsync = true;
		} else {
			dispose();
		}
	}

	/**
	 * A second call finds mServiceConn null and only resets the fields.
	 */
	private void dispose() {
		mSetupDone = false;
		mService = null;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		// Runs on the caller's thread, so a missing setup or a running operation throws here,
		// before any thread starts.
		final IBinder service = checkSetupAndStartAsync();
		// The binder calls block, so they run on a new thread. The flag set above stays set until
		// the posted runnable clears it.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					// The order is owned in-app items, in-app details, owned subscriptions, then
					// subscription details. Each step runs only if the one before succeeded, so
					// the first failing step's result is reported, and details are fetched only
					// when querySkuDetails is true.
					result = queryPurchases(service, inventory, ITEM_TYPE_INAPP);
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(service, inventory, ITEM_TYPE_INAPP, moreItemSkus);
					}
					if (result.isSuccess()) {
						result = queryPurchases(service, inventory, ITEM_TYPE_SUBS);
					}
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(service, inventory, ITEM_TYPE_SUBS, moreSubsSkus);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying the inventory.");
				} catch (JSONException | NullPointerException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad inventory data from the store.");
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						// The flag is cleared, and any deferred dispose done, before the listener
						// runs, so the listener can start the next operation at once.
						flagEndAsync();
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(IBinder service, Inventory inventory, String itemType)
			throws RemoteException, JSONException {
		Bundle owned = readBundle(call(service, TRANSACTION_GET_PURCHASES, API_VERSION, mContext.getPackageName(), itemType, null));
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return storeResult(response);
		}
		// The two lists are paired by index: the i-th signature belongs to the i-th purchase's
		// JSON.
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < data.size(); i++) {
			inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
		}
		return storeResult(response);
	}

	private IabResult querySkuDetails(IBinder service, Inventory inventory, String itemType, List<String> skus)
			throws RemoteException, JSONException {
		// With no SKUs there is nothing to ask for, so the binder call is skipped and the step
		// counts as success.
		if (skus == null || skus.isEmpty()) {
			return storeResult(BILLING_RESPONSE_RESULT_OK);
		}
		Bundle query = new Bundle();
		// putStringArrayList takes an ArrayList, so the given List is copied into one.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = readBundle(call(service, TRANSACTION_GET_SKU_DETAILS, API_VERSION, mContext.getPackageName(), itemType, query));
		int response = details.getInt("RESPONSE_CODE");
		if (response == BILLING_RESPONSE_RESULT_OK) {
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		return storeResult(response);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Asks the store for the purchase's intent and starts it for a result; the outcome arrives
	 * through handleActivityResult with the same request code.
	 */
	private void launchFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		// From here the operation stays in progress until handleActivityResult clears it, unless
		// starting the intent fails below.
		IBinder service = checkSetupAndStartAsync();
		IabResult result;
		try {
			Bundle buy = readBundle(call(service, TRANSACTION_GET_BUY_INTENT, API_VERSION, mContext.getPackageName(), sku, itemType, extraData));
			int response = buy.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				// Stored before the intent starts, so that a result arriving with this request
				// code is recognised.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returns without flagEndAsync because the flow is still running until the
				// activity result comes back.
				return;
			}
			result = storeResult(response);
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
		}
		// Each failure path caught above ends the operation here and tells the listener
		// synchronously, with a null purchase.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Returns false for a request code that is not the running purchase flow's; otherwise ends the
	 * flow and tells its listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it is called, so a repeated result with the same code
		// returns false.
		mPurchaseListener = null;
		flagEndAsync();

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No data from the purchase flow."), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK. For example, RESULT_CANCELED with no extra becomes
		// USER_CANCELED (1), while RESULT_CANCELED with RESPONSE_CODE 7 stays 7, which storeResult
		// turns into -1012.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(storeResult(response), null);
			return true;
		}
		try {
			Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			listener.onIabPurchaseFinished(storeResult(response), purchase);
		} catch (JSONException | NullPointerException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
		}
		return true;
	}

	/**
	 * Code 7 becomes IABHELPER_ITEM_ALREADY_OWNED (-1012). Any other code passes through
	 * unchanged: for example, 3 gives a result of 3 with the message "Store response 3".
	 */
	private static IabResult storeResult(int response) {
		if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			return new IabResult(IABHELPER_ITEM_ALREADY_OWNED, "Item already owned.");
		}
		return new IabResult(response, "Store response " + response);
	}

	private IBinder checkSetupAndStartAsync() throws IabAsyncInProgressException {
		// IllegalStateException is unchecked, unlike the in-progress exception, so callers are not
		// made to catch a missing setup.
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
		if (mAsyncInProgress) throw new IabAsyncInProgressException("Another async operation is in progress.");
		mAsyncInProgress = true;
		return mService;
	}

	/**
	 * Called when an operation ends, and it carries out a dispose that disposeWhenFinished
	 * deferred.
	 */
	private void flagEndAsync() {
		mAsyncInProgress = false;
		if (mDisposeAfterAsync) {
			mDisposeAfterAsync = false;
			dispose();
		}
	}

	/**
	 * One call on the billing service: writes the arguments as its AIDL interface does (int,
	 * String, or a Bundle with its presence flag) and returns the reply past its exception header.
	 */
	private static Parcel call(IBinder service, int code, Object... args) throws RemoteException {
		// data is always recycled here. reply is recycled here only on failure; on success the
		// caller owns it, and readInt or readBundle recycles it.
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The interface token must come first; the service checks it against its descriptor
			// before it reads the arguments.
			data.writeInterfaceToken(DESCRIPTOR);
			for (Object arg : args) {
				if (arg instanceof Integer) {
					data.writeInt((Integer) arg);
				} else if (arg instanceof Bundle) {
					// The presence flag 1 comes before a Bundle's contents, as AIDL writes a
					// non-null Bundle.
					data.writeInt(1);
					((Bundle) arg).writeToParcel(data, 0);
				} else {
					data.writeString((String) arg);
				}
			}
			// Flags 0 make this a blocking two-way call that waits for the reply.
			service.transact(code, data, reply, 0);
			// Rethrows any exception the service wrote into the reply and otherwise leaves the
			// reply positioned at the result.
			reply.readException();
		} catch (RemoteException | RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
		return reply;
	}

	private static int readInt(Parcel reply) {
		try {
			return reply.readInt();
		} finally {
			reply.recycle();
		}
	}

	private static Bundle readBundle(Parcel reply) throws RemoteException {
		try {
			// A presence flag of 0 means a null Bundle. Throwing RemoteException sends that case
			// down the same path as a failed call.
			if (reply.readInt() == 0) throw new RemoteException("No bundle in the reply.");
			return Bundle.CREATOR.createFromParcel(reply);
		} finally {
			reply.recycle();
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * A checked exception, so every caller of the three async methods must handle a busy helper.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}
}
