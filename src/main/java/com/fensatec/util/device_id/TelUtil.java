/*
 * Checks only the format of the number. matches needs the whole string to fit the pattern, so
 * spaces or a +86 prefix fail.
 */
package com.fensatec.util.device_id;

import android.text.TextUtils;

public class TelUtil {
    /**
     * A mainland mobile number: 11 digits starting with 1 and a second digit from 3 to 9.
     */
    public static boolean isTel(String tel) {
        return !TextUtils.isEmpty(tel) && tel.matches("1[3-9]\\d{9}");
    }
}
