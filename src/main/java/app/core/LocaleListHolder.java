/*
 * Wraps a LocaleList and delegates equality, hashing and text to it. equals expects another
 * LocaleListHolder, and every method expects locales to be non-null.
 */
package app.core;

import android.os.LocaleList;

public final class LocaleListHolder {

    public LocaleList locales;

    @Override
    public boolean equals(Object obj) {
        LocaleListHolder other = (LocaleListHolder) obj;
        return this.locales.equals(other.locales);
    }

    @Override
    public int hashCode() {
        return this.locales.hashCode();
    }

    @Override
    public String toString() {
        return this.locales.toString();
    }
}
