/*
 * Validates ID numbers by length. The 15-character form must be all digits, with positions 6 to 11
 * forming a yyMMdd date read as 19yy. The 18-character form needs 17 leading digits, a yyyyMMdd
 * date at positions 6 to 13, and a final check character. That character is found from the
 * weighted sum of the first 17 digits modulo 11, used as an index into CHECK_CHARS. Any other
 * length, or null, is rejected.
 */
package com.fensatec.game.sdk.fcm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks Chinese resident ID numbers: 18 characters with a real birth date and the ISO 7064
 * MOD 11-2 check character, or the old 15-digit form with a yyMMdd date in the 1900s.
 */
public class IdCardUtil {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";

    /**
     * @param idCard upper-cased id, so a trailing check character x arrives as X
     */
    public static boolean isValidCard(String idCard) {
        if (idCard == null) {
            return false;
        }
        // The 15-character form has no check character, so only the digits and the date are
        // tested.
        if (idCard.length() == 15) {
            return isDigits(idCard) && isValidDate("19" + idCard.substring(6, 12));
        }
        // The last character is not digit-tested here. It is compared directly with CHECK_CHARS,
        // so a lowercase x fails.
        if (idCard.length() != 18 || !isDigits(idCard.substring(0, 17))
                || !isValidDate(idCard.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        // The remainder 0 to 10 indexes CHECK_CHARS; for example, a remainder of 2 selects X.
        return CHECK_CHARS.charAt(sum % 11) == idCard.charAt(17);
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * yyyyMMdd that names a real day, not after today.
     */
    private static boolean isValidDate(String yyyyMMdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing rejects a day 30 in February instead of rolling it into March.
        format.setLenient(false);
        try {
            Date date = format.parse(yyyyMMdd);
            // A birth date later than the current moment is rejected.
            return date != null && !date.after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
