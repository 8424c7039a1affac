/*
 * Carries out a share on the given activity when FNShareManager hands it on.
 */
package com.fensatec.share;

import android.app.Activity;

public interface IFNShareController {
    void share(Activity activity, ShareParams params);
}
