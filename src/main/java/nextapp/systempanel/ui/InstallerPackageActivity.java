/*
 * Shows one package's installed copy next to its stored archive copies, and offers actions on
 * whichever side is selected. updateState is the single refresh path: loadInstallData rereads the
 * installed PackageInfo and the archived version list, the view side is corrected to a side that
 * exists, the two selector tiles are repainted, the details pane is rebuilt and a fresh menu model
 * is installed. The fields viewingInstalled and viewingArchivedVersion choose what is shown, with
 * -1 meaning the list of archived versions rather than a single version. onCreate only builds
 * empty views, and onResume, which Android calls after onCreate, fills them through updateState.
 * Every user action (archive, erase, install, uninstall, tile or version tap) ends by calling
 * updateState, directly or after a dialog or background task.
 */
package nextapp.systempanel.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.controlmenu.MenuModel;
import nextapp.af.controlmenu.NewLineModel;
import nextapp.af.util.InfoTable;
import nextapp.af.util.LayoutUtil;
import nextapp.af.util.StringUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.data.PackageDO;
import nextapp.systempanel.data.PackageHome;
import nextapp.systempanel.data.PackageUtil;

public class InstallerPackageActivity extends BaseActivity {
    /**
     * Intent extra key holding the package to show; onCreate reads it once into packageName.
     */
    public static final String EXTRA_PACKAGE_NAME = "packageName";

    private LinearLayout archivedContainer;
    private TextView archivedDescription;
    private ImageView archivedIcon;
    private TextView archivedVersion;
    /**
     * Version codes of the stored archives, reloaded on every refresh; loadInstallData treats the
     * last element as the latest archive, and the list view pairs each element by position with a
     * display name.
     */
    private int[] archivedVersions;
    private AppBanner banner;
    private ControlMenu controlMenu;
    private LinearLayout detailsContainer;

    /**
     * Created once in onCreate, then emptied and refilled by every createMenuModel call and nested
     * inside each new main model, so onMenuKey can keep toggling the same instance.
     */
    private DefaultMenuModel extMenuModel;
    private LinearLayout installedContainer;
    private TextView installedDescription;
    private ImageView installedIcon;
    private TextView installedVersion;
    private String packageName;

    /**
     * Each is null when there is nothing to show: no archive matches viewingArchivedVersion, the
     * package is not installed, or there is no archive (or the latest archive could not be
     * parsed).
     */
    private PackageInfo displayedArchivedPackageInfo = null;
    private PackageInfo installedPackageInfo = null;
    private PackageInfo latestArchivedPackageInfo = null;

    /**
     * -1 selects the overview list of all archived versions; any other value is a version code
     * picked from that list.
     */
    private int viewingArchivedVersion = -1;
    /**
     * Requested side; updateState may override it when only one side has data.
     */
    private boolean viewingInstalled = true;

    /**
     * Builds the archive overview: one button per archived version, whose tag holds its version
     * code so a tap selects that version and refreshes into its details.
     */
    private View createArchiveOverviewDetailsView() {
        Resources res = getResources();

        LinearLayout detailsLayout = new LinearLayout(this);
        detailsLayout.setOrientation(LinearLayout.VERTICAL);

        InfoTable infoTable = UIUtil.newListInfoTable(this);
        detailsLayout.addView(infoTable);

        infoTable.addHeader(res.getString(R.string.installer_header_details_archive_list));

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was stored as an autoboxed Integer below, so this cast unboxes the
                // version code.
                int version = (Integer) v.getTag();
                viewingArchivedVersion = version;
                updateState();
            }
        };

        // Names and archivedVersions are indexed with the same i, so each name is paired with the
        // version code at the same position.
        String[] archiveVersionNames = PackageHome.getArchiveVersionNames(this, packageName, archivedVersions);
        for (int i = 0; i < archiveVersionNames.length; i++) {
            Button button = new Button(this);
            button.setTag(archivedVersions[i]);
            button.setText(archiveVersionNames[i]);
            button.setTextColor(Color.WHITE);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            button.setBackgroundResource(R.drawable.control_button);
            button.setOnClickListener(onClickListener);
            infoTable.addItem(button);
        }

        return detailsLayout;
    }

    /**
     * Builds the details table for the installed package (installed true) or one archived version;
     * installed-only rows read live state from PackageDO, while archive rows use the archive's
     * versionCode.
     */
    private View createPackageDetailsView(PackageInfo packageInfo, boolean installed) {
        Resources res = getResources();
        PackageDO packageData = new PackageDO(this, packageName);

        LinearLayout detailsLayout = new LinearLayout(this);
        detailsLayout.setOrientation(LinearLayout.VERTICAL);

        InfoTable infoTable = UIUtil.newListInfoTable(this);
        detailsLayout.addView(infoTable);

        infoTable.addHeader(res.getString(installed ? R.string.installer_header_details_installed
                : R.string.installer_header_details_archived));

        // A null PackageInfo, for example an archive that no longer matches or could not be
        // parsed, yields just one "no information" row.
        if (packageInfo == null) {
            infoTable.addTextItem(null, res.getString(R.string.installer_item_no_information));
        } else {

        	if (installed) {
                infoTable.addTextItem(res.getString(R.string.installer_prompt_enabled),
                        res.getString(packageData.isEnabled() ? R.string.yes
                                : R.string.no));
        	}
        	
            if (installed) {
                infoTable.addTextItem(res.getString(R.string.installer_prompt_copy_protected),
                        res.getString(packageData.isCopyProtected() ? R.string.yes
                                : R.string.no));
            }

            // The size from PackageDO is divided by 1024 with long integer division before
            // formatting, so 3000 becomes 2.
            if (installed) {
                infoTable.addTextItem(res.getString(R.string.installer_prompt_package_size),
                        StringUtil.formatMemory(packageData.getInstalledSize() / 1024l));
        	} else {
                infoTable.addTextItem(res.getString(R.string.installer_prompt_package_size),
                        StringUtil.formatMemory(packageData.getArchivedVersionSize(packageInfo.versionCode) / 1024l));
            }

            // Shown as name plus revision, e.g. versionName "1.2" and versionCode 15 give "1.2
            // (R15)".
            infoTable.addTextItem(res.getString(R.string.installer_prompt_version), packageInfo.versionName + " (R" + packageInfo.versionCode + ")");

            // The installed copy reports its APK path from applicationInfo; an archive reports the
            // file PackageHome derives from package name and version code.
            if (installed) {
                infoTable.addTextItem(res.getString(R.string.installer_prompt_location),
                        packageInfo.applicationInfo.sourceDir);
        	} else {
                infoTable.addTextItem(res.getString(R.string.installer_prompt_location),
                    PackageHome.getArchiveFile(packageName, packageInfo.versionCode).getAbsolutePath());
            }

            if (installed) {

                long installTime = PackageUtil.getFirstInstallTime(packageInfo);
                long updateTime = PackageUtil.getLastUpdateTime(packageInfo);
                // A time of 0 is treated as unavailable and its row is left out.
                if (installTime != 0L) {
                    infoTable.addTextItem(res.getString(R.string.installer_prompt_first_installed), StringUtil
                            .formatDateTimeAbsoluteAndRelative(this, installTime, true));
                }

                if (updateTime != 0) {
                    infoTable.addTextItem(res.getString(R.string.installer_prompt_last_updated), StringUtil
                            .formatDateTimeAbsoluteAndRelative(this, updateTime, true));
                }
            }

            infoTable.addHeader(res.getString(R.string.installer_prompt_permissions));
            // requestedPermissions is only filled because loadInstallData asks for
            // GET_PERMISSIONS; null means the package requests none.
            if (packageInfo.requestedPermissions == null) {
                infoTable.addTextItem(null, res.getString(R.string.installer_item_no_permissions));
            } else {
                PackageManager pm = getPackageManager();
                for (String permission : packageInfo.requestedPermissions) {
                    try {
                        // Each permission is shown by its readable label; a permission the system
                        // does not know raises NameNotFoundException and is shown by its raw name
                        // instead.
                        PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);

                        CharSequence label = permissionInfo.loadLabel(pm);
                        infoTable.addTextItem(null, label);

                    } catch (NameNotFoundException e) {
                        infoTable.addTextItem(null, permission);
                    }

                }
            }
        }

        return detailsLayout;
    }

    /**
     * Builds a new main menu for the current side and selection; the shared extMenuModel is
     * emptied first because it is reused, so items would otherwise pile up on each refresh.
     */
    private MenuModel createMenuModel(PackageDO packageData) {
        Resources res = getResources();

        DefaultMenuModel mainMenuModel = new DefaultMenuModel();
        extMenuModel.removeAllItems();

        if (viewingInstalled) {
            DefaultActionModel uninstallAction = new DefaultActionModel(res.getString(R.string.installer_uninstall),
                    res.getDrawable(R.drawable.icon_uninstall), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doUninstall();
                        }
                    });

            // Uninstall stays visible but disabled for a package that is not installed or is a
            // system package.
            if (!packageData.isInstalled() || packageData.isSystem()) {
                uninstallAction.setEnabled(false);
            }
            mainMenuModel.addItem(uninstallAction);

            DefaultActionModel archiveAction = new DefaultActionModel(res.getString(R.string.installer_archive),
                    res.getDrawable(R.drawable.icon_archive), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doArchiveCreate();
                        }
                    });
            // Archiving additionally needs a package that is not copy-protected.
            if (!packageData.isInstalled() || packageData.isCopyProtected() || packageData.isSystem()) {
                archiveAction.setEnabled(false);
            }
            mainMenuModel.addItem(archiveAction);
        } else {

            // On the archive side, the overview list offers erasing every archive, while a chosen
            // version offers install and erase of that one version code.
            if (viewingArchivedVersion == -1) {
                mainMenuModel.addItem(new DefaultActionModel(res.getString(R.string.installer_archive_erase_all), res
                        .getDrawable(R.drawable.icon_archive_erase_all), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doArchiveEraseAll();
                    }
                }));
            } else {

                mainMenuModel.addItem(new DefaultActionModel(res.getString(R.string.installer_install), res
                        .getDrawable(R.drawable.icon_install), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doInstall();
                    }
                }));
                mainMenuModel.addItem(new DefaultActionModel(res.getString(R.string.installer_archive_erase), res
                        .getDrawable(R.drawable.icon_archive_erase), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doArchiveErase();
                    }
                }));
            }
        }

        // The extended menu is nested as one item of the main menu; it is filled below, after
        // being added.
        mainMenuModel.addItem(extMenuModel);

        DefaultActionModel openAction = new DefaultActionModel(res.getString(R.string.open), res
                .getDrawable(R.drawable.icon_play), new OnClickListener() {
            @Override
            public void onClick(View view) {
                UIAction.openTask(InstallerPackageActivity.this, packageName);
            }
        });
        // Opening the app only makes sense while it is installed, so the action is enabled from
        // live package state.
        openAction.setEnabled(packageData.isInstalled());

        extMenuModel.addItem(openAction);

        extMenuModel.addItem(new DefaultActionModel(res.getString(R.string.installer_play_store), res
                .getDrawable(R.drawable.icon_store), new OnClickListener() {
            @Override
            public void onClick(View view) {
                UIAction.openMarketForPackageName(InstallerPackageActivity.this, packageName);
            }
        }));

        extMenuModel.addItem(new NewLineModel());
        
        // The control panel entry is added only when this build-wide flag is set.
        if (SystemPanel.PROCESS_CONTROL_PANEL_SUPPORT) {
        	DefaultActionModel controlPanelAction = new DefaultActionModel(res.getString(R.string.details_control_panel), res
                    .getDrawable(R.drawable.icon_app_internal), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIAction.openPackageControlPanel(InstallerPackageActivity.this, packageName);
                }
            });
        	
        	extMenuModel.addItem(controlPanelAction);
        }

        DefaultActionModel appDetailsAction = new DefaultActionModel(res.getString(R.string.details),
                res.getDrawable(R.drawable.icon_sysinfo), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIAction.openProcessDetails(InstallerPackageActivity.this, packageName);
                    }
                });
        
        extMenuModel.addItem(appDetailsAction);

        return mainMenuModel;
    }

    private void displayNotification(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Same toast as displayNotification, plus a debug log entry tagged with the class name.
     */
    private void displayError(String error) {
    	Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    	Log.d(InstallerPackageActivity.class.getName(), error);
    }

    /**
     * Archives the installed version; when an archive for that version code already exists, the
     * user must first confirm overwriting it, and a null negative listener lets Cancel just close
     * the dialog.
     */
    private void doArchiveCreate() {

        PackageDO packageData = new PackageDO(this, packageName);
        File testFile = PackageHome.getArchiveFile(packageName, packageData.getInstalledVersionCode());
        if (testFile.exists()) {
            // Confirm overwrite first;
            Resources res = getResources();
            Builder dialogBuilder = new Builder(this);
            dialogBuilder.setTitle(res.getString(R.string.installer_dialog_overwrite_archive_title));
            dialogBuilder.setMessage(res.getString(R.string.installer_dialog_overwrite_archive_message));
            dialogBuilder.setPositiveButton(res.getString(R.string.installer_dialog_overwrite_confirm_button),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            doArchiveCreateAction();
                        }
                    });
            dialogBuilder.setNegativeButton(res.getString(R.string.cancel), null);
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();

        } else {
            doArchiveCreateAction();
        }
    }

    /**
     * Shows a modal indeterminate progress dialog, writes the archive on a background thread, then
     * on the UI thread dismisses the dialog, reports the outcome and refreshes so the new archive
     * appears.
     */
    private void doArchiveCreateAction() {

        final Resources res = this.getResources();
        final ProgressDialog dialog = ProgressDialog.show(InstallerPackageActivity.this, "", res
                .getString(R.string.installer_archive_progress), true);

        (new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... unused) {
                boolean result;
                // An IOException is logged and turned into a false result, so onPostExecute
                // reports failure instead of the task failing.
                try {
                    PackageHome.storeArchive(InstallerPackageActivity.this, packageName);
                    result = true;
                } catch (IOException ex) {
                    Log.d(InstallerPackageActivity.class.getName(), "Archive error.", ex);
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismiss();
                if (result) {
                    Toast.makeText(InstallerPackageActivity.this, res.getString(R.string.installer_toast_archived) + " "
                            + packageName, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(InstallerPackageActivity.this, res.getString(R.string.installer_toast_archive_failed)
                            + " " + packageName, Toast.LENGTH_SHORT).show();
                }

                // Refresh after both outcomes so the archive tile and menu reflect what is now on
                // storage.
                updateState();
            }
        }).execute((Void) null);
    }

    /**
     * Erases the archive with version code viewingArchivedVersion, read when the confirm button is
     * tapped.
     */
    private void doArchiveErase() {
        Resources res = getResources();

        Builder builder = new Builder(this);
        builder.setTitle(res.getString(R.string.installer_dialog_erase_title));
        builder.setMessage(res.getString(R.string.installer_dialog_erase_message));
        builder.setPositiveButton(res.getString(R.string.installer_dialog_erase_confirm_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (PackageHome.eraseArchiveVersion(packageName, viewingArchivedVersion)) {
                            displayNotification(getResources().getString(R.string.installer_notification_erase) + " " + packageName);
                        } else {
                        	displayError(getResources().getString(R.string.installer_notification_fail_erase) + " " + packageName);
                        }

                        // After the erase, loadInstallData finds no matching version, so the pane
                        // shows "no information"; if that was the only archive, updateState
                        // switches to the installed side.
                        updateState();
                    }
                });

        builder.setNegativeButton(res.getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Erases every stored archive of the package after confirmation; on success archivedVersions
     * becomes empty and updateState forces the installed side.
     */
    private void doArchiveEraseAll() {
        final Resources res = getResources();

        Builder builder = new Builder(this);
        builder.setTitle(res.getString(R.string.installer_dialog_erase_all_title));
        builder.setMessage(res.getString(R.string.installer_dialog_erase_all_message));
        builder.setPositiveButton(res.getString(R.string.installer_dialog_erase_all_confirm_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (PackageHome.eraseAllArchiveVersions(packageName)) {
                            displayNotification(res.getString(R.string.installer_notification_erase_all)
                                    + " " + packageName);
                        } else {
                        	displayError(res.getString(R.string.installer_notification_fail_erase_all)
                                    + " " + packageName);
                        }

                        updateState();
                    }
                });
        builder.setNegativeButton(res.getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Hands the selected archive version to UIAction; onResume refreshes again when this activity
     * comes back to the foreground.
     */
    private void doInstall() {
        UIAction.installFromArchive(this, packageName, viewingArchivedVersion);
        updateState();
    }

    private void doUninstall() {
    	UIAction.uninstall(this, packageName);
    	updateState();
    }
    /**
     * Reloads all package data for a refresh: the archived version list, the installed info, the
     * latest archive's info and the info of the selected archive version.
     */
    private void loadInstallData() {
        PackageManager pm = getPackageManager();

        archivedVersions = PackageHome.getArchiveVersions(packageName);

        installedPackageInfo = null;
        try {
            // GET_PERMISSIONS is needed so the details view can list requestedPermissions; a
            // NameNotFoundException leaves the field null, meaning not installed.
            installedPackageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (NameNotFoundException e) {
            // Package is not installed.
        }

        latestArchivedPackageInfo = null;
        if (archivedVersions.length > 0) {
            // The last element of archivedVersions is taken as the latest archive;
            // getPackageArchiveInfo returns null if the file cannot be parsed.
            File archiveFile = PackageHome.getArchiveFile(packageName, archivedVersions[archivedVersions.length - 1]);
            latestArchivedPackageInfo = pm.getPackageArchiveInfo(archiveFile.getAbsolutePath(),
                    PackageManager.GET_PERMISSIONS);
        }

        displayedArchivedPackageInfo = null;
        // Linear search for the selected version code; with no match, including after it was
        // erased, the field stays null.
        for (int i : archivedVersions) {
            if (i == viewingArchivedVersion) {
                File archiveFile = PackageHome.getArchiveFile(packageName, i);
                displayedArchivedPackageInfo = pm.getPackageArchiveInfo(archiveFile.getAbsolutePath(),
                        PackageManager.GET_PERMISSIONS);
                break;
            }
        }
    }

    /**
     * Builds the fixed layout once: a scrolling column with banner, a row of two selector tiles
     * and an empty details container, above a control menu anchored at the bottom; data is filled
     * in later by updateState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        Settings settings = new Settings(this);

        // The launching intent must carry extras with the package name; it is kept for the
        // activity's whole life.
        packageName = getIntent().getExtras().getString(EXTRA_PACKAGE_NAME);

        // Shared spacing: each tile has a full outer margin and half an inner margin, so the gap
        // between tiles is about one padding, e.g. 25px gives 12 + 12 = 24px.
        int padding = LayoutUtil.spToPx(this, 10);

        LinearLayout outerLayout = new LinearLayout(this);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        this.setContentView(outerLayout);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalFadingEdgeEnabled(true);
        // Weight 1 lets the scroll view take the height left over after the control menu.
        scrollView.setLayoutParams(LayoutUtil.linear(true, true, 1));
        outerLayout.addView(scrollView);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        banner = new AppBanner(this, null, null, packageName);
        banner.setLayoutParams(LayoutUtil.linear(true, false));
        banner.setPadding(0, 0, 0, padding);
        contentLayout.addView(banner);

        LinearLayout row = new LinearLayout(this);
        row.setLayoutParams(LayoutUtil.linear(true, false));
        contentLayout.addView(row);

        installedContainer = new LinearLayout(this);
        installedContainer.setOrientation(LinearLayout.VERTICAL);
        installedContainer.setBackgroundResource(R.drawable.selection_active);
        LinearLayout.LayoutParams linearLayoutParams = LayoutUtil.linear(true, true, 1);
        linearLayoutParams.leftMargin = padding;
        linearLayoutParams.rightMargin = padding / 2;
        installedContainer.setLayoutParams(linearLayoutParams);
        // Tapping the left tile selects the installed side; updateState disables the tile when
        // nothing is installed, so the tap is then ignored.
        installedContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInstalled();
            }
        });
        row.addView(installedContainer);

        installedDescription = new TextView(this);
        installedContainer.addView(installedDescription);

        installedIcon = new ImageView(this);
        installedIcon.setImageResource(R.drawable.installer_installed);
        installedContainer.addView(installedIcon);

        installedVersion = new TextView(this);
        linearLayoutParams = LayoutUtil.linear(false, false);
        linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        installedVersion.setLayoutParams(linearLayoutParams);
        installedContainer.addView(installedVersion);

        archivedContainer = new LinearLayout(this);
        archivedContainer.setOrientation(LinearLayout.VERTICAL);
        archivedContainer.setBackgroundResource(R.drawable.selection_inactive);
        linearLayoutParams = LayoutUtil.linear(true, true, 1);
        linearLayoutParams.leftMargin = padding / 2;
        linearLayoutParams.rightMargin = padding;
        archivedContainer.setLayoutParams(linearLayoutParams);
        // Tapping the right tile opens the archive overview list.
        archivedContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showArchived();
            }
        });
        row.addView(archivedContainer);

        archivedDescription = new TextView(this);
        archivedContainer.addView(archivedDescription);

        archivedIcon = new ImageView(this);
        archivedIcon.setImageResource(R.drawable.installer_archived);
        archivedContainer.addView(archivedIcon);

        archivedVersion = new TextView(this);
        archivedVersion.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayoutParams = LayoutUtil.linear(false, false);
        linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        archivedVersion.setLayoutParams(linearLayoutParams);
        archivedContainer.addView(archivedVersion);

        detailsContainer = new LinearLayout(this);
        detailsContainer.setOrientation(LinearLayout.VERTICAL);
        linearLayoutParams = LayoutUtil.linear(true, false);
        linearLayoutParams.topMargin = padding;
        detailsContainer.setLayoutParams(linearLayoutParams);
        contentLayout.addView(detailsContainer);

        controlMenu = UIUtil.newControlMenu(this);
        controlMenu.setCompactWhenPossible(true);
        controlMenu.setLayoutParams(LayoutUtil.linear(true, false));
        // The extended menu model exists before the first createMenuModel call, which clears and
        // refills it.
        extMenuModel = new DefaultMenuModel(res.getString(R.string.menu), res.getDrawable(R.drawable.icon_menu));
        // With the menu button setting off, the menu item is hidden from the bar; onMenuKey still
        // opens and closes it.
        if (!settings.isMenuButtonEnabled()) {
            controlMenu.setItemVisible(extMenuModel, false);
        }
        outerLayout.addView(controlMenu);
    }

    /**
     * The hardware menu key toggles the extended menu.
     */
    @Override
    public void onMenuKey(int keyCode, KeyEvent event) {
        controlMenu.openCloseMenu(extMenuModel);
    }

    /**
     * Runs on every return to the foreground, so changes made elsewhere, such as an install or
     * uninstall, show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateState();
    }

    private void showArchived() {
        // Always returns to the overview list rather than a previously chosen version.
        viewingArchivedVersion = -1;
        viewingInstalled = false;
        updateState();
    }

    private void showInstalled() {
        viewingInstalled = true;
        updateState();
    }

    /**
     * Central refresh; reloads data first because the side correction, tiles, details and menu all
     * read the fields loadInstallData sets.
     */
    private void updateState() {
        PackageDO packageData = new PackageDO(this, packageName);
        Resources res = getResources();

        loadInstallData();

        // With no archives the installed side is forced; with archives but no installed package
        // the archive side is forced; with both, the user's choice is kept.
        if (archivedVersions.length == 0) {
            viewingInstalled = true;
        } else if (installedPackageInfo == null) {
            viewingInstalled = false;
        }

        CharSequence label = packageData.getLabel();
        Drawable icon = packageData.loadIcon();
        // Label and icon are only applied when available, so the banner keeps its previous values
        // otherwise.
        if (label != null) {
            banner.setTitle(label);
        }
        if (icon != null) {
            banner.setIcon(icon);
        }

        installedContainer.setBackgroundResource(viewingInstalled ? R.drawable.selection_active
                : R.drawable.selection_inactive);
        installedContainer.setEnabled(installedPackageInfo != null);
        // A copy-protected package shows the protected icon at full opacity; otherwise the icon is
        // dimmed to alpha 95 of 255 when not installed.
        if (packageData.isCopyProtected()) {
            installedIcon.setAlpha(255);
            installedIcon.setImageResource(R.drawable.installer_installed_protected);
        } else {
            installedIcon.setAlpha(installedPackageInfo == null ? 95 : 255);
            installedIcon.setImageResource(R.drawable.installer_installed);
        }
        installedDescription.setText(installedPackageInfo == null ? R.string.installer_status_not_installed
                : R.string.installer_status_installed);
        installedVersion.setText(installedPackageInfo == null ? null : installedPackageInfo.versionName);

        archivedContainer.setBackgroundResource(viewingInstalled ? R.drawable.selection_inactive
                : R.drawable.selection_active);
        // Enabled only when the latest archive parsed, so a tile with stored but unreadable
        // archives cannot be selected.
        archivedContainer.setEnabled(latestArchivedPackageInfo != null);
        archivedIcon.setAlpha(latestArchivedPackageInfo != null ? 255 : 95);
        archivedDescription.setText(latestArchivedPackageInfo == null ? R.string.installer_status_not_archived
                : R.string.installer_status_archived);
        if (latestArchivedPackageInfo == null) {
            archivedVersion.setText(null);
        } else {
            String text = latestArchivedPackageInfo.versionName;
            // With more than one archive the older ones are counted, e.g. three versions show the
            // latest name and "(+2 " followed by the installer_additional string.
            if (archivedVersions.length > 1) {
                text += "\n" + "(+" + (archivedVersions.length - 1) + " " + res.getString(R.string.installer_additional) + ")";
            }
            archivedVersion.setText(text);
        }

        // The details pane is rebuilt from scratch on each refresh; on the installed side with
        // nothing installed it stays empty.
        detailsContainer.removeAllViews();
        if (viewingInstalled) {
            if (installedPackageInfo != null) {
                detailsContainer.addView(createPackageDetailsView(installedPackageInfo, true));
            }
        } else {
            if (viewingArchivedVersion == -1) {
                detailsContainer.addView(createArchiveOverviewDetailsView());
            } else {
                detailsContainer.addView(createPackageDetailsView(displayedArchivedPackageInfo, false));
            }
        }

        // The menu is rebuilt last, after viewingInstalled has been corrected, so its actions
        // match the side actually shown.
        controlMenu.setModel(createMenuModel(packageData));
    }
}
