/*
 * The app's process under Robolectric, for every test and the start (host code, not packed into the app; set as
 * the application in src/test/resources/robolectric.properties). Robolectric keeps the classes' statics and the main
 * looper from test to test, while a device starts a new process: before the providers of each test's application
 * start, the app's process-wide database helper and its info cache are dropped, so no test works on another test's
 * databases, no network is set up (Host.setUp gives one), and background tasks get a queue of their own; when the
 * test ends, its background tasks finish and deliver their results before the next test begins. The app is a fresh
 * install: its package's first install and last update times are now (a test may set them otherwise).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.quaratec.bioguide.database.BioGuideDbHelper;
import com.quaratec.bioguide.database.BioGuideInfo;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HostApplication extends Application {

    private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "AsyncTask");
                thread.setDaemon(true);
                return thread;
            });

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        BioGuideDbHelper previous = ReflectionHelpers.getStaticField(BioGuideDbHelper.class, "sInstance");
        if (previous != null) {
            previous.close();
        }
        ReflectionHelpers.setStaticField(BioGuideDbHelper.class, "sInstance", null);
        BioGuideInfo.clearCache();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        AsyncTask.setDefaultExecutor(tasks);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo app = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        app.firstInstallTime = app.lastUpdateTime = System.currentTimeMillis();
    }

    /** Whether no background task runs or waits and the main looper has nothing due. */
    public boolean idle() {
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() + tasks.getQueue().size() + loaders.getActiveCount() == 0
                && shadowOf(getMainLooper()).isIdle();
    }

    @Override
    public void onTerminate() {
        // settled: idle at three checks in a row, so a task just handed to a thread is not missed
        for (int i = 0, settled = 0; i < 200 && settled < 3; i++, settled = idle() ? settled + 1 : 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
            shadowOf(getMainLooper()).idle();
        }
        super.onTerminate();
    }
}
