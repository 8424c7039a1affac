/*
 * Taps agree on FNPrivacyActivity, waits for the single init request, and then checks three
 * things: the device-id manager has no OAID, the user's device id equals the Android id, and the
 * init request sent that same id. A fresh CgiServer and a cleared user come before each test, and
 * the server is stopped after it.
 */
package com.fensatec.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.provider.Settings;

import com.fensatec.TestFNApplication;
import com.fensatec.TestSupport;
import com.fensatec.game.sdk.FNPrivacyActivity;
import com.fensatec.game.sdk.china.R;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.device_id.FNDeviceIdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.CgiServer;

/**
 * After the player agrees on the launcher's privacy page, the core asks the OAID handler
 * for the device's ids. The device-id certificate is the
 * vendor's licence for one app, and the example host has none: the request ends without an OAID,
 * and the device id is the Android id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class OaidTest {
    private CgiServer cgi;

    @Before
    public void setUp() {
        cgi = CgiServer.start(18080);
        // Clearing the user keeps a device id from an earlier test from carrying over.
        FNUserinfo.getInstance().clear();
    }

    @After
    public void tearDown() {
        cgi.stop();
    }

    @Test
    public void withoutCertificateTheRequestEndsAndTheDeviceIdIsTheAndroidId() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Set before agree, so this is the id read after the OAID request ends.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Robolectric.buildActivity(FNPrivacyActivity.class).setup().get().findViewById(R.id.privacy_web_tv_yes).performClick();
        // The init request is sent on another thread. Waiting for exactly one also shows it is
        // sent once.
        TestSupport.waitUntil(() -> cgi.requests("/app/v1/init").size() == 1);
        assertNull(FNDeviceIdManager.getInstance().getDeviceId("OAID"));
        assertEquals("a1b2c3d4e5f60718", FNUserinfo.getInstance().getDeviceId());
        assertEquals("a1b2c3d4e5f60718", cgi.requests("/app/v1/init").get(0).get("device_id"));
    }
}
