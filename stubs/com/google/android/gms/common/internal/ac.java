/*
 * Small stand-in of a Play-services basement internal (no registry serves this obfuscated class):
 * the two precondition checks that com/google/android/gms/b/h.java calls.
 */
package com.google.android.gms.common.internal;

public final class ac {

    private ac() {
    }

    /** Throws IllegalStateException with the message when the state is not as expected. */
    public static void a(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /** Throws NullPointerException with the message for a null reference, else returns it. */
    public static <T> T a(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
