package com.meldalia.android.iabilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON (INAPP_PURCHASE_DATA) and the store's signature
 * of that JSON. Two Purchase objects are equal when the store gave them the same purchase token,
 * so a copy read back from storage finds the purchase again.
 */
public class Purchase {
	private String mOriginalJson;
	private String mSignature;
	private String mSku;
	private String mToken;
	private String mDeveloperPayload;
	private boolean mHasPendingVerify;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSignature = signature;
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public boolean hasPendingVerify() {
		return mHasPendingVerify;
	}

	public void setHasPendingVerify(boolean hasPendingVerify) {
		mHasPendingVerify = hasPendingVerify;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Purchase && mToken.equals(((Purchase) o).mToken);
	}

	@Override
	public int hashCode() {
		return mToken.hashCode();
	}
}
