/*
 * Opens each screen reachable from Home's Menu under Robolectric and checks its content and
 * actions. openFromMenu stores welcomeMessageVersion, launches Home, picks the menu item, checks
 * the class of the intent Home started, and builds that activity from the intent. Both controllers
 * are kept so tearDown can pause them, and the intent is kept so a result can be handed back to
 * Home. Platform state the screens read, such as a sticky battery broadcast, shadow memory info,
 * StatFs figures and the package's sourceDir, is set before the screen opens.
 * welcomeShowsOnFirstStartUntilRead calls launchHome without storing the version, so the
 * first-start dialog appears.
 */
package nextapp.systempanel.ui;

import static nextapp.systempanel.Screens.click;
import static nextapp.systempanel.Screens.text;
import static nextapp.systempanel.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import nextapp.af.storage.Storage;
import nextapp.systempanel.Screens;

/**
 * The screens that Home's Menu opens: Monitor, System info, Settings, Help, About, Upgrade, and
 * the welcome dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Application context used for preferences, sticky broadcasts and the shadow system services.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> home;
    /**
     * The screen built by openFromMenu, paused in tearDown before Home.
     */
    private ActivityController<? extends Activity> opened;
    /**
     * The intent Home started, kept so a result can be sent back with receiveResult.
     */
    private Intent openedIntent;

    @After
    public void tearDown() {
        // Tests that never open a screen leave this null.
        if (opened != null) {
            opened.pause();
        }
        if (home != null) {
            home.pause();
        }
    }

    private HomeActivity launchHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = home.get();
        // Tests read the screen only after the process list has loaded.
        Screens.waitForLoad(activity, "the process list");
        return activity;
    }

    /**
     * Opens Home's Menu, chooses the item and starts the screen it asks for.
     */
    private <T extends Activity> T openFromMenu(String item, Class<T> type) {
        // Committed before launch, so Home opens without the welcome dialog over the Menu button.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("welcomeMessageVersion", 1).commit();
        HomeActivity activity = launchHome();
        click(activity.getWindow().getDecorView(), "Menu");
        click(Screens.popup(), item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        openedIntent = intent;
        // Fails early if the menu item started another screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened = controller;
        return controller.get();
    }

    @Test
    public void monitorShowsLiveFiguresAndNoHistory() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
        // Sticky, so a receiver the monitor registers later still gets these values at once; level
        // 57 of scale 100 with AC plugged should read "57% remaining (charging)".
        context.sendStickyBroadcast(battery);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1024 * 1024;
        // 512 MiB available of 2048 MiB; the screen must show "512".
        memory.totalMem = 2048L * 1024 * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Data storage reports 1000 blocks with 250 free and 250 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);

        MetricsActivity monitor = openFromMenu("Monitor", MetricsActivity.class);
        // Polled because the battery figures may arrive after setup.
        waitFor("the battery figures", () -> text(monitor).contains("57% remaining (charging)"));
        String screen = text(monitor);
        for (String expected : new String[] {"CPU", "Receive", "Transmit", "Memory", "512", "available", "storage",
                "Battery", "4123mV", "Temperature"}) {
            assertTrue(expected + " missing from:\n" + screen, screen.contains(expected));
        }
        // The History button is present but disabled.
        assertFalse(Screens.withText(monitor.getWindow().getDecorView(), "History").isEnabled());

        // Leaving the screen stops the live monitor's battery updates; coming back starts them.
        opened.pause();
        // After pause no receiver from the live monitor listens for battery changes.
        assertFalse(liveBatteryReceiver());
        opened.resume();
        assertTrue(liveBatteryReceiver());
    }

    private boolean liveBatteryReceiver() {
        // Matches by class-name prefix, so nested and anonymous classes inside LiveMetrics count
        // too.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED))
                .stream().anyMatch(receiver -> receiver.getClass().getName().startsWith(LiveMetrics.class.getName()));
    }

    @Test
    public void systemInfoShowsEachCategory() {
        // A sticky battery broadcast with only a level, for the Power category.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        DeviceInfoActivity info = openFromMenu("System info", DeviceInfoActivity.class);
        View screen = info.getWindow().getDecorView();
        String device = text(screen);
        // The Build values come from the Robolectric runtime, each followed by a line break.
        assertTrue(device, device.contains("Type\n" + Build.TYPE + "\n") && device.contains("User\n" + Build.USER + "\n"));
        assertTrue(device, device.contains("Kernel") && device.contains("Up Time"));
        click(screen, "Power");
        assertTrue(text(screen).contains("Power Information"));
        click(screen, "Storage");
        assertTrue(text(screen).contains("User Storage"));
        click(screen, "Network");
        // The host's loopback interface, listed once the interfaces have loaded.
        waitFor("the network interfaces", () -> text(screen).contains("Network Interface: lo"));
    }

    private static void clickPreference(SettingsActivity settings, String key) {
        // The preference screen lists its preferences in this ListView, so finding the key means
        // scanning the adapter.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // An item click with the adapter's own view is what a tap on the preference does.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Runs the work the click posted, such as showing a dialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no preference in the list has that key.
        throw new AssertionError("No preference " + key);
    }

    @Test
    public void settingsPersistTakeEffectAndGuardTheirChoices() throws Exception {
        Storage.refresh();
        File developer = new File(Storage.get().getDefaultUserStorage().getPath(), ".SystemPanel/developer");
        // Both calls must succeed: this marker file has to exist before Settings opens.
        assertTrue(developer.getParentFile().mkdirs() && developer.createNewFile());
        SettingsActivity settings = openFromMenu("Settings", SettingsActivity.class);
        HomeActivity homeActivity = home.get();
        // The developer entry is enabled while the marker file exists.
        assertTrue(settings.findPreference("developerFeatures").isEnabled());
        for (String key : new String[] {"serviceEnabled", "serviceSettings", "plotSettings"}) {
            assertFalse(settings.findPreference(key).isEnabled());
            assertEquals("Available in the full version.", settings.findPreference(key).getSummary());
        }

        // Root asks first: its confirm button waits for both boxes, and Cancel leaves it off.
        clickPreference(settings, "rootEnabled");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = confirm.getButton(AlertDialog.BUTTON_POSITIVE);
        // Disabled until both boxes are checked.
        assertFalse(ok.isEnabled());
        click(confirm.getWindow().getDecorView(), "I understand that root access can damage my device.");
        // One box alone is not enough.
        assertFalse(ok.isEnabled());
        click(confirm.getWindow().getDecorView(), "I accept all responsibility for using root access.");
        assertTrue(ok.isEnabled());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Settings is read fresh from the stored preferences, so the Cancel above must not have
        // saved root.
        assertFalse(new nextapp.systempanel.Settings(context).isRootEnabled());
        clickPreference(settings, "rootEnabled");
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getWindow().getDecorView(), "I understand that root access can damage my device.");
        click(confirm.getWindow().getDecorView(), "I accept all responsibility for using root access.");
        // The confirm button carries this text once both boxes are checked.
        click(confirm.getWindow().getDecorView(), "Enable root");
        assertTrue(new nextapp.systempanel.Settings(context).isRootEnabled());

        // The notification stays on while the service is set to foreground, and foreground
        // cannot be turned on while the notification is off. The lite edition disables these
        // entries, so their change listeners are called as their clicks would.
        Preference notification = settings.findPreference("serviceNotification");
        Preference foreground = settings.findPreference("serviceForeground");
        // Returning false rejects turning the notification off while the service is set to
        // foreground.
        assertFalse(notification.getOnPreferenceChangeListener().onPreferenceChange(notification, false));
        assertEquals("Notification required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Written directly so that the foreground check below sees the notification as off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("serviceNotification", false).commit();
        assertFalse(foreground.getOnPreferenceChangeListener().onPreferenceChange(foreground, true));
        assertEquals("Turn the notification on before running the service in the foreground.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Turning foreground off is allowed even with the notification off.
        assertTrue(foreground.getOnPreferenceChangeListener().onPreferenceChange(foreground, false));

        // Upgrade opens the full version's store page.
        clickPreference(settings, "upgradeApp");
        assertEquals("market://details?id=nextapp.sp", shadowOf(settings).getNextStartedActivity().getDataString());

        // Turning off the overview monitor removes it from Home on return.
        clickPreference(settings, "overviewSystemMonitorEnabled");
        settings.finish();
        // Hands the settings result to Home as it would arrive on return, using the intent that
        // opened Settings.
        shadowOf(homeActivity).receiveResult(openedIntent, shadowOf(settings).getResultCode(), null);
        // The overview monitor view is gone from Home.
        assertNull(Screens.find(homeActivity.getWindow().getDecorView(), OverviewSystemMonitor.class));
    }

    @Test
    public void helpListsItsTopicsAndOpensEachPage() throws Exception {
        HelpContentsActivity help = openFromMenu("Help", HelpContentsActivity.class);
        View screen = help.getWindow().getDecorView();
        // Each topic's page heading must match its title exactly.
        String[] pages = {"Task management", "Monitoring", "Battery life", "Installer", "Firmware",
                "Questions and answers", "Developers", "Privacy"};
        for (String page : pages) {
            click(screen, page);
            Intent intent = shadowOf(help).getNextStartedActivity();
            HelpTopicActivity topic = Robolectric.buildActivity(HelpTopicActivity.class, intent).setup().get();
            // The help topic loads its page into a WebView; the shadow reports the URL last
            // loaded.
            String url = shadowOf(Screens.find(topic.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
            // Strips the asset prefix to get the path inside the app's assets.
            String asset = url.substring("file:///android_asset/".length());
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(asset)))) {
                // Lines are joined with no separator, which is enough to find the heading.
                String html = in.lines().reduce("", String::concat);
                assertTrue(asset, html.contains("<h1>" + page + "</h1>"));
            }
        }
        click(screen, "Welcome message");
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void welcomeShowsOnFirstStartUntilRead() {
        // No welcome version is stored here, so this counts as a first start.
        launchHome();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome", shadowOf(welcome).getTitle());
        // The neutral button opens the full version's store page.
        welcome.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=nextapp.sp", shadowOf(home.get()).getNextStartedActivity().getDataString());
        // The positive button marks the message as read.
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.pause();
        // Clears the recorded dialogs, so a null below means the second launch opened none.
        ShadowDialog.reset();
        launchHome();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutShowsEditionVersionAndPackageDigest() throws Exception {
        File apk = new File(context.getCacheDir(), "base.apk");
        java.nio.file.Files.writeString(apk.toPath(), "a");
        // Points the app's own sourceDir at a one-byte file, so the digest on screen can be
        // checked against md5sum.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
        Process md5sum = new ProcessBuilder("md5sum", apk.getPath()).start();
        // md5sum prints the digest, spaces and the path; the first token is the digest.
        String digest = new String(md5sum.getInputStream().readAllBytes()).split(" ")[0];

        AboutActivity about = openFromMenu("About", AboutActivity.class);
        String screen = text(about);
        // Each label is followed by its value on the next line.
        assertTrue(screen, screen.contains("Edition\nLite\nVersion\n1.0\nVersion code\n1\n"));
        assertTrue(screen, screen.contains("Package MD5\n" + digest + "\n"));
    }

    @Test
    public void upgradeOpensTheFullVersionsStorePageAndCloses() {
        UpgradeActivity upgrade = openFromMenu("Upgrade", UpgradeActivity.class);
        assertEquals("market://details?id=nextapp.sp", shadowOf(upgrade).getNextStartedActivity().getDataString());
        // The screen finishes right after starting the store.
        assertTrue(upgrade.isFinishing());
    }
}
