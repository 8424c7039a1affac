/*
 * Drives the SDK's pay flows under Robolectric against a CgiServer on a free port. Each test logs
 * a fresh account in, calls FNSdk.Pay with an order, and acts as the user on the activity or
 * dialog that opens. It then checks the outcome the callback recorded as text, along with the
 * requests the server saw. Outcomes are awaited with waitUntil because order requests and
 * callbacks do not finish on the test's own call. The static helpers startServer, base, login,
 * started and advance are also used by other test classes, such as UpdateTest.
 */
package com.fensatec.pay;

import static com.fensatec.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.TestFNApplication;
import com.fensatec.callback.IFNCallback;
import com.fensatec.example.GameActivity;
import com.fensatec.fcm.FcmTest;
import com.fensatec.game.sdk.china.R;
import com.fensatec.game.sdk.fcm.FcmBanActivity;
import com.fensatec.game.sdk.pay.PaySelectActivity;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FNNotifierMgr;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.third.alipay.AliWebActivity;
import com.fensatec.third.weixin.WeixinWebActivity;
import com.fensatec.user.FNUserinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.CgiServer;

/**
 * The pay view, WeChat (APP and MWEB), Alipay (SDK and wap), sandbox pay and the
 * pay-limit refusals, each from the game's call against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class PayTest {
    /**
     * Tests that stop the server start a new one on the same port and store it here, so that
     * tearDown stops the live one.
     */
    CgiServer server;
    /**
     * Read only after waitUntil sees it non-empty, and cleared after each checked outcome so that
     * the next pay starts from empty.
     */
    final List<String> outcomes = new ArrayList<>();

    /** The game's pay callback: records each outcome as text. */
    final IFNCallback<FNOrderResult> callback = new IFNCallback<FNOrderResult>() {
        @Override
        public void onSuccess(FNOrderResult result) {
            // Carries the order id the SDK reports, which tests compare with
            // FNOrderResult.getInstance().orderid or with the server's settle request.
            outcomes.add("success " + result.orderid);
        }

        @Override
        public void onCancel() {
            outcomes.add("cancel");
        }

        @Override
        public void onError(int code, String msg) {
            outcomes.add("error " + code + " " + msg);
        }
    };

    @Before
    public void setUp() {
        server = startServer();
        FNNotifierMgr.takePayNoti();
        // PayTask's next result is one-shot state kept across tests; resetting it makes an Alipay
        // pay answer 6001 (cancel) unless a test sets it again.
        PayTask.setNextResult(null);
        Robolectric.buildActivity(GameActivity.class).setup();
        login(server, "payer");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the stand-in server on a free port and points FN_CGI_PREFIX at it, so that test runs
     * of other clones on this machine do not answer.
     */
    public static CgiServer startServer() {
        CgiServer server = CgiServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data is changed in place on Robolectric's package info, which is where the
        // SDK's FN_CGI_PREFIX lookup finds it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString("FN_CGI_PREFIX", base(server) + "/sdk");
        return server;
    }

    public static String base(CgiServer server) {
        return "http://127.0.0.1:" + server.port();
    }

    /** Logs a new account in through the login request, as the account page does. */
    public static void login(CgiServer server, String name) {
        login(server, name, null);
    }

    /** The same for an account real-named with the id card given (null: none). */
    public static void login(CgiServer server, String name, String idCard) {
        // Every account gets the same password, which is also sent as the code parameter of the
        // login request.
        server.addAccount(name, "pwd123");
        // The id card is set on the server before the login request is made.
        if (idCard != null) server.setIdCard(name, idCard);
        Map<String, String> params = new HashMap<>();
        params.put("userid", name);
        params.put("code", "pwd123");
        // ret starts at 1 as a "no answer yet" marker. waitUntil ends once the callback writes any
        // other code, and only 0 passes the assert.
        int[] ret = {1};
        FNMissions.addLoginMission(11, params, (code, msg) -> ret[0] = code);
        waitUntil(() -> ret[0] != 1);
        assertEquals(0, ret[0]);
    }

    /** Waits for the next started activity of the class, skipping others. */
    public static Intent started(Class<?> cls) {
        // A one-element array lets the lambda hand the matching intent back out.
        Intent[] found = {null};
        waitUntil(() -> {
            Intent intent;
            // Drains the started-activity queue. Intents of other classes are consumed and
            // dropped, so a later call cannot find them. Every intent is expected to name a
            // component, or getComponent() gives null and the comparison throws.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (cls.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Amount is in cents: 1999 shows as ￥19.99 in the pay view. The other fields are fixed so that
     * server requests can be checked, such as the Alipay order's title.
     */
    static FNOrderInfo order(int amount) {
        FNOrderInfo info = new FNOrderInfo();
        info.MoldelId = "gem60";
        info.Amount = amount;
        info.Title = "60钻石";
        info.Desc = "60 gems";
        info.Pid = "p60";
        info.Params = "cp-extra";
        return info;
    }

    void pay(int type, int amount) {
        FNSdk.Pay(type, order(amount), callback);
    }

    void waitOutcome(String expected) {
        // If more than one outcome is already present when the first is seen, the assert fails.
        waitUntil(() -> !outcomes.isEmpty());
        assertEquals(List.of(expected), outcomes);
        outcomes.clear();
    }

    /** Lets delayed work on the UI and background threads run. */
    public static void advance(long seconds) {
        // idleFor moves the main looper's clock forward, running work posted for that span. The
        // background handler's looper is then run until empty, without moving its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(FNContext.getInstance().getBgThreadHandler().getLooper()).idle();
    }

    @Test
    public void payViewShowsPriceAndCancelsOnce() {
        FNSdk.Pay(order(1999), callback);
        PaySelectActivity view = Robolectric.buildActivity(PaySelectActivity.class, started(PaySelectActivity.class))
                .setup().get();
        // 1999 cents shows as the fullwidth yuan sign U+FFE5 followed by 19.99.
        assertEquals("\uFFE519.99", ((TextView) view.findViewById(R.id.pay_select_tv_product_price)).getText().toString());

        // Close and then back are two ways out, yet exactly one cancel must reach the game.
        view.findViewById(R.id.pay_select_iv_close).performClick();
        view.onBackPressed();
        assertTrue(view.isFinishing());
        assertEquals(List.of("cancel"), outcomes);
    }

    @Test
    public void weixinAppOrderWithoutWeixinCancels() {
        FNSdk.Pay(order(1999), callback);
        PaySelectActivity view = Robolectric.buildActivity(PaySelectActivity.class, started(PaySelectActivity.class))
                .setup().get();
        // Tapping WeChat still places the order, with price 1999, before the missing WeChat app
        // ends it in a cancel and a toast.
        view.findViewById(R.id.pay_select_iv_wxpay_icon).performClick();

        waitOutcome("cancel");
        assertEquals("1999", server.requests("/pay/v2/app_order").get(0).get("price"));
        assertEquals("设备未安装微信", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the MWEB page of a new order, checks what it loads, then comes back from WeChat. */
    void payMweb(boolean paid) {
        // Type 6 is WeChat. With weixinPayMethod set to MWEB it opens WeixinWebActivity rather
        // than the app.
        pay(6, 600);
        Intent intent = started(WeixinWebActivity.class);
        WeixinWebActivity page = Robolectric.buildActivity(WeixinWebActivity.class, intent).setup().get();
        String orderId = FNOrderResult.getInstance().orderid;
        ViewGroup content = page.findViewById(android.R.id.content);
        // The WebView is looked up as the first child of the content view's first child, so a
        // layout change breaks this lookup.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(base(server) + "/pay/wx/mweb?order_id=" + orderId, shadowOf(web).getLastLoadedUrl());
        assertEquals(base(server) + "/sdk", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        // Marking the order paid before the user returns decides what the status check below sees.
        if (paid) server.markPaid(orderId);

        // Plays a page load and then the user backing out. advance(3) lets the delayed work run,
        // and the last qr_status request must carry this order's id.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        page.onBackPressed();
        advance(3);
        waitUntil(() -> !outcomes.isEmpty());
        List<Map<String, String>> checks = server.requests("/wxpay/site/qr_status");
        assertEquals(orderId, checks.get(checks.size() - 1).get("order_id"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void weixinMwebUnpaidFailsAndPaidSucceeds() {
        server.weixinPayMethod = "MWEB";
        payMweb(false);
        assertEquals(List.of("error -100 fail"), outcomes);
        outcomes.clear();

        payMweb(true);
        assertEquals(List.of("success " + FNOrderResult.getInstance().orderid), outcomes);
    }

    @Test
    public void alipaySdkOutcomesReachTheGame() {
        pay(9, 1999);
        waitOutcome("cancel"); // the stand-in's default: nothing paid
        assertTrue(server.requests("/pay/ali/order").get(0).get("title").equals("60钻石"));

        // The status applies only to the next payV2 with a non-empty order, then falls back to
        // 6001.
        PayTask.setNextResult("9000");
        pay(9, 1999);
        waitUntil(() -> !outcomes.isEmpty());
        waitOutcome("success " + FNOrderResult.getInstance().orderid);

        PayTask.setNextResult("4000");
        pay(9, 1999);
        // 4000 becomes error -100 with the memo as its message, and the same code is sent to the
        // pay-fail report.
        waitOutcome("error -100 订单支付失败");
        waitUntil(() -> !server.requests("/app/v1/pay_fail_report").isEmpty());
        assertEquals("4000", server.requests("/app/v1/pay_fail_report").get(0).get("code"));
    }

    @Test
    public void appPaysCarryTheirOwnOrderIds() {
        // WeChat APP orders get ids starting with WX and a payId starting with wx.
        pay(6, 2800); // WeChat APP: the order is made, then cancelled without WeChat
        waitOutcome("cancel");
        assertTrue(FNOrderResult.getInstance().orderid.startsWith("WX"));
        assertTrue(FNOrderResult.getInstance().payId.startsWith("wx"));
        PayTask.setNextResult("9000");
        pay(9, 1999);
        waitUntil(() -> !outcomes.isEmpty());
        assertTrue(outcomes.get(0), outcomes.get(0).startsWith("success ALI"));
        // The later Alipay success leaves payId empty, so nothing from the WeChat order carries
        // over.
        assertEquals("", FNOrderResult.getInstance().payId);
        // info holds the latest order's amount, 1999, not the earlier 2800.
        assertEquals(1999, FNOrderResult.getInstance().info.Amount);
    }

    @Test
    public void sandboxAndAlipayWapKeepNoWeixinPayId() {
        // A WeChat order sets a payId first; the sandbox settle that follows must leave payId
        // empty.
        pay(6, 1999);
        waitOutcome("cancel");
        sandboxDialog(1999).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !outcomes.isEmpty());
        assertEquals("", FNOrderResult.getInstance().payId);
        outcomes.clear();

        pay(6, 1999);
        waitOutcome("cancel");
        server.aliPayMethod = "wap";
        pay(9, 1999);
        // Building the cashier page is enough; payId is checked before any outcome arrives.
        Robolectric.buildActivity(AliWebActivity.class, started(AliWebActivity.class)).setup();
        assertEquals("", FNOrderResult.getInstance().payId);
    }

    @Test
    public void alipayWapOpensCashierAndBackCancels() {
        server.aliPayMethod = "wap";
        pay(9, 1999);
        ActivityController<AliWebActivity> controller =
                Robolectric.buildActivity(AliWebActivity.class, started(AliWebActivity.class)).setup();
        WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // The cashier URL carries an Alipay order id starting with ALI.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(base(server) + "/pay/ali/wap?order_id=ALI"));

        controller.get().onBackPressed();
        controller.destroy();
        // The cancel is awaited only after the page has been both backed out of and destroyed.
        waitOutcome("cancel");
    }

    @Test
    public void refusedOrLostOrdersFail() {
        pay(6, 0); // the server refuses a zero price
        waitOutcome("error -100 Order Error");

        int port = server.port();
        server.stop(); // no answer at all
        pay(9, 1999);
        waitOutcome("error -100 Order Error");
        // Restarting on the same port keeps FN_CGI_PREFIX, which was set from the old port,
        // pointing at a live server, and gives tearDown a server to stop.
        server = CgiServer.start(port);
    }

    /**
     * Type 13 is the sandbox pay. The helper waits for the confirm dialog to show; the caller then
     * presses a button or dismisses it.
     */
    AlertDialog sandboxDialog(int amount) {
        pay(13, amount);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否确认充值？", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void sandboxConfirmSettlesAndCancelOrDismissCancels() {
        sandboxDialog(1999).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !outcomes.isEmpty());
        String orderId = server.requests("/pay/v2/sandbox/settle").get(0).get("orderid");
        assertTrue(orderId.startsWith("SB"));
        assertEquals(List.of("success " + orderId), outcomes);
        outcomes.clear();

        sandboxDialog(1999).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper after each button press or dismiss lets that cancel be recorded
        // before the next dialog opens.
        shadowOf(Looper.getMainLooper()).idle();
        sandboxDialog(1999).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel", "cancel"), outcomes);
        // Only the first, confirmed dialog reached the settle endpoint.
        assertEquals(1, server.requests("/pay/v2/sandbox/settle").size());
    }

    @Test
    public void sandboxErrorsComeFromTheirOwnCases() {
        pay(13, 0); // refused by the server: its own ret and msg
        waitOutcome("error 1 订单金额不正确");

        AlertDialog dialog = sandboxDialog(1999);
        FNUserinfo.getInstance().Token = "expired"; // the settle is refused
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !outcomes.isEmpty());
        // Only the code is checked; the message after it is not.
        assertTrue(outcomes.get(0), outcomes.get(0).startsWith("error -104 "));
        outcomes.clear();

        int port = server.port();
        server.stop();
        pay(13, 1999);
        waitUntil(() -> !outcomes.isEmpty());
        // A lost server gives -100 for the sandbox path too.
        assertTrue(outcomes.get(0), outcomes.get(0).startsWith("error -100 "));
        server = CgiServer.start(port);
    }

    @Test
    public void payLimitsFollowAgeAmountAndMonthThenShowTheirBanDialog() {
        // {age, paid this month before the real name, order, ban type}; amounts in cents
        int[][] cases = {{7, 0, 600, 4}, {15, 0, 5001, 5}, {8, 18000, 2001, 6}, {17, 0, 10001, 7}, {16, 38000, 2001, 8}};
        // Worked row {15, 0, 5001, 5}: age 15, nothing paid before, and an order of 5001 cents is
        // expected to open the ban view with ban_type 5. A fresh account per row keeps the rows'
        // payments apart.
        for (int i = 0; i < cases.length; i++) {
            login(server, "minor" + i);
            // The earlier payment is made before the id card is set. It is marked paid on the
            // server directly, because WeChat ends every order here in a cancel.
            if (cases[i][1] > 0) {
                pay(6, cases[i][1]);
                waitOutcome("cancel"); // no WeChat here: the order is paid elsewhere
                server.markPaid(FNOrderResult.getInstance().orderid);
            }
            server.setIdCard("minor" + i, FcmTest.id(FcmTest.bornYearsAgo(cases[i][0])));
            // Even rows pay through WeChat (type 6) and odd rows through sandbox (13), so both
            // paths meet the limit.
            pay(i % 2 == 0 ? 6 : 13, cases[i][2]);
            // ban_type falls back to 0 when missing, a value no row expects.
            assertEquals(cases[i][3], started(FcmBanActivity.class).getIntExtra("ban_type", 0));
            waitUntil(() -> !outcomes.isEmpty());
            // remove(0) leaves the list empty for the next row. A refused WeChat order ends in
            // -100 Order Error, a refused sandbox order in -2000.
            assertTrue(outcomes.get(0), outcomes.remove(0).startsWith(i % 2 == 0 ? "error -100 Order Error" : "error -2000"));
        }
        // Last month's payments count no more, and the order is made.
        server.clock = Clock.offset(server.clock, Duration.ofDays(31));
        // The last row left minor4 logged in (age 16, 38000 paid). With the server clock 31 days
        // ahead, the same 2001 order reaches the confirm dialog instead of ban type 8.
        sandboxDialog(2001).dismiss();
    }
}
