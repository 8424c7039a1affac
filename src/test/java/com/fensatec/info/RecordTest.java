/*
 * Exercises RecordHelp's blocking goods-record calls through the stub server. A player is logged
 * in through the core's login mission, and a quantity is set and read back. Each call runs on its
 * own thread, and its callback result is returned as a string. A refused request and a stopped
 * server both end in onError(-1, "ERROR").
 */
package com.fensatec.info;

import static org.junit.Assert.assertEquals;

import com.fensatec.TestFNApplication;
import com.fensatec.TestSupport;
import com.fensatec.game.record.GetRecordInfo;
import com.fensatec.game.record.RecordCallback;
import com.fensatec.game.record.RecordHelp;
import com.fensatec.game.record.RecordResult;
import com.fensatec.game.record.SetRecordInfo;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.function.Consumer;

import stubserver.CgiServer;

/**
 * A goods quantity is stored per user on the server and read back; a refused reply or no
 * server gives onError(-1, "ERROR").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class RecordTest {
    private CgiServer cgi;

    @Before
    public void setUp() {
        cgi = CgiServer.start(18080);
        FNUserinfo.getInstance().clear();
    }

    @After
    public void tearDown() {
        // cgi is null once a test has stopped the server itself.
        if (cgi != null) cgi.stop();
    }

    @Test
    public void setThenGetKeepsTheQuantityOfTheUser() throws Exception {
        String uid = cgi.addAccount("record01", "pw123456");
        login("record01", "pw123456");
        SetRecordInfo set = new SetRecordInfo();
        set.goodsId = "gem";
        set.goodsQuantity = 42;
        // Setting echoes back the goods, the quantity and the user's uid as openid, and reading
        // returns the same three.
        assertEquals("gem 42 " + uid, call(cb -> RecordHelp.setRecord(set, cb)));
        GetRecordInfo get = new GetRecordInfo();
        get.goodsId = "gem";
        assertEquals("gem 42 " + uid, call(cb -> RecordHelp.getRecord(get, cb)));
    }

    @Test
    public void refusedReplyOrNoServerGivesError() throws Exception {
        GetRecordInfo get = new GetRecordInfo();
        get.goodsId = "gem";
        // Nobody is logged in: the server refuses and its reply has no data.
        assertEquals("error -1 ERROR", call(cb -> RecordHelp.getRecord(get, cb)));
        // With the server gone, the request fails to connect and yields the same error.
        cgi.stop();
        cgi = null;
        assertEquals("error -1 ERROR", call(cb -> RecordHelp.getRecord(get, cb)));
    }

    /** Logs an account in through the core, as the account login page does. */
    public static void login(String user, String pwd) {
        boolean[] done = {false};
        // Mission 11 with userid and code is the account login; only a result of 0 marks it done.
        FNMissions.addLoginMission(11, Map.of("userid", user, "code", pwd), (ret, msg) -> done[0] = ret == 0);
        TestSupport.waitUntil(() -> done[0]);
    }

    /** Runs a blocking record request off the main thread, as a game must, and returns what it heard. */
    private static String call(Consumer<RecordCallback> request) throws InterruptedException {
        // An array holder, because the callback cannot assign a local; it stays null if nothing is
        // heard.
        String[] heard = new String[1];
        Thread thread = new Thread(() -> request.accept(new RecordCallback() {
            @Override
            public void onSuccess(RecordResult result) {
                heard[0] = result.goodsId + " " + result.goodsQuantity + " " + result.openid;
            }

            @Override
            public void onError(int code, String msg) {
                heard[0] = "error " + code + " " + msg;
            }
        }));
        thread.start();
        // Waits at most 15 s, so a hung request returns null and fails the assertion without
        // hanging the test.
        thread.join(15_000);
        return heard[0];
    }
}
