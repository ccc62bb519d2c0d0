/*
 * Draws the home-screen widgets whose tap asks the app to end running tasks. onUpdate reads each
 * widget's saved icon choice and background flag through EndAllAppWidgetConfigure and passes them
 * to updateAppWidget. That method builds the views and hands them to the AppWidgetManager. A tap
 * sends the ACTION_END_ALL broadcast that EndAllReceiver acts on.
 */
package nextapp.systempanel.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import nextapp.systempanel.R;
import nextapp.systempanel.ui.EndAllAppWidgetConfigure;

public class EndAllAppWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_END_ALL = "nextapp.systempanel.action.END_ALL";

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int iconId,
            boolean useBackground) {
        Intent controlIntent = new Intent(EndAllAppWidgetProvider.ACTION_END_ALL);
        // The broadcast carries no widget id, so every widget instance gets an equal PendingIntent
        // and triggers the same action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, controlIntent, 0);

        int iconResourceId = EndAllAppWidgetConfigure.getIconResource(iconId);

        RemoteViews views;
        // The flag only picks between the two layouts, so both must contain the end_all_image and
        // end_all_control views set below.
        if (useBackground) {
            views = new RemoteViews(context.getPackageName(), R.layout.end_all_appwidget_with_background);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.end_all_appwidget);
        }
        views.setImageViewResource(R.id.end_all_image, iconResourceId);
        views.setOnClickPendingIntent(R.id.end_all_control, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            int iconId = EndAllAppWidgetConfigure.getPreferenceIcon(context, appWidgetId);
            boolean backgroundEnabled = EndAllAppWidgetConfigure.getPreferenceBackgroundEnabled(context, appWidgetId);

            updateAppWidget(context, appWidgetManager, appWidgetId, iconId, backgroundEnabled);
        }
    }
}
