/*
 * Hosts a single WebView that runs the share site and connects it to Android features. Navigation
 * stays in the WebView only for https pages on the two allowed hosts, while other links go to an
 * external app. Download-like links and WebView downloads go to the system DownloadManager with
 * the page cookie attached. Web file inputs are served by a document picker whose result is
 * returned through the pending chooser callback. The page's JS bridge opens a folder tree picker
 * whose URI goes to FolderUpload, which reports progress back into the same WebView.
 */
package com.bradenex.transfer;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {
    private static final String HOME = "https://share.example/?app=android";
    private static final String HOST = "share.example";

    private WebView web;
    /**
     * The callback from the page's current file input. At most one is held, and each is answered
     * once, with URIs or null, and then cleared.
     */
    private ValueCallback<Uri[]> chooser;
    private FolderUpload folder;
    private ActivityResultLauncher<Intent> fileLauncher;
    private ActivityResultLauncher<Uri> treeLauncher;
    /**
     * The download waiting on the storage-permission prompt. Only the latest is kept, and its user
     * agent is not stored, so the retry sends none.
     */
    private String pendingUrl;
    private String pendingName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A result that arrives after the callback was already answered is dropped.
                    if (chooser == null) return;
                    // parseResult yields null when the picker is cancelled, which tells the page
                    // no file was chosen.
                    Uri[] uris = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
                    chooser.onReceiveValue(uris);
                    chooser = null;
                });
        treeLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocumentTree(), uri -> {
                    // Cancelling the tree picker gives a null URI, so nothing starts.
                    // FolderUpload.start itself refuses a second upload while one is running.
                    if (uri != null && folder != null) folder.start(uri);
                });
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#E7EEF0"));
        setContentView(web);
        // Built with the same WebView so its progress and done callbacks run JS in this page.
        folder = new FolderUpload(this, web);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // First-party cookies are kept because FolderUpload and enqueue read them from
        // CookieManager to authenticate their own requests.
        cookies.setAcceptThirdPartyCookies(web, false);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String ua = settings.getUserAgentString();
        if (ua == null) ua = "";
        // The marker is appended only once, even when the user agent already carries it.
        if (!ua.contains("XdataTransferAndroid")) {
            ua += " XdataTransferAndroid/1.0";
        }
        settings.setUserAgentString(ua);
        // Exposes FolderBridge as a JS global, so any page loaded here can call pick and cancel.
        web.addJavascriptInterface(new FolderBridge(), "XdataFolder");

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // An earlier callback that is still open is answered with null before being
                // replaced, so it is not left pending.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                try {
                    fileLauncher.launch(params.createIntent());
                } catch (Exception e) {
                    // If the intent cannot be launched, the page is answered at once with null.
                    // Returning true still claims the request.
                    chooser.onReceiveValue(null);
                    chooser = null;
                }
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request == null || request.getUrl() == null) return false;
                Uri uri = request.getUrl();
                // Download checks come before the host check, so a /zip or /f/ link on the main
                // host never loads in the WebView.
                if (isFileDownload(uri)) {
                    enqueue(uri.toString(), null, null);
                    return true;
                }
                // Returning false lets the WebView load allowed pages itself. Other URLs go to an
                // external app, and if none can open them the WebView loads them after all.
                if (allowed(uri)) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            }
        });
        // guessFileName builds the saved name from Content-Disposition, the URL and the MIME type.
        // Links caught by isFileDownload pass no name and get the default.
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                enqueue(url, URLUtil.guessFileName(url, contentDisposition, mimeType), userAgent));

        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(HOME);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (web != null && web.canGoBack()) {
                    web.goBack();
                } else {
                    // With no history, back sends the task to the background instead of finishing
                    // the activity, so the page and any running folder upload stay alive.
                    moveTaskToBack(true);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (web != null) web.saveState(outState);
    }

    private boolean allowed(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        return HOST.equalsIgnoreCase(host) || "accounts.example".equalsIgnoreCase(host);
    }

    private boolean isFileDownload(Uri uri) {
        if (uri == null || !HOST.equalsIgnoreCase(uri.getHost())) return false;
        String path = uri.getPath();
        if (path == null) return false;
        // For example, paths /t/abc/zip and /f/x both count as downloads. The query string is not
        // part of the path, so it never affects the match.
        if (path.endsWith("/zip")) return true;
        if (path.contains("/f/")) return true;
        return false;
    }

    private void enqueue(String url, String name, String userAgent) {
        if (url == null || !url.startsWith("https://")) return;
        // On API 28 and below, writing to public Downloads needs the storage permission. The
        // download is parked and retried from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingUrl = url;
            pendingName = name;
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
            return;
        }
        try {
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) return;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The cookie is read for the download URL so the request carries the same session as
            // the WebView.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (name == null || name.isEmpty()) name = "xdata-transfer";
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            request.setTitle(name);
            manager.enqueue(request);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 7 matches the one used in enqueue. A denial leaves pendingUrl set until the
        // next parked download replaces it.
        if (requestCode == 7 && pendingUrl != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String url = pendingUrl;
            String name = pendingName;
            pendingUrl = null;
            pendingName = null;
            enqueue(url, name, null);
        }
    }

    /** jembatan JS untuk memilih folder dan membatalkan unggah folder */
    public class FolderBridge {
        @JavascriptInterface
        public void pick() {
            // JavascriptInterface methods run off the UI thread, so the running check and the
            // launch are moved onto it.
            runOnUiThread(() -> {
                if (folder != null && folder.running()) return; // masih mengunggah — abaikan
                // A null input means the tree picker opens with no starting folder.
                treeLauncher.launch(null);
            });
        }
        @JavascriptInterface
        public void cancel() {
            // This only sets a flag. The upload thread sees it before the next chunk or before
            // sealing, then deletes the box on the server.
            if (folder != null) folder.cancel();
        }
    }
}
