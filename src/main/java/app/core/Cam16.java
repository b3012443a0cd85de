/*
 * Converts between ARGB colors and CAM16 color-appearance values. fromColor linearizes the sRGB
 * channels, maps them through XYZ to cone responses, then applies the discounting and compression
 * from ViewingConditions.DEFAULT. From those it derives hue in degrees, chroma, lightness j and
 * the q, m and s values. toColor runs the inverse model under caller-supplied conditions and hands
 * the resulting XYZ to ColorConverter.xyzToColor. fromJch builds an instance straight from
 * lightness, chroma and hue, without a color.
 */
package app.core;

import android.graphics.Color;

public final class Cam16 {
    /**
     * Degrees; fromColor keeps it in the range 0 inclusive to 360 exclusive.
     */
    public final float hue;
    public final float chroma;
    public final float j;
    /**
     * Both factories set it to 1.7·j / (1 + 0.007·j); for example, j = 50 gives 85 / 1.35 ≈ 62.96.
     */
    public final float q;
    /**
     * m and s hold the log-compressed chroma multiplied by the cosine and the sine of hue, in that
     * order.
     */
    public final float m;
    public final float s;

    public Cam16(float hue, float chroma, float j, float q, float m, float s) {
        this.hue = hue;
        this.chroma = chroma;
        this.j = j;
        this.q = q;
        this.m = m;
        this.s = s;
    }

    // sRGB -> XYZ -> cone responses -> appearance correlates under the default viewing conditions
    public static Cam16 fromColor(int color) {
        ViewingConditions conditions = ViewingConditions.DEFAULT;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Each 0 to 255 channel is linearized before the matrix products, because the XYZ matrix
        // works on linear values.
        float lr = ColorMath.linearized(red);
        float lg = ColorMath.linearized(green);
        float lb = ColorMath.linearized(blue);

        float[][] xyzMatrix = ColorMath.SRGB_TO_XYZ;

        float[] row = xyzMatrix[0];
        float x = row[0] * lr + row[1] * lg + row[2] * lb;

        row = xyzMatrix[1];
        float y = lr * row[0] + lg * row[1] + lb * row[2];

        row = xyzMatrix[2];
        float z = lr * row[0] + lg * row[1] + lb * row[2];

        float[][] conesMatrix = ColorMath.XYZ_TO_CAM16RGB;

        row = conesMatrix[0];
        float rc = row[0] * x + row[1] * y + row[2] * z;

        row = conesMatrix[1];
        float gc = row[0] * x + row[1] * y + row[2] * z;

        row = conesMatrix[2];
        float bc = x * row[0] + y * row[1] + z * row[2];

        float[] dc = conditions.mRgbD;
        float fl = conditions.mFlRoot;
        float cExp = conditions.mC;
        float aw = conditions.mAw;
        float flVal = conditions.mFl;

        // Discounting scales each cone response by its factor from mRgbD.
        float rAdapted = dc[0] * rc;
        float gAdapted = dc[1] * gc;
        float bAdapted = dc[2] * bc;

        // The power is taken of the magnitude, and signum restores the sign below, so negative
        // responses stay defined under the 0.42 exponent.
        float rFinal = (float) Math.pow(Math.abs(rAdapted) * flVal / 100.0, 0.42);
        float gFinal = (float) Math.pow(Math.abs(gAdapted) * flVal / 100.0, 0.42);
        float bFinal = (float) Math.pow(Math.abs(bAdapted) * flVal / 100.0, 0.42);

        float fAdapted = Math.signum(rAdapted) * 400.0f * rFinal / (rFinal + 27.13f);
        float gAdaptedF = Math.signum(gAdapted) * 400.0f * gFinal / (gFinal + 27.13f);
        float bAdaptedF = Math.signum(bAdapted) * 400.0f * bFinal / (bFinal + 27.13f);

        // Opponent axes: a compares red against green and b compares yellow against blue; hue is
        // atan2(b, a) converted to degrees.
        float a = (float) (gAdaptedF * -12.0 + fAdapted * 11.0 + bAdaptedF) / 11.0f;
        float b = (float) (fAdapted + gAdaptedF - bAdaptedF * 2.0) / 9.0f;

        float u = (20.0f * fAdapted + 20.0f * gAdaptedF + 21.0f * bAdaptedF) / 20.0f;
        float p2 = (40.0f * fAdapted + 20.0f * gAdaptedF + bAdaptedF) / 20.0f;
        float atanAngle = (float) Math.atan2(b, a);
        float hueDegrees = atanAngle * 180.0f / 3.1415927f;

        // atan2 gives angles from -180 to 180 degrees, so negative hues get 360 added; for
        // example, -30 becomes 330.
        if (hueDegrees < 0.0f) {
            hueDegrees += 360.0f;
        } else if (hueDegrees >= 360.0f) {
            hueDegrees -= 360.0f;
        }

        float hueRadians = 3.1415927f * hueDegrees / 180.0f;
        float ac = p2 * conditions.mNbb;
        // Lightness compares the achromatic response with the white response mAw; a response equal
        // to mAw gives j = 100.
        float j = ((float) Math.pow(ac / aw, cExp * conditions.mZ)) * 100.0f;

        // Hues below 20.14 degrees are shifted up by 360 before the eccentricity term; for
        // example, 10 becomes 370.
        float hueFactor = hueDegrees < 20.14 ? 360.0f + hueDegrees : hueDegrees;
        float et = (float) (Math.cos(hueFactor * 3.141592653589793 / 180.0 + 2.0) + 3.8) * 0.25f * 3846.1538f * conditions.mNc * conditions.mNcb;
        float t = et * (float) Math.sqrt(a * a + b * b) / (u + 0.305f);
        // Chroma combines t, which grows with the size of (a, b), a factor from the background
        // value mN, and the square root of j/100.
        float alpha = ((float) Math.pow(t, 0.9) * (float) Math.pow(1.64 - Math.pow(0.29, conditions.mN), 0.73)) * (float) Math.sqrt(j / 100.0);

        float j1 = fl * alpha;
        // Log compression of chroma scaled by mFlRoot; fromJch uses the same formula, so both
        // factories fill m and s the same way.
        float j2 = (float) Math.log(j1 * 0.0228f + 1.0f) * 43.85965f;
        float a2 = j2 * (float) Math.cos(hueRadians);
        float b2 = j2 * (float) Math.sin(hueRadians);
        float q = (1.7f * j) / (0.007f * j + 1.0f);

        return new Cam16(hueDegrees, alpha, j, q, a2, b2);
    }

    /**
     * Inputs are not range-checked, and hue is used as given, not wrapped into 0 to 360.
     */
    public static Cam16 fromJch(float lightness, float chroma, float hue) {
        ViewingConditions conditions = ViewingConditions.DEFAULT;
        float c = conditions.mC;
        float j = (float) Math.log(conditions.mFlRoot * chroma * 0.0228 + 1.0) * 43.85965f;
        float hueRad = hue * 3.1415927f / 180.0f;
        float a = j * (float) Math.cos(hueRad);
        float b = j * (float) Math.sin(hueRad);
        float q = (1.7f * lightness) / (0.007f * lightness + 1.0f);
        return new Cam16(hue, chroma, lightness, q, a, b);
    }

    // Inverse model: appearance correlates back to XYZ, then to an ARGB color
    public final int toColor(ViewingConditions viewingConditions) {
        float alpha;
        // Zero chroma or zero lightness gives alpha 0, which also avoids dividing by sqrt(0) when
        // j is 0.
        if (this.chroma == 0.0 || this.j == 0.0) {
            alpha = 0.0f;
        } else {
            alpha = this.chroma / (float) Math.sqrt(this.j / 100.0);
        }

        float n = viewingConditions.mN;
        float flVal = viewingConditions.mFl;

        // Inverts fromColor's chroma formula: t comes back as (alpha / (1.64 − 0.29^n)^0.73)
        // raised to 1/0.9.
        float u = (float) Math.pow((double) alpha / Math.pow(1.64 - Math.pow(0.29, n), 0.73), 1.1111111111111112);

        float hueRadians = 3.1415927f * this.hue / 180.0f;
        float et = (float) (Math.cos((double) hueRadians + 2.0) + 3.8) * 0.25f;

        // Rebuilds the achromatic response from j by inverting the power used in fromColor, scaled
        // by the white response mAw.
        float ac = viewingConditions.mAw * (float) Math.pow(this.j / 100.0, 1.0 / viewingConditions.mC / viewingConditions.mZ);
        float p1 = et * 3846.1538f * viewingConditions.mNc * viewingConditions.mNcb;
        float p2 = ac / viewingConditions.mNbb;

        float hsin = (float) Math.sin(hueRadians);
        float hcos = (float) Math.cos(hueRadians);

        // Solves for gamma, the scale of the (a, b) vector, from p1, p2, t and the hue angle; a
        // and b follow as gamma times cos and sin.
        float gamma = (23.0f * (p2 + 0.305f) * u) / (23.0f * p1 + u * 11.0f * hcos + u * 108.0f * hsin);
        float a = gamma * hcos;
        float b = gamma * hsin;
        float rA = (460.0f * p2 + a * 451.0f + b * 288.0f) / 1403.0f;
        float gA = (460.0f * p2 - a * 891.0f - b * 261.0f) / 1403.0f;
        float bA = (460.0f * p2 - a * 220.0f - b * 6300.0f) / 1403.0f;

        // Inverts the compression. When the magnitude of rA exceeds 400 the ratio turns negative
        // and max clamps it to 0; the green and blue lines below do the same.
        float unscaledR = (float) Math.max(0.0, (27.13 * Math.abs(rA)) / (400.0 - Math.abs(rA)));
        float rC = Math.signum(rA) * (100.0f / flVal) * (float) Math.pow(unscaledR, 2.380952380952381);
        float unscaledG = (float) Math.max(0.0, (27.13 * Math.abs(gA)) / (400.0 - Math.abs(gA)));
        float gC = Math.signum(gA) * (100.0f / flVal) * (float) Math.pow(unscaledG, 2.380952380952381);
        float unscaledB = (float) Math.max(0.0, (27.13 * Math.abs(bA)) / (400.0 - Math.abs(bA)));
        float bC = Math.signum(bA) * (100.0f / flVal) * (float) Math.pow(unscaledB, 2.380952380952381);

        float[] dc = viewingConditions.mRgbD;

        // Dividing by the same mRgbD factors undoes the discounting applied in the forward
        // direction.
        float rD = rC / dc[0];
        float gD = gC / dc[1];
        float bD = bC / dc[2];

        float[][] coneInverseMatrix = ColorMath.CAM16RGB_TO_XYZ;

        float[] row0 = coneInverseMatrix[0];
        float rF = rD * row0[0] + gD * row0[1] + bD * row0[2];

        float[] row1 = coneInverseMatrix[1];
        float gF = rD * row1[0] + gD * row1[1] + bD * row1[2];

        float[] row2 = coneInverseMatrix[2];
        float bF = rD * row2[0] + gD * row2[1] + bD * row2[2];

        // The conditions passed in may differ from DEFAULT, while both factories always use
        // DEFAULT; a round trip only matches when the same conditions are used.
        return ColorConverter.xyzToColor(rF, gF, bF);
    }
}
