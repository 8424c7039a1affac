/*
 * Runs the SDK's reward-video flow under Robolectric against a CgiServer on port 18080. setUp
 * starts the server with no placements, installs a notifier that records each callback as text in
 * heard, builds the game activity and grants privacy authorization. Each test fills cgi.placements
 * and preloads, then waits on heard or on the server's report requests. It then shows an ad and
 * checks the order of callbacks and which placement ids were reported under each event code.
 */
package com.fensatec.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.fensatec.FNSdk;
import com.fensatec.TestFNApplication;
import com.fensatec.TestSupport;
import com.fensatec.example.GameActivity;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.notifier.FNAdNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.CgiServer;

/**
 * Reward videos load from the server's TopOn placements, show the ready one with the
 * highest eCPM, tell the game's notifier and report each event to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class TopOnTest {
    /**
     * Callback names in arrival order. Tests clear it between phases so that later asserts see
     * only the new entries.
     */
    private final List<String> heard = new ArrayList<>();
    private CgiServer cgi;

    @Before
    public void setUp() {
        cgi = CgiServer.start(18080);
        // Cleared before any load, so each test runs with exactly the placements it puts in.
        cgi.placements.clear();
        FNSdk.setAdNotifier(new FNAdNotifier() {
            public void onLoaded() { heard.add("loaded"); }
            public void onLoadFail() { heard.add("loadFail"); }
            public void onPlayStart() { heard.add("start"); }
            public void onPlayEnd() { heard.add("end"); }
            public void onPlayFailed() { heard.add("playFailed"); }
            public void onAdClosed(boolean completed) { heard.add("closed " + completed); }
            public void onAdPlayClicked() { heard.add("clicked"); }
            public void onReward(double ecpm, String currency) { heard.add("reward " + ecpm + " " + currency); }
        });
        Robolectric.buildActivity(GameActivity.class).setup();
        FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);
    }

    @After
    public void tearDown() {
        cgi.stop();
    }

    /** Placements reported to the server with an event code, in arrival order. */
    private List<String> reported(int event) {
        // Keeps the report requests whose event parameter equals the code as text, and returns
        // their placement_id values in order. An event with no reports gives an empty list.
        return cgi.requests("/app/v1/ad/report").stream().filter(p -> String.valueOf(event).equals(p.get("event")))
                .map(p -> p.get("placement_id")).collect(Collectors.toList());
    }

    @Test
    public void preloadThenShowTellsTheGameAndReportsEachEvent() {
        // Of these three entries, only t1 is expected in the reports; the empty-id TopOn entry and
        // the Gdt entry never appear there.
        cgi.placements.put("TopOnReward", "t1");
        cgi.placements.put("TopOnNoId", "");
        cgi.placements.put("GdtReward", "g1");
        FNSdk.PreLoadRewardVideo();
        TestSupport.waitUntil(() -> heard.contains("loaded"));
        assertTrue(FNSdk.IsRewardVideoReady());
        heard.clear();
        FNSdk.ShowRewardVideo();
        // Reports reach the server apart from the callbacks, so the wait covers both the close
        // callback and the report counts.
        TestSupport.waitUntil(() -> heard.contains("closed true") && reported(4).size() == 1 && reported(7).size() == 1);
        // Only the first four callbacks are checked. The reward is expected at eCPM 1.0 in RMB
        // when no setEcpm call was made for t1.
        assertEquals(List.of("start", "reward 1.0 RMB", "end", "closed true"), heard.subList(0, 4));
        assertEquals(List.of("t1"), reported(8));
        assertEquals(List.of("t1"), reported(3));
        assertEquals("t1", reported(9).get(0));
    }

    @Test
    public void showPlaysHighestEcpmAndFailsWhenNothingIsReady() {
        cgi.placements.put("TopOnLow", "t2");
        cgi.placements.put("TopOnHigh", "t3");
        // t3's 30.0 beats t2's 12.5, so the first show must be reported under event 3 as t3 alone.
        ATRewardVideoAutoAd.setEcpm("t2", 12.5);
        ATRewardVideoAutoAd.setEcpm("t3", 30.0);
        FNSdk.PreLoadRewardVideo();
        // One loaded callback per TopOn placement, two in all.
        TestSupport.waitUntil(() -> heard.stream().filter("loaded"::equals).count() == 2);
        FNSdk.ShowRewardVideo();
        TestSupport.waitUntil(() -> reported(3).size() == 1);
        assertEquals(List.of("t3"), reported(3));
        // Two shows use up both ads; the third finds nothing ready.
        FNSdk.ShowRewardVideo();
        FNSdk.ShowRewardVideo();
        // heard is cleared just before the third show, so the assert sees that show's callbacks
        // alone: a single loadFail.
        heard.clear();
        FNSdk.ShowRewardVideo();
        assertEquals(List.of("loadFail"), heard);
    }
}
