/*
 * Starts the game, agrees to privacy through FNLifecycleBroadcast, and then reads the crash
 * library's static getters. It checks the app id at once, the channel once a delayed task has run,
 * and after an account login and a role report, the user id, device id and user data. The server
 * is started inside a try so that finally always stops it, even when an assertion fails.
 */
package com.fensatec.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.fensatec.FNSdk;
import com.fensatec.TestFNApplication;
import com.fensatec.TestSupport;
import com.fensatec.example.GameActivity;
import com.fensatec.info.RecordTest;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.login.FNLoginManager;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubserver.CgiServer;

/**
 * Crash reporting (the real library, offline) starts on privacy agree with the host's
 * app id and channel, and learns the player at login. One test: the library keeps static state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class BuglyTest {
    @Test
    public void startsOnAgreeThenLearnsThePlayerAtLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // The sub-channel must be set before privacy agree. The expected channel "example-12"
        // joins "example", a dash and this 12.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("FN_SUB_CHANNEL_ID", "12");
        // A fixed Android id makes the device id the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        CgiServer cgi = CgiServer.start(18080);
        try {
            FNUserinfo.getInstance().clear();
            Robolectric.buildActivity(GameActivity.class).setup();
            // The app id is set synchronously during agree, so it is checked straight away.
            FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);
            assertEquals("example0bugly", CrashReport.getAppID());
            // The channel is set one second later on the background thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestSupport.waitUntil(() -> "example-12".equals(CrashReport.getAppChannel()));

            // addAccount returns the uid the library must later report.
            String uid = cgi.addAccount("bugly01", "pw123456");
            RecordTest.login("bugly01", "pw123456");
            FNRoleinfo role = new FNRoleinfo();
            // The role is reported before onSuccess, so its zone and level are known at login.
            // Level 12 is stored as the text "12".
            role.ZoneId = "3";
            role.Level = 12;
            FNSdk.ReportRole(role);
            // Calling onSuccess directly hands the login to the crash module.
            FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
            assertEquals(uid, CrashReport.getUserId());
            assertEquals(FNUserinfo.getInstance().getDeviceId(), CrashReport.getDeviceID(app));
            // "11" is the account login type, the type RecordTest.login uses.
            assertEquals("11", CrashReport.getUserData(app, "loginType"));
            assertEquals("3", CrashReport.getUserData(app, "zoneId"));
            assertEquals("12", CrashReport.getUserData(app, "roleLevel"));
        } finally {
            cgi.stop();
        }
    }
}
