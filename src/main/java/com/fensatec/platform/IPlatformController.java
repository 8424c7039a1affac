/*
 * PlatformManager holds the one registered subclass. openPage takes a page type and extra string
 * parameters.
 */
package com.fensatec.platform;

import java.util.Map;

/**
 * The platform UI (float view and its pages) as the core drives it.
 */
public abstract class IPlatformController {
    public abstract void showFloatView();

    public abstract void hideFloatView();

    public abstract void openPage(String pageType, Map<String, String> extraParams);
}
