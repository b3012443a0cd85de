/*
 * Multi-role callback whose single payload is cast differently for each use. run refreshes the
 * content description of an end icon button. matches builds a library path. (Its unlock-receiver
 * registration of another version, kind 0, is left out: nothing here creates it.) shouldApply
 * asks the ModuleApplication whether dynamic colour is on. invokeMethod calls a stored method.
 */
package app.core;

import android.app.Activity;

import com.google.android.material.internal.CheckableImageButton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kotlin.Unit;

import net.renvezo.appbatterytools.ModuleApplication;

public final class ReceiverBinding implements Function, Runner, Attachable {
    public final byte kind;
    public Object payload;

    public ReceiverBinding(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        ButtonHolder endLayout = (ButtonHolder) this.payload;
        CheckableImageButton endButton = endLayout.endIconButton;

        Equality.syncDescription(endButton, endButton.getContentDescription());
    }

    @Override
    public final Object matches(Object param) {
        switch (this.kind) {
            default: {
                String libName = (String) this.payload;
                String selector = (String) param;
                // With selector arm64-v8a and name libfoo.so, this gives lib/arm64-v8a/libfoo.so.
                return "lib/" + selector + "/" + libName;
            }

        }
    }

    @Override
    public final boolean shouldApply(Activity activity, int theme) {
        return ModuleApplication.isDynamicColorEnabled((ModuleApplication) this.payload, activity, theme);
    }

    /**
     * Calls the stored method with one argument and returns Unit.INSTANCE instead of the
     * method's result; reflection exceptions propagate to the caller.
     */
    public final Object invokeMethod(Object instance, Object arg) throws IllegalAccessException, InvocationTargetException {
        Method method = (Method) this.payload;
        method.invoke(instance, arg);
        return Unit.INSTANCE;
    }
}
