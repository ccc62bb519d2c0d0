/*
 * Static helpers for Android layout code: building LinearLayout and TableRow layout parameters
 * from two fill-or-wrap flags, converting sp to pixels, reading display metrics and finding a
 * view's position in its window. InfoTable uses these helpers to lay out its rows.
 */
package nextapp.af.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableRow;

import nextapp.af.Coordinate;

public class LayoutUtil {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Measures the window manager's default display into a fresh DisplayMetrics, not the
        // metrics held by the context's resources.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
    
    /**
     * true gives FILL_PARENT and false gives WRAP_CONTENT for that axis; linear(false, true), for
     * example, yields wrap width and fill height.
     */
    public static LinearLayout.LayoutParams linear(boolean horizontalFilled, boolean verticalFilled) {
        return new LinearLayout.LayoutParams(horizontalFilled ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, verticalFilled ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    
    public static TableRow.LayoutParams tableRow(boolean horizontalFilled, boolean verticalFilled) {
        return new TableRow.LayoutParams(horizontalFilled ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT, verticalFilled ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The added weight shares leftover row space in proportion among children that have weights.
     */
    public static TableRow.LayoutParams tableRow(boolean horizontalFilled, boolean verticalFilled, int weight) {
        return new TableRow.LayoutParams(horizontalFilled ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT, verticalFilled ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT, weight);
    }

    public static LinearLayout.LayoutParams linear(boolean horizontalFilled, boolean verticalFilled, int weight) {
        return new LinearLayout.LayoutParams(horizontalFilled ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, verticalFilled ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, weight);
    }
    
    public static int spToPx(Context context, int sp) {
        // The cast truncates. At a scaled density of 1.5, 10sp gives 15px and 3sp gives 4.5, which
        // becomes 4px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Get the position of the view relative to the outermost parent
     * (window) container. 
     * 
     * @param view The view to retrieve the window relative location of.
     * @return The window relative coordinate of the view in pixels.
     */
    public static Coordinate getWindowRelativePosition(View view) {
        int[] loc = new int[2];
        // Fills loc with the x then y offset, in pixels, of the view's top-left corner within its
        // window.
        view.getLocationInWindow(loc);
        return new Coordinate(loc[0], loc[1]);
    }
}
