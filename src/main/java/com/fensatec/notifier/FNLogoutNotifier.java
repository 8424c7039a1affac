/*
 * Called by FNLoginManager.logout after user data is cleared and the providers have heard.
 */
package com.fensatec.notifier;

/**
 * The game's listener for the player's logout.
 */
public interface FNLogoutNotifier {
    void onLogout();
}
