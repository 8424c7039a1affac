/*
 * Tells on the UI thread whether the init request succeeded.
 */
package com.fensatec.missions;

public interface FNRequestFinishedListener {
    void onRequestFinished(boolean isSucceed);
}
