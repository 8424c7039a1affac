package com.fensatec.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.fensatec.TestFNApplication;
import com.fensatec.TestSupport;
import com.fensatec.libOaid.OaidUtils;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.device_id.FNDeviceIdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.CgiServer;

/**
 * Job 23: with the host's certificate asset the OAID handler brings the device's ids to the core;
 * without it the request ends with no id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class OaidTest {
    private CgiServer cgi;

    @Before
    public void setUp() {
        cgi = CgiServer.start(18080);
        FNUserinfo.getInstance().clear();
    }

    @After
    public void tearDown() {
        MdidSdkHelper.setDeviceIds(null, null, null);
        cgi.stop();
    }

    @Test
    public void idsReachTheCoreBeforeTheSettingsRequest() {
        MdidSdkHelper.setDeviceIds("oaid-1", "vaid-1", "");
        FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);
        TestSupport.waitUntil(() -> cgi.requests("/app/v1/init").size() == 1);
        FNDeviceIdManager ids = FNDeviceIdManager.getInstance();
        assertEquals("vaid-1", ids.getDeviceId("VAID"));
        assertNull(ids.getDeviceId("AAID"));
        assertEquals("oaid-1", FNUserinfo.getInstance().getDeviceId());
        assertEquals("oaid-1", cgi.requests("/app/v1/init").get(0).get("device_id"));
        // The game is started again in the same process: the ids are asked for again.
        FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);
        TestSupport.waitUntil(() -> cgi.requests("/app/v1/init").size() == 2);
    }

    @Test
    public void withoutCertificateTheRequestEndsWithNoId() {
        MdidSdkHelper.setDeviceIds("oaid-2", "", "");
        Context noCertHost = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.fensatec.nocert";
            }
        };
        OaidUtils.InitOaid(noCertHost);
        boolean[] done = {false};
        FNDeviceIdManager.getInstance().requestDeviceIds(() -> done[0] = true);
        TestSupport.waitUntil(() -> done[0]);
        assertNotEquals("oaid-2", FNDeviceIdManager.getInstance().getDeviceId("OAID"));
    }
}
