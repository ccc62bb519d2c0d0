/*
 * Drives the home activity under Robolectric against real host processes started for each test,
 * and checks the process list and its refresh, the CPU meters, End all with its mode dialog and
 * its long press, the row menu, the notice shown when no package process is listed, root mode and
 * the details screen. A shadow of ActivityManager records each package passed to
 * killBackgroundProcesses in a static list, which the tests read in call order. Processes started
 * through start are collected so tearDown can destroy them after each test, and tearDown also
 * pauses Home and clears the recorded list. launchHome stores welcomeMessageVersion before
 * building Home, so the first-start welcome dialog does not open over the list.
 */
package nextapp.systempanel.ui;

import static nextapp.systempanel.Screens.click;
import static nextapp.systempanel.Screens.find;
import static nextapp.systempanel.Screens.startPackageProcess;
import static nextapp.systempanel.Screens.text;
import static nextapp.systempanel.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import nextapp.systempanel.Screens;
import nextapp.systempanel.data.Exclusions;
import nextapp.systempanel.device.ProcessMonitor;
import nextapp.systempanel.meter.VLineMeter;

/**
 * The home screen's process list, End all, and the row actions, on this machine's real /proc.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTest.RecordingActivityManager.class)
public class HomeTest {

    /**
     * Records every package the app asks the platform to end.
     */
    @Implements(ActivityManager.class)
    public static class RecordingActivityManager extends ShadowActivityManager {
        /**
         * Static because Robolectric makes the shadow instances itself, so the test cannot reach
         * one directly; it lives for the whole JVM, which is why tearDown clears it, and entries
         * keep the order of the calls.
         */
        public static final List<String> ended = new ArrayList<>();

        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            // Recorded before the call to the stock shadow, so the default Robolectric behaviour
            // still runs after each package is noted.
            ended.add(packageName);
            super.killBackgroundProcesses(packageName);
        }
    }

    /**
     * The application context the built activities share, so preferences written through it are
     * the ones Home reads during setup.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every process started by start, plus the two tests that add theirs by hand, so none outlives
     * its test.
     */
    private final List<Process> hostProcesses = new ArrayList<>();
    /**
     * Stays null until launchHome runs, which is why tearDown checks it before pausing.
     */
    private ActivityController<HomeActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause();
        }
        for (Process process : hostProcesses) {
            // No wait here, and processes a test already ended are simply destroyed again.
            process.destroyForcibly();
        }
        // The list is static and would otherwise carry one test's ended packages into the next.
        RecordingActivityManager.ended.clear();
    }

    private Process start(String packageName, String label) throws Exception {
        // The sleep keeps the process alive far longer than any test, until tearDown or the test
        // itself ends it.
        Process process = startPackageProcess(packageName, label, "sleep 600");
        hostProcesses.add(process);
        return process;
    }

    private HomeActivity launchHome() {
        // commit rather than apply, so the value is on disk before setup reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("welcomeMessageVersion", 1).commit();
        // setup takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Each test reads the screen text right after this, so it must not return before the list
        // has loaded.
        waitForList();
        return controller.get();
    }

    private void waitForList() {
        Screens.waitForLoad(controller.get(), "the process list");
    }

    @Test
    public void listShowsPackageProcessesAndRefreshFollowsThem() throws Exception {
        // Set before launch, so the rows are built with the CPU part that the second pattern below
        // expects.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("appCpuTimeEnabled", true).commit();
        start("com.example.demo", "Demo App");
        HomeActivity home = launchHome();
        String screen = text(home);
        assertTrue(screen, screen.contains("Demo App"));
        // (?s) lets the dots cross line breaks; the label must be followed by a line holding a
        // size and then ", CPU: ", for example "Demo App\n12.5 MB, CPU: ...", and the optional
        // space and B also admit forms such as "4,096K".
        assertTrue(screen, screen.matches("(?s).*Demo App\n[0-9.,]+ ?[KMG]B?, CPU: .*"));

        // Started only after the list has loaded, so it can appear only through Refresh.
        Process later = start("com.example.later", "Later App");
        click(home.getWindow().getDecorView(), "Refresh");
        waitForList();
        assertTrue(text(home).contains("Later App"));

        // waitFor blocks until the process has exited, so its /proc entry is gone before the next
        // refresh reads the table.
        later.destroyForcibly().waitFor();
        click(home.getWindow().getDecorView(), "Refresh");
        waitForList();
        assertFalse(text(home).contains("Later App"));
        assertTrue(text(home).contains("Demo App"));
    }

    private View row(Activity activity, String label) {
        // Climbs exactly three parents from the label's text view to the row view, so any change
        // to how deeply a row nests its label breaks this helper.
        return (View) Screens.withText(activity.getWindow().getDecorView(), label).getParent().getParent().getParent();
    }

    @Test
    public void cpuMeterRisesForBusyProcess() throws Exception {
        // An endless shell loop keeps one core busy; it is added to hostProcesses by hand because
        // start only runs sleep.
        Process busy = startPackageProcess("com.example.busy", "Busy App", "sh -c 'while :; do :; done'");
        hostProcesses.add(busy);
        HomeActivity home = launchHome();
        VLineMeter meter = find(row(home, "Busy App"), VLineMeter.class);
        // Polls until the row's meter passes the same threshold that getUsage is checked against
        // on the next line.
        waitFor("the busy process's CPU meter", () -> meter.getValue() > 300);
        // pid returns a long, while getUsage takes an int.
        assertTrue(ProcessMonitor.getUsage((int) busy.pid()) > 300);
    }

    @Test
    public void usageAfterAnIdleReadSpansOneInterval() throws Exception {
        // Stopped, the process is idle for one read and skipped on the next; it runs from there.
        Process waking = startPackageProcess("com.example.waking", "Waking App", "sh -c 'kill -STOP $$; while :; do :; done'");
        // The shell stops itself, so it shows no CPU time until it is continued below.
        hostProcesses.add(waking);
        int pid = (int) waking.pid();
        // Starts the sampling from this test, so the first update in the loop is the first read
        // the measurement rests on.
        ProcessMonitor.reset();
        // Four reads 2.1 s apart: reads one and two see the stopped process, the CONT before the
        // third sleep lets it run from then on, so only the last interval holds a full stretch of
        // running.
        for (int read = 1; read <= 4; read++) {
            if (read == 3) {
                new ProcessBuilder("kill", "-CONT", String.valueOf(pid)).start().waitFor();
            }
            Thread.sleep(2100);
            ProcessMonitor.update(context, null);
        }
        int usage = ProcessMonitor.getUsage(pid);
        // Both bounds are checked, so a figure that also spans the earlier, shorter running time
        // fails the assertion just like a figure that is too low.
        assertTrue(String.valueOf(usage), usage > 300 && usage <= 1050);
    }

    @Test
    public void endAllEndsWithChosenModeAndBackEndsNothing() throws Exception {
        start("com.example.kept", "Kept App");
        start("com.example.free", "Free App");
        // Stored before launch, so Home's first list already knows the package is excluded.
        Exclusions.setExcluded(context, "com.example.kept", true);
        HomeActivity home = launchHome();
        // Same object as the static list, so each ended.clear() below also clears what the shadow
        // records.
        List<String> ended = RecordingActivityManager.ended;

        click(home.getWindow().getDecorView(), "End all");
        Dialog dialog = ShadowDialog.getLatestDialog();
        String options = text(dialog.getWindow().getDecorView());
        // The dialog must offer both modes before anything is chosen.
        assertTrue(options, options.contains("All applications") && options.contains("Active applications"));
        click(dialog.getWindow().getDecorView(), "Back");
        // Back closes the dialog without any call to killBackgroundProcesses.
        assertTrue(ended.isEmpty());

        // The preselected option, Active, spares excluded apps, this one among them.
        click(home.getWindow().getDecorView(), "End all");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "End");
        // Compared as sets because only membership matters here; the kept package must be missing.
        assertEquals(Set.of("com.example.free"), Set.copyOf(ended));
        ended.clear();

        // All ends excluded apps too, this one last.
        click(home.getWindow().getDecorView(), "End all");
        dialog = ShadowDialog.getLatestDialog();
        // The option's view is the text's parent; the touch below is sent to its list in that
        // list's coordinates at y = all.getBottom() - 1, the last pixel row of the All option,
        // which selects it.
        View all = (View) Screens.withText(dialog.getWindow().getDecorView(), "All applications").getParent();
        ((View) all.getParent()).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, all.getBottom() - 1, 0));
        click(dialog.getWindow().getDecorView(), "End");
        // All ends the excluded package and the app's own package as well.
        assertEquals(Set.of("com.example.free", "com.example.kept", "nextapp.systempanel"), Set.copyOf(ended));
        // Index 2 is the third and last entry, so the app's own package comes after the other two.
        assertEquals("nextapp.systempanel", ended.get(2));
        ended.clear();

        // A long press ends with mode 3, as Active does, without the dialog.
        Screens.withText(home.getWindow().getDecorView(), "End all").performLongClick();
        // List.of requires exactly one call, with only the free package ended.
        assertEquals(List.of("com.example.free"), ended);
        // The newest dialog is still the one from the All round, so the long press opened none.
        assertEquals(all.getRootView(), ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void rowMenuOpensDetailsLaunchesEndsAndOpensControlPanel() throws Exception {
        start("com.example.menu", "Menu App");
        ComponentName main = new ComponentName("com.example.menu", "com.example.menu.Main");
        // Gives the package a launcher activity, so the row's Open action has something to start.
        Screens.addLauncher(main);
        HomeActivity home = launchHome();

        // Each call opens the row menu anew and returns the intent the chosen action started.
        assertEquals(ProcessDetailsActivity.class.getName(), chooseRowAction(home, "Details").getComponent().getClassName());
        assertEquals(main, chooseRowAction(home, "Open").getComponent());
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, chooseRowAction(home, "Control panel").getAction());

        // End task asks the platform to end the package; while it still runs, the failure dialog shows.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo("com.example.menu", 1, null);
        // Makes the platform report the package as still running after End task, which leads to
        // the failure dialog.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
        chooseRowAction(home, "End task");
        // Exactly one request, for the row's package.
        assertEquals(List.of("com.example.menu"), RecordingActivityManager.ended);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Menu App is still running"));
    }

    private Intent chooseRowAction(HomeActivity home, String action) {
        // The long press opens the menu dialog, and idling the main looper runs the posted work so
        // the dialog exists before it is read.
        row(home, "Menu App").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // The list items are MenuItems; String.valueOf turns the CharSequence title into a
            // String for the comparison.
            if (action.equals(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                // Consumes the next started intent, or null for actions such as End task that
                // start no activity.
                return shadowOf(home).getNextStartedActivity();
            }
        }
        // Reached only when no menu entry has that title.
        throw new AssertionError("No row action " + action);
    }

    @Test
    public void withoutPackageProcessesTheListShowsItsNoticeAndOverviewLabels() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 700 MiB, which the overview should show as "700MB free".
        memory.availMem = 700L * 1024 * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        HomeActivity home = launchHome();
        // No package process is started here, so Home shows its limited-list notice.
        assertTrue(text(home).contains("Limited process list"));
        // Polled because the overview's labels may fill in after the list has loaded.
        waitFor("the overview's memory label", () -> text(home).contains("700MB free"));
        // Requires a line holding only a whole percentage followed by " free".
        assertTrue(text(home), text(home).matches("(?s).*\\n[0-9]+% free\\n.*"));
    }

    @Test
    public void rootModeReadsTheProcessTableThroughSu() throws Exception {
        // With root on, Home is expected to read the process table through su.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rootEnabled", true).commit();
        start("com.example.root", "Root App");
        HomeActivity home = launchHome();
        assertTrue(text(home).contains("Root App"));
        // The limited-list notice must not appear once root reads the full table.
        assertFalse(text(home).contains("Limited process list"));
        // The app runs in the test JVM, so the su it starts shows up as a child of this very
        // process.
        assertTrue(ProcessHandle.current().children()
                .anyMatch(child -> child.info().command().orElse("").endsWith("/su")));
    }

    @Test
    public void detailsShowTheProcessAndItsActions() throws Exception {
        // Auto exit is what lets the details screen finish after the kill at the end of this test.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rootEnabled", true)
                .putBoolean("processDetailsAutoExit", true).commit();
        Process process = start("com.example.detail", "Detail App");
        HomeActivity home = launchHome();
        // A tap on the row records the details intent; Robolectric does not start it, so the test
        // builds the activity from it by hand.
        row(home, "Detail App").performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<ProcessDetailsActivity> details = Robolectric.buildActivity(ProcessDetailsActivity.class, intent).setup();
        View screen = details.get().getWindow().getDecorView();
        String shown = text(screen);
        // Label and value are separate lines in the screen text, so the PID must sit on its own
        // line.
        assertTrue(shown, shown.contains("PID\n" + process.pid() + "\n"));
        assertTrue(shown, shown.contains("Process name\ncom.example.detail"));
        assertTrue(shown, shown.contains("Current session") && shown.contains("Resident"));

        // Exclude toggles the exclusion, which is kept across restarts and shown in the list.
        assertTrue(shown.contains("Excluded from End all\nNO"));
        click(screen, "Exclude");
        assertTrue(text(screen).contains("Excluded from End all\nYES"));
        // Clears Exclusions' static loaded flag through reflection, so isExcluded has to read the
        // stored exclusions again before it answers.
        ReflectionHelpers.setStaticField(Exclusions.class, "loaded", false);
        assertTrue(Exclusions.isExcluded(context, "com.example.detail"));
        click(home.getWindow().getDecorView(), "Refresh");
        waitForList();
        // The row's "Ex" marker must be visible after the refresh.
        assertEquals(View.VISIBLE, Screens.withText(row(home, "Detail App"), "Ex").getVisibility());

        // End task asks the platform to end the package.
        click(screen, "End task");
        // The first End task click is the only recorded request.
        assertEquals(List.of("com.example.detail"), RecordingActivityManager.ended);

        // With root, Kill only hints on a tap and kills the host process on a long press.
        details = Robolectric.buildActivity(ProcessDetailsActivity.class, intent).setup();
        // A fresh details screen is built from the same intent for the Kill checks.
        screen = details.get().getWindow().getDecorView();
        click(screen, "Menu");
        click(Screens.popup(), "Kill");
        // A plain tap must not kill the process; it only shows the hint toast.
        assertEquals("Press and hold to kill the process.", ShadowToast.getTextOfLatestToast());
        click(screen, "Menu");
        // The menu is opened again before the long press on Kill.
        Screens.withText(Screens.popup(), "Kill").performLongClick();
        // details is reassigned above and so cannot be used in the lambda; this final local can.
        ProcessDetailsActivity shownDetails = details.get();
        // Both conditions must hold: the host process has exited and the auto-exit setting has
        // made the details screen finish.
        waitFor("the killed process to end", () -> !process.isAlive() && shownDetails.isFinishing());
    }
}
