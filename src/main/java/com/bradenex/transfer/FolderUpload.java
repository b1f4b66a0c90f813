package com.bradenex.transfer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Unggah folder secara native: isi folder dikirim per potongan ke server, lalu disegel jadi satu tautan. */
public class FolderUpload {
    private static final String BASE_URL = "https://share.example";
    private static final int CHUNK_SIZE = 8 * 1024 * 1024;
    private static final int MAX_FILES = 10_000;
    private static final long MAX_TOTAL_BYTES = 100L * 1024 * 1024 * 1024;

    private final Activity activity;
    private final WebView web;
    private volatile boolean running;
    private volatile boolean cancelled;

    public FolderUpload(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    public void start(Uri treeUri) {
        if (running) { post("onNativeDone", fail("Masih ada unggahan folder.")); return; }
        try {
            activity.getContentResolver().takePersistableUriPermission(
                    treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        cancelled = false;
        running = true;
        new Thread(() -> {
            try { run(treeUri); }
            catch (Exception e) {
                String msg = e.getMessage();
                post("onNativeDone", fail(msg == null || msg.isEmpty() ? "Folder gagal diunggah." : msg));
            }
            finally { running = false; }
        }, "xfer-folder").start();
    }

    private void run(Uri treeUri) throws Exception {
        DocumentFile root = DocumentFile.fromTreeUri(activity, treeUri);
        if (root == null || !root.canRead()) throw new Exception("Folder tidak bisa dibuka.");
        String name = root.getName();
        if (name == null || name.isEmpty()) name = "folder";

        List<Item> items = new ArrayList<>();
        walk(root, name, items, new HashSet<>());
        if (items.isEmpty()) throw new Exception("Folder kosong.");
        if (items.size() > MAX_FILES) throw new Exception("Terlalu banyak file dalam satu transfer.");
        long total = 0;
        for (Item it : items) { total += it.size; if (total > MAX_TOTAL_BYTES) throw new Exception("Satu transfer paling besar 100 GB."); }

        String cookie = CookieManager.getInstance().getCookie(BASE_URL);
        if (cookie == null || !cookie.contains("xfer=")) throw new Exception("Masuk dulu dengan akun accounts.example.");

        JSONArray manifest = new JSONArray();
        for (Item it : items) {
            JSONObject o = new JSONObject();
            o.put("path", it.path);
            o.put("size", it.size);
            manifest.put(o);
        }
        JSONObject boxBody = new JSONObject();
        boxBody.put("files", manifest);
        boxBody.put("name", name);
        JSONObject box = exchange("POST", "/api/box", cookie,
                boxBody.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", null, -1);
        if (box.optInt("status") != 200 || !box.has("id")) {
            throw new Exception(box.optString("error", "Tidak bisa mulai unggah."));
        }
        String id = box.getString("id");

        long done = 0;
        try {
            for (Item it : items) {
                long off = 0;
                while (off < it.size) {
                    if (cancelled) throw new Exception("Unggah dibatalkan.");
                    int len = (int) Math.min(CHUNK_SIZE, it.size - off);
                    byte[] data = readAt(it.uri, off, len);
                    JSONObject r = putChunk(id, cookie, it.path, off, data);
                    long got = r.optLong("got", -1);
                    if (got <= off) throw new Exception("Unggah tidak maju.");
                    done += got - off;
                    off = got;
                    JSONObject p = new JSONObject();
                    p.put("got", done);
                    p.put("total", total);
                    p.put("name", it.path);
                    post("onNativeProgress", p);
                }
            }
            if (cancelled) throw new Exception("Unggah dibatalkan.");
            JSONObject seal = exchange("POST", "/api/box/" + id + "/seal", cookie, new byte[0], "application/json", null, -1);
            if (seal.optInt("status") != 200 || !seal.has("transfer")) {
                throw new Exception(seal.optString("error", "Tautan belum dibuat."));
            }
            JSONObject tr = seal.getJSONObject("transfer");
            JSONObject ok = new JSONObject();
            ok.put("ok", true);
            ok.put("url", tr.optString("url"));
            ok.put("expires", tr.optLong("expires"));
            post("onNativeDone", ok);
        } catch (Exception e) {
            try { exchange("DELETE", "/api/box/" + id, cookie, null, null, null, -1); } catch (Exception ignored) {}
            throw e;
        }
    }

    private JSONObject putChunk(String id, String cookie, String path, long off, byte[] data) throws Exception {
        Exception last = null;
        for (int i = 0; i < 3; i++) {
            try {
                JSONObject r = exchange("PUT", "/api/box/" + id + "/chunk", cookie, data,
                        "application/octet-stream", path, off);
                if (r.optBoolean("ok") && r.optInt("status") == 200) return r;
                last = new Exception(r.optString("error", "Potongan file gagal."));
            } catch (Exception e) {
                last = e;
            }
        }
        throw last == null ? new Exception("Potongan file gagal.") : last;
    }

    /** entri tanpa nama dilewati; nama file harus valid dan unik */
    private void walk(DocumentFile node, String path, List<Item> items, Set<String> seen) throws Exception {
        if (node.isDirectory()) {
            DocumentFile[] kids = node.listFiles();
            if (kids == null) return;
            for (DocumentFile kid : kids) {
                String n = kid.getName();
                if (n == null || n.isEmpty()) continue; // tanpa nama — lewati
                walk(kid, path.isEmpty() ? n : path + "/" + n, items, seen);
            }
        } else if (node.isFile()) {
            String p = sanitize(path);
            if (p == null) throw new Exception("Nama file tidak valid.");
            if (!seen.add(p)) throw new Exception("Ada dua file dengan nama yang sama.");
            long size = node.length();
            if (size < 0) throw new Exception("Ukuran file tidak diketahui.");
            items.add(new Item(p, size, node.getUri()));
            if (items.size() > MAX_FILES) throw new Exception("Terlalu banyak file dalam satu transfer.");
        }
    }

    private byte[] readAt(Uri uri, long off, int len) throws Exception {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("File tidak bisa dibaca.");
        try {
            byte[] buf = new byte[1 << 20];
            long skip = off;
            while (skip > 0) {
                long s = in.skip(skip);
                if (s > 0) { skip -= s; continue; }
                int r = in.read(buf, 0, (int) Math.min(buf.length, skip));
                if (r < 0) throw new Exception("File terputus.");
                skip -= r;
            }
            byte[] out = new byte[len];
            int got = 0;
            while (got < len) {
                int r = in.read(out, got, len - got);
                if (r < 0) throw new Exception("File terputus.");
                got += r;
            }
            return out;
        } finally { in.close(); }
    }

    private JSONObject exchange(String method, String path, String cookie, byte[] body,
            String ctype, String xpath, long off) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        c.setConnectTimeout(20_000);
        c.setReadTimeout(180_000);
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("Accept", "application/json");
        if (xpath != null) c.setRequestProperty("X-Path", encodePath(xpath));
        if ("PUT".equals(method)) c.setRequestProperty("X-Offset", Long.toString(off));
        if (body != null) {
            c.setDoOutput(true);
            if (ctype != null) c.setRequestProperty("Content-Type", ctype);
            c.setFixedLengthStreamingMode(body.length); // kirim langsung tanpa di-buffer
            OutputStream os = c.getOutputStream();
            try { os.write(body); } finally { os.close(); }
        }
        int code = c.getResponseCode();
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = readAll(is);
        c.disconnect();
        JSONObject out = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        out.put("status", code);
        return out;
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) >= 0) bao.write(b, 0, n);
            return bao.toString("UTF-8");
        } finally { is.close(); }
    }

    private static String encodePath(String p) throws Exception {
        return URLEncoder.encode(p, "UTF-8").replace("+", "%20");
    }

    private static final class Item {
        final String path; final long size; final Uri uri;
        Item(String path, long size, Uri uri) { this.path = path; this.size = size; this.uri = uri; }
    }

    /** normalisasi path relatif (maks. 400 karakter); null jika tidak aman atau memakai nama terlarang */
    private static String sanitize(String p) {
        if (p == null) return null;
        p = p.replace('\\', '/').trim();
        if (p.isEmpty() || p.startsWith("/") || p.length() > 400) return null;
        String[] segs = p.split("/");
        StringBuilder out = new StringBuilder();
        for (String s : segs) {
            if (s.isEmpty() || ".".equals(s) || "..".equals(s) || s.indexOf(':') >= 0 || s.indexOf('\u0000') >= 0) return null;
            int dot = s.indexOf('.');
            String base = (dot < 0 ? s : s.substring(0, dot)).toLowerCase(Locale.ROOT);
            if (isReserved(base)) return null;
            if (out.length() > 0) out.append('/');
            out.append(s);
        }
        return out.toString();
    }

    private static boolean isReserved(String b) {
        switch (b) {
            case "con": case "prn": case "aux": case "nul":
            case "com1": case "com2": case "com3": case "com4": case "com5":
            case "com6": case "com7": case "com8": case "com9":
            case "lpt1": case "lpt2": case "lpt3": case "lpt4": case "lpt5":
            case "lpt6": case "lpt7": case "lpt8": case "lpt9":
                return true;
            default: return false;
        }
    }

    private void post(String fn, JSONObject v) {
        final String js = "window." + fn + " && window." + fn + "(" + v.toString() + ")";
        activity.runOnUiThread(() -> { if (web != null) web.evaluateJavascript(js, null); });
    }

    private static JSONObject fail(String msg) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false); o.put("error", msg); } catch (Exception ignored) {}
        return o;
    }

    public void cancel() { cancelled = true; }
    public boolean running() { return running; }
}
