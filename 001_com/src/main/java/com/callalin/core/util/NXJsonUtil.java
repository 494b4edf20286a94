/*
 * Static wrappers that pass each call unchanged to NXPJsonUtil and return its result as is, so the
 * mapping rules live only there.
 */
package com.callalin.core.util;

import com.callalin.core_ktx.core.utils.NXPJsonUtil;

/** The Java-style entry to NXPJsonUtil (Gson). */
public final class NXJsonUtil {
    private NXJsonUtil() {
    }

    public static <T> T fromObject(String json, Class<T> clazz) {
        return NXPJsonUtil.fromObject(json, clazz);
    }

    public static String toJsonString(Object value) {
        return NXPJsonUtil.toJsonString(value);
    }
}
