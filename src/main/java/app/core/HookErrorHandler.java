/*
 * Sends errors to the HookEntry log writers. log passes a message, throwable and optional number
 * along with the stored context. invoke, in its Transformer role, logs the incoming throwable
 * under the tag "error" and returns Unit.INSTANCE. Set context and hookEntry before
 * either method is used.
 */
package app.core;

import android.content.Context;

import kotlin.Unit;

import net.renvezo.appbatterytools.HookEntry;

public final class HookErrorHandler implements Transformer {
    public final byte kind;
    public Context context;
    public HookEntry hookEntry;

    public HookErrorHandler(byte kind) {
        this.kind = kind;
    }

    public final void log(String state, Throwable error, Integer released) {
        switch (this.kind) {
            case 0:
                HookEntry.writeLog(this.context, state, error, released);
                return;
            default:
                HookEntry.writeLog(this.context, state, error, released);
                return;
        }
    }

    @Override // app.core.Transformer
    public final Object invoke(Object error) {
        // Any argument that is not a Throwable fails here with ClassCastException.
        HookEntry.report(this.hookEntry, this.context, "error", (Throwable) error, null, 8);
        return Unit.INSTANCE;
    }
}
