/*
 * Dialog in which the user chooses how broadly to end processes by touching one of a vertical
 * stack of colored rows. The row list depends on whether SystemPanel reports ActivityManager
 * process retrieval support: five graded options with it, two without. Touches on the row
 * container go to setLevel, which records the row index and recolors the rows. The end action
 * copies the chosen option's ProcessControl level into mode and dismisses; Back dismisses with
 * mode left at 0, which getMode then reports.
 */
package nextapp.systempanel.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.util.LayoutUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.data.ProcessControl;

public class EndAllDialog extends Dialog {

    /**
     * level is the ProcessControl mode getMode reports for the option. ALL and SYSTEM both map to
     * END_ALL_EXCLUDED_SYSTEM. color is an RGB value with no alpha, which setLevel adds.
     */
    private enum Option {

        ALL(ProcessControl.END_ALL_EXCLUDED_SYSTEM, R.string.end_all_type_all, 0xff0000),
        SYSTEM(ProcessControl.END_ALL_EXCLUDED_SYSTEM, R.string.end_all_type_system, 0xff0000),
        EXCLUDED(ProcessControl.END_ALL_EXCLUDED, R.string.end_all_type_excluded, 0xff7f00),
        ACTIVE(ProcessControl.END_ALL, R.string.end_all_type_active, 0xffff00),
        BACKGROUND(ProcessControl.END_INACTIVE_BACKGROUND, R.string.end_all_type_background, 0x7fff00),
        INACTIVE(ProcessControl.END_INACTIVE, R.string.end_all_type_inactive, 0x00ff00);

        private final int color;
        private final int level;
        private final int text;

        Option(int level, int text, int color) {
            this.level = level;
            this.text = text;
            this.color = color;
        }
    }
    
    /**
     * Top-to-bottom row order; an index into this array is the same row index that setLevel stores
     * and the end action looks up.
     */
    private static final Option[] OPTIONS_WITH_RUNNING_APP_DATA = new Option[] {
        Option.SYSTEM, Option.EXCLUDED, Option.ACTIVE, Option.BACKGROUND, Option.INACTIVE
    };

    private static final Option[] OPTIONS_WITHOUT_RUNNING_APP_DATA = new Option[] {
        Option.ALL, Option.ACTIVE
    };

    /**
     * Stays 0 unless the end action runs, so getMode returns 0 after Back or any other dismissal.
     */
    private int mode = 0;

    /**
     * Starts at -1 so the first setLevel call always differs and recolors every row; the
     * constructor then sets it to ACTIVE's index (2 with running-app data, 1 without), so the end
     * action never indexes options with -1.
     */
    private int level = -1;
    private final Option[] options;
    private LinearLayout levelContainer;

    public EndAllDialog(Context context) {
        super(context, R.style.theme_dialog);

        Resources res = context.getResources();
        
        options = SystemPanel.isActivityManagerProcessRetrievalSupported()
                ? OPTIONS_WITH_RUNNING_APP_DATA : OPTIONS_WITHOUT_RUNNING_APP_DATA;
        
        int sp10 = LayoutUtil.spToPx(context, 10);

        LinearLayout outerLayout = new LinearLayout(context);
        LinearLayout mainLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearParams = LayoutUtil.linear(true, true, 1);
        linearParams.setMargins(sp10 / 4, sp10 / 4, sp10 / 4, sp10 / 4);
        mainLayout.setLayoutParams(linearParams);
        mainLayout.setBackgroundResource(R.drawable.dialog_background_inner);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.addView(mainLayout);

        TextView headerView = new TextView(context);
        headerView.setText(R.string.end_all_dialog_title);
        headerView.setBackgroundColor(0x7f000000);
        headerView.setTextColor(0xffffffff);
        headerView.setTypeface(null, Typeface.BOLD);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        headerView.setPadding(sp10, sp10 / 2, sp10, sp10 / 2);
        linearParams = LayoutUtil.linear(true, false);
        headerView.setLayoutParams(linearParams);
        mainLayout.addView(headerView);

        TextView instructionView = new TextView(context);
        instructionView.setBackgroundColor(0x3f000000);
        instructionView.setText(R.string.end_all_dialog_instruction);
        instructionView.setPadding(sp10, sp10 / 2, sp10, sp10 / 2);
        instructionView.setTextColor(0xffffffff);
        mainLayout.addView(instructionView);

        levelContainer = new LinearLayout(context) {

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Walks rows top down and chooses the first whose hit rectangle bottom lies below
                // the touch, e.g. a touch between the bottoms of row 0 and row 1 chooses row 1; a
                // touch below the last row changes nothing. Returning true consumes every event,
                // including moves, so dragging keeps updating the choice.
                for (int i = 0; i < getChildCount(); i++) {
                    View view = getChildAt(i);
                    Rect r = new Rect();
                    view.getHitRect(r);
                    if (event.getY() < r.bottom) {
                        setLevel(i);
                        break;
                    }
                }
                return true;
            }
        };
        levelContainer.setLayoutParams(LayoutUtil.linear(true, true, 1));
        levelContainer.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(levelContainer);

        // One FrameLayout per option; the row's child index in levelContainer equals its index in
        // options, which the touch handler and setLevel rely on.
        for (int i = 0; i < options.length; i++) {
            FrameLayout levelRow = new FrameLayout(context);
            linearParams = LayoutUtil.linear(true, true, 1);
            // A one-pixel gap keeps adjacent colored rows visually separate.
            linearParams.topMargin = 1;
            levelRow.setLayoutParams(linearParams);
            levelContainer.addView(levelRow);

            TextView levelText = new TextView(context);
            levelText.setPadding(0, sp10 / 2, 0, sp10 / 2);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.CENTER;
            levelText.setLayoutParams(frameParams);
            levelText.setText(options[i].text);
            levelText.setTextColor(0xffffffff);
            levelText.setTypeface(null, Typeface.BOLD);
            levelRow.addView(levelText);
        }

        ControlMenu menu = UIUtil.newControlMenu(context);
        menu.setCompactWhenPossible(true);
        DefaultMenuModel menuModel = new DefaultMenuModel();
        menuModel.addItem(new DefaultActionModel(res.getString(R.string.back), res
                .getDrawable(R.drawable.icon_arrow_left), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        menuModel.addItem(new DefaultActionModel(res.getString(R.string.end_all_dialog_action),
                res.getDrawable(R.drawable.icon_stop), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Translates the chosen row into the ProcessControl mode; ALL and SYSTEM yield the
                // same value.
                mode = options[level].level;
                dismiss();
            }
        }));
        menu.setModel(menuModel);

        mainLayout.addView(menu);

        // Preselects the ACTIVE row, whichever list is shown.
        setLevel(Arrays.asList(options).indexOf(Option.ACTIVE));

        setContentView(outerLayout);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Does nothing when the index is unchanged. Otherwise rows above the chosen index get one
     * alpha OR-ed over their color and the chosen row and those below get another, so the choice
     * shows as the boundary between the two shades.
     */
    private void setLevel(int level) {
        if (this.level != level) {
            this.level = level;
            int childCount = levelContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View levelRow = levelContainer.getChildAt(i);
                if (i < level) {
                    levelRow.setBackgroundColor(0xf000000 | options[i % options.length].color);
                } else {
                    levelRow.setBackgroundColor(0x5f000000 | options[i % options.length].color);
                }
            }
        }
    }
}
