/*
 * Contract for color values: layers, a default, opacity, and variants with new colors or alpha.
 */
package app.core;

public interface ColorSource {
    ColorValue[] getLayers();

    ColorValue withColors(int[] colors);

    ColorValue getDefault();

    boolean isOpaque();

    ColorValue withAlpha(float alpha);
}
