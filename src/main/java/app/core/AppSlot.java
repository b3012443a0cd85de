/*
 * The provider's per-package state: the cached (generation, CacheResult) pair, whether a
 * preparation is queued or running, and how many discovery searches were started.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppSlot {
    public volatile ValuePair cached;
    public final AtomicBoolean preparing = new AtomicBoolean();
    public final AtomicInteger searches = new AtomicInteger();
}
