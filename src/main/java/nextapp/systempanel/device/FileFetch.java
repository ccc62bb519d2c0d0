package nextapp.systempanel.device;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import nextapp.systempanel.SystemPanel;

public class FileFetch {

    /**
     * Return a boolean value from the first line of a text file.
     *
     * @param path The file path.
     * @param def Default answer if an error occurs.
     * @return The boolean value, or default on failure.
     */
    public static boolean firstLineBoolean(String path, boolean def) {
        // Any readable line other than "1" or "true" (any case, after trimming) gives false; def
        // is used only when no line could be read, including for an empty file.
        String v = firstLine(path);
        boolean b = def;
        if (v != null) {
            v = v.trim();
            if ("1".equals(v)) {
                b = true;
            } else if ("true".equalsIgnoreCase(v)) {
                b = true;
            } else {
                b = false;
            }
        }

        return b;
    }

    /**
     * Return an int value from the first line of a text file.
     *
     * @param path The file path.
     * @param def Default answer if an error occurs.
     * @return The numerical value, or default on failure.
     */
    public static int firstLineInteger(String path, int def) {
        String v = firstLine(path);
        int n = def;
        if (v != null) {
            try {
                // The line is not trimmed, so surrounding whitespace makes parsing fail and def is
                // returned.
                n = Integer.parseInt(v);
            } catch (NumberFormatException e) {
            }
        }

        return n;
    }

    /**
     * Return the first line of text from the given file.
     *
     * @param path The file path.
     * @return The first line, or null on failure.
     */
    public static String firstLine(String path) {
        String l = null;
        if (path != null) {
            File f = new File(path);
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(f), 256);
                // An empty file yields null here.
                l = br.readLine();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                // A missing file returns null without logging; other read errors are logged.
                Log.d(SystemPanel.LOG_TAG, "File error.", e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.d(SystemPanel.LOG_TAG, "File error.", e);
                    }
                }
            }
        }

        return l;
    }
}
