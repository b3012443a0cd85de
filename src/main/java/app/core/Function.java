/*
 * A one-argument callback that can also be handed to code expecting a Kotlin Function1, such as
 * the DexKit result lists: invoke forwards to matches.
 */
package app.core;

import kotlin.jvm.functions.Function1;

public interface Function extends Function1<Object, Object> {
    Object matches(Object param);

    @Override
    default Object invoke(Object param) {
        return matches(param);
    }
}
