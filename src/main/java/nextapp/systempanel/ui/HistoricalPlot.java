/*
 * Builds a scrollable vertical stack of five column plots: charging state, battery charge, charge
 * rate, device usage and CPU activity. Time-axis legends sit at the top, between the battery group
 * and the activity group, and at the bottom, and every plot and legend is registered with one
 * HistoryPlotManager. A call to setInterval marks every plot as loading and starts a QueryThread,
 * which loads a MasterQuery off the UI thread and posts back through uiHandler. The posted step
 * hands each plot an adapter that maps query columns into that plot's value range. Starting a
 * query and applying a result both lock this view, so a result from a superseded thread is
 * dropped.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import nextapp.af.util.LayoutUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.meter.ColumnPlot;
import nextapp.systempanel.meter.ColumnPlotHorizontalLabel;
import nextapp.systempanel.record.MasterQuery;

/**
 * Acts as the HistoricalMetrics history view, so the interval chosen there arrives through
 * setInterval.
 */
public class HistoricalPlot extends FrameLayout implements HistoricalMetrics.HistoryView {

    private ColumnPlot cpuPlot;
    private ColumnPlot deviceUsagePlot;
    private ColumnPlot chargePlot;
    private ColumnPlot dChargePlot;
    private ColumnPlot chargingStatePlot;
    private final LinearLayout contentLayout;
    private HistoryPlotManager plotManager;

    /**
     * Read twice by QueryThread: once on the background thread for the query, and again in the
     * posted step for the legend update.
     */
    private int displayedHours = 24;

    /**
     * Holds the most recently started query; any earlier one is only flagged as canceled, and its
     * thread still runs to completion.
     */
    private QueryThread queryThread;

    /**
     * Ten scaled pixels, used as the base unit for margins, the charging-state height and the
     * minimum plot height.
     */
    private final int sp10;

    private final boolean plotCpuLogarithmic;

    private final boolean plotUsageLogarithmic;

    private final boolean plotChargeRateLogarithmic;

    /**
     * Bound to the looper of the thread that constructs the view, which is where QueryThread
     * results are applied.
     */
    private final Handler uiHandler = new Handler();

    public HistoricalPlot(Context context, boolean compact) {
        super(context);

        // The logarithmic flags are read once here, and they fix both the guide labels and the
        // value mapping, so a view built earlier keeps its old scales.
        Settings settings = new Settings(context);

        plotCpuLogarithmic = settings.isPlotCpuLogarithmic();
        plotUsageLogarithmic = settings.isPlotUsageLogarithmic();
        plotChargeRateLogarithmic = settings.isPlotChargeRateLogarithmic();

        plotManager = new HistoryPlotManager(context);

        ScrollView scrollView = new ScrollView(context);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        Resources res = getResources();

        sp10 = LayoutUtil.spToPx(context, 10);
        DisplayMetrics dm = LayoutUtil.getDisplayMetrics(context);

        boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Example: with sp10 at 30 px and a portrait height of 1920 px, the height is max(300,
        // 480) = 480; compact halves it to 240, and the compact setting alone gives 320.
        int plotHeight = Math.max((landscape ? 7 : 10) * sp10, dm.heightPixels / 4);
        if (compact) {
            plotHeight /= 2;
        } else if (settings.isPlotCompactEnabled()) {
            plotHeight = (plotHeight * 2) / 3;
        }

        // Add a legend.
        createLegend();

        chargingStatePlot = new ColumnPlot(context);
        chargingStatePlot.setLoadingText(res.getString(R.string.loading));
        // Two text lines tall, since its values are only 0 or 1.
        chargingStatePlot.setHeight(sp10 * 2);
        chargingStatePlot.setLabel(res.getString(R.string.metrics_plot_label_battery_charging));
        LinearLayout.LayoutParams llp = LayoutUtil.linear(true, false);
        llp.topMargin = sp10 / 3;
        chargingStatePlot.setLayoutParams(llp);
        contentLayout.addView(chargingStatePlot);
        plotManager.addPlot(chargingStatePlot);

        chargePlot = new ColumnPlot(context);
        chargePlot.setLoadingText(res.getString(R.string.loading));
        chargePlot.setHeight(plotHeight);
        // Guide offsets count down from the top, so 0 is the 100% line and 0.5 is the 50% line;
        // compact mode keeps only these two.
        chargePlot.addHorizontalGuide(0f, "100%");
        chargePlot.addHorizontalGuide(0.5f, "50%");
        if (!compact) {
            chargePlot.addHorizontalGuide(0.25f, "75%");
            chargePlot.addHorizontalGuide(0.75f);
        }
        chargePlot.setLabel(res.getString(R.string.metrics_plot_label_battery_charge));
        llp = LayoutUtil.linear(true, false);
        llp.topMargin = sp10 / 3;
        chargePlot.setLayoutParams(llp);
        contentLayout.addView(chargePlot);
        plotManager.addPlot(chargePlot);

        dChargePlot = new ColumnPlot(context);
        dChargePlot.setLoadingText(res.getString(R.string.loading));
        dChargePlot.setHeight(plotHeight);
        if (plotChargeRateLogarithmic) {
            // Offsets match getValue's ln(rate*10) against a max of 6.67. For example, 8 %/hr
            // gives ln(80) ≈ 4.38, which is about 0.66 of the range, so it lands at offset 0.3333
            // from the top.
            dChargePlot.addHorizontalGuide(0f, "75%/hr");
            dChargePlot.addHorizontalGuide(0.3333f, "8%/hr");
            dChargePlot.addHorizontalGuide(0.6666f, "1%/hr");
            if (!compact) {
                dChargePlot.addHorizontalGuide(0.1666f, "25%/hr");
                dChargePlot.addHorizontalGuide(0.5f, "3%/hr");
            }
        } else {
            // The linear scale runs from 0 to getMax of 12, so 6 %/hr sits at mid-height.
            dChargePlot.addHorizontalGuide(0f, "12%/hr");
            dChargePlot.addHorizontalGuide(0.5f, "6%/hr");
            if (!compact) {
                dChargePlot.addHorizontalGuide(0.25f, "9%/hr");
                dChargePlot.addHorizontalGuide(0.75f, "3%/hr");
            }
        }
        dChargePlot.setLabel(res.getString(R.string.metrics_plot_label_battery_charge_rate));
        llp = LayoutUtil.linear(true, false);
        llp.topMargin = sp10 / 3;
        dChargePlot.setLayoutParams(llp);
        contentLayout.addView(dChargePlot);
        plotManager.addPlot(dChargePlot);

        // Add a legend.
        createLegend();

        deviceUsagePlot = new ColumnPlot(context);
        deviceUsagePlot.setLoadingText(res.getString(R.string.loading));
        deviceUsagePlot.setHeight(plotHeight);
        if (plotUsageLogarithmic) {
            // Log mapping is log10(reading)/3 over readings up to 1000. Offset 0.3333 from the top
            // is value 0.6667, which is reading 100 of 1000, labeled 10%.
            deviceUsagePlot.addHorizontalGuide(0f, "100%");
            deviceUsagePlot.addHorizontalGuide(0.3333f, "10%");
            deviceUsagePlot.addHorizontalGuide(0.6666f, "1%");
            if (!compact) {
                deviceUsagePlot.addHorizontalGuide(0.1666f, "30%");
                deviceUsagePlot.addHorizontalGuide(0.5f, "3%");
            }
        } else {
            deviceUsagePlot.addHorizontalGuide(0f, "100%");
            deviceUsagePlot.addHorizontalGuide(0.5f, "50%");
            if (!compact) {
                deviceUsagePlot.addHorizontalGuide(0.25f, "75%");
                deviceUsagePlot.addHorizontalGuide(0.75f, "25%");
            }
        }
        deviceUsagePlot.setLabel(res.getString(R.string.metrics_plot_label_device_usage));
        llp = LayoutUtil.linear(true, false);
        llp.topMargin = sp10 / 3;
        deviceUsagePlot.setLayoutParams(llp);
        contentLayout.addView(deviceUsagePlot);
        plotManager.addPlot(deviceUsagePlot);

        cpuPlot = new ColumnPlot(context);
        cpuPlot.setLoadingText(res.getString(R.string.loading));
        cpuPlot.setHeight(plotHeight);
        if (plotCpuLogarithmic) {
            cpuPlot.addHorizontalGuide(0f, "100%");
            cpuPlot.addHorizontalGuide(0.3333f, "10%");
            cpuPlot.addHorizontalGuide(0.6666f, "1%");
            if (!compact) {
                cpuPlot.addHorizontalGuide(0.1666f, "30%");
                cpuPlot.addHorizontalGuide(0.5f, "3%");
            }
        } else {
            cpuPlot.addHorizontalGuide(0f, "100%");
            cpuPlot.addHorizontalGuide(0.5f, "50%");
            if (!compact) {
                cpuPlot.addHorizontalGuide(0.25f, "75%");
                cpuPlot.addHorizontalGuide(0.75f, "25%");
            }
        }
        cpuPlot.setLabel(res.getString(R.string.metrics_plot_label_cpu_activity));
        llp = LayoutUtil.linear(true, false);
        llp.topMargin = sp10 / 3;
        cpuPlot.setLayoutParams(llp);
        contentLayout.addView(cpuPlot);
        plotManager.addPlot(cpuPlot);

        // Add a legend.
        createLegend();
    }

    /**
     * Appends a time-axis label at the current end of the stack and registers it, so
     * plotManager.update later fills it with the queried time range.
     */
    private void createLegend() {
        ColumnPlotHorizontalLabel plotLabel = new ColumnPlotHorizontalLabel(getContext());
        LinearLayout.LayoutParams contentLayoutParams = LayoutUtil.linear(true, false);
        contentLayoutParams.topMargin = sp10 / 3;
        plotLabel.setLayoutParams(contentLayoutParams);
        contentLayout.addView(plotLabel);
        plotManager.addLegend(plotLabel);
    }

    /**
     * Synchronized with the posted result step, so setting the canceled flag and replacing
     * queryThread cannot interleave with a result being applied.
     */
    private synchronized void displayData() {
        cpuPlot.setLoading(true);
        deviceUsagePlot.setLoading(true);
        chargePlot.setLoading(true);
        dChargePlot.setLoading(true);
        chargingStatePlot.setLoading(true);

        if (queryThread != null) {
            // The previous thread keeps querying, but its posted step sees this flag under the
            // lock and leaves the plots untouched.
            queryThread.canceled = true;
        }
        queryThread = new QueryThread();
        queryThread.start();
    }

    /**
     * Loads data when called, which is the only place displayData is called in this class; until
     * then the plots stay empty. Calling it again restarts loading even if the hours are
     * unchanged.
     */
    @Override
    public void setInterval(int hours) {
        displayedHours = hours;

        displayData();
    }

    /**
     * Maps each column's screen usage, which the linear branch treats as 0 to 1000, onto the 0 to
     * 1 range from BasePlotData.
     */
    private class ScreenUsagePlotData extends BasePlotData {

        public ScreenUsagePlotData(MasterQuery query) {
            super(query);
        }

        @Override
        public float getValue(int column) {
            if (plotUsageLogarithmic) {
                // Example: a reading of 100 gives log10(100)/3 ≈ 0.667. A reading of 0 gives
                // negative infinity, below getMin.
                return (float) Math.log10(query.get(column).getScreenUsage()) / 3f;
            } else {
                return (float) query.get(column).getScreenUsage() / 1000f;
            }
        }

        @Override
        public int getColor(int column, float value, float top) {
            // The shade depends only on the column's top position, not on the column index.
            return ColumnPlot.blendColor(0xFF2F4F7F, 0xFFAFAFFF, top);
        }
    }

    private class BatteryChargingPlotData extends BasePlotData {

        public BatteryChargingPlotData(MasterQuery query) {
            super(query);
        }

        @Override
        public float getValue(int column) {
            // Readings strictly above 500 count as charging and plot full height; 500 or less
            // plots as zero.
            return query.get(column).getBatteryCharging() > 500 ? 1f : 0f;
        }

        @Override
        public int getColor(int column, float value, float top) {
            return 0xFF00CF00;
        }

        @Override
        public float getMax() {
            return 1f;
        }
    }

    private class BatteryChargePlotData extends BasePlotData {

        public BatteryChargePlotData(MasterQuery query) {
            super(query);
        }

        @Override
        public float getValue(int column) {
            return query.get(column).getBatteryCharge();
        }

        @Override
        public int getColor(int column, float value, float top) {
            // The gradient is split at the halfway height: below it one pair of colors is blended,
            // and above it another pair that shares the midpoint color, so shading stays
            // continuous.
            if (top < 0.5) {
                return ColumnPlot.blendColor(0xFF7F7F4F, 0xFF7F2F3F, top * 2);
            } else {
                return ColumnPlot.blendColor(0xFF2F7F4F, 0xFF7F7F4F, (top - 0.5f) * 2);
            }
        }

        @Override
        public float getMax() {
            // Raw charge readings are plotted unscaled against a max of 1000, so a reading of 500
            // reaches the 50% guide.
            return 1000f;
        }
    }

    private class CpuUsagePlotData extends BasePlotData {

        public CpuUsagePlotData(MasterQuery query) {
            super(query);
        }

        @Override
        public float getValue(int column) {
            // Same mapping as screen usage: log10(reading)/3 or reading/1000, so 1000 fills the
            // plot.
            float result = query.get(column).getCpuUsage();

            if (plotCpuLogarithmic) {
                return (float) Math.log10(result) / 3f;
            } else {
                return result / 1000f;
            }
        }

    }

    private class BatteryChargeDeltaPlotData extends BasePlotData {

        public BatteryChargeDeltaPlotData(MasterQuery query) {
            super(query);
        }

        @Override
        public float getValue(int column) {
            // Only the magnitude sets the height; the sign is read again in getColor to choose the
            // color.
            float result = Math.abs(query.get(column).getBatteryChargeRate());
            if (plotChargeRateLogarithmic) {
                // Natural log of the rate times 10. Rates below 0.1 give negative values, and a
                // zero rate gives negative infinity.
                return (float) Math.log(result * 10);
            } else {
                return result;
            }
        }

        @Override
        public int getColor(int column, float value, float top) {
            // A positive rate gets one fixed color. Otherwise the shade follows the height, using
            // the same pair of gradients as BatteryChargePlotData but with the halves swapped.
            if (query.get(column).getBatteryChargeRate() > 0) {
                return 0x17FFFFFF;
            } else {
                if (top > 0.5) {
                    return ColumnPlot.blendColor(0xFF7F2F3F, 0xFF7F7F4F, (top - 0.5f) * 2);
                } else {
                    return ColumnPlot.blendColor(0xFF7F7F4F, 0xFF2F7F4F, top * 2);
                }
            }
        }

        @Override
        public float getMin() {
            return 0f;
        }

        @Override
        public float getMax() {
            // These maxima match the top guides: ln(75*10) ≈ 6.62 is close to 6.67 on the log
            // scale, and 12 is the linear scale's top.
            return plotChargeRateLogarithmic ? 6.666666f : 12f;
        }
    }

    /**
     * Shared adapter over one MasterQuery: column count comes from the query, and subclasses
     * override only the value, color and, where needed, max.
     */
    private abstract class BasePlotData extends ColumnPlot.AbstractData {
        protected MasterQuery query;

        public BasePlotData(MasterQuery query) {
            this.query = query;
        }

        @Override
        public int size() {
            return query.size();
        }

        @Override
        public float getMin() {
            return 0f;
        }

        @Override
        public float getMax() {
            return 1f;
        }

        @Override
        public float getOrigin() {
            return 0f;
        }
    }

    private class QueryThread extends Thread {

        private boolean canceled = false;

        @Override
        public void run() {
            // Runs on this thread so the record query does not block the UI; the result is applied
            // only through uiHandler.
            final MasterQuery query = MasterQuery.previousHours(
                    getContext(), displayedHours, 100, true);

            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Locks the view like displayData, so the canceled check and the plot updates
                    // form one step against a newer request.
                    synchronized (HistoricalPlot.this) {
                        if (canceled) {
                            return;
                        }

                        cpuPlot.setLoading(false);
                        deviceUsagePlot.setLoading(false);
                        chargePlot.setLoading(false);
                        dChargePlot.setLoading(false);
                        chargingStatePlot.setLoading(false);

                        // Legends get the interval and the actual time bounds of the query before
                        // each plot gets its new adapter.
                        plotManager.update(displayedHours, query.getTimeStart(), query.getTimeEnd());

                        cpuPlot.setData(new CpuUsagePlotData(query));
                        deviceUsagePlot.setData(new ScreenUsagePlotData(query));
                        chargePlot.setData(new BatteryChargePlotData(query));
                        dChargePlot.setData(new BatteryChargeDeltaPlotData(query));
                        chargingStatePlot.setData(new BatteryChargingPlotData(query));
                    }
                }
            });
        }
    }
}
