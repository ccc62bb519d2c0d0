/*
 * Stacks a horizontal bar meter above a row with a label on the left and the formatted temperature
 * on the right. setValue scales the reading by maximumRange into thousandths for the bar and
 * formats the text in the chosen units. Because maximumRange is the divisor, set it before calling
 * setValue.
 */
package nextapp.systempanel.meter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.af.util.LayoutUtil;
import nextapp.af.util.StringUtil;

public class TempMeter extends LinearLayout {
    /**
     * Temperature that maps to 1000 on the bar; it starts at 0 until setMaximumRange is called.
     */
    private float maximumRange;
    private HLineMeter meter;
    private TextView valueView;
    private TextView labelView;
    private Units units = Units.CELSIUS;
    
    public TempMeter(Context context) {
        super(context);
        final int sp10 = LayoutUtil.spToPx(context, 10);

        setOrientation(VERTICAL);
        setPadding(0, sp10 / 2, 0, sp10 / 2);
        
        meter = new HLineMeter(context);
        meter.setLayoutParams(LayoutUtil.linear(true, false));
        meter.setHeight(TypedValue.COMPLEX_UNIT_SP, 20);
        addView(meter);
        
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(HORIZONTAL);
        textLayout.setLayoutParams(LayoutUtil.linear(true, false));
        addView(textLayout);
        
        labelView = new TextView(context);
        // Weight 1 lets the label fill the spare width, which pushes the value text to the right
        // edge.
        labelView.setLayoutParams(LayoutUtil.linear(true, false, 1)); 
        textLayout.addView(labelView);
        
        valueView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(false, false);
        layoutParams.leftMargin = sp10;
        valueView.setLayoutParams(layoutParams);
        valueView.setGravity(Gravity.RIGHT);
        // Shown until the first setValue.
        valueView.setText("--");
        textLayout.addView(valueView);
    }
    
    public void setLabel(CharSequence label) {
        labelView.setText(label);
    }
    
    public void setUnits(Units units) {
        // Affects only the text from the next setValue; the current text keeps its old units.
        this.units = units;
    }
    
    public void setMaximumRange(float maximumRange) {
        this.maximumRange = maximumRange;
    }
    
    public void setValue(float value) {
        // Example: maximumRange 100 and value 45.5 give 455; the cast drops any fraction.
        meter.setValue((int) (value * 1000 / maximumRange));
        valueView.setText(StringUtil.formatTemperature1(value, units == Units.FAHRENHEIT));
    }
    
    public enum Units {
        CELSIUS,
        FAHRENHEIT;
    }
}
