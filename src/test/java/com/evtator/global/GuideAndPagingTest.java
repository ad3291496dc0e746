/*
 * Robolectric tests of KimiActivity's first-run guide, its paging controls and its browse log,
 * each on a new device set up through Host. The guide test walks the ViewPager with the next
 * button and checks the boot counter in the shared preferences. The paging test taps next, fakes a
 * fling and touches during a snap, checking the read counter, the hint overlays and the current
 * article. The log test checks that reading time after a pause and resume reaches ReaderServer's
 * log.
 */
package com.evtator.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evtator.Host;
import com.evtator.service.SyncService;
import com.evtator.utils.ContextUtils;
import com.garnemex.reader.R;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideAndPagingTest {

    /**
     * The same preferences file that SyncService and KimiActivity use; mode 0 is private.
     */
    static SharedPreferences prefs() {
        return Host.app().getSharedPreferences(SyncService.PREFS_KIMI_SP, 0);
    }

    /** The hint overlay showing the given drawable, or null. */
    static ImageView hint(KimiActivity kimi, int drawable) {
        ViewGroup content = (ViewGroup) kimi.findViewById(R.id.kimi_main_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Matches on the resource id the drawable was created from, and skips image views with
            // no drawable.
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
                return (ImageView) v;
            }
        }
        return null;
    }

    static String current(KimiActivity kimi) {
        // Id of the article on the gallery's current page.
        return ((WebViewGallery) kimi.findViewById(R.id.gallery_webview)).getCurContainer().getDataItem().dataId;
    }

    @Test
    public void guideFlingsThroughItsPagesAndLaterLaunchesSkipIt() {
        Host.newDevice(false);
        // The service only answers binds here; there is no boot or sync wait, because the guide
        // shows before any articles arrive.
        Host.createService();
        KimiActivity kimi = Host.launch();
        ViewGroup content = (ViewGroup) kimi.findViewById(R.id.kimi_main_content);
        // The guide is expected as the last child of the main content view.
        ViewPager guide = (ViewPager) content.getChildAt(content.getChildCount() - 1);
        assertTrue(KimiActivity.User_guide_showing);
        View next = kimi.findViewById(R.id.kimi_next);
        // While the guide shows, next turns the guide's page instead of the gallery: 0 to 1, 1 to
        // 2, and a third tap closes it.
        next.performClick();
        assertEquals(1, guide.getCurrentItem());
        next.performClick();
        assertEquals(2, guide.getCurrentItem());
        next.performClick();
        assertFalse(KimiActivity.User_guide_showing);
        // Closing detaches the pager from the view tree instead of just hiding it.
        assertNull(guide.getParent());
        assertEquals(1, prefs().getInt("boot_times_12", 0));

        // A second launch in the same test counts as the second boot, so no pager is added and the
        // counter reads 2.
        KimiActivity again = Host.launch();
        ViewGroup content2 = (ViewGroup) again.findViewById(R.id.kimi_main_content);
        for (int i = 0; i < content2.getChildCount(); i++) {
            assertFalse(content2.getChildAt(i) instanceof ViewPager);
        }
        assertEquals(2, prefs().getInt("boot_times_12", 0));
    }

    @Test
    public void nextAndFlingPageOnCountReadsAndShowHints() {
        Host.moreArticles();
        // true marks the guide as seen, so the gallery hints show instead of the pager.
        Host.newDevice(true);
        SyncService service = Host.createService();
        KimiActivity kimi = Host.boot(service);
        WebViewGallery gallery = (WebViewGallery) kimi.findViewById(R.id.gallery_webview);
        // The first hint is up straight after boot, before any read.
        assertTrue(hint(kimi, R.drawable.f_guide_01) != null);
        assertEquals("RD1001", current(kimi));
        int pages = gallery.getChildCount();

        Host.next(kimi);
        assertEquals("RD1002", current(kimi));
        // Moving forward tops up the gallery, so it holds more pages than right after boot.
        assertTrue("topped up", gallery.getChildCount() > pages);
        // Each completed switch adds one to the read counter.
        assertEquals(1, prefs().getInt(KimiActivity.PREFS_READ_COUNT, 0));

        long t = SystemClock.uptimeMillis();
        // Swipe worked out: down at x 250, then five moves of 40 px each to x 210, 170, 130, 90,
        // 50 at 10 ms steps, and up at x 50 at 60 ms. That is 200 px left in 60 ms, which the
        // gallery takes as a fling to the next page.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        for (int i = 1; i <= 5; i++) {
            gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 250 - 40 * i, 200, 0));
        }
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 200, 0));
        View next = kimi.findViewById(R.id.kimi_next);
        // The fling's switch ends later on the device clock, so the test polls the read counter
        // until it reaches 2.
        Host.waitFor("the fling's switch", () -> prefs().getInt(KimiActivity.PREFS_READ_COUNT, 0) == 2);
        // The entry after RD1002 in the synced list is SYS2001, not an RD article.
        assertEquals("SYS2001", current(kimi));

        Host.next(kimi);
        Host.next(kimi);
        // After four reads the first hint is still up; the fifth read swaps it for the second
        // hint.
        assertTrue(hint(kimi, R.drawable.f_guide_01) != null);
        Host.next(kimi);
        assertEquals(5, prefs().getInt(KimiActivity.PREFS_READ_COUNT, 0));
        assertNull(hint(kimi, R.drawable.f_guide_01));
        assertTrue(hint(kimi, R.drawable.f_guide_02) != null);
        Host.next(kimi);
        Host.next(kimi);
        // Two more reads, seven in all, remove the second hint; with one position per read from
        // index 0, the current page is index 7.
        assertNull(hint(kimi, R.drawable.f_guide_02));
        assertEquals(service.getIdList().get(7), current(kimi));

        // A touch while a snap runs stops it, and the page follows the finger. Robolectric draws
        // no frames, so the test calls computeScroll as each frame's draw does.
        next.performClick();
        // One frame moves the snap part way, so it is still running when the finger lands.
        frames(gallery, 1);
        int x = gallery.getScrollX();
        t = SystemClock.uptimeMillis();
        // Down stops the snap, then a move 20 px left, from x 250 to 230, drags the page.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 230, 200, 0));
        frames(gallery, 2);
        // Two more frames change nothing beyond the drag: the scroll is exactly 20 px past where
        // the snap stopped.
        assertEquals(x + 20, gallery.getScrollX());
        // Lifts the finger where it last moved.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 230, 200, 0));
    }

    /**
     * Each step advances device time by 50 ms before computeScroll, so the scroller sees time pass
     * between frames.
     */
    static void frames(WebViewGallery gallery, int count) {
        for (int i = 0; i < count; i++) {
            Host.pass(50);
            gallery.computeScroll();
        }
    }

    @Test
    public void theBrowseLogCountsTheTimeReadAfterAResume() throws Exception {
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        // Pauses and resumes before the timed stay, so the check covers time read after a resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(kimi);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(kimi);
        // The plugin times the reading on the wall clock.
        Thread.sleep(2100);
        // Leaving RD1001 makes the plugin post its log entry for that article.
        Host.next(kimi);
        String uid = ContextUtils.getUdid(Host.app());
        // An entry reads uid|id,seconds,… as parsed below, so this waits for this device's RD1001
        // entry.
        Host.waitFor("the log posted", () -> ReaderServer.logs.toString().contains(uid + "|RD1001,"));
        String log = ReaderServer.logs.toString();
        // 8 is the length of "|RD1001,"; the number up to the next comma is the stay, e.g.
        // "uid|RD1001,2,x" gives 2.
        int stayed = Integer.parseInt(log.substring(log.indexOf("|RD1001,") + 8).split(",")[0]);
        // At least 2 because the test slept 2.1 s on the wall clock.
        assertTrue("stayed " + stayed, stayed >= 2);
    }
}
