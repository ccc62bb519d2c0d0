/*
 * Extends ProcessItem with a large bold white text at the trailing end that shows a consumption
 * percentage, filled in later by setConsumption.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.af.util.LayoutUtil;
import nextapp.af.util.StringUtil;

public class HistoricalProcessItem extends ProcessItem {
    /**
     * Stays empty until setConsumption is called.
     */
    private TextView consumptionPercent;

    public HistoricalProcessItem(Context context) {
        super(context);

        int sp10 = LayoutUtil.spToPx(context, 10);

        consumptionPercent = new TextView(context);
        LinearLayout.LayoutParams llp = LayoutUtil.linear(false, false);
        // Equal side margins of ten scaled pixels keep the percentage apart from the row's other
        // content and from the edge.
        llp.leftMargin = sp10;
        llp.rightMargin = sp10;
        consumptionPercent.setLayoutParams(llp);
        consumptionPercent.setTextColor(0xFFFFFFFF);
        consumptionPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        consumptionPercent.setTypeface(Typeface.DEFAULT_BOLD);
        addTrailingView(consumptionPercent);
    }

    public void setConsumption(float percent) {
        consumptionPercent.setText(StringUtil.formatDecimal1(percent) + "%");
    }
}
