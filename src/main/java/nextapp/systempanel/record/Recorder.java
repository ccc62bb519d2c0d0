/*
 * Collects periodic system snapshots into an in-memory buffer and flushes them to a
 * PersistentStore. System intents feed three time-weighted averages: screen on, battery level and
 * charging. At update time these are folded into the master record and then reset, so each record
 * carries averages over its own interval. update is throttled, takes process snapshots less often
 * than master records, and flushes once the buffer grows past its limit. All state is static, and
 * the methods that change it are synchronized on the class.
 */
package nextapp.systempanel.record;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.device.Power;

public class Recorder {

    /**
     * Last buffered snapshots. Each new snapshot is built as a delta against these, so only
     * records that were also buffered for storage should replace them.
     */
    private static MasterRecord previousMasterRecord;
    private static Map<Integer,ProcessRecord> previousProcessRecordMap;
    private static long previousMasterUpdateTime;
    private static long previousProcessUpdateTime;
    private static List<MasterRecord> localMasterRecords = new ArrayList<MasterRecord>();
    private static List<Map<Integer,ProcessRecord>> localProcessRecordMaps = new ArrayList<Map<Integer,ProcessRecord>>();
    private static RecordFactory factory = new RecordFactory();

    private static StateTimeRecorder screenUseRecorder = new StateTimeRecorder();
    private static StateTimeRecorder batteryChargeRecorder = new StateTimeRecorder();
    private static StateTimeRecorder batteryChargingRecorder = new StateTimeRecorder();
    /**
     * Stays true until a screen intent says otherwise.
     */
    private static boolean screenOn = true;

    private Recorder() {
        // Access is only via static methods.
    }

    /**
     * Builds an up-to-date record for display without buffering it or moving the CPU baseline,
     * since checkpoint is false. Its averages cover the time since the last update and are not
     * reset.
     */
    public static synchronized MasterRecord createCurrentRecord(Context context) {
        MasterRecord record = factory.createMasterRecord(context, previousMasterRecord, false);
        record.setBatteryCharge((int) batteryChargeRecorder.getAverage());
        record.setBatteryCharging((int) batteryChargingRecorder.getAverage());
        record.setScreenUsage((int) screenUseRecorder.getAverage());
        return record;
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    public static synchronized void recordIntent(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            // States are scaled to 0 or 1000, so the average reads as tenths of a percent of time
            // on.
            screenUseRecorder.record(screenOn ? 1000 : 0);
        } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int batteryLevel = intent.getIntExtra("level", -1);
            batteryLevel = Power.getBatteryCharge(batteryLevel);
            // A negative result from Power.getBatteryCharge is not recorded, which leaves the
            // charge average unchanged for this intent.
            if (batteryLevel >= 0) {
                batteryChargeRecorder.record(batteryLevel * 10);
            }
            batteryChargingRecorder.record(intent.getIntExtra("plugged", 0) == 0 ? 0 : 1000);
        }

        // Each intent also attempts an update, which does nothing unless the minimum interval has
        // passed.
        update(context, false);
    }

    public static synchronized int size() {
        return localMasterRecords.size();
    }

    /**
     * Writes every buffered master record, then every process map. Both buffers are cleared after
     * the attempt, whether or not writing succeeded.
     */
    public static synchronized void store(Context context, boolean async) {
        if (localMasterRecords.size() == 0) {
            return;
        }

        PersistentStore persistentStore = new PersistentStore(context);
        try {
            long start = System.currentTimeMillis();
            for (MasterRecord masterRecord: localMasterRecords) {
                persistentStore.writeMasterRecord(masterRecord);
            }

            for (Map<Integer,ProcessRecord> processRecordMap: localProcessRecordMaps) {
                persistentStore.writeProcessRecords(processRecordMap);
            }

            long duration = System.currentTimeMillis() - start;
            Log.d(SystemPanel.LOG_TAG, "Wrote " + localMasterRecords.size() + " master record(s) to database in " + duration + "ms.");
            Log.d(SystemPanel.LOG_TAG, "Wrote " + localProcessRecordMaps.size() + " process record set(s) to database in " + duration + "ms.");
        } catch (DataException ex) {
            Log.e(SystemPanel.LOG_TAG, "Failed to write monitor records to database.", ex);
        }

        localMasterRecords.clear();
        localProcessRecordMaps.clear();
    }

    /**
     * With override false, nothing happens until the minimum interval since the last master record
     * has passed. A run builds a checkpointed master record, adds a process map if the longer
     * process interval has passed, and resets the averages so the next record starts a fresh
     * interval.
     */
    public static synchronized void update(Context context, boolean override) {
        long now = System.currentTimeMillis();
        if (override || (now - previousMasterUpdateTime) >= SystemPanel.RECORDER_MINIMUM_UPDATE_INTERVAL_MS) {

            boolean updateProcess;
            Log.d(SystemPanel.LOG_TAG, "Recorder Update, force=" + override);

            if ((now - previousProcessUpdateTime) > SystemPanel.RECORDER_MINIMUM_PROCESS_RECORD_UPDATE_INTERVAL_MS) {
                // Update processes every 12 minutes
                updateProcess = true;
            } else {
                updateProcess = false;
            }

            MasterRecord masterRecord = factory.createMasterRecord(context, previousMasterRecord, true);
            masterRecord.setBatteryCharge((int) batteryChargeRecorder.getAverage());
            masterRecord.setBatteryCharging((int) batteryChargingRecorder.getAverage());
            masterRecord.setScreenUsage((int) screenUseRecorder.getAverage());

            localMasterRecords.add(masterRecord);

            previousMasterRecord = masterRecord;
            previousMasterUpdateTime = now;

            if (updateProcess) {
                Map<Integer,ProcessRecord> recordMap = factory.createProcessRecords(context, previousProcessRecordMap);
                localProcessRecordMaps.add(recordMap);

                previousProcessRecordMap = recordMap;
                previousProcessUpdateTime = now;
            }

            // Resetting after the averages are read keeps each record's averages confined to its
            // own interval.
            screenUseRecorder.reset();
            batteryChargeRecorder.reset();
            batteryChargingRecorder.reset();

            // Flushes once the buffer exceeds the limit; store clears the buffer, so it stays
            // bounded.
            if (localMasterRecords.size() > SystemPanel.RECORDER_MAXIMUM_LOCAL_RECORDS) {
                Recorder.store(context, true);
            }
        }
    }
}
