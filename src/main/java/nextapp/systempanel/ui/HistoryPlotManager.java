/*
 * Works out where the labelled vertical time guides go on history column plots and shows them on
 * every registered plot and legend. It also provides a menu for choosing the history interval.
 * update turns the end of the visible range into round clock boundaries in the default time zone.
 * It picks guide times from those boundaries according to the interval, then converts each time to
 * a 0–1 fraction of the range. TimeMenuModel stores the chosen interval in Settings, marks the
 * selected entry, and hands the choice to the abstract intervalSelected.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.util.StringUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.meter.ColumnPlot;
import nextapp.systempanel.meter.ColumnPlotHorizontalLabel;

public class HistoryPlotManager {

    private static final long MS_DAY = 1000L * 60L * 60 * 24;
    private static final long MS_HOUR = 1000L * 60L * 60;
    private static final long MS_MINUTE = 1000L * 60L;
    private static final long MS_SECOND = 1000L;
    
    /**
     * Only the five preset intervals have text resources; any other value falls back to its hour
     * count plus "h", for example 12 gives "12h".
     */
    public static String getIntervalText(Resources res, int intervalHours) {
        switch(intervalHours) {
        case 2:
            return res.getString(R.string.metrics_history_time_2);
        case 8:
            return res.getString(R.string.metrics_history_time_8);
        case 24:
            return res.getString(R.string.metrics_history_time_24);
        case 72:
            return res.getString(R.string.metrics_history_time_72);
        case 168:
            return res.getString(R.string.metrics_history_time_168);
        default:
            return intervalHours + "h";
        }
    }

    /**
     * Gives the guide's position as a fraction of the range. With start 0, end 1000 and guide 250,
     * the result is 0.25; a guide earlier than startTime gives a negative value.
     */
    private static float getLocation(long startTime, long endTime, long guideTime) {
        return (float) (guideTime - startTime) / (endTime - startTime);
    }

    private Context context;
    private List<ColumnPlot> plots = new ArrayList<ColumnPlot>();
    private List<ColumnPlotHorizontalLabel> legends = new ArrayList<ColumnPlotHorizontalLabel>();

    public HistoryPlotManager(Context context) {
        this.context = context;
    }
    
    public void addLegend(ColumnPlotHorizontalLabel legend) {
        legends.add(legend);
    }
    
    public void addPlot(ColumnPlot plot) {
        plots.add(plot);
    }
    
    /**
     * The guide times are fixed counts back from endTime's rounded boundaries, so only some of
     * them may fall between startTime and endTime. Intervals other than the five presets add no
     * guides but still clear the existing ones.
     */
    public void update(int intervalHours, long startTime, long endTime) {
        long guideTime;
        
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(endTime);
        c.setTimeZone(TimeZone.getDefault());
        
        // These fields come from the calendar's default time zone, so the guides fall on local
        // clock hours.
        int endTimeHour = c.get(Calendar.HOUR_OF_DAY);
        int endTimeMinute = c.get(Calendar.MINUTE);
        int endTimeSecond = c.get(Calendar.SECOND);
        
        // These bases round endTime down by removing minutes and seconds. For 14:47:12 the hour
        // base is 14:00 and the half-hour base is 14:30. The 2-hour base is 14:00, the 4-hour base
        // is 12:00 and the day base is midnight.
        long endTimeHourBase = endTime - (endTimeMinute * MS_MINUTE) - (endTimeSecond * MS_SECOND);
        long endTimeHalfHourBase = endTime - (endTimeMinute % 30 * MS_MINUTE) - (endTimeSecond * MS_SECOND);

        long endTime2HourBase = endTimeHourBase - (endTimeHour % 2 * MS_HOUR);
        long endTime4HourBase = endTimeHourBase - (endTimeHour % 4 * MS_HOUR);
        long endTimeDayBase = endTimeHourBase - (endTimeHour * MS_HOUR);
        
        // The guides are keyed by position, so two guides at the same fraction keep only the last
        // label put. HashMap iteration gives them back in no fixed order.
        Map<Float, CharSequence> guides = new HashMap<Float, CharSequence>();
        
        switch (intervalHours) {
        // Four guides 30 minutes apart, walking back from the half-hour base: for 14:47 they fall
        // at 14:30, 14:00, 13:30 and 13:00.
        case 2:
            guideTime = endTimeHalfHourBase;
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeHM(context, guideTime));
            guideTime = endTimeHalfHourBase - (MS_MINUTE * 30);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeHM(context, guideTime));
            guideTime = endTimeHalfHourBase - (MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeHM(context, guideTime));
            guideTime = endTimeHalfHourBase - (MS_HOUR + MS_MINUTE * 30);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeHM(context, guideTime));
            break;
        // Even hours going back: for 14:47 they fall at 14:00, 12:00, 10:00 and 8:00.
        case 8:
            guideTime = endTime2HourBase;
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeH(context, guideTime));
            guideTime = endTime2HourBase - (2 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeH(context, guideTime));
            guideTime = endTime2HourBase - (4 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeH(context, guideTime));
            guideTime = endTime2HourBase - (6 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeH(context, guideTime));
            break;
        // Six guides 4 hours apart: for 14:47 they fall at 12:00, 8:00, 4:00, 0:00 and the
        // previous day's 20:00 and 16:00.
        case 24:
            guideTime = endTime4HourBase;
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeH(context, guideTime));
            guideTime = endTime4HourBase - (4 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeH(context, guideTime));
            guideTime = endTime4HourBase - (8 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeH(context, guideTime));
            guideTime = endTime4HourBase - (12 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeH(context, guideTime));
            guideTime = endTime4HourBase - (16 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeH(context, guideTime));
            guideTime = endTime4HourBase - (20 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatTimeH(context, guideTime));
            break;
        // Midnights get a date-hour label. The noon guides between them pass a null label, so they
        // mark a position without text of their own.
        case 72:
            guideTime = endTimeDayBase + (12 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), null);
            guideTime = endTimeDayBase;
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatDateTimeDH(context, guideTime));
            guideTime = endTimeDayBase - (12 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), null);
            guideTime = endTimeDayBase - (1 * MS_DAY);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatDateTimeDH(context, guideTime));
            guideTime = endTimeDayBase - (1 * MS_DAY) - (12 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), null);
            guideTime = endTimeDayBase - (2 * MS_DAY);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatDateTimeDH(context, guideTime));
            guideTime = endTimeDayBase - (2 * MS_DAY) - (12 * MS_HOUR);
            guides.put(getLocation(startTime, endTime, guideTime), null);
            break;
        // One guide at each of the last seven midnights, labelled by date.
        case 168:
            guideTime = endTimeDayBase;
            guides.put(getLocation(startTime, endTime, guideTime), "0");
            guideTime = endTimeDayBase;
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatDateD(context, guideTime));
            guideTime = endTimeDayBase - (1 * MS_DAY);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatDateD(context, guideTime));
            guideTime = endTimeDayBase - (2 * MS_DAY);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatDateD(context, guideTime));
            guideTime = endTimeDayBase - (3 * MS_DAY);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatDateD(context, guideTime));
            guideTime = endTimeDayBase - (4 * MS_DAY);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatDateD(context, guideTime));
            guideTime = endTimeDayBase - (5 * MS_DAY);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatDateD(context, guideTime));
            guideTime = endTimeDayBase - (6 * MS_DAY);
            guides.put(getLocation(startTime, endTime, guideTime), StringUtil.formatDateD(context, guideTime));
            break;
        }

        // All old guides are cleared before any new ones are added, so guides from an earlier
        // interval never stay on screen.
        for (ColumnPlotHorizontalLabel legend : legends) {
            legend.clearVerticalGuides();
        }
        for (ColumnPlot plot : plots) {
            plot.clearVerticalGuides();
        }
        for (float location : guides.keySet()) {
            for (ColumnPlot plot : plots) {
                plot.addVerticalGuide(location);
            }
            for (ColumnPlotHorizontalLabel legend : legends) {
                legend.addVerticalGuide(location, guides.get(location));
            }
        }
    }
    
    /**
     * The entries are added in the order 2, 8, 24, 72, 168 hours, and updateSelection's index
     * values 0 to 4 depend on that order.
     */
    public static abstract class TimeMenuModel extends DefaultMenuModel {

        private Context context;
        private Settings settings;
        
        public TimeMenuModel(Context context) {
            this.context = context;
            this.settings = new Settings(context);
            Resources res = context.getResources();
            setIcon(res.getDrawable(R.drawable.icon_dropdown));
            addItem(new DefaultActionModel(getIntervalText(res, 2), res.getDrawable(R.drawable.icon_bullet_gray), 
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            doIntervalSelected(2);
                        }
                    }));
            addItem(new DefaultActionModel(getIntervalText(res, 8), res.getDrawable(R.drawable.icon_bullet_gray), 
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            doIntervalSelected(8);
                        }
                    }));
            addItem(new DefaultActionModel(getIntervalText(res, 24), res.getDrawable(R.drawable.icon_bullet_gray), 
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            doIntervalSelected(24);
                        }
                    }));
            addItem(new DefaultActionModel(getIntervalText(res, 72), res.getDrawable(R.drawable.icon_bullet_gray), 
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            doIntervalSelected(72);
                        }
                    }));
            addItem(new DefaultActionModel(getIntervalText(res, 168), res.getDrawable(R.drawable.icon_bullet_gray), 
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            doIntervalSelected(168);
                        }
                    }));
            
            updateSelection();
        }
        
        /**
         * The setting has to be written first, because updateSelection reads the interval back
         * from Settings, not from the argument.
         */
        private void doIntervalSelected(int interval) {
            settings.setHistoryInterval(interval);
            updateSelection();
            intervalSelected(interval);
        }
        
        public abstract void intervalSelected(int intervalHours);
        
        /**
         * Sets the title and makes the selected entry's bullet green and the rest gray. A stored
         * interval outside the five presets leaves index at -1, so every bullet is gray and the
         * title shows the "h" form.
         */
        private void updateSelection() {
            Resources res = context.getResources();
            int interval = settings.getHistoryInterval();
            setTitle(getIntervalText(res, interval));
            
            int index = -1;
            switch(interval) {
            case 2:
                index = 0;
                break;
            case 8:
                index = 1;
                break;
            case 24:
                index = 2;
                break;
            case 72:
                index = 3;
                break;
            case 168:
                index = 4;
                break;
            }
            int count = size();
            for (int i = 0; i < count; i++) {
                DefaultActionModel m = (DefaultActionModel) item(i);
                m.setIcon(res.getDrawable(i == index ? R.drawable.icon_bullet_green : R.drawable.icon_bullet_gray));
            }
        }
    }
}
