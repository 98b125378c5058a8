package com.meldalia.standin.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Play Store's in-app billing service (API version 3), which can't be had here.
 * It is a plain stand-in, NOT a store: it starts with no purchases and no products, and it
 * answers unpaid. It gives details (title, description, price, currency) only for the products
 * that a call to registerProduct names, and its purchase flow (PurchaseActivity) ends as "user
 * cancelled" unless a test's own call to pay(sku) came first; a paid flow then owns that SKU
 * for the life of this service object. It signs nothing: the signature it returns is empty.
 *
 * The host's part puts it in place, since no store package exists here: create the service and
 * hand its onBind binder to the platform for the app's bind intent (action
 * com.android.vending.billing.InAppBillingService.BIND, package com.android.vending), e.g. under
 * Robolectric with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent. Without
 * it, the app's billing setup fails.
 */
public class StandInBillingService extends Service {
	private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

	/** The running stand-in, which PurchaseActivity asks. */
	private static StandInBillingService sRunning;

	private final Map<String, String> mProducts = new ConcurrentHashMap<String, String>();
	private final Set<String> mPaid = ConcurrentHashMap.newKeySet();
	private final Map<String, String[]> mOwned = new ConcurrentHashMap<String, String[]>();

	@Override
	public void onCreate() {
		super.onCreate();
		sRunning = this;
	}

	@Override
	public void onDestroy() {
		sRunning = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new BillingBinder();
	}

	/** Makes the product known, as a store's console would, so its details can be queried. */
	public void registerProduct(String sku, String title, String description, String price, String currencyCode) {
		try {
			mProducts.put(sku, new JSONObject().put("productId", sku).put("title", title)
					.put("description", description).put("price", price)
					.put("price_currency_code", currencyCode).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The user pays for the SKU in its next purchase flow. Only a test calls this. */
	public void pay(String sku) {
		mPaid.add(sku);
	}

	private class BillingBinder extends Binder {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 3) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			int apiVersion = data.readInt();
			String packageName = data.readString();
			Bundle result = new Bundle();
			switch (code - FIRST_CALL_TRANSACTION) {
			case 0: // isBillingSupported(apiVersion, packageName, type)
				String type = data.readString();
				reply.writeNoException();
				reply.writeInt(apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))
						? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE);
				return true;
			case 1: // getSkuDetails(apiVersion, packageName, type, skusBundle)
				data.readString();
				Bundle query = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : query.getStringArrayList("ITEM_ID_LIST")) {
					if (mProducts.containsKey(sku)) details.add(mProducts.get(sku));
				}
				result.putInt("RESPONSE_CODE", RESPONSE_OK);
				result.putStringArrayList("DETAILS_LIST", details);
				break;
			case 2: // getBuyIntent(apiVersion, packageName, sku, type, developerPayload)
				String sku = data.readString();
				String itemType = data.readString();
				String payload = data.readString();
				if (mOwned.containsKey(sku)) {
					result.putInt("RESPONSE_CODE", RESPONSE_ITEM_ALREADY_OWNED);
				} else if (!mProducts.containsKey(sku)) {
					result.putInt("RESPONSE_CODE", RESPONSE_ITEM_UNAVAILABLE);
				} else {
					Intent purchase = new Intent(StandInBillingService.this, PurchaseActivity.class)
							.putExtra("sku", sku).putExtra("type", itemType)
							.putExtra("payload", payload).putExtra("packageName", packageName);
					result.putInt("RESPONSE_CODE", RESPONSE_OK);
					result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0, purchase,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				}
				break;
			default: // getPurchases(apiVersion, packageName, type, continuationToken)
				String ownedType = data.readString();
				ArrayList<String> skus = new ArrayList<String>();
				ArrayList<String> jsons = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
					if (e.getValue()[0].equals(ownedType)) {
						skus.add(e.getKey());
						jsons.add(e.getValue()[1]);
						signatures.add("");
					}
				}
				result.putInt("RESPONSE_CODE", RESPONSE_OK);
				result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", jsons);
				result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			}
			reply.writeNoException();
			reply.writeInt(1);
			result.writeToParcel(reply, 0);
			return true;
		}
	}

	/**
	 * The stand-in's purchase screen: it shows nothing and ends at once, paid only when the
	 * running stand-in was told to pay this SKU.
	 */
	public static class PurchaseActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			StandInBillingService store = sRunning;
			String sku = getIntent().getStringExtra("sku");
			Intent data = new Intent();
			if (store == null || sku == null || !store.mPaid.remove(sku)) {
				setResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED));
				finish();
				return;
			}
			try {
				String json = new JSONObject().put("orderId", "STAND-IN." + sku)
						.put("packageName", getIntent().getStringExtra("packageName"))
						.put("productId", sku).put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0).put("developerPayload", getIntent().getStringExtra("payload"))
						.put("purchaseToken", "stand-in-token." + sku).toString();
				store.mOwned.put(sku, new String[] { getIntent().getStringExtra("type"), json });
				setResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", RESPONSE_OK)
						.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", ""));
			} catch (JSONException e) {
				setResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED));
			}
			finish();
		}
	}
}
