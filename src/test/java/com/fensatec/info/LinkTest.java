/*
 * Checks the deep-link and link-opening helpers against the stub server on port 18080. A received
 * uid link is held until a player has logged in and reported a role. It then opens one browser URL
 * built from the app id, uid, role and zone. openLink builds a links URL from a scene and extra
 * parameters, sends it to LinkActivity or to the browser, and reports to a Heard callback. setUp
 * clears the stored user, so each test starts logged out.
 */
package com.fensatec.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fensatec.FNSdk;
import com.fensatec.TestFNApplication;
import com.fensatec.example.GameActivity;
import com.fensatec.help.LinkHelp;
import com.fensatec.link.LinkActivity;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.CgiServer;

/**
 * A uid deep link waits for the user, zone and role, then opens the direct URL in the
 * browser; openLink opens the link in the app or the browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class LinkTest {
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

    @Test
    public void uidLinkWaitsForLoginAndRoleThenOpensDirectUrl() {
        Application app = RuntimeEnvironment.getApplication();
        // The link's query part is kept, and it is what getDeepLinkQuery hands back.
        LinkHelp.receiveIntent(app, new Intent(Intent.ACTION_VIEW, Uri.parse("fnexample://open?source=uid&ch=7")));
        Heard<Object> query = new Heard<>();
        FNQueryInfoManager.getInstance().getDeepLinkQuery(new QueryParams.Builder().setSDKInfoCallback(query).build());
        assertEquals(List.of("ok source=uid&ch=7"), query.items);
        // Nothing opens yet, since no one is logged in.
        assertNull(shadowOf(app).getNextStartedActivity());

        String uid = cgi.addAccount("link01", "pw123456");
        // Login alone is not enough; the link still waits for a role.
        RecordTest.login("link01", "pw123456");
        assertNull(shadowOf(app).getNextStartedActivity());
        FNRoleinfo role = new FNRoleinfo();
        role.ZoneId = "3";
        role.RoleId = "r9";
        // Reporting a role with zone 3 and role r9 ends the wait and opens the browser.
        FNSdk.ReportRole(role);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/sdk/box/app/direct?appid=wx0example0appid&fn_uid=" + uid
                + "&roleid=r9&zoneid=3", browser.getDataString());
        // A second report opens nothing, so the pending link is used only once.
        FNSdk.ReportRole(role);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void uidLinkAfterLogoutWaitsForTheNextPlayersOwnRole() {
        Application app = RuntimeEnvironment.getApplication();
        cgi.addAccount("link02", "pw123456");
        RecordTest.login("link02", "pw123456");
        FNRoleinfo role = new FNRoleinfo();
        role.ZoneId = "3";
        role.RoleId = "r9";
        FNSdk.ReportRole(role);
        // After logout, the previous player's role no longer counts.
        FNSdk.Logout();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fnexample://open?source=uid"));
        LinkHelp.receiveIntent(app, link);
        // Received while logged out, the link waits.
        assertNull(shadowOf(app).getNextStartedActivity());
        cgi.addAccount("link03", "pw123456");
        RecordTest.login("link03", "pw123456");
        // The new player has reported no role, so neither the pending link nor a second delivery
        // opens the browser.
        LinkHelp.receiveIntent(app, link);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openLinkInAppOrBrowserNeedsScene() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Consumes the login page the game opens on start, so the next started intent is the
        // link's.
        shadowOf(game).getNextStartedActivity(); // the login page
        Heard<Boolean> heard = new Heard<>();
        LinkHelp.openLink("新春 活动", true, Map.of("from", "mail"), heard);
        Intent inApp = shadowOf(game).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), inApp.getComponent().getClassName());
        LinkActivity page = Robolectric.buildActivity(LinkActivity.class, inApp).setup().get();
        // The page's WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/sdk/box/links/?"));
        // The scene is UTF-8 percent-encoded with its space as +; for example, 新 becomes
        // %E6%96%B0.
        assertTrue(url, url.contains("scene=%E6%96%B0%E6%98%A5+%E6%B4%BB%E5%8A%A8&") && url.contains("from=mail&"));

        // false sends the link to the browser; the & and = in the value are escaped, so
        // getQueryParameter returns it unchanged.
        LinkHelp.openLink("event", false, Map.of("from", "a b&c=d"), heard);
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("scene=event&"));
        assertEquals("a b&c=d", browser.getData().getQueryParameter("from"));
        LinkHelp.openLink("", true, new HashMap<>(), heard);
        // Each opened link reported ok true; the empty scene opened nothing and failed with -1.
        assertEquals(List.of("ok true", "ok true", "error -1 scene is empty"), heard.items);
    }
}
