package com.android.internal.util;

/**
 * The phone host's copy of a framework interface that Android had until API 28 and Fresco 0.12 still implements;
 * the SDK 35 framework under Robolectric no longer holds it.
 */
public interface Predicate<T> {
    /**
     * Only the signature matters: classes built against the framework interface look this method
     * up.
     */
    boolean apply(T t);
}
