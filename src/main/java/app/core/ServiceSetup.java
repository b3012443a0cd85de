/*
 * Process-wide flag: the framework service listener is installed once per process.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ServiceSetup {
    public static final AtomicBoolean started = new AtomicBoolean();
}
