/*
 * Tests the SDK's update check against a CgiServer started through PayTest.startServer. versions
 * sets the server's latest and minimum version codes relative to this app's own. check calls
 * FNSdk.CheckUpdate and builds the UpdateAppActivity it starts, and checkShowsNothing confirms
 * that a check started no such activity. setUp clears GameConf's static force flag and update URL,
 * so each test begins with neither set. The quiet period is driven by writing the HIDDEN_AT time
 * straight into shared preferences.
 */
package com.fensatec.update;

import static com.fensatec.TestSupport.waitUntil;
import static com.fensatec.pay.PayTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fensatec.FNSdk;
import com.fensatec.TestFNApplication;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.conf.GameConf;
import com.fensatec.example.GameActivity;
import com.fensatec.game.sdk.china.R;
import com.fensatec.game.sdk.update.UpdateAppActivity;
import com.fensatec.pay.PayTest;
import com.fensatec.util.FNUtils;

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
 * The game's update check, the update dialog (plain and forced) and its quiet period.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class UpdateTest {
    /**
     * Preference key holding when the prompt was hidden, in epoch milliseconds. Tests write it to
     * start or end the quiet period.
     */
    static final String HIDDEN_AT = "force_update_last_no_prompts_ttl";
    /**
     * One day is 86,400,000 ms, held as a long.
     */
    static final long DAY = 24 * 3600 * 1000L;
    CgiServer server;
    Application app;

    @Before
    public void setUp() {
        server = PayTest.startServer();
        app = RuntimeEnvironment.getApplication();
        GameConf.isForceUpdate = false;
        GameConf.UpdateUrl = "";
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server's latest and lowest supported version codes, as steps above this app's own. */
    void versions(int latestAbove, int minAbove) {
        // For example, app version 10 with versions(2, 1) gives latest 12 and min 11, the forced
        // case. versions(1, 0) gives 11 and 10, a plain update.
        int version = (int) FNUtils.getAppVersionCode();
        server.latestVersionCode = version + latestAbove;
        server.minVersionCode = version + minAbove;
    }

    UpdateAppActivity check() {
        FNSdk.CheckUpdate();
        // started skips any other activity the game starts first.
        return Robolectric.buildActivity(UpdateAppActivity.class, started(UpdateAppActivity.class)).setup().get();
    }

    /** Checks for an update that must show nothing; waits for the answer to be handled. */
    void checkShowsNothing() throws InterruptedException {
        // Counts earlier check requests so that the wait is for this call's own request.
        int before = server.requests("/app/v1/check_update").size();
        FNSdk.CheckUpdate();
        waitUntil(() -> server.requests("/app/v1/check_update").size() > before);
        // A request reaching the server does not mean its answer was handled, so the test sleeps
        // and idles the main looper before looking at started activities.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains every started intent; any UpdateAppActivity among them fails the test.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(intent.getComponent().getClassName().equals(UpdateAppActivity.class.getName()));
        }
    }

    @Test
    public void updateDialogShowsNoteAndOpensUpdateUrl() {
        versions(1, 0);
        UpdateAppActivity dialog = check();
        assertEquals(server.releaseNote, ((TextView) dialog.findViewById(R.id.update_app_tv_content)).getText().toString());
        // A plain update shows both the way out and the hide-prompt button.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_app_tv_no).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_app_tv_hide_prompt).getVisibility());

        dialog.findViewById(R.id.update_app_tv_confirm).performClick();
        // Confirm opens the server's updateUrl with ACTION_VIEW; No then finishes the dialog.
        Intent browser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.updateUrl, browser.getDataString());
        dialog.findViewById(R.id.update_app_tv_no).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void forcedUpdateHasNoWayOutAndIgnoresHiddenPrompt() {
        // A prompt hidden just now is written first, yet the forced update still shows.
        SharedPreUtil.putLong(app, HIDDEN_AT, System.currentTimeMillis());
        versions(2, 1);
        UpdateAppActivity dialog = check();
        assertEquals(View.GONE, dialog.findViewById(R.id.update_app_tv_no).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.update_app_tv_hide_prompt).getVisibility());
        // Back does not finish a forced dialog, so finish is called directly to end it.
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());
        dialog.finish();
    }

    @Test
    public void latestVersionShowsNothing() throws InterruptedException {
        versions(0, 0);
        checkShowsNothing();
    }

    @Test
    public void hiddenPromptStaysHiddenForThreeDays() throws InterruptedException {
        versions(1, 0);
        // Hiding the prompt starts the quiet period, so the next check shows nothing.
        check().findViewById(R.id.update_app_tv_hide_prompt).performClick();
        checkShowsNothing();

        // Three days and one minute ago (259,260,000 ms) puts the hide time just past the period,
        // so the dialog shows again.
        SharedPreUtil.putLong(app, HIDDEN_AT, System.currentTimeMillis() - 3 * DAY - 60_000);
        check().finish();
    }

    @Test
    public void tapTapBuildsNeverShowIt() throws InterruptedException {
        // With platform TapTap and a minimum version above the app's, no dialog opens, yet the
        // forced flag is still set.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString("FN_GAME_PLATFORM", "TapTap");
        versions(1, 1);
        checkShowsNothing();
        assertTrue(GameConf.isForceUpdate);
    }
}
