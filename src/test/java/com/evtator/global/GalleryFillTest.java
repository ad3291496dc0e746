/*
 * Two Robolectric tests of the first sync and of a relaunch. Each prepares a new device through
 * Host, creates SyncService and boots KimiActivity, then compares the gallery and the stored data
 * with ReaderServer's articles. The second test adds five more articles first so there are enough
 * ids to page through and still fill a window.
 */
package com.evtator.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.evtator.Host;
import com.evtator.service.FileHelper;
import com.evtator.service.SyncService;
import com.garnemex.reader.R;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryFillTest {

    @Test
    public void firstSyncFillsTheGalleryWithTheServersArticles() {
        Host.newDevice(false);
        SyncService service = Host.createService();
        KimiActivity kimi = Host.boot(service);
        WebViewGallery gallery = (WebViewGallery) kimi.findViewById(R.id.gallery_webview);
        // Each page must show its own article's title in the HTML last loaded into its WebView.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            WebView page = (WebView) gallery.getChildAt(i);
            String id = gallery.getContainer(i).getDataItem().dataId;
            String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
            assertTrue(id + " shows its title", html.contains(ReaderServer.titleOf(id)));
        }
        // The id list is saved in the background, so the test waits until the stored string starts
        // with the first id followed by "_" instead of reading it at once.
        Host.waitFor("ids persisted", () -> service.getSharedPreferences(SyncService.PREFS_KIMI_SP, 0)
                .getString(SyncService.PREFS_ID_LIST, "").startsWith("RD1001_"));
        for (String id : ReaderServer.articleIds()) {
            // Bodies are downloaded after the list, one file per id, so each is waited for
            // separately.
            Host.waitFor("body of " + id, () -> FileHelper.getItemFileHelper().getOriginalFileById(id).exists());
        }
        // The service must hold one id for each article on the server.
        assertEquals(ReaderServer.articleIds().size(), service.getIdList().size());
    }

    @Test
    public void aNewKimiActivityShowsThePagesAroundTheCurrentArticle() {
        Host.moreArticles();
        Host.newDevice(true);
        SyncService service = Host.createService();
        KimiActivity kimi = Host.boot(service);
        // Each tap moves one position, so three taps from the first entry make the fourth entry
        // current.
        for (int i = 0; i < 3; i++) {
            Host.next(kimi);
        }
        // Only the activity ends; the service created above stays bound for the new launch.
        kimi.finish();
        WebViewGallery gallery = (WebViewGallery) Host.launch().findViewById(R.id.gallery_webview);
        List<String> pages = new ArrayList<String>();
        for (int i = 0; i < gallery.getChildCount(); i++) {
            pages.add(gallery.getContainer(i).getDataItem().dataId);
        }
        // A fresh KimiActivity must rebuild its window from the service's list: the first seven
        // ids, with the current one three positions in.
        assertEquals(service.getIdList().subList(0, 7), pages);
        assertEquals("RD1003", gallery.getCurContainer().getDataItem().dataId);
    }
}
