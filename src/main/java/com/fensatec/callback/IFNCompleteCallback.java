/*
 * A single no-argument method, so a lambda can serve as the callback.
 */
package com.fensatec.callback;

/**
 * A step has finished and the caller may continue.
 */
public interface IFNCompleteCallback {
    void Done();
}
