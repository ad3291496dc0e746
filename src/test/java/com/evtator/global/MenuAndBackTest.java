/*
 * Robolectric tests of KimiActivity's action bar star, of the overflow entry that opens
 * BookmarksActivity, and of the two-press back exit. The star test toggles favourites on RD1001
 * and RD1002 in DatabaseHelper, checking the icon and toast each time, then opens the bookmarks
 * list and checks its contents and order. The back test checks that the first press only shows a
 * toast and the second moves the task back without finishing.
 */
package com.evtator.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evtator.Host;
import com.evtator.database.DatabaseHelper;
import com.evtator.reader.BookmarksActivity;
import com.garnemex.reader.R;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAndBackTest {

    static int iconOf(ActionMenuItemView star) {
        // The drawable resource the star's current icon was created from.
        return shadowOf(star.getItemData().getIcon()).getCreatedFromResId();
    }

    /** The star in the action bar that the menu key shows, the popup dismissed. */
    static ActionMenuItemView star(KimiActivity kimi) {
        // Opening the share popup brings up the action bar; the popup is dismissed and the main
        // looper idled so the star can be found and clicked.
        ShareTest.openPopup(kimi).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return (ActionMenuItemView) kimi.findViewById(R.id.menu_id_star);
    }

    @Test
    public void starTogglesTheFavouriteAndBookmarksListsTheStarred() throws Exception {
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        DatabaseHelper db = new DatabaseHelper(Host.app());
        // Starring changes database rows, so the test waits until the sync has stored RD1002 as
        // well as RD1001.
        Host.waitFor("rows stored", () -> db.isItemExist(DatabaseHelper.TABLE_MAIN, "RD1002"));

        ActionMenuItemView star = star(kimi);
        // The first click stars RD1001 with the on icon and toast; the second click reverses all
        // three.
        star.performClick();
        assertTrue(db.isItemFavorite("RD1001"));
        assertEquals(R.drawable.ic_action_star_on, iconOf(star));
        assertEquals(kimi.getString(R.string.t_star_on), ShadowToast.getTextOfLatestToast());
        star.performClick();
        assertFalse(db.isItemFavorite("RD1001"));
        assertEquals(R.drawable.ic_action_star_off, iconOf(star));
        assertEquals(kimi.getString(R.string.t_star_off), ShadowToast.getTextOfLatestToast());
        // A third click stars RD1001 again, and the short sleep keeps RD1002's later star newer,
        // which the bookmark order below relies on.
        star.performClick();
        Thread.sleep(5);
        Host.next(kimi);
        star = star(kimi);
        // After the switch the star reflects RD1002, which is not starred.
        assertEquals("rebuilt for RD1002", R.drawable.ic_action_star_off, iconOf(star));
        star.performClick();
        // Closes this test's own helper; BookmarksActivity opens its own.
        db.close();

        ActionMenuView bar = (ActionMenuView) star(kimi).getParent();
        // The overflow button is the last child of the bar.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView overflow = (ListView) shadowOf(Host.app()).getLatestPopupWindow().getContentView();
        assertEquals("书签", overflow.getAdapter().getItem(0).toString());
        // The first overflow entry starts BookmarksActivity, which is built from the intent it
        // sent.
        overflow.performItemClick(null, 0, 0);
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        ListAdapter list = Robolectric.buildActivity(BookmarksActivity.class, intent).setup().get().getListAdapter();
        // Two starred articles, RD1002 first because it was starred last.
        assertEquals(2, list.getCount());
        assertEquals(ReaderServer.titleOf("RD1002"), list.getItem(0));
        assertEquals(ReaderServer.titleOf("RD1001"), list.getItem(1));
    }

    @Test
    public void backShowsTheExitToastThenASecondPressWithinTwoSecondsMovesTheTaskBack() throws Exception {
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        // A full first press only toasts: the task stays in front and the activity is not
        // finishing.
        kimi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        kimi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(kimi.getString(R.string.t_exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(kimi).isTaskMovedToBack());
        assertFalse(kimi.isFinishing());

        // No time passes, so this down event falls inside the two seconds and moves the task back
        // instead of finishing.
        kimi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(kimi).isTaskMovedToBack());
        assertFalse(kimi.isFinishing());
    }
}
