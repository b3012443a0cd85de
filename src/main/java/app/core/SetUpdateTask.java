/*
 * Runnable that adds item to, or removes it from, the active set of a WallpaperHooks and
 * reschedules its two delayed trim tasks.
 */
package app.core;

import android.os.Handler;

import java.util.Set;

public final class SetUpdateTask implements Runnable {
    public WallpaperHooks hooks;
    public Object item;
    public boolean removing;

    @Override // java.lang.Runnable
    public final void run() {
        WallpaperHooks wallpaperHooks = this.hooks;
        Object item = this.item;
        boolean removing = this.removing;
        Set set = wallpaperHooks.trackedObjects;
        PurgeTask trimCachesTask = wallpaperHooks.trimCachesTask;
        PurgeTask trimMemoryTask = wallpaperHooks.trimMemoryTask;
        Handler handler = wallpaperHooks.mainHandler;
        set.add(item);
        Set engines = wallpaperHooks.activeEngines;
        if (removing) {
            engines.remove(item);
        } else {
            engines.add(item);
        }
        handler.removeCallbacks(trimMemoryTask);
        handler.removeCallbacks(trimCachesTask);
        // Items stay tracked after removal, so the memory trim is posted at 4000 ms once active
        // count equals tracked count; with 3 tracked and 2 left active after a removal, only the
        // 5000 ms purge is posted.
        if (engines.size() >= set.size()) {
            handler.postDelayed(trimMemoryTask, 4000L);
        } else if (removing) {
            handler.postDelayed(trimCachesTask, 5000L);
        }
    }
}
