/*
 * Splits a time window into a fixed number of equal slots and spreads one process's stored CPU
 * time across them. The constructor runs Recorder.store, reads the process's records from
 * PersistentStore, creates the empty slots and then adds each record's CPU time to every slot it
 * overlaps, in proportion to the overlap. Callers read the slots by index below size().
 */
package nextapp.systempanel.record;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import nextapp.systempanel.SystemPanel;

public class ProcessQuery {
    
    public static ProcessQuery previousHours(Context context, String processName, 
            int hours, int elementCount, boolean createCurrentRecord) {
        long timeEnd = System.currentTimeMillis();
        long timeStart = timeEnd - (hours * 60 * 60 * 1000);
        return new ProcessQuery(context, processName, timeStart, timeEnd, elementCount, createCurrentRecord);
    }
    
    private long timeStart;
    private long timeEnd;
    private float interval;
    
    /** Processed {@link ProcessRecord} instances.  Each record represents 
     * usage of the process for the matching time slot. */
    private ProcessRecord[] records;
    
    private Set<ProcessConsumption> processConsumption;
    
    private ProcessQuery(Context context, String processName, long timeStart, long timeEnd, int elementCount, boolean createCurrentRecord) {
        Recorder.store(context, false);
        
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        
        long duration = timeEnd - timeStart;
        
        // Slot length in milliseconds as a float; a 3600000 ms window with 60 elements gives
        // 60000.
        this.interval = (float) duration / (float) elementCount; 
        
        PersistentStore ps = new PersistentStore(context);
        List<ProcessRecord> processRecords;
        try {
            processRecords = ps.getProcessRecords(processName, timeStart, timeEnd);
            Log.d(SystemPanel.LOG_TAG, "Retrieved " + processRecords.size() + " record(s) from database.");
        } catch (DataException ex) {
            Log.e(SystemPanel.LOG_TAG, "Error querying database.", ex);
            // On a database error the slots are still built, each with zero CPU time.
            processRecords = Collections.emptyList();
        }
        
        this.records = new ProcessRecord[elementCount];
        for (int i = 0; i < elementCount; i++) {
            ProcessRecord record = new ProcessRecord();
            // Slot bounds are truncated offsets from timeStart, so adjacent slots share an edge.
            record.setStartTime((int) (interval * i) + timeStart);
            record.setEndTime((int) (interval * (i + 1)) + timeStart);
            records[i] = record;
        }
        
        for (ProcessRecord sourceRecord : processRecords) {
            // Only slots that can overlap the record are visited, clamped to the array so that a
            // record reaching outside the window adds nothing beyond it.
            int firstRecord = Math.max(0, (int) ((sourceRecord.getStartTime() - timeStart) / interval));
            int lastRecord = Math.min(records.length - 1, (int) ((sourceRecord.getEndTime() - timeStart) / interval));
            
            for (int i = firstRecord; i <= lastRecord; i++) {
                ProcessRecord targetRecord = records[i];
                long intersection = getIntersection(sourceRecord, targetRecord);
                if (intersection > 0) {
                    // When the overlap fits within the slot, this adds cpu * overlap / record
                    // length: a record spanning 120000 ms with CPU time 60 over two 60000 ms slots
                    // gives each slot 60 * 1 * 60000 / 120000 = 30.
                    float fraction = Math.min(1, (float) intersection / (float) targetRecord.getInterval());
                    targetRecord.setCpuTime(targetRecord.getCpuTime() 
                            + (sourceRecord.getCpuTime() * fraction * targetRecord.getInterval() / sourceRecord.getInterval()));
                }
            }
        }
    }
    
    public ProcessRecord get(int index) {
        return records[index];
    }
    
    public Set<ProcessConsumption> getProcessConsumption() {
        return this.processConsumption;
    }
    
    private long getIntersection(ProcessRecord a, ProcessRecord b) {
        long aStart = a.getStartTime();
        long bStart = b.getStartTime();
        long aEnd = a.getEndTime();
        long bEnd = b.getEndTime();
        // Touching intervals pass this test but yield 0 from the min and max below, so the
        // caller's greater-than-zero check skips them.
        if (aStart > bEnd || bStart > aEnd) {
            return 0;
        } else {
            return Math.min(aEnd, bEnd) - Math.max(aStart, bStart);   
        }
    }
    
    public long getTimeEnd() {
        return timeEnd;
    }
    
    public long getTimeStart() {
        return timeStart;
    }
    
    public int size() {
        return records.length;
    }
}
