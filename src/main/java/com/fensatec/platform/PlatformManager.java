/*
 * A later registration replaces the earlier one, and getPlatform returns null until one is
 * registered.
 */
package com.fensatec.platform;

/**
 * Holds the registered platform controller.
 */
public class PlatformManager {
    private static IPlatformController controller;

    public static void registerPlatform(IPlatformController platform) {
        controller = platform;
    }

    public static IPlatformController getPlatform() {
        return controller;
    }
}
