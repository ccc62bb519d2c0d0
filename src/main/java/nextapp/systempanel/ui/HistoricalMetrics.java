/*
 * Metrics history panel made of a control menu with a display-mode dropdown (plot or top apps) and
 * a time-interval menu, a notice when the background service is disabled, and a frame holding the
 * current history view. The chosen mode is kept in Settings, and each mode or interval choice
 * routes through displayView, which rebuilds the history view from settings and then refreshes the
 * menu through updateStatus. activate and passivate do nothing.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.util.LayoutUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;

public class HistoricalMetrics extends LinearLayout implements MetricsActivity.MetricsControl {

    /**
     * Implemented by the views placed in the content frame; displayView also casts the instance to
     * View, so implementations must be views.
     */
    interface HistoryView {
        public void setInterval(int intervalCode);
    }

    private DefaultMenuModel modeMenuModel;

    private ControlMenu optionsMenu;
    private Settings settings;
    private int sp10;
    private HistoryPlotManager.TimeMenuModel timeMenuModel;
    private HistoryView historyView;
    private FrameLayout contentLayout;

    public HistoricalMetrics(Context context) {
        super(context);
        setOrientation(VERTICAL);
        settings = new Settings(context);
        sp10 = LayoutUtil.spToPx(context, 10);

        Resources res = getResources();
        boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        DefaultMenuModel menuModel = new DefaultMenuModel();
        // Created without a title; displayView sets the title to the current mode's name each time
        // it runs.
        modeMenuModel = new DefaultMenuModel(null, res.getDrawable(R.drawable.icon_dropdown));
        modeMenuModel.setColumnCount(1);
        modeMenuModel.addItem(new DefaultActionModel(res.getString(R.string.metrics_history_plot),
                res.getDrawable(R.drawable.icon_bullet_gray),
                new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The mode is stored before displayView runs because displayView reads it
                        // back from settings rather than taking a parameter.
                        settings.setHistoryDisplayMode(Settings.HistoryDisplayMode.PLOT);
                        displayView();
                    }
                }));
        
        modeMenuModel.addItem(new DefaultActionModel(res.getString(R.string.metrics_history_top_apps),
                res.getDrawable(R.drawable.icon_bullet_gray),
                new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        settings.setHistoryDisplayMode(Settings.HistoryDisplayMode.TOP_APPS);
                        displayView();
                    }
                }));
        
        
        menuModel.addItem(modeMenuModel);

        // Each interval choice rebuilds the history view, and displayView applies
        // settings.getHistoryInterval() to the new view.
        timeMenuModel = new HistoryPlotManager.TimeMenuModel(context) {

            @Override
            public void intervalSelected(int value) {
                displayView();
            }
        };
        timeMenuModel.setColumnCount(landscape ? 2 : 1);
        menuModel.addItem(timeMenuModel);

        optionsMenu = UIUtil.newControlMenu(context);
        optionsMenu.setCompactPopup(true);
        optionsMenu.setCompact(true);
        optionsMenu.setModel(menuModel);
        optionsMenu.setLayoutParams(LayoutUtil.linear(true, false));
        addView(optionsMenu);

        // Checked only during construction, so the notice does not appear or vanish if the service
        // setting changes while the panel exists.
        if (!settings.isServiceEnabled()) {
            TextView warning = new TextView(context);
            warning.setText(R.string.metrics_history_inactive);
            LinearLayout.LayoutParams linearParams = LayoutUtil.linear(true, false);
            linearParams.topMargin = sp10 / 3;
            warning.setLayoutParams(linearParams);
            addView(warning);
        }
        
        contentLayout = new FrameLayout(context);
        contentLayout.setLayoutParams(LayoutUtil.linear(true, true));
        addView(contentLayout);
        
        displayView();
    }
    
    @Override
    public void activate() {
    }

    /**
     * Creates a fresh history view each call and replaces the frame's content with it. An
     * unrecognized mode returns early, leaving the previous view, menu title and icons untouched.
     */
    private void displayView() {
        Resources res = getResources();
        
        switch (settings.getHistoryDisplayMode()) {
            case PLOT:
                modeMenuModel.setTitle(res.getString(R.string.metrics_history_plot));
                historyView = new HistoricalPlot(getContext(), false);
                break;
                
            case TOP_APPS:
                modeMenuModel.setTitle(res.getString(R.string.metrics_history_top_apps));
                historyView = new HistoricalTopApps(getContext());
                break;
                
            default:
                return;
        }

        contentLayout.removeAllViews();
        contentLayout.addView((View) historyView);
        historyView.setInterval(settings.getHistoryInterval());
        updateStatus();
    }

    @Override
    public void passivate() {
    }

    /**
     * Index 0 or 1 matches the order the two items were added to modeMenuModel; any other mode
     * leaves -1, so every bullet turns gray. optionsMenu.update() is then called so the menu shows
     * the new icons.
     */
    private void updateStatus() {
        int modeMenuItemIndex = -1;

        Resources res = getResources();
        switch (settings.getHistoryDisplayMode()) {
            case PLOT:
                modeMenuItemIndex = 0;
                break;
                
            case TOP_APPS:
                modeMenuItemIndex = 1;
                break;
        }
        
        int size = modeMenuModel.size();
        for (int i = 0; i < size; i++) {
            DefaultActionModel actionModel = (DefaultActionModel) modeMenuModel.item(i);
            actionModel.setIcon(res.getDrawable(i == modeMenuItemIndex ? R.drawable.icon_bullet_green : R.drawable.icon_bullet_gray));
        }

        optionsMenu.update();
    }
}
