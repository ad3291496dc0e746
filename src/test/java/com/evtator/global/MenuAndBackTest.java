package com.evtator.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.evtator.Host;
import com.evtator.database.DatabaseHelper;
import com.evtator.reader.BookmarksActivity;
import com.garnemex.reader.R;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAndBackTest {

    static int iconOf(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    static MenuItem star(KimiActivity kimi) {
        RoboMenu menu = new RoboMenu(kimi);
        kimi.onCreateOptionsMenu(menu);
        MenuItem star = menu.findItem(R.id.menu_id_star);
        kimi.onOptionsItemSelected(star);
        return star;
    }

    @Test
    public void starTogglesTheFavouriteAndBookmarksListsTheStarred() throws Exception {
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        DatabaseHelper db = new DatabaseHelper(Host.app());
        Host.waitFor("rows stored", () -> db.isItemExist(DatabaseHelper.TABLE_MAIN, "RD1002"));

        MenuItem star = star(kimi);
        assertTrue(db.isItemFavorite("RD1001"));
        assertEquals(R.drawable.ic_action_star_on, iconOf(star));
        assertEquals(kimi.getString(R.string.t_star_on), ShadowToast.getTextOfLatestToast());
        kimi.onOptionsItemSelected(star);
        assertFalse(db.isItemFavorite("RD1001"));
        assertEquals(R.drawable.ic_action_star_off, iconOf(star));
        assertEquals(kimi.getString(R.string.t_star_off), ShadowToast.getTextOfLatestToast());
        kimi.onOptionsItemSelected(star);
        Thread.sleep(5);
        Host.next(kimi);
        star(kimi);
        db.close();

        RoboMenu menu = new RoboMenu(kimi);
        kimi.onCreateOptionsMenu(menu);
        kimi.onOptionsItemSelected(menu.findItem(R.id.menu_id_bookmark));
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        ListAdapter list = Robolectric.buildActivity(BookmarksActivity.class, intent).setup().get().getListAdapter();
        assertEquals(2, list.getCount());
        assertEquals(ReaderServer.titleOf("RD1002"), list.getItem(0));
        assertEquals(ReaderServer.titleOf("RD1001"), list.getItem(1));
    }

    @Test
    public void backShowsTheExitToastThenASecondPressWithinTwoSecondsMovesTheTaskBack() throws Exception {
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        kimi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        kimi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(kimi.getString(R.string.t_exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(kimi).isTaskMovedToBack());
        assertFalse(kimi.isFinishing());

        kimi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(kimi).isTaskMovedToBack());
        assertFalse(kimi.isFinishing());
    }
}
