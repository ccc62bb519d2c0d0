/*
 * Hosts a screen that switches between a live metrics view and a historical metrics view, chosen
 * through a two-item control menu. Each view implements MetricsControl and is placed in a single
 * FrameLayout; setActiveControl passivates the old view, swaps it out and activates the new one,
 * and onPause/onResume forward the same calls to whichever view is current. The history choice
 * survives recreation through the saved instance state, but only when the full version is enabled.
 */
package nextapp.systempanel.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.util.LayoutUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;

public class MetricsActivity  extends Activity {
    
    /**
     * Lifecycle contract for the views shown in the content area: activate when the view becomes
     * visible or the activity resumes, passivate when it is replaced or the activity pauses.
     */
    interface MetricsControl {
        void activate();
        void passivate();
    }

    /**
     * Holds exactly one metrics view at a time; setActiveControl clears it before adding the next.
     */
    private FrameLayout contentContainer;
    private ControlMenu optionsMenu;
    private DefaultActionModel liveAction;
    private DefaultActionModel historyAction;

    
    /**
     * Rebuilds a fresh HistoricalMetrics on every call rather than reusing one, and moves the menu
     * highlight to the history item before swapping the view in.
     */
    private void displayHistory() {
        displayHistory = true;
        HistoricalMetrics hm = new HistoricalMetrics(this);
        optionsMenu.clearItemSelected();
        optionsMenu.setItemSelected(historyAction, true);
        optionsMenu.update();
        setActiveControl(hm);
    }
    
    /**
     * Mirror of displayHistory(): clears the flag, highlights the live item and installs a new
     * LiveMetrics view.
     */
    private void displayLive() {
        displayHistory = false;
        optionsMenu.clearItemSelected();
        optionsMenu.setItemSelected(liveAction, true);
        optionsMenu.update();
        setActiveControl(new LiveMetrics(this));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Settings settings = new Settings(this);
        boolean fullVersion = SystemPanel.isFullVersionEnabled(settings);
        // The saved choice is ignored without the full version, so a restored activity falls back
        // to the live view even if history had been saved.
        if (savedInstanceState != null && fullVersion) {
            displayHistory = savedInstanceState.getBoolean("displayHistory", false);
        }
        
        // Roughly 10sp in pixels; half of it becomes the left margin of the content in landscape.
        int p10 = LayoutUtil.spToPx(this, 10);
        
        Resources res = getResources();
        boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        DefaultMenuModel optionsModel = new DefaultMenuModel();
        liveAction = new DefaultActionModel(res.getString(R.string.monitor_category_live), res.getDrawable(R.drawable.icon_gear), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayLive();
            }
        });
        optionsModel.addItem(liveAction);
        historyAction = new DefaultActionModel(res.getString(R.string.monitor_category_history), res.getDrawable(R.drawable.icon_clock), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayHistory();
            }
        });
        // The history item stays in the menu but cannot be clicked without the full version.
        if (!fullVersion) {
            historyAction.setEnabled(false);
        }
        optionsModel.addItem(historyAction);
        
        optionsMenu = UIUtil.newControlMenu(this);
        optionsMenu.setCompact(true);

        // One column when the menu sits beside the content in landscape, two columns when it sits
        // beneath it in portrait.
        optionsMenu.setColumnCount(landscape ? 1 : 2);
        optionsMenu.setModel(optionsModel);
        
        LinearLayout layout = new LinearLayout(this);
        
        contentContainer = new FrameLayout(this);
        // Landscape puts the menu on the left and the content to its right; portrait puts the
        // content on top and the menu below. In both cases the content gets weight 1 so it takes
        // the remaining space.
        if (landscape) {
            LinearLayout.LayoutParams contentLayoutParams = LayoutUtil.linear(true, true, 1);
            contentLayoutParams.leftMargin = p10 / 2;
            contentContainer.setLayoutParams(contentLayoutParams);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(optionsMenu);
            layout.addView(contentContainer);
        } else {
            contentContainer.setLayoutParams(LayoutUtil.linear(true, true, 1));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(contentContainer);
            layout.addView(optionsMenu);
        }
        
        // Both fields optionsMenu and contentContainer must already exist here, because
        // displayHistory() and displayLive() update the menu and fill the container.
        if (fullVersion && displayHistory) {
            displayHistory();
        } else {
            displayLive();
        }
        
        // The layout is attached only after the first view has been installed, so the screen
        // appears with its content already chosen.
        setContentView(layout);
    }
    
    /**
     * The view currently in contentContainer; null only before onCreate has picked the first view.
     */
    private MetricsControl activeControl;
    /**
     * True while the history view is shown; written by displayHistory()/displayLive() and saved in
     * onSaveInstanceState.
     */
    private boolean displayHistory;
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Lets the current view stop its updates while the activity is not in the foreground.
        if (activeControl != null) {
            activeControl.passivate();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        if (activeControl != null) {
            activeControl.activate();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle toSave){
        super.onSaveInstanceState(toSave);
        // Saved whether or not the full version is on; onCreate decides whether to honour it.
        toSave.putBoolean("displayHistory", displayHistory);
    }

    /**
     * Order matters: the old control is passivated before its view is removed, and the new one is
     * activated only after it has been added. The argument is cast to View, so every
     * MetricsControl passed here must also be a View.
     */
    public void setActiveControl(MetricsControl activeControl) {
        MetricsControl previousControl = this.activeControl;
        this.activeControl = activeControl;
        
        if (previousControl != null) {
            previousControl.passivate();
        }
        contentContainer.removeAllViews();
        contentContainer.addView((View) activeControl);
        if (activeControl != null) {
            activeControl.activate();
        }
    }
  
}
