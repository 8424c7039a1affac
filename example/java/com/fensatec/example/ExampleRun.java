/*
 * Robolectric never starts activities by itself, so run builds each one by hand from the intent
 * its predecessor recorded. Each activity is set up, printed and then used to reach the next. show
 * and print walk a window's view tree and output visible text and web addresses.
 */
package com.fensatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fensatec.game.sdk.FNPrivacyActivity;
import com.fensatec.game.sdk.account.AccountTabActivity;
import com.fensatec.game.sdk.china.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CgiServer;

/**
 * Starts the example game in its host (Android under Robolectric) with the stand-in server: the
 * launcher's privacy page, agree, the game activity and the login page it asks for. It prints
 * what each screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Started first so the activities built below can reach it on port 18080; the finally
        // block stops it even when a step throws.
        CgiServer server = CgiServer.start(18080);
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity privacy = Robolectric.buildActivity(FNPrivacyActivity.class, launch).setup().get();
            show(privacy);
            System.out.println("  > tap 同意");
            privacy.findViewById(R.id.privacy_web_tv_yes).performClick();

            // The shadow records the intent the click started, and it is built into a GameActivity
            // here.
            GameActivity game = Robolectric.buildActivity(GameActivity.class,
                    shadowOf(privacy).getNextStartedActivity()).setup().get();
            show(game);

            // The intent GameActivity started during its own setup is taken as the login page's.
            Intent login = shadowOf(game).getNextStartedActivity();
            Activity page = Robolectric.buildActivity(AccountTabActivity.class, login).setup().get();
            // Runs the tasks queued on the main looper during setup before the page is printed.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            show(page);
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Returns before recursing, so an invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println(indent + "[web] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        // WebView is itself a ViewGroup, so its children are visited too; every level prints with
        // the same indent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
