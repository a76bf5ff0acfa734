/*
 * The system's package monitors (host code, not packed into the app; a Robolectric shadow named in
 * src/test/resources/robolectric.properties). Robolectric's package manager cannot register a package monitor, which
 * the taxon screen's Share item (ShareActionProvider, its ActivityChooserModel) does; here it registers nothing.
 */
package standin;

import android.content.Context;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class PackageMonitorHost {
    @Implementation
    protected void register(Context context, Looper thread, boolean externalStorage) {
    }
}
