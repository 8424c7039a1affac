/*
 * Ad events for the game. setAdNoti replays a single onLoaded when loads were counted while no
 * notifier was set.
 */
package com.fensatec.notifier;

/**
 * The game's reward-video listener.
 */
public interface FNAdNotifier {
    void onLoaded();

    void onLoadFail();

    void onPlayStart();

    void onPlayEnd();

    void onPlayFailed();

    void onAdClosed(boolean completed);

    void onAdPlayClicked();

    void onReward(double ecpm, String currency);
}
