/*
 * The device's file observers (host code, not packed into the app; a Robolectric shadow named in
 * src/test/resources/robolectric.properties). Robolectric's own shadow keeps an observer's watch service open after
 * stopWatching, while a device frees it then: this one closes it, so that a long run of downloads doesn't use up the
 * machine's inotify instances.
 */
package standin;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.WatchService;

@Implements(FileObserver.class)
public class FileObserverHost extends ShadowFileObserver {

    @Implementation
    @Override
    protected void stopWatching() {
        super.stopWatching();
        try {
            ((WatchService) ReflectionHelpers.getField(this, "watchService")).close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
