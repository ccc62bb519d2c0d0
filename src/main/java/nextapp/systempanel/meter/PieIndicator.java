/*
 * Stacks a small caption, a PieMeter and a state line vertically, with both texts at 10sp and
 * centered horizontally. Callers set the caption once and then push new slice values and state
 * text together through update.
 */
package nextapp.systempanel.meter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PieIndicator extends LinearLayout {

    private PieMeter pieMeter;
    private TextView label;
    private TextView state;

    public PieIndicator(Context context) {
        super(context);
        setOrientation(VERTICAL);

        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        labelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        label.setLayoutParams(labelLayoutParams);
        addView(label);

        pieMeter = new PieMeter(context);
        // The pie starts at 270 degrees and is sized 50sp. Its layout params set no gravity, so it
        // sits at the layout's start edge rather than centered.
        pieMeter.setStartAngle(270f);
        pieMeter.setSize(TypedValue.COMPLEX_UNIT_SP, 50f);
        LinearLayout.LayoutParams pieLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        pieMeter.setLayoutParams(pieLayoutParams);
        addView(pieMeter);

        state = new TextView(context);
        state.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        LinearLayout.LayoutParams stateLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        stateLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        state.setLayoutParams(stateLayoutParams);
        addView(state);
    }

    public void setPieColors(int[] colors) {
        pieMeter.setColors(colors);
    }

    /**
     * One color is applied to both the caption and the state text.
     */
    public void setLabelColor(int color) {
        label.setTextColor(color);
        state.setTextColor(color);
    }

    public void setLabelText(CharSequence text) {
        label.setText(text);
    }

    /**
     * Values are passed straight to the pie meter, and the state text replaces the previous one.
     */
    public void update(float[] values, CharSequence stateText) {
        pieMeter.setValues(values);
        state.setText(stateText);
    }
}
