/*
 * Finds out once, when the class loads, which foreground call Service offers, using reflection,
 * and then lets callers put a service in the foreground through one method. The static block fills
 * the three static fields and startForeground reads them. When startForeground(int, Notification)
 * exists, it is invoked directly. Otherwise setForeground(boolean) is invoked if it was found, and
 * the notification is posted through NotificationManager under the same id. Reflection failures
 * are logged at debug level and never rethrown.
 */
package nextapp.systempanel.monitorservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nextapp.systempanel.SystemPanel;

public class ForegroundServiceUtil {

    public static boolean START_FOREGROUND_SUPPORT;
    private static Method START_FOREGROUND_METHOD;
    private static Method SET_FOREGROUND_METHOD;
    
    static {
        Method startForeground = null;
        boolean success = true;
        // Any of the three lookup failures clears success, which sends the static block into the
        // setForeground fallback branch.
        try {
            startForeground = Service.class.getMethod("startForeground", new Class[]{Integer.TYPE, Notification.class});
        } catch (IllegalArgumentException ex) {
            success = false;
        } catch (SecurityException ex) {
            success = false;
        } catch (NoSuchMethodException ex) {
            success = false;
        }

        if(success){
        	START_FOREGROUND_SUPPORT = true;
        	START_FOREGROUND_METHOD = startForeground;
        	// At most one of the two Method fields ends up non-null, and both stay null when
        	// neither lookup succeeds.
        	SET_FOREGROUND_METHOD = null;
        } else {
        	START_FOREGROUND_SUPPORT = false;
        	START_FOREGROUND_METHOD = null;
        	Method setForeground = null;
	        // A failed setForeground lookup is swallowed and leaves SET_FOREGROUND_METHOD null, so
	        // startForeground then only posts the notification.
	        try {
	        	setForeground = Service.class.getMethod("setForeground", new Class[]{Boolean.TYPE});
	        } catch (IllegalArgumentException ex1) {
	        } catch (SecurityException ex1) {
	        } catch (NoSuchMethodException ex1) {
	        }
	        SET_FOREGROUND_METHOD = setForeground;
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    public static void startForeground(Service service, int id, Notification notification) {
        if (START_FOREGROUND_SUPPORT) {
	        try {
	            START_FOREGROUND_METHOD.invoke(service, new Object[]{Integer.valueOf(id), notification});
	        } catch (IllegalArgumentException e) {
	            Log.d(SystemPanel.LOG_TAG, "Reflection exception, should not occur.", e);
	        } catch (IllegalAccessException e) {
	            Log.d(SystemPanel.LOG_TAG, "Reflection exception, should not occur.", e);
	        } catch (InvocationTargetException e) {
	            Log.d(SystemPanel.LOG_TAG, "Reflection exception, should not occur.", e);
	        }
        } else {
        	// On this path the notification is posted explicitly, so it still appears when
        	// setForeground is missing or its invocation fails.
        	NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        	if(SET_FOREGROUND_METHOD != null) {
		        try {
		        	SET_FOREGROUND_METHOD.invoke(service, new Object[]{Boolean.TRUE});
		        } catch (IllegalArgumentException e) {
		            Log.d(SystemPanel.LOG_TAG, "Reflection exception, should not occur.", e);
		        } catch (IllegalAccessException e) {
		            Log.d(SystemPanel.LOG_TAG, "Reflection exception, should not occur.", e);
		        } catch (InvocationTargetException e) {
		            Log.d(SystemPanel.LOG_TAG, "Reflection exception, should not occur.", e);
		        }
		    }
	        notificationManager.notify(id, notification);
        }
    }
}
