/*
 * Checks customer service through the static fields of Unicorn, which record what the SDK handed
 * over: the init, the current user profile and the last opened chat. setUp resets that state and
 * the SDK's customer service, starts the server and builds the game, so each test starts from
 * nothing. Agreeing to privacy initialises the library. A login then uploads the profile fetched
 * from the server, ShowCustomerService opens the chat, and Logout clears the profile.
 */
package com.fensatec.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.TestFNApplication;
import com.fensatec.TestSupport;
import com.fensatec.example.GameActivity;
import com.fensatec.info.RecordTest;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.login.FNLoginManager;
import com.fensatec.user.FNUserinfo;
import com.qiyukf.unicorn.api.Unicorn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import stubserver.CgiServer;

/**
 * Customer service starts on privacy agree with the host's app key, uploads the player's
 * profile at login, opens the chat for the game and logs out with the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class QiYuKfTest {
    private CgiServer cgi;

    @Before
    public void setUp() {
        cgi = CgiServer.start(18080);
        FNUserinfo.getInstance().clear();
        // The customer service set on FNSdk is static, so it is cleared before every test.
        FNSdk.setCustomerService(null);
        // Unicorn's static state is reset in the same way: init, profile and last chat.
        Unicorn.init(null, null, null, null);
        Unicorn.currentUserInfo = null;
        Unicorn.lastOpenedTitle = null;
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void tearDown() {
        cgi.stop();
    }

    /** A field of the uploaded profile. */
    private static String profile(String key) throws JSONException {
        // data is a JSON array of key/value objects. The first match is returned, or null if no
        // object has the key.
        JSONArray fields = new JSONArray(Unicorn.currentUserInfo.data);
        for (int i = 0; i < fields.length(); i++) {
            if (key.equals(fields.getJSONObject(i).getString("key"))) return fields.getJSONObject(i).getString("value");
        }
        return null;
    }

    @Test
    public void startsOnAgreeUploadsProfileAtLoginOpensChatAndLogsOut() throws Exception {
        FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);
        assertTrue(Unicorn.isInit());
        // Taken in seconds before the account exists, so the registration time falls in this
        // second or the next. For example, 10:00:59 allows either :59 or 10:01:00.
        long now = System.currentTimeMillis() / 1000;
        String uid = cgi.addAccount("kf01", "pw123456");
        RecordTest.login("kf01", "pw123456");
        FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Set<String> registered = Set.of(format.format(new Date(now * 1000)), format.format(new Date(now * 1000 + 1000)));
        TestSupport.waitUntil(() -> {
            try {
                // The lambda cannot throw a checked exception, so a JSONException becomes an
                // AssertionError.
                return registered.contains(profile("register_time"));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        // The profile request sends the uid as openid.
        assertEquals(uid, cgi.requests("/wxpay/cs/get_qy_userInfo").get(0).get("openid"));
        assertEquals(uid, profile("fn_uid"));

        // sourceTitle is expected on the opened source, and roleName in the profile's role_name
        // field.
        FNSdk.ShowCustomerService("", new JSONObject().put("direct_send", "联系客服").put("roleName", "剑客")
                .put("sourceTitle", "商城"));
        TestSupport.waitUntil(() -> Unicorn.lastOpenedTitle != null);
        assertEquals("聊天窗口", Unicorn.lastOpenedTitle);
        assertEquals("商城", Unicorn.lastOpenedSource.sourceTitle);
        // The chat source carries the uid in custom.
        assertEquals(uid, Unicorn.lastOpenedSource.custom);
        assertEquals("剑客", profile("role_name"));

        FNSdk.Logout();
        assertNull(Unicorn.currentUserInfo);
    }

    @Test
    public void refusedProfileLogsOutRetriesAndOpensChat() {
        FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);
        // Makes the next profile upload fail with 702. Even so, the chat must open, and a profile
        // must end up set.
        Unicorn.failNextSetUserInfo(702);
        FNSdk.ShowCustomerService("", null);
        TestSupport.waitUntil(() -> Unicorn.lastOpenedTitle != null);
        assertNotNull(Unicorn.currentUserInfo);
    }

    @Test
    public void withoutAppKeyNothingStarts() {
        Application app = RuntimeEnvironment.getApplication();
        // The app key is removed before agree, so the module has nothing to start with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("FN_QIYUKF_APP_KEY");
        FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);
        FNSdk.ShowCustomerService("", null);
        // Runs any work those calls posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Unicorn.isInit());
        assertFalse(FNContext.hasCustomerService);
        assertNull(Unicorn.lastOpenedTitle);
    }
}
