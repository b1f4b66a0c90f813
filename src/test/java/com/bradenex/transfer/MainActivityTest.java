package com.bradenex.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import launcher.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
        assertEquals(ua.indexOf("XdataTransferAndroid"), ua.lastIndexOf("XdataTransferAndroid"));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void recreateRestoresThePageInsteadOfLoadingHome() {
        visit(HOME, PAGE);
        controller.recreate();
        WebView restored = Launcher.webView(controller.get());
        assertNotSame(web, restored);
        assertEquals(PAGE, shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenMovesTheTaskToBack() {
        visit(HOME, PAGE);
        activity.onBackPressed();
        assertEquals(HOME, web.copyBackForwardList().getCurrentItem().getUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    /** The pages the WebView has shown, as its history holds them. */
    private void visit(String... urls) {
        for (String url : urls) shadowOf(web).pushEntryToHistory(url);
    }
}
