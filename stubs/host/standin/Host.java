/*
 * The host's part under Robolectric, for the tests and the start (host code, not packed into the app): what a
 * device with network, storage and the store app gives the app (a new process per test: HostApplication).
 * setUp() starts the stand-in server (once per JVM; each call resets it; a later test has no network until it calls)
 * and points the JVM's HTTP proxy at it, gives the file system free space, registers the billing stand-in as
 * com.android.vending's billing service (unpaid) and makes DownloadDatasetService bindable.
 * The downloads themselves: DownloadHost.serve. The system's permission dialog: answerPermissionRequest.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.quaratec.bioguide.datasets.DownloadDatasetService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;

public final class Host {
    private static SpeciesServer server;

    private Host() {
    }

    public static SpeciesServer setUp() throws IOException {
        if (server == null) {
            server = new SpeciesServer();
        } else {
            server.reset();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // 4 GiB, 2 GiB free

        Application app = RuntimeEnvironment.getApplication();
        BillingService.paid = false;
        ComponentName billing = new ComponentName("com.android.vending", BillingService.class.getName());
        Intent bind = new Intent(BillingService.BIND).setPackage("com.android.vending");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(billing);
        packageManager.addIntentFilterForService(billing, new IntentFilter(BillingService.BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, billing,
                Robolectric.setupService(BillingService.class).onBind(bind));

        Intent downloads = new Intent(app, DownloadDatasetService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(downloads.getComponent(),
                Robolectric.setupService(DownloadDatasetService.class).onBind(downloads));
        return server;
    }

    /**
     * The system's permission dialog: the user answers the activity's last permission request (allowing grants the
     * permissions to the app), and the activity gets the results.
     */
    public static void answerPermissionRequest(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
