/*
 * Mutable holder of width, height, gravity, visibility and alpha, with no behavior.
 */
package app.core;

public final class LayoutMetrics {
    public int width;
    public int height;
    public int gravity;
    public boolean visible;
    public float alpha;
}
