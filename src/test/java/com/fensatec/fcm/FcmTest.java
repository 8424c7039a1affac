/*
 * Drives the anti-addiction flow end to end against the stub server. A helper logs a fresh player
 * in with a chosen age, and the server's clock is pinned to a weekday and time. The tests then
 * read the ban dialog's ban_type extra, whether the game's login notifier fired on the UI thread,
 * and the requests the server recorded. setUp starts the server and the game and registers the
 * notifier that fills told. Each login uses a new account name, so players never collide, and
 * countdown steps are driven second by second with advance.
 */
package com.fensatec.fcm;

import static com.fensatec.TestSupport.waitUntil;
import static com.fensatec.pay.PayTest.advance;
import static com.fensatec.pay.PayTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatec.FNSdk;
import com.fensatec.TestFNApplication;
import com.fensatec.example.GameActivity;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.china.R;
import com.fensatec.game.sdk.fcm.FcmAuthActivity;
import com.fensatec.game.sdk.fcm.FcmBanActivity;
import com.fensatec.login.FNLoginManager;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.pay.PayTest;
import com.fensatec.user.FNUserinfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.CgiServer;

/**
 * The anti-addiction gate after login, the real-name form and its server check, and the
 * ban dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFNApplication.class)
public class FcmTest {
    CgiServer server;
    GameActivity game;
    /**
     * Counter behind the player names; login pre-increments it, so the first player is player1.
     */
    int accounts;
    /**
     * One entry per login the game heard: the uid followed by " on UI" or " off UI", which
     * gameTold matches.
     */
    final List<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        server = PayTest.startServer();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        FNSdk.Login(new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo user) {
                // Records which thread delivered the callback, so a test can require delivery on
                // the main thread and not just delivery.
                told.add(user.FnUid + (Looper.myLooper() == Looper.getMainLooper() ? " on UI" : " off UI"));
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailed(String code, String msg) {
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A new player, real-named at the age given (0: not real-named), logs in as the login pages
     * do: the login request, then FNLoginManager.onSuccess.
     */
    void login(int age) {
        // Age 0 sends no ID, leaving the player not real-named; otherwise the ID's birth date lies
        // exactly that many years before today.
        PayTest.login(server, "player" + ++accounts, age == 0 ? null : id(bornYearsAgo(age)));
        // Idling the main looper afterwards runs whatever the login handling posted there, so the
        // started activities and the notifier call can be checked as soon as this returns.
        FNLoginManager.getInstance().onSuccess(FNUserinfo.getInstance().getLoginUserInfo());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game heard of the current player's login, on the UI thread. */
    boolean gameTold() {
        // Only the current player counts, so an earlier player's callback cannot satisfy the
        // check.
        return told.contains(FNUserinfo.getInstance().FnUid + " on UI");
    }

    /** A resident ID born on the day given (yyyyMMdd), with its check character. */
    public static String id(String birth) {
        // A fixed six-digit prefix, the eight-digit birth date and a fixed three-digit sequence
        // make up the 17 digits the check character covers.
        String body = "110101" + birth + "123";
        int sum = 0;
        // Weighted sum with weight 2^(17-i) mod 11: the first digit weighs 2^17 mod 11 = 7, and
        // the last weighs 2^1 = 2.
        for (int i = 0; i < 17; i++) sum += (body.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        // The remainder 0 to 10 indexes this table, so a remainder of 2 yields X and a remainder
        // of 0 yields 1.
        return body + "10X98765432".charAt(sum % 11);
    }

    public static String bornYearsAgo(int years) {
        // BASIC_ISO_DATE gives the yyyyMMdd that id expects; today's month and day are kept,
        // except that 29 February shifts to the 28th in a non-leap year.
        return LocalDate.now().minusYears(years).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** Sets the server's clock to the time given on the next such day of the week (or today). */
    void serverTime(DayOfWeek day, int hour, int minute, int second) {
        // nextOrSame keeps today if it already is that weekday and otherwise moves forward; the
        // zone is the system default, and nanoseconds are left as they were.
        ZonedDateTime time = ZonedDateTime.now().with(TemporalAdjusters.nextOrSame(day))
                .withHour(hour).withMinute(minute).withSecond(second);
        // A fixed clock, so the server sees this exact instant and does not drift while the test
        // runs.
        server.clock = Clock.fixed(time.toInstant(), time.getZone());
    }

    FcmAuthActivity openForm() {
        // Setting this before login makes the server demand real-name data, so a player with no ID
        // gets the form.
        server.realNameRequired = true;
        login(0);
        // Built from the intent the login actually started, so the form gets the extras the SDK
        // sent.
        return Robolectric.buildActivity(FcmAuthActivity.class, started(FcmAuthActivity.class)).setup().get();
    }

    void submit(FcmAuthActivity form, String name, String id) {
        ((EditText) form.findViewById(R.id.fcm_auth_et_full_name)).setText(name);
        ((EditText) form.findViewById(R.id.fcm_auth_et_id_card)).setText(id);
        // Submitting runs the form's own checks: refused input yields a toast and a report, and
        // accepted input yields an /app/v1/fcm request.
        form.findViewById(R.id.fcm_auth_tv_submit_auth).performClick();
    }

    /** The codes, sorted: reports go out on two request threads, so they may arrive in any order. */
    List<String> reportCodes(int count) {
        // Blocks until exactly count reports have arrived; the order is fixed afterwards by
        // sorting.
        waitUntil(() -> server.requests("/app/v1/report").size() == count);
        return server.requests("/app/v1/report").stream().map(p -> p.get("code")).sorted().collect(Collectors.toList());
    }

    @Test
    public void realNameNeededOpensFormAndVerifiedLoginReachesGame() {
        // 20:58:00 on a Friday is inside the minors' hour, so the verified player gets a countdown
        // and not a ban.
        serverTime(DayOfWeek.FRIDAY, 20, 58, 0);
        FcmAuthActivity form = openForm();
        // While the form is open, the game must not hear of the login yet.
        assertFalse(gameTold());

        submit(form, "张三", id(bornYearsAgo(14)));
        assertEquals(2, started(FcmBanActivity.class).getIntExtra("ban_type", 0)); // 120 s of the hour left
        assertTrue(gameTold());
        Map<String, String> sent = server.requests("/app/v1/fcm").get(0);
        assertEquals("张三", sent.get("name"));
        assertEquals(id(bornYearsAgo(14)), sent.get("id"));
        // A successful check closes the form and shows the success toast.
        assertTrue(form.isFinishing());
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        // 120 s brings the clock to 21:00, when play ends and type 3 appears.
        advance(120);
        assertEquals(3, started(FcmBanActivity.class).getIntExtra("ban_type", 0));
    }

    static void assertNoBan() {
        Intent intent;
        // Drains every started intent, so later checks start from an empty queue, and fails if any
        // of them opened the ban dialog.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertFalse(intent.getComponent().getClassName().equals(FcmBanActivity.class.getName()));
        }
    }

    @Test
    public void minorsPlayOnlyFridayToSundayFromEightPmAdultsWithoutLimit() {
        // Thursday is not a minors' day, so a 14-year-old is refused outright with type 1 and the
        // game never hears of the login.
        serverTime(DayOfWeek.THURSDAY, 20, 30, 0);
        login(14);
        assertEquals(1, started(FcmBanActivity.class).getIntExtra("ban_type", 0));
        assertFalse(gameTold());
        // Sunday 21:00 is a play day but past the hour, so this player is refused too.
        serverTime(DayOfWeek.SUNDAY, 21, 0, 0);
        login(17);
        assertEquals(1, started(FcmBanActivity.class).getIntExtra("ban_type", 0));

        // 20:58:30 leaves 90 s of the hour, so the 17-year-old plays with the countdown dialog,
        // type 2.
        serverTime(DayOfWeek.SATURDAY, 20, 58, 30);
        login(17);
        assertEquals(2, started(FcmBanActivity.class).getIntExtra("ban_type", 0));
        assertTrue(gameTold());
        // 89 s reach 20:59:59 with no ban yet; the next second reaches 21:00 and brings type 3.
        advance(89);
        assertNoBan();
        advance(1);
        assertEquals(3, started(FcmBanActivity.class).getIntExtra("ban_type", 0));

        // An 18-year-old at 21:00 on the same Saturday plays with no ban at all.
        login(18);
        assertTrue(gameTold());
        assertNoBan();
    }

    @Test
    public void logoutEndsTheLastPlayersCountdown() {
        serverTime(DayOfWeek.SATURDAY, 20, 58, 30);
        // A 15-year-old starts a 90 s countdown; after logout and an adult's login, advancing past
        // 21:00 must open no ban.
        login(15);
        assertEquals(2, started(FcmBanActivity.class).getIntExtra("ban_type", 0));
        FNSdk.Logout();
        login(18);
        advance(90);
        assertNoBan();
    }

    @Test
    public void formRefusesBadNameAndIdWithTheirCodes() {
        FcmAuthActivity form = openForm();
        // Built by id with a correct check character, so only the name varies in the first two
        // submits.
        String valid = id("19900307");
        // One character is below the 2-25 range named in the toast.
        submit(form, "张", valid);
        // Toasts show only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入正确的姓名（2-25个字符）", ShadowToast.getTextOfLatestToast());
        // Thirteen repetitions of two characters make 26, one past the limit.
        submit(form, "张三张三张三张三张三张三张三张三张三张三张三张三张三", valid);
        // Dropping the first digit leaves 17 characters.
        submit(form, "张三", valid.substring(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("身份证号码无效，请重新输入", ShadowToast.getTextOfLatestToast());
        // The same 17 digits with a check character sure to differ from the right one: 2 if it was
        // 1, else 1.
        submit(form, "张三", valid.substring(0, 17) + (valid.charAt(17) == '1' ? '2' : '1'));
        // The check character is correct, but 30 February is not a real date.
        submit(form, "张三", id("19900230"));

        // Six reports: one for showing the form and one for each of the five refused submits.
        assertEquals(List.of("0", "1", "1", "2", "3", "3"), reportCodes(6));
        // Refused input never reaches the real-name endpoint, and the form stays open.
        assertTrue(server.requests("/app/v1/fcm").isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void serverRefusalKeepsFormAndUnder12IsBanned() {
        FcmAuthActivity form = openForm();
        String token = FNUserinfo.getInstance().Token;
        // An invalid token makes the server refuse the real-name request.
        FNUserinfo.getInstance().Token = "expired";
        submit(form, "李四", id(bornYearsAgo(8)));
        assertEquals(List.of("0", "0", "0"), reportCodes(3)); // show, submit, result_fail
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // A server refusal leaves the form open for another try.
        assertFalse(form.isFinishing());

        // With the token restored, the same 8-year-old is accepted, then banned with type 9, and
        // the age is stored on the user info.
        FNUserinfo.getInstance().Token = token;
        submit(form, "李四", id(bornYearsAgo(8)));
        assertEquals(9, started(FcmBanActivity.class).getIntExtra("ban_type", 0));
        assertEquals(8, FNUserinfo.getInstance().fcmAge);
    }

    @Test
    public void switchAccountOpensLoginPage() {
        FcmAuthActivity form = openForm();
        form.findViewById(R.id.fcm_auth_tv_switch_account).performClick();
        // Switching account opens the login page at its default route and closes the form.
        assertEquals("default", started(AccountTabActivity.class).getStringExtra("router_page"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void banDialogShowsEachTypeAndEndsGameOnlyForStopTypes() {
        Set<String> texts = new HashSet<>();
        for (int type = 1; type <= 9; type++) {
            // Each type gets its own game, because the stop types finish the game that was there
            // before.
            game = Robolectric.buildActivity(GameActivity.class).setup().get();
            FcmBanActivity ban = Robolectric.buildActivity(FcmBanActivity.class,
                    new Intent().putExtra("ban_type", type)).setup().get();
            texts.add(((TextView) ban.findViewById(R.id.fcm_ban_tv_content)).getText().toString());
            ban.findViewById(R.id.fcm_ban_btn_ok).performClick();
            // Only types 1, 3 and 9 end the game when the dialog is acknowledged; the other types
            // just close the dialog.
            boolean stop = type == 1 || type == 3 || type == 9;
            assertTrue(ban.isFinishing());
            assertEquals("type " + type, stop, game.isFinishing());
        }
        // Nine distinct texts, so no two types share a message.
        assertEquals(9, texts.size());
    }
}
