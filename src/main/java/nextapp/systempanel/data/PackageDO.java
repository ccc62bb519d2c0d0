/*
 * Describes one application package by name, whether it is installed or present only as an
 * archive. For an installed package the constructor takes the version, source location and enabled
 * state from the PackageManager and gets the label from ApplicationNameCache, loading and caching
 * it on a miss. For a missing package it falls back to PackageHome archive info for the label.
 * Disk size, copy protection and the archived version list are computed lazily on first request.
 * Instances order by label then package name, are equal by package name alone, and SIZE_COMPARATOR
 * orders them largest first.
 */
package nextapp.systempanel.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

import nextapp.af.util.FileUtil;

public class PackageDO implements Comparable {
    private Context context;
    private String packageName;
    private PackageInfo installedPackageInfo;
    private String installedVersionName;
    private int installedVersionCode;

    private String label;

    /**
     * Null until isCopyProtected first computes it.
     */
    private Boolean copyProtected;
    private boolean installed = false;
    private boolean system = false;
    private boolean enabled = true;

    private int[] archivedVersions;
    /**
     * -1 marks a size not yet computed, and it stays -1 for a package that isn't installed.
     */
    private long installedSize = -1;

    private PackageHome.ArchiveInfo archiveInfo;

    private static String getDalvikCacheFile(String sourceDir) {
        String classesCacheFile = sourceDir.startsWith("/") ? sourceDir.substring(1) : sourceDir;
        classesCacheFile = classesCacheFile.replace("/", "@") + "@classes.dex";
        return "/data/dalvik-cache/" + classesCacheFile;
    }

    public PackageDO(Context context, String packageName) {
        this.copyProtected = null;
        this.context = context;
        this.packageName = packageName;
        
        PackageManager pm = context.getPackageManager();
        try {
            this.installedPackageInfo = pm.getPackageInfo(packageName, 0);
            this.installed = true;
            this.installedVersionName = installedPackageInfo.versionName;
            this.installedVersionCode = installedPackageInfo.versionCode;

            label = ApplicationNameCache.getApplicationName(context, packageName);
            if (label == null) {
                label = String.valueOf(installedPackageInfo.applicationInfo.loadLabel(pm));
                // Caching the label lets later instances skip loadLabel; ApplicationNameCache
                // writes it to disk only when its save is called.
                ApplicationNameCache.updateApplicationName(context, packageName, label);
            }
            system = installedPackageInfo.applicationInfo.sourceDir.startsWith("/system");
            enabled = installedPackageInfo.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        // Only uninstalled packages consult the archive, and if neither source has data the label
        // stays null.
        if (!installed) {
            try {
                archiveInfo = PackageHome.loadArchiveInfo(context, packageName);
                if (archiveInfo != null) {
                    label = archiveInfo.getLabel();
                }
            } catch (IOException ex) {
                Log.e(PackageDO.class.getName(), "Cannot read archive info for " + packageName, ex);
            }
        }
    }

    @Override
    public int compareTo(Object object) {
        // Stays -1 for a non-PackageDO argument and when only the other label is null, which
        // places labeled packages ahead of unlabeled ones.
        int comparisonValue = -1;

        if (object instanceof PackageDO) {
            PackageDO that = (PackageDO) object;
            if (that.label != null) {
                if (this.label == null) {
                    comparisonValue = 1;
                } else {
                    // Labels compare without regard to case, and equal labels fall back to the
                    // case-sensitive package name, so "Maps" and "maps" still get a fixed order.
                    comparisonValue = String.valueOf(this.label).compareToIgnoreCase(String.valueOf(that.label));
                    if (comparisonValue == 0) {
                        comparisonValue = String.valueOf(this.packageName).compareTo(String.valueOf(that.packageName));
                    }
                }
            } else if (this.label == null) {
                // Packages without a label follow the labeled ones, ordered by package name.
                comparisonValue = String.valueOf(this.packageName).compareTo(String.valueOf(that.packageName));
            }
        }

        return comparisonValue;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null && object instanceof PackageDO) {
            PackageDO that = (PackageDO) object;
            result = this.packageName.equals(that.packageName);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    public String getInstalledVersionName() {
        return installedVersionName;
    }

    public int getInstalledVersionCode() {
        return installedVersionCode;
    }

    public Drawable loadIcon() {
        PackageManager pm = context.getPackageManager();
        Drawable icon;
        if (installedPackageInfo != null) {
            icon = installedPackageInfo.applicationInfo.loadIcon(pm);
        } else if (archiveInfo != null){
            icon = archiveInfo.loadIcon(context);
        } else {
            icon = null;
        }

        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public synchronized long getInstalledSize() {
        // The total is the apk size, plus the dex cache file when present, plus everything under
        // the app's data folder, computed once and then reused; for example 4 MB, 1 MB and 3 MB
        // give 8 MB.
        if (installedSize == -1 && installedPackageInfo != null) {
            File sourceFile = new File(installedPackageInfo.applicationInfo.sourceDir);
            File dalvikCacheFile = new File(getDalvikCacheFile(installedPackageInfo.applicationInfo.sourceDir));
            File dataFolder = new File("/data/data/" + packageName);

            long length = sourceFile.length();
            length += (dalvikCacheFile.exists() ? dalvikCacheFile.length() : 0);
            length += FileUtil.size(dataFolder);

            installedSize = length;
        }
        return installedSize;
    }

    public boolean isArchived() {
        loadArchiveInformation();
        return archivedVersions.length > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInstalled() {
        return installed;
    }
    
    public boolean isSystem() {
        return system;
    }
    
    public synchronized boolean isCopyProtected() {
        if (installedPackageInfo == null) {
            return false;
        }
        
        if (copyProtected == null) {
            File sourceFile = new File(installedPackageInfo.applicationInfo.sourceDir);
            // A source file this process can't read counts as copy-protected, and the answer is
            // remembered after the first check.
            copyProtected = !sourceFile.canRead();
        }
        
        return copyProtected;
    }

    public int getArchivedVersionCount() {
        loadArchiveInformation();
        return archivedVersions.length;
    }

    public long getArchivedVersionSize(int version) {
        File file = PackageHome.getArchiveFile(packageName, version);

        // -1 signals that no archive file exists for that version.
        return (!file.exists()) ? -1 : file.length();
    }

    private void loadArchiveInformation() {
        if (archivedVersions == null) {
            archivedVersions = PackageHome.getArchiveVersions(packageName);
        }
    }

    public static final Comparator<PackageDO> SIZE_COMPARATOR = new Comparator<PackageDO>() {
        @Override
        public int compare(PackageDO o1, PackageDO o2) {
            long size1 = o1.getInstalledSize();
            long size2 = o2.getInstalledSize();
            // Ordering is descending: sizes 5 and 9 return 1, so the 9 comes first, and
            // uninstalled packages with size -1 sort last.
            return (size1 < size2) ? 1 : ((size1 > size2) ? -1 : 0);
        }
    };
}
