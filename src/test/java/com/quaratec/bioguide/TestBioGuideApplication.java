package com.quaratec.bioguide;

import android.app.Application;
import android.content.Context;

import com.quaratec.bioguide.database.BioGuideDbHelper;
import com.quaratec.bioguide.database.BioGuideInfo;

import java.lang.reflect.Field;

/**
 * The application of every test (robolectric.properties). Robolectric keeps static state from test to
 * test, so each test starts here as a fresh install: no database helper of an earlier test's
 * application, no cached info.
 */
public class TestBioGuideApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            Field instance = BioGuideDbHelper.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                ((BioGuideDbHelper) instance.get(null)).close();
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BioGuideInfo.clearCache();
    }
}
