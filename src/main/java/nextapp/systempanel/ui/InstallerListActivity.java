/*
 * Shows the device's packages as a scrolling list, filtered to installed, archived, system or all,
 * and sorted by name or size. A header shows used and free storage on /data or /system, with a
 * meter. onResume rebuilds the whole layout and menu each time. It then either starts an
 * asynchronous PackageTable query, whose result is posted to the UI thread for renderPackageList,
 * or re-renders the cached table after refreshing the package that was last opened. The exiting
 * flag is shared with the archive-all AsyncTask so that the task stops when the user leaves, and
 * row icons load on background threads serialized by one static lock.
 */
package nextapp.systempanel.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.controlmenu.NewLineModel;
import nextapp.af.util.LayoutUtil;
import nextapp.af.util.StringUtil;
import nextapp.af.util.Typefaces;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.data.PackageDO;
import nextapp.systempanel.data.PackageHome;
import nextapp.systempanel.data.PackageTable;
import nextapp.systempanel.meter.HLineMeter;

public class InstallerListActivity extends BaseActivity {
    /**
     * Static, so it is shared by every AppIconView instance: icon-loading threads from all rows
     * queue on it and load one icon at a time.
     */
    private static final Object appIconRenderLock = new Object();

    private FrameLayout contentFrame;
    private ControlMenu controlMenu;
    private DefaultMenuModel extMenuModel;
    private TextView headerLabelView;
    private LinearLayout headerLayout;

    /**
     * Pixel sizes converted from sp once in onCreate, then used by the onResume layout and by each
     * PackageItem.
     */
    private int heightMargin;
    /**
     * Index of the first visible row, restored by renderPackageList; every sort and filter action
     * resets it to 0 so a new ordering starts at the top.
     */
    private int listScrollPosition = 0;
    private int maxIconSize;
    private TextView memoryFreeView;
    private HLineMeter memoryMeter;
    private TextView memoryUsedView;
    /**
     * Package whose details were last opened; onResume refreshes just that entry in the cached
     * table instead of querying everything again.
     */
    private String openedPackageName;
    private ListView packageListView;
    private PackageTable packageTable;
    /**
     * Handle of a query still in progress, guarded by the activity monitor through the
     * synchronized load, cancel and render methods.
     */
    private PackageTable.QueryHandle queryHandle;
    /**
     * OR-ed with queryFlags into the single getPackages argument; 0 means sort by name.
     */
    private int sortFlags = 0;
    private int sp10;
    private Handler uiHandler;
    private int widthMargin;
    private int queryFlags = PackageTable.QUERY_INSTALLED;

    // Don't start any new tasks if we're exiting.
    private boolean exiting = false;
    // The archive-all progress dialog, dismissed at destroy so its window does not outlive this.
    private ProgressDialog archiveDialog;

    /**
     * Shared by every row; the PackageDO comes from the view tag set in
     * PackageItem.setPackageData.
     */
    View.OnClickListener packageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Prevent the activity from starting any more tasks.
            exiting = true;

            // Saved so that the renderPackageList run on return scrolls back to the same row.
            listScrollPosition = packageListView.getFirstVisiblePosition();
            PackageDO packageData = (PackageDO) v.getTag();

            // Reload this activity after coming back from the package activity,
            // to reflect changes in package state (which could have been made from
            // the details activity).
            Intent intent = new Intent(InstallerListActivity.this, InstallerPackageActivity.class);
            intent.putExtra(InstallerPackageActivity.EXTRA_PACKAGE_NAME, packageData.getPackageName());
            // Remembered so that onResume calls packageTable.updatePackage for this one package on
            // return.
            openedPackageName = packageData.getPackageName(); 
            startActivity(intent);
        }
    };

    /**
     * Clearing the handle after cancelling makes a second call a no-op until loadPackages stores a
     * new one.
     */
    private synchronized void cancelLoadPackages() {
        if (queryHandle != null) {
            queryHandle.cancel();
            queryHandle = null;
        }
    }

    /**
     * Runs from onResume and onConfigurationChanged: the header label and storage data sit side by
     * side in landscape and stacked in portrait, and the control menu is then told to update for
     * the new layout.
     */
    private void configureOrientation() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        headerLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        controlMenu.update();
    }

    /**
     * Returns silently when no table has loaded yet; otherwise shows a progress dialog and runs an
     * AsyncTask that archives each installed package whose current version is not already
     * archived.
     */
    private void doArchiveAll() {
        if (packageTable == null) {
            return;
        }
        // Snapshot taken on the UI thread before the task starts, so the background work uses this
        // array even if packageTable is replaced or cleared later.
        final PackageDO[] packages = packageTable.getPackages(PackageTable.QUERY_INSTALLED);
        final Resources res = getResources();

        final ProgressDialog dialog = new ProgressDialog(this);
        // Kept in a field so that onDestroy can dismiss it.
        archiveDialog = dialog;
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(R.string.installer_archive_progress);
        dialog.setMessage("");
        dialog.setCancelable(true);
        // Placeholder maximum until the background step has counted the real work.
        dialog.setMax(1);
        dialog.show();

        final AsyncTask<Void, String, Boolean> asyncTask = new AsyncTask<Void, String, Boolean>() {
            // Written on the background thread and read by onProgressUpdate on the UI thread.
            private int toArchiveCount = 0;
            private int processedCount = 0;

            @Override
            protected Boolean doInBackground(Void... params) {

                try {

                    // Determine the number of packages we really need to archive.
                    List<PackageDO> toArchive = new ArrayList<PackageDO>();
                    // Copy-protected packages are always skipped.
                    for (PackageDO packageData : packages) {
                        if (packageData.isCopyProtected()) {
                            continue;
                        }
                        int installedVersion = packageData.getInstalledVersionCode();
                        int[] archiveVersions = PackageHome.getArchiveVersions(packageData.getPackageName());
                        // Only the last element of the archive version list is compared: with
                        // archives [3, 5], an installed version 5 is skipped, while version 6, or
                        // no archives at all, adds the package.
                        if (archiveVersions.length == 0 || archiveVersions[archiveVersions.length - 1] != installedVersion) {
                            toArchive.add(packageData);
                        }
                    }

                    // With nothing to archive the maximum becomes 1 rather than 0; the loop below
                    // then doesn't run and the task returns true.
                    toArchiveCount = toArchive.size() == 0 ? 1 : toArchive.size();
                    dialog.setMax(toArchiveCount);
                    dialog.setProgress(0);
                    processedCount = 0;

                    for (PackageDO packageData : toArchive) {

                        // Ensure that this task exits before the Activity and ProgressDialog are
                        // destroyed.
                        if (exiting) {
                            // cancel(false) doesn't interrupt the thread, but it makes isCancelled
                            // true, so the check below returns at once.
                            cancel(false);
                        }

                        if (isCancelled()) {
                            // Returning after cancellation means AsyncTask calls onCancelled
                            // instead of onPostExecute.
                            return null;
                        } else {
                            // Published before storing, so the dialog names the package being
                            // archived while the bar shows how many are already done: on the third
                            // package it shows that name with progress 2.
                            publishProgress(packageData.getPackageName());
                        }

                        // Store the archive.
                        PackageHome.storeArchive(InstallerListActivity.this, packageData.getPackageName());
                        // Counted only after storeArchive returns; the first IOException leaves
                        // the loop, so later packages in the list are not archived and the result
                        // is false.
                        processedCount++;
                    }
                    return true;
                } catch (IOException ex) {
                    Log.d(InstallerPackageActivity.class.getName(), "Archive error.", ex);
                    return false;
                }
            }

            @Override
            protected void onCancelled() {
                // Reached whether cancellation came from the dialog's cancel listener or from the
                // exiting check in the loop.
                Toast.makeText(InstallerListActivity.this, res.getString(R.string.installer_toast_archive_all_canceled),
                        Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            protected void onProgressUpdate(String... packageName) {
                dialog.setMessage(packageName[0]);
                dialog.setProgress(processedCount);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                //Ensure that this task exits before the Activity and ProgressDialog are
                // destroyed.
                if (exiting) {
                    // When leaving, dismissing the dialog is left to onDestroy, and no toast or
                    // reload happens.
                    return;
                }
                dialog.dismiss();
                // True only when the loop finished without an IOException.
                if (result != null && result) {
                    Toast.makeText(InstallerListActivity.this, res.getString(R.string.installer_toast_archived_all),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(InstallerListActivity.this,
                            res.getString(R.string.installer_toast_archive_all_failed), Toast.LENGTH_SHORT)
                            .show();
                }
                // Queries the whole table again so that archived counts and the archived filter
                // reflect the new archives.
                loadPackages();
            }

        };

        // Cancelling the dialog only requests cancellation: the storeArchive call in progress
        // finishes, and the loop stops before the next package.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                asyncTask.cancel(false);
            }
        });

        asyncTask.execute((Void) null);

    }

    /**
     * Stores the new query handle for cancelLoadPackages; startTime is captured so the callback
     * can log how long the query took.
     */
    private synchronized void loadPackages() {
        final long startTime = System.currentTimeMillis();
        queryHandle = PackageTable.query(this, true, new PackageTable.QueryResponseListener() {
            @Override
            public void queryComplete(PackageTable packageTable) {
                long time = System.currentTimeMillis() - startTime;
                Log.d(SystemPanel.LOG_TAG, "Loaded package information in " + time + "ms");
                // Stored before the render is posted, because renderPackageList returns early
                // while packageTable is null.
                InstallerListActivity.this.packageTable = packageTable;
                // Posted through uiHandler, created in onCreate, so the views are rebuilt on that
                // thread rather than on whichever thread delivers queryComplete.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        renderPackageList();
                    }
                });
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only re-applies the header orientation and the menu update; the list and the table are
        // kept.
        configureOrientation();
    }

    @Override
    protected void onResume() {
        // Every resume builds a fresh view tree, so all view fields (header, meter, contentFrame,
        // controlMenu) are replaced here before any rendering uses them.
        super.onResume();

        Settings settings = new Settings(this);
        Resources res = getResources();


        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(mainLayout);

        headerLayout = new LinearLayout(this);
        // sp10 was set in onCreate, which runs before the first onResume.
        headerLayout.setPadding(sp10, sp10 / 2, sp10, sp10 / 2);
        headerLayout.setBackgroundColor(0xff2f2f2f);
        mainLayout.addView(headerLayout);

        headerLabelView = new TextView(this);
        headerLabelView.setTextColor(0xffffffff);
        headerLabelView.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams linearParams = LayoutUtil.linear(false, false);
        linearParams.rightMargin = sp10 * 2;
        headerLabelView.setLayoutParams(linearParams);
        headerLayout.addView(headerLabelView);

        {
            LinearLayout headerDataLayout = new LinearLayout(this);
            headerDataLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Weight 1 lets the storage data take all the header width left after the label.
            headerDataLayout.setLayoutParams(LayoutUtil.linear(true, false, 1));
            headerLayout.addView(headerDataLayout);

            memoryUsedView = new TextView(this);
            headerDataLayout.addView(memoryUsedView);

            memoryMeter = new HLineMeter(this);
            // The meter gets weight 1 and sits between the used and free texts, vertically centred
            // between them.
            memoryMeter.setHeight(TypedValue.COMPLEX_UNIT_SP, 12);
            linearParams = LayoutUtil.linear(true, false, 1);
            linearParams.leftMargin = linearParams.rightMargin = sp10;
            linearParams.gravity = Gravity.CENTER_VERTICAL;
            memoryMeter.setLayoutParams(linearParams);
            headerDataLayout.addView(memoryMeter);

            memoryFreeView = new TextView(this);
            headerDataLayout.addView(memoryFreeView);
        }

        contentFrame = new FrameLayout(this);
        linearParams = LayoutUtil.linear(true, true, 1);
        contentFrame.setLayoutParams(linearParams);
        mainLayout.addView(contentFrame);

        controlMenu = UIUtil.newControlMenu(this);
        controlMenu.setCompactWhenPossible(true);
        controlMenu.setLayoutParams(LayoutUtil.linear(true, false));

        DefaultMenuModel mainMenuModel = new DefaultMenuModel();

        {
            // Both sort actions only change sortFlags and re-render from the cached table; no new
            // query runs.
            DefaultMenuModel sortMenuModel = new DefaultMenuModel(res.getString(R.string.sort), res.getDrawable(R.drawable.icon_sort));
            sortMenuModel.addItem(new DefaultActionModel(
                    res.getString(R.string.installer_sort_name),
                    res.getDrawable(R.drawable.icon_sort_name),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sortFlags = 0;
                            listScrollPosition = 0;
                            renderPackageList();
                        }
                    }
            ));
            sortMenuModel.addItem(new DefaultActionModel(
                    res.getString(R.string.installer_sort_size),
                    res.getDrawable(R.drawable.icon_sort_size),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sortFlags = PackageTable.SORT_SIZE;
                            listScrollPosition = 0;
                            renderPackageList();
                        }
                    }
            ));
            mainMenuModel.addItem(sortMenuModel);
        }


        {
            // Filter actions set queryFlags, which renderPackageList combines with sortFlags; like
            // sorting, they re-use the loaded table.
            DefaultMenuModel viewMenuModel = new DefaultMenuModel(res.getString(R.string.installer_filter_menu), res.getDrawable(R.drawable.icon_filter));
            viewMenuModel.addItem(new DefaultActionModel(
                    res.getString(R.string.installer_filter_installed),
                    res.getDrawable(R.drawable.icon_phone),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            queryFlags = PackageTable.QUERY_INSTALLED;
                            listScrollPosition = 0;
                            renderPackageList();
                        }
                    }
            ));
            viewMenuModel.addItem(new DefaultActionModel(
                    res.getString(R.string.installer_filter_archived),
                    res.getDrawable(R.drawable.icon_card),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            queryFlags = PackageTable.QUERY_ARCHIVED;
                            listScrollPosition = 0;
                            renderPackageList();
                        }
                    }
            ));
            viewMenuModel.addItem(new NewLineModel());
            viewMenuModel.addItem(new DefaultActionModel(
                    res.getString(R.string.installer_filter_system),
                    res.getDrawable(R.drawable.icon_app_system),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            queryFlags = PackageTable.QUERY_SYSTEM;
                            listScrollPosition = 0;
                            renderPackageList();
                        }
                    }
            ));
            viewMenuModel.addItem(new DefaultActionModel(
                    res.getString(R.string.installer_filter_all),
                    res.getDrawable(R.drawable.icon_phone_and_card),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The header switch in renderPackageList matches this exact combined
                            // value to choose the "all" label.
                            queryFlags = PackageTable.QUERY_INSTALLED | PackageTable.QUERY_ARCHIVED;
                            listScrollPosition = 0;
                            renderPackageList();
                        }
                    }
            ));
            mainMenuModel.addItem(viewMenuModel);
        }

        // Kept in a field because onMenuKey opens it and its visibility depends on a setting.
        extMenuModel = new DefaultMenuModel(res.getString(R.string.menu), res.getDrawable(R.drawable.icon_menu));
        extMenuModel.addItem(new DefaultActionModel(
                res.getString(R.string.installer_play_store), res.getDrawable(R.drawable.icon_store),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIAction.openMarket(InstallerListActivity.this);
                    }
                }
        ));
        extMenuModel.addItem(new DefaultActionModel(
                res.getString(R.string.installer_archive_all), res.getDrawable(R.drawable.icon_archive),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doArchiveAll();
                    }
                }
        ));
        mainMenuModel.addItem(extMenuModel);
        
        // With this setting off the extended menu is hidden from the control menu; onMenuKey can
        // still open it.
        if (!settings.isMenuButtonEnabled()) {
            controlMenu.setItemVisible(extMenuModel, false);
        }
        
        controlMenu.setModel(mainMenuModel);
        mainLayout.addView(controlMenu);

        // Must follow creation of both headerLayout and controlMenu, since configureOrientation
        // uses both.
        configureOrientation();

        // Spinner shown in contentFrame until renderPackageList removes all its views and adds the
        // list.
        ProgressBar progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(frameParams);
        contentFrame.addView(progressBar);
        // A null table means either the first resume or that an earlier query was cancelled by
        // onPause before completing; both cases start a fresh query.
        if (packageTable == null) {
            loadPackages();
        } else {
            if (openedPackageName != null) {
                // openedPackageName is never cleared, so each later resume refreshes that same
                // package again before rendering.
                packageTable.updatePackage(this, openedPackageName);
            }
            renderPackageList();
        }
    }

    @Override
    public void onMenuKey(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the extended menu.
        controlMenu.openCloseMenu(extMenuModel);
    }

    @Override
    protected void onPause() {
        // A query still pending at pause is cancelled; if it had not yet stored a table, the next
        // onResume queries again.
        cancelLoadPackages();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Makes a running archive task cancel itself at its next package and makes its
        // onPostExecute return early.
        exiting = true;
        if (archiveDialog != null) {
            archiveDialog.dismiss();
        }
        // Dropped so that any later doArchiveAll or renderPackageList call returns without doing
        // anything.
        packageTable = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the thread running onCreate, the UI thread; query results and loaded icons are
        // posted through it.
        uiHandler = new Handler();
        sp10 = LayoutUtil.spToPx(this, 10);
        maxIconSize = LayoutUtil.spToPx(this, 48);
        widthMargin = LayoutUtil.spToPx(this, 6);
        heightMargin = LayoutUtil.spToPx(this, 2);
     }

    /**
     * Returns while no table is loaded. Sorting, filtering and the query callback all re-enter
     * here, and each call replaces the whole list.
     */
    private synchronized void renderPackageList() {
        if (packageTable == null) {
            return;
        }

        // Clears the flag set by a row click, so that archiving can run again after returning from
        // the package screen.
        exiting = false;

        // The filter and sort values are combined into a single argument. The sort menu sets 0 for
        // name and SORT_SIZE for size.
        PackageDO[] packages = packageTable.getPackages(queryFlags | sortFlags);
        Resources res = getResources();

        contentFrame.removeAllViews();

        // QUERY_SYSTEM selects system packages and reads /system; every other filter reads /data.
        boolean systemPackages = (queryFlags & PackageTable.QUERY_SYSTEM) != 0;
        // Storage stats follow the filter: /system for system packages, /data otherwise.
        StatFs stat = systemPackages ? new StatFs("/system") : new StatFs("/data");

        long blockSize = stat.getBlockSize();
        // The int block counts are multiplied by the long blockSize, so the products are computed
        // in long and cannot overflow int.
        long free = stat.getAvailableBlocks() * blockSize;
        long capacity = stat.getBlockCount() * blockSize;

        memoryUsedView.setText(res.getString(systemPackages ? R.string.installer_memory_used_system_format : R.string.installer_memory_used_format,
                (capacity - free) / (1024L * 1024L)));

        memoryFreeView.setText(res.getString(R.string.installer_memory_free_format, free / (1024L * 1024L)));

        // Usage in tenths of a percent, 0 to 1000: 2 GiB used of 8 GiB gives 0.25 * 1000 = 250.
        int usage = (int) ((float) (capacity - free) / capacity * 1000f);
        memoryMeter.setValue(usage);

        String headerText = "";
        if (systemPackages) {
            headerText = res.getString(R.string.installer_header_system);
        } else {
            // QUERY_SYSTEM is already handled above. Any other value leaves the header with only the
            // count.
            switch (queryFlags) {
            case PackageTable.QUERY_INSTALLED:
                headerText = res.getString(R.string.installer_header_installed);
                break;
            case PackageTable.QUERY_ARCHIVED:
                headerText = res.getString(R.string.installer_header_archived);
                break;
            case PackageTable.QUERY_INSTALLED | PackageTable.QUERY_ARCHIVED:
                headerText = res.getString(R.string.installer_header_all);
                break;
            }
        }
        // The count is the length of the filtered array, appended in parentheses to the label.
        headerLabelView.setText(headerText + " (" + packages.length + ")");

        // A new ListView each render; the click listener reads this field to save the scroll
        // position.
        packageListView = new ListView(this);
        packageListView.setVerticalFadingEdgeEnabled(true);
        packageListView.setDivider(null);
        packageListView.setFastScrollEnabled(true);
        packageListView.setAdapter(new PackageListAdapter(packages));
        // Restores the saved position, or the top after a sort or filter change.
        packageListView.setSelectionFromTop(listScrollPosition, 0);
        contentFrame.addView(packageListView);
    }

    /**
     * Each setPackage call starts a new thread. Threads wait on appIconRenderLock, and one whose
     * view was bound to another package in the meantime returns without loading. A loaded icon is
     * applied only if the view still shows the same package when the post runs.
     */
    private class AppIconView extends ImageView {
        private PackageDO packageData;

        public AppIconView(Context context) {
            super(context);
        }

        /**
         * Synchronized on the view, like the posted block below, so binding a new package and
         * checking it before setImageDrawable do not interleave.
         */
        public synchronized void setPackage(final PackageDO packageData) {
            this.packageData = packageData;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (appIconRenderLock) {
                        if (AppIconView.this.packageData != packageData) {
                            return;
                        }
                        final Drawable icon = packageData.loadIcon();
                        // A null icon leaves the gray placeholder that setPackageData set.
                        if (icon != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (AppIconView.this) {
                                        if (AppIconView.this.packageData == packageData) {
                                            setImageDrawable(icon);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * One list row: the icon on the left, and a column with the label, the package name and an
     * install-state line. Each row is built once and then re-bound by the adapter for each package
     * it shows.
     */
    private class PackageItem extends LinearLayout {
        private AppIconView appIcon;
        private TextView packageLabel;
        private TextView packageNameText;
        private TextView installStateText;

        public PackageItem() {
            super(InstallerListActivity.this);
            this.setOnClickListener(packageClickListener);

            // Tall enough for a full-size icon plus its top and bottom margins.
            setMinimumHeight(maxIconSize + (heightMargin * 2));

            setOrientation(HORIZONTAL);
            appIcon = new AppIconView(InstallerListActivity.this);
            LinearLayout.LayoutParams linearParams = LayoutUtil.linear(false, false);
            linearParams.width = maxIconSize;
            linearParams.leftMargin = linearParams.rightMargin = widthMargin;
            linearParams.topMargin = linearParams.bottomMargin = heightMargin;
            appIcon.setLayoutParams(linearParams);
            appIcon.setImageResource(R.drawable.icon_app_gray);
            appIcon.setAdjustViewBounds(true);
            appIcon.setMinimumHeight(maxIconSize);
            appIcon.setMaxWidth(maxIconSize);
            appIcon.setMaxHeight(maxIconSize);
            addView(appIcon);

            LinearLayout contentLayout = new LinearLayout(InstallerListActivity.this);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            addView(contentLayout);

            packageLabel = new TextView(InstallerListActivity.this);
            // Light typeface at 20sp where supported; otherwise bold at 18sp.
            if (Typefaces.LIGHT_SUPPORT) {
                packageLabel.setTypeface(Typefaces.LIGHT);
                packageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            } else {
                packageLabel.setTypeface(null, Typeface.BOLD);                
                packageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            packageLabel.setTextColor(0xffffffff);
            contentLayout.addView(packageLabel);

            packageNameText = new TextView(InstallerListActivity.this);
            packageNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            packageNameText.setTextColor(0x9fffffff);
            contentLayout.addView(packageNameText);


            installStateText = new TextView(InstallerListActivity.this);
            installStateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            installStateText.setTextColor(0x6fffffff);
            contentLayout.addView(installStateText);
        }

        /**
         * The tag is what packageClickListener reads. Disabled packages get a formatted label and
         * a red background.
         */
        private void setPackageData(PackageDO packageData) {
            setTag(packageData);
            packageNameText.setText(packageData.getPackageName());

            if (packageData.isEnabled()) {
                packageLabel.setText(packageData.getLabel());
                setBackgroundResource(R.drawable.panel_background);
            } else {
                packageLabel.setText(getString(R.string.installer_package_label_disabled_format, packageData.getLabel()));
                setBackgroundResource(R.drawable.panel_background_red);
            }

            setPadding(sp10 / 2, 0, sp10 / 2, sp10 / 2);

            // Parts are joined with ", " in this order: installed version or not-installed, copy
            // protection, archived count, then size for installed packages.
            List<CharSequence> installState = new ArrayList<CharSequence>();
            if (packageData.isInstalled()) {
                installState.add(getString(R.string.installer_package_install_state_installed_format, packageData
                        .getInstalledVersionName()));
            } else {
                installState.add(getString(R.string.installer_package_install_state_not_installed));
            }
            if (packageData.isCopyProtected()) {
                installState.add(getString(R.string.installer_package_install_state_copy_protected));
            }
            int archivedCount = packageData.getArchivedVersionCount();
            if (archivedCount > 0) {
                installState.add(getString(R.string.installer_package_install_state_archived_format, archivedCount));
            }

            if (packageData.isInstalled()) {
                // The installed size is divided by 1024 before formatting, so formatMemory
                // receives it in units of 1024 bytes.
                installState.add(StringUtil.formatMemory(packageData.getInstalledSize() / 1024L));
            }
            installStateText.setText(StringUtil.join(installState, ", "));
            // Reset to the gray placeholder first, so a re-used row doesn't show the previous
            // package's icon while the new one loads.
            appIcon.setImageResource(R.drawable.icon_app_gray);
            appIcon.setPackage(packageData);
        }

    }

    /**
     * Serves the array fixed when renderPackageList ran; later sort or filter changes build a new
     * adapter.
     */
    private class PackageListAdapter extends BaseAdapter {
        private PackageDO packages[];

        PackageListAdapter(PackageDO packages[]) {
            this.packages = packages;
        }

        @Override
        public int getCount() {
            return packages.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the package; getView indexes the array
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup itemGroup) {

            // Only PackageItem views are ever returned by this adapter, so a recycled view can be
            // cast and re-bound.
            PackageItem view = (PackageItem) convertView;

            if (view == null) {
                view = new PackageItem();
            }

            view.setPackageData(packages[position]);

            return view;
        }
    }
}
