/*
 * Sets up what the host system would provide and launches MainActivity through Robolectric. It
 * leaves the billing service object in a static field for tests to inspect. Other tests call
 * launch and read billing after it, and use the returned controller to drive or end the lifecycle.
 */
package jp.ne.obbelor.googleplay_heaven;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part and launches the app (mvn -B test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Replaced on each launch, so it must be read after launch.
     */
    public static InAppBillingServiceStandIn billing;

    /** Registers the store's billing service, then launches MainActivity as the host does. */
    public static ActivityController<MainActivity> launch() {
        Application application = RuntimeEnvironment.getApplication();
        billing = new InAppBillingServiceStandIn(application);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // Makes the package manager resolve the billing bind intent to the store's package, so the
        // app finds the service.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
        // Hands the billing object to bindService calls for that component.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), billing);
        // Runs the lifecycle through create, start, resume, visible and window focus.
        return Robolectric.buildActivity(MainActivity.class).create().start().resume().visible()
                .windowFocusChanged(true);
    }

    @Test
    public void start() {
        // Sends Robolectric's log output to standard output so the launch can be followed.
        ShadowLog.stream = System.out;
        MainActivity activity = launch().get();
        System.out.println("started " + activity.getComponentName().flattenToShortString()
                + ", content " + activity.findViewById(android.R.id.content));
    }
}
