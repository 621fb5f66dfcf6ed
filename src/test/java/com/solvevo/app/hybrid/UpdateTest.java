/*
 * Robolectric tests of the updateContents flow of GntelPlugin against UpdateServer, which serves
 * zip and apk releases from a temporary folder over HTTPS on loopback port 443. Each test writes
 * releases with release, then starts updateContents and waits for the callback through
 * AppTest.waitFor, since the OK or ERROR answer comes after execute returns. Unpacked contents are
 * read back from the www folder under the app's files folder. When the server offers an app
 * release newer than the installed app, a dialog comes first. Only a click on one of its buttons
 * lets the contents update go on or the activity finish.
 */
package com.solvevo.app.hybrid;

import static com.solvevo.app.hybrid.AppTest.exec;
import static com.solvevo.app.hybrid.AppTest.text;
import static com.solvevo.app.hybrid.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Path prefix of the server's check handler; appending a name and platform points the app at
     * another release folder.
     */
    private static final String CHECK = "https://update.example/api/verctrl/v1/check/";
    /**
     * Statuses as the ints that getStatus returns, so the two compare directly.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * A fresh release root for each test. The server reads it on every request, so releases
     * written mid-test are seen by the next check.
     */
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();

    private UpdateServer server;
    private MainActivity activity;
    /**
     * Callback of the last updateContents call, kept so that result can wait for an answer that
     * only comes after a dialog button is clicked.
     */
    private AppTest.Callback callback;

    @Before
    public void startServer() throws Exception {
        // The key store path and password come from the JVM's javax.net.ssl.trustStore properties,
        // so the server presents a certificate from the file the client side trusts. Both
        // properties must be set, or toCharArray throws NullPointerException.
        server = new UpdateServer(releases.getRoot().toPath(), System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(), 443);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stopServer() {
        // Frees port 443 so that the next test's server can bind it.
        server.stop();
    }

    /** Writes a release zip holding one entry. */
    private void release(String path, String entry, String text) throws Exception {
        // Paths follow the server layout name/platform/version.ext, and the server takes the
        // version from the file name before its last dot, so 1.0.1.zip counts as release 1.0.1.
        File file = new File(releases.getRoot(), path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private int update() throws Exception {
        callback = exec(activity, "updateContents");
        return result();
    }

    /** Waits for the callback of the last updateContents and gives its status. */
    private int result() throws Exception {
        // Fails the test if no answer arrives within the ten seconds that waitFor allows.
        assertTrue(waitFor(() -> callback.result != null));
        return callback.result.getStatus();
    }

    private String www(String path) throws Exception {
        // Contents land under files/www, not in the APK assets; the file is read as UTF-8 to match
        // what release wrote.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "www/" + path).toPath()), StandardCharsets.UTF_8);
    }

    private AlertDialog dialogAfterUpdate() throws Exception {
        callback = exec(activity, "updateContents");
        // Waits for the dialog, not the callback, because with a newer app release the callback
        // stays empty until a button is clicked.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("업데이트", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        return dialog;
    }

    @Test
    public void contentsUpdateDownloadsNewVersions() throws Exception {
        // App release 1.0.0 draws no dialog, so it does not count as newer than the installed app,
        // and the update goes straight to contents 1.0.1.
        release("sample_app/ANDROID/1.0.0.apk", "app", "");
        release("sample_contents/ANDROID/1.0.1.zip", "index.html", "v1");
        assertEquals(OK, update());
        assertEquals("v1", www("index.html"));
        assertEquals("1.0.1", text(exec(activity, "getUpdateContentsVersion")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second check finds nothing newer than the stored 1.0.1 and answers ERROR.
        assertEquals(ERROR, update());

        release("sample_contents/ANDROID/1.0.2.zip", "css/app.css", "body");
        assertEquals(OK, update());
        assertEquals("body", www("css/app.css"));

        // The beta 1.1.0 is counted only after setAllowBeta adds /true to the check URL.
        release("sample_contents/ANDROID/beta/1.1.0.zip", "index.html", "beta");
        exec(activity, "setAllowBeta", "true");
        assertEquals(OK, update());
        assertEquals("beta", www("index.html"));

        release("dev/ANDROID/0.0.0.zip", "index.html", "dev");
        // Switching the URL clears the stored version, so the dev release 0.0.0 is taken even
        // though it is older than 1.1.0. Unlike the repeated 1.0.1 check above, a second update of
        // the same release still answers OK.
        exec(activity, "setUpdateContentsUrl", CHECK + "dev/ANDROID");
        assertEquals(OK, update());
        assertEquals(OK, update());
        assertEquals("dev", www("index.html"));
    }

    @Test
    public void contentsUpdateFailures() throws Exception {
        // There is no such release folder, so the server answers 404 and the update answers ERROR.
        exec(activity, "setUpdateContentsUrl", CHECK + "unknown/ANDROID");
        assertEquals(ERROR, update());

        release("evil/ANDROID/1.0.0.zip", "../www-outside.txt", "outside");
        exec(activity, "setUpdateContentsUrl", CHECK + "evil/ANDROID");
        assertEquals(ERROR, update());
        assertFalse(new File(activity.getFilesDir(), "www-outside.txt").exists());
    }

    @Test
    public void loadLocalFileShowsUpdatedContents() throws Exception {
        release("sample_contents/ANDROID/1.0.1.zip", "index.html", "v1");
        assertEquals(OK, update());
        // loadLocalFile switches the web view to the unpacked index.html under the files folder.
        exec(activity, "loadLocalFile");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file://" + activity.getFilesDir().getAbsolutePath() + "/www/index.html",
                shadowOf(AppTest.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void optionalAppUpdateLaterGoesOnToContents() throws Exception {
        // App 2.0.0 has no .forced file, so it is an optional update, and the negative button lets
        // contents 1.0.1 still be fetched.
        release("sample_app/ANDROID/2.0.0.apk", "app", "");
        release("sample_contents/ANDROID/1.0.1.zip", "index.html", "v1");
        AlertDialog dialog = dialogAfterUpdate();
        assertEquals("다음에", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The callback answers only after the click, hence result instead of update.
        assertEquals(OK, result());
    }

    @Test
    public void appUpdateOpensFileUrlAndCloses() throws Exception {
        release("sample_app/ANDROID/2.0.0.apk", "app", "");
        dialogAfterUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The server builds file_url from the request's Host header and the release path, so the
        // intent points at the host the app called.
        assertEquals("https://update.example/files/sample_app/ANDROID/2.0.0.apk", intent.getDataString());
        // Choosing the update also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedAppUpdateCloseEndsTheApp() throws Exception {
        release("sample_app/ANDROID/2.0.0.apk", "app", "");
        // An empty 2.0.0.forced file beside the apk makes the server report forced as true.
        assertTrue(new File(releases.getRoot(), "sample_app/ANDROID/2.0.0.forced").createNewFile());
        AlertDialog dialog = dialogAfterUpdate();
        // A forced update offers to close the app instead of postponing.
        assertEquals("앱 종료", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Closing ends the activity without ever answering the plugin call.
        assertNull(callback.result);
    }
}
