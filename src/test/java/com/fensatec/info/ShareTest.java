/*
 * Checks that FNSdk.Share goes through the share controller set up when the game starts, and that
 * sharing fails when WeChat is missing and on a DouYin build, where no controller exists.
 */
package com.fensatec.info;

import static org.junit.Assert.assertEquals;

import com.fensatec.FNSdk;
import com.fensatec.TestFNApplication;
import com.fensatec.example.GameActivity;
import com.fensatec.share.FNShareManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's share reaches the controller ChinaProvider registered, which sends the text
 * to WeChat through the OpenSDK; WeChat is not installed here, so the share fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class ShareTest {
    private final Heard<Object> heard = new Heard<>();

    @Before
    public void setUp() {
        // Clears any controller an earlier test registered, so only a game started in this test
        // provides one.
        FNShareManager.getInstance().registerShareController(null);
    }

    @Test
    public void shareGoesToWeixinAndFailsWithoutIt() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        FNSdk.Share(game, Map.of("contents", "一起来玩"), heard);
        FNSdk.Share(game, Map.of(), heard);
        // The registered controller drops a share without an activity; the manager alone would fail it.
        FNSdk.Share(null, Map.of("contents", "一起来玩"), heard);
        // Only two failures: the share without contents fails as well, while the share with a null
        // activity is not reported at all.
        assertEquals(List.of("failed", "failed"), heard.items);
    }

    @Test
    public void douYinBuildHasNoShareController() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The platform meta-data is set before the game starts, so the controller is never
        // registered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString("FN_GAME_PLATFORM", "DouYin");
        Robolectric.buildActivity(GameActivity.class).setup();
        FNSdk.Share(null, Map.of("contents", "一起来玩"), heard);
        // With no controller, the manager fails the null-activity share itself.
        assertEquals(List.of("failed"), heard.items);
    }
}
