/*
 * Runs the app's folder upload end to end under Robolectric. Each test starts the local
 * ShareServer over a temporary folder, signs in by setting the xfer cookie for share.example, and
 * launches the app's activity. It then plays the page's XdataFolder calls and the system folder
 * picker through Launcher, and reads the window.onNativeDone result that the app hands back. Each
 * test checks either the stored bytes or the error text that result carries.
 */
package com.bradenex.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import launcher.Launcher;
import server.ShareServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderUploadTest {
    /**
     * Holds both the server's storage and every source folder, and is removed after each test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private ShareServer share;
    private File stored;
    private Activity app;
    private WebView web;
    /**
     * Collects every page call that done() sees, in order, so window.onNativeDone is always the
     * last entry.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void start() throws Exception {
        stored = temp.newFolder("stored");
        share = new ShareServer(stored);
        share.start();
        // The token comes from the server, so its session check passes; a made-up value is refused
        // with 403.
        signIn("xfer=" + share.signIn());
        open();
    }

    /**
     * Replaces app and web with a freshly started activity, so each refusal case below runs on its
     * own activity and WebView.
     */
    private void open() throws Exception {
        app = Launcher.start().get();
        web = Launcher.webView(app);
    }

    @After
    public void stop() {
        share.stop();
    }

    @Test
    public void folderArrivesByteForByteAndThePageGetsTheLink() throws Exception {
        File folder = temp.newFolder("photos");
        // 8 MiB plus 100 bytes, which is 8,388,708 bytes; seed 1 makes the content the same on
        // every run.
        byte[] big = new byte[8 * 1024 * 1024 + 100];
        new Random(1).nextBytes(big);
        write(folder, "trip/big.bin", big);
        write(folder, "note.txt", "hello".getBytes());

        JSONObject done = upload(folder);
        assertTrue(done.getBoolean("ok"));
        String url = done.getString("url");
        assertTrue(url.startsWith("https://share.example/t/"));
        // The box id is the URL's last segment, and the picked folder's own name is the top folder
        // inside the box.
        File box = new File(share.box(url.substring(url.lastIndexOf('/') + 1)), "photos");
        assertArrayEquals(big, Files.readAllBytes(new File(box, "trip/big.bin").toPath()));
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(box, "note.txt").toPath()));
        // Both files together give 8,388,708 + 5 = 8,388,713 bytes. The entry just before
        // onNativeDone must report all of them as got out of the total.
        String whole = "\"got\":" + (big.length + 5) + ",\"total\":" + (big.length + 5);
        assertTrue(calls.get(calls.size() - 2).contains(whole));
    }

    @Test
    public void refusalsReachThePageWithTheAppsMessage() throws Exception {
        assertEquals("Folder kosong.", error(temp.newFolder("empty")));

        open();
        File reserved = temp.newFolder("reserved");
        // A file name the app rejects, so the refusal comes from the app's own check.
        write(reserved, "con.txt", "x".getBytes());
        assertEquals("Nama file tidak valid.", error(reserved));

        open();
        // Without a session cookie the app answers with its sign-in message.
        CookieManager.getInstance().removeAllCookies(null);
        File folder = temp.newFolder("docs");
        write(folder, "a.txt", "a".getBytes());
        assertEquals("Masuk dulu dengan akun accounts.example.", error(folder));
    }

    @Test
    public void theServersErrorReachesThePage() throws Exception {
        // A token the server never issued makes it answer 403, and the app passes that server
        // message to the page unchanged.
        signIn("xfer=expired");
        File folder = temp.newFolder("docs");
        write(folder, "a.txt", "a".getBytes());
        assertEquals("Session expired: sign in again.", error(folder));
    }

    @Test
    public void cancelStopsTheUploadAndDropsTheBox() throws Exception {
        File folder = temp.newFolder("video");
        write(folder, "clip.bin", new byte[24 * 1024 * 1024]);
        Launcher.page(web, "pick");
        Launcher.pickFolder(app, folder);
        // A second pick while an upload runs must not open another picker, which the next line
        // checks.
        Launcher.page(web, "pick");
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        Launcher.page(web, "cancel");

        JSONObject done = done();
        assertEquals("Unggah dibatalkan.", done.getString("error"));
        // it stopped before the last of its three chunks
        assertTrue(calls.size() <= 3);
        // Cancelling deletes the box, so no folder is left in the server's storage.
        assertEquals(0, stored.list().length);
    }

    private void signIn(String cookie) {
        CookieManager.getInstance().setCookie("https://share.example", cookie);
    }

    private static void write(File folder, String path, byte[] data) throws Exception {
        File file = new File(folder, path);
        // Creates folders for nested paths such as trip/big.bin.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private JSONObject upload(File folder) throws Exception {
        Launcher.page(web, "pick");
        Launcher.pickFolder(app, folder);
        return done();
    }

    private JSONObject done() throws Exception {
        String call = Launcher.awaitDone(web, calls::add);
        // Strips the call down to its JSON argument, so window.onNativeDone({"ok":true}) gives
        // {"ok":true}.
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
    }

    private String error(File folder) throws Exception {
        JSONObject done = upload(folder);
        assertEquals(false, done.getBoolean("ok"));
        return done.getString("error");
    }
}
