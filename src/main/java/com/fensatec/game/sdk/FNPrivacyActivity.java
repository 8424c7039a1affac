package com.fensatec.game.sdk;

import com.fensatec.game.sdk.privacy.PrivacyWebActivity;

/**
 * 隐私协议Webview
 */
public class FNPrivacyActivity extends PrivacyWebActivity {
}
