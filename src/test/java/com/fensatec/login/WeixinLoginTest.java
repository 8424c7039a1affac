/*
 * Checks WeChat login and bind through FNWeixinActivity and the OpenSDK. installWeChat registers
 * the package com.tencent.mm with the signature read from the OpenSDK, so the SDK treats WeChat as
 * present. authState takes the auth request the SDK started and returns its state. weChatAnswers
 * builds a SendAuth.Resp, delivers it through MMessageActV2, and runs the entry activity on the
 * resulting intent. Auth codes come from the base's server, so the login request that follows can
 * be checked. Cancel cases use onTopResumedActivityChanged to play out leaving for WeChat and
 * coming back with no answer.
 */
package com.fensatec.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.fensatec.FNSdk;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.example.GameActivity;
import com.fensatec.game.sdk.FNWeixinActivity;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.account.fragment.PhoneLoginFragment;
import com.fensatec.game.sdk.china.R;
import com.fensatec.user.FNUserinfo;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * WeChat login and bind with the real OpenSDK. WeChat is "installed" as a package with its
 * public signature; its answers are sent as WeChat sends them, through the OpenSDK's channel.
 */
public class WeixinLoginTest extends LoginTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    void installWeChat() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        Class<?> comm = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm");
        // The signature is read by reflection from WXApiImplComm, so it always matches the one the
        // OpenSDK compares against.
        weChat.signatures = new Signature[] {new Signature((String) ReflectionHelpers.getStaticField(comm, "WX_APP_SIGNATURE"))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** The state of the auth request that the SDK sent to WeChat. */
    String authState() {
        // Fails unless the next started activity is WeChat's.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        return request.getStringExtra("_wxapi_sendauth_req_state");
    }

    /** WeChat answers the auth request: the entry activity receives the response. */
    void weChatAnswers(String state, String code) {
        // The response state must echo the request's state for the answer to be accepted, as
        // answerWithAnotherStateIsRefused shows.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = state;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The arguments target this app, so MMessageActV2.send starts the app's entry activity
        // with the bundle.
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Building FNWeixinActivity from that intent lets its response handling run.
        Robolectric.buildActivity(FNWeixinActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    AccountTabActivity tapWeChat() {
        AccountTabActivity tab = startGame();
        // The terms box is ticked before the WeChat icon is tapped.
        tap(tab, R.id.phone_login_cb_protocol);
        tap(tab, R.id.phone_login_iv_weixin);
        return tab;
    }

    @Test
    public void withoutWeChatThePlayerSeesTheCancel() {
        AccountTabActivity tab = tapWeChat();
        // Without the package, a not-installed toast is followed by the cancel toast. The page
        // stays open and no login request is sent.
        assertEquals("设备未安装微信", toast());
        assertTrue(ShadowToast.showedToast("微信登录取消"));
        assertFalse(tab.isFinishing());
        assertTrue(server.requests("/app/v1/login").isEmpty());
    }

    @Test
    public void answerWithTheStateLogsInAndTheNextStartRepeatsIt() throws Exception {
        installWeChat();
        metaData("FN_AUTO_LOGIN", "true");
        AccountTabActivity tab = tapWeChat();
        // The state is taken from the real request, and the code is one the server issued for
        // wx-amy.
        weChatAnswers(authState(), server.issueWeixinAuthCode("wx-amy"));
        waitFor(tab::isFinishing);
        String uid = FNUserinfo.getInstance().FnUid;
        assertEquals("登录成功 " + uid, status());

        // The last login was WeChat: the next start asks WeChat at once.
        FNUserinfo.getInstance().clear();
        // Built directly rather than through startGame, because the auto login goes to WeChat
        // without opening an account page.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A fresh code for the same wx-amy gives back the same uid.
        weChatAnswers(authState(), server.issueWeixinAuthCode("wx-amy"));
        waitFor(() -> status().startsWith("登录成功"));
        assertEquals("登录成功 " + uid, status());
    }

    @Test
    public void failedWeChatAutoLoginForgetsTheTypeAndOpensThePage() {
        metaData("FN_AUTO_LOGIN", "true");
        // Type 2 is the WeChat type, the value passed to FNSdk.Bind in the bind test.
        SharedPreUtil.putInt(null, "lastLoginType", 2);
        AccountTabActivity tab = startGame(); // no WeChat: the auto login is cancelled
        assertTrue(page(tab) instanceof PhoneLoginFragment);
        // After the cancel, the key is gone rather than left set to another value.
        assertFalse(SharedPreUtil.containsKey(null, "lastLoginType"));
        assertEquals("游戏已启动", status());
    }

    @Test
    public void leavingWeChatWithoutAnAnswerIsACancel() throws Exception {
        installWeChat();
        AccountTabActivity tab = tapWeChat();
        // Takes the WeChat request intent so it is not mistaken later for an account page.
        authState();
        // Losing and regaining top-resumed with no answer in between counts as a cancel. The toast
        // can be posted later, so the test waits for it.
        tab.onTopResumedActivityChanged(false);
        tab.onTopResumedActivityChanged(true);
        waitFor(() -> ShadowToast.showedToast("微信登录取消"));
        assertFalse(tab.isFinishing());
    }

    @Test
    public void comingBackToTheGameWithoutAnAnswerCancelsTheAutoLogin() throws Exception {
        installWeChat();
        metaData("FN_AUTO_LOGIN", "true");
        SharedPreUtil.putInt(null, "lastLoginType", 2);
        // This time the game activity is the one that goes to WeChat and comes back.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        authState();
        game.onTopResumedActivityChanged(false); // to WeChat
        game.onTopResumedActivityChanged(true); // back, with no answer
        // The cancel arrives asynchronously, so the test waits for the key to be removed before
        // reading the page.
        waitFor(() -> !SharedPreUtil.containsKey(null, "lastLoginType")); // the cancel arrives
        assertTrue(page(next()) instanceof PhoneLoginFragment);
        assertEquals("游戏已启动", status());
    }

    @Test
    public void answerWithAnotherStateIsRefused() throws Exception {
        installWeChat();
        AccountTabActivity tab = tapWeChat();
        authState();
        // A state that differs from the request's is refused with -4, and no login request is
        // sent.
        weChatAnswers("forged", server.issueWeixinAuthCode("wx-amy"));
        assertEquals("微信登录失败 [-4:ERR_AUTH_DENIED]", toast());
        assertTrue(server.requests("/app/v1/login").isEmpty());
        assertFalse(tab.isFinishing());
    }

    @Test
    public void bindLinksWeChatToTheLoggedInPlayer() throws Exception {
        installWeChat();
        phoneLogin(startGame(), TEL);
        waitFor(() -> status().startsWith("登录成功"));
        Heard heard = new Heard();
        // Bind with type 2 after the phone login. Its notifier gets onSuccess with null, written
        // as "ok null".
        FNSdk.Bind(2, heard);
        weChatAnswers(authState(), server.issueWeixinAuthCode("wx-bob"));
        waitFor(() -> !heard.calls.isEmpty());
        assertEquals("[ok null]", heard.calls.toString());
    }
}
