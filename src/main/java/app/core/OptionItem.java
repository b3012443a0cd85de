/*
 * One switchable option of a target app: the key it is stored under and the resource of its label.
 */
package app.core;

public final class OptionItem {
    public final String key;
    public final int label;

    public OptionItem(String key, int label) {
        this.key = key;
        this.label = label;
    }
}
