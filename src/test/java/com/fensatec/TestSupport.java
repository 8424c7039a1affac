/*
 * Polls a condition, draining the Robolectric main looper before each check and sleeping 20 ms
 * between tries, and fails the test once about ten seconds of wall-clock time have passed.
 */
package com.fensatec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds: the SDK's requests finish on other threads and
 * post their results to the UI thread.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void waitUntil(BooleanSupplier condition) {
        // Real time is used because the awaited work runs on real threads, which the looper's
        // virtual clock does not advance.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before the check delivers results already posted, so a condition met by them
            // passes on the first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
