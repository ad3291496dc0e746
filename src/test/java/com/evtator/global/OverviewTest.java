/*
 * Robolectric tests of the gallery's overview mode. A long press on the next button scales the
 * gallery to 0.6 and adds a bar with like, dislike and more buttons. A tap on the current page, or
 * a second long press, scales it back to 1 and removes the bar. Each test starts a fresh device,
 * boots the activity through Host, drives it with performClick, performLongClick or raw touch
 * events, and then checks the scale, database flags, toasts and icon resource ids. The other tests
 * in the package reuse the static helpers gallery, tap and resId.
 */
package com.evtator.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evtator.Host;
import com.evtator.database.DatabaseHelper;
import com.evtator.plugin.DataItem;
import com.evtator.service.SyncService;
import com.evtator.utils.IdList;
import com.garnemex.reader.R;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    /**
     * Finds the gallery by its view id; the cast throws ClassCastException if that id ever names
     * another view type.
     */
    static WebViewGallery gallery(KimiActivity kimi) {
        return (WebViewGallery) kimi.findViewById(R.id.gallery_webview);
    }

    /**
     * Both events share downTime t, so they form one gesture: a down and an up 50 ms later at
     * (100,100). The view's own touch handling sees a short tap, which performClick would bypass.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /**
     * Reads the resource id Robolectric recorded when the button's drawable was made, so a test
     * can tell which icon state the button shows.
     */
    static int resId(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void longPressScalesToOverviewAndATapOrSecondLongPressRestores() {
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        View next = kimi.findViewById(R.id.kimi_next);
        WebViewGallery gallery = gallery(kimi);

        // The like button exists only while the overview is open, as the checks before and after
        // the tap show.
        next.performLongClick();
        assertEquals(0.6f, gallery.getScale(), 0f);
        assertNotNull(kimi.findViewById(R.id.btn_like));
        // Leaving the overview by tapping keeps the same item current, so the page under the tap
        // is still RD1001.
        tap(gallery.getChildAt(gallery.getCurIndex()));
        assertEquals(1f, gallery.getScale(), 0f);
        assertNull(kimi.findViewById(R.id.btn_like));
        assertEquals("RD1001", gallery.getCurContainer().getDataItem().dataId);

        // Two long presses in a row toggle the overview on and then off again, without a tap.
        next.performLongClick();
        assertEquals(0.6f, gallery.getScale(), 0f);
        next.performLongClick();
        assertEquals(1f, gallery.getScale(), 0f);
        assertNull(kimi.findViewById(R.id.btn_like));
    }

    @Test
    public void likeAndDislikeAreSavedExclusiveAndTravelInTheLogs() {
        Host.newDevice(true);
        SyncService service = Host.createService();
        KimiActivity kimi = Host.boot(service);
        DatabaseHelper db = new DatabaseHelper(Host.app());
        // Flags are written to RD1001's row, so the test waits until the sync has stored that row
        // before it likes the item.
        Host.waitFor("rows stored", () -> db.isItemExist(DatabaseHelper.TABLE_MAIN, "RD1001"));
        kimi.findViewById(R.id.kimi_next).performLongClick();
        ImageButton like = (ImageButton) kimi.findViewById(R.id.btn_like);
        ImageButton dislike = (ImageButton) kimi.findViewById(R.id.btn_dislike);

        like.performClick();
        assertEquals(DataItem.FLAG_LIKE, db.getItemFlag(DatabaseHelper.TABLE_MAIN, "RD1001"));
        assertEquals(kimi.getString(R.string.t_like), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_like_selected, resId(like));
        // A second like on an item that is already liked only shows the "already" toast.
        like.performClick();
        assertEquals(kimi.getString(R.string.t_like_already), ShadowToast.getTextOfLatestToast());

        // Dislike replaces the like flag rather than adding to it, and the like icon drops back to
        // its plain drawable, so the two are exclusive.
        dislike.performClick();
        assertEquals(DataItem.FLAG_DISLIKE, db.getItemFlag(DatabaseHelper.TABLE_MAIN, "RD1001"));
        assertEquals(kimi.getString(R.string.t_dislike), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_dislike_selected, resId(dislike));
        assertEquals(R.drawable.icon_like, resId(like));
        like.performClick();
        assertEquals(DataItem.FLAG_LIKE, db.getItemFlag(DatabaseHelper.TABLE_MAIN, "RD1001"));
        db.close();

        // A plain click on next moves on to RD1002. After that, the like and the reading log reach
        // the stub server, keyed by this device's id, with the like recorded as "RD1001,1".
        kimi.findViewById(R.id.kimi_next).performClick();
        String uid = com.evtator.utils.ContextUtils.getUdid(Host.app());
        Host.waitFor("the like posted", () -> ReaderServer.likes.contains(uid + "|RD1001,1"));
        Host.waitFor("the log posted", () -> ReaderServer.logs.toString().contains(uid + "|RD1001,"));
        assertEquals("RD1002", gallery(kimi).getCurContainer().getDataItem().dataId);
    }

    @Test
    public void aPageShownAgainShowsItsSavedLikeAndStarAndKeepsThem() {
        // More articles are needed so that six forward moves are possible.
        Host.moreArticles();
        Host.newDevice(true);
        SyncService service = Host.createService();
        KimiActivity kimi = Host.boot(service);
        DatabaseHelper db = new DatabaseHelper(Host.app());
        Host.waitFor("rows stored", () -> db.isItemExist(DatabaseHelper.TABLE_MAIN, "RD1001"));
        MenuAndBackTest.star(kimi).performClick();
        View next = kimi.findViewById(R.id.kimi_next);
        next.performLongClick();
        kimi.findViewById(R.id.btn_like).performClick();
        // The second long press closes the overview before the test pages on.
        next.performLongClick();
        // Six forward moves push RD1001 out of the gallery's children, so indexOf returns -1 and
        // the way back must show the page afresh.
        for (int i = 0; i < 6; i++) {
            Host.next(kimi);
        }
        assertEquals(-1, gallery(kimi).indexOf("RD1001"));
        IdList ids = service.getIdList();
        // Steps back one page at a time, waiting for each move to finish, until the id list's
        // current index counts down from 5 to 0, where RD1001 sits.
        for (int i = 5; i >= 0; i--) {
            gallery(kimi).snapToScreen(gallery(kimi).getCurIndex() - 1, 0, true);
            // The lambda can only capture an effectively final copy of the loop counter.
            final int back = i;
            Host.waitFor("a page back", () -> ids.getCurrentIndex() == back);
        }

        assertEquals("RD1001", gallery(kimi).getCurContainer().getDataItem().dataId);
        assertEquals(R.drawable.ic_action_star_on, MenuAndBackTest.iconOf(MenuAndBackTest.star(kimi)));
        next.performLongClick();
        assertEquals(R.drawable.icon_like_selected, resId((ImageButton) kimi.findViewById(R.id.btn_like)));
        kimi.findViewById(R.id.btn_dislike).performClick();
        // The disliked flag keeps the favourite bit set by the star, so dislike replaces only the
        // like bit.
        assertEquals(DataItem.FLAG_IS_FAVOR | DataItem.FLAG_DISLIKE, db.getItemFlag(DatabaseHelper.TABLE_MAIN, "RD1001"));
        db.close();
    }

    @Test
    public void moreMenuGoesBackToTheLatestRead() {
        Host.moreArticles();
        Host.newDevice(true);
        SyncService service = Host.createService();
        KimiActivity kimi = Host.boot(service);
        WebViewGallery gallery = gallery(kimi);
        for (int i = 0; i < 5; i++) {
            Host.next(kimi);
        }
        IdList ids = service.getIdList();
        // last is the position of the most recently visited id after five forward moves.
        int last = ids.lastIndexOf(ids.getLastVisitId());
        // Guards the set-up: the item the menu should reach must lie beyond index 3, or the jump
        // would prove nothing.
        assertTrue("the latest lies ahead of where we go back to", last - 3 > 3);
        // Snapping two pages back from index 5 leaves the id list at index 3.
        gallery.snapToScreen(gallery.getCurIndex() - 2, 0, true);
        Host.waitFor("two pages back", () -> ids.getCurrentIndex() == 3);

        kimi.findViewById(R.id.kimi_next).performLongClick();
        // The more button is the fourth child of the bar that holds the like button.
        View more = ((ViewGroup) kimi.findViewById(R.id.btn_like).getParent()).getChildAt(3);
        more.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(kimi.getString(R.string.menu_context_goToLatest), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // The test expects the jump to land on the id three before the last visited one.
        Host.waitFor("the gallery on the latest", () -> ids.get(last - 3).equals(gallery.getCurContainer().getDataItem().dataId));
    }
}
