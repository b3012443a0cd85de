/*
 * Runs one target's discovery on the provider's worker.
 */
package app.core;

import net.renvezo.appbatterytools.ModuleProvider;

/**
 * Holds the four arguments captured at construction so the call can be handed off as a Runnable
 * and made later.
 */
public final class ProbeTask implements Runnable {
    private final ModuleProvider provider;
    private final AppTarget target;
    private final ContentIdentity identity;
    private final AppSlot slot;

    public ProbeTask(ModuleProvider provider, AppTarget target, ContentIdentity identity, AppSlot slot) {
        this.provider = provider;
        this.target = target;
        this.identity = identity;
        this.slot = slot;
    }

    @Override
    public void run() {
        // runPrepare is static, so the provider is passed in explicitly; the fields are final, so
        // each run repeats the same call.
        ModuleProvider.runPrepare(provider, target, identity, slot);
    }
}
