/*
 * A banner row for an activity that holds an icon and a large bold title, centred side by side.
 * Both are set by resource id after construction.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.af.util.LayoutUtil;

public class ActivityBanner extends LinearLayout {

    private ImageView icon;
	private TextView title;
	
	public ActivityBanner(Context context) {
		super(context);		
		int sp10 = LayoutUtil.spToPx(context, 10);
		// Integer division gives 1/10 of 10 sp on the sides and half of it on the top and bottom.
		// If sp10 is 20 px, the padding is 2 px left and right and 10 px top and bottom.
		setPadding(sp10 / 10, sp10 / 2, sp10 / 10, sp10 / 2);
		
		LinearLayout horizontal = new LinearLayout(context);
		horizontal.setLayoutParams(LayoutUtil.linear(true, false));
		horizontal.setGravity(Gravity.CENTER);
		addView(horizontal);
		
		icon = new ImageView(context);
		horizontal.addView(icon);
		
        title = new TextView(context);
        // Size is given in sp, so the title scales with the user's font setting.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        title.setTextColor(0xffffffcc);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        horizontal.addView(title);
	}

	/**
	 * The int is passed to TextView.setText(int), so it is read as a string resource id.
	 */
	public void setTitle(int text) {
		title.setText(text);
	}
	
	public void setIcon(int iconId) {
		icon.setImageResource(iconId);
	}
}
