/*
 * Combines an HLineMeter with a row that holds a label on the left and a value text on the right,
 * stacked vertically with the meter above or below the row. The float value is mapped onto the
 * meter's 0 to 1000 scale against maxValue. The right text shows either a caller-supplied string
 * or the value with zero or one decimal, followed by the unit. Most setters end by calling update,
 * which refreshes the bar and the text together.
 */
package nextapp.systempanel.meter;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.af.util.StringUtil;

public class LabeledLineMeter extends LinearLayout {

    private TextView labelText;
    private HLineMeter meter;
    private TextView rateText;
    private float maxValue = 100;
    private float value;
    private CharSequence unitText = "";
    private boolean fractionVisible = false;
    /**
     * When non-null, this is shown instead of the formatted value until it is set back to null.
     * Until then, setValue changes only the bar.
     */
    private CharSequence textValue = null;

    public LabeledLineMeter(Context context, boolean above) {
        super(context);
        setOrientation(VERTICAL);

        meter = new HLineMeter(context);
        meter.setHeight(TypedValue.COMPLEX_UNIT_SP, 20f);

        if (above) {
            addView(meter);
        }

        LinearLayout horizontal = new LinearLayout(context);
        horizontal.setOrientation(HORIZONTAL);
        addView(horizontal);

        labelText = new TextView(context);
        // Weight 1 lets the label take the free width, which pushes the value text to the right
        // edge.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        labelText.setLayoutParams(layoutParams);
        horizontal.addView(labelText);

        rateText = new TextView(context);
        horizontal.addView(rateText);

        if (!above) {
            addView(meter);
        }

        // Sets the first bar and text from the defaults: value 0 and max 100.
        update();
    }

    public CharSequence getLabelText() {
        return labelText.getText();
    }

    public float getValue() {
        return value;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public boolean isFractionVisible() {
        return fractionVisible;
    }

    public void setFractionVisible(boolean fractionVisible) {
        this.fractionVisible = fractionVisible;
        update();
    }

    public void setLabelText(CharSequence labelText) {
        this.labelText.setText(labelText);

        update();
    }

    public void setValue(float value) {
        if (this.value != value) {
            this.value = value;
            update();
        }
    }

    public void setAll(float value, CharSequence textValue, CharSequence unitText) {
        // Unlike setValue, this assigns even when the value is unchanged, and it sets text and
        // unit in a single update.
        this.value = value;
        this.textValue = textValue;
        this.unitText = unitText;
        update();
    }

    public void setMeterHeight(int units, float size) {
        meter.setHeight(units, size);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        update();
    }

    public void setTextColor(int color) {
        labelText.setTextColor(color);
        rateText.setTextColor(color);
    }

    public void setTextSize(int units, float size) {
        labelText.setTextSize(units, size);
        rateText.setTextSize(units, size);
    }

    /**
     * Does not call update, so the new text appears only on the next call that does.
     */
    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public void setUnitText(CharSequence unitText) {
        this.unitText = unitText;
        update();
    }

    private void update() {
        // Scales to thousandths of maxValue: value 25 of max 100 gives 250, a quarter of the bar.
        meter.setValue((int) (value * 1000f / maxValue));
        if (textValue == null) {
            CharSequence text = fractionVisible ? StringUtil.formatDecimal1(value) : StringUtil.formatDecimal0(value);
            // Concatenating with "" turns the parts into a plain String.
            rateText.setText("" + text + unitText);
        } else {
            rateText.setText("" + textValue + unitText);
        }
    }
}
