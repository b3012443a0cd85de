/*
 * What identifies an installed target: its generation key, the base APK that discovery opens and
 * every file that went into the key.
 */
package app.core;

import java.util.ArrayList;

public final class ContentIdentity {
    public final String generation;
    public final String apk;
    public final ArrayList files;

    public ContentIdentity(String generation, String apk, ArrayList files) {
        this.generation = generation;
        this.apk = apk;
        this.files = files;
    }
}
