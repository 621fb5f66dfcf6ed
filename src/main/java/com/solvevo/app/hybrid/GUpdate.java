package com.solvevo.app.hybrid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class GUpdate {

    public static final String CONTENTS_VERCTRL_URL = "contents_verctrl_url";
    public static final String CONTENTS_UPDATE_CHECK_DATE = "contents_update_check_date";
    public static final String APP_UPDATE_CHECK_DATE = "app_update_check_date";
    public static final String CONTENTS_VERSION = "contents_version";
    public static final String CONTENTS_ALLOW_BETA = "contents_allow_beta";

    public void update(MainActivity activity, Boolean force, OnUpdateListener listener) {
        if (force) {
            setPreferencesString(activity, APP_UPDATE_CHECK_DATE, "");
            setPreferencesString(activity, CONTENTS_UPDATE_CHECK_DATE, "");
        }

        updateApp(activity, new OnUpdateAppListener() {
            @Override
            public void onClose() {
                // Both the exit and update buttons end with onBackPressed, so on these paths the
                // caller's listener receives neither onUpdate nor onNext.
                activity.onBackPressed();
            }

            @Override
            public void onUpdate(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                activity.onBackPressed();
            }

            @Override
            public void onNext() {
                updateContents(activity, new OnUpdateContentsListener() {
                    @Override
                    public void onUpdate() {
                        // The contents callbacks arrive on the worker thread started by
                        // updateContents, or on the calling thread when today's check was already
                        // done, so they are re-posted to the UI thread before reaching the caller.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUpdate();
                            }
                        });
                    }

                    @Override
                    public void onNext() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNext();
                            }
                        });
                    }
                });
            }
        });
    }

    private void updateApp(MainActivity activity, OnUpdateAppListener listener) {
        String currentDate = getCurrentDate();
        // A stored date equal to today skips the network call; an empty or older date, including
        // one cleared by force, falls through to the check.
        if (getPreferencesString(activity, APP_UPDATE_CHECK_DATE).equals(currentDate)) {
            listener.onNext();
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Set once a dialog has been scheduled, after which the dialog's buttons call the
                // listener. Otherwise onNext is called once at the end, including after any
                // exception, such as a null response from apiCallGET.
                boolean popup = false;

                try {
                    JSONObject object = apiCallGET(BuildConfig.APP_UPDATE_URL);
                    JSONObject data = object.getJSONObject("data");
                    String version = data.getString("version");
                    String fileUrl = data.getString("file_url");

                    // Compares against this build's VERSION_NAME; an equal or lower remote version
                    // records today's date and moves on.
                    if (isVersionUp(BuildConfig.VERSION_NAME, version)) {
                        // The forced path never records the check date, so the blocking dialog
                        // comes back on every check until the app is updated.
                        if (data.getBoolean("forced")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                        // Non-cancelable, so the user must pick a button and the
                                        // flow always continues through one of the listener calls.
                                        alert.setCancelable(false);
                                        alert.setTitle("앱 업데이트");
                                        alert.setMessage("앱이 업데이트 되었습니다." + "\n" + "앱 업데이트후 사용할 수 있습니다.");
                                        alert.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                listener.onUpdate(fileUrl);
                                            }
                                        });
                                        alert.setNegativeButton("앱 종료", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                listener.onClose();
                                            }
                                        });
                                        alert.show();
                                    } catch (Exception e) {
                                        // If the forced dialog cannot be shown, the flow closes
                                        // rather than continuing.
                                        listener.onClose();
                                    }
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                        alert.setCancelable(false);
                                        alert.setTitle("앱 업데이트");
                                        alert.setMessage("앱이 업데이트 되었습니다." + "\n" + "앱을 업데이트 하시겠습니까?");
                                        alert.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                listener.onUpdate(fileUrl);
                                            }
                                        });
                                        alert.setNegativeButton("다음에", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                listener.onNext();
                                            }
                                        });
                                        alert.show();
                                    } catch (Exception e) {
                                        listener.onNext();
                                    }
                                }
                            });

                            // Recorded as soon as the optional dialog is posted, whichever button
                            // is chosen, so this prompt appears at most once a day.
                            setPreferencesString(activity, APP_UPDATE_CHECK_DATE, currentDate);
                        }
                        popup = true;
                    } else {
                        setPreferencesString(activity, APP_UPDATE_CHECK_DATE, currentDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!popup) {
                    listener.onNext();
                }
            }
        };

        new Thread(task).start();
    }

    private void updateContents(MainActivity activity, OnUpdateContentsListener listener) {
        String currentDate = getCurrentDate();
        if (getPreferencesString(activity, CONTENTS_UPDATE_CHECK_DATE).equals(currentDate)) {
            listener.onNext();
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean updated = false;

                try {
                    JSONObject object = apiCallGET(getContentsVerCtrlUrl(activity));
                    JSONObject data = object.getJSONObject("data");
                    String version = data.getString("version");
                    String fileUrl = data.getString("file_url");

                    // Version 0.0.0 forces a download every time. Any other version downloads
                    // whenever it differs from the stored one, in either direction; for example,
                    // stored 1.2.0 and remote 1.1.0 still downloads.
                    if (version.equals("0.0.0") || !version.equals(getPreferencesString(activity, CONTENTS_VERSION))) {
                        if (updateFile(activity, fileUrl)) {
                            updated = true;
                            // The stored version advances only after a complete extraction, so a
                            // failed download leaves the old version to compare against.
                            setPreferencesString(activity, CONTENTS_VERSION, version);
                        }
                    }

                    // Recorded whenever the response parsed, even if the download failed, so a
                    // failed download is retried the next day or when forced. A failed or non-200
                    // call records nothing.
                    setPreferencesString(activity, CONTENTS_UPDATE_CHECK_DATE, currentDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Exactly one of onUpdate or onNext fires per run.
                if (updated) {
                    listener.onUpdate();
                } else {
                    listener.onNext();
                }
            }
        };

        new Thread(task).start();
    }

    public static String getPreferencesString(Context context, String key) {
        // All keys share the one private "default" file, and a missing key reads as an empty
        // string, which never matches an eight-digit date.
        SharedPreferences preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    public static void setPreferencesString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit persists the value before returning, so a date or version stored on a worker
        // thread is saved before the stage reports its result.
        editor.commit();
    }

    public String getCurrentDate() {
        // Eight-digit year-month-day in local time; comparing these strings for equality limits
        // each check to once per calendar day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        return simpleDateFormat.format(new Date());
    }

    public String getContentsVerCtrlUrl(Context context) {
        String ret = getPreferencesString(context, CONTENTS_VERCTRL_URL);
        if (ret == null || ret.isEmpty()) {
            ret = BuildConfig.CONTENTS_UPDATE_URL;
        }

        String beta = getPreferencesString(context, CONTENTS_ALLOW_BETA);
        // Only the text true, in any letter case, appends the /true suffix to the base or stored
        // URL; any other stored value leaves the URL unchanged.
        if (beta != null && beta.equalsIgnoreCase("true")) {
            ret += "/true";
        }

        return ret;
    }

    private static JSONObject apiCallGET(String strURL) throws Exception {
        URL urlObject = new URL(strURL);
        HttpsURLConnection urlConnection = (HttpsURLConnection) urlObject.openConnection();

        // One second to connect and four seconds to read; a timeout surfaces as an exception in
        // the calling stage, which then ends with onNext.
        urlConnection.setConnectTimeout(1000);
        urlConnection.setReadTimeout(4000);

        // Only HTTP 200 yields a body. Any other status returns null, which the callers hit as an
        // exception when reading data, ending that stage with onNext.
        if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            // Lines are concatenated without separators, which JSON parsing does not need.
            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            urlConnection.disconnect();

            return new JSONObject(sb.toString());
        }

        urlConnection.disconnect();
        return null;
    }

    private static boolean updateFile(Context context, String url) {
        ZipInputStream zipStream = null;
        try {
            URL zipFileURL = new URL(url);

            try {
                zipStream = new ZipInputStream(zipFileURL.openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (zipStream == null) {
                return false;
            }

            // Entries are extracted over the existing www directory without clearing it first, so
            // files absent from a new bundle stay in place.
            File baseDirectory = new File(context.getFilesDir().getCanonicalPath() + "/www");
            baseDirectory.mkdirs();

            ZipEntry zipEntry = zipStream.getNextEntry();
            while (zipEntry != null) {
                File file = new File(baseDirectory.getCanonicalPath() + "/", zipEntry.getName());

                // Reject entries that would be extracted outside the base directory
                if (!file.getCanonicalPath().startsWith(baseDirectory.getCanonicalPath() + File.separator)) {
                    // A single escaping entry makes the whole update return false, though entries
                    // already written stay on disk.
                    return false;
                }

                // Directory entries are recognised by a trailing separator, which is / on Android.
                if (zipEntry.getName().endsWith(File.separator)) {
                    file.mkdirs();
                } else {
                    // Parent directories are created for file entries too, since a zip may list a
                    // file before its directory entry or without one.
                    file.getParentFile().mkdirs();
                    // copyFile reads from the zip stream, which yields only the current entry's
                    // bytes until getNextEntry is called.
                    if (!copyFile(zipStream, file)) {
                        return false;
                    }
                }

                zipEntry = zipStream.getNextEntry();
            }

            zipStream.closeEntry();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (zipStream != null) {
                    zipStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static Boolean copyFile(InputStream inputStream, File outputFile) {
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            // Copies in 1024-byte chunks until the stream reports no more bytes. Only the output
            // file is closed, so extraction can go on with the next zip entry.
            byte[] bytes = new byte[1024];
            int length;
            while ((length = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, length);
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Compares exactly three dot-separated integer parts, most significant first, and returns true
     * only when next is strictly higher. For example, 1.0.0 against 1.2.0 is true at the second
     * part. 1.0 gives false through the part count, and 1.0.0-beta gives false when its last part
     * fails to parse.
     */
    private static boolean isVersionUp(String current, String next) {
        if (current == null || next == null) {
            return false;
        }

        String[] curArray = current.split("\\.");
        String[] nextArray = next.split("\\.");
        if (curArray.length != 3 || nextArray.length != 3) {
            return false;
        }

        try {
            if (Integer.parseInt(curArray[0]) < Integer.parseInt(nextArray[0])) {
                return true;
            }
            if (Integer.parseInt(curArray[0]) > Integer.parseInt(nextArray[0])) {
                return false;
            }

            if (Integer.parseInt(curArray[1]) < Integer.parseInt(nextArray[1])) {
                return true;
            }
            if (Integer.parseInt(curArray[1]) > Integer.parseInt(nextArray[1])) {
                return false;
            }

            if (Integer.parseInt(curArray[2]) < Integer.parseInt(nextArray[2])) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Result of the whole update: onUpdate when new contents were extracted, onNext otherwise,
     * both delivered on the UI thread.
     */
    public interface OnUpdateListener {
        void onUpdate();

        void onNext();
    }

    /**
     * onUpdate receives the file_url from the response for the caller to open, onClose ends the
     * flow, and onNext moves on to the contents stage.
     */
    public interface OnUpdateAppListener {
        void onUpdate(String fileUrl);

        void onClose();

        void onNext();
    }

    public interface OnUpdateContentsListener {
        void onUpdate();

        void onNext();
    }

}
