/*
 * Asks the server's getAppVersion.action whether a newer build exists, sending the installed
 * versionCode, Dict.ANDROID_DEVICE_CODE as channel and a package-dependent flag. isForceUpdate
 * does this as a blocking call and only reads the forcedUpdate field, while checkVersion does it
 * with a callback, shows a dialog and, on OK, calls update to queue a Wi-Fi-only DownloadManager
 * download. The static listening flag is shared by update and DownloadCompleteReceiver: it is
 * raised when a download is queued and lowered when the completion broadcast arrives. On
 * completion the receiver checks the APK's package name and signatures against the running app
 * before it opens the installer.
 */
package com.garlalia.medical.patient.utils;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateAndInstall {

    /**
     * Value of the empty message sent to the caller's Handler when a check ends without a forced
     * update pending; 0x2a is 42.
     */
    public static int CHECK_UPDATE_AND_INSTALL_MSG = 0x2a;

    /**
     * Returns true only when the reply parses as JSON and its forcedUpdate string equals "1". An
     * unreadable package, a null or empty reply, or a JSONException (including a missing key) all
     * give false.
     */
    public static boolean isForceUpdate(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        RequestParams params = new RequestParams();
        // The versionCode goes out as decimal text, so 37 is sent as "37".
        params.addQueryStringParameter("version", Integer.toString(packageInfo.versionCode));
        params.addQueryStringParameter("channel", Dict.ANDROID_DEVICE_CODE);
        // flag is A2 only for the com.garlalia.medical.patient package name; every other package
        // sends A1.
        params.addQueryStringParameter("flag", context.getPackageName().equals("com.garlalia.medical.patient") ? "A2" : "A1");
        String update_info = NetAccess.postSyncForRawResult("getAppVersion.action", params);
        boolean isForced = false;
        if (update_info != null && !update_info.isEmpty()) {
            try {
                JSONObject versionInfo = new JSONObject(update_info);
                String force = versionInfo.getString("forcedUpdate");
                isForced = force.equals("1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isForced;
    }

    /**
     * Same request as isForceUpdate, but asynchronous. showHint only controls the "no update"
     * toast, and handler may be null, in which case no completion message is sent.
     */
    public static void checkVersion(final Context context, final boolean showHint, final Handler handler) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("version", Integer.toString(packageInfo.versionCode));
        params.put("channel", Dict.ANDROID_DEVICE_CODE);
        params.put("flag", context.getPackageName().equals("com.garlalia.medical.patient") ? "A2" : "A1");
        NetAccess.postForRawResult("getAppVersion.action", params, new NetAccess.NetCallBack<String>() {
            @Override
            public void onSuccess(String update_info) {
                // An empty body is the server's way of saying there is nothing newer.
                boolean needUpdate = update_info != null && !update_info.isEmpty();
                if (!needUpdate) {
                    if (showHint)
                        Toast.makeText(context, R.string.no_update_message, Toast.LENGTH_SHORT).show();
                    if (handler != null)
                        handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
                } else {
                    try {
                        JSONObject versionInfo = new JSONObject(update_info);
                        final String updateDescription = versionInfo.getString("updateDescription");
                        final String force = versionInfo.getString("forcedUpdate");
                        // The remark field carries the download URL that update receives.
                        final String url = versionInfo.getString("remark");
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(R.string.update_title)
                                .setMessage(updateDescription)
                                // Only a button closes it: back or an outside touch would leave the
                                // handler waiting, or skip a forced update.
                                .setCancelable(false)
                                .setPositiveButton(R.string.superman_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Any force value other than "0" sends no message after
                                        // OK, so the caller keeps waiting while the download runs.
                                        update(url);
                                        if (handler != null && force.equals("0"))
                                            handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
                                    }
                                });
                        // Only a non-forced update gets a cancel button. Together with
                        // setCancelable(false), OK is the only way out of a forced dialog.
                        if (force.equals("0")) {
                            dialog.setNegativeButton(R.string.superman_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (handler != null)
                                        handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
                                }
                            });
                        }
                        dialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (handler != null)
                    handler.sendEmptyMessage(CHECK_UPDATE_AND_INSTALL_MSG);
            }
        }, false);
    }

    /**
     * Synchronized, so two taps cannot both pass the listening check and queue two downloads. The
     * Context comes from GarlaliaApp.getInstance(), not from the caller.
     */
    static synchronized void update(String url) {
        if (DownloadCompleteReceiver.listening) return;
        DownloadManager.Request request = new DownloadManager.Request(Uri
                .parse(url));
        Context context = GarlaliaApp.getInstance();
        ApplicationInfo appInfo = context.getApplicationInfo();
        String appName = appInfo.loadLabel(context.getPackageManager())
                .toString();
        request.setDescription(context.getResources().getString(R.string.update_title));
        request.setTitle(appName);
        // With Wi-Fi only allowed, DownloadManager holds the download until Wi-Fi is available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to the public Downloads folder, named from the application's manifest
        // android:name plus ".apk".
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, appInfo.name + ".apk");
        // The receiver is registered before enqueue, so the completion broadcast cannot arrive
        // with no one listening.
        context.registerReceiver(DownloadCompleteReceiver.getInstance(),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ((DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(request);
        // The flag stays true until the receiver sees ACTION_DOWNLOAD_COMPLETE and clears it.
        DownloadCompleteReceiver.listening = true;
    }

    /**
     * Waits for the download to finish, then opens the installer only if the file looks like a
     * build of this same app.
     */
    static class DownloadCompleteReceiver extends BroadcastReceiver {
        public static boolean listening = false;
        private static DownloadCompleteReceiver instance;
        /**
         * A single lazily created instance, so the object unregistered in onReceive is the one
         * update registered.
         */
        public static DownloadCompleteReceiver getInstance() {
            if(instance == null) {
                instance = new DownloadCompleteReceiver();
            }
            return instance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored and leave the receiver registered.
            if (intent.getAction().equals(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // The ID defaults to 0 if the extra is missing. getUriForDownloadedFile returns
                // null for a download that did not succeed, and that skips the install.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager downloadManager = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                if(uri != null && isSignedLikeInstalled(context, uri)) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri,
                            "application/vnd.android.package-archive");
                    // NEW_TASK is required because the activity is started from a receiver
                    // context, not an Activity.
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                }
                // Unregistering and clearing the flag happen whether or not the installer opened,
                // so a later update call can queue a new download.
                context.unregisterReceiver(getInstance());
                listening = false;
            }
        }

        /**
         * Copies the content URI into update.apk in the cache dir, because getPackageArchiveInfo
         * needs a file path. It returns true only if the archive's package name equals this app's,
         * the archive has at least one signature, and the arrays match element by element. Any
         * exception returns false.
         */
        private static boolean isSignedLikeInstalled(Context context, Uri uri) {
            File copy = new File(context.getCacheDir(), "update.apk");
            InputStream in = null;
            OutputStream out = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                if (in == null) return false;
                out = new FileOutputStream(copy);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Closed before parsing so every byte is on disk. Setting it to null keeps finally
                // from closing it a second time.
                out.close();
                out = null;
                PackageManager pm = context.getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(copy.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                // Arrays.equals needs the same length and order, so an archive with an extra or
                // reordered signature fails.
                return archive != null && context.getPackageName().equals(archive.packageName)
                        && archive.signatures != null && archive.signatures.length > 0
                        && Arrays.equals(archive.signatures, installed.signatures);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The cache copy is deleted on every path, including after an exception.
                copy.delete();
            }
        }
    }
}
