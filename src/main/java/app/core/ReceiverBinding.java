/*
 * Multi-role callback whose single payload is cast differently for each use. run refreshes the
 * content description of an end icon button. matches either registers a receiver or builds a
 * library path, depending on kind. invokeMethod calls a stored method.
 */
package app.core;

import android.content.Context;
import android.content.IntentFilter;

import com.google.android.material.internal.CheckableImageButton;

import java.lang.invoke.VarHandle;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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
            case 0: {
                Context context = (Context) this.payload;
                Producer emitter = (Producer) param;

                // A device-protected storage context is available before the first unlock, and the
                // flag 4 is Context.RECEIVER_NOT_EXPORTED.
                Context storageContext = context.createDeviceProtectedStorageContext();
                StateChangeReceiver receiver = new StateChangeReceiver(emitter, (byte) 2);
                storageContext.registerReceiver(receiver, new IntentFilter("android.intent.action.USER_UNLOCKED"), 4);
                // The returned handle holds the exact context and receiver that were used for the
                // registration.
                ReceiverHandle registration = new ReceiverHandle((byte) 1);
                registration.context = storageContext;
                registration.receiver = receiver;
                VarHandle.storeStoreFence();

                return registration;
            }

            default: {
                String libName = (String) this.payload;
                String selector = (String) param;
                // With selector arm64-v8a and name libfoo.so, this gives lib/arm64-v8a/libfoo.so.
                return "lib/" + selector + "/" + libName;
            }

        }
    }

    /**
     * Calls the stored method with one argument and returns ViewFactory.INSTANCE instead of the
     * method's result; reflection exceptions propagate to the caller.
     */
    public final Object invokeMethod(Object instance, Object arg) throws IllegalAccessException, InvocationTargetException {
        Method method = (Method) this.payload;
        method.invoke(instance, arg);
        return ViewFactory.INSTANCE;
    }
}
