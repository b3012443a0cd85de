/*
 * Stand-in for DexKit's org.luckypray.dexkit.DexKitCacheBridge, written for this project; only
 * the member the module reads, the set a, which here holds the bridges that are open (a bridge
 * joins it when created and leaves it when closed).
 */
package org.luckypray.dexkit;

import java.util.concurrent.CopyOnWriteArraySet;

public final class DexKitCacheBridge {
    public static final CopyOnWriteArraySet<DexKitBridge> a = new CopyOnWriteArraySet<>();

    private DexKitCacheBridge() {
    }
}
