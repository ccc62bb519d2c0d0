/*
 * Lays out a PieMeter on the left and, to its right, a vertical container holding a two-column
 * color legend plus any views passed to addItem. setLegend builds the legend rows, gives the pie
 * its colors and creates one percent label per name inside each color block. update then sends
 * values to the pie and writes each value's rounded share into those labels, so setLegend has to
 * run before update.
 */
package nextapp.systempanel.meter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import nextapp.af.util.LayoutUtil;

public class PieMultiIndicator extends LinearLayout {

    protected LinearLayout container;
    private PieMeter pieMeter;
    private TableLayout legendTable;
    /**
     * One label per legend name, placed inside that name's color block; created by setLegend and
     * filled by update.
     */
    private TextView[] percentBoxes;
    
    public PieMultiIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        
        pieMeter = new PieMeter(context);
        // A start angle of 270 degrees is the 12 o'clock position, because Android measures angles
        // clockwise from 3 o'clock, so the first slice starts at the top.
        pieMeter.setStartAngle(270);
        pieMeter.setSize(TypedValue.COMPLEX_UNIT_SP, 80);
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(false, false);
        layoutParams.rightMargin = LayoutUtil.spToPx(context, 5);
        pieMeter.setLayoutParams(layoutParams);
        addView(pieMeter);
        
        container = new LinearLayout(context);
        container.setOrientation(VERTICAL);
        layoutParams = LayoutUtil.linear(true, false);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        container.setLayoutParams(layoutParams);
        addView(container);
        
        legendTable = new TableLayout(context);
        layoutParams = LayoutUtil.linear(true, false);
        legendTable.setLayoutParams(layoutParams);
        container.addView(legendTable);
    }
    
    /**
     * Added views go into the container under the legend table, indented from the left and spaced
     * from the view above.
     */
    public void addItem(View view) {
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, false);
        layoutParams.topMargin = LayoutUtil.spToPx(getContext(), 10);
        layoutParams.leftMargin = LayoutUtil.spToPx(getContext(), 18);
        view.setLayoutParams(layoutParams);
        container.addView(view);
    }
    
    public void setLegend(int[] colors, String[] names) {
        final int legendBlockSizeH = LayoutUtil.spToPx(getContext(), 25);
        final int legendBlockSizeV = LayoutUtil.spToPx(getContext(), 25);
        final int legendBlockSpacing = LayoutUtil.spToPx(getContext(), 2);
        final int columnSpacing = LayoutUtil.spToPx(getContext(), 18);
        final Context context = getContext();
        
        TableRow tr = null;
        
        legendTable.removeAllViews();
        pieMeter.setColors(colors);
        // The number of names sets the number of entries; colors is read at the same index, so it
        // needs at least as many elements as names.
        percentBoxes = new TextView[names.length];
        
        for (int i = 0; i < names.length; ++i) {
            // A new row starts at each even index, giving two entries per row: five names make
            // three rows, the last with one entry.
            if (i % 2 == 0) {
                tr = new TableRow(getContext());
                legendTable.addView(tr);
            }

            // Legend Color Block Box
            LinearLayout legendBox = new LinearLayout(context);
            legendBox.setOrientation(LinearLayout.VERTICAL);
            legendBox.setBackgroundColor(colors[i]);
            legendBox.setMinimumWidth(legendBlockSizeH);
            legendBox.setMinimumHeight(legendBlockSizeV);
            TableRow.LayoutParams trParams = new TableRow.LayoutParams();
            trParams.leftMargin = columnSpacing;
            trParams.rightMargin = legendBlockSpacing;
            trParams.bottomMargin = legendBlockSpacing;
            legendBox.setLayoutParams(trParams);
            tr.addView(legendBox);

            // A color counts as bright when its red, green and blue add up to more than 511 of
            // 765. For example 0xff4faf4f gives 79 + 175 + 79 = 333, so its label is white.
            boolean bright = (((colors[i] >> 16) & 0xff) + ((colors[i] >> 8) & 0xff) + (colors[i] & 0xff) > 511);
            
            percentBoxes[i] = new TextView(context);
            LinearLayout.LayoutParams linearParams = LayoutUtil.linear(false, false);
            linearParams.gravity = Gravity.RIGHT;
            percentBoxes[i].setLayoutParams(linearParams);
            percentBoxes[i].setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            percentBoxes[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            // Padding is in raw pixels, not scaled like the sizes above.
            percentBoxes[i].setPadding(3, 1, 3, 1);
            percentBoxes[i].setTextColor(bright ? 0xff000000 : 0xffffffff);
            legendBox.addView(percentBoxes[i]);
            
            TextView textView = new TextView(context);
            textView.setText(names[i]);
            trParams = new TableRow.LayoutParams();
            trParams.bottomMargin = legendBlockSpacing;
            textView.setLayoutParams(trParams);
            tr.addView(textView);
        }
    }
    
    public void setOverlayText(String overlayText) {
        pieMeter.setOverlayText(overlayText);
    }
    
    public void update(float[] values) {
        float sum = 0;
        for (int i = 0; i < values.length; ++i) {
            sum += values[i];
        }
        pieMeter.setValues(values);
        // Only labels with a matching value are updated; extra values still go to the pie.
        int length = Math.min(values.length, percentBoxes.length);
        for (int i = 0; i < length; ++i) {
            // Each share is rounded separately, so the total can differ from 100: {1, 1, 1} shows
            // 33% three times.
            percentBoxes[i].setText((Math.round(100 * values[i] / sum)) + "%");
        }
    }
}
