/*
 * Implementers handle both outcomes; success carries only text, with no code.
 */
package com.fensatec;

/**
 * Result of a core request that carries only a text.
 */
public interface IFNCallBackHandler {
    void onSuccess(String result);

    void onFail(String msg);
}
