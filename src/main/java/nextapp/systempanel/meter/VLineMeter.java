/*
 * State lives in three rectangle drawables whose paint colors the setters change. onDraw paints
 * them in layers: the border over the whole area, the background inset by 1 pixel, and the
 * foreground rising from the inner bottom. onMeasure always uses the preset width; the height is
 * the preset value if set, otherwise it comes from the parent's spec with 50sp as default and cap.
 */
package nextapp.systempanel.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * An on-screen vertical "meter" drawn inside a 1 pixel border, with a bar
 * filling from the bottom in proportion to a value between 0 and 1000.
 */
public class VLineMeter extends View {
    /**
     * Height in pixels from setHeight; 0 means onMeasure takes the height from the parent's spec.
     */
    private int height;
    private int width;
    /**
     * Not clamped here; drawing assumes 0 to 1000.
     */
    private int value = 0;
    private ShapeDrawable border;
    private ShapeDrawable foreground;
    private ShapeDrawable background;

    public VLineMeter(Context context) {
        this(context, null);
    }

    public VLineMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default width is 8sp; a later setWidth replaces it.
        setWidth(TypedValue.COMPLEX_UNIT_SP, 8);

        background = new ShapeDrawable(new RectShape());
        background.getPaint().setColor(0x7f000000);

        foreground = new ShapeDrawable(new RectShape());
        foreground.getPaint().setColor(0xff4faf4f);

        border = new ShapeDrawable(new RectShape());
        border.getPaint().setColor(0xff6faf6f);
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int measuredHeight = getMeasuredHeight();
        int measuredWidth = getMeasuredWidth();

        border.setBounds(0, 0, measuredWidth, measuredHeight);
        border.draw(canvas);

        // The 1-pixel inset leaves the border showing as a frame around the background.
        background.setBounds(1, 1, measuredWidth - 1, measuredHeight - 1);
        background.draw(canvas);

        // Example: measured height 102 and value 250 give 100 * 750 / 1000 + 1 = 76, so the bar
        // spans rows 76 to 101, a quarter of the 100 inner pixels; value 0 gives a top equal to
        // the bottom, an empty bar.
        int meterTop = (measuredHeight - 2) * (1000 - value) / 1000 + 1;
        foreground.setBounds(1, meterTop, measuredWidth - 1, measuredHeight - 1);
        foreground.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth;
        final int measuredHeight;

        // The parent's width spec is ignored; the preset width is always used.
        measuredWidth = width;

        if (height == 0) {
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            switch (heightMode) {
                case MeasureSpec.EXACTLY:
                    measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
                    break;
                case MeasureSpec.AT_MOST:
                    // With AT_MOST, the height is the smaller of the parent's limit and 50sp.
                    measuredHeight = Math.min(MeasureSpec.getSize(heightMeasureSpec),
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50,
                                    getContext().getResources().getDisplayMetrics()));
                    break;
                case MeasureSpec.UNSPECIFIED:
                default:
                    measuredHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50,
                            getContext().getResources().getDisplayMetrics());
            }
        } else {
            measuredHeight = height;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    
    public void setBackground(int color) {
        background.getPaint().setColor(color);
        invalidate();
    }

    public void setForeground(int color) {
        foreground.getPaint().setColor(color);
        invalidate();
    }
    
    public void setBorder(int color) {
        border.getPaint().setColor(color);
        invalidate();
    }
    
    /**
     * Unlike the color setters, this does not invalidate; the new size takes effect at the next
     * measure pass.
     */
    public void setHeight(int unit, float size) {
        height = (int) TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
    }
    
    public void setWidth(int unit, float size) {
        width = (int) TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
    }
    
    public void setValue(int value) {
        // Skips the redraw when the value has not changed.
        if (this.value != value) {
            this.value = value;
            invalidate();
        }
    }
}
