/*
 * A header row for one app. On the left is an icon, capped in size. On the right is a vertical
 * column with a bold white title, a thin coloured rule and an optional description. Only the title
 * and icon can be changed after construction.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.af.util.LayoutUtil;

public class AppBanner extends LinearLayout {

    private ImageView icon;
    private TextView titleText;
    
    public AppBanner(Context context, CharSequence title, Drawable drawable, CharSequence description) {
        super(context);
        setOrientation(HORIZONTAL);
        
        // 48 sp is both the fixed width of the icon and its maximum width and height.
        int maxIconSize = LayoutUtil.spToPx(context, 48);
        int widthMargin = LayoutUtil.spToPx(context, 6);
        int heightMargin = LayoutUtil.spToPx(context, 2);
        icon = new ImageView(context);
        LayoutParams layoutParams = LayoutUtil.linear(false, false);
        // Setting the width here overrides the width the helper gave.
        layoutParams.width = maxIconSize;
        layoutParams.rightMargin = widthMargin;
        layoutParams.leftMargin = widthMargin;
        layoutParams.bottomMargin = heightMargin;
        layoutParams.topMargin = heightMargin;
        icon.setLayoutParams(layoutParams);
        // With adjustViewBounds and the max sizes, a large drawable shrinks to fit within 48 sp
        // and keeps its aspect ratio.
        icon.setAdjustViewBounds(true);
        icon.setMaxWidth(maxIconSize);
        icon.setMaxHeight(maxIconSize);
        icon.setImageDrawable(drawable);
        addView(icon);
        
        LinearLayout nameLayout = new LinearLayout(context);
        layoutParams = LayoutUtil.linear(true, false);
        nameLayout.setLayoutParams(layoutParams);
        nameLayout.setOrientation(VERTICAL);
        addView(nameLayout);
        
        titleText = new TextView(context);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setTextColor(0xffffffff);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleText.setText(title);
        nameLayout.addView(titleText);
        
        // This layout is empty, so it has no size of its own. The 1 px padding on each side gives
        // it a 2 px height, so it shows as a thin line under the title.
        LinearLayout line = new LinearLayout(context);
        line.setBackgroundColor(0xff33b5e5);
        line.setPadding(1, 1, 1, 1);
        nameLayout.addView(line);
        
        // When the description is null, no label is added, and the rule is the last thing in the
        // column.
        if (description != null) {
            TextView descriptionLabel = new TextView(context);
            descriptionLabel.setText(description);
            nameLayout.addView(descriptionLabel);
        }
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }
    
    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }
}
