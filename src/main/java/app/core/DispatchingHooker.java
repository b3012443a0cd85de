/*
 * A Xposed hooker that routes calls through a HookDispatcher. A ChainCallback shares a
 * ProceedState, and when the dispatcher never lets the original call proceed, the observer's
 * onActive is called.
 */
package app.core;

import io.github.libxposed.api.XposedInterface;

import java.lang.invoke.VarHandle;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

public final class DispatchingHooker implements XposedInterface.Hooker {

    public final byte type;

    public HookDispatcher delegate;

    public HookObserver fallback;

    @Override
    public final Object intercept(final XposedInterface.Chain chain) {
        switch (this.type) {
            case 0: {
                HookDispatcher dispatcher = this.delegate;
                HookObserver observer = this.fallback;
                chain.getClass();
                List args = chain.getArgs();
                args.getClass();
                // calls with a non-string argument go through unchanged
                allStrings: {
                    if (!args.isEmpty()) {
                        Iterator it = args.iterator();
                        do {
                            // The loop stops at the first argument that is not a String and
                            // proceeds with it. Reaching the end means every argument is a String.
                            if (!it.hasNext()) {
                                break allStrings;
                            }
                        } while (it.next() instanceof String);
                        return chain.proceed();
                    }
                }
                Object firstArg = chain.getArgs().get(0);
                firstArg.getClass();
                String first = (String) firstArg;
                Object secondArg = chain.getArgs().get(1);
                secondArg.getClass();
                String second = (String) secondArg;
                Object thirdArg = chain.getArgs().get(2);
                thirdArg.getClass();
                String third = (String) thirdArg;
                // The first three string arguments make up the snapshot used as the dispatch key.
                LockSnapshot lockSnapshot = new LockSnapshot(first, second, third);
                ProceedState state = new ProceedState();
                ChainCallback callback = new ChainCallback((byte) 1);
                callback.state = state;
                callback.chain = chain;
                VarHandle.storeStoreFence();
                Object result = dispatcher.dispatch(lockSnapshot, callback);
                if (!state.proceeded) {
                    observer.onActive();
                }
                return result;
            }
            default: {
                HookDispatcher dispatcher = this.delegate;
                HookObserver observer = this.fallback;
                chain.getClass();
                ProceedState state = new ProceedState();
                Unit key = Unit.INSTANCE;
                ChainCallback callback = new ChainCallback((byte) 0);
                callback.state = state;
                callback.chain = chain;
                VarHandle.storeStoreFence();
                Object result = dispatcher.dispatch(key, callback);
                // A null result from dispatch is passed to handleResult before the same null is
                // returned.
                if (result == null) {
                    dispatcher.handleResult(null);
                }
                if (!state.proceeded) {
                    observer.onActive();
                }
                return result;
            }
        }
    }

    public DispatchingHooker(final byte type) {
        this.type = type;
    }
}
