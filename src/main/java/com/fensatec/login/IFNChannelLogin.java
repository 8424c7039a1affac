/*
 * A login channel. FNLoginManager calls Login or Bind on the channel registered for a type.
 */
package com.fensatec.login;

import com.fensatec.notifier.FNLoginNotifier;

public interface IFNChannelLogin {
    void Login(FNLoginNotifier notifier);

    void Bind(FNLoginNotifier notifier);

    void clearCache();

    IFNChannelLogin getNewInstance();
}
