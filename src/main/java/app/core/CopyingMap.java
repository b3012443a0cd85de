/*
 * Creates a StringMap holding every entry of a source StringMap.
 */
package app.core;

public final class CopyingMap extends StringMap {
    public CopyingMap(StringMap source) {
        super();
        this.map.putAll(source.map);
    }
}
