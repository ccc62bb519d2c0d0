/*
 * Draws a strip of labeled tick lines that line up with a column plot's vertical guides, each line
 * at a fraction of the width with its text just to the right. Guides are kept in a map from
 * location to label, changed through addVerticalGuide and clearVerticalGuides, and each change
 * triggers a redraw. Width is measured as in ColumnPlot, but the default and capped height is 10sp
 * instead of 50sp.
 */
package nextapp.systempanel.meter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import nextapp.af.util.LayoutUtil;

public class ColumnPlotHorizontalLabel extends View {

    private final Paint paint = new Paint();
    private final Paint textPaint = new Paint();

    /**
     * Keyed by fraction of the width. Adding an existing location replaces its label.
     */
    private Map<Float, CharSequence> verticalGuides = new HashMap<Float, CharSequence>();
    private int sp10;
    private Integer height = null;

    public ColumnPlotHorizontalLabel(Context context) {
        super(context);
        sp10 = LayoutUtil.spToPx(context, 10);
    }

    public void addVerticalGuide(float location, CharSequence label) {
        verticalGuides.put(location, label);
        invalidate();
    }

    public void clearVerticalGuides() {
        verticalGuides.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint colors, text size and anti-aliasing are applied again on every draw pass.
        paint.setColor(0xffffffff);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(sp10);
        textPaint.setAntiAlias(true);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Subtracting the two border pixels matches the inner width that ColumnPlot uses for its
        // guides. As a result, x = width * location falls on the plot's guide at the same
        // location.
        width -= 2;

        for (Float location : verticalGuides.keySet()) {
            CharSequence label = verticalGuides.get(location);
            // An entry with a null label draws nothing, not even its line.
            if (label == null) {
                continue;
            }
            int x = (int) ((float) width * location);
            canvas.drawLine(x, 0, x, height, paint);
            // The text starts a third of 10sp to the right of the line, with its baseline a fifth
            // of 10sp above the bottom.
            canvas.drawText(label, 0, label.length(), x + sp10 / 3, height - sp10 / 5, textPaint);
        }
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
            int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50f, getContext().getResources().getDisplayMetrics());
            width = Math.min(width, maxWidth);
            break;
        default:
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50f, getContext().getResources().getDisplayMetrics());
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
                // Unlike ColumnPlot, at-most and unspecified height specs use 10sp.
                int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, getContext().getResources().getDisplayMetrics());
                h = Math.min(h, maxHeight);
                break;
            default:
                h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, getContext().getResources().getDisplayMetrics());
            }
        } else {
            h = height;
        }

        setMeasuredDimension(width, h);
    }

    /**
     * Pixel height that replaces the spec from the next measure pass.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setHeight(int unit, float size) {
        this.height = (int) TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics());
    }
}
