/*
 * Stand-in for the servers the app talks to, for the tests and the start (host code, not packed into the app):
 * the dataset servers static., datasets. and blobs.speciesdata.example (BioGuideServerHelper, DownloadDatasetService)
 * and the licence server license.verify-service.example (LicenseCodeEditTextPreference), which always answers false.
 * It serves by Host header and path on 127.0.0.1; the app reaches it with its own URLs because the JVM's
 * http.proxyHost/http.proxyPort point here (Host.setUp). The data: stubs/data (the catalogue, the media trees) and
 * the SQLite files that build/android.sh makes from the SQL in stubs/data into target/sample.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SpeciesServer {
    static final File DATA = new File("stubs/data"), BUILT = new File("target/sample");

    private final HttpServer server;
    private String catalogue;
    private long listDate;
    /** Database files served in place of others (path under target/sample without ".db"). */
    private final Map<String, String> replaced = new HashMap<>();
    /** When set, the next single blob breaks off halfway, as when the connection drops (tests). */
    public volatile boolean breakNextBlob;

    public SpeciesServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        reset();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Back to the first catalogue: datasets 1-3 as in stubs/data/bioguide_dataset.json. */
    public synchronized void reset() throws IOException {
        catalogue = new String(Files.readAllBytes(new File(DATA, "bioguide_dataset.json").toPath()), StandardCharsets.UTF_8);
        listDate = 1702000000000L;
        replaced.clear();
        breakNextBlob = false;
    }

    /** Publishes a newer version of dataset 1 (a day later): the blackbird (107) is gone, the song thrush (108) new. */
    public synchronized void publishUpdate() throws JSONException {
        JSONArray datasets = new JSONArray(catalogue);
        JSONObject birds = datasets.getJSONObject(0);
        birds.put("server_date_published", birds.getLong("server_date_published") + 86400000L);
        catalogue = datasets.toString();
        replaced.put("databases/garden_birds", "databases/garden_birds_2");
        listDate = System.currentTimeMillis();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        byte[] body = answer(host, exchange.getRequestURI().getPath());
        if (body != null && breakNextBlob && "blobs.speciesdata.example".equals(host)) {
            breakNextBlob = false;
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped"); // the server closes the connection
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private synchronized byte[] answer(String host, String path) throws IOException {
        if (path.contains("..")) return null;
        switch (String.valueOf(host)) {
            case "static.speciesdata.example":
                if (path.equals("/1/5/bioguide_info.json"))
                    return ("{\"structure_version\": \"6\", \"server_datasets_list_date\": \"" + listDate + "\"}")
                            .getBytes(StandardCharsets.UTF_8);
                if (path.equals("/1/5/bioguide_dataset.zip"))
                    return zip("bioguide_dataset.json", catalogue.getBytes(StandardCharsets.UTF_8));
                return null;
            case "datasets.speciesdata.example":
                // databases/<name>.db.zip, texts/<lang>/<name>.db.zip: a zip of one SQLite file; blobs/<name>.zip: a tree
                if (path.startsWith("/1/5/blobs/") && path.endsWith(".zip")) {
                    File dir = new File(DATA, path.substring(5, path.length() - 4));
                    return dir.isDirectory() ? zipTree(dir.toPath()) : null;
                }
                if (path.startsWith("/1/5/") && path.endsWith(".db.zip")) {
                    String name = path.substring(5, path.length() - 7);
                    File db = new File(BUILT, replaced.getOrDefault(name, name) + ".db");
                    return db.isFile() ? zip(db.getName(), Files.readAllBytes(db.toPath())) : null;
                }
                return null;
            case "blobs.speciesdata.example":
                // single files: /1/5/used_blobs/thumbnails/<f>, /1/used_blobs/<dir>/<f>, from any media tree
                int at = path.indexOf("/used_blobs/");
                if (at < 0) return null;
                String relative = URLDecoder.decode(path.substring(at + 12), "UTF-8");
                for (File tree : new File(DATA, "blobs").listFiles()) {
                    File file = new File(tree, relative);
                    if (file.isFile()) return Files.readAllBytes(file.toPath());
                }
                return null;
            case "license.verify-service.example":
                return "false\n".getBytes(StandardCharsets.UTF_8);
            default:
                return null;
        }
    }

    private static byte[] zip(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    private static byte[] zipTree(Path root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }
}
