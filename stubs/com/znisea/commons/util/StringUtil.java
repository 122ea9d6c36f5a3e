// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
