/*
 * Holds either an arbitrary value assigned later to value (kind 0) or a compiled regular
 * expression (kind 1); toString prints the value, or the regex source for kind 1.
 */
package app.core;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class PatternHolder implements Serializable {
    public final byte kind;
    public Object value;

    public PatternHolder() {
        this.kind = 0;
    }

    public PatternHolder(String regex) {
        this.kind = 1;
        // Compiles eagerly, so an invalid regex throws from the constructor.
        this.value = Pattern.compile(regex);
    }

    @Override // java.lang.Object
    public final String toString() {
        switch (this.kind) {
            case 0:
                return String.valueOf(this.value);
            default:
                return ((Pattern) this.value).toString();
        }
    }
}
