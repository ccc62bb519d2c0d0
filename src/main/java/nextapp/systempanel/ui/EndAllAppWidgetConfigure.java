/*
 * Configuration screen for the end-all home-screen widget. It builds its layout in code: a
 * background checkbox and a grid of icon buttons taken from the static id-to-drawable table. On OK
 * it stores both choices in a private SharedPreferences file keyed by widget id, has
 * EndAllAppWidgetProvider redraw that widget, and returns RESULT_OK with the widget id. The static
 * getters let other code read the stored choices for a given widget id. onCreate sets
 * RESULT_CANCELED first and finishes at once when the launching intent carries no valid widget id,
 * so leaving any way other than OK reports a cancelled configuration.
 */
package nextapp.systempanel.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.util.LayoutUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.appwidget.EndAllAppWidgetProvider;

public class EndAllAppWidgetConfigure extends Activity {

    /**
     * Keys are this prefix plus the widget id, e.g. widget 42 gives "backgroundEnabled_42", so
     * each widget keeps its own entries in the file named after this class.
     */
    private static final String PREF_PREFIX_BACKGROUND_ENABLED = "backgroundEnabled_";

    /**
     * Same scheme as the background key: widget 42 stores its icon under "icon_42".
     */
    private static final String PREF_PREFIX_ICON_ID = "icon_";

    /**
     * Built as a LinkedHashMap, so iteration follows insertion order and onCreate lays out the
     * grid by ascending id 1 to 9; wrapped unmodifiable so the table cannot change after class
     * load.
     */
    private static final Map<Integer, Integer> idToIcon;

    
    static {
	Map<Integer, Integer> m = new LinkedHashMap<Integer, Integer>();

	m.put(1, R.drawable.icon_end_all_1);
	m.put(2, R.drawable.icon_end_all_red_x);
	m.put(3, R.drawable.icon_stop);
	m.put(4, R.drawable.icon_end_all_white_x);
	m.put(5, R.drawable.icon_end_all_white_x_small);
	m.put(6, R.drawable.icon_end_all_bang);
	m.put(7, R.drawable.icon_end_all_phone_x);
	m.put(8, R.drawable.icon_end_all_phone_minus);
	m.put(9, R.drawable.icon_end_all_phone_display_x);

	m = Collections.unmodifiableMap(m);
	
	idToIcon = m;
    }
    
    /**
     * Translates a stored icon id into a drawable; any id not in the table, such as 0 or 10, falls
     * back to icon_end_all_1, so callers always get a drawable.
     */
    public static int getIconResource(int iconId) {
	if (idToIcon.containsKey(iconId))
	    return idToIcon.get(iconId);
	else
	    return R.drawable.icon_end_all_1;
    }
    
    /**
     * Returns false when nothing has been stored for this widget id.
     */
    public static boolean getPreferenceBackgroundEnabled(Context context, int appWidgetId) {
	SharedPreferences prefs = context.getSharedPreferences(EndAllAppWidgetConfigure.class.getName(), MODE_PRIVATE);
	return prefs.getBoolean(PREF_PREFIX_BACKGROUND_ENABLED + appWidgetId, false);
    }

    public static int getPreferenceIcon(Context context, int appWidgetId) {
	SharedPreferences prefs = context.getSharedPreferences(EndAllAppWidgetConfigure.class.getName(), MODE_PRIVATE);
	return prefs.getInt(PREF_PREFIX_ICON_ID + appWidgetId, R.drawable.icon_end_all_1);
    }

    /**
     * commit() writes synchronously, so the value is saved before apply() goes on to update the
     * widget.
     */
    private static void setPreferenceBackgroundEnabled(Context context, int appWidgetId, boolean background) {
	SharedPreferences.Editor prefs = context.getSharedPreferences(EndAllAppWidgetConfigure.class.getName(), MODE_PRIVATE).edit();
	prefs.putBoolean(PREF_PREFIX_BACKGROUND_ENABLED + appWidgetId, background);
	prefs.commit();
    }

    private static void setPreferenceIcon(Context context, int appWidgetId, int iconId) {
	SharedPreferences.Editor prefs = context.getSharedPreferences(EndAllAppWidgetConfigure.class.getName(), MODE_PRIVATE).edit();
	prefs.putInt(PREF_PREFIX_ICON_ID + appWidgetId, iconId);
	prefs.commit();
    }
    
    private CheckBox backgroundCheck;

    private ControlMenu controlMenu;
    /**
     * Remains INVALID_APPWIDGET_ID until onCreate reads the launching intent; apply() stores
     * preferences and updates the widget under whatever value this holds.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * An icon id (a key of idToIcon), not a drawable resource; id 1 is preselected and the icon
     * click listener changes it.
     */
    private int selectedIcon = 1;

    /**
     * Every button in the grid, so a click can clear the selected state on all the others.
     */
    private Set<ImageButton> iconButtons = new HashSet<ImageButton>();

    /**
     * Saves both preferences, redraws the widget with the same values, then returns the widget id
     * with RESULT_OK; the result intent must carry EXTRA_APPWIDGET_ID for the host to accept the
     * widget.
     */
    private void apply() {
	boolean backgroundEnabled = backgroundCheck.isChecked();
	setPreferenceBackgroundEnabled(this, appWidgetId, backgroundEnabled);
	setPreferenceIcon(this, appWidgetId, selectedIcon);

	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	EndAllAppWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId, selectedIcon,
		backgroundEnabled);

	Intent result = new Intent();
	result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	setResult(RESULT_OK, result);
	finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Resources res = getResources();
	boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	int sp10 = LayoutUtil.spToPx(this, 10);

	// Set before any UI work so that Cancel, Back or the early finish below all report a cancelled
	// configuration.
	setResult(RESULT_CANCELED);

	LinearLayout outerLayout = new LinearLayout(this);
	outerLayout.setOrientation(LinearLayout.VERTICAL);

	ActivityBanner banner = new ActivityBanner(this);
	banner.setLayoutParams(LayoutUtil.linear(true, false));
	banner.setTitle(R.string.widget_end_all_configure_title);
	banner.setIcon(R.drawable.icon);
	outerLayout.addView(banner);

	ScrollView scrollView = new ScrollView(this);
	scrollView.setLayoutParams(LayoutUtil.linear(true, true, 1));
	outerLayout.addView(scrollView);

	LinearLayout contentLayout = new LinearLayout(this);
	contentLayout.setOrientation(LinearLayout.VERTICAL);
	scrollView.addView(contentLayout);

	backgroundCheck = new CheckBox(this);
	backgroundCheck.setText("Use widget background");
	contentLayout.addView(backgroundCheck);

	// One params object shared by every icon button; weight 1 makes the buttons in a row split its
	// width evenly.
	LinearLayout.LayoutParams iconParams = LayoutUtil.linear(true, false, 1);
	iconParams.gravity = Gravity.CENTER_HORIZONTAL;

	// Reads the clicked button's id tag into selectedIcon, then marks as selected only the button
	// whose tag equals it; the Integer tag is unboxed, so values are compared, not references.
	OnClickListener iconClickListener = new OnClickListener() {

	    @Override
	    public void onClick(View view) {
		ImageButton selectedButton = (ImageButton) view;
		selectedIcon = (Integer) selectedButton.getTag();
		for (ImageButton iconButton : iconButtons) {
		    iconButton.setSelected((Integer) iconButton.getTag() == selectedIcon);
		}
	    }
	};

	TextView label = new TextView(this);
	label.setText(R.string.widget_end_all_icon);
	label.setPadding(0, sp10, 0, 0);
	contentLayout.addView(label);
	LinearLayout row = null;
	int i = 0;
	// With the nine icons, portrait gives three rows of 3 and landscape gives rows of 5 and 4.
	int columns = landscape ? 5 : 3;
	for (int id : idToIcon.keySet()) {
	    // A new row starts every columns icons, e.g. at i = 0, 3 and 6 in portrait.
	    if (i % columns == 0) {
		row = new LinearLayout(this);
		contentLayout.addView(row);
	    }
	    
	    int resource = getIconResource(id);
	    ImageButton icon = new ImageButton(this);
	    icon.setTag(id);
	    icon.setBackgroundResource(R.drawable.control_button);
	    icon.setPadding(0, sp10, 0, sp10);
	    icon.setLayoutParams(iconParams);
	    icon.setImageResource(resource);

	    if (id == selectedIcon)
		icon.setSelected(true);

	    icon.setOnClickListener(iconClickListener);
	    row.addView(icon);
	    iconButtons.add(icon);
	    
	    i++;
	}

	controlMenu = UIUtil.newControlMenu(this);
	controlMenu.setCompactWhenPossible(true);
	controlMenu.setLayoutParams(LayoutUtil.linear(true, false));
	DefaultMenuModel menuModel = new DefaultMenuModel();
	menuModel.addItem(new DefaultActionModel(res.getString(R.string.ok), res.getDrawable(R.drawable.icon_ok),
		new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			apply();
		    }
		}));

	menuModel.addItem(new DefaultActionModel(res.getString(R.string.cancel),
		res.getDrawable(R.drawable.icon_cancel), new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			finish();
		    }
		}));

	controlMenu.setModel(menuModel);

	outerLayout.addView(controlMenu);

	setContentView(outerLayout);

	// If the extras or the id key are absent, appWidgetId stays invalid and the activity finishes
	// with the RESULT_CANCELED set earlier.
	Bundle extras = getIntent().getExtras();
	if (extras != null) {
	    appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
		    AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	    finish();
	}
    }
}
