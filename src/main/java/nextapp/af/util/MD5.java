/*
 * Computes a file's MD5 digest as a lowercase hex string, reading the file in 4096-byte chunks. It
 * returns null when the file is missing or unreadable, the algorithm is unavailable, or reading
 * fails, and logs the error in the last two cases.
 */
package nextapp.af.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String generate(File file) {
        FileInputStream in = null;
        try {
            if (!file.exists() || !file.canRead()) {
                return null;
            }
            // reset() discards any earlier input, so the digest covers only this file.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            in = new FileInputStream(file);
            byte[] buf = new byte[4096];
            int read;
            while ((read = in.read(buf)) != -1) {
                md5.update(buf, 0, read);
            }
            in.close();
            byte[] digest = md5.digest();
            StringBuilder result = new StringBuilder();
            for (byte d : digest) {
                // Masking with 0xFF stops a negative byte from sign-extending, so -1 becomes "ff".
                // The 16 digest bytes give 32 hex characters.
                result.append(String.format("%02x", d & 0xFF));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException ex) {
            Log.e("SystemPanel", "Cannot create MD5 MessageDigest.", ex);
            return null;
        } catch (IOException ex) {
            Log.e("SystemPanel", "IO Error.", ex);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Log.e("SystemPanel", "Exception closing stream.", ex);
                }
            }
        }
    }
}
