package com.dradetra.app.Utils;

import java.util.regex.Pattern;

public class ValidUtil {

    // 中国大陆手机号: 11 位, 1 开头, 第二位 3-9
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * True for null, "" and text of spaces only.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isPhoneNO(String mobile) {
        if (mobile == null) {
            return false;
        }
        return PHONE_PATTERN.matcher(mobile).matches();
    }
}
