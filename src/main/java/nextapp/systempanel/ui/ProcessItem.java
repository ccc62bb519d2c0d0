/*
 * Builds one process row as a horizontal panel: an icon capped at 48sp, then a text column holding
 * a title row (the name plus a hidden "Ex" badge) and two secondary lines that stay hidden until
 * given text. Callers fill the row through the setters after construction, and may insert extra
 * views before the icon or after the text column. The background drawable follows the process
 * class, and the bottom padding is set again whenever the background changes.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.af.util.LayoutUtil;
import nextapp.af.util.Typefaces;
import nextapp.systempanel.R;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.data.ProcessData;

public class ProcessItem extends LinearLayout {
    /**
     * Ten scaled pixels, used as the badge's horizontal padding and margins.
     */
    private int sp10;
    
    private ImageView processIcon;
    private TextView processLabel;
    private TextView excludedLabel;
    private TextView line1;
    private TextView line2;
    
    /**
     * Kept in a field so setProcessClass can restore the bottom padding after swapping
     * backgrounds.
     */
    private int containerBottomMargin;
	
    public ProcessItem(Context context) {
        super(context);
        
        sp10 = LayoutUtil.spToPx(context, 10);
        
        int maxIconSize = LayoutUtil.spToPx(context, 48);
        int widthMargin = LayoutUtil.spToPx(context, 6);
        int heightMargin = LayoutUtil.spToPx(context, 2);
        containerBottomMargin = LayoutUtil.spToPx(context, 5);
        
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.panel_background);
        setPadding(0, 0, 0, containerBottomMargin);
        
        processIcon = new ImageView(context);

        // The icon gets a fixed 48sp slot width, and adjustViewBounds with the max sizes keeps its
        // height within the same limit while preserving its aspect ratio.
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(false, false);
        layoutParams.width = maxIconSize;
        layoutParams.rightMargin = widthMargin;
        layoutParams.leftMargin = widthMargin;
        layoutParams.bottomMargin = heightMargin;
        layoutParams.topMargin = heightMargin;
        processIcon.setLayoutParams(layoutParams);

        processIcon.setAdjustViewBounds(true);
        processIcon.setMaxWidth(maxIconSize);
        processIcon.setMaxHeight(maxIconSize);
        addView(processIcon);
        
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(LayoutUtil.linear(true, false, 1));
        addView(contentLayout);
        
        LinearLayout labelLayout = new LinearLayout(context);
        labelLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(labelLayout);
        
        processLabel = new TextView(context);
        // With the light typeface available the title is 20sp light; otherwise it falls back to
        // 18sp bold.
        if (Typefaces.LIGHT_SUPPORT) {
            processLabel.setTypeface(Typefaces.LIGHT);
            processLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else {
            processLabel.setTypeface(null, Typeface.BOLD);
            processLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        processLabel.setTextColor(0xFFFFFFFF);
        processLabel.setLayoutParams(LayoutUtil.linear(true, false, 1));
        labelLayout.addView(processLabel);

        excludedLabel = new TextView(context);
        excludedLabel.setText("Ex");
        excludedLabel.setPadding(sp10, 0, sp10, 0);
        excludedLabel.setTypeface(null, Typeface.BOLD);
        excludedLabel.setBackgroundColor(0xFF36A6C3);
        excludedLabel.setTextColor(0xFFFFFFFF);
        layoutParams = LayoutUtil.linear(false, false);
        layoutParams.leftMargin = sp10;
        layoutParams.rightMargin = sp10;
        excludedLabel.setLayoutParams(layoutParams);
        // The badge stays hidden until setExcluded(true) is called.
        excludedLabel.setVisibility(View.GONE);
        labelLayout.addView(excludedLabel);
        
        line1 = new TextView(context);
        // Secondary lines use translucent white, and line1 (alpha 0x9f) is brighter than line2
        // (alpha 0x6f).
        line1.setTextColor(0x9fffffff);
        line1.setVisibility(View.GONE);
        contentLayout.addView(line1);

        line2 = new TextView(context);
        line2.setTextColor(0x6fffffff);
        line2.setVisibility(View.GONE);
        contentLayout.addView(line2);        
    }
    
    /**
     * Index 0 puts the view before the icon, at the row's left edge; ProcessList inserts its CPU
     * meter this way.
     */
    public void addLeadingView(View view) {
        addView(view, 0);
    }

    /**
     * Appends after the text column, so the view ends up at the row's right edge.
     */
    public void addTrailingView(View view) {
        addView(view);
    }

    /**
     * Only null hides the line; an empty, non-null text, such as an empty StringBuilder, keeps it
     * visible but blank.
     */
    public void setLine1Text(CharSequence text) {
        line1.setText(text);
        line1.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setLine2Text(CharSequence text) {
        line2.setText(text);
        line2.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
    
    public void setExcluded(boolean excluded) {
        excludedLabel.setVisibility(excluded ? View.VISIBLE : View.GONE);
    }
    
    public void setLabel(CharSequence text) {
        processLabel.setText(text);
    }
    
    public void setIcon(Drawable drawable) {
        processIcon.setImageDrawable(drawable);
    }
    
    /**
     * Colors depend on the class only when SystemPanel reports activity-manager process retrieval;
     * otherwise every row uses the default panel background. Setting a background drawable can
     * replace the view's padding with the drawable's own, so the bottom padding is applied again
     * afterwards.
     */
    public void setProcessClass(ProcessData.ProcessClass processClass) {
        if (SystemPanel.isActivityManagerProcessRetrievalSupported()) {
	        switch (processClass) {
	        case SERVICE_ONLY:
	            setBackgroundResource(R.drawable.panel_background_blue);
	            break;
	        case INACTIVE:
	            setBackgroundResource(R.drawable.panel_background_green);
	            break;
	        case SYSTEM:
	            setBackgroundResource(R.drawable.panel_background_red);
	            break;
	        default:    
	            setBackgroundResource(R.drawable.panel_background);
	        }
        } else {
            setBackgroundResource(R.drawable.panel_background);
        }
        setPadding(0, 0, 0, containerBottomMargin);
    }
}
