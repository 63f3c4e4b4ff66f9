/*
 * Checks that a whole string is a mainland mobile number.
 */
package com.baidu.platformsdk.utils;

import java.util.regex.Pattern;

/** Mainland China mobile numbers: 11 digits, 1 then 3-9. */
public final class PhoneValidator {
    /**
     * matches() must cover the whole input, so "13812345678" passes and "+8613812345678" fails.
     */
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

    private PhoneValidator() {
    }

    public static boolean isValid(String number) {
        return number != null && MOBILE.matcher(number).matches();
    }
}
