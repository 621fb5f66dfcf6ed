/*
 * Robolectric tests that start MainActivity and drive GntelPlugin as the web page would, by
 * calling execute on the plugin that the activity's PluginManager holds and reading the answer
 * from a recording callback. The static helpers exec, text and waitFor are shared with UpdateTest.
 * exec returns the callback as soon as execute returns. text requires an OK answer that is already
 * there, and waitFor idles the main looper for answers that come later. GLogMng.instance is
 * reached statically, so a log capacity set through one activity still holds for activities
 * started later.
 */
package com.solvevo.app.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The callback that the web side would get for one plugin call. */
    static class Callback extends CallbackContext {
        /**
         * Volatile so that a value set on another thread is seen by the test thread while waitFor
         * polls it; it stays null until the plugin answers.
         */
        volatile PluginResult result;

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        /**
         * Keeps only the latest result instead of passing it to a page, so a plugin that answers
         * twice leaves its final answer here.
         */
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(100);
    }

    static CordovaWebView cordova(MainActivity activity) {
        // The cast requires the view found under id 100 to be Cordova's engine view; any other
        // view makes it throw ClassCastException.
        return ((CordovaWebViewEngine.EngineView) webView(activity)).getCordovaWebView();
    }

    /** Calls the plugin as cordova.exec does: through the PluginManager that config.xml fills. */
    static Callback exec(MainActivity activity, String action, String... args) throws Exception {
        CordovaWebView cordova = cordova(activity);
        Callback callback = new Callback(cordova);
        // execute must return true, which only means the action was accepted; its answer may still
        // arrive later through the callback.
        assertTrue(cordova.getPluginManager().getPlugin("GntelPlugin").execute(action, new JSONArray(args), callback));
        return callback;
    }

    static String text(Callback callback) {
        // Fails on a missing answer, where result is still null, and on any status other than OK;
        // the status is compared as the int that getStatus returns.
        assertEquals(PluginResult.Status.OK.ordinal(), callback.result.getStatus());
        return callback.result.getStrMessage();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds, and each round first idles the main looper so
        // that answers and dialogs posted there can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more, so a condition that turned true during the last round still counts.
        return condition.getAsBoolean();
    }

    @Test
    public void startLoadsLaunchPageAndRegistersPlugin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The launch page that config.xml names is loaded from the APK assets, not from the
        // downloaded www folder that loadLocalFile uses.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotNull(cordova(activity).getPluginManager().getPlugin("GntelPlugin"));
    }

    @Test
    public void logKeepsNewestLinesWithinCapacity() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With capacity 2 and two pushes, both lines stay, oldest first. Each line is a
        // millisecond timestamp, the tag, " : " and the message.
        exec(activity, "setLogCapacity", "2");
        exec(activity, "pushGLog", "a", "one");
        exec(activity, "pushGLog", "b", "two");
        String[] lines = text(exec(activity, "getGLog")).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} a : one"));
        assertTrue(lines[1], lines[1].endsWith(" b : two"));

        // A capacity that is not a number leaves the capacity at 2, so after a third push there
        // are still two lines.
        exec(activity, "setLogCapacity", "x");
        exec(activity, "pushGLog", "c", "three");
        assertEquals(2, text(exec(activity, "getGLog")).split("\n").length);

        // Capacity 1 keeps just the newest line, d : four, with nothing before or after it.
        exec(activity, "setLogCapacity", "1");
        exec(activity, "pushGLog", "d", "four");
        assertTrue(text(exec(activity, "getGLog")).matches("[^\n]* d : four"));
        // Restores a large capacity, because GLogMng.instance outlives this activity.
        exec(activity, "setLogCapacity", "1000");
    }

    @Test
    public void logSavedOnPauseIsReadAtNextStart() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        exec(first.get(), "pushGLog", "saved", "kept");
        // pause runs onPause, which saves the log; the line pushed after it exists in memory only.
        first.pause();
        exec(first.get(), "pushGLog", "unsaved", "lost");

        // onCreate of the second activity loads the saved log, so the line pushed after the pause
        // does not show up.
        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        String log = text(exec(second, "getGLog"));
        assertTrue(log, log.endsWith(" saved : kept"));
        assertFalse(log, log.contains("lost"));
    }

    @Test
    public void contentsSettings() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no URL stored, the check URL is the build's CONTENTS_UPDATE_URL.
        assertEquals(BuildConfig.CONTENTS_UPDATE_URL, new GUpdate().getContentsVerCtrlUrl(activity));

        String url = "https://update.example/api/verctrl/v1/check/other/ANDROID";
        // A stored contents version of 1.0.1 is dropped once a new URL is set, and the version
        // then reads back empty.
        GUpdate.setPreferencesString(activity, GUpdate.CONTENTS_VERSION, "1.0.1");
        text(exec(activity, "setUpdateContentsUrl", url));
        assertEquals(url, text(exec(activity, "getUpdateContentsUrl")));
        assertEquals("", text(exec(activity, "getUpdateContentsVersion")));

        // Allowing beta appends "/true" to the check URL, which UpdateServer reads as a request to
        // count beta releases as well.
        text(exec(activity, "setAllowBeta", "true"));
        assertEquals(url + "/true", new GUpdate().getContentsVerCtrlUrl(activity));
    }

    @Test
    public void clearAppDataEmptiesCacheFolder() throws Exception {
        // The cache folder itself must survive; if it were deleted, list would give null and the
        // last assertion would throw.
        Context context = RuntimeEnvironment.getApplication();
        File nested = new File(context.getCacheDir(), "a/b");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "file").createNewFile());
        assertTrue(new File(context.getCacheDir(), "top").createNewFile());

        // Expected to remove nested folders as well as top-level files.
        GntelPlugin.clearAppData(context);
        assertEquals(0, context.getCacheDir().list().length);
    }
}
