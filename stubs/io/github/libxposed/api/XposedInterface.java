/*
 * Stand-in for the hook framework's XposedInterface (libxposed API), written for this project;
 * only the members the module calls. StandInFramework is the host that implements it.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** How the framework treats a throwable that escapes a hooker (not one from proceed). */
    enum ExceptionMode {
        /** The throwable reaches the caller of the hooked method. */
        DEFAULT,
        /** The throwable is logged and the call goes on as if the hooker were not there. */
        PROTECTIVE
    }

    /** One hooked call as seen by one hooker. */
    interface Chain {
        Object getThisObject();

        /** The arguments this hooker received; the list is read-only. */
        List<Object> getArgs();

        /** Runs the rest of the chain, and finally the original, with the same arguments. */
        Object proceed();

        /** Runs the rest of the chain, and finally the original, with these arguments. */
        Object proceed(Object[] args);
    }

    /** An interceptor; its return value is the result of the hooked call. */
    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain);
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        /** Installs the hooker and returns the handle that removes it. */
        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        void unhook();
    }

    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String msg, Throwable tr);
}
