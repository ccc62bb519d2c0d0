/*
 * Drives the End-all widget through Robolectric's shadow widget manager. A widget is created for
 * the provider, and its configure activity is built from the same configure intent a launcher
 * sends. Each test then reads back the activity's result, the views the widget was drawn with, and
 * what the provider's own update draws. A shadow activity manager from HomeTest records which
 * packages get ended. A real host process registered as a package gives a tap an app to end. The
 * host process and the recorded list both outlive a test, so they are torn down after each one.
 */
package nextapp.systempanel.appwidget;

import static nextapp.systempanel.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import nextapp.systempanel.R;
import nextapp.systempanel.Screens;
import nextapp.systempanel.ui.EndAllAppWidgetConfigure;
import nextapp.systempanel.ui.HomeTest;

/**
 * The End-all widget: configured as the launcher configures it, drawn by its provider, and tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTest.RecordingActivityManager.class)
public class EndAllWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's widget manager: it creates widgets for a provider and returns the view
     * each widget was last drawn with.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * Set only by the tap test, so teardown knows whether there is a process to kill.
     */
    private Process hostProcess;

    @After
    public void tearDown() {
        if (hostProcess != null) {
            hostProcess.destroyForcibly();
        }
        // The recorded list is static and would otherwise carry into the next test's assertions.
        HomeTest.RecordingActivityManager.ended.clear();
    }

    private Activity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        // An invalid id leaves the extra out altogether, so the activity sees an intent with no
        // widget at all.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        // setup() runs create, start and resume, so an activity that gives up on a missing id has
        // already finished by the time this returns.
        return Robolectric.buildActivity(EndAllAppWidgetConfigure.class, intent).setup().get();
    }

    private static int shownIcon(View widget) {
        ImageView image = widget.findViewById(R.id.end_all_image);
        // Reads the resource id the drawable was created from, so it can be compared with
        // R.drawable constants.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void configureSavesTheChoiceAndDrawsTheWidget() {
        int widgetId = widgets.createWidget(EndAllAppWidgetProvider.class, R.layout.end_all_appwidget);
        Activity configure = configure(widgetId);
        View screen = configure.getWindow().getDecorView();
        List<ImageButton> icons = Screens.all(screen, ImageButton.class);
        // Nine icon choices are offered. Picking index 3 must also take the selection away from
        // index 0.
        assertEquals(9, icons.size());
        icons.get(3).performClick();
        assertTrue(icons.get(3).isSelected() && !icons.get(0).isSelected());
        Screens.find(screen, CheckBox.class).performClick();
        click(screen, "OK");

        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The result echoes the widget id back with RESULT_OK.
        assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = widgets.getViewFor(widgetId);
        assertEquals(R.drawable.icon_end_all_white_x, shownIcon(widget));
        assertEquals(R.drawable.appwidget_bg, shadowOf(widget.getBackground()).getCreatedFromResId());

        // The provider's update draws each widget with its own saved choice.
        new EndAllAppWidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), new int[] {widgetId});
        assertEquals(R.drawable.icon_end_all_white_x, shownIcon(widgets.getViewFor(widgetId)));
        assertNotNull(widgets.getViewFor(widgetId).getBackground());
        // A widget that was never configured falls back to the first icon and no background.
        int plainId = widgets.createWidget(EndAllAppWidgetProvider.class, R.layout.end_all_appwidget);
        new EndAllAppWidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), new int[] {plainId});
        assertEquals(R.drawable.icon_end_all_1, shownIcon(widgets.getViewFor(plainId)));
        assertNull(widgets.getViewFor(plainId).getBackground());
    }

    @Test
    public void cancelOrNoWidgetIdReturnsCancelled() {
        int widgetId = widgets.createWidget(EndAllAppWidgetProvider.class, R.layout.end_all_appwidget);
        Activity configure = configure(widgetId);
        // Cancel finishes with RESULT_CANCELED. Without an id, the activity does the same on its
        // own.
        click(configure.getWindow().getDecorView(), "Cancel");
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());

        Activity withoutId = configure(AppWidgetManager.INVALID_APPWIDGET_ID);
        assertTrue(withoutId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId).getResultCode());
    }

    @Test
    public void tapEndsAllButExcludedApps() throws Exception {
        // The process's command line is the package name, so the app's process scan matches it to
        // that installed package.
        hostProcess = Screens.startPackageProcess("com.example.widget", "Widget App", "sleep 600");
        int widgetId = widgets.createWidget(EndAllAppWidgetProvider.class, R.layout.end_all_appwidget);
        widgets.getViewFor(widgetId).findViewById(R.id.end_all_control).performClick();
        // Idling runs the work the tap posted to the main thread before the toast and the recorded
        // list are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Ending all applications…", ShadowToast.getTextOfLatestToast());
        // Only the one started package is recorded as ended.
        assertEquals(List.of("com.example.widget"), HomeTest.RecordingActivityManager.ended);
    }
}
