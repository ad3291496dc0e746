/*
 * Checks the launch events that DSTrackAPI posts to the tracker, with each initAppTrack call
 * counting as one launch. Between launches the test rewrites the first-open and last-open times in
 * the default preferences to fake a new day and a long absence. At the end it clears those
 * preferences and checks that the counters and the short uuid are still kept.
 */
package com.s1.eventstrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evtator.Host;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackLaunchesTest {

    static final long DAY = 24 * 3600 * 1000L;

    /** Launches the tracker and returns the events it posted. */
    static List<String> launch(String... expected) {
        // Only events after this index belong to this launch; the wait ends once that slice, read
        // as one string, holds every expected fragment.
        final int from = ReaderServer.events.size();
        DSTrackAPI.initAppTrack(Host.app(), "KIMIREADER", "MOBGI");
        Host.waitFor("the launch's events", () -> {
            String got = ReaderServer.events.subList(from, ReaderServer.events.size()).toString();
            for (String e : expected) {
                if (!got.contains(e)) {
                    return false;
                }
            }
            return true;
        });
        return new ArrayList<String>(ReaderServer.events.subList(from, ReaderServer.events.size()));
    }

    @Test
    public void launchesSendTheirSessionEventsAndValuesOutliveThePreferences() {
        Host.newDevice(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        List<String> first = launch("KIMIREADER_new:uuid=", "KIMIREADER_current:day_index=1,week_index=1,month_index=1",
                "KIMIREADER_session:open_index=1,today_index=1,day_index=1", "KIMIREADER_year:", "KIMIREADER_month:",
                "KIMIREADER_week:");
        String uuid = prefs.getString("short_uuid", null);
        assertEquals(8, uuid.length());
        assertTrue(first.get(0), first.get(0).endsWith(",channel=MOBGI,ver=1.2"));

        // A second launch on the same day raises both counters and sends no _current event.
        assertFalse(launch("KIMIREADER_session:open_index=2,today_index=2").toString().contains("_current"));
        launch("KIMIREADER_session:open_index=3,today_index=3", "KIMIREADER_active:day_index=1,uuid=" + uuid);

        long now = System.currentTimeMillis();
        // Moving the last open back one day makes the next launch a new day: today_index restarts
        // at 1 and _current is sent again.
        prefs.edit().putString("KIMIREADER_last_open", String.valueOf(now - DAY)).commit();
        launch("KIMIREADER_current:", "KIMIREADER_session:open_index=4,today_index=1");

        // With the first open 20 days back and the last open 15 days back, the launch sends a
        // _return event and day_index 21, counting the first-open day as 1.
        prefs.edit().putString("KIMIREADER_first_open", String.valueOf(now - 20 * DAY))
                .putString("KIMIREADER_last_open", String.valueOf(now - 15 * DAY)).commit();
        launch("KIMIREADER_return:uuid=" + uuid, "KIMIREADER_session:open_index=5,today_index=1,day_index=21");

        assertEquals(uuid, DSPropertiesUtil.getInstance().getValue("short_uuid"));
        // With the preferences cleared, the uuid and the counters still come back and no _new
        // event is sent; the uuid matches the one DSPropertiesUtil returned above.
        prefs.edit().clear().commit();
        List<String> after = launch("KIMIREADER_session:open_index=6,today_index=2,day_index=21,uuid=" + uuid);
        assertFalse(after.toString().contains("KIMIREADER_new"));
    }
}
