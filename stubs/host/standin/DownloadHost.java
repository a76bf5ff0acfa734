/*
 * The host's system DownloadManager under Robolectric, for the tests and the start (host code, not packed into the
 * app; registered as a shadow in src/test/resources/robolectric.properties). Robolectric's ShadowDownloadManager
 * records requests and downloads nothing; this adds what a device's download manager does: ids start at 1, a row's
 * id and sizes read as int too, remove() removes the requests and then deletes their files, and serve() does the
 * downloading: it fetches each pending request's URI (through the stand-in server) into its destination, marks it
 * successful and broadcasts ACTION_DOWNLOAD_COMPLETE. progress() starts them: a first byte written, the request running.
 */
package standin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@Implements(DownloadManager.class)
public class DownloadHost extends ShadowDownloadManager {

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        if (id == 0) {
            super.remove(0);
            id = super.enqueue(request);
        }
        return id;
    }

    @Implementation
    protected int remove(long... ids) {
        List<File> files = new ArrayList<>();
        for (long id : ids) {
            if (getRequest(id) != null) files.add(new File(request(getRequest(id)).getDestination().getPath()));
        }
        int removed = super.remove(ids); // the requests first, then their files, as a device's provider does
        for (File file : files) {
            file.delete();
        }
        return removed;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                int value = super.getInt(column);
                return value != 0 ? value : (int) super.getLong(column);
            }
        };
    }

    /** Downloads every pending request; returns how many. */
    public static int serve(Context context) throws IOException {
        int served = 0;
        for (ShadowRequest request : pending(context)) {
            File destination = new File(request.getDestination().getPath());
            File part = new File(destination.getParentFile().getParentFile(), destination.getName() + ".part");
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            boolean ok = connection.getResponseCode() == 200;
            if (ok) {
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // moved in whole, as the download manager renames a finished download
                Files.move(part.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            connection.disconnect();
            request.setTotalSize(ok ? destination.length() : -1);
            request.setBytesSoFar(ok ? destination.length() : 0);
            request.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
            served++;
        }
        return served;
    }

    /** Starts every pending request: writes its first byte, so the app's file observer sees it running. */
    public static void progress(Context context) throws IOException {
        for (ShadowRequest request : pending(context)) {
            request.setStatus(DownloadManager.STATUS_RUNNING);
            request.setBytesSoFar(1);
            try (FileOutputStream out = new FileOutputStream(request.getDestination().getPath())) {
                out.write(0);
            }
        }
    }

    private static List<ShadowRequest> pending(Context context) {
        List<ShadowRequest> result = new ArrayList<>();
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        DownloadHost host = Shadow.extract(manager);
        Cursor rows = manager.query(new DownloadManager.Query());
        for (boolean row = rows.moveToFirst(); row; row = rows.moveToNext()) {
            ShadowRequest request = request(host.getRequest(rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID))));
            if (request.getStatus() != DownloadManager.STATUS_SUCCESSFUL && request.getStatus() != DownloadManager.STATUS_FAILED)
                result.add(request);
        }
        rows.close();
        return result;
    }

    private static ShadowRequest request(DownloadManager.Request request) {
        return Shadow.extract(request);
    }
}
