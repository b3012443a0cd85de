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
        this.kind = (byte) 0;
    }

    public PatternHolder(String regex) {
        this.kind = (byte) 1;
        // Compiles eagerly, so an invalid regex throws from the constructor.
        Pattern compile = Pattern.compile(regex);
        compile.getClass();
        this.value = compile;
    }

    @Override // java.lang.Object
    public final String toString() {
        switch (this.kind) {
            case 0:
                return String.valueOf(this.value);
            default:
                String pattern = ((Pattern) this.value).toString();
                pattern.getClass();
                return pattern;
        }
    }
}
