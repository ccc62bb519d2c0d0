/*
 * Draws a bar chart in which each column rises or falls from an origin line, inside a one-pixel
 * white border, with optional horizontal and vertical guide lines and a caption at the bottom
 * left. A Data source supplies the column count, value range, origin, each column's value and its
 * color, and onDraw reads all of it on every pass. Replacing the source with setData, or changing
 * guides, label or loading state, triggers a redraw through invalidate. setHeight can fix the
 * height, overriding the parent's measure spec.
 */
package nextapp.systempanel.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nextapp.af.util.LayoutUtil;

public class ColumnPlot extends View {

    /**
     * Source of the plotted values. getColor receives the raw value and the column's height as a
     * fraction from 0 to 1 of the min to max range.
     */
    public static interface Data {
        int getColor(int column, float value, float columnHeight);

        float getMax();

        float getMin();

        float getOrigin();

        float getValue(int column);

        int size();
    }

    /**
     * The default color is blended by column height: a full column gets 0xff2f7f4f and an empty
     * one gets 0xffafcfaf.
     */
    public static abstract class AbstractData implements Data {
        @Override
        public int getColor(int column, float value, float columnHeight) {
            return blendColor(0xff2f7f4f, 0xffafcfaf, columnHeight);
        }
    }

    /**
     * Used until setData is called. It has ten columns, all zero, over a 0 to 10 range with origin
     * 0, so every bar has zero height.
     */
    private static class DefaultData extends AbstractData {
        @Override
        public float getMax() {
            return 10;
        }

        @Override
        public float getMin() {
            return 0;
        }

        @Override
        public float getOrigin() {
            return 0;
        }

        @Override
        public float getValue(int column) {
            return 0;
        }

        @Override
        public int size() {
            return 10;
        }

    }

    /**
     * Mixes each ARGB channel, with r clamped to 0..1 weighting cA and 1 - r weighting cB, and
     * truncates the fractions. For r = 0.25 and channels 200 and 100, the result is 200*0.25 +
     * 100*0.75 = 125.
     */
    public static int blendColor(int cA, int cB, float r) {
        float r2 = Math.max(0f, Math.min(1f, r));
        float r1 = 1 - r2;

        int a = (int) ((((cA >> 24) & 0xff) * r2) + (((cB >> 24) & 0xff) * r1));
        int red = (int) ((((cA >> 16) & 0xff) * r2) + (((cB >> 16) & 0xff) * r1));
        int green = (int) ((((cA >> 8) & 0xff) * r2) + (((cB >> 8) & 0xff) * r1));
        int blue = (int) (((cA & 0xff) * r2) + ((cB & 0xff) * r1));
        return (a << 24) | (red << 16) | (green << 8) | blue;
    }

    private Data data = new DefaultData();
    private int sp10;
    private ShapeDrawable border;
    private Rect rect;
    private Paint paint;
    private Paint textPaint;
    /**
     * Guide positions are fractions of the plot height, measured from the top. A null text draws
     * only the line, and adding the same location again replaces its text.
     */
    private Map<Float, String> horizontalGuides = new HashMap<Float, String>();
    private Set<Float> verticalGuides = new HashSet<Float>();
    /**
     * When non-null, this is used as the measured height whatever the parent's spec.
     */
    private Integer height;
    private CharSequence label;
    private CharSequence loadingText;
    private boolean loading;

    public ColumnPlot(Context context) {
        this(context, null);
    }

    public ColumnPlot(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        sp10 = LayoutUtil.spToPx(context, 10);
        border = new ShapeDrawable(new RectShape());
        border.getPaint().setColor(0xffffffff);
        border.getPaint().setStyle(Paint.Style.STROKE);
        rect = new Rect();
        paint = new Paint();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
    }

    public void addHorizontalGuide(float location) {
        horizontalGuides.put(location, null);
        invalidate();
    }

    public void addHorizontalGuide(float location, String text) {
        horizontalGuides.put(location, text);
        invalidate();
    }

    public void addVerticalGuide(float location) {
        verticalGuides.add(location);
        invalidate();
    }

    public void clearHorizontalGuides() {
        horizontalGuides.clear();
        invalidate();
    }

    public void clearVerticalGuides() {
        verticalGuides.clear();
        invalidate();
    }

    public Data getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        border.setBounds(0, 0, width, height);
        border.draw(canvas);
        // Bars are drawn inside the border, one pixel in from each edge.
        width -= 2;
        height -= 2;
        int xOffset = 1;
        int yOffset = 1;

        int columns = data.size();
        float min = data.getMin();
        float max = data.getMax();
        float origin = data.getOrigin();

        float columnWidth = (float) width / (float) columns;

        paint.setStyle(Paint.Style.FILL);
        // os is the origin's position as a fraction of the range, clamped to 0..1, so every bar is
        // anchored at a line inside the plot.
        float os = Math.max(0, origin - min) / (max - min);
        os = Math.min(1f, os);
        // Each column is normalized to 0..1 and drawn between the origin line and its value line.
        // With min -10, max 10 and origin 0, os is 0.5. A value of 5 normalizes to 0.75 and spans
        // from 25% to 50% of the height measured from the top. A value of -5 normalizes to 0.25
        // and spans from 50% to 75%.
        for (int i = 0; i < columns; ++i) {
            float rawValue = data.getValue(i);
            float value = rawValue;
            value -= min;
            value = Math.max(0, value);
            value = value / (max - min);
            value = Math.min(1, value);

            paint.setColor(data.getColor(i, rawValue, value));
            int barTop;
            int barBottom;
            if (rawValue >= origin) {
                barTop = yOffset + (int) (height * (1f - value));
                barBottom = yOffset + (int) (height * (1f - os));
            } else {
                barTop = yOffset + (int) (height * (1f - os));
                barBottom = yOffset + (int) (height * (1f - value));
            }
            // Left and right edges are each rounded down from the same products, so one column's
            // right edge is the next column's left edge. No gap appears even when the width does
            // not divide evenly.
            rect.set((int) (columnWidth * i) + xOffset, barTop, (int) (columnWidth * (i + 1)) + xOffset, barBottom);
            canvas.drawRect(rect, paint);
        }

        paint.setColor(0x7fafafaf);
        textPaint.setTextSize(sp10);
        for (Float location : horizontalGuides.keySet()) {
            int y = (int) ((float) height * location);
            canvas.drawLine(0, y, width, y, paint);
            String text = horizontalGuides.get(location);
            if (text != null) {
                textPaint.setColor(0xff000000);
                // The text is drawn twice in black, offset up-left and down-right, and then in
                // white between them. This gives a dark outline that keeps it readable over any
                // bar color.
                canvas.drawText(text, 0, text.length(), sp10 / 3 - 2, y + textPaint.getTextSize() - 2, textPaint);
                canvas.drawText(text, 0, text.length(), sp10 / 3, y + textPaint.getTextSize(), textPaint);
                textPaint.setColor(0xffffffff);
                canvas.drawText(text, 0, text.length(), sp10 / 3 - 1, y + textPaint.getTextSize() - 1, textPaint);
            }
        }

        for (Float location : verticalGuides) {
            int x = (int) ((float) width * location);
            canvas.drawLine(x, 0, x, height, paint);
        }

        // While loading, the loading text replaces the label, but only if a loading text has been
        // set.
        CharSequence drawLabel = loading && loadingText != null ? loadingText : label;
        if (drawLabel != null) {
            textPaint.setTextSize(sp10 * 5 / 4);
            textPaint.setColor(0xff000000);
            // A black copy one pixel down-right shadows the white text. It is placed from the full
            // view height, not the inner area.
            canvas.drawText(drawLabel, 0, drawLabel.length(), sp10 / 2 + 1, getMeasuredHeight() - sp10 / 2 + 1,
                    textPaint);
            textPaint.setColor(0xffffffff);
            canvas.drawText(drawLabel, 0, drawLabel.length(), sp10 / 2, getMeasuredHeight() - sp10 / 2, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For width, exact specs are honored, at-most specs are capped at 50sp, and unspecified
        // specs get 50sp. Height follows the same rule unless setHeight has fixed it.
        int width;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
        case MeasureSpec.EXACTLY:
            width = MeasureSpec.getSize(widthMeasureSpec);
            break;
        case MeasureSpec.AT_MOST:
            width = MeasureSpec.getSize(widthMeasureSpec);
            int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50f, getContext()
                    .getResources().getDisplayMetrics());
            width = Math.min(width, maxWidth);
            break;
        default:
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50f, getContext().getResources()
                    .getDisplayMetrics());
        }

        int h;
        if (height == null) {
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            switch (heightMode) {
            case MeasureSpec.EXACTLY:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                h = MeasureSpec.getSize(heightMeasureSpec);
                int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50f, getContext()
                        .getResources().getDisplayMetrics());
                h = Math.min(h, maxHeight);
                break;
            default:
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50f, getContext().getResources()
                        .getDisplayMetrics());
            }
        } else {
            h = height;
        }

        setMeasuredDimension(width, h);
    }

    /**
     * Pixel height. It takes effect at the next measure pass, since no layout is requested here.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Converts size in the given TypedValue unit to pixels, for example 20 with COMPLEX_UNIT_SP.
     */
    public void setHeight(int unit, float size) {
        this.height = (int) TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
    }

    public void setLabel(CharSequence label) {
        this.label = label;
        invalidate();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    public void setLoadingText(CharSequence loadingText) {
        this.loadingText = loadingText;
        invalidate();
    }

    public void setData(Data data) {
        this.data = data;
        invalidate();
    }
}
