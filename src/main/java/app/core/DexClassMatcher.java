/*
 * Predicate applied to DexKit query results, where kind picks the test and each test compares
 * parts of the item with targetClass.getName(). Kinds 0, 1, 2 and the default expect MethodData,
 * and kind 3 expects FieldData, so an item of the wrong type fails with ClassCastException. The
 * boolean outcome is returned boxed as an Object.
 */
package app.core;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
                        // Default kind: the declaring class must be targetClass.getName(), there
                        // must be exactly one parameter, and the return type must be "void".
                        if (Equality.areEqual(input.getDeclaredClassName(), targetClass.getName()) && input.getParamTypeNames().size() == 1
                                && Equality.areEqual(input.getReturnTypeName(), "void")) {
                            result = true;
                        }
                    } else {
                        FieldData field = (FieldData) item;
                        // Kind 3: true when the field's type name equals targetClass.getName().
                        return Equality.areEqual(field.getTypeName(), targetClass.getName());
                    }
                } else {
                    MethodData input = (MethodData) item;
                    // Kind 2: the parameter types must equal the one-element list ["int"] and the
                    // return type must be "void" before the entries from input.getInvokes() are
                    // scanned.
                    if (Equality.areEqual(input.getParamTypeNames(), ColorMath.listOf("int")) && Equality.areEqual(
                            input.getReturnTypeName(), "void")) {
                        ArrayList callMethods = input.getInvokes();
                        // An empty list leaves result false, with no scan.
                        if (!callMethods.isEmpty()) {
                            for (Iterator iterator = callMethods.iterator(); iterator.hasNext(); ) {
                                MethodData callMethod = (MethodData) iterator.next();
                                // A hit needs the declaring class to be the fixed ExoPlayer class
                                // name, the name to be "<init>", and the parameter types to be
                                // exactly the PlayerView class name followed by
                                // targetClass.getName(); the first hit ends the loop.
                                if (Equality.areEqual(callMethod.getDeclaredClassName(), "com.sec.android.app.samsungapps.slotpage.ExoPlayer")
                                        && Equality.areEqual(callMethod.getName(), "<init>") && Equality.areEqual(
                                        callMethod.getParamTypeNames(), FixedSizeLists.asList(new String[]{
                                                "com.google.android.exoplayer2.ui.PlayerView",
                                                targetClass.getName()}))) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                MethodData input = (MethodData) item;
                // Kind 1: the name must be "<init>" and there must be exactly two parameters.
                if ((Equality.areEqual(input.getName(), "<init>") && input.getParamTypeNames().size() == 2)) {
                    List params = input.getParamTypeNames();
                    if (!params.isEmpty()) {
                        // The size was just checked to be 2, so i is 1 and the last entry is
                        // compared with targetClass.getName().
                        int i = params.size() - 1;
                        if (Equality.areEqual(params.get(i), targetClass.getName())) {
                            result = true;
                        }
                    } else {
                        throw new NoSuchElementException("List is empty.");
                    }
                }
            }
        } else {
            MethodData input = (MethodData) item;
            // Kind 0: the modifiers must pass Modifier.isStatic, there must be no parameters, and
            // the return type must equal targetClass.getName().
            if ((Modifier.isStatic(input.getModifiers()) && input.getParamTypeNames().isEmpty() && Equality.areEqual(
                    input.getReturnTypeName(), targetClass.getName()))) {
                result = true;
            }
        }
        return result;
    }

}
