/*
 * Static helpers that start other screens and system activities for the UI. They end processes,
 * install or uninstall packages, open store pages, launch apps and open an app's system details
 * page. Several of them catch ActivityNotFoundException and show a short generic toast instead of
 * crashing. endProcess can lead into openPackageControlPanel when a process survives being ended,
 * and openMarket reuses openTask.
 */
package nextapp.systempanel.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import nextapp.systempanel.R;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.data.PackageHome;
import nextapp.systempanel.data.ProcessControl;
import nextapp.systempanel.data.ProcessData;

public class UIAction {
    
    /**
     * Callback that endProcess calls when it finishes without needing further action from the
     * user.
     */
    public interface OnOperationCompleteListener {
        void onOperationComplete();
    }
    
    public static void endProcess(final Context context, final ProcessData process, final OnOperationCompleteListener onOperationCompleteListener) {
        ProcessControl processControl = new ProcessControl(context);
        processControl.endTask(process.getProcessName());
        // The running check happens only when PROCESS_CONTROL_PANEL_SUPPORT is on. If the process
        // survived, the user is offered the system details page and the listener is not called.
        // With the flag off, the listener is called without any check.
        if (SystemPanel.PROCESS_CONTROL_PANEL_SUPPORT && processControl.isTaskRunning(process.getProcessName())) {
            new AlertDialog.Builder(context)
                .setTitle(R.string.end_task_fail_dialog_title)
                .setMessage(context.getString(R.string.end_task_fail_dialog_message, process.getDisplayName()))
                .setPositiveButton(R.string.end_task_fail_dialog_open_cp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPackageControlPanel(context, process.getProcessName());
                    }
                    
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
        } else {
            // A null listener is allowed and simply skipped.
            if (onOperationCompleteListener != null) {
                onOperationCompleteListener.onOperationComplete();
            }
        }
    }

    public static void installFromArchive(Context context, String packageName, int version) {
        File target = PackageHome.getArchiveFile(packageName, version);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Hands the archived copy of that package version to whatever activity views the
        // package-archive MIME type; nothing here catches a missing handler.
        intent.setDataAndType(Uri.fromFile(target), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    
    public static void openMarket(Context context) {
        // Goes through openTask, so a failure gives the same cannot-launch toast.
        openTask(context, "com.android.vending");
    }
    
    public static void openProcessDetails(final Context context, final String processName) {
        Intent intent = new Intent(context, ProcessDetailsActivity.class);
        // Resolves the name to a ProcessData and attaches it under the extra key "process".
        ProcessData process = ProcessData.forPackageName(context, processName);
        intent.putExtra("process", process);
        context.startActivity(intent);
    }
    
    public static void openMarketForPackageName(Context context, String packageName) {
        try {
            // Runs a store search by package name through the market: scheme; if nothing handles
            // it, a toast is shown instead of a crash.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packageName));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.error_generic, Toast.LENGTH_SHORT).show();
        }
    }
    
    public static void openMarketPackage(Context context, String packageName) {
        // A null package name does nothing.
        if (packageName != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.error_generic, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Synchronized on UIAction.class. Returns true only when a launch intent exists and
     * startActivity did not throw. getLaunchIntentForPackage returns null for a package that is
     * not installed or has no launcher entry, and that case and a failed start both show the same
     * toast.
     */
    public static synchronized boolean openTask(final Context context, String taskName) {
        boolean success = false;
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(taskName);
        if (intent == null) {
            Toast.makeText(context, context.getResources().getString(R.string.toast_process_cannot_launch), Toast.LENGTH_SHORT).show();
        } else {
            try {
                context.startActivity(intent);
                success = true;
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, context.getResources().getString(R.string.toast_process_cannot_launch), Toast.LENGTH_SHORT).show();
            }
        }
        return success;
    }
    
    public static void openPackageControlPanel(final Context context, final String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Used only to confirm the package is installed; the returned info is discarded. A
            // missing package ends here with an explanatory dialog.
            packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException ex) {
            new AlertDialog.Builder(context)
                .setTitle(R.string.control_panel_fail_dialog_title)
                .setMessage(R.string.control_panel_fail_dialog_message)
                .setPositiveButton(R.string.ok, null)
                .create().show();
            return;
        }
        try {
            // API 9 and later have a public action that takes a package: URI. API 8 and 7 address
            // the settings component directly, each with its own extra name. Below 7 nothing is
            // started.
            if (SystemPanel.ANDROID_SDK >= 9) {
                context.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
            } else if (SystemPanel.ANDROID_SDK == 8) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails"));
                intent.putExtra("pkg", packageName);
                context.startActivity(intent);
            } else if (SystemPanel.ANDROID_SDK == 7) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails"));
                intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException ex) {
            Log.w(SystemPanel.LOG_TAG, "Cannot start application details activity", ex);
            Toast.makeText(context, R.string.error_generic, Toast.LENGTH_SHORT).show();
        }
    }
    
    public static void uninstall(final Context context, final String packageName) {
        Uri packageURI = Uri.parse("package:" + packageName);
        // ACTION_DELETE with a package: URI asks the system to confirm removal of that package;
        // nothing here catches a missing handler.
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        context.startActivity(uninstallIntent);
    }
}
