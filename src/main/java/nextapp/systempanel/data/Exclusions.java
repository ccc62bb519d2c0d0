/*
 * Tracks which package names the user has excluded, as a class-wide set persisted one name per
 * line in a private file. Both public methods load the file on first use. setExcluded then
 * rewrites the whole file after each change. All methods synchronize on the class.
 */
package nextapp.systempanel.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Set;

public class Exclusions {
    private static final String FILE_NAME = "exclusions.dat";

    private static Set<String> packageNames;

    private static boolean loaded = false;

    public synchronized static boolean isExcluded(Context context, String packageName) {
        if (!loaded) {
            load(context);
        }

        return packageNames.contains(packageName);
    }

    public static synchronized void setExcluded(Context context, String packageName, boolean state) {
        if (!loaded) {
            load(context);
        }

        if (state) {
            packageNames.add(packageName);
        } else {
            packageNames.remove(packageName);
        }
        
        save(context);
    }
    
    private synchronized static void save(Context context) {
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            OutputStreamWriter w = new OutputStreamWriter(out);
    
            for (String packageName : packageNames) {
                w.write(packageName + "\n");
            }

            w.flush();
            w.close();
        } catch (IOException e) {
            Log.e(Exclusions.class.getName(), "Cannot write " + FILE_NAME, e);
        }
    }

    private synchronized static void load(Context context) {
        packageNames = new HashSet<String>();
        try (FileInputStream in = context.openFileInput(FILE_NAME)) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in), 1024);
            do {
                String packageName = r.readLine();
                if (packageName == null) {
                    break;
                }

                // Blank lines are dropped, but other lines are stored exactly as read, so
                // surrounding spaces become part of the name.
                if (packageName.trim().length() > 0) {
                    packageNames.add(packageName);
                }
            } while (true);

        // If there's no exclusion list, we exclude ourselves
        // by default.
        } catch (FileNotFoundException e) {
            // Once any setExcluded call has saved the file, this default no longer applies, so a
            // later removal of the app's own name persists.
            String packageName = context.getPackageName();
            if (packageName != null) {
                packageNames.add(packageName);
            }
        } catch (IOException e) {
            // Other read errors are logged and keep whatever names were read before the failure;
            // loaded is still set, so the file isn't read again.
            Log.e(Exclusions.class.getName(), "Cannot read " + FILE_NAME, e);
        }

        loaded = true;
    }
}
