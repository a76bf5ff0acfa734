package com.quaratec.bioguide;

import android.content.Context;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric's package manager cannot register a package monitor, which the taxon screen's Share item
 * (ShareActionProvider, its ActivityChooserModel) does; here it registers nothing.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, Looper thread, boolean externalStorage) {
    }
}
