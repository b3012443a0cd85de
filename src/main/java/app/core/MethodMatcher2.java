/*
 * Predicate over DexKit MethodData, where the mode picks the rule and targetField supplies the
 * field each rule is anchored on; each mode returns a Boolean. Mode 0 looks for "<init>" with a
 * used field whose d matches and an invoke of Executors.newSingleThreadExecutor taking a
 * ThreadFactory. Mode 1 looks for a void method with empty c().c that calls Timer.purge but not
 * Timer.cancel and uses the field. Mode 2 looks for a Context descriptor, a c().d matching the
 * field's type, and a given message in f(). Other modes look for a void method with empty c().c
 * that invokes detachFromNativeAndReleaseResources on the field's type.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.UsingFieldData;

public final class MethodMatcher2 implements Transformer {
    public FieldData targetField;
    public final byte mode;

    public MethodMatcher2(byte b) {
        this.mode = b;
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
                methodData.getClass();
                // Only the first used field whose d equals targetField.d decides the result. The
                // method returns at that point: TRUE only if some invoke has c().a Executors,
                // c().b newSingleThreadExecutor and c().c the ThreadFactory descriptor.
                if (AttrResolver.equal(methodData.c().b, "<init>")) {
                    List usedFields = methodData.e();
                    // An empty field list is reported as no match.
                    if (usedFields != null && usedFields.isEmpty()) {
                        return Boolean.FALSE;
                    }
                    Iterator fieldIterator = usedFields.iterator();
                    while (fieldIterator.hasNext()) {
                        if (AttrResolver.equal(((UsingFieldData) fieldIterator.next()).a.d, fieldData.d)) {
                            ArrayList invokes = methodData.d();
                            if (invokes != null && invokes.isEmpty()) {
                                return Boolean.FALSE;
                            }
                            Iterator invokeIterator = invokes.iterator();
                            while (invokeIterator.hasNext()) {
                                MethodData invoked = (MethodData) invokeIterator.next();
                                if (AttrResolver.equal(invoked.c().a, "java.util.concurrent.Executors") && AttrResolver.equal(invoked.c().b, "newSingleThreadExecutor") && AttrResolver.equal(invoked.c().c, ThemeColors.toDescriptor("java.util.concurrent.ThreadFactory"))) {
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
                methodData.getClass();
                // All four checks must pass before any field is scanned: empty c().c, "void"
                // c().d, a Timer.purge call and no Timer.cancel call, the last two through
                // CompatHelper.containsCall.
                if (methodData.c().c.isEmpty() && AttrResolver.equal(methodData.c().d, "void") && CompatHelper.containsCall(methodData, "java.util.Timer", "purge") && !CompatHelper.containsCall(methodData, "java.util.Timer", "cancel")) {
                    List usedFields = methodData.e();
                    if (usedFields != null && usedFields.isEmpty()) {
                        return Boolean.FALSE;
                    }
                    Iterator fieldIterator = usedFields.iterator();
                    while (fieldIterator.hasNext()) {
                        // Any used field with a matching d is enough for TRUE.
                        if (AttrResolver.equal(((UsingFieldData) fieldIterator.next()).a.d, fieldData.d)) {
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
                methodData.getClass();
                // All three tests must hold: c().c equals the Context descriptor, c().d equals the
                // c of targetField.b(), and f() contains this exact message.
                if (AttrResolver.equal(methodData.c().c, ThemeColors.toDescriptor("android.content.Context")) && AttrResolver.equal(methodData.c().d, fieldData.b().c) && methodData.f().contains("Matter controller not configured. Call MatterCloudControllerBootstrap.ensureReady() first (LAN/Matter mode).")) {
                    matched = true;
                }
                return Boolean.valueOf(matched);
            }
            default: {
                MethodData methodData = (MethodData) obj;
                methodData.getClass();
                if (methodData.c().c.isEmpty() && AttrResolver.equal(methodData.c().d, "void")) {
                    // fieldType, the c of targetField.b(), is compared with each invoke's c().a,
                    // together with the name detachFromNativeAndReleaseResources.
                    String fieldType = fieldData.b().c;
                    ArrayList invokes = methodData.d();
                    if (invokes != null && invokes.isEmpty()) {
                        return Boolean.FALSE;
                    }
                    Iterator invokeIterator = invokes.iterator();
                    while (invokeIterator.hasNext()) {
                        MethodData invoked = (MethodData) invokeIterator.next();
                        if (AttrResolver.equal(invoked.c().a, fieldType) && AttrResolver.equal(invoked.c().b, "detachFromNativeAndReleaseResources")) {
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
