/*
 * Tests image localisation and log posting in the sync service against the stub reader server.
 * After a foreground sync, an article with images gets a non-empty adjusted file whose detail
 * links to local image files, while articles with no images or an unparsable body get an empty
 * adjusted file that marks them done. Removed external storage holds localisation back until a
 * media-mounted broadcast. Logs and likes are posted as uid-prefixed records; while the server is
 * down they are saved to the private files "logs" and "likes", then sent and emptied when a
 * service is next created.
 */
package com.evtator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.evtator.Host;
import com.evtator.plugin.DataItem;
import com.evtator.utils.ContextUtils;
import com.garnemex.stub.ReaderServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesAndLogsTest {

    @Test
    public void onWifiTheImagesOfHtmlArticlesAreFetchedAndTheDetailPointsAtThem() throws Exception {
        // A body that is not JSON, which must still end with an empty adjusted file.
        ReaderServer.addBody("RD8001", "READER", "not json");
        // An image url whose path has no dot.
        ReaderServer.addArticle("RD8002", "READER", "无扩展名", "<img src=\"http://localhost/img/map\">", 1700000000L);
        ReaderServer.addArticle("RD8003", "READER", "矢量图", "<img src=\"" + ReaderServer.API + "img/logo.svg\">", 1700000000L);
        Host.newDevice(true);
        SyncService service = Host.createService();
        SyncTest.command(service, SyncService.ACTION_APP_FOREGROUND);
        FileHelper files = FileHelper.getItemFileHelper();
        // A non-empty adjusted file shows that localisation of RD1001 has finished.
        Host.waitFor("RD1001 adjusted", () -> files.getAdjustedFileById("RD1001").length() > 0);

        File[] images = files.getImgDirById("RD1001").listFiles();
        assertEquals(1, images.length);
        DataItem item = new DataItem();
        item.dataId = "RD1001";
        assertEquals(FileHelper.READ_BODY_SUC, files.readBody(item));
        String detail = new JSONObject(item.body).getString("detail");
        // The detail now holds the saved file's Uri and no address on the stub server.
        assertTrue(detail, detail.contains("src=\"" + android.net.Uri.fromFile(images[0]) + "\""));
        assertTrue(!detail.contains(ReaderServer.API));

        Host.waitFor("the others marked done", () -> files.getAdjustedFileById("RD8001").exists()
                && files.getAdjustedFileById("RD1002").exists());
        // Zero-length adjusted files mark articles that were handled with nothing rewritten.
        assertEquals(0, files.getAdjustedFileById("RD8001").length());
        assertEquals(0, files.getAdjustedFileById("RD1002").length());

        // A url without a dot, and a picture that the bitmap check can't read but the plain
        // download saves, are localised too.
        for (String id : new String[] {"RD8002", "RD8003"}) {
            Host.waitFor(id + " adjusted", () -> files.getAdjustedFileById(id).length() > 0);
            item.dataId = id;
            // Clearing body makes readBody fill it again for the next id.
            item.body = null;
            files.readBody(item);
            detail = new JSONObject(item.body).getString("detail");
            assertTrue(detail, detail.contains(Uri.fromFile(files.getImgDirById(id).listFiles()[0]).toString()));
        }
    }

    @Test
    public void aRemountedCardResumesImageLocalisation() {
        Host.newDevice(true);
        SyncService service = Host.createService();
        // Storage is reported removed before the sync, so the article is stored but no adjusted
        // file appears within 1.5 s.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SyncTest.command(service, SyncService.ACTION_APP_FOREGROUND);
        FileHelper files = FileHelper.getItemFileHelper();
        Host.waitFor("RD1001 stored", () -> files.getOriginalFileById("RD1001").length() > 0);
        Host.pass(1500);
        assertFalse(files.getAdjustedFileById("RD1001").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mounted broadcast resumes the pending localisation.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        Host.waitFor("RD1001 adjusted", () -> files.getAdjustedFileById("RD1001").length() > 0);
    }

    @Test
    public void logsAndLikesArePostedAndKeptWhileTheServerIsDown() throws Exception {
        Host.newDevice(true);
        SyncService service = Host.createService();
        String uid = ContextUtils.getUdid(Host.app());
        BrowseLog log = new BrowseLog();
        log.dataId = "RD1001";
        log.stayed = 12;
        log.timestamp = 1700000000L;
        log.like = -1;
        service.sendLog(log);
        // A log posts as uid|id,stayed,timestamp and its like as uid|id,like.
        Host.waitFor("the log posted", () -> ReaderServer.logs.contains(uid + "|RD1001,12,1700000000"));
        Host.waitFor("the like posted", () -> ReaderServer.likes.contains(uid + "|RD1001,-1"));

        ReaderServer.stop();
        try {
            log.dataId = "RD1002";
            service.sendLog(log);
            Host.pass(2500);
            // With the server stopped, the log is saved as id_stayed_timestamp_like and the like
            // as id_like, one per line.
            assertEquals("RD1002_12_1700000000_-1\n", read("logs"));
            assertEquals("RD1002_-1\n", read("likes"));
        } finally {
            // Restarted in finally so the stub serves the rest of the test even if an assertion
            // fails.
            Host.startServer();
        }
        // A newly created service sends the saved lines and then empties both files.
        Robolectric.buildService(SyncService.class).create();
        Host.waitFor("sent on the next launch", () -> ReaderServer.logs.contains(uid + "|RD1002,12,1700000000")
                && ReaderServer.likes.contains(uid + "|RD1002,-1"));
        Host.waitFor("files emptied", () -> read("logs").isEmpty() && read("likes").isEmpty());
    }

    @Test
    public void savedLogLinesOfAnyLengthAreReadBack() throws Exception {
        Host.newDevice(true);
        try (FileOutputStream out = Host.app().openFileOutput("logs", Context.MODE_PRIVATE)) {
            // Lines with zero to four underscores: missing fields post as 0, a fourth field is
            // left out of the log, and the five-field line posts as null,0,0.
            out.write("a1\na2_30\na3_30_42\na4_30_42_1\na5_1_2_3_4\n".getBytes("utf-8"));
        }
        try (FileOutputStream out = Host.app().openFileOutput("likes", Context.MODE_PRIVATE)) {
            out.write("b1\nb2_-1\n".getBytes("utf-8"));
        }
        Host.createService();
        String uid = ContextUtils.getUdid(Host.app());
        Host.waitFor("the saved logs posted", () -> ReaderServer.logs.contains(
                uid + "|a1,0,0|a2,30,0|a3,30,42|a4,30,42|null,0,0"));
        // A like line without a value posts as 0.
        Host.waitFor("the saved likes posted", () -> ReaderServer.likes.contains(uid + "|b1,0|b2,-1"));
    }

    /**
     * Reads a whole private app file as UTF-8 text.
     */
    static String read(String file) throws Exception {
        try (java.io.FileInputStream in = Host.app().openFileInput(file)) {
            return new String(in.readAllBytes(), "utf-8");
        }
    }
}
