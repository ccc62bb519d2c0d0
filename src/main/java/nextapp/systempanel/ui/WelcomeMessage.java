/*
 * Shows the welcome dialog, with its message in a scrolling view, a button that opens the store
 * page for "nextapp.sp", and an OK button. Only OK records the message as read through Settings.
 * The store button, and dismissing with back, leave the stored flag unchanged.
 */
package nextapp.systempanel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import nextapp.af.util.LayoutUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;

public class WelcomeMessage {
    
    public static void show(final Context context) {
        int sp = LayoutUtil.spToPx(context, 10);
        
        ScrollView scrollView = new ScrollView(context);
        // Vertical padding is half the horizontal through integer division; for example, a value
        // of 15 gives 7 at the top and bottom.
        scrollView.setPadding(sp, sp / 2, sp, sp / 2);
        
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);
        
        TextView messageView = new TextView(context);
        // This top padding adds to the scroll view's own padding, separating the text from the
        // title.
        messageView.setPadding(0, sp, 0, 0);
        messageView.setText(R.string.welcome_message);
        messageView.setTextSize(15f);
        content.addView(messageView);

        Resources resources = context.getResources();
        
        new AlertDialog.Builder(context)
                .setTitle(resources.getString(R.string.welcome_title))
                .setView(scrollView)
                .setNeutralButton(resources.getString(R.string.action_get_systempanel_2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UIAction.openMarketPackage(context, "nextapp.sp");
                    }
                })
                .setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        markAsRead(context);
                    }
                })
                .create().show();
    }


    /**
     * Can also be called directly to clear the flag without showing the dialog; it sets the
     * welcome-message-required setting to false.
     */
    public static void markAsRead(final Context context) {
        Settings settings = new Settings(context);
        settings.setWelcomeMessageRequired(false);
    }
    
}
