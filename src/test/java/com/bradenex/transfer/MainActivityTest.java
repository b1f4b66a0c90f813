/*
 * Checks the app's main activity under Robolectric. It covers the WebView settings and user agent
 * it starts with, state restored on recreate, and back handling. It also covers the answers to the
 * page's file chooser, and how links and downloads are routed to the WebView, other apps or
 * DownloadManager. Each test starts the launcher activity afresh through Launcher and inspects the
 * WebView's shadow for what the app registered. History is set up by pushing entries onto the
 * shadow, not by loading pages.
 */
package com.bradenex.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import launcher.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first URL the app loads on start.
     */
    private static final String HOME = "https://share.example/?app=android";
    private static final String PAGE = "https://share.example/t/abc";

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView web;

    @Before
    public void start() throws Exception {
        controller = Launcher.start();
        activity = controller.get();
        web = Launcher.webView(activity);
    }

    @Test
    public void startLoadsTheSiteInALockedDownWebView() {
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
        assertNotNull(shadowOf(web).getJavascriptInterface("XdataFolder"));
        String ua = settings.getUserAgentString();
        assertTrue(ua.endsWith(" XdataTransferAndroid/1.0"));
        // The marker must be appended exactly once to the default user agent.
        assertEquals(ua.indexOf("XdataTransferAndroid"), ua.lastIndexOf("XdataTransferAndroid"));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void recreateRestoresThePageInsteadOfLoadingHome() {
        visit(HOME, PAGE);
        // The restored WebView is a new instance yet shows PAGE, not HOME, so the app carries the
        // page over through saved state.
        controller.recreate();
        WebView restored = Launcher.webView(controller.get());
        assertNotSame(web, restored);
        assertEquals(PAGE, shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenMovesTheTaskToBack() {
        visit(HOME, PAGE);
        // The first back goes back in history. With no history left, the second one moves the task
        // to the back and does not finish the activity.
        activity.onBackPressed();
        assertEquals(HOME, web.copyBackForwardList().getCurrentItem().getUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileChooserAnswersThePageOnceForEachInput() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, first::add, params(pick)));
        // Opening a second chooser while the first is pending answers the first with null, so each
        // page input gets exactly one answer.
        chrome.onShowFileChooser(web, second::add, params(pick));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri file = Uri.parse("content://media/external/file/1");
        // The picker's result goes to the second callback only, as a one-element array.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, second.get(0));

        // Makes Robolectric throw for intents that no activity resolves, so the app must still
        // answer this chooser, which it does with null.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        List<Uri[]> failed = new ArrayList<>();
        chrome.onShowFileChooser(web, failed::add, params(new Intent("no.app.HANDLES_THIS")));
        assertEquals(1, failed.size());
        assertNull(failed.get(0));
    }

    @Test
    public void linksStayOpenOutsideOrDownload() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Pages of the site and the accounts.example sign-in stay in the WebView and start no
        // download.
        assertFalse(client.shouldOverrideUrlLoading(web, request(PAGE)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://accounts.example/login")));
        assertEquals(0, downloads().getRequestCount());

        // The /zip and /x/f/ paths are handed to DownloadManager rather than loaded. The newest
        // request, the /x/f/1 one, is checked to be saved under Download/xdata-transfer.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://share.example/t/abc/zip")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://share.example/x/f/1")));
        assertEquals(2, downloads().getRequestCount());
        assertTrue(shadowOf(downloaded()).getDestination().toString().endsWith("/Download/xdata-transfer"));

        // Any other host opens outside the app with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/", outside.getDataString());
    }

    @Test
    public void downloadsGoToDownloadManagerWithTheSession() {
        CookieManager.getInstance().setCookie("https://share.example", "xfer=s1");
        // A plain http URL is ignored and queues nothing.
        shadowOf(web).getDownloadListener().onDownloadStart("http://share.example/f/1", "UA", null, null, 1);
        assertEquals(0, downloads().getRequestCount());

        // The filename in Content-Disposition names the file, so this one lands at
        // Download/report.pdf.
        shadowOf(web).getDownloadListener().onDownloadStart("https://share.example/f/1", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1);
        DownloadManager.Request request = downloaded();
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        // The session cookie is read from CookieManager, and the user agent comes from the
        // listener's argument.
        assertTrue(headers.contains(Pair.create("Cookie", "xfer=s1")));
        assertTrue(headers.contains(Pair.create("User-Agent", "UA")));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(request).getNotificationVisibility());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/report.pdf"));
    }

    @Test
    public void onApi28ADownloadWaitsForTheStoragePermission() {
        int sdk = Build.VERSION.SDK_INT;
        // Fakes API 28 (P). The finally block puts the real level back even when an assertion
        // fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shadowOf(web).getDownloadListener().onDownloadStart("https://share.example/f/1", "UA",
                    null, "application/pdf", 1);
            assertEquals(0, downloads().getRequestCount());
            // Without the storage permission, the download is queued behind a permission request
            // with code 7.
            assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

            String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            // Delivering the grant under the same code starts the queued download for the same
            // URL.
            activity.onRequestPermissionsResult(7, storage, new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals("https://share.example/f/1", shadowOf(downloaded()).getUri().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private ShadowDownloadManager downloads() {
        // The shadow lets the test count and read the requests the app queued.
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /** The newest request in DownloadManager; its ids count from 0. */
    private DownloadManager.Request downloaded() {
        return downloads().getRequest(downloads().getRequestCount() - 1);
    }

    private static WebResourceRequest request(String url) {
        // Every method of this proxy returns the parsed Uri, so only getUrl() gives a meaningful
        // answer.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private static WebChromeClient.FileChooserParams params(Intent intent) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // The test decides which intent the app launches for the chooser.
            @Override public Intent createIntent() { return intent; }
        };
    }

    /** The pages the WebView has shown, as its history holds them. */
    private void visit(String... urls) {
        // Each pushed URL becomes the current history entry, so the last one is what the WebView
        // shows.
        for (String url : urls) shadowOf(web).pushEntryToHistory(url);
    }
}
