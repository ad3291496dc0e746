/*
 * Tests how the reading screen handles items it cannot show, missing data and presses made too
 * fast. The first test disables the SYSTEM plugin through PluginManager's private label map, adds
 * a VIDEO article and a READER article with an unparsable body to the stub server, then pages
 * through and collects which ids reached the gallery. The second starts with Wi-Fi down and an
 * empty id list, then lets a press on next start the sync once the network is back. The third
 * checks that presses during a page switch are ignored, that the end of the list shows a toast,
 * and that a later sync lets reading go on.
 */
package com.evtator.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.evtator.Host;
import com.evtator.plugin.DataItem;
import com.evtator.plugin.PluginEntry;
import com.evtator.plugin.PluginManager;
import com.evtator.service.ServiceHelper;
import com.evtator.service.SyncService;
import com.garnemex.reader.R;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReadingErrorsTest {

    @Test
    public void itemsWithoutAnEnabledPluginAreLeftOutAndABadBodyShowsTheErrorPage() {
        ReaderServer.addArticle("VID3001", "VIDEO", "视频", "<p>视频</p>", 1700000000L);
        ReaderServer.addBody("RD3002", "READER", "not json");
        Host.newDevice(true);
        Host.network(ConnectivityManager.TYPE_MOBILE, true);
        SyncService service = Host.createService();
        // Plugins are loaded first so that the SYSTEM entry exists in the map when it is disabled.
        PluginManager.getDefault(Host.app()).loadAllPlugins();
        HashMap<String, PluginEntry> plugins =
                ReflectionHelpers.getField(PluginManager.getDefault(Host.app()), "mPluginsByLabel");
        // The finally block turns the plugin back on even if an assertion fails, so later tests
        // see it enabled.
        plugins.get("SYSTEM").disabled = true;
        try {
            KimiActivity kimi = Host.boot(service);
            WebViewGallery gallery = OverviewTest.gallery(kimi);
            Set<String> shown = new HashSet<String>();
            // Up to five rounds: record the id of every child now in the gallery, and move on only
            // while pages remain to the right.
            for (int i = 0; i < 5; i++) {
                for (int p = 0; p < gallery.getChildCount(); p++) {
                    shown.add(gallery.getContainer(p).getDataItem().dataId);
                }
                if (gallery.getRightPageCount() > 0) {
                    Host.next(kimi);
                }
            }
            // The message lists every id shown, which helps when an expected id is missing.
            assertTrue(shown.toString(), shown.contains("RD1004") && shown.contains("RD3002"));
            // SYS2001 belongs to the disabled SYSTEM plugin and VID3001 carries the VIDEO label;
            // both are left out of the gallery.
            assertFalse(shown.contains("SYS2001"));
            assertFalse(shown.contains("VID3001"));
            WebView bad = (WebView) gallery.getChildAt(gallery.indexOf("RD3002"));
            assertEquals("file:///android_asset/reader/error.html", shadowOf(bad).getLastLoadedUrl());
            // A container for an item with an empty id is built and released at once; the test
            // only needs this not to throw.
            DataItem noId = new DataItem();
            noId.dataId = "";
            new WebviewContainer(kimi, noId, 0).release();
        } finally {
            plugins.get("SYSTEM").disabled = false;
        }
    }

    @Test
    public void withNoItemsTheGalleryStaysEmptyAndNextAsksForASync() {
        Host.newDevice(true);
        Host.network(ConnectivityManager.TYPE_WIFI, false);
        SyncService service = Host.createService();
        // launch, unlike boot, delivers no service commands, so they are handed over here after
        // the activity exists.
        KimiActivity kimi = Host.launch();
        Host.deliverCommands(service);
        WebViewGallery gallery = OverviewTest.gallery(kimi);
        View next = kimi.findViewById(R.id.kimi_next);
        next.performClick();
        // Giving pending work 1.5 s shows that next, without a network, neither fills the gallery
        // nor adds ids.
        Host.pass(1500);
        assertEquals(0, gallery.getChildCount());
        assertEquals(0, service.getIdList().size());

        Host.network(ConnectivityManager.TYPE_WIFI, true);
        // With Wi-Fi back, the same press on next starts a sync, and RD1001 appears as the first
        // page.
        next.performClick();
        Host.waitFor("the sync next asked for", () -> gallery.getChildCount() > 0);
        assertEquals("RD1001", gallery.getCurContainer().getDataItem().dataId);
    }

    @Test
    public void pressesOnNextWhileSwitchingDoNothingAndTheEndSaysTooFast() {
        Host.newDevice(true);
        SyncService service = Host.createService();
        KimiActivity kimi = Host.boot(service);
        // This text is the toast shown when next is pressed at the last page.
        String tooFast = "你看的太快了！";
        assertFalse("no toast when the gallery fills", tooFast.equals(ShadowToast.getTextOfLatestToast()));
        View next = kimi.findViewById(R.id.kimi_next);
        next.performClick();
        long t = SystemClock.uptimeMillis();
        // A raw tap on next arrives while the switch from performClick is still running; the
        // checks below show that only one move happened and one read was counted.
        next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        next.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Host.waitFor("the switch to end", next::isEnabled);
        assertEquals("RD1002", GuideAndPagingTest.current(kimi));
        assertEquals(1, GuideAndPagingTest.prefs().getInt(KimiActivity.PREFS_READ_COUNT, 0));

        // Presses next up to ten times, each time waiting for either the switch to end or the
        // toast, and stops at the first toast.
        for (int i = 0; i < 10 && !tooFast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            next.performClick();
            Host.waitFor("the switch to end or the toast",
                    () -> next.isEnabled() || tooFast.equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals(tooFast, ShadowToast.getTextOfLatestToast());
        WebViewGallery gallery = OverviewTest.gallery(kimi);
        // The toast comes when the current page is the last child of the gallery, and next stays
        // enabled afterwards.
        assertEquals(gallery.getChildCount() - 1, gallery.getCurIndex());
        assertTrue("next works again", next.isEnabled());

        Host.moreArticles();
        // Zeroing the last sync time and sending the foreground command starts the sync the test
        // waits for, which brings in RD1005.
        GuideAndPagingTest.prefs().edit().putLong(SyncService.PREFS_LAST_SYNC_TIME, 0).commit();
        ServiceHelper.sendCommand(Host.app(), SyncService.ACTION_APP_FOREGROUND);
        Host.deliverCommands(service);
        Host.waitFor("a later sync", () -> service.getIdList().contains("RD1005"));
        Host.pass(1500);
        Host.next(kimi);
        assertEquals("RD1005", GuideAndPagingTest.current(kimi));
    }
}
