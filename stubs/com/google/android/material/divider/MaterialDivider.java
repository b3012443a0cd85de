/*
 * Stand-in for com.google.android.material.divider.MaterialDivider, written for this project; only
 * the members the app calls. A 1dp horizontal line in a faint foreground colour, drawn between the
 * start and end insets (mirrored for right-to-left layouts).
 */
package com.google.android.material.divider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MaterialDivider extends View {
    private final Paint paint = new Paint();
    private final int thickness;
    private int insetStart;
    private int insetEnd;

    public MaterialDivider(Context context) {
        this(context, null);
    }

    public MaterialDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Material's divider takes its thickness, colour and start and end insets from the
        // dividerThickness, dividerColor, dividerInsetStart and dividerInsetEnd XML attributes,
        // but this stub reads none of them. Here the thickness is fixed at 1dp, and the insets
        // change only through the setters.
        thickness = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorForeground});
        int foreground = a.getColor(0, 0xFF000000);
        a.recycle();
        // About 12% of the foreground colour.
        paint.setColor((foreground & 0x00FFFFFF) | 0x1F000000);
    }

    public void setDividerInsetStart(int inset) {
        if (insetStart != inset) {
            insetStart = inset;
            invalidate();
        }
    }

    public void setDividerInsetEnd(int inset) {
        if (insetEnd != inset) {
            insetEnd = inset;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = thickness + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int left = rtl ? insetEnd : insetStart;
        int right = getWidth() - (rtl ? insetStart : insetEnd);
        int top = getPaddingTop();
        canvas.drawRect(left, top, right, top + thickness, paint);
    }
}
