/*
 * Keeps a process-wide map from package name to display label, backed by a private file of
 * name=label lines. The first lookup loads the file. Updates change only memory and set a dirty
 * flag, and the map reaches disk when a caller invokes save. Every method is synchronized on the
 * class, so loading, lookups and writes never interleave.
 */
package nextapp.systempanel.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class ApplicationNameCache {
    private static final String FILE_NAME = "appnames.dat";

    private static Map<String,String> packageNameToApplicationName;

    private static boolean loaded = false;
    private static boolean saveRequired = false;

    public synchronized static String getApplicationName(Context context, String packageName) {
        if (!loaded) {
            load(context);
        }
        
        return packageNameToApplicationName.get(packageName);
    }

    private synchronized static void load(Context context) {
        packageNameToApplicationName = new HashMap<String,String>();
        try (FileInputStream in = context.openFileInput(FILE_NAME)) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in), 1024);
            
            String line;
            do {
                line = r.readLine();
                if (line == null) {
                    break;
                }
                
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                
                // Lines split at the first equals sign, so "pkg = A=B" yields key "pkg" and label
                // "A=B"; lines without one, or with an empty side after trimming, are skipped.
                int equalIndex = line.indexOf("=");
                if (equalIndex == -1) {
                    continue;
                }

                String packageName = line.substring(0, equalIndex).trim();
                String appName = line.substring(equalIndex + 1).trim();
                
                if (packageName.length() == 0 || appName.length() == 0) {
                    continue;
                }
                
                packageNameToApplicationName.put(packageName, appName);
            } while (true);
        } catch (IOException e) {
            // A missing or unreadable file leaves the map empty or partly filled, yet loaded is
            // still set so the read is not retried.
            Log.e(Exclusions.class.getName(), "Cannot read " + FILE_NAME, e);
        }

        loaded = true;
    }

    public synchronized static void save(Context context) {
        // Nothing is written unless an update changed the map.
        if (!saveRequired) {
            return;
        }
        
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            OutputStreamWriter w = new OutputStreamWriter(out);
    
            for (String packageName : packageNameToApplicationName.keySet()) {
                String appName = packageNameToApplicationName.get(packageName);
                w.write(packageName + "=" + appName + "\n");
            }

            w.flush();
            w.close();
        } catch (IOException e) {
            Log.e(Exclusions.class.getName(), "Cannot write " + FILE_NAME, e);
        }
    }

    public synchronized static void updateApplicationName(Context context, String packageName, String newApplicationName) {
        String oldApplicationName = getApplicationName(context, packageName);
        // Storing an identical label again is a no-op and never marks the cache dirty; the lookup
        // above also performs the initial load when needed.
        if (oldApplicationName != null && oldApplicationName.equals(newApplicationName)) {
            return;
        }
        
        packageNameToApplicationName.put(packageName, newApplicationName);
        saveRequired = true;
    }
}
