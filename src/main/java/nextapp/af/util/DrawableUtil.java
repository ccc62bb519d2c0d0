/*
 * Builds a BitmapDrawable from a bitmap, using the constructor that also takes Resources when the
 * runtime has it and the bitmap-only constructor otherwise. The static initializer looks that
 * constructor up once, when the class loads, and stores the outcome in two static fields.
 * newBitmapDrawable then reads those fields on every call, so no lookup is repeated.
 */
package nextapp.af.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DrawableUtil {
    public static boolean SDK_4_BITMAP_DRAWABLE_SUPPORT;
    /**
     * Non-null exactly when SDK_4_BITMAP_DRAWABLE_SUPPORT is true; newBitmapDrawable only
     * dereferences it under that flag.
     */
    private static Constructor SDK_4_BITMAP_DRAWABLE_CONSTRUCTOR;
    
    static {
        Constructor sdk4BitmapDrawableConstructor = null;
        boolean supported = false;
        try {
            // Any exception leaves supported false, so a runtime without this constructor silently
            // takes the fallback path.
            sdk4BitmapDrawableConstructor = BitmapDrawable.class.getConstructor(Resources.class, Bitmap.class);
            supported = true;
        } catch (IllegalArgumentException ex) {
        } catch (SecurityException ex) {
        } catch (NoSuchMethodException ex) {
        }
        
        if (supported) {
            SDK_4_BITMAP_DRAWABLE_SUPPORT = true;
            SDK_4_BITMAP_DRAWABLE_CONSTRUCTOR = sdk4BitmapDrawableConstructor;
        } else {
            SDK_4_BITMAP_DRAWABLE_SUPPORT = false;
            SDK_4_BITMAP_DRAWABLE_CONSTRUCTOR = null;
        }
    }
    
    public static BitmapDrawable newBitmapDrawable(Resources resources, Bitmap bitmap) {
        if (SDK_4_BITMAP_DRAWABLE_SUPPORT) {
            try {
                // Any reflective failure is logged and falls through to the bitmap-only
                // constructor below, so callers still get a drawable.
                return (BitmapDrawable) SDK_4_BITMAP_DRAWABLE_CONSTRUCTOR.newInstance(resources, bitmap);
            } catch (IllegalArgumentException ex) {
                Log.d(DrawableUtil.class.getName(), "Reflection exception, should not occur.", ex);
            } catch (IllegalAccessException ex) {
                Log.d(DrawableUtil.class.getName(), "Reflection exception, should not occur.", ex);
            } catch (InstantiationException ex) {
                Log.d(DrawableUtil.class.getName(), "Reflection exception, should not occur.", ex);
            } catch (InvocationTargetException ex) {
                Log.d(DrawableUtil.class.getName(), "Reflection exception, should not occur.", ex);
            }
        }
        return new BitmapDrawable(bitmap);
    }
}
