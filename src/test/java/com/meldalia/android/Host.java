package com.meldalia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.meldalia.standin.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The device's part, for the tests and the start (Robolectric is the host): it puts the store
 * stand-in in place of the Play Store, runs the services the app starts, grants what the app asks
 * for as a user taps Allow, and opens the activities the app starts.
 */
public final class Host {

    private Host() {
    }

    /** The store stand-in (stubs/billing), unpaid, bound for the app's billing intent. */
    public static void putStoreInPlace() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService store = Robolectric.setupService(StandInBillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName(app, StandInBillingService.class), store.onBind(null));
    }

    /** Starts the launcher as a device does; returns the splash. */
    public static Activity launch() throws Exception {
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        grantRequestedPermissions(splash);
        return splash;
    }

    /** Runs each of the app's services that was started, with its intent (the Firebase stand-in's events too). */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null && !app.getPackageName().equals(intent.getPackage())) {
                continue; // another package's, as the store's bind intent
            }
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Allows what the activity last asked for, as a user would. */
    public static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // the platform's permission dialog, answered here
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** Opens each activity the app started, in turn; returns the last one, the screen the user sees. */
    @SuppressWarnings("unchecked")
    public static Activity openStartedActivities(Activity current) throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                    intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return current;
    }
}
