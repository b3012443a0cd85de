/*
 * A Callable that fetches a font through FontFetcher with its name, context, list of queries and
 * version.
 */
package app.core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;

public final class LoadCallable implements Callable {

    public String name;

    public Context context;

    public int version;

    public Object items;

    public final byte type;

    @Override
    public final Object call() {
        switch (this.type) {
            case 0:
                // Type 0 wraps a single FontQuery in a list, and anything it throws leaves call().
                return FontFetcher.fetch(this.name, this.context, List.of((FontQuery) this.items), this.version);
            default:
                try {
                    return FontFetcher.fetch(this.name, this.context, (List) this.items, this.version);
                } catch (Throwable unused) {
                    // Other types turn any failure into a result with status -3.
                    return new TypefaceResult(-3);
                }
        }
    }

    public LoadCallable(final byte type) {
        this.type = type;
    }
}
