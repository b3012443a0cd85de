/*
 * Null-safe equality and close helpers shared by the discovery, cache and hook code. The close
 * helpers close a resource after a block; when the block failed, a failure of close is added to
 * the block's throwable as suppressed instead of replacing it.
 */
package app.core;

import android.view.View;

public abstract class Equality {
    public static boolean areEqual(Object first, Object second) {
        return AttrResolver.areEqual(first, second);
    }

    public static void closeSuppressed(AutoCloseable closeable, Throwable cause) {
        if (closeable == null) return;
        if (cause == null) {
            try {
                closeable.close();
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

    public static void closeWithCause(AutoCloseable closeable, Throwable cause) {
        closeSuppressed(closeable, cause);
    }

    public static void closeFinally(AutoCloseable closeable, Throwable cause) {
        closeSuppressed(closeable, cause);
    }

    /** Sets the description again so that accessibility sees the view's current text. */
    public static void syncDescription(View view, CharSequence description) {
        view.setContentDescription(description);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
