/*
 * Predicate applied to DexKit query results, where kind picks the test and each test compares
 * parts of the item with targetClass.b().a. Kinds 0, 1, 2 and the default expect MethodData, and
 * kind 3 expects FieldData, so an item of the wrong type fails with ClassCastException. The
 * boolean outcome is returned boxed as an Object.
 */
package app.core;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

public final class DexClassMatcher implements Function {
    /**
     * Read by every kind once that kind's earlier checks pass, so it must be assigned before
     * matches is called.
     */
    public ClassData targetClass;
    public final byte kind;

    public DexClassMatcher(byte kind) {
        this.kind = kind;
    }

    @Override

    public final Object matches(Object item) {
        boolean result = false;
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2) {
                    if (kind != 3) {
                        MethodData input = (MethodData) item;
                        input.getClass();
                        // Default kind: c().a must equal targetClass.b().a, c().c must hold
                        // exactly one element, and c().d must be "void".
                        if (Equality.areEqual(input.c().a, targetClass.b().a) && input.c().c.size() == 1
                                && Equality.areEqual(input.c().d, "void")) {
                            result = true;
                        }
                    } else {
                        FieldData field = (FieldData) item;
                        field.getClass();
                        // Kind 3: true when the field's b().c equals targetClass.b().a.
                        return Equality.areEqual(field.b().c, targetClass.b().a);
                    }
                } else {
                    MethodData input = (MethodData) item;
                    input.getClass();
                    // Kind 2: c().c must equal the one-element list ["int"] and c().d must be
                    // "void" before the entries from input.d() are scanned.
                    if (Equality.areEqual(input.c().c, ColorMath.listOf("int")) && Equality.areEqual(
                            input.c().d, "void")) {
                        ArrayList callMethods = input.d();
                        // An empty list leaves result false, with no scan.
                        if (!callMethods.isEmpty()) {
                            for (Iterator iterator = callMethods.iterator(); iterator.hasNext(); ) {
                                MethodData callMethod = (MethodData) iterator.next();
                                // A hit needs c().a to be the fixed ExoPlayer class name, c().b to
                                // be "<init>", and c().c to be exactly the PlayerView class name
                                // followed by targetClass.b().a; the first hit ends the loop.
                                if (Equality.areEqual(callMethod.c().a, "com.sec.android.app.samsungapps.slotpage.ExoPlayer")
                                        && Equality.areEqual(callMethod.c().b, "<init>") && Equality.areEqual(
                                        callMethod.c().c, FixedSizeLists.asList(new String[]{
                                                "com.google.android.exoplayer2.ui.PlayerView",
                                                targetClass.b().a}))) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                MethodData input = (MethodData) item;
                input.getClass();
                // Kind 1: c().b must be "<init>" and c().c must hold exactly two entries.
                if ((Equality.areEqual(input.c().b, "<init>") && input.c().c.size() == 2)) {
                    ArrayList params = input.c().c;
                    params.getClass();
                    if (!params.isEmpty()) {
                        // The size was just checked to be 2, so i is 1 and the last entry is
                        // compared with targetClass.b().a.
                        int i = params.size() - 1;
                        if (Equality.areEqual(params.get(i), targetClass.b().a)) {
                            result = true;
                        }
                    } else {
                        throw new NoSuchElementException("List is empty.");
                    }
                }
            }
        } else {
            MethodData input = (MethodData) item;
            input.getClass();
            // Kind 0: the int field c must pass Modifier.isStatic, c().c must be empty, and c().d
            // must equal targetClass.b().a.
            if ((Modifier.isStatic(input.c) && input.c().c.isEmpty() && Equality.areEqual(
                    input.c().d, targetClass.b().a))) {
                result = true;
            }
        }
        return result;
    }

}
