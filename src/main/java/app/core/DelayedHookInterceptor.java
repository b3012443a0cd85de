/*
 * Lets the original call run, then, unless the shared RescheduleState is cancelled, pushes its
 * InitTask back to run 5000 ms later on the state's handler. Both modes behave the same.
 */
package app.core;

import android.os.Handler;

import io.github.libxposed.api.XposedInterface;

public final class DelayedHookInterceptor implements XposedInterface.Hooker {
    public RescheduleState state;
    public final byte mode;

    public DelayedHookInterceptor(byte b) {
        this.mode = b;
    }

    @Override // io.github.libxposed.api.XposedInterface.Hooker
    public final Object intercept(XposedInterface.Chain chain) {
        switch (this.mode) {
            case 0:
                ((Object) chain).getClass();
                // The original runs first and its result is returned unchanged.
                Object proceed = chain.proceed();
                InitTask initTask = (InitTask) this.state.task;
                Handler handler = (Handler) this.state.handler;
                if (!this.state.cancelled) {
                    // Removing before posting leaves a single pending run: each hooked call
                    // restarts the 5 s wait, so the task fires 5 s after the last call.
                    handler.removeCallbacks(initTask);
                    handler.postDelayed(initTask, 5000L);
                }
                return proceed;
            default:
                ((Object) chain).getClass();
                Object proceed2 = chain.proceed();
                InitTask initTask2 = (InitTask) this.state.task;
                Handler handler2 = (Handler) this.state.handler;
                if (!this.state.cancelled) {
                    handler2.removeCallbacks(initTask2);
                    handler2.postDelayed(initTask2, 5000L);
                }
                return proceed2;
        }
    }
}
