package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.services.DownloadIntentService;
import com.meldalia.standin.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** Opens the catalogs screen as the splash does and runs what it starts. */
final class Screens {

    private Screens() {
    }

    /** Forgets the catalog versions that an earlier test left in the process-wide database. */
    static void forgetVersions() {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .delete("VersionControl", null, null);
    }

    /** Starts MeldaliaActivity and opens the screen it starts, which must be of this class. */
    static <T extends Activity> T open(Class<T> screen) {
        Activity meldalia = Robolectric.buildActivity(MeldaliaActivity.class).setup().get();
        Intent next = shadowOf(meldalia).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The download of this catalog that the screen started, or null. */
    static Intent downloadStarted(String code) {
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (code.equals(started.getStringExtra("catalogCode"))) {
                return started;
            }
        }
        return null;
    }

    /** Runs the download service that the screen started for this catalog. */
    static void runDownload(String code) {
        waitFor("the download of " + code, () -> downloadStarted(code) != null);
        Robolectric.buildIntentService(DownloadIntentService.class, downloadStarted(code)).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Downloads a catalog as the service does, before a screen is opened. */
    static void downloaded(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadIntentService.class)
                .putExtra("catalogCode", code)
                .putExtra("catalogUrl", "https://studio.catalogs.example/s1/catalogs/" + code + "/catalog.xml")
                .putExtra("progress", 0)
                .putExtra("result_receiver_in", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data) {
                    }
                });
        Robolectric.buildIntentService(DownloadIntentService.class, intent).create().handleIntent().destroy();
    }

    /** The store stand-in, bound for the app's billing service, selling these SKUs. */
    static StandInBillingService store(String... skus) {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService store = Robolectric.setupService(StandInBillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName(app, StandInBillingService.class), store.onBind(null));
        for (String sku : skus) {
            store.registerProduct(sku, "Title " + sku, "Description " + sku, "2.49", "EUR");
        }
        return store;
    }

    /** Runs the store's purchase screen that the screen's flow started; it is finished, with its result. */
    static Activity purchaseScreen(Activity screen) {
        ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        Intent purchase = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        return Robolectric.buildActivity(StandInBillingService.PurchaseActivity.class, purchase).create().get();
    }

    static int purchaseRequestCode(Activity screen) {
        return shadowOf(screen).getLastIntentSenderRequest().requestCode;
    }
}
