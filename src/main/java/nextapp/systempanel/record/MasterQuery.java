/*
 * Splits a time window into a fixed number of equal buckets and fills them with prorated values
 * taken from stored records. The constructor first calls Recorder.store. It then builds
 * elementCount buckets across the window, loads the records for that window from PersistentStore,
 * and spreads each record over the buckets it touches through applyRecordData. Callers create
 * instances through previousHours and read the buckets with get and size.
 */
package nextapp.systempanel.record;

import android.content.Context;
import android.util.Log;

import java.util.List;

import nextapp.systempanel.SystemPanel;

public class MasterQuery {

    /**
     * Bucket width in milliseconds, kept as a float so uneven divisions keep their fraction. For
     * example, 3,600,000 ms over 7 buckets gives about 514,285.7 ms per bucket.
     */
    private float interval;
    private MasterRecord[] records;
    private long timeStart;
    private long timeEnd;

    public static MasterQuery previousHours(Context context, int hours, int elementCount, boolean createCurrentRecord) {
        long timeEnd = System.currentTimeMillis();
        // For example, hours = 2 gives a window of 7,200,000 ms that ends at the current time.
        long timeStart = timeEnd - hours * 60 * 60 * 1000;
        return new MasterQuery(context, timeStart, timeEnd, elementCount, createCurrentRecord);
    }

    private MasterQuery(Context context, long timeStart, long timeEnd, int elementCount, boolean createCurrentRecord) {
        // Ensure that the current record is stored to disk so it is picked up in this database query.
        Recorder.store(context, false);

        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        long duration = timeEnd - timeStart;
        interval = ((float) duration) / elementCount;
        records = new MasterRecord[elementCount];
        // Bucket i runs from timeStart + (int)(interval*i) to timeStart + (int)(interval*(i+1)).
        // Neighbouring buckets therefore share a boundary, and the last bucket ends at or very
        // near timeEnd.
        for (int i = 0; i < elementCount; i++) {
            MasterRecord record = new MasterRecord(
                    (int) (interval * i) + timeStart,
                    (int) (interval * (i + 1)) + timeStart);
            records[i] = record;
        }
        PersistentStore ps = new PersistentStore(context);
        try {
            List<MasterRecord> sourceRecords = ps.getMasterRecords(timeStart, timeEnd);

            // The current record is appended only when the database returned at least one record,
            // so an empty history stays empty.
            if (sourceRecords.size() > 0 && createCurrentRecord) {
                sourceRecords.add(Recorder.createCurrentRecord(context));
            }

            Log.d(SystemPanel.LOG_TAG, "Retrieved " + sourceRecords.size() + "record(s) from database.");
            for (MasterRecord mr : sourceRecords) {
                applyRecordData(mr);
            }
        } catch (DataException ex) {
            Log.e(SystemPanel.LOG_TAG, "Error querying database.", ex);
        }
    }

    private void applyRecordData(MasterRecord sourceRecord) {
        // The bucket range comes from dividing offsets by interval and clamping to the array. For
        // example, with timeStart 0 and interval 1000, a source record from 2500 to 4200 maps to
        // buckets 2 through 4.
        int firstRecord = Math.max(0, (int) ((sourceRecord.getStartTime() - this.timeStart) / this.interval));
        int lastRecord = Math.min(this.records.length - 1, (int) ((sourceRecord.getEndTime() - this.timeStart) / this.interval));
        for (int i = firstRecord; i <= lastRecord; i++) {
            MasterRecord targetRecord = records[i];
            long intersection = this.getIntersection(sourceRecord, targetRecord);
            if (intersection > 0) {
                // Values are added in proportion to how much of the target bucket the source
                // covers, capped at 1. A source covering 600 ms of a 1000 ms bucket adds 60% of
                // each of its values; the int casts truncate each share, while the charge rate
                // stays a float.
                float overlapRatio = Math.min(1f, ((float) intersection) / targetRecord.getInterval());
                targetRecord.setScreenUsage(targetRecord.getScreenUsage() + (int) (overlapRatio * sourceRecord.getScreenUsage()));
                targetRecord.setBatteryCharge(targetRecord.getBatteryCharge() + (int) (overlapRatio * sourceRecord.getBatteryCharge()));
                targetRecord.setBatteryCharging(targetRecord.getBatteryCharging() + (int) (overlapRatio * sourceRecord.getBatteryCharging()));
                targetRecord.setBatteryChargeRate(targetRecord.getBatteryChargeRate() + overlapRatio * sourceRecord.getBatteryChargeRate());
                targetRecord.setCpuUsage(targetRecord.getCpuUsage() + (int) (overlapRatio * sourceRecord.getCpuUsage()));
                targetRecord.setNetworkRx(targetRecord.getNetworkRx() + (int) (overlapRatio * sourceRecord.getNetworkRx()));
                targetRecord.setNetworkTx(targetRecord.getNetworkTx() + (int) (overlapRatio * sourceRecord.getNetworkTx()));
            }
        }
    }

    public MasterRecord get(int index) {
        return records[index];
    }

    private long getIntersection(MasterRecord a, MasterRecord b) {
        long as = a.getStartTime();
        long bs = b.getStartTime();
        long ae = a.getEndTime();
        long be = b.getEndTime();

        // Spans that merely touch are not rejected here, but the subtraction then gives 0, and
        // applyRecordData skips a zero intersection.
        if (as > be || bs > ae) {
            return 0L;
        }

        return Math.min(ae, be) - Math.max(as, bs);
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
