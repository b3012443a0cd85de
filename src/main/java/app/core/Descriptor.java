/*
 * Plain mutable data holder with public fields and no behavior of its own.
 */
package app.core;

import java.util.TreeMap;

public final class Descriptor {
    public TreeMap index;
    public String name;
    public int[] offsets;
    public long startTime;
    public long endTime;
    public int flags;
    public int kind;
    public int size;
    public String description;
}
