/*
 * The hook framework as the Java hook classes see it: each hook goes through the session, so it
 * stops acting once the session retires; at retirement every Producer in tasks and then every
 * Runnable in callbacks runs.
 */
package app.core;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import net.renvezo.appbatterytools.BatteryHookSession;

public final class HookFramework {
    public final BatteryHookSession session;
    public final List tasks = new CopyOnWriteArrayList();
    public final List callbacks = new CopyOnWriteArrayList();

    public HookFramework(BatteryHookSession session) {
        this.session = session;
        session.onRetire(() -> {
            for (Object task : tasks) ((Producer) task).produce();
            for (Object callback : callbacks) ((Runnable) callback).run();
            return Unit.INSTANCE;
        });
    }

    public BatteryHookSession.Target forMethod(Method method) {
        return session.hook(method);
    }
}
