/*
 * Draws a square pie chart whose slices are sized by each value's share of the sum of an array of
 * floats, with optional text centered over it. Setters store state, and most call invalidate so
 * that onDraw rebuilds every arc from the current values, colors and startAngle on each pass.
 * onMeasure picks one side length, from the preferred size clamped by the parent's limits, and
 * onDraw uses the smaller measured dimension so the pie stays round. setValues skips the redraw
 * when the new contents match the old ones.
 */
package nextapp.systempanel.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import nextapp.af.util.LayoutUtil;

public class PieMeter extends View {
    /**
     * Used when no values are given: one value of 100 makes one slice in the first color, which
     * the 359 degree cap leaves one degree short of a full circle.
     */
    private static final float[] EMPTY_VALUES = new float[] {100};
    private static final int[] DEFAULT_COLORS = new int[] {0xff3f3f3f};
    /**
     * Upper bound in pixels (16384) on the side length, used when no size is set and the parent
     * gives no limit.
     */
    private static final int MAX_SIZE = 1 << 14;

    /**
     * Preferred side in pixels from setSize; 0 means unset, so onMeasure takes as much room as the
     * parent allows.
     */
    private int size;
    private float startAngle = 0;
    private int[] colors;
    private String overlayText;
    private float[] values = EMPTY_VALUES;
    
    private final Paint overlayTextPaint = new Paint();
    private final Rect overlayTextBoundsRect = new Rect();
    
    public PieMeter(Context context) {
        this(context, null);
    }
    
    public PieMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayTextPaint.setAntiAlias(true);
        // White unless setOverlayTextColor chooses another color.
        overlayTextPaint.setColor(0xffffffff);
        setOverlayTextSize(LayoutUtil.spToPx(context, 15));
    }
    
    public float getStartAngle() {
        return startAngle;
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        
        // A null or empty color array falls back to a single dark gray, so the modulo below never
        // divides by zero.
        int[] colors = (null == this.colors || 0 >= this.colors.length) ? DEFAULT_COLORS : this.colors;
        
        // Drawing uses the smaller side, so a non-square measured area still gives a circle
        // anchored at the top-left.
        int measuredSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
        
        float valueSum = 0;
        for (float value : values) {
            valueSum += value;
        }
        
        float angle = 0;
        for (int i = 0; i < values.length; ++i) {
            // Each slice's sweep is its share of 360 degrees, e.g. values {1, 3} give 90 and 270;
            // the 359 cap keeps a lone slice from being a full 360 sweep.
            float arcLength =  Math.min(359f, values[i] * 360f / valueSum);
            // Slices follow one another from startAngle, e.g. startAngle 270 with a first sweep of
            // 90 starts the second slice at (270 + 90) % 360 = 0.
            ArcShape arcShape = new ArcShape((startAngle + angle) % 360 , arcLength);
            ShapeDrawable shapeDrawable = new ShapeDrawable(arcShape);
            shapeDrawable.setBounds(0, 0, measuredSize, measuredSize);
            // Colors repeat when there are fewer colors than values: with 2 colors, value 2 reuses
            // color 0.
            shapeDrawable.getPaint().setColor(colors[i % colors.length]);
            shapeDrawable.draw(canvas);
            angle += arcLength;
        }
        
        if (overlayText != null) {
            
            overlayTextPaint.getTextBounds(overlayText, 0, overlayText.length(), overlayTextBoundsRect);
            // x centers the text's bounds horizontally; y is the baseline, placed so a box of the
            // measured text height sits about in the middle, with integer division rounding down.
            canvas.drawText(overlayText, (measuredSize - overlayTextBoundsRect.width()) / 2, (overlayTextBoundsRect.height() + measuredSize) / 2, overlayTextPaint);
        }
        
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        // Example: size 200 with a parent giving AT_MOST 150 wide and UNSPECIFIED height yields
        // 150 by 150.
        int preferredSize = size > 0 ? size : MAX_SIZE;
        int maxSize = MAX_SIZE;
        // UNSPECIFIED leaves the cap at MAX_SIZE; AT_MOST and EXACTLY both only limit the side, so
        // EXACTLY may still measure smaller than asked.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            maxSize = Math.min(maxSize, width);
        }
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
            maxSize = Math.min(maxSize, height);
        }
        int testSize = Math.min(preferredSize, maxSize);
        setMeasuredDimension(testSize, testSize);
    }
    
    public void setOverlayText(String overlayText) {
        this.overlayText = overlayText;
        invalidate();
    }
    
    public void setOverlayTextSize(float overlayTextSize) {
        overlayTextPaint.setTextSize(overlayTextSize);
    }
    
    public void setOverlayTextColor(int overlayTextColor) {
        overlayTextPaint.setColor(overlayTextColor);
    }

    /**
     * @param unit    The unit in which the size is given (e.g., DIPs). See
     *                TypedValue#COMPLEX_UNIT_DIP, etc.
     * @param size    The preferred size of the meter in the given unit.
     * @see android.util.TypedValue
     */
    public void setSize(int unit, float size) {
        // Converts from the given unit to pixels for the current display, truncated toward zero.
        this.size = (int) TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
        invalidate();
    }
    
    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }
    
    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }
    
    public void setValues(float[] values) {
        if (null == values) {
            values = EMPTY_VALUES;
        }
        // Arrays of different length are always taken. The caller's array is kept, not copied, so
        // later writes to it appear on the next draw without passing through this check.
        if (this.values.length == values.length) {
            // Evaluate whether there are any differences, if they are the same, then nothing to do.
            boolean changed = false;
            for (int i = 0; i < values.length; ++i) {
                if (values[i] != this.values[i]) {
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                return;
            }
        }
        this.values = values;
        invalidate();
    }
}
