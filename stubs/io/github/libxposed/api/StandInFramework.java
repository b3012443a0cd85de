/*
 * Stand-in host for the hook framework (libxposed API), written for this project. It plays the
 * framework's part for tests: it keeps the hooks installed through XposedInterface per Executable,
 * runs them when a test calls invoke(...), and loads the module's entry classes listed in
 * META-INF/xposed/java_init.list. Hooked methods are only intercepted when called through invoke;
 * nothing rewrites the real methods.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInFramework implements XposedInterface {

    /** Where the framework looks for the module's entry classes, one class name a line. */
    public static final String ENTRY_LIST = "META-INF/xposed/java_init.list";

    private final Map<Executable, List<Hook>> hooks = new ConcurrentHashMap<>();

    @Override
    public HookBuilder hook(Executable origin) {
        if (origin == null) {
            throw new NullPointerException("origin");
        }
        return new Builder(origin);
    }

    /** Writes to android.util.Log; where Log has no working back end, to stderr. */
    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        String text = tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr);
        try {
            Log.println(priority, tag, text);
        } catch (RuntimeException | LinkageError e) {
            System.err.println(tag + ": " + text);
        }
    }

    /** The number of hooks currently installed on target. */
    public int hookCount(Executable target) {
        List<Hook> list = hooks.get(target);
        return list == null ? 0 : list.size();
    }

    /**
     * Calls target as a hooked call: the hookers installed on it run in install order (the first
     * installed is outermost), and the end of the chain calls the original by reflection. For a
     * method, thisObject is the receiver (ignored for static methods). For a constructor,
     * thisObject must be null: the chain sees no this object and proceed returns the new instance.
     * Throwables from the original or a hooker reach the caller unwrapped.
     */
    public Object invoke(Executable target, Object thisObject, Object... args) {
        Object[] copy = args == null ? new Object[0] : args.clone();
        List<Hook> list = hooks.get(target);
        List<Hook> snapshot = list == null ? Collections.emptyList() : new ArrayList<>(list);
        return run(target, thisObject, snapshot, 0, copy);
    }

    /**
     * Plays the framework loading the module into an app process: reads ENTRY_LIST from
     * moduleLoader, builds each listed class through its (XposedInterface, ModuleLoadedParam)
     * constructor with this framework as the base, then calls onPackageLoaded on each with a
     * parameter made from the other arguments. Returns the created entries in list order. Failures
     * are not caught: they reach the caller as thrown.
     */
    public List<XposedModuleInterface> loadModules(ClassLoader moduleLoader, String packageName, ApplicationInfo info,
            ClassLoader appLoader, boolean isFirstPackage) throws IOException, ReflectiveOperationException {
        List<String> names = new ArrayList<>();
        InputStream in = moduleLoader.getResourceAsStream(ENTRY_LIST);
        if (in == null) {
            throw new IOException("no " + ENTRY_LIST + " in the module's class loader");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    names.add(line);
                }
            }
        }
        ModuleParam moduleParam = new ModuleParam(packageName);
        List<XposedModuleInterface> modules = new ArrayList<>();
        for (String name : names) {
            Class<?> type = Class.forName(name, true, moduleLoader);
            if (!XposedModuleInterface.class.isAssignableFrom(type)) {
                throw new ClassCastException(name + " does not implement XposedModuleInterface");
            }
            Constructor<?> constructor = type.getDeclaredConstructor(XposedInterface.class,
                    XposedModuleInterface.ModuleLoadedParam.class);
            constructor.setAccessible(true);
            try {
                modules.add((XposedModuleInterface) constructor.newInstance(this, moduleParam));
            } catch (InvocationTargetException e) {
                throw sneaky(e.getCause());
            }
        }
        PackageParam packageParam = new PackageParam(packageName, info, appLoader, isFirstPackage);
        for (XposedModuleInterface module : modules) {
            module.onPackageLoaded(packageParam);
        }
        return modules;
    }

    /**
     * Plays a hot reload of module: calls its onHotReloading and returns the state it saved, or
     * null when it saved none.
     */
    public Object hotReload(XposedModuleInterface module) {
        Object[] saved = new Object[1];
        module.onHotReloading(state -> saved[0] = state);
        return saved[0];
    }

    private Object run(Executable target, Object thisObject, List<Hook> chain, int index, Object[] args) {
        if (index == chain.size()) {
            return callOriginal(target, thisObject, args);
        }
        Hook hook = chain.get(index);
        Link link = new Link(target, thisObject, chain, index, args);
        if (hook.mode != ExceptionMode.PROTECTIVE) {
            return hook.hooker.intercept(link);
        }
        try {
            return hook.hooker.intercept(link);
        } catch (Throwable thrown) {
            // A throwable from further down the chain is the call's own outcome and goes on up.
            if (link.proceedError == thrown) {
                throw sneaky(thrown);
            }
            log(Log.ERROR, "StandInFramework", "Hooker failed on " + target, thrown);
            return link.proceeded ? link.result : run(target, thisObject, chain, index + 1, args);
        }
    }

    private static Object callOriginal(Executable target, Object thisObject, Object[] args) {
        try {
            target.setAccessible(true);
            if (target instanceof Method) {
                Method method = (Method) target;
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : thisObject, args);
            }
            if (thisObject != null) {
                throw new IllegalArgumentException("the stand-in cannot run a constructor on an existing object");
            }
            return ((Constructor<?>) target).newInstance(args);
        } catch (InvocationTargetException e) {
            throw sneaky(e.getCause());
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class Hook {
        final Hooker hooker;
        final ExceptionMode mode;

        Hook(Hooker hooker, ExceptionMode mode) {
            this.hooker = hooker;
            this.mode = mode;
        }
    }

    private final class Builder implements HookBuilder {
        private final Executable origin;
        private ExceptionMode mode = ExceptionMode.DEFAULT;

        Builder(Executable origin) {
            this.origin = origin;
        }

        @Override
        public HookBuilder setExceptionMode(ExceptionMode mode) {
            this.mode = mode;
            return this;
        }

        @Override
        public HookHandle intercept(Hooker hooker) {
            if (hooker == null) {
                throw new NullPointerException("hooker");
            }
            Hook hook = new Hook(hooker, mode);
            List<Hook> list = hooks.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>());
            list.add(hook);
            return () -> list.remove(hook);
        }
    }

    /** The chain as one hooker sees it. */
    private final class Link implements Chain {
        private final Executable target;
        private final Object thisObject;
        private final List<Hook> chain;
        private final int index;
        private final Object[] args;
        boolean proceeded;
        Object result;
        Throwable proceedError;

        Link(Executable target, Object thisObject, List<Hook> chain, int index, Object[] args) {
            this.target = target;
            this.thisObject = thisObject;
            this.chain = chain;
            this.index = index;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object proceed() {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) {
            try {
                result = run(target, thisObject, chain, index + 1, newArgs.clone());
                proceeded = true;
                return result;
            } catch (Throwable thrown) {
                proceedError = thrown;
                throw thrown;
            }
        }
    }

    private static final class ModuleParam implements XposedModuleInterface.ModuleLoadedParam {
        private final String processName;

        ModuleParam(String processName) {
            this.processName = processName;
        }

        @Override
        public boolean isSystemServer() {
            return false;
        }

        @Override
        public String getProcessName() {
            return processName;
        }
    }

    private static final class PackageParam implements XposedModuleInterface.PackageLoadedParam {
        private final String packageName;
        private final ApplicationInfo info;
        private final ClassLoader classLoader;
        private final boolean first;

        PackageParam(String packageName, ApplicationInfo info, ClassLoader classLoader, boolean first) {
            this.packageName = packageName;
            this.info = info;
            this.classLoader = classLoader;
            this.first = first;
        }

        @Override
        public String getPackageName() {
            return packageName;
        }

        @Override
        public ApplicationInfo getApplicationInfo() {
            return info;
        }

        @Override
        public ClassLoader getClassLoader() {
            return classLoader;
        }

        @Override
        public boolean isFirstPackage() {
            return first;
        }
    }
}
