/*
 * Parses one product's JSON once, in the constructor, into final fields that the getters return
 * unchanged.
 */
package com.meldalia.android.iabilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store's DETAILS_LIST gives them, one JSON object per product.
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;
	private final String mPriceCurrencyCode;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// productId is the only required key: without it getString throws JSONException and no
		// object is made, while missing title, description or price keys read as empty strings
		// through optString.
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
}
