/*
 * Stand-in for the IPU basic library's StringUtil, which can't be had here: only the members this
 * project calls.
 */
package com.ai.ipu.basic.string;

public class StringUtil {

    /**
     * @return true when the string is null or ""
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
