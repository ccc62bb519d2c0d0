/*
 * Exercises the installer's list and package screens under Robolectric. install writes a manifest
 * and a padding asset, has the host's aapt build an APK from them, and registers a matching
 * PackageInfo with the shadow package manager, so the app reads a real file at sourceDir. archived
 * gives the path where an archived copy of one version is expected, and tests check or plant files
 * there directly. Before each test the storage is refreshed and /data gets fixed StatFs figures.
 * Background work is either polled with waitFor or, for Archive all, held in a paused executor so
 * it can be canceled before it runs.
 */
package nextapp.systempanel.ui;

import static nextapp.systempanel.Screens.click;
import static nextapp.systempanel.Screens.text;
import static nextapp.systempanel.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import nextapp.af.storage.Storage;
import nextapp.systempanel.Screens;

/**
 * The installer's app list and package screen, over packages registered with the platform, each
 * with a real APK that aapt makes, and the archive the app keeps on external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

    /**
     * Application context whose shadow package manager receives every package that install
     * registers.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStorage() {
        // A new app process finds the storage of this run.
        Storage.refresh();
        // Robolectric's StatFs shadow uses 4096-byte blocks, so 4096 total and 1024 free blocks
        // make 16 MiB in all, 4 MiB free and 12 MiB used, which the list test reads back as "12
        // MiB used" and "4 MiB free".
        ShadowStatFs.registerStats("/data", 4096, 1024, 1024);
    }

    /**
     * Makes an APK with aapt and registers it as an installed package.
     */
    private File install(String packageName, String label, int versionCode, String versionName, int padding) throws Exception {
        // A new temporary folder on each call, so installing the same package again at a new
        // version writes a separate APK.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // The single permission in the manifest matches requestedPermissions set below.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                + versionName + "\"><uses-permission android:name=\"android.permission.INTERNET\"/>"
                + "<application android:label=\"" + label + "\"/></manifest>");
        File assets = new File(dir, "assets");
        assets.mkdir();
        // The padding is zero bytes of the given length and sets the package's size; Beta's 200000
        // bytes make it the larger app in the Size sort.
        Files.write(new File(assets, "padding").toPath(), new byte[padding]);
        File apk = new File(dir, packageName + ".apk");
        // An empty "-0" tells aapt to store every file uncompressed, so the padding keeps its full
        // size; "-I" links against the host's framework resources, and "-F" names the APK written.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-0", "", "-M", manifest.getPath(), "-A", assets.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // aapt must exit with 0, or the test stops here with its output already shown through
        // inheritIO.
        assertEquals(0, aapt.waitFor());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        // One day ago, which fills the screen's First installed field.
        info.firstInstallTime = System.currentTimeMillis() - 86400000L;
        // One hour ago, which fills Last updated.
        info.lastUpdateTime = System.currentTimeMillis() - 3600000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.enabled = true;
        // Registering makes the package visible to the app's package queries, with sourceDir
        // pointing at the built APK.
        shadowOf(context.getPackageManager()).installPackage(info);
        return apk;
    }

    private ActivityController<InstallerListActivity> listController;

    private InstallerListActivity openList() {
        Intent intent = new Intent(context, InstallerListActivity.class);
        // Kept in a field so a test can pause and resume the list to make it reload.
        listController = Robolectric.buildActivity(InstallerListActivity.class, intent).setup();
        InstallerListActivity list = listController.get();
        waitForList(list);
        return list;
    }

    private static void waitForList(Activity list) {
        Screens.waitForLoad(list, "the package list");
    }

    private ActivityController<InstallerPackageActivity> openPackage(String packageName) {
        // The package screen reads which package to show from this extra.
        Intent intent = new Intent(context, InstallerPackageActivity.class).putExtra("packageName", packageName);
        return Robolectric.buildActivity(InstallerPackageActivity.class, intent).setup();
    }

    /**
     * Opens the named menu and then picks the item from the popup it shows.
     */
    private static void choose(Activity activity, String menu, String item) {
        click(activity.getWindow().getDecorView(), menu);
        click(Screens.popup(), item);
    }

    private static File archived(String packageName, int version) {
        // Layout AppArchive/<package>/r<versionCode>/<package>.apk under the default user storage;
        // alpha at version 3 gives .../AppArchive/com.example.alpha/r3/com.example.alpha.apk, and
        // three getParentFile calls from there reach AppArchive.
        return new File(Storage.get().getDefaultUserStorage().getPath(), "AppArchive/" + packageName + "/r" + version + "/" + packageName + ".apk");
    }

    @Test
    public void listShowsAppsWithStorageSortsFiltersAndOpensPackages() throws Exception {
        install("com.example.alpha", "Alpha", 3, "1.5", 1000);
        install("com.example.beta", "Beta", 1, "1.0", 200000);
        install("com.example.gone", "Gone", 2, "2.0", 1000);
        // Archived and then removed, so Gone exists only in the archive and not among installed
        // packages.
        nextapp.systempanel.data.PackageHome.storeArchive(context, "com.example.gone");
        shadowOf(context.getPackageManager()).deletePackage("com.example.gone");

        InstallerListActivity list = openList();
        String shown = text(list);
        assertTrue(shown, shown.contains("12 MiB used") && shown.contains("4 MiB free"));
        // The first view lists installed apps with Alpha before Beta and leaves out the
        // uninstalled Gone.
        assertTrue(shown, shown.indexOf("Alpha") < shown.indexOf("Beta") && !shown.contains("Gone"));
        assertTrue(shown, shown.contains("Installed applications (") && shown.contains("Installed: 1.5"));

        choose(list, "Sort", "Size");
        shown = text(list);
        // Beta's larger padding moves it ahead of Alpha once the list is sorted by size.
        assertTrue(shown, shown.indexOf("Beta") < shown.indexOf("Alpha"));
        choose(list, "View", "Archived");
        shown = text(list);
        // Gone's row shows its package name and that one archived version exists without an
        // install.
        assertTrue(shown, shown.contains("Archived applications (1)") && shown.contains("Gone\ncom.example.gone\nNot installed, 1 archived"));
        // Name order is restored first, so the All and System checks run with the same sort.
        choose(list, "Sort", "Name");
        choose(list, "View", "All");
        shown = text(list);
        assertTrue(shown, shown.contains("All applications (") && shown.contains("Gone") && shown.contains("Alpha"));
        choose(list, "View", "System");
        assertTrue(text(list).contains("System applications ("));
        // Back to installed apps before a row is clicked.
        choose(list, "View", "Installed");

        // A row opens its package screen; the list shows the change on return.
        click(list.getWindow().getDecorView(), "Alpha");
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals("com.example.alpha", opened.getStringExtra("packageName"));
        // The archive is stored while the list is away, as the package screen would do.
        nextapp.systempanel.data.PackageHome.storeArchive(context, "com.example.alpha");
        listController.pause().resume();
        // Idling the main looper lets the reload that the resume starts reach the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(list), text(list).contains("Installed: 1.5, 1 archived"));
    }

    @Test
    public void archiveAllArchivesWhatIsNewAndCancelStopsIt() throws Exception {
        install("com.example.alpha", "Alpha", 3, "1.5", 1000);
        install("com.example.beta", "Beta", 1, "1.0", 1000);
        File locked = install("com.example.locked", "Locked", 1, "1.0", 1000);
        // A package whose file cannot be read is copy protected.
        assertTrue(locked.delete());
        InstallerListActivity list = openList();

        // Async tasks handed to this executor wait until runAll, so the dialog can be canceled
        // before any archiving starts.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        choose(list, "Menu", "Archive all");
        // Canceled before any work has run.
        ShadowProgressDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The held task runs only now, after the cancel, and must archive nothing.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Archiving canceled.", ShadowToast.getTextOfLatestToast());
        assertFalse(archived("com.example.alpha", 3).exists());

        // Same executor, so this run starts only at runAll.
        choose(list, "Menu", "Archive all");
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("All applications archived.", ShadowToast.getTextOfLatestToast());
        assertTrue(archived("com.example.alpha", 3).exists() && archived("com.example.beta", 1).exists());
        // The locked package's file was deleted, so not even its package folder may be made.
        assertFalse(archived("com.example.locked", 1).getParentFile().exists());
        // Polled because the list reloads after archiving and only then shows the new archive
        // count.
        waitFor("the reloaded list", () -> text(list).contains("Installed: 1.5, 1 archived"));
    }

    @Test
    public void listLoadsWhenTheArchiveCannotBeListed() throws Exception {
        install("com.example.alpha", "Alpha", 3, "1.5", 1000);
        // Three parents up from the APK path is the AppArchive folder itself, which is then made
        // as a plain file.
        File root = archived("com.example.alpha", 3).getParentFile().getParentFile().getParentFile();
        root.getParentFile().mkdirs();
        // A file where the archive folder belongs cannot be listed.
        assertTrue(root.createNewFile());
        assertTrue(text(openList()).contains("Alpha"));
    }

    @Test
    public void archivesWithoutLabelsFollowByPackageName() throws Exception {
        for (String name : new String[] {"com.example.mu", "com.example.zeta", "com.example.eta"}) {
            // Only empty version folders are made, with no APK or info file, so no label is known;
            // they are made out of order, and the list must still put eta, mu and zeta in
            // package-name order.
            assertTrue(archived(name, 1).getParentFile().mkdirs());
        }
        InstallerListActivity list = openList();
        choose(list, "View", "Archived");
        String shown = text(list);
        int eta = shown.indexOf("com.example.eta"), mu = shown.indexOf("com.example.mu");
        assertTrue(shown, eta >= 0 && eta < mu && mu < shown.indexOf("com.example.zeta"));
    }

    @Test
    public void storeItemOpensTheStoreOrSaysItCannot() throws Exception {
        InstallerListActivity list = openList();
        choose(list, "Menu", "Store");
        // No launcher exists yet for the store package, so the item can only show its toast.
        assertEquals("This application cannot be launched.", ShadowToast.getTextOfLatestToast());

        // Registering a launcher for com.android.vending gives the Store item something to start.
        android.content.ComponentName store = new android.content.ComponentName("com.android.vending", "com.android.vending.Main");
        Screens.addLauncher(store);
        choose(list, "Menu", "Store");
        assertEquals(store, shadowOf(list).getNextStartedActivity().getComponent());
    }
    @Test
    public void packageScreenShowsInstalledDetails() throws Exception {
        File apk = install("com.example.alpha", "Alpha", 3, "1.5", 1000);
        InstallerPackageActivity screen = openPackage("com.example.alpha").get();
        String shown = text(screen);
        // Each label is checked with the line break that starts its value, for example
        // "Version\n1.5 (R3)" from versionName 1.5 and versionCode 3.
        for (String expected : new String[] {"Alpha", "Installed version", "Enabled\nYes", "Copy protected\nNo",
                "Package size\n", "Version\n1.5 (R3)", "Location\n" + apk.getPath(), "First installed\n",
                "Last updated\n", "Permissions\n", "Not archived"}) {
            assertTrue(expected + " missing from:\n" + shown, shown.contains(expected));
        }
    }

    @Test
    public void archiveStoresThePackageAndAsksBeforeOverwriting() throws Exception {
        install("com.example.alpha", "Alpha", 3, "1.5", 1000);
        InstallerPackageActivity screen = openPackage("com.example.alpha").get();
        click(screen.getWindow().getDecorView(), "Archive");
        // Archiving runs in the background, so the test polls for its toast.
        waitFor("the archive", () -> "Archived com.example.alpha".equals(ShadowToast.getTextOfLatestToast()));
        File apk = archived("com.example.alpha", 3);
        // Two parents up from the APK is the package folder, which holds icon.png and archive.info
        // beside the version folders.
        File folder = apk.getParentFile().getParentFile();
        assertTrue(apk.exists() && new File(folder, "icon.png").exists());
        assertTrue(Files.readString(new File(folder, "archive.info").toPath()).contains("label=Alpha"));
        assertTrue(text(screen).contains("Archived\n"));

        long before = apk.lastModified();
        // Waits more than a second so the rewritten APK can get a later modification time even
        // where the file system stores times in whole seconds.
        Thread.sleep(1100);
        click(screen.getWindow().getDecorView(), "Archive");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A second Archive of the same version must ask before overwriting.
        assertEquals("Already archived", shadowOf(ask).getTitle());
        // Confirming overwrites, which the later modification time below proves.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the new archive", () -> apk.lastModified() > before);
    }

    @Test
    public void archivedPanelShowsVersionsAndErasesThemAfterAsking() throws Exception {
        install("com.example.alpha", "Alpha", 3, "1.5", 1000);
        nextapp.systempanel.data.PackageHome.storeArchive(context, "com.example.alpha");
        // Reinstalled at version 4 and archived again, so two version folders exist for the
        // package.
        install("com.example.alpha", "Alpha", 4, "1.6", 1000);
        nextapp.systempanel.data.PackageHome.storeArchive(context, "com.example.alpha");
        InstallerPackageActivity screen = openPackage("com.example.alpha").get();
        android.view.View view = screen.getWindow().getDecorView();
        // The screen shows the newest archived version and counts the other.
        assertTrue(text(view).contains("1.6\n(+1 more)"));

        click(view, "Archived");
        // Versions are listed oldest first.
        assertTrue(text(view).contains("Archived versions\n1.5 (R3)\n1.6 (R4)"));
        click(view, "1.5 (R3)");
        assertTrue(text(view).contains("Archived version") && text(view).contains("Version\n1.5 (R3)"));
        click(view, "Erase");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erase version", shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(archived("com.example.alpha", 3).exists());
        assertTrue(archived("com.example.alpha", 4).exists());

        click(view, "Archived");
        click(view, "Erase all");
        ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must leave the remaining archive in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(archived("com.example.alpha", 4).exists());
        click(view, "Erase all");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Erase all removes the whole package folder, not just its version folders.
        assertFalse(archived("com.example.alpha", 4).getParentFile().getParentFile().exists());
        assertEquals("Erased all archives of com.example.alpha", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eraseAllLeavesAFolderThatALinkPointsTo() throws Exception {
        install("com.example.alpha", "Alpha", 3, "1.5", 1000);
        nextapp.systempanel.data.PackageHome.storeArchive(context, "com.example.alpha");
        File folder = archived("com.example.alpha", 3).getParentFile().getParentFile();
        // A sibling whose name starts with the archive folder's name, reached through a link.
        File kept = new File(folder.getPath() + "2", "r1/kept.apk");
        assertTrue(kept.getParentFile().mkdirs() && kept.createNewFile());
        Files.createSymbolicLink(new File(folder, "link").toPath(), kept.getParentFile().getParentFile().toPath());
        android.view.View view = openPackage("com.example.alpha").get().getWindow().getDecorView();
        click(view, "Archived");
        click(view, "Erase all");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Erasing all must leave the linked sibling's file in place.
        assertTrue(kept.exists());
    }

    @Test
    public void packageActionsSendThePlatformsRequests() throws Exception {
        install("com.example.alpha", "Alpha", 3, "1.5", 1000);
        nextapp.systempanel.data.PackageHome.storeArchive(context, "com.example.alpha");
        InstallerPackageActivity screen = openPackage("com.example.alpha").get();
        android.view.View view = screen.getWindow().getDecorView();

        click(view, "Uninstall");
        // Uninstall starts ACTION_DELETE on the package URI.
        Intent uninstall = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.alpha", uninstall.getDataString());

        choose(screen, "Menu", "Store");
        // Store searches the market for the package name.
        assertEquals("market://search?q=pname:com.example.alpha", shadowOf(screen).getNextStartedActivity().getDataString());
        choose(screen, "Menu", "Control panel");
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        choose(screen, "Menu", "Details");
        assertEquals(ProcessDetailsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        choose(screen, "Menu", "Open");
        // No launcher was registered for alpha, so Open only shows the toast.
        assertEquals("This application cannot be launched.", ShadowToast.getTextOfLatestToast());

        click(view, "Archived");
        click(view, "1.5 (R3)");
        // Install works on the archived version picked just above.
        click(view, "Install");
        Intent installIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installIntent.getAction());
        assertEquals("application/vnd.android.package-archive", installIntent.getType());
        // The install intent points at the archived APK of version 3.
        assertEquals(archived("com.example.alpha", 3).getPath(), installIntent.getData().getPath());
    }
}
