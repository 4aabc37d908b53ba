package com.evbetia.player.util;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    /**
     * Class name without its package; a nested class keeps its outer class: Outer$Inner.
     */
    public static String getSimpleClassName(Class<?> c) {
        String name = c.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static String getSimpleClassName(Object o) {
        return getSimpleClassName(o.getClass());
    }
}
