/*
 * Static rethrow helpers that return normally when nothing matches, so a caller can run several
 * checks before wrapping what is left.
 */
package com.quanoren.core.util;

/**
 * Rethrows a throwable, or its cause, when it is of a given kind.
 */
public final class ExceptionHelper {
    private ExceptionHelper() {
    }

    public static void throwIfUnchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            // Checked exceptions and null fall through to the caller.
            throw (Error) t;
        }
    }

    public static <X extends Throwable> void throwIfInstanceOf(Throwable t, Class<X> type) throws X {
        if (type.isInstance(t)) {
            throw type.cast(t);
        }
    }

    public static <X extends Throwable> void throwCauseIfInstanceOf(Throwable t, Class<X> type) throws X {
        // Looks at the direct cause only, one level deep; a null t or null cause returns normally.
        if (t != null) {
            throwIfInstanceOf(t.getCause(), type);
        }
    }
}
