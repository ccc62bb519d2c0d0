package nextapp.systempanel.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.af.storage.Storage;
import nextapp.af.util.DrawableUtil;
import nextapp.af.util.FileUtil;
import nextapp.systempanel.SystemPanel;

/**
 * Static helpers for the on-device app archive. Layout is <user
 * storage>/AppArchive/<package>/r<versionCode>/<package>.apk, with archive.info and icon.png kept
 * per package beside the version folders, and .nomedia at the archive root.
 */
public class PackageHome {

    /**
     * storeArchiveInfo writes this key and loadArchiveInfo looks for it, so the two must stay
     * identical.
     */
    private final static String KEY_LABEL = "label";
    
    private static final String ARCHIVE_DIR_NAME = "AppArchive";
    private static final String APK_SUFFIX = ".apk";
    private static final String ARCHIVE_INFO_FILE_NAME = "archive.info";
    private static final String NO_MEDIA = ".nomedia";
    private static final String ARCHIVE_ICON_FILE_NAME = "icon.png";
    
    private static Map<String, PackageInfo> installedPackageMap;
    
    public static final int LATEST_VERSION = -1;
    
    /**
     * Anchored and case-insensitive, so "r12" and "R12" match but "r12a" or "xr12" do not. Group 1
     * holds the digits that getArchiveVersions parses.
     */
    private static final Pattern VERSION_DIR_PATTERN = 
        Pattern.compile("^r(\\d+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Checks the name only, not whether the entry is a directory.
     */
    private static final FilenameFilter VERSION_DIR_FILTER = 
        new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) { 
                return VERSION_DIR_PATTERN.matcher(filename).find();
            }
        }; 

    /**
     * Retrieve a map of all the installed packages.
     * 
     * @return A map of the currently installed packages with 
     * the key of the map being the Java-style package name.
     */
    public static Map<String, PackageInfo> getInstalledPackages(Context context, boolean forceUpdate) {
    	long t = System.currentTimeMillis();
    	// Only the cache check is inside the lock. The cached map is returned unless forceUpdate
    	// is set or nothing has been loaded yet.
    	synchronized (PackageHome.class) {
	    	if (!forceUpdate && installedPackageMap != null)
	    		return installedPackageMap;
    	}
    	
    	// Keyed by packageName. If a name appears twice in the list, the later entry wins.
    	Map<String, PackageInfo> map = new HashMap<String, PackageInfo>();
    	
    	PackageManager pm = context.getPackageManager();
    	List<PackageInfo> packageList = pm.getInstalledPackages(0);
    	for (PackageInfo pi : packageList)
    		map.put(pi.packageName, pi);
    	// Made unmodifiable because the same instance is handed to every caller until the next
    	// forced update.
    	installedPackageMap = Collections.unmodifiableMap(map);
    	Log.d(SystemPanel.LOG_TAG, "load time:" + (System.currentTimeMillis() - t));
    	return installedPackageMap;
    }
    
    /**
     * Retrieve the folder for a given archive package version.
     * 
     * @param packageName The Java-style package name.
     * @param version The version number (see PackageInfo.versionCode).
     * @return The folder for the package version.
     */
    private static File getArchiveVersionFolder(String packageName, int version) {
        // The folder name is "r" plus the version code, so version 42 gives "r42". A negative
        // version such as -1 gives "r-1", which VERSION_DIR_PATTERN does not accept, so
        // getArchiveVersions never lists it.
        return new File(getArchiveFolder(packageName), "r" + version);
    }

    
    /**
     * Retrieves the folder where all package archive information is stored. 
     * @return The root of the package archive.
     */
    protected static File getArchiveRootFolder() {
        // Resolved on every call, so the location follows whatever Storage reports at that moment.
        return new File(Storage.get().getDefaultUserStorage().getPath(), ARCHIVE_DIR_NAME);
    }


    /**
     * Retrieves the root folder for a package within the Archive.  These 
     * folders do not exist in the Archive if there are no archived APK files
     * for that package.
     * 
     * @param packageName The Java-style package name.
     * @return The root of the package archive.
     */
    private static File getArchiveFolder(String packageName) {
        return new File(getArchiveRootFolder(), packageName);
    }


    /**
     * Retrieves the File where a package version will be archived.  This
     * does not actually check to see if the package is archived or not.
     * 
     * @param packageName The Java-style package name.
     * @param version The version number (see PackageInfo.versionCode).
     * @return A file location where an APK may be archived.
     */
    public static File getArchiveFile(String packageName, int version) {
        // For example, package com.example.app at version 7 maps to
        // AppArchive/com.example.app/r7/com.example.app.apk.
        return new File(getArchiveVersionFolder(packageName, version),
                packageName + APK_SUFFIX);
    }

    
    /**
     * Remove all archived versions of a package from the archive. 
     * 
     * @param packageName The package to delete from the archive.
     * @return true if the operation succeeded.
     */
    public static boolean eraseAllArchiveVersions(String packageName) {
        // Stays false when FileUtil.remove throws. The IOException is logged and not rethrown.
        boolean success = false;
        try {
            File archiveFolder = getArchiveFolder(packageName);
            success = FileUtil.remove(archiveFolder);
        } catch (IOException ioe) {
            Log.e(SystemPanel.LOG_TAG, "eraseAllArchiveVersions() failed.", ioe);
        }
        
        return success;
    }

    
    /**
     * Remove a specific archived version of a package from the archive.  
     * 
     * @param packageName The package to delete from the archive.
     * @param version The version number to delete from the archive.
     * @return true if the operation succeeded.
     */
    public static boolean eraseArchiveVersion(String packageName, int version) {
        boolean success = false;
        try {
            // Removes the whole r<version> folder. The package-level archive.info and icon.png
            // stay in place.
            File archiveVersionFolder = getArchiveVersionFolder(packageName, version);
            success = FileUtil.remove(archiveVersionFolder);
        } catch (IOException ioe) {
            Log.e(SystemPanel.LOG_TAG, "eraseArchiveVersion() failed.", ioe);
        }
        
        return success;
    }

    
    
    
    /**
     * Generates a sorted list of all archived package versions for a package.
     * 
     * @param packageName The Java-style package name to search for versions.
     * @return An list of all archived package versions.  (Values correspond
     *  to PackageInfo.versionCode)
     */
    public static int[] getArchiveVersions(String packageName) {
        int[] versions;
        
        File root = getArchiveRootFolder();
        // A missing root or a missing package folder both return the shared zero-length
        // NO_VERSIONS.
        if (!root.exists()) {
            versions = NO_VERSIONS;
        } else {
            File f = new File(root, packageName);
            if (!f.exists()) {
                versions = NO_VERSIONS;
            } else {
                File[] subdirs = f.listFiles(VERSION_DIR_FILTER);
                versions = new int[subdirs.length];
                for (int i = 0; i < subdirs.length; i++) {
                    Matcher m = VERSION_DIR_PATTERN.matcher(subdirs[i].getName());
                    // find() succeeds here because the filter already accepted this name with the
                    // same pattern, so group(1) is never null.
                    m.find();
                    // A digit run beyond int range makes parseInt throw NumberFormatException.
                    versions[i] = Integer.parseInt(m.group(1));
                }
                // Sorted numerically, so folders r10, r2 and r9 give [2, 9, 10]. Sorting the names
                // as strings would put 10 first.
                Arrays.sort(versions);
            }
        }
        
        return versions;
    }
    
    /**
     * Returns descriptive titles for archived versions. The returned array
     * has the same length and order as the versions parameter.
     * 
     * @param versions An integer array that describes package versions.
     * @return An array of Strings.  The returned array shall be parallel
     *  to the input parameter (versions).
     */
    public static String[] getArchiveVersionNames(Context context, String packageName, int[] versions) {
        PackageManager pm = context.getPackageManager();
        
        // Parallel to versions: names[i] describes versions[i].
        String[] names = new String[versions.length];
        for (int i = 0; i < versions.length; i++) {
            File f = getArchiveFile(packageName, versions[i]);
            
            // Use the archived version name if available.
            names[i] = "(R" + versions[i] + ")";
            // The version name is read from the archived APK itself. When this returns null the
            // entry stays "(R7)"; otherwise it becomes, for example, "1.2 (R7)".
            PackageInfo pi = 
                pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
            if (pi != null)
                names[i] = pi.versionName + " " + names[i];
        }
        
        return names;
    }
    
    
    /**
     * Loads the stored ArchiveInfo for a package.  If the stored information
     * is missing, the label is null.
     * 
     * @param packageName Package to load stored ArchiveInfo for.
     * @return ArchiveInfo for the package, or null if the archive root
     *   folder does not exist.
     * @throws IOException Thrown on error loading the stored archive information
     */
    public static ArchiveInfo loadArchiveInfo(Context context, String packageName) throws IOException {
        ArchiveInfo ai = null;
        // The result is null only when the archive root is missing. A missing package folder or
        // info file still yields an ArchiveInfo, with a null label.
        if (getArchiveRootFolder().exists()) {
            String label = null;
            File archiveFolder = getArchiveFolder(packageName);
            File f = new File(archiveFolder, ARCHIVE_INFO_FILE_NAME);
            if (f.exists()) {
                BufferedReader br = null;
                try {
                    // Line format is key=value. Blank lines and lines starting with '#' are
                    // skipped, and lines without '=' are ignored.
                    br = new BufferedReader(new FileReader(f), 256);
                    String line;
                    while ((line = br.readLine()) != null) {
                        line= line.trim();
                        if (line.length() == 0 ||
                                line.startsWith("#")) {
                            continue;
                        }
                        int i = line.indexOf("=");
                        if (i == -1) {
                            continue;
                        }
                        // The key is not trimmed, so "label = X" does not match. The value is
                        // everything after the first '=', so a label may itself contain '='. If
                        // several label lines exist, the last one wins.
                        String key = line.substring(0, i);
                        if (KEY_LABEL.equals(key))
                            label = line.substring(i + 1);
                    }
                } finally {
                    if (br != null)
                        br.close();
                }
            }
    
            ai = new ArchiveInfo(packageName, label, archiveFolder);
        }
        
        return ai;
    }
    
    
    /** 
     * Archive the latest version of a package to our archive controlled space.
     * 
     * @param packageName Java-style package title indicating the package to archive.
     * @return LATEST_VERSION once the package has been archived.
     * @throws IOException on errors reading the original file or writing the new location.
     */
    public static int storeArchive(Context context, String packageName)
            throws IOException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        
        /*
         * Which version are we archiving? Make sure that the requested 
         * version is actually installed on this device. 
         */
        try {
            // Only the installed version can be archived. Its versionCode selects the r<version>
            // folder.
            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            throw new IOException("Package not installed: " + packageName);
        }
        
        /* Get a handle to the source file. */
        File f = new File(pi.applicationInfo.sourceDir);
        if (!f.exists())
            throw new FileNotFoundException(packageName);
        
        /*
         * Check for the existence of the storage directories, creating
         * the directories if needed.
         */
        File targetFile = getArchiveFile(packageName, pi.versionCode);
        // This is the r<version> folder. mkdirs also creates AppArchive and the package folder
        // when they are absent.
        File storageDir = targetFile.getParentFile();
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                // If we can't create the directories we can't continue.
                throw new IOException("Cannot create storage directory: " +
                        storageDir.getAbsolutePath());
            }
        }
        
        // An existing copy for the same versionCode is deleted first and then replaced.
        if (targetFile.exists()) {
            if (!targetFile.delete()) {
                throw new IOException("Cannot delete existing archive: " +
                        targetFile.getAbsolutePath());
            }
        }
        
        /*
         * Write out information about the archive to support browsing.
         */
        storeArchiveInfo(context, packageName);
        
        /*
         * Move the bits.
         */
        
        // Create input and output streams
        InputStream ip = null;
        OutputStream op = null;
    
        // Buffer for reading and writing.
        byte[] buffer = new byte[4096];
        
        int count;
        try {
            ip = new FileInputStream(f);
            op = new FileOutputStream(targetFile);
            // The last read may return fewer bytes than the buffer holds, so only count bytes are
            // written.
            while ((count = ip.read(buffer)) != -1) {
               op.write(buffer, 0, count);
            }
        } finally {
            // Close failures are swallowed, so an exception from the copy itself is the one that
            // propagates.
            if (ip != null) {
               try {
                   ip.close();
               } catch (IOException ioe) {
                   // Do Nothing
               }
            }
            if (op != null) {
                try {
                    op.close();
                } catch (IOException ioe) {
                    // Do Nothing
                }
            }
        }

        // Always LATEST_VERSION on success; any failure throws instead.
        return LATEST_VERSION;
    }

    
    /**
     * Read a drawable from persistent storage.
     * @param context
     * @param f The image file.
     * @return An android Drawable, or null if the file does not exist.
     * @throws IOException on error.
     */
    private static Drawable readDrawable(Context context, File f) 
            throws IOException {
        // A missing file yields null rather than an exception.
        if (!f.exists())
            return null;
        
        Drawable d = null;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(f);
            // b is null if the stream cannot be decoded as an image.
            Bitmap b = BitmapFactory.decodeStream(fi);
            d = DrawableUtil.newBitmapDrawable(context.getResources(), b);
        } finally {
            if (fi != null)
                fi.close();
        }
        
        return d;
    }
    
    
    /**
     * Stores archive information about a package like label and
     * icon.  These are stored separately from APK archives.
     * 
     * @param context An Android context.
     * @param packageName The name of the package to archive metadata for.
     * @throws IOException on error.
     */
    private static void storeArchiveInfo(Context context, String packageName) 
            throws IOException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        
        /*
         * Make sure that the requested package is actually installed
         * on this device. 
         */
        try {
            // The package is looked up independently of the caller, so the metadata always
            // describes the installed package.
            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            throw new IOException("Package not installed: " + packageName);
        }
        
        /*
         * Check for the existence of the storage directories, creating
         * the directories if needed.
         */
        File archiveFolder = getArchiveFolder(packageName);
        if (!archiveFolder.exists()) {
            if (!archiveFolder.mkdirs()) {
                // If we can't create the directories we can't continue.
                throw new IOException("Cannot create storage directory: " +
                        archiveFolder.getAbsolutePath());
            }
        }


        // Overwritten on each archive, so label and icon reflect the most recently archived
        // version of the package.
        File f = new File(archiveFolder, ARCHIVE_INFO_FILE_NAME);
        FileWriter fw = null;
        try {
            fw = new FileWriter(f);
            // Only the label key is read back by loadArchiveInfo; the package line is not.
            fw.write("package=" + packageName + "\n");
            // The label must fit on one line. A label containing a newline would be split into
            // extra lines that the reader parses separately.
            fw.write(KEY_LABEL + "=" + pi.applicationInfo.loadLabel(pm) + "\n");
        } finally {
            if (fw != null)
                fw.close();
        }
        
        /*
         * Also make sure that the .nomedia file exists in the archive root
         * so media scanners skip this folder structure.
         */
        new File(getArchiveRootFolder(), NO_MEDIA).createNewFile();
        
        /*
         * Store the icon as well.
         */
        Drawable icon = pi.applicationInfo.loadIcon(pm);
        // icon.png lives in the package folder and is overwritten on each archive.
        if (icon != null) {
            writeDrawable(icon, new File(archiveFolder, ARCHIVE_ICON_FILE_NAME));
        }
    }

    
    /**
     * Writes a drawable to persistent storage.
     * 
     * @param d The drawable to commit to storage.
     * @param f The file to contain the drawable data.
     * @throws IOException on error.
     */
    private static void writeDrawable(Drawable d, File f) 
            throws IOException {
        
        /* Some drawables are not of type bitmap. */
        Bitmap b;
        // A BitmapDrawable's bitmap is saved as it is. Any other drawable is rendered onto a new
        // ARGB_8888 bitmap at its intrinsic size.
        if (d instanceof BitmapDrawable) {
            b = ((BitmapDrawable) d).getBitmap();
        } else {
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            
            Canvas canvas = new Canvas(b);
            d.setBounds(0, 0, width, height);
            d.draw(canvas);
        }
        
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(f);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        } finally {
            if (fo != null)
                fo.close();
        }
    }
    
    /**
     * Metadata related to an archive, retaining information like
     * labels and icons.  This information is stored separately
     * from the version archive.
     */
    public static class ArchiveInfo {
        private String packageName;
        private String label;
        private File archiveFolder;
        
        /**
         * Private, so instances come only from loadArchiveInfo.
         */
        private ArchiveInfo(String packageName, String label, File archiveFolder) {
            this.packageName = packageName;
            this.label = label;
            this.archiveFolder = archiveFolder;
        }
        
        public String getPackageName() {
            return packageName;
        }
        
        /**
         * Reads icon.png on every call. Returns null when the file is absent or reading fails.
         */
        public Drawable loadIcon(Context context) {
            try {
                return readDrawable(context, new File(archiveFolder, ARCHIVE_ICON_FILE_NAME));
            } catch (IOException ioe) {
                return null;
            }
        }
        
        /**
         * Null when archive.info is missing or has no label line.
         */
        public String getLabel() {
            return label;
        }
    }
    
    private static final int[] NO_VERSIONS = new int[0];
}
