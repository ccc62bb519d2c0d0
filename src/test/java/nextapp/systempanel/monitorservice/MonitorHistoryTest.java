/*
 * Starts the monitor service the way the app does, then drives its recording by firing its alarm
 * by hand and sending battery and screen broadcasts. It checks what reaches the persistent store
 * and the history screens. Recorder keeps its samples and timings in static fields. Each test
 * therefore resets them by reflection first, and zeroes the last sample times between alarms so
 * every alarm records. Some tests write rows straight into PersistentStore; others run real
 * spinning processes for a few seconds so the recorded CPU time is not zero.
 */
package nextapp.systempanel.monitorservice;

import static nextapp.systempanel.Screens.click;
import static nextapp.systempanel.Screens.text;
import static nextapp.systempanel.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import nextapp.systempanel.Screens;
import nextapp.systempanel.meter.ColumnPlot;
import nextapp.systempanel.record.MasterRecord;
import nextapp.systempanel.record.PersistentStore;
import nextapp.systempanel.record.ProcessQuery;
import nextapp.systempanel.record.ProcessRecord;
import nextapp.systempanel.record.ProcessType;
import nextapp.systempanel.record.Recorder;
import nextapp.systempanel.record.StateTimeRecorder;
import nextapp.systempanel.ui.HistoricalMetrics;
import nextapp.systempanel.ui.HistoricalPlot;
import nextapp.systempanel.ui.HistoricalSystemProcessesActivity;
import nextapp.systempanel.ui.MetricsActivity;
import nextapp.systempanel.ui.ProcessDetailsActivity;

/**
 * The monitor service and its recording, started directly behind the edition check, and the
 * history views over what it recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorHistoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the alarm manager: read to check the service's repeating alarm, and used to fire
     * it.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    /**
     * Real processes that spin the CPU during record(), held here so tearDown can kill them.
     */
    private Process busy;
    private Process busyLinux;

    /**
     * Recorder state is static, so without this reset a test would see samples and timings left
     * over from earlier tests.
     */
    @Before
    public void freshRecorder() {
        // A new app process starts with an empty recorder whose last samples are long past.
        for (String field : new String[] {"previousMasterRecord", "previousProcessRecordMap"}) {
            ReflectionHelpers.setStaticField(Recorder.class, field, null);
        }
        ReflectionHelpers.setStaticField(Recorder.class, "localMasterRecords", new ArrayList<>());
        ReflectionHelpers.setStaticField(Recorder.class, "localProcessRecordMaps", new ArrayList<>());
        // Starting with the screen on is what makes the first test's service choose the
        // five-minute alarm.
        ReflectionHelpers.setStaticField(Recorder.class, "screenOn", true);
        for (String field : new String[] {"screenUseRecorder", "batteryChargeRecorder", "batteryChargingRecorder"}) {
            ReflectionHelpers.setStaticField(Recorder.class, field, new StateTimeRecorder());
        }
        longPast();
    }

    /**
     * Moves the recorder's last sample times back past its minimum intervals.
     */
    private static void longPast() {
        // Zero is the epoch, so the gap to the current time exceeds any minimum interval and the
        // next alarm takes a sample instead of skipping it.
        ReflectionHelpers.setStaticField(Recorder.class, "previousMasterUpdateTime", 0L);
        ReflectionHelpers.setStaticField(Recorder.class, "previousProcessUpdateTime", 0L);
    }

    @After
    public void tearDown() {
        // record() starts both processes together, so a set busy means both need killing.
        if (busy != null) {
            busy.destroyForcibly();
            busyLinux.destroyForcibly();
        }
    }

    private void battery(int level, boolean plugged) {
        // Sent sticky, as the platform sends battery state, so receivers registered later still
        // read it. Scale 100 makes the level a percentage: battery(57, true) is 57% on AC power.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        // Idling delivers the broadcast to receivers before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the service as the app does once its edition check passes.
     */
    private ServiceController<MonitorService> startService() {
        // The app's own start call only records the intent. The test takes that intent and runs
        // onCreate alone, which must by itself schedule the alarm and post the notification.
        MonitorService.startService(context);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(MonitorService.class, intent).create();
    }

    private void fireAlarm() throws Exception {
        // Sends the alarm's PendingIntent directly instead of waiting for it to go off, then idles
        // so the broadcast is handled.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the service over three alarms, three seconds apart, while a busy app uses the CPU
     * throughout and a busy Linux task for the first half.
     */
    private void record() throws Exception {
        busy = Screens.startPackageProcess("com.example.busy", "Busy App", "sh -c 'while :; do :; done'");
        // exec -a gives the Linux task the name busy-linux-task, which is what the system process
        // list later shows.
        busyLinux = new ProcessBuilder("bash", "-c", "exec -a busy-linux-task sh -c 'while :; do :; done'").start();
        ServiceController<MonitorService> service = startService();
        battery(57, true);
        fireAlarm();
        // Three seconds of spinning gives the next sample CPU time to record.
        Thread.sleep(3000);
        longPast();
        fireAlarm();
        // waitFor makes sure the Linux task is gone before the second gap, so it only shows up in
        // the first interval.
        busyLinux.destroyForcibly().waitFor();
        Thread.sleep(3000);
        longPast();
        // The charge rises one point while charging, so the last sample records a change.
        battery(58, true);
        fireAlarm();
        // Destroying the service writes its samples to the persistent store, which the history
        // views read.
        service.destroy();
    }

    @Test
    public void serviceSchedulesNotifiesAndRecordsUntilDestroyed() throws Exception {
        // A battery change does not mark the screen off, so the screen-on period is chosen.
        battery(50, false);
        ServiceController<MonitorService> service = startService();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats every five minutes and carries the monitor's update action.
        assertEquals(5 * 60 * 1000, alarm.interval);
        assertEquals("nextapp.systempanel.action.MONITOR_UPDATE", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals("System monitoring is active.",
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());
        assertTrue(MonitorService.isActive());

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen-off broadcast reaches Recorder, and one alarm then adds exactly one sample.
        assertFalse(Recorder.isScreenOn());
        fireAlarm();
        assertEquals(1, Recorder.size());

        service.destroy();
        // Destroying the service empties the in-memory samples, cancels the alarm, and leaves the
        // one sample in the store.
        assertEquals(0, Recorder.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(MonitorService.isActive());
        // Querying up to one second past now includes the row that was just written.
        List<MasterRecord> rows = new PersistentStore(context).getMasterRecords(0, System.currentTimeMillis() + 1000);
        assertEquals(1, rows.size());

        // With the screen off at start, the longer period is chosen.
        startService();
        assertEquals(15 * 60 * 1000, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void bootKeepsTheServiceStoppedInThisEdition() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("serviceEnabled", true)
                .putBoolean("serviceStartAtBoot", true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Both boot preferences are on, yet the boot broadcast starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private MetricsActivity history() {
        MetricsActivity metrics = Robolectric.buildActivity(MetricsActivity.class).setup().get();
        // The historical control replaces the activity's active one, so the history views are
        // shown.
        metrics.setActiveControl(new HistoricalMetrics(metrics));
        return metrics;
    }

    private static float highest(ColumnPlot plot) {
        // Because it starts at negative infinity, an empty plot returns negative infinity and
        // fails the comparisons that follow.
        float highest = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < plot.getData().size(); i++) {
            highest = Math.max(highest, plot.getData().getValue(i));
        }
        return highest;
    }

    @Test
    public void historyPlotsRecordedRowsOverTheChosenInterval() throws Exception {
        // An hour of five-minute rows: charging from 50% to 61%, the screen on, the CPU at 30%.
        PersistentStore store = new PersistentStore(context);
        long now = System.currentTimeMillis();
        // i runs from 12 down to 1, giving rows from an hour ago up to now. i=12 spans now−60 to
        // now−55 minutes with charge 500; i=1 covers the last five minutes with charge 610.
        for (int i = 12; i > 0; i--) {
            MasterRecord row = new MasterRecord(now - i * 300000L, now - (i - 1) * 300000L);
            row.setBatteryCharge(500 + (12 - i) * 10);
            row.setBatteryCharging(1000);
            row.setScreenUsage(1000);
            row.setCpuUsage(300);
            store.writeMasterRecord(row);
        }
        MetricsActivity metrics = history();
        View screen = metrics.getWindow().getDecorView();
        // The interval button shows its current value. Choosing 2 hours from its popup is saved in
        // Settings.
        click(screen, "24 hours");
        click(Screens.popup(), "2 hours");
        assertEquals(2, new nextapp.systempanel.Settings(context).getHistoryInterval());
        List<ColumnPlot> plots = Screens.all(screen, ColumnPlot.class);
        // The plots fill in asynchronously; each counts as loaded once it has 100 columns.
        waitFor("the plots", () -> plots.stream().allMatch(plot -> plot.getData().size() == 100));
        // Charging, charge, charge rate, device usage and CPU, top to bottom.
        assertEquals(1f, highest(plots.get(0)), 0f);
        // The rows' highest charge is 610, which is within 15 of 600.
        assertEquals(600f, highest(plots.get(1)), 15f);
        // Each row rises 10 over five minutes, which is 1% when 500 is 50%. That makes 12% per
        // hour.
        assertEquals(12f, highest(plots.get(2)), 0.5f);
        // A screen usage of 1000 plots as 1.
        assertEquals(1f, highest(plots.get(3)), 0.02f);
        // A CPU value of 300 plots as log10(300)/3, about 0.83, so the CPU plot is logarithmic
        // with 1000 at 1.
        assertEquals(Math.log10(300) / 3, highest(plots.get(4)), 0.02f);

        // The interval is remembered for the next visit.
        metrics.finish();
        // A new activity reads the saved interval back and shows it.
        assertTrue(text(history().getWindow().getDecorView()).contains("2 hours"));
    }

    @Test
    public void topAppsListRecordedCpuTimeAndOpenDetails() throws Exception {
        record();
        MetricsActivity metrics = history();
        View screen = metrics.getWindow().getDecorView();
        click(screen, "Plots");
        click(Screens.popup(), "Top apps");
        waitFor("the top apps", () -> text(screen).contains("Busy App"));
        String shown = text(screen);
        // The row shows the name, then the CPU time as seconds such as 6s or as two numbers joined
        // by a colon, then a percentage.
        assertTrue(shown, shown.matches("(?s).*Busy App\n(\\d+s|\\d+:\\d+)\n[0-9.]+%.*"));

        click(screen, "Busy App");
        Intent details = shadowOf(metrics).getNextStartedActivity();
        assertEquals(ProcessDetailsActivity.class.getName(), details.getComponent().getClassName());

        click(screen, "System processes");
        Intent system = shadowOf(metrics).getNextStartedActivity();
        // The system list opens with the history's interval, which is still 24 here because this
        // test never changed it.
        assertEquals(24, system.getIntExtra("interval", 0));
        HistoricalSystemProcessesActivity processes = Robolectric.buildActivity(HistoricalSystemProcessesActivity.class, system).setup().get();
        View rows = processes.getWindow().getDecorView();
        assertTrue(text(rows).contains("System processes by CPU time used in the last 24 hours"));
        // The Linux task from record() is listed under its exec name, and tapping it opens its own
        // details.
        click(rows, "busy-linux-task");
        assertEquals(ProcessDetailsActivity.class.getName(),
                shadowOf(processes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void topAppsKeepEqualTimesAndCountOsTasksPastTheFiftiethApp() throws Exception {
        // 52 apps, the second and third with equal CPU time, and an OS task below them all.
        Map<Integer, ProcessRecord> rows = new HashMap<>();
        long now = System.currentTimeMillis();
        // Keys 0 to 51 are apps with CPU time 200−i, except app02, which is set to 199 to tie with
        // app01. Key 52 is an OS task with 7, below every app.
        for (int i = 0; i <= 52; i++) {
            ProcessRecord row = new ProcessRecord();
            row.setStartTime(now - 600000);
            row.setEndTime(now - 60000);
            row.setProcessName(i == 52 ? "os-task" : String.format("com.example.app%02d", i));
            row.setType(i == 52 ? ProcessType.OS_PROCESS : ProcessType.VM_PROCESS);
            row.setCpuTime(i == 52 ? 7 : i == 2 ? 199 : 200 - i);
            rows.put(i, row);
        }
        new PersistentStore(context).writeProcessRecords(rows);
        View screen = history().getWindow().getDecorView();
        click(screen, "Plots");
        click(Screens.popup(), "Top apps");
        waitFor("the top apps", () -> text(screen).contains("com.example.app00"));
        String shown = text(screen);
        // Fifty apps are listed, app00 through app49 (151), so app50 (150) is left out. The tie at
        // 199 keeps both app01 and app02.
        assertTrue(shown, shown.contains("com.example.app01") && shown.contains("com.example.app02")
                && shown.contains("com.example.app49") && !shown.contains("com.example.app50"));
        // The OS task's 7 appears in the System processes row as 7s.
        assertTrue(shown, shown.contains("System processes\n7s"));
    }

    @Test
    public void processHistoryQueriesItsCpuAndComparesWithTheSystem() throws Exception {
        record();
        // Sums the busy app's recorded CPU time over the last two hours. Six seconds of spinning
        // must have left at least 2.
        ProcessQuery query = ProcessQuery.previousHours(context, "com.example.busy", 2, 400, true);
        float cpu = 0;
        for (int i = 0; i < query.size(); i++) {
            cpu += query.get(i).getCpuTime();
        }
        assertTrue(cpu >= 2);
        HistoricalPlot compare = new HistoricalPlot(context, true);
        compare.setInterval(2);
        List<ColumnPlot> plots = Screens.all(compare, ColumnPlot.class);
        waitFor("the comparison plots", () -> plots.stream().allMatch(plot -> plot.getData().size() == 100));
        // The fifth plot, CPU in the order the history screen uses, must show some recorded use.
        assertTrue(highest(plots.get(4)) > 0);
    }
}
