/*
 * Stand-in for Alipay's client SDK: not the vendor's SDK. Written from the calls the project's
 * AliApi makes.
 */
package com.alipay.sdk.app;

/**
 * Which Alipay environment payments go to.
 */
public class EnvUtils {
    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    /** The stand-in's payments go nowhere, so the environment is not kept. */
    public static void setEnv(EnvEnum env) {
    }
}
