/*
 * Builds, on a background thread, a table of package records drawn from two sources: installed
 * applications and archive folders. query starts a QueryThread, which gathers the records,
 * optionally leaving out system apps, and hands a new PackageTable to the listener unless it has
 * been cancelled. getPackages then filters and sorts a snapshot by flags, and updatePackage
 * refreshes one record in place. Both of those methods synchronize on the table, so they can be
 * called from different threads.
 */
package nextapp.systempanel.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import nextapp.systempanel.SystemPanel;

public class PackageTable {
    /**
     * The query and sort constants are separate bits, so callers can OR them together; for
     * example, QUERY_INSTALLED | SORT_SIZE is 0x09.
     */
    public static final int QUERY_ARCHIVED = 0x02;
    public static final int QUERY_INSTALLED = 0x01;
    public static final int QUERY_SYSTEM = 0x04;
    public static final int SORT_SIZE = 0x08;
    
    public interface QueryResponseListener {
        public void queryComplete(PackageTable packageTable);
    }
    
    /**
     * Returns at once with the running thread as its handle. The listener is called on that worker
     * thread, not on the caller's thread.
     */
    public static QueryHandle query(Context context, boolean retrieveSystemPackages, QueryResponseListener responseListener) {
        QueryThread queryThread = new QueryThread(context, retrieveSystemPackages, responseListener);
        queryThread.start();
        return queryThread;
    }
    
    private static class QueryThread extends Thread implements QueryHandle {
        private final Context context;
        private final QueryResponseListener responseListener;
        private final boolean retrieveSystemPackages;
        /**
         * Set under the thread's lock by cancel. The loops read it to stop early, and the final
         * delivery reads it again under the same lock.
         */
        private boolean canceled = false;
        
        private QueryThread(Context context, boolean retrieveSystemPackages, QueryResponseListener responseListener) {
            this.context = context;
            this.retrieveSystemPackages = retrieveSystemPackages;
            this.responseListener = responseListener;
            
        }
        
        /**
         * Synchronized with the delivery block in run, so once cancel returns, queryComplete
         * cannot start afterwards; if delivery is already running, cancel waits for it to finish.
         */
        @Override
        public synchronized void cancel() {
            canceled = true;
        }
        
        @Override
        public void run() {
            PackageManager pm = context.getPackageManager();
            Set<PackageDO> appSet = new HashSet<PackageDO>();
            
            // Load all installed packages.
            Set<String> loadedPackageNames = new HashSet<String>();

            long t = System.currentTimeMillis();
            
            List<ApplicationInfo> list = pm.getInstalledApplications(0);
            for (ApplicationInfo ai : list) {
                if (canceled) 
                    return;
                
                // With retrieveSystemPackages false, any app with FLAG_SYSTEM set is dropped here,
                // before its name is recorded.
                if (!retrieveSystemPackages && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    continue;
                // The names recorded here are checked again in the archive pass, so a package that
                // is both installed and archived gets only one record.
                loadedPackageNames.add(ai.packageName);
                appSet.add(new PackageDO(context, ai.packageName));
            }
            
            t = System.currentTimeMillis() - t;
            Log.d(SystemPanel.LOG_TAG, "Retrieved installed package information in " + t + "ms.");
            t = System.currentTimeMillis();
            
            // Load all archived packages.
            File archivedRoot = PackageHome.getArchiveRootFolder();
            if (archivedRoot.exists()) {
                // Every entry under the archive root is treated as a candidate package folder
                // named by its package name; plain files are skipped below.
                File[] packageDirs = archivedRoot.listFiles();
                // listFiles and list give null for a folder that cannot be read; it adds nothing.
                if (packageDirs == null)
                    packageDirs = new File[0];
                
                for (File packageDir : packageDirs) {
                    if (canceled) 
                        return;
                    if (!packageDir.isDirectory())
                        continue;
                    
                    String packageName = packageDir.getName();
                    // Skips packages already loaded from the installed list.
                    if (loadedPackageNames.contains(packageName))
                        continue;
                    
                    // Determine if the directory actually contains any archived content, or if it is just empty.
                    String[] dirContents = packageDir.list();  
                    if (dirContents == null)
                        continue;
                    boolean hasReleases = false;
                    for (String name : dirContents) {
                        // Counts a folder only if it holds at least one release entry such as
                        // "r42". A folder left with nothing but metadata files adds no record.
                        if (releaseDir.matcher(name).find()) {
                            hasReleases = true;
                            break;
                        }
                    }
    
                    if (!hasReleases)
                        continue;
                    
                    
                    appSet.add(new PackageDO(context, packageName));
                }
            }

            t = System.currentTimeMillis() - t;
            Log.d(SystemPanel.LOG_TAG, "Retrieved archived package information in " + t + "ms.");
            
            // Runs only once both passes have finished, and before the result is delivered.
            ApplicationNameCache.save(context);
            
            synchronized (this) {
                if (!canceled) {
                    PackageTable packageTable = new PackageTable(appSet);
                    // Because this runs inside the lock, a cancel that arrives during the loops
                    // can still prevent delivery up to this point.
                    responseListener.queryComplete(packageTable);
                }
            }
        }
    }
    
    public interface QueryHandle {
        public void cancel();
    }

    /**
     * Same shape as the archive's version folder names: "r" followed by digits, in any case.
     */
    private static final Pattern releaseDir = Pattern.compile("^r\\d+$", Pattern.CASE_INSENSITIVE);
    
    private Set<PackageDO> allPackages;
    
    private PackageTable(Set<PackageDO> allPackages) {
        this.allPackages = allPackages;
    }
    
    /**
     * Builds a new sorted array on each call. With no sort bit, the order is the records' natural
     * ordering; with SORT_SIZE, it is PackageDO.SIZE_COMPARATOR.
     */
    public synchronized PackageDO[] getPackages(int flags) {
        Set<PackageDO> outputSet;
        if ((flags & SORT_SIZE) == 0) {
            // Sorted by package title.
            outputSet = new TreeSet<PackageDO>();
        } else {
            // Sorted by package size.
            outputSet = new TreeSet<PackageDO>(PackageDO.SIZE_COMPARATOR);
        }
                
        for (PackageDO packageData : allPackages) {
            
            // QUERY_SYSTEM overrides the other query bits. With 0x05, only system packages are
            // returned, whether installed or not.
            if ((flags & QUERY_SYSTEM) != 0) {
                // Only include system packages.
                if (packageData.isSystem())
                    outputSet.add(packageData);
                continue;
            }
            
            // If we aren't including system packages, don't include them ever.
            if (packageData.isSystem()) continue;
            
            // Others might be valid.
            if ((flags & QUERY_INSTALLED) != 0 && packageData.isInstalled()) {
                // The continue prevents an installed package from being checked again against the
                // archive test, though the set would hold it once anyway.
                outputSet.add(packageData);
                continue;
            }
            
            // For example, flags 0x03 returns non-system packages that are installed or archived
            // or both, while 0x02 returns only archived ones.
            if ((flags & QUERY_ARCHIVED) != 0 && packageData.isArchived()) {
                outputSet.add(packageData);
            }
        }
        
        PackageDO[] output = new PackageDO[outputSet.size()];
        outputSet.toArray(output);
        return output;
    }
    
    /**
     * Builds a fresh record and uses PackageDO equality to find the old one. A package that is now
     * neither installed nor archived drops out of the table.
     */
    public synchronized void updatePackage(Context context, String packageName) {
        PackageDO packageData = new PackageDO(context, packageName);
        allPackages.remove(packageData);
        
        if (packageData.isInstalled() || packageData.isArchived())
            allPackages.add(packageData);
        
    }
}
