/*
 * Holds drag-tracking data: context, owner, offsets, pointer ids, touch slop, scale, start and
 * last points and a velocity tracker; it has no methods.
 */
package app.core;

import android.content.Context;
import android.view.VelocityTracker;

public final class DragState {
    public Context context;
    public ConfigEntry owner;
    public int[] offsets;
    public FieldKey startPoint;
    public FieldKey lastPoint;
    public VelocityTracker velocityTracker;
    public int pointerId;
    public int activePointer;
    public int touchSlop;
    public float scale;
}
