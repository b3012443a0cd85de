/*
 * Turns theme attributes into colour values, and carries other small static helpers. These
 * build one-element lists, read a file whole and give a method's parameter-type list for one
 * parameter. One more finds the pool behind an executor that Executors wraps, and TOMBSTONE marks
 * deleted map slots. Subclasses that act as font callbacks override setTypeface,
 * onTypefaceFailed and onTypefaceReady; the base versions ignore the call, and applyTypeface
 * delivers a loaded typeface to setTypeface.
 */
package app.core;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class ThemeColors {
    /**
     * Compared by identity only; a slot holding it reads as absent.
     */
    public static final Object TOMBSTONE = new Object();

    /**
     * Receives a loaded typeface.
     */
    public void setTypeface(Typeface typeface) {
    }

    /**
     * Receives the reason code of a failed font load.
     */
    public void onTypefaceFailed(int reason) {
    }

    /**
     * Receives the typeface that is ready to use; fromCache tells it came without a load.
     */
    public void onTypefaceReady(Typeface typeface, boolean fromCache) {
    }

    /**
     * Runs on the thread a font load result is posted to, and hands the typeface to setTypeface.
     */
    public final void applyTypeface(Typeface typeface) {
        setTypeface(typeface);
    }

    /**
     * The colour an already resolved attribute value stands for. A value that references a colour
     * resource (resourceId set) is read through the context, so a colour state list gives its
     * default colour; an inline colour comes from data.
     */
    public static int resolveColor(Context context, TypedValue value) {
        if (value.resourceId != 0) {
            return context.getColor(value.resourceId);
        }
        return value.data;
    }

    public static int colorFromAttr(Context context, TypedValue value) {
        return resolveColor(context, value);
    }

    /**
     * Resolves attr in the view's theme and returns its colour; a theme without attr throws
     * IllegalArgumentException.
     */
    public static int resolveColor(View view, int attr) {
        return resolveColor(view.getContext(), AttrResolver.resolveAttribute(view, attr));
    }

    /**
     * An immutable list holding only element.
     */
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    public static List singletonList(Object element) {
        return Collections.singletonList(element);
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The parameter-type list of a method that takes one parameter of the named type, in the form
     * method descriptors give it: toDescriptor("android.content.Context") equals the list
     * ["android.content.Context"].
     */
    public static List<String> toDescriptor(String typeName) {
        typeName.getClass();
        return Collections.singletonList(typeName);
    }

    /**
     * The pool that runs an executor's tasks. A ThreadPoolExecutor is its own pool; an executor
     * that Executors wraps (such as newSingleThreadExecutor) holds its pool in an ExecutorService
     * field, which is read by reflection. Returns null when no pool can be reached, for example
     * when the field is not accessible.
     */
    public static ThreadPoolExecutor unwrapExecutor(ExecutorService executor) {
        if (executor instanceof ThreadPoolExecutor) {
            return (ThreadPoolExecutor) executor;
        }
        for (Class<?> type = executor.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!ExecutorService.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object inner = field.get(executor);
                    if (inner instanceof ThreadPoolExecutor) {
                        return (ThreadPoolExecutor) inner;
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // An inaccessible field (module restrictions on a desktop JVM) counts as no
                    // pool found.
                }
            }
        }
        return null;
    }
}
