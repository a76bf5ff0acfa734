/*
 * The app's process under Robolectric, for every test and the start (host code, not packed into the app; set as
 * the application in src/test/resources/robolectric.properties). Robolectric keeps the classes' statics from test
 * to test, while a device starts a new process: before each test the app's process-wide database helper and its
 * info cache are dropped, so no test works on another test's databases.
 */
package standin;

import android.app.Application;

import com.quaratec.bioguide.database.BioGuideDbHelper;
import com.quaratec.bioguide.database.BioGuideInfo;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

public class HostApplication extends Application implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        ReflectionHelpers.setStaticField(BioGuideDbHelper.class, "sInstance", null);
        BioGuideInfo.clearCache();
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
