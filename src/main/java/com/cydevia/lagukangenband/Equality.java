package com.cydevia.lagukangenband;

final class Equality {
    private Equality() {
    }

    /** Null-safe equals: two nulls are equal. */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
