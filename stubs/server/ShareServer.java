/*
 * Stand-in for the share.example server's upload API, not part of the app: a small working
 * replacement written from FolderUpload's calls. HTTPS on 127.0.0.1:443 with the key that the
 * build makes (system property share.keystore); the test JVM maps share.example to 127.0.0.1
 * (stubs/hosts) and trusts only that key. Each box's files land on disk under dir/<box id>/.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareServer {
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)xfer=([^;]+)");
    private static final long KEEP_SECONDS = 7 * 24 * 3600;

    private final File dir;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** box id -> its manifest: path -> announced size */
    private final Map<String, Map<String, Long>> boxes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    public ShareServer(File dir) {
        this.dir = dir;
    }

    public void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("share.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/box", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs a user in as accounts.example would: the token is the value of the xfer= cookie. */
    public String signIn() {
        String token = Long.toHexString(random.nextLong());
        sessions.add(token);
        return token;
    }

    /** The folder that holds a box's files. */
    public File box(String id) {
        return new File(dir, id);
    }

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            out = answer(x);
        } catch (Refused r) {
            code = r.code;
            out = new JSONObject(Map.of("error", r.getMessage()));
        } catch (Exception e) {
            code = 400;
            out = new JSONObject(Map.of("error", "Bad request: " + e.getMessage()));
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private JSONObject answer(HttpExchange x) throws Exception {
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        Matcher session = SESSION.matcher(cookie == null ? "" : cookie);
        if (!session.find() || !sessions.contains(session.group(1))) {
            throw new Refused(403, "Session expired: sign in again.");
        }
        // /api/box, /api/box/{id}, /api/box/{id}/{action}
        String[] parts = x.getRequestURI().getPath().split("/");
        String method = x.getRequestMethod();
        if (parts.length == 3 && method.equals("POST")) {
            return create(new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String id = parts.length > 3 ? parts[3] : "";
        Map<String, Long> files = boxes.get(id);
        if (files == null) throw new Refused(404, "No such box.");
        String action = parts.length > 4 ? parts[4] : "";
        if (action.isEmpty() && method.equals("DELETE")) {
            boxes.remove(id);
            delete(box(id));
            return new JSONObject(Map.of("ok", true));
        }
        if (action.equals("chunk") && method.equals("PUT")) return chunk(x, id, files);
        if (action.equals("seal") && method.equals("POST")) return seal(id, files);
        throw new Refused(405, "Not supported.");
    }

    private JSONObject create(JSONObject body) throws Exception {
        String id = Long.toHexString(random.nextLong());
        JSONArray list = body.getJSONArray("files");
        Map<String, Long> files = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            File file = file(id, f.getString("path"));
            file.getParentFile().mkdirs();
            file.createNewFile();
            files.put(f.getString("path"), f.getLong("size"));
        }
        boxes.put(id, files);
        return new JSONObject(Map.of("id", id));
    }

    private JSONObject chunk(HttpExchange x, String id, Map<String, Long> files) throws Exception {
        String path = URLDecoder.decode(x.getRequestHeaders().getFirst("X-Path"), "UTF-8");
        long offset = Long.parseLong(x.getRequestHeaders().getFirst("X-Offset"));
        Long size = files.get(path);
        if (size == null) throw new Refused(404, "File not in this box: " + path);
        byte[] data = x.getRequestBody().readAllBytes();
        try (RandomAccessFile file = new RandomAccessFile(file(id, path), "rw")) {
            if (offset != file.length()) throw new Refused(409, "Expected offset " + file.length());
            if (offset + data.length > size) throw new Refused(400, "Past the end of " + path);
            file.seek(offset);
            file.write(data);
            return new JSONObject(Map.of("ok", true, "got", file.length()));
        }
    }

    private JSONObject seal(String id, Map<String, Long> files) throws Refused {
        for (Map.Entry<String, Long> f : files.entrySet()) {
            if (file(id, f.getKey()).length() != f.getValue()) throw new Refused(409, "Not whole: " + f.getKey());
        }
        long expires = System.currentTimeMillis() / 1000 + KEEP_SECONDS;
        JSONObject transfer = new JSONObject(Map.of("url", "https://share.example/t/" + id, "expires", expires));
        return new JSONObject(Map.of("transfer", transfer));
    }

    private File file(String id, String path) {
        return new File(box(id), path);
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
