/*
 * Tests the update check against the stub server's GET /app/latestVersion. A newer version shows a
 * dialog; its positive button enqueues a Wi-Fi-only DownloadManager request for the APK and stores
 * the download id in preferences. A forced update leaves a blocking progress dialog, and the next
 * check offers an exit. The tests also check that a cancelled version stays quiet, that no request
 * goes out within the check interval or without a network, and that a completed download is
 * installed only when the archive's signature matches the app's. Preference keys are used as
 * literal strings, and checkAgain clears the stored check time to stand in for a later launch.
 */
package com.evtator.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.evtator.Host;
import com.garnemex.reader.R;
import com.garnemex.stub.ReaderServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @After
    public void latestIsTheAppsOwn() {
        // Version 12 shows no dialog at boot, as the interval test sees; resetting it after each
        // test keeps a newer version from leaking into the next one.
        ReaderServer.setLatestVersion(12, false);
    }

    static int checks() {
        int n = 0;
        // Iterates a copy so that requests the stub server records meanwhile do not disturb the
        // loop.
        for (String r : new ArrayList<String>(ReaderServer.requests)) {
            n += r.equals("GET /app/latestVersion") ? 1 : 0;
        }
        return n;
    }

    static AlertDialog askedAfter(AlertDialog previous) {
        // Waits until the latest alert dialog differs from previous; passing null waits for the
        // first dialog of the test.
        Host.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Checks again as a later launch would once the check interval has passed. */
    static void checkAgain(KimiActivity kimi) {
        // With the stored check time gone, the interval no longer blocks the fresh KimiUpdate's
        // check.
        GuideAndPagingTest.prefs().edit().remove("last_check_update").commit();
        kimi.mKimiUpdate = new KimiUpdate(kimi);
        kimi.mKimiUpdate.checkUpdate();
    }

    @Test
    public void newerVersionAsksAndUpdateEnqueuesAWifiOnlyDownload() throws Exception {
        ReaderServer.setLatestVersion(13, false);
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        AlertDialog dialog = askedAfter(null);
        assertEquals(kimi.getString(R.string.msg_update), shadowOf(dialog).getMessage());
        assertEquals(kimi.getString(R.string.btn_txt_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // A file left by an earlier update must be gone after the positive press, because the
        // download is written to this same path.
        File apk = new File(Environment.getExternalStorageDirectory(), ".garnemex/tmp.apk");
        apk.getParentFile().mkdirs();
        assertTrue("an earlier update's download", apk.createNewFile());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse("the download service writes over no file", apk.exists());

        // The positive press stores the id of the enqueued download under this key, which the test
        // uses to find the request.
        long id = GuideAndPagingTest.prefs().getLong("last_update_download_id", -1);
        DownloadManager.Request request = shadowOf(Host.app().getSystemService(DownloadManager.class)).getRequest(id);
        assertEquals(Uri.parse(ReaderServer.API + "download/reader.apk"), shadowOf(request).getUri());
        // The request allows Wi-Fi only, never roaming, and writes to the same tmp.apk path.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertFalse(shadowOf(request).getAllowedOverRoaming());
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());
        assertFalse(GuideAndPagingTest.prefs().getBoolean("update_forced", true));
        assertEquals(kimi.getString(R.string.msg_downloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forcedUpdateBlocksAndItsNegativeButtonExits() {
        ReaderServer.setLatestVersion(13, true);
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        AlertDialog dialog = askedAfter(null);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(GuideAndPagingTest.prefs().getBoolean("update_forced", false));
        // After a forced update is accepted, a progress dialog stays up and the activity keeps
        // running.
        ProgressDialog blocking = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(blocking.isShowing());
        assertFalse(kimi.isFinishing());

        checkAgain(kimi);
        AlertDialog again = askedAfter(blocking);
        // On the next check of a forced update, the negative button reads exit and pressing it
        // finishes the activity.
        assertEquals(kimi.getString(R.string.btn_txt_exit), again.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        press(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(kimi.isFinishing());
    }

    @Test
    public void cancelKeepsTheSameVersionQuietButANewerOneAsks() {
        ReaderServer.setLatestVersion(13, false);
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        AlertDialog dialog = askedAfter(null);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        // Counting requests shows that the check really ran; the unchanged latest dialog then
        // shows that the cancelled version 13 asked nothing.
        int before = checks();
        checkAgain(kimi);
        Host.waitFor("the check", () -> checks() == before + 1);
        Host.pass(1000);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // A version above the one cancelled shows the dialog again.
        ReaderServer.setLatestVersion(14, false);
        checkAgain(kimi);
        askedAfter(dialog);
    }

    @Test
    public void noCheckWithinTheIntervalOrWithoutNetworkAndNothingForTheSameVersion() {
        Host.newDevice(true);
        int before = checks();
        KimiActivity kimi = Host.boot(Host.createService());
        // Booting makes exactly one check, stores its time, and shows no dialog for the app's own
        // version.
        Host.waitFor("the check", () -> checks() == before + 1);
        Host.waitFor("the check stored", () -> GuideAndPagingTest.prefs().contains("last_check_update"));
        Host.pass(1000);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        ReaderServer.setLatestVersion(13, false);
        // A check right after the first falls within the interval and sends nothing, even though
        // 13 is now available.
        kimi.mKimiUpdate.checkUpdate();
        GuideAndPagingTest.prefs().edit().remove("last_check_update").commit();
        Host.network(ConnectivityManager.TYPE_WIFI, false);
        // With the stored time removed but Wi-Fi down, the check still sends nothing, so the count
        // stays at one.
        kimi.mKimiUpdate.checkUpdate();
        Host.pass(1000);
        assertEquals(before + 1, checks());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFinishedDownloadIsInstalledOnlyWithTheAppsSignature() throws Exception {
        ReaderServer.setLatestVersion(13, false);
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        press(askedAfter(null), DialogInterface.BUTTON_POSITIVE);
        long id = GuideAndPagingTest.prefs().getLong("last_update_download_id", -1);
        DownloadManager downloads = Host.app().getSystemService(DownloadManager.class);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(Environment.getExternalStorageDirectory(), ".garnemex/tmp.apk");
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);

        // With no archive info set up, the written file's signature does not match, so the
        // complete broadcast deletes it and starts nothing.
        write(apk);
        Host.app().sendBroadcast(complete);
        Host.waitFor("the foreign archive deleted", () -> !apk.exists());
        assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());

        // Robolectric reads no signatures from an archive: it hands in what the archive holds.
        write(apk);
        // The same signature is given to the installed package and to the archive, so the two
        // match.
        Signature own = new Signature("0a0b0c");
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).signatures =
                new Signature[] {own};
        PackageInfo archive = new PackageInfo();
        archive.packageName = Host.app().getPackageName();
        archive.signatures = new Signature[] {own};
        shadowOf(Host.app().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        Host.app().sendBroadcast(complete);
        // The install is an ACTION_VIEW of the file's URI with the package-archive MIME type, and
        // the file is kept.
        Host.waitFor("the install", () -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(apk.exists());
    }

    /** A press on the dialog's button; the dialog runs its listener from the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the button's listener, which the dialog posts to the main looper, before the
        // caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are not a real archive; only the package manager's archive info decides
            // the signature.
            out.write("PK not really an archive".getBytes("utf-8"));
        }
    }
}
