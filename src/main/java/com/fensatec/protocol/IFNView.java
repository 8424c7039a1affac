/*
 * FNLoginManager routes the view through setLoginCallback and calls startLoginFragment when the
 * type 2 auto login fails.
 */
package com.fensatec.protocol;

/**
 * The login screens as the core sees them.
 */
public interface IFNView<T> {
    void setLoginCallback(T notifier);

    void startLoginFragment();

    void startBindFragment(boolean isRebind);

    void startSwitchFragment();

    void ShowView(T notifier);

    void HideView();
}
