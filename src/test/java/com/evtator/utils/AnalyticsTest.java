/*
 * Checks that reading articles is reported twice: to Baidu's StatService as "001:<id>" entries,
 * and to the event tracker behind ReaderServer as KR001 events whose e_path grows with each event.
 */
package com.evtator.utils;

import static org.junit.Assert.assertTrue;

import com.baidu.mobstat.StatService;
import com.evtator.Host;
import com.evtator.global.KimiActivity;
import com.garnemex.stub.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Scans a copy of the tracker events, which server threads append to, for one that has the
     * given start and also contains part; an empty part matches any event with that start.
     */
    static boolean tracked(String start, String part) {
        for (String e : new ArrayList<String>(ReaderServer.events)) {
            if (e.startsWith(start) && e.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void readingFeedsBaiduAndTheTrackerWithThePrefixAndThePath() {
        Host.newDevice(true);
        KimiActivity kimi = Host.boot(Host.createService());
        Host.waitFor("the launch's session", () -> tracked("KIMIREADER_session:", "open_index=1,today_index=1"));
        Host.next(kimi);
        Host.next(kimi);
        assertTrue(StatService.events.toString(), StatService.events.contains("001:RD1001"));
        assertTrue(StatService.events.contains("001:RD1002"));
        Host.waitFor("the first event", () -> tracked("KR001:key=RD1001,e_path=start,day_index=1,uuid=", ",channel=MOBGI,ver=1.2"));
        // A later event's e_path is start/KR001, URL-encoded as start%2FKR001.
        Host.waitFor("a later event with its path", () -> tracked("KR001:key=RD1002,e_path=start%2FKR001,", ""));
    }
}
