/*
 * Loads per-process CPU totals for a time window from PersistentStore and holds them in a set
 * ordered by CPU_TIME_COMPARATOR, highest CPU time first. The static factory sets the window to
 * the given number of hours ending now.
 */
package nextapp.systempanel.record;

import android.content.Context;
import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

import nextapp.systempanel.SystemPanel;

public class ProcessConsumptionQuery {

    public static ProcessConsumptionQuery previousHours(Context context, int hours) {
        long timeEnd = System.currentTimeMillis();
        long timeStart = timeEnd - (hours * 60 * 60 * 1000);
        return new ProcessConsumptionQuery(context, timeStart, timeEnd);
    }
    
    private long queryInterval;
    private Set<ProcessConsumption> sorted; 
    
    private ProcessConsumptionQuery(Context context, long timeStart, long timeEnd) {
        
        PersistentStore ps = new PersistentStore(context);
        
        // Window length in milliseconds.
        queryInterval = timeEnd - timeStart;
        
        // A database error is only logged, so the query is still built, with an empty set.
        sorted = new TreeSet<ProcessConsumption>(ProcessConsumption.CPU_TIME_COMPARATOR);
        try {
            Set<ProcessConsumption> unsorted = ps.getProcessConsumption(timeStart, timeEnd);
            sorted.addAll(unsorted);
        } catch (DataException ex) {
            Log.e(SystemPanel.LOG_TAG, "Error querying database.", ex);
        }
    }
    
    public long getQueryInterval() {
        return queryInterval;
    }
    
    public Set<ProcessConsumption> getData() {
        return sorted;
    }
    
}
