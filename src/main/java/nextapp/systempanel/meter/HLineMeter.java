/*
 * Draws a horizontal bar meter: a border, a background inset by one pixel, and a foreground fill
 * whose length comes from an integer value in thousandths of the inner width. Colors and height
 * can be changed, and setValue redraws only when the value actually changes.
 */
package nextapp.systempanel.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class HLineMeter extends View {

    private ShapeDrawable background;
    private ShapeDrawable foreground;
    private ShapeDrawable border;
    /**
     * Pixel height, set to 8sp at first. onMeasure always uses it and ignores the parent's height
     * spec.
     */
    private int height;
    private int value = 0;

    public HLineMeter(Context context) {
        this(context, null);
    }

    public HLineMeter(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setHeight(TypedValue.COMPLEX_UNIT_SP, 8f);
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
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // The border is filled, and the background drawn one pixel inside it leaves a one-pixel
        // frame.
        border.setBounds(0, 0, width, height);
        border.draw(canvas);
        background.setBounds(1, 1, width - 1, height - 1);
        background.draw(canvas);
        width -= 2;

        // A value of 1000 fills the inner width. With a measured width of 102 the inner width is
        // 100, and value 500 gives right = 100*500/1000 + 1 = 51, filling pixels 1 through 50.
        // Integer division rounds down.
        int right = width * value / 1000 + 1;
        foreground.setBounds(1, 1, right, height - 1);
        foreground.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
        case MeasureSpec.EXACTLY:
            width = MeasureSpec.getSize(widthMeasureSpec);
            break;
        case MeasureSpec.AT_MOST:
            width = MeasureSpec.getSize(widthMeasureSpec);
            // Width follows the same rules as ColumnPlot: exact specs are honored, at-most specs
            // are capped at 50sp, and otherwise 50sp is used.
            int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50f, getContext().getResources().getDisplayMetrics());
            width = Math.min(width, maxWidth);
            break;
        default:
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50f, getContext().getResources().getDisplayMetrics());
        }

        setMeasuredDimension(width, this.height);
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
     * Converts to pixels. The new height applies at the next measure pass.
     */
    public void setHeight(int unit, float size) {
        this.height = (int) TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Equal values are skipped, so frequent updates with an unchanged value cause no redraw.
     */
    public void setValue(int value) {
        if (this.value != value) {
            this.value = value;
            invalidate();
        }
    }
}
