/*
 * Runs the SDK's startup under Robolectric with a recording application. A provider added before
 * the real onCreate writes lifecycle calls into the shared calls list, and each test checks that
 * list along with the privacy screens' results. The first test checks that startup built each
 * module's provider and registered the login view and the platform. The others take the privacy
 * page through agree, an already saved choice, refuse then agree, and refuse twice.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.example.GameActivity;
import com.fensatec.game.sdk.FNPrivacyActivity;
import com.fensatec.game.sdk.account.FNLoginViewEntrance;
import com.fensatec.game.sdk.china.ChinaPlatform;
import com.fensatec.game.sdk.china.R;
import com.fensatec.game.sdk.privacy.PrivacyTipsActivity;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.login.FNLoginManager;
import com.fensatec.platform.PlatformManager;
import com.qiyukf.unicorn.api.Unicorn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The application builds every module's provider and hands lifecycle calls on;
 * the privacy page starts the game on agree and exits on a second refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartTest.RecordingApp.class)
public class StartTest {
    /**
     * Static because the application instance writes it and the tests read it; RecordingApp clears
     * it on each create, so each test sees only the calls from its own start.
     */
    static final List<String> calls = new ArrayList<>();

    /** The SDK's application with one more provider that records what it hears. */
    public static class RecordingApp extends TestFNApplication {
        @Override
        public void onCreate() {
            calls.clear();
            // The factory is added before super.onCreate so that its provider already exists when
            // the application create is handed on, which is what puts "create" in calls.
            FNContext.getInstance().getAnalysis().addAnalysisFactory(c -> new BaseAnalysisProvider(c) {
                @Override
                public void onLifecycleApplicationCreate() {
                    calls.add("create");
                }

                @Override
                public void onPrivacyAuthorization(boolean agree) {
                    calls.add("privacy " + agree);
                }
            });
            super.onCreate();
        }
    }

    @Test
    public void applicationBuildsEveryModuleProviderAndHandsOnCreate() {
        Set<String> names = new HashSet<>();
        for (BaseAnalysisProvider provider : FNContext.getInstance().getAnalysis().getProviders()) {
            names.add(provider.getClass().getSimpleName());
        }
        // The set's text is the failure message, so a missing provider shows which names were
        // built.
        assertTrue(names.toString(), names.containsAll(List.of("ChinaProvider", "QiYuKfProvider",
                "TopOnProvider", "BuglyProvider", "OaidProvider")));
        // This checks equality, not containment: exactly one create and no privacy call before any
        // page is opened.
        assertEquals(List.of("create"), calls);
        // ChinaProvider's application create registered the login view and the platform.
        assertSame(FNLoginViewEntrance.getInstance(), FNLoginManager.loginView);
        assertSame(ChinaPlatform.getInstance(), PlatformManager.getPlatform());
    }

    @Test
    public void agreeSavesChoiceStartsGameAndAuthorizesModules() {
        FNPrivacyActivity activity = Robolectric.buildActivity(FNPrivacyActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.privacy_web_wv_content);
        assertEquals("http://127.0.0.1:18080/privacy.html", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.privacy_web_tv_yes).performClick();

        // Agreeing stores isReadPrivacy, opens the game activity, tells the providers privacy
        // true, initializes Unicorn and closes the page.
        assertTrue(SharedPreUtil.getBoolean(activity, "isReadPrivacy", false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(calls.contains("privacy true"));
        assertTrue(Unicorn.isInit());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartSkipsThePage() {
        Application app = RuntimeEnvironment.getApplication();
        // With the choice already saved, setup alone starts the game and authorizes the providers,
        // with no click needed.
        SharedPreUtil.putBoolean(app, "isReadPrivacy", true);
        FNPrivacyActivity activity = Robolectric.buildActivity(FNPrivacyActivity.class).setup().get();
        assertEquals(GameActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(calls.contains("privacy true"));
    }

    @Test
    public void disagreeThenAgreeReturnsToPage() {
        ActivityController<FNPrivacyActivity> controller = Robolectric.buildActivity(FNPrivacyActivity.class).setup();
        FNPrivacyActivity activity = controller.get();
        activity.findViewById(R.id.privacy_web_tv_no).performClick();
        // Refusing opens the tips page for a result; the test builds that page itself from the
        // captured intent, because Robolectric does not launch started activities.
        Intent tips = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PrivacyTipsActivity.class.getName(), tips.getComponent().getClassName());

        PrivacyTipsActivity tipsActivity = Robolectric.buildActivity(PrivacyTipsActivity.class, tips).setup().get();
        tipsActivity.findViewById(R.id.privacy_tips_btn_yes).performClick();
        assertTrue(tipsActivity.isFinishing());
        // The tips page's result is fed back by hand. After agreeing there, the privacy page stays
        // open, nothing is saved and no provider is authorized.
        shadowOf(activity).receiveResult(tips, shadowOf(tipsActivity).getResultCode(), shadowOf(tipsActivity).getResultIntent());
        assertFalse(activity.isFinishing());
        assertFalse(SharedPreUtil.getBoolean(activity, "isReadPrivacy", false));
        assertFalse(calls.contains("privacy true"));
    }

    @Test
    public void stillDisagreeExitsTheGame() {
        FNPrivacyActivity activity = Robolectric.buildActivity(FNPrivacyActivity.class).setup().get();
        activity.findViewById(R.id.privacy_web_tv_no).performClick();
        Intent tips = shadowOf(activity).getNextStartedActivity();
        PrivacyTipsActivity tipsActivity = Robolectric.buildActivity(PrivacyTipsActivity.class, tips).setup().get();
        tipsActivity.findViewById(R.id.privacy_tips_btn_no).performClick();

        SecurityManager previous = System.getSecurityManager();
        int[] status = {-1};
        // The security manager turns System.exit into an exception so that the exit code can be
        // recorded without ending the test JVM; checkPermission is left empty so that every other
        // action is still allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            // Feeding back the second refusal makes the privacy page call System.exit, which
            // arrives here as the expected SecurityException.
            shadowOf(activity).receiveResult(tips, shadowOf(tipsActivity).getResultCode(), shadowOf(tipsActivity).getResultIntent());
        } catch (SecurityException expected) {
            // System.exit was called
        } finally {
            // The earlier manager is restored in finally so that later tests run under the usual
            // exit rules.
            System.setSecurityManager(previous);
        }
        // status stays -1 if exit was never called, so 0 shows an exit with status 0 took place.
        assertEquals(0, status[0]);
        assertTrue(activity.isFinishing());
        // No game activity was started, and the providers never heard privacy true.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(calls.contains("privacy true"));
    }
}
