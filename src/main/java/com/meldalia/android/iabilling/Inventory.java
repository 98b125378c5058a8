package com.meldalia.android.iabilling;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the product details that one inventory query found, by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	public void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** True when any of the SKUs is owned. */
	public boolean hasPurchase(String[] skus) {
		for (String sku : skus) {
			if (hasPurchase(sku)) return true;
		}
		return false;
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Collection<Purchase> getAllPurchases() {
		return mPurchaseMap.values();
	}
}
