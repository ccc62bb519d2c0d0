package nextapp.af.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

public class FileUtil {
    /**
     * The destination is truncated or created, then overwritten with source.size() bytes starting
     * at position 0.
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        try (FileChannel source = new FileInputStream(sourceFile).getChannel();
                FileChannel destination = new FileOutputStream(destinationFile).getChannel()) {
            destination.transferFrom(source, 0, source.size());
        }
    }
    
    /**
     * Returns the first name that exists and is readable. Returns null when none qualifies or no
     * names are given.
     */
    public static String getFirstFile(String... filenames) {
        for (String filename: filenames) {
            File file = new File(filename);
            if (file.exists() && file.canRead()) {
                return filename;
            }
        }
        return null;
    }
    
    /**
     * Being synchronized, every canonicalisation in this class, including those made during remove
     * and size, runs under one class-wide lock.
     */
    public synchronized static File getCanonicalFile(File file) throws IOException {
        // getCanonicalFile may throw a NoSuchElementException; the operation
        // is re-attempted up to three times before letting it propagate.
        for (int i = 0; i < 3; i++) {
            try {
                return file.getCanonicalFile();
            } catch (NoSuchElementException ex) {
                // Workaround, will retry up to three times.
            }
        }
        return file.getCanonicalFile(); // Try once more allowing the exception to propagate.  
    }
    
    /**
     * Returns false without deleting anything when the target is missing or not writable. The
     * canonical absolute path becomes the base that every descendant must stay under.
     */
    public static boolean remove(File target) throws IOException {
        target = getCanonicalFile(target);
        
        if (target.exists() && target.canWrite()) {
            return removeRecurse(target.getAbsolutePath(), target);
        } else {
            return false;
        }
    }
    
    private static boolean removeRecurse(String basePath, File target) throws IOException {
        target = getCanonicalFile(target);
        String targetPath = target.getPath();
        // An entry whose canonical path falls outside the base, such as a link pointing elsewhere,
        // is not followed, nor is a sibling whose name merely starts with the base's name.
        // Returning false also stops the whole removal.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            return false;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File file : children) {
                    // The first failure stops the walk, so the siblings not yet visited are left
                    // in place and the tree may be only partly deleted.
                    if (!removeRecurse(basePath, file)) {
                        return false;
                    }
                }
            }
        }
        // Children are removed before their directory because File.delete fails on a non-empty
        // directory.
        return target.canWrite() ? target.delete() : false;
    }
    
    /**
     * Sums the lengths of the file and all its descendants. Each canonical path is counted once,
     * so links to the same place add nothing extra and loops end.
     */
    public static long size(File file) {
        return size(file, new HashSet<String>());
    }
    
    private static long size(File file, Set<String> searchedPaths) {
        try {
            file = getCanonicalFile(file);
            if (searchedPaths.contains(file.getAbsolutePath())) {
                return 0;
            }
            
            long size = 0;
            if (file.exists()) {
                size = file.length();
                // The path is recorded before descending, so a link back to an ancestor adds 0.
                searchedPaths.add(file.getAbsolutePath());
                if (file.isDirectory() && file.canRead()) {
                    File[] children = file.listFiles();
                    if (children != null) {
                        for (File child: children) {
                            size += size(child, searchedPaths);
                        }
                    }
                }
            }
            return size;
        } catch (IOException ex) {
            // An IOException while canonicalising counts the whole subtree as 0.
            return 0;
        }
    }
}
