package com.fensatec.game.sdk;

import com.fensatec.third.weixin.WeixinEntryActivity;

/**
 * 微信结果页
 */
public class FNWeixinActivity extends WeixinEntryActivity {
}
