/*
 * Each test binds StandInBillingService as the store with putStoreInPlace, registers products and
 * creates IabManager with startManager. startManager expects only a setup success. A purchase is
 * paid on the store, launched through the manager, then completed by finishPurchaseFlow, which
 * runs the purchase screen and passes its result back. Recorder keeps the callback names in
 * arrival order and await polls for one. Because the server refuses every check, a paid purchase
 * ends in onPurchaseFailed.
 */
package com.meldalia.android.iabilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.meldalia.android.R;
import com.meldalia.android.StandInServerProcess;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.standin.billing.StandInBillingService;

import io.paperdb.Paper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** IabManager as the screens create it, with the stand-in billing service bound. */
@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {

	private Application app;
	private Activity activity;
	private Recorder recorder;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServerProcess.ensureStarted(); // it refuses every purchase check
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Paper.init(app); // as the app's start does
		// A plain activity, only created, that receives the intent sender requests of the purchase
		// flows.
		activity = Robolectric.buildActivity(Activity.class).create().get();
		recorder = new Recorder();
	}

	@Test
	public void paidCatalogGoesPendingThenFailsServerVerification() throws Exception {
		StandInBillingService store = putStoreInPlace();
		// Arguments are sku, title, description, price and currency, in the order the inventory
		// test asserts.
		store.registerProduct("50", "Private offers", "Offers for anna", "2.49", "EUR");
		IabManager manager = startManager();

		// Paying before the launch makes the purchase screen return a paid result.
		store.pay("50");
		manager.launchPurchaseFlow(activity, "50");
		finishPurchaseFlow(manager);

		await("onPurchaseFailed");
		// The pending step comes first because a paid purchase goes to server verification, which
		// is then refused.
		assertEquals(Arrays.asList("onIabSetupSuccessful", "onPurchaseVerificationPending", "onPurchaseFailed"), recorder.events);
		assertEquals("50", recorder.purchase.getSku());
		assertTrue(recorder.purchase.hasPendingVerify());
		// Once the failure is reported, no verification is still running for the purchase.
		assertFalse(manager.hasVerificationRunning(recorder.purchase));
	}

	@Test
	public void setupFailsWithNoStoreBound() {
		// No bind mapping is registered, so setup fails; idling runs the callback.
		new IabManager(activity, recorder);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("onIabSetupFailed"), recorder.events);
	}

	@Test
	public void inventoryHasOnlyRegisteredDetailsAndNoPurchase() throws Exception {
		StandInBillingService store = putStoreInPlace();
		store.registerProduct("20", "Spring", "Spring catalog", "1.99", "EUR");
		store.registerProduct("30", "Summer", "Summer catalog", "2.49", "USD");
		IabManager manager = startManager();

		// Subscription skus come from the resource array; a sku without registered details is
		// absent even when requested.
		manager.loadInventory(catalogs("20", "30"), subscriptions());
		await("onInventoryLoaded");

		SkuDetails summer = recorder.inventory.getSkuDetails("30");
		assertEquals(Arrays.asList("30", "Summer", "Summer catalog", "2.49", "USD"), Arrays.asList(summer.getSku(),
				summer.getTitle(), summer.getDescription(), summer.getPrice(), summer.getPriceCurrencyCode()));
		assertTrue(recorder.inventory.hasDetails("20"));
		assertFalse(recorder.inventory.hasDetails("subscription_monthly"));
		// Nothing was paid, so the inventory holds no purchase.
		assertFalse(recorder.inventory.getAllPurchases().iterator().hasNext());
	}

	@Test
	public void unpaidPurchaseFlowFails() throws Exception {
		StandInBillingService store = putStoreInPlace();
		store.registerProduct("20", "Spring", "Spring catalog", "1.99", "EUR");
		IabManager manager = startManager();

		manager.launchPurchaseFlow(activity, "20");
		finishPurchaseFlow(manager);

		// No pending step since nothing was paid; onPurchaseFailed receives null here.
		assertEquals(Arrays.asList("onIabSetupSuccessful", "onPurchaseFailed"), recorder.events);
		assertNull(recorder.purchase);
	}

	@Test
	public void ownedCatalogGivesItemAlreadyOwnedAndStaysUnverified() throws Exception {
		StandInBillingService store = putStoreInPlace();
		store.registerProduct("20", "Spring", "Spring catalog", "1.99", "EUR");
		IabManager manager = startManager();
		store.pay("20");
		manager.launchPurchaseFlow(activity, "20");
		finishPurchaseFlow(manager);
		await("onPurchaseFailed");

		// Checked without await or idle, so onItemAlreadyOwned must arrive during this call.
		manager.launchPurchaseFlow(activity, "20");
		assertTrue(recorder.events.contains("onItemAlreadyOwned"));

		manager.loadInventory(catalogs("20"), subscriptions());
		await("onInventoryLoaded");
		Purchase owned = recorder.inventory.getPurchase("20");
		assertTrue(owned.hasPendingVerify());
		// Only the catalog is owned, so no subscription sku counts as a purchase.
		assertFalse(recorder.inventory.hasPurchase(subscriptions().toArray(new String[0])));
	}

	@Test
	public void paidSubscriptionIsOwnedAsSubscriptionButUnverified() throws Exception {
		StandInBillingService store = putStoreInPlace();
		store.registerProduct("subscription_yearly", "Yearly", "All catalogs for a year", "19.99", "EUR");
		IabManager manager = startManager();
		store.pay("subscription_yearly");

		manager.launchSubscriptionPurchaseFlow(activity, "subscription_yearly");
		finishPurchaseFlow(manager);
		await("onPurchaseFailed");
		assertTrue(recorder.events.contains("onPurchaseVerificationPending"));

		// Only catalog 20 is passed, yet the paid subscription appears among the purchases.
		manager.loadInventory(catalogs("20"), subscriptions());
		await("onInventoryLoaded");
		assertTrue(recorder.inventory.hasPurchase(activity.getResources().getStringArray(R.array.iab_subscriptions_skus)));
		assertTrue(recorder.inventory.getPurchase("subscription_yearly").hasPendingVerify());
		assertTrue(recorder.inventory.hasDetails("subscription_yearly"));
	}

	/** The host's part: the stand-in answers the app's bind intent for the store's service. */
	private StandInBillingService putStoreInPlace() {
		// setupService creates and starts the service, so onBind can return its binder.
		StandInBillingService store = Robolectric.setupService(StandInBillingService.class);
		// Robolectric answers a bindService for this action and package with the given component
		// and binder, which is how the manager reaches the store.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName(app, StandInBillingService.class), store.onBind(null));
		return store;
	}

	private IabManager startManager() {
		IabManager manager = new IabManager(activity, recorder);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onIabSetupSuccessful"), recorder.events);
		return manager;
	}

	/**
	 * Runs the purchase screen the flow started and hands its result to the manager, as the
	 * activity's onActivityResult would.
	 */
	private void finishPurchaseFlow(IabManager manager) {
		// The last request is the one the flow just launched; its pending intent holds the
		// purchase screen's intent.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent purchaseIntent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		Activity screen = Robolectric.buildActivity(StandInBillingService.PurchaseActivity.class, purchaseIntent).create().get();
		// The purchase screen finishes inside create, so its result is set by now.
		assertTrue(screen.isFinishing());
		// true means the manager recognised the request code.
		assertTrue(manager.handleActivityResult(request.requestCode, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent()));
	}

	private void await(String event) throws InterruptedException {
		// Up to 1000 × 10 ms, about 10 s; idling each round runs callbacks posted to the main
		// thread.
		for (int i = 0; i < 1000 && !recorder.events.contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The message lists the events received so far.
		assertTrue(recorder.events + " lacks " + event, recorder.events.contains(event));
	}

	/**
	 * Only the catalog code is set; the manager asks for nothing else here.
	 */
	private static List<CatalogPlaceholder> catalogs(String... codes) {
		List<CatalogPlaceholder> list = new ArrayList<CatalogPlaceholder>();
		for (String code : codes) {
			CatalogPlaceholder cp = new CatalogPlaceholder();
			cp.setCatalogCode(code);
			list.add(cp);
		}
		return list;
	}

	private List<String> subscriptions() {
		return Arrays.asList(activity.getResources().getStringArray(R.array.iab_subscriptions_skus));
	}

	private static class Recorder implements IabManager.IabManagerCallback {
		/**
		 * Callbacks may come from other threads while await reads, hence the copy-on-write list
		 * and the volatile fields.
		 */
		final List<String> events = new java.util.concurrent.CopyOnWriteArrayList<String>();
		volatile Inventory inventory;
		volatile Purchase purchase;

		public void onPurchaseVerificationPending(Purchase p) { events.add("onPurchaseVerificationPending"); }
		public void onPurchaseFailed(Purchase p) { purchase = p; events.add("onPurchaseFailed"); }
		public void onPurchaseSuccess(Purchase p) { events.add("onPurchaseSuccess"); }
		public void onIabSetupFailed() { events.add("onIabSetupFailed"); }
		public void onIabSetupSuccessful() { events.add("onIabSetupSuccessful"); }
		public void onInventoryLoadFailed() { events.add("onInventoryLoadFailed"); }
		public void onInventoryLoaded(Inventory i) { inventory = i; events.add("onInventoryLoaded"); }
		public void onItemAlreadyOwned() { events.add("onItemAlreadyOwned"); }
	}
}
