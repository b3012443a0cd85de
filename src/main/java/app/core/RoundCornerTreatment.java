/*
 * Draws a round corner as a quarter circle on a PathBuilder, with the radius scaled by sideBefore.
 */
package app.core;

public final class RoundCornerTreatment extends CompatHelper {

    @Override
    public final void drawRoundedArc(PathBuilder arcPath, float sideBefore, float radius) {
        float scaledRadius = radius * sideBefore;
        arcPath.addArc(scaledRadius, 180.0F, 90.0F);
        float diameter = scaledRadius * 2.0F;
        // The arc's bounds are the square (0,0) to (2r,2r), swept from 180 to 270 degrees.
        ArcSegment arc = new ArcSegment(0.0F, 0.0F, diameter, diameter);
        arc.startAngle = 180.0F;
        arc.sweepAngle = 90.0F;
        arcPath.arcs.add(arc);
        ArcOp arcOp = new ArcOp(arc);
        arcPath.addAngle(180.0F);
        arcPath.operations.add(arcOp);
        arcPath.currentAngle = 270.0F;
        float center = (0.0F + diameter) * 0.5F;
        float halfSize = (diameter - 0.0F) / 2.0F;
        // At 270 degrees cos is about 0 and sin is -1, so the current point becomes (r, 0); for
        // r=5 that is (5, 0).
        arcPath.currentX = (float) Math.cos(Math.toRadians(270.0)) * halfSize + center;
        arcPath.currentY = halfSize * (float) Math.sin(Math.toRadians(270.0)) + center;
    }
}
