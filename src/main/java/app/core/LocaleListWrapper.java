/*
 * Wraps a holder that carries a platform LocaleList. Equality goes through the holder, while the
 * hash code and text come from the locale list itself. EMPTY is a shared wrapper around an empty
 * list.
 */
package app.core;

import android.os.LocaleList;

import java.lang.invoke.VarHandle;
import java.util.Locale;

public final class LocaleListWrapper {
    public static final LocaleListWrapper EMPTY;
    public LocaleListHolder list;

    static {
        LocaleList localeList = new LocaleList(new Locale[0]);
        LocaleListHolder localeListHolder = new LocaleListHolder();
        localeListHolder.locales = localeList;
        // Each fence orders the preceding field writes before the object is published, so any
        // thread that sees EMPTY also sees its holder and locales.
        VarHandle.storeStoreFence();
        LocaleListWrapper localeListWrapper = new LocaleListWrapper();
        localeListWrapper.list = localeListHolder;
        VarHandle.storeStoreFence();
        EMPTY = localeListWrapper;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof LocaleListWrapper) && this.list.equals(((LocaleListWrapper) obj).list);
    }

    @Override
    public final int hashCode() {
        return this.list.locales.hashCode();
    }

    @Override
    public final String toString() {
        return this.list.locales.toString();
    }
}
