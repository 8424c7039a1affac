/*
 * Checks FNQueryInfoManager and CallManager against the stub server. A Heard callback collects
 * every answer in call order, so one list assertion shows which queries need a logged-in account,
 * which return values the server sent, and which are refused as unsupported. The message check
 * reaches /app/v1/msg_check from both managers. The URL dialog call is checked for the extras it
 * requires.
 */
package com.fensatec.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.fensatec.TestFNApplication;
import com.fensatec.TestSupport;
import com.fensatec.example.GameActivity;
import com.fensatec.game.sdk.account.dialog.ProtocolDialog;
import com.fensatec.game.sdk.china.R;
import com.fensatec.missions.FNMissions;
import com.fensatec.user.FNUserinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.CgiServer;

/**
 * Queries answered from what the core holds and from the server's message check;
 * CallManager shows the URL dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class QueryInfoTest {
    private CgiServer cgi;

    @Before
    public void setUp() {
        cgi = CgiServer.start(18080);
        FNUserinfo.getInstance().clear();
    }

    @After
    public void tearDown() {
        cgi.stop();
    }

    /**
     * Extras come as key and value pairs; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static QueryParams params(QueryParams.QueryType type, Heard<Object> heard, String... extras) {
        QueryParams.Builder builder = new QueryParams.Builder().setType(type).setSDKInfoCallback(heard);
        for (int i = 0; i < extras.length; i += 2) builder.addExtraParam(extras[i], extras[i + 1]);
        return builder.build();
    }

    @Test
    public void answersFromLoginAndServerSettings() {
        FNQueryInfoManager manager = FNQueryInfoManager.getInstance();
        Heard<Object> heard = new Heard<>();
        // Before any login, the zone region is refused with 401.
        manager.getZoneRegion(params(null, heard));
        cgi.zoneRegion = 2;
        // A value unique to this run, so only a fresh fetch from the server can match it.
        cgi.pushInfo = "push-" + System.nanoTime();
        cgi.addAccount("query01", "pw123456");
        RecordTest.login("query01", "pw123456");
        boolean[] done = {false};
        // The queries are asked only once the account-info mission reports success, which the flag
        // is polled for.
        FNMissions.addQueryAccountInfoMission(ok -> done[0] = ok);
        TestSupport.waitUntil(() -> done[0]);
        manager.getZoneRegion(params(null, heard));
        // The DMA query still fails with 401 after login.
        manager.getGoogleDMA(params(null, heard));
        manager.getPushInfo(params(null, heard));
        manager.getAdSourceName(params(null, heard));
        // These three types are refused with 400 naming the type, with null passed as the first
        // argument.
        manager.getFbFriends(null, params(QueryParams.QueryType.GET_FB_FRIENDS, heard));
        manager.getShareInfo(null, params(QueryParams.QueryType.GET_SHARE_INFO, heard));
        manager.queryInviteInfo(null, params(QueryParams.QueryType.QUERY_INVITE_INFO, heard));
        assertEquals(List.of("error 401 getZoneRegion Error", "ok 2", "error 401 getGoogleDMA Error",
                "ok " + cgi.pushInfo, "ok TopOn", "error 400 Unsupported operation type: GET_FB_FRIENDS",
                "error 400 Unsupported operation type: GET_SHARE_INFO",
                "error 400 Unsupported operation type: QUERY_INVITE_INFO"), heard.items);
    }

    @Test
    public void messageCheckPassesCleanTextAndRejectsBannedWords() {
        Heard<Object> clean = new Heard<>();
        Heard<Object> banned = new Heard<>();
        Heard<Object> callClean = new Heard<>();
        Heard<Object> callBanned = new Heard<>();
        FNQueryInfoManager.getInstance().checkMsgContent(params(null, clean, "content", "一起组队"));
        FNQueryInfoManager.getInstance().checkMsgContent(params(null, banned, "content", "违禁内容", "scene", "5"));
        CallManager.getInstance().checkMsgContent(params(null, callClean, "content", "你好"));
        CallManager.getInstance().checkMsgContent(params(null, callBanned, "content", "违禁"));
        // The four checks answer asynchronously, so the test waits for all four requests and for
        // every callback.
        TestSupport.waitUntil(() -> cgi.requests("/app/v1/msg_check").size() == 4 && !clean.items.isEmpty()
                && !banned.items.isEmpty() && !callClean.items.isEmpty() && !callBanned.items.isEmpty());
        String refused = "error 402 内容包含违禁词，请修改后重试";
        // Clean text comes back as its own content, and banned text is refused with 402 by both
        // managers.
        assertEquals(List.of("ok 一起组队", refused, "ok 你好", refused),
                List.of(clean.items.get(0), banned.items.get(0), callClean.items.get(0), callBanned.items.get(0)));
        // Three of the four requests carry scene 2; only the one given scene 5 differs, so 2 is
        // what goes out when no scene is passed.
        assertEquals(3, cgi.requests("/app/v1/msg_check").stream().filter(p -> "2".equals(p.get("scene"))).count());
    }

    @Test
    public void showUrlDialogNeedsTitleAndUrl() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Heard<Object> heard = new Heard<>();
        String url = "http://127.0.0.1:18080/privacy.html";
        // With a title and a url, the dialog opens and the callback hears ok.
        CallManager.getInstance().callMethod(game, new CallParams.Builder(CallParams.CallType.ShowUrlDialog)
                .setCallback(heard).addExtraParam("title", "用户协议").addExtraParam("url", url).build());
        // Without url the call is refused with -1, and the latest dialog is still the first one.
        CallManager.getInstance().callMethod(game, new CallParams.Builder(CallParams.CallType.ShowUrlDialog)
                .setCallback(heard).addExtraParam("title", "用户协议").build());
        // The dialog shows only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProtocolDialog && dialog.isShowing());
        assertEquals("用户协议", ((TextView) dialog.findViewById(R.id.privacy_web_tv_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) dialog.findViewById(R.id.privacy_web_wv_content)).getLastLoadedUrl());
        assertEquals(List.of("ok 调用完成", "error -1 传参有误"), heard.items);
    }
}
