/*
 * Chooses light and thin typefaces once, at class load, from the platform SDK level, falling back
 * to plain sans-serif where those families are unavailable. The Typeface fields are never null, so
 * callers such as InfoTable can use them without a check. The boolean flags report whether the
 * requested family was actually used.
 */
package nextapp.af.util;

import android.graphics.Typeface;

import nextapp.af.AndroidEnvironment;

public class Typefaces {
    public static boolean LIGHT_SUPPORT;
    public static Typeface LIGHT;
    
    public static boolean THIN_SUPPORT;
    public static Typeface THIN;
    
    static {
        if (AndroidEnvironment.SDK >= 16) {
            // Jelly bean and greater.
            LIGHT_SUPPORT = true;
            LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
        } else {
            LIGHT_SUPPORT = false;
            LIGHT = Typeface.SANS_SERIF;
        }
        
        if (AndroidEnvironment.SDK >= 17) {
            // Jelly Bean MR1 and greater.
            THIN_SUPPORT = true;
            THIN = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        } else if (AndroidEnvironment.SDK >= 16) {
            // Jelly Bean
            THIN_SUPPORT = false;
            // Thin is not available at this level, so the light family stands in and THIN_SUPPORT
            // stays false.
            THIN = Typeface.create("sans-serif-light", Typeface.NORMAL);
        } else {
            // Ice cream sandwich and below.
            THIN_SUPPORT = false;
            THIN = Typeface.SANS_SERIF;
        }
    }
}
