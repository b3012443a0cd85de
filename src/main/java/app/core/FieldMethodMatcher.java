/*
 * Predicate over DexKit MethodData, where the mode picks the rule and targetField supplies the
 * field each rule is anchored on; each mode returns a Boolean. Mode 0 looks for "<init>" with a
 * used field whose descriptor matches and an invoke of Executors.newSingleThreadExecutor taking a
 * ThreadFactory. Mode 1 looks for a void method without parameters that calls Timer.purge but not
 * Timer.cancel and uses the field. Mode 2 looks for a Context descriptor, a return type matching
 * the field's type, and a given message in the used strings. Other modes look for a void method
 * without parameters that invokes detachFromNativeAndReleaseResources on the field's type.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.UsingFieldData;

public final class FieldMethodMatcher implements Transformer {
    public FieldData targetField;
    public final byte mode;

    public FieldMethodMatcher(byte mode) {
        this.mode = mode;
    }

    @Override // app.core.Transformer
    public final Object matches(Object obj) {
        boolean matched = false;
        // Read before the switch, and every mode may dereference it, so targetField must be set
        // before matches is called.
        FieldData fieldData = this.targetField;
        switch (this.mode) {
            case 0: {
                MethodData methodData = (MethodData) obj;
                // Only the first used field whose descriptor equals targetField's decides the
                // result. The method returns at that point: TRUE only if some invoke has declaring
                // class Executors, name newSingleThreadExecutor and parameter types the
                // ThreadFactory descriptor.
                if (AttrResolver.equal(methodData.getName(), "<init>")) {
                    List usedFields = methodData.getUsingFields();
                    // An empty field list is reported as no match.
                    if (usedFields != null && usedFields.isEmpty()) {
                        return Boolean.FALSE;
                    }
                    Iterator fieldIterator = usedFields.iterator();
                    while (fieldIterator.hasNext()) {
                        if (AttrResolver.equal(((UsingFieldData) fieldIterator.next()).getField().getDescriptor(), fieldData.getDescriptor())) {
                            ArrayList invokes = methodData.getInvokes();
                            if (invokes != null && invokes.isEmpty()) {
                                return Boolean.FALSE;
                            }
                            Iterator invokeIterator = invokes.iterator();
                            while (invokeIterator.hasNext()) {
                                MethodData invoked = (MethodData) invokeIterator.next();
                                if (AttrResolver.equal(invoked.getDeclaredClassName(), "java.util.concurrent.Executors") && AttrResolver.equal(invoked.getName(), "newSingleThreadExecutor") && AttrResolver.equal(invoked.getParamTypeNames(), ThemeColors.toDescriptor("java.util.concurrent.ThreadFactory"))) {
                                    matched = true;
                                    break;
                                }
                            }
                            return Boolean.valueOf(matched);
                        }
                    }
                }
                return Boolean.FALSE;
            }
            case 1: {
                MethodData methodData = (MethodData) obj;
                // All four checks must pass before any field is scanned: no parameters, a "void"
                // return type, a Timer.purge call and no Timer.cancel call, the last two through
                // CompatHelper.containsCall.
                if (methodData.getParamTypeNames().isEmpty() && AttrResolver.equal(methodData.getReturnTypeName(), "void") && CompatHelper.containsCall(methodData, "java.util.Timer", "purge") && !CompatHelper.containsCall(methodData, "java.util.Timer", "cancel")) {
                    List usedFields = methodData.getUsingFields();
                    if (usedFields != null && usedFields.isEmpty()) {
                        return Boolean.FALSE;
                    }
                    Iterator fieldIterator = usedFields.iterator();
                    while (fieldIterator.hasNext()) {
                        // Any used field with a matching descriptor is enough for TRUE.
                        if (AttrResolver.equal(((UsingFieldData) fieldIterator.next()).getField().getDescriptor(), fieldData.getDescriptor())) {
                            matched = true;
                            break;
                        }
                    }
                    return Boolean.valueOf(matched);
                }
                return Boolean.FALSE;
            }
            case 2: {
                MethodData methodData = (MethodData) obj;
                // All three tests must hold: the parameter types equal the Context descriptor, the
                // return type equals targetField's type name, and the used strings contain this
                // exact message.
                if (AttrResolver.equal(methodData.getParamTypeNames(), ThemeColors.toDescriptor("android.content.Context")) && AttrResolver.equal(methodData.getReturnTypeName(), fieldData.getTypeName()) && methodData.getUsingStrings().contains("Matter controller not configured. Call MatterCloudControllerBootstrap.ensureReady() first (LAN/Matter mode).")) {
                    matched = true;
                }
                return Boolean.valueOf(matched);
            }
            default: {
                MethodData methodData = (MethodData) obj;
                if (methodData.getParamTypeNames().isEmpty() && AttrResolver.equal(methodData.getReturnTypeName(), "void")) {
                    // fieldType, targetField's type name, is compared with each invoke's declaring
                    // class, together with the name detachFromNativeAndReleaseResources.
                    String fieldType = fieldData.getTypeName();
                    ArrayList invokes = methodData.getInvokes();
                    if (invokes != null && invokes.isEmpty()) {
                        return Boolean.FALSE;
                    }
                    Iterator invokeIterator = invokes.iterator();
                    while (invokeIterator.hasNext()) {
                        MethodData invoked = (MethodData) invokeIterator.next();
                        if (AttrResolver.equal(invoked.getDeclaredClassName(), fieldType) && AttrResolver.equal(invoked.getName(), "detachFromNativeAndReleaseResources")) {
                            matched = true;
                            break;
                        }
                    }
                    return Boolean.valueOf(matched);
                }
                return Boolean.FALSE;
            }
        }
    }
}
