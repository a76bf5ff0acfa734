/*
 * The app's process under Robolectric, for every test and the start (host code, not packed into the app; set as
 * the application in src/test/resources/robolectric.properties). Robolectric keeps the classes' statics from test
 * to test, while a device starts a new process: before the providers of each test's application start, the app's
 * process-wide database helper and its info cache are dropped, so no test works on another test's databases, and
 * background tasks get a queue of their own, so none waits behind a task that an earlier test left running.
 */
package standin;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.quaratec.bioguide.database.BioGuideDbHelper;
import com.quaratec.bioguide.database.BioGuideInfo;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;

public class HostApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        BioGuideDbHelper previous = ReflectionHelpers.getStaticField(BioGuideDbHelper.class, "sInstance");
        if (previous != null) {
            previous.close();
        }
        ReflectionHelpers.setStaticField(BioGuideDbHelper.class, "sInstance", null);
        BioGuideInfo.clearCache();
        AsyncTask.setDefaultExecutor(Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        }));
    }
}
