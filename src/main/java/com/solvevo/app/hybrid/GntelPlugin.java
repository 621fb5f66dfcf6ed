package com.solvevo.app.hybrid;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GntelPlugin extends CordovaPlugin {

    private CallbackContext callback = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        callback = callbackContext;

        if (action.equals("initCallgate")) {
            // Reads the first argument, which throws JSONException if it is absent, and reports no
            // result to the callback.
            args.getString(0);
            return true;
        } else if (action.equals("setLogCapacity")) {
            try {
                String str = args.getString(0);
                // A non-numeric value is ignored silently, and the new capacity only trims the
                // list on the next push.
                GLogMng.instance.setCapacity(Integer.parseInt(str));
            } catch (Exception e) {
            }
            return true;
        } else if (action.equals("pushGLog")) {
            try {
                String category = args.getString(0);
                String message = args.getString(1);
                GLogMng.instance.push(category, message);
            } catch (Exception e) {
            }
            return true;
        } else if (action.equals("getGLog")) {
            try {
                callbackContext.success(GLogMng.instance.getText());
            } catch (Exception e) {
                callbackContext.error("");
            }
            return true;
        } else if (action.equals("setUpdateContentsUrl")) {
            String url = args.getString(0);

            GUpdate.setPreferencesString(this.webView.getContext(), GUpdate.CONTENTS_VERCTRL_URL, url);
            // Clearing the stored version makes the next contents check download from the new URL
            // whatever version it reports, once the day's check date allows it.
            GUpdate.setPreferencesString(this.webView.getContext(), GUpdate.CONTENTS_VERSION, "");
            callbackContext.success("");
            return true;
        } else if (action.equals("getUpdateContentsUrl")) {
            String ret = GUpdate.getPreferencesString(this.webView.getContext(), GUpdate.CONTENTS_VERCTRL_URL);
            callbackContext.success(ret);
            return true;
        } else if (action.equals("getUpdateContentsVersion")) {
            String ret = GUpdate.getPreferencesString(this.webView.getContext(), GUpdate.CONTENTS_VERSION);
            callbackContext.success(ret);
            return true;
        } else if (action.equals("setAllowBeta")) {
            String beta = args.getString(0);
            GUpdate.setPreferencesString(this.webView.getContext(), GUpdate.CONTENTS_ALLOW_BETA, beta);
            callbackContext.success("");
            return true;
        } else if (action.equals("updateContents")) {
            // force clears both check dates. Success means new contents were extracted; error
            // means nothing new or a failed check. If the app stage shows a dialog and the user
            // updates or exits, the activity backs out and neither callback fires.
            new GUpdate().update((MainActivity) cordova.getActivity(), true, new GUpdate.OnUpdateListener() {
                @Override
                public void onUpdate() {
                    callbackContext.success("");
                }

                @Override
                public void onNext() {
                    callbackContext.error("");
                }
            });
            return true;
        } else if (action.equals("loadLocalFile")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.clearCache();
                }
            });

            MainActivity activity = (MainActivity) cordova.getActivity();
            // Points at files/www/index.html, the same directory updateFile extracts into.
            activity.loadUrl("file://" + this.webView.getContext().getFilesDir().getAbsolutePath() + "/www/index.html");
            return true;
        }

        return false;
    }

    public static void clearAppData(Context context) {
        File cacheDirectory = context.getCacheDir();
        if (cacheDirectory.exists()) {
            // Deletes the entries inside the cache directory but keeps the directory itself.
            String[] list = cacheDirectory.list();
            for (String s : list) {
                Log.d("캐시삭제 ", s);
                File file = new File(cacheDirectory, s);
                deleteDir(file);
            }
        }
    }

    /**
     * Works depth-first, removing children before their directory; the first failure stops the
     * walk and returns false, leaving the remaining entries. A plain file skips the loop and is
     * deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
