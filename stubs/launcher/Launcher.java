/*
 * Stand-in for Android's launcher, not part of the app. Under Robolectric it finds the app's
 * MAIN/LAUNCHER activity through the package manager (as the manifest declares it), starts it
 * the way the launcher does, and prints what the app shows. Run: mvn -q test -Dtest=Launcher
 * With -Dfolder=DIR it also plays the page and the system folder picker: it signs in as the site
 * would, starts the share.example stand-in, calls XdataFolder.pick(), answers the picker with DIR
 * and prints what the app hands to the page.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import server.ShareServer;
import storage.FolderProvider;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** Starts the app's launcher activity and brings it to the front. */
    public static ActivityController<? extends Activity> start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup();
    }

    /** The view the activity shows: its content view. */
    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a method of window.XdataFolder as the page does. */
    public static void page(WebView web, String method) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("XdataFolder");
        bridge.getClass().getMethod(method).invoke(bridge);
    }

    /** Plays the system folder picker: answers the activity's open request with folder. */
    public static void pickFolder(Activity app, File folder) {
        IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(FolderProvider.serve(folder)));
    }

    /**
     * Runs the main thread until the app hands window.onNativeDone to the page, and returns that
     * call; each call the app hands to the page on the way goes to each.
     */
    public static String awaitDone(WebView web, Consumer<String> each) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = shadowOf(web).getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js == last) continue;
            last = js;
            String call = js.substring(js.indexOf("&& ") + 3);
            each.accept(call);
            if (call.startsWith("window.onNativeDone(")) return call;
        }
        throw new AssertionError("The app never called window.onNativeDone");
    }

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("folder");
        File stored = null;
        ShareServer share = null;
        if (folder != null) {
            stored = Files.createTempDirectory("share.example").toFile();
            share = new ShareServer(stored);
            share.start();
            CookieManager.getInstance().setCookie("https://share.example", "xfer=" + share.signIn());
        }
        Activity app = start().get();
        WebView web = webView(app);
        System.out.println("title: " + app.getTitle());
        System.out.println("loads: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("user agent: " + web.getSettings().getUserAgentString());
        if (folder == null) return;
        try {
            page(web, "pick");
            pickFolder(app, new File(folder));
            awaitDone(web, call -> System.out.println("page gets: " + call));
            System.out.println("the share.example stand-in stored the files under " + stored);
        } finally {
            share.stop();
        }
    }
}
