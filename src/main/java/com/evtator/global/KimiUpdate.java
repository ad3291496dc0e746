/*
 * Checks a server for a newer app version, asks the user to update, downloads the package through
 * the system DownloadManager and installs it once its signatures match the installed app's.
 * checkUpdate throttles itself with a timestamp in shared preferences and runs the request on a
 * background thread, which calls update to post a dialog on the UI thread. Accepting enqueues a
 * download whose id and force flag go into preferences, and the receiver added by
 * registerDownloadReceiver matches completion broadcasts against that id. Declining an optional
 * update writes the version and time to a private file, which the constructor reads back to keep
 * the prompt quiet for a while. Declining a forced update finishes the activity, and accepting one
 * blocks the activity with a progress dialog.
 */
package com.evtator.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evtator.lib.request.RequestExecutor;
import com.evtator.lib.request.ServerError;
import com.evtator.utils.AnalysisUtils;
import com.evtator.utils.ContextUtils;
import com.evtator.utils.KimiDebug;
import com.evtator.utils.Utils;
import com.garnemex.reader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class KimiUpdate {
    /**
     * One hour in milliseconds; the intervals below are compared against differences of
     * System.currentTimeMillis().
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * 24 hours by default between server checks, replaced by the preference check_update_interval
     * when set.
     */
    private static final long DEFAULT_CHECK_UPDATE_INTERVAL = 24 * HOUR;
    /**
     * Quiet period after a decline, 7 days or 604,800,000 ms by default, replaced by the
     * preference version_no_disturb when set.
     */
    private static final long DEFAULT_NO_DISTURB_INTERVAL = 7 * 24 * HOUR;
    // system services
    private final Activity mActivity;
    private DownloadManager mDownloadManager;
    private BroadcastReceiver mDownloadReceiver;
    private SharedPreferences mPrefs;
    // configurations
    private long mCheckUpdateInterval;
    /**
     * Fixed download target in a hidden folder on external storage; each new download deletes it
     * first, and a failed signature check deletes it.
     */
    private File mUpdateTempFile;
    /**
     * Blocking dialog shown during a forced update; its dismiss listener finishes the activity.
     */
    private ProgressDialog mUpdateDialog;
    // variables
    private long mNoDisturbInterval;
    /**
     * Last declined update read from the update_canceled file; null when none is recorded or the
     * file cannot be read.
     */
    private Update mLastUpdate;
    /**
     * Cached in this object, not statically, so each KimiUpdate keeps its own second instance.
     */
    private KimiUpdate mKimiUpdate;

    public KimiUpdate(Activity kimi) {
        mActivity = kimi;
        // kimi_sp holds the check timestamp, both intervals, the download id and the force flag.
        mPrefs = mActivity.getSharedPreferences("kimi_sp", Activity.MODE_PRIVATE);
        mNoDisturbInterval = mPrefs.getLong("version_no_disturb", DEFAULT_NO_DISTURB_INTERVAL);
        mCheckUpdateInterval = mPrefs.getLong("check_update_interval", DEFAULT_CHECK_UPDATE_INTERVAL);
        mDownloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        mUpdateTempFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + ".garnemex", "tmp.apk");
        // Any read or parse failure, including a missing file on first run, leaves mLastUpdate
        // null, so no prompt is held back.
        String content = "";
        try {
            FileInputStream istream = mActivity.openFileInput("update_canceled");
            content = Utils.getInputStreamAsString(istream, "utf-8");
            if (content.length() > 0) {
                mLastUpdate = new Gson().fromJson(content, Update.class);
            }
        } catch (Exception e) {
            // ignore, no canceled update recorded
        }
    }

    public KimiUpdate getInstance() {
        if (mKimiUpdate == null) {
            mKimiUpdate = new KimiUpdate(mActivity);
        }
        return mKimiUpdate;
    }

    void checkUpdate() {
        long lastCheckUpdate = mPrefs.getLong("last_check_update", -1);
        // -1 means no check has been made yet. For example, a check at 10:00 with the 24-hour
        // default makes every call before 10:00 the next day return here.
        if (lastCheckUpdate != -1 && (System.currentTimeMillis() - lastCheckUpdate < mCheckUpdateInterval)) {// less than check update interval
            return;
        }
        boolean canRequest = ContextUtils.isServerReachable(mActivity);
        if (!canRequest) {
            return;
        }

        // start update
        new Thread() {
            @Override
            public void run() {
                super.run();
                // A blocking request, so it must stay off the UI thread; the result is either a
                // ServerError or an UpdateWrapper.
                Object obj = RequestExecutor.makeBlockRequest("GET", "app/latestVersion", null, 0, Update.UpdateWrapper.class, -1L);
                if (obj instanceof ServerError) {
                    if (KimiDebug.DEBUG_VERSION) {
                        Log.e("KimiActivity", obj.toString());
                    }
                } else {
                    // The timestamp is saved only when the request succeeds, so a failed check
                    // retries on the next call; an empty result still counts as a check.
                    mPrefs.edit().putLong("last_check_update", System.currentTimeMillis()).commit();
                    Update.UpdateWrapper wrapper = (Update.UpdateWrapper) obj;
                    Update result = wrapper.result;
                    if (result == null) {
                        return;
                    }
                    int localVersionCode = ContextUtils.getVersionCode(mActivity);
                    // Only a strictly higher server version code leads to a prompt; is_force equal
                    // to 1 makes the update mandatory.
                    if (localVersionCode < result.v_code) {
                        update(result.is_force == 1, result.link, result.v_code);
                    }
                }
            }
        }.start();
    }

    private void update(final boolean force, final String url, final int versionCode) {
        // The prompt is held back only for the same version code declined within the quiet period.
        // For example, version 12 declined three days ago stays quiet under the 7-day default,
        // while version 13 prompts at once.
        if (mLastUpdate != null && mLastUpdate.v_code == versionCode && ((System.currentTimeMillis() - mLastUpdate.lastCanceledTime) < mNoDisturbInterval)) {
            KimiDebug.Log("do not disturb user, version code=" + versionCode);
            return;
        }
        // update runs on the request thread, so the dialog is built on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // show dialog
                String params = String.valueOf(ContextUtils.getVersionCode(mActivity));
                AnalysisUtils.onEvent(mActivity,AnalysisUtils.STATIC_SHOW_UPDATE,params);// update_popup_show
                AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
                b.setTitle(R.string.tips);
                b.setMessage(R.string.msg_update);
                // A non-cancelable dialog cannot be closed with Back or an outside tap, so the
                // user has to pick one of the two buttons.
                b.setCancelable(false);
                b.setPositiveButton(R.string.btn_txt_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String params = String.valueOf(ContextUtils.getVersionCode(mActivity));
                        AnalysisUtils.onEvent(mActivity,"009",params);// update_download_click
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setAllowedOverRoaming(false);
                        // The download runs only over Wi-Fi and never while roaming. It writes
                        // into the fixed temp file, and the download service writes over no
                        // file, so an earlier download is deleted first.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        mUpdateTempFile.delete();
                        request.setDestinationUri(Uri.fromFile(mUpdateTempFile));
                        // The id is saved so the completion receiver can tell this download from
                        // others; commit writes synchronously before the UI changes.
                        long downloadId = mDownloadManager.enqueue(request);
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putLong("last_update_download_id", downloadId);
                        editor.putBoolean("update_forced", force);
                        editor.commit();
                        // deal ui
                        if (force) {
                            // A forced update blocks with a progress dialog, while an optional one
                            // only shows a toast and leaves the app usable.
                            showDialog(mActivity.getText(R.string.msg_downloading).toString());
                        } else {
                            Toast.makeText(mActivity, R.string.msg_downloading, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                b.setNegativeButton((force ? R.string.btn_txt_exit : R.string.btn_txt_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (force) {// force update,exit
                            // A declined forced update records no cancel, so the next check that
                            // gets past the throttle prompts again.
                            mActivity.finish();
                        } else {// not force update
                            String params = String.valueOf(ContextUtils.getVersionCode(mActivity));
                            AnalysisUtils.onEvent(mActivity,"008",params);// update_popup_close
                            // The cancel record holds only the version code and time; the
                            // constructor reads it back to apply the quiet period.
                            Update rlt = new Update();
                            rlt.lastCanceledTime = System.currentTimeMillis();
                            rlt.v_code = versionCode;
                            FileOutputStream fos = null;
                            try {
                                // MODE_PRIVATE replaces the file's contents, so only the latest
                                // decline is kept.
                                fos = mActivity.openFileOutput("update_canceled",Context.MODE_PRIVATE);
                                fos.write(new Gson().toJson(rlt).getBytes());
                                fos.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                    }
                });
                // BadTokenException is thrown when the activity's window is no longer valid; the
                // prompt is then skipped.
                try {
                    b.show();
                } catch (WindowManager.BadTokenException bte) {
                    // ignore, maybe for the activity
                }
            }
        });
    }

    private void showDialog(String msg) {
        // Replaces any earlier blocking dialog, and dismissing that earlier dialog also runs its
        // own finish-on-dismiss listener.
        dismissBlockDialog();
        mUpdateDialog = new ProgressDialog(mActivity);
        mUpdateDialog.setMessage(msg);
        mUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mActivity.finish();
            }
        });
        try {
            mUpdateDialog.show();
        } catch (WindowManager.BadTokenException bte) {
            // ignore, maybe for the activity
        }
    }

    void dismissBlockDialog() {
        if (mUpdateDialog != null) {
            try {
                // dismiss may throw when the window is gone; the field is cleared either way.
                mUpdateDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
            mUpdateDialog = null;
        }
    }

    void registerDownloadReceiver() {
        // The receiver is built once and reused across register and unregister pairs.
        if (mDownloadReceiver == null) {
            mDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        // Defaults differ, 0 for a missing extra and -1 for an unsaved preference,
                        // so two missing values never match.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        long lastDownloadId = mPrefs.getLong("last_update_download_id", -1);
                        if (downloadId == lastDownloadId) {
                            // The force choice is read back from preferences, where the accept
                            // handler stored it.
                            boolean forced = mPrefs.getBoolean("update_forced", false);
                            if (forced) {// force update, show dialog
                                showDialog(mActivity.getText(R.string.msg_installing).toString());
                            }
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(lastDownloadId);
                            Cursor c = mDownloadManager.query(query);
                            if (c.moveToFirst()) {
                                int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                int status = c.getInt(statusIndex);
                                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                    // Installs only a successful download whose package name and
                                    // signatures equal the installed app's; otherwise the file is
                                    // deleted. Any other status leaves the file in place.
                                    if (hasOwnSignature(mUpdateTempFile)) {
                                        ContextUtils.installPackage(mActivity, Uri.fromFile(mUpdateTempFile));
                                    } else {
                                        mUpdateTempFile.delete();
                                    }
                                }
                            }
                            c.close();
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        // Notification clicks are also delivered, but onReceive acts only on completion.
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mActivity.registerReceiver(mDownloadReceiver, filter);
    }

    private boolean hasOwnSignature(File apk) {
        PackageManager pm = mActivity.getPackageManager();
        // Reads the package file without installing it; the result is null when the file cannot be
        // parsed.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !mActivity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays in order, so the count and each
            // Signature must match.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    void unregisterDownloadReceiver() {
        if (mDownloadReceiver != null) {
            mActivity.unregisterReceiver(mDownloadReceiver);
            // Clearing the field lets a later register build a fresh receiver and makes a second
            // unregister do nothing.
            mDownloadReceiver = null;
        }
    }

    /** for Kimi Update */
    class Update implements ProguadSkipInterface {
        /**
         * Filled by Gson from the server JSON and from the cancel record; is_force equal to 1
         * marks a mandatory update.
         */
        public int is_force;
        public String link;
        public int v_code;
        public String v_name;

        // runtime
        public long lastCanceledTime;

        /**
         * Envelope of the server response; a null result means no version information, and
         * checkUpdate then stops.
         */
        class UpdateWrapper implements ProguadSkipInterface {
            public int code;
            public Update result;
        }
    }
}
