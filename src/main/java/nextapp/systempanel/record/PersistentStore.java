/*
 * Keeps the recorder's history in a SQLite database with two tables: one row per sampling interval
 * with CPU, battery and screen figures, and one row per process per interval with its CPU time.
 * Writers divide millisecond times by 1000 before insert, and readers multiply by 1000, so stored
 * times have whole-second resolution. Each public instance method opens the database through the
 * helper, runs its statements, closes it again and turns SQLiteException into DataException.
 * Writing a master record also purges expired rows, and reading master records derives battery
 * charge rates from neighbouring rows before returning them.
 */
package nextapp.systempanel.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.af.util.FileUtil;
import nextapp.systempanel.SystemPanel;

public class PersistentStore {
    
    /**
     * Creates both tables on first open, and recreates them empty whenever the stored schema
     * version is lower than DATABASE_VERSION.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "SystemRecord.db";
        /**
         * Raising this number makes onUpgrade drop and recreate both tables, which discards all
         * recorded history on the next open.
         */
        private static final int DATABASE_VERSION = 27;
        
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(SystemPanel.LOG_TAG, "Creating database version: " + DATABASE_VERSION);
            // Times are stored as integer seconds; column order here does not matter because every
            // query names its columns.
            db.execSQL("CREATE TABLE " + TABLE_RECORD_MASTER + " " +
                    "(_id INTEGER PRIMARY KEY," +
                    RecordMaster.TIME_START + " INTEGER," +
                    RecordMaster.TIME_END + " INTEGER," +
                    RecordMaster.BATTERY_CHARGE +  " INTEGER, " +
                    RecordMaster.BATTERY_CHARGING + " INTEGER, " +
                    RecordMaster.CPU_USAGE + " INTEGER, " +
                    RecordMaster.SCREEN_USAGE + " INTEGER " +
                    ");"
            );
            
            // PROCESS_NAME is the only column here without NOT NULL, and getProcessConsumption
            // groups rows by it.
            db.execSQL("CREATE TABLE " + TABLE_RECORD_PROCESS + " " +
                    "(_id INTEGER PRIMARY KEY," +
                    RecordProcess.TIME_START + " INTEGER NOT NULL, " +
                    RecordProcess.TIME_END + " INTEGER NOT NULL, " +
                    RecordProcess.PID + " INTEGER NOT NULL, " +
                    RecordProcess.PROCESS_NAME + " VARCHAR(255), " +
                    RecordProcess.TYPE + " INTEGER NOT NULL, " +
                    RecordProcess.CPU_TIME + " INTEGER NOT NULL, " +
                    RecordProcess.TOTAL_CPU_TIME + " INTEGER NOT NULL " +
                    ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(SystemPanel.LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORD_PROCESS);        
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORD_MASTER);        
            // onCreate rebuilds both tables with the current schema, so an upgrade keeps no rows.
            onCreate(db);
        }
    }
    
    private static class RecordMaster implements BaseColumns {
        public static final String TIME_START = "time_start";
        public static final String TIME_END = "time_end";
        public static final String CPU_USAGE = "cpu_usage";
        public static final String BATTERY_CHARGE = "battery_charge";
        public static final String BATTERY_CHARGING = "battery_charging";
        public static final String SCREEN_USAGE = "screen_usage";
    }
    
    private static class RecordProcess implements BaseColumns {
        public static final String PID = "pid";
        public static final String PROCESS_NAME = "process_name";
        public static final String TIME_START = "time_start";
        public static final String TIME_END = "time_end";
        public static final String TYPE = "type";
        public static final String CPU_TIME = "cpu_time";
        public static final String TOTAL_CPU_TIME = "total_cpu_time";
        /**
         * Codes written to the type column; on read, 2 maps to OS_PROCESS and any other value maps
         * to VM_PROCESS.
         */
        public static final int TYPE_VM_PROCESS = 1;
        public static final int TYPE_OS_PROCESS = 2;
    }

    /**
     * One hour in milliseconds; charge rates are multiplied by it so they come out per hour.
     */
    public static long HOUR_MS = 1000l * 60l * 60l; 
    
    /**
     * Float copy used in the rate math so those divisions stay in floating point.
     */
    private static float HOUR_MS_F = HOUR_MS; 
    
    /**
     * getMasterRecords reads these by position, so this order must match its cursor indexes 0 to
     * 5.
     */
    private static final String[] QUERY_COLUMNS_MASTER_RECORDS = {
        RecordMaster.TIME_START,
        RecordMaster.TIME_END,
        RecordMaster.CPU_USAGE,
        RecordMaster.BATTERY_CHARGE,
        RecordMaster.BATTERY_CHARGING,
        RecordMaster.SCREEN_USAGE
    };
    
    private static final String TABLE_RECORD_MASTER = "record_master";
    private static final String TABLE_RECORD_PROCESS = "record_process";
    
    /**
     * getProcessRecords reads these by position: start, end and CPU time at indexes 0, 1 and 2.
     */
    private static final String[] QUERY_COLUMNS_PROCESS_RECORDS = {
        RecordProcess.TIME_START,
        RecordProcess.TIME_END,
        RecordProcess.CPU_TIME
    };

    /**
     * Used with GROUP BY process name, giving one row per name with total CPU time, earliest start
     * and latest end; pid and type are bare columns, so SQLite takes them from one row of the
     * group.
     */
    private static final String[] QUERY_COLUMNS_PROCESS_DATA = {
        RecordProcess.PID,
        RecordProcess.PROCESS_NAME,
        RecordProcess.TYPE,
        "SUM(" + RecordProcess.CPU_TIME + ")",
        "MIN(" + RecordProcess.TIME_START + ")",
        "MAX(" + RecordProcess.TIME_END + ")"
    };
    
    /**
     * Copies the database file to the root of external storage under the same file name; an
     * IOException is only logged, so the caller cannot tell whether the copy succeeded.
     */
    public static void backupDatabase(Context context) {
        try {
            FileUtil.copyFile(getDatabaseFile(context), new File(Environment.getExternalStorageDirectory(), DatabaseHelper.DATABASE_NAME));
        } catch (IOException ex) {
            Log.d(SystemPanel.LOG_TAG, "Failed to backup database.", ex);
        }
    }

    public static File getDatabaseFile(Context context) {
        // Builds the app-private database path from the package name and the helper's file name.
        return new File("/data/data/" + context.getPackageName() + "/databases/" + DatabaseHelper.DATABASE_NAME);
    }
    
    public static long getDatabaseSize(Context context) {
        File file = getDatabaseFile(context);
        // -1 marks a missing file, keeping it apart from an existing empty file that has length 0.
        return file.exists() ? file.length() : -1;
    }
    
    private DatabaseHelper dbHelper;
    
    public PersistentStore(Context context) {
        // Creating the helper opens nothing; each query or write opens the database itself and
        // closes it when done.
        this.dbHelper = new DatabaseHelper(context);
    }
    
    /**
     * Returns master rows that overlap the window given in milliseconds, sorted by start time,
     * with battery charge rates filled in by updateRateData.
     */
    public List<MasterRecord> getMasterRecords(long startTime, long endTime) 
            throws DataException {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // A row overlaps when it ends after the window start and starts before the window end;
            // both bounds are divided by 1000 to match the stored seconds, so 90500 ms becomes 90.
            // Sorting by start time is required because updateRateData compares each row with the
            // one before it.
            Cursor recordMasterCursor = db.query(TABLE_RECORD_MASTER, QUERY_COLUMNS_MASTER_RECORDS, 
                    RecordMaster.TIME_END + " > ? AND " +
                    RecordMaster.TIME_START + " < ?", 
                    new String[] {String.valueOf(startTime / 1000), String.valueOf(endTime / 1000)}, 
                    null, null, RecordMaster.TIME_START);
            
            List<MasterRecord> masterRecords = new ArrayList<MasterRecord>();
            if (recordMasterCursor.moveToFirst()) {
                do {
                    // Seconds are widened to milliseconds with a long multiply, so a stored 90
                    // becomes 90000.
                    MasterRecord masterRecord = new MasterRecord(
                            recordMasterCursor.getInt(0) * 1000l, 
                            recordMasterCursor.getInt(1) * 1000l);
                    masterRecord.setCpuUsage(recordMasterCursor.getInt(2));
                    masterRecord.setBatteryCharge(recordMasterCursor.getInt(3));
                    masterRecord.setBatteryCharging(recordMasterCursor.getInt(4));
                    masterRecord.setScreenUsage(recordMasterCursor.getInt(5));
                    masterRecords.add(masterRecord);
                } while (recordMasterCursor.moveToNext());
            }
            recordMasterCursor.close();
            db.close();
            
            try {
                // Runs after the database is closed; a runtime failure in the rate math reaches
                // the caller as DataException, just like a database error.
                updateRateData(masterRecords);
            } catch (RuntimeException ex) {
                throw new DataException(ex);
            }
            
            return masterRecords;
        } catch (SQLiteException ex) {
            throw new DataException(ex);
        }
    }
    
    /**
     * Consecutive usable records with unchanged charge form a run; when the charge next changes,
     * that change, clamped to the range -1 to 1, is spread over the run's total duration and one
     * rate per hour is assigned to every record in the run. A record ends any run and gets rate 0
     * when it or its predecessor has charge 0, when it starts more than one second away from the
     * previous end, or when it lasts one second or less. Records in a run still open at the end of
     * the list get no rate here.
     */
    private void updateRateData(List<MasterRecord> records) {
        float deltaCharge = 0;
        float cumulativeMs = 0;
        
        MasterRecord lastRecord = null;
        int size = records.size();
        // Counts the zero-change records before the current one that are waiting for a rate; it is
        // reset to zero together with deltaCharge and cumulativeMs whenever a run ends.
        int recordsProcessed = 0;
        for (int i = 0; i < size; i++) {
            MasterRecord currentRecord = records.get(i);
            int lastCharge = lastRecord == null ? 0 : lastRecord.getBatteryCharge();
            int currentCharge = currentRecord.getBatteryCharge();
            // The first record always takes this branch because lastCharge is 0 when there is no
            // previous record.
            if (lastCharge == 0 || currentCharge == 0) {
                // No information.
                recordsProcessed = 0;
                deltaCharge = 0;
                cumulativeMs = 0;
                
                currentRecord.setBatteryChargeRate(0);
            } else {
                // The absolute value makes overlap break a run just like a gap: a start 1500 ms
                // before or 1500 ms after the previous end both exceed the limit.
                long msBetween = Math.abs(currentRecord.getStartTime() - lastRecord.getEndTime());
                if (msBetween > 1000l) {
                    currentRecord.setBatteryChargeRate(0);

                    recordsProcessed = 0;
                    deltaCharge = 0;
                    cumulativeMs = 0;
                    
                } else {
                    long msDiff = currentRecord.getEndTime() - currentRecord.getStartTime();
                    
                    if (msDiff <= 1000l) {
                        // Not useful - just discard.
                        currentRecord.setBatteryChargeRate(0);
                        
                        recordsProcessed = 0;
                        deltaCharge = 0;
                        cumulativeMs = 0;
                        
                    } else {
                        // The charge difference between neighbours is divided by 10; deltaCharge
                        // is zero before every step, so after the next line it equals stepCharge.
                        float stepCharge = (currentCharge - lastCharge) / 10f; 
                        deltaCharge += stepCharge;
                        cumulativeMs += msDiff;
                        
                        if (deltaCharge == 0) {
                            // No change yet, so this record joins the run and waits for a later
                            // change to set its rate.
                            recordsProcessed++;
                        } else {
                            float clampedCharge = Math.min(1, Math.max(-1, deltaCharge)); 
                            // Example: charges 500, 500, 500, 499 on records of 60000 ms each; the
                            // first gets 0, the next two join the run, and at the fourth
                            // deltaCharge is -0.1 and cumulativeMs is 180000, so the last three
                            // records get -0.1 / 180000 * 3600000 = -2 per hour.
                            float deltaChargeRate = clampedCharge / cumulativeMs * HOUR_MS_F;
                            
                            // Allocate rates to all processed records 
                            for (int j = i - recordsProcessed; j <= i; j++) {
                                MasterRecord r = records.get(j);
                                r.setBatteryChargeRate(deltaChargeRate);
                            }
                            
                            // Allocate the charge removed by clamping (if any) to the current record.
                            float excessCharge = stepCharge - clampedCharge;
                            // Example: charges 500 then 480 over 60000 ms give stepCharge -2,
                            // clamped to -1 for a rate of -60; the excess -1 adds another -60, so
                            // the current record ends at -120.
                            float tailRate = excessCharge / msDiff * HOUR_MS_F;
                            currentRecord.setBatteryChargeRate(currentRecord.getBatteryChargeRate() + tailRate);
                            
                            recordsProcessed = 0;
                            deltaCharge = 0;
                            cumulativeMs = 0;
                        }
                    }
                }
            }
        
            // The previous record advances even after a reset, so each comparison is with the
            // record immediately before.
            lastRecord = currentRecord;
        }
    }
    
    /**
     * Returns one process name's rows that overlap the window, sorted by start time with times in
     * milliseconds; pid, name, type and total CPU time are left unset on the returned records.
     */
    public List<ProcessRecord> getProcessRecords(String processName, long startTime, long endTime) 
            throws DataException {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Uses the same overlap test and second conversion as getMasterRecords, with an extra
            // filter on the process name.
            Cursor recordProcessCursor = db.query(TABLE_RECORD_PROCESS, QUERY_COLUMNS_PROCESS_RECORDS, 
                    RecordProcess.PROCESS_NAME + " = ? AND " +
                    RecordProcess.TIME_END + " > ? AND " +
                    RecordProcess.TIME_START + " < ?", 
                    new String[] {processName, String.valueOf(startTime / 1000), String.valueOf(endTime / 1000)}, 
                    null, null, RecordProcess.TIME_START);
            
            List<ProcessRecord> processRecords = new ArrayList<ProcessRecord>();
            if (recordProcessCursor.moveToFirst()) {
                do {
                    ProcessRecord processRecord = new ProcessRecord();
                    processRecord.setStartTime(recordProcessCursor.getInt(0) * 1000l);
                    processRecord.setEndTime(recordProcessCursor.getInt(1) * 1000l);
                    // The stored integer CPU time becomes the record's float cpuTime.
                    processRecord.setCpuTime(recordProcessCursor.getInt(2));
                    processRecords.add(processRecord);
                } while (recordProcessCursor.moveToNext());
            }
            recordProcessCursor.close();
            db.close();
            
            return processRecords;
        } catch (SQLiteException ex) {
            throw new DataException(ex);
        }
    }
    
    /**
     * Totals CPU time per process name over the rows that overlap the window; each result's start
     * and end are the earliest start and latest end among that name's rows, in milliseconds.
     */
    public Set<ProcessConsumption> getProcessConsumption(long startTime, long endTime) 
            throws DataException {
        try {
            Set<ProcessConsumption> data = new HashSet<ProcessConsumption>();
            
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(TABLE_RECORD_PROCESS, QUERY_COLUMNS_PROCESS_DATA,  
                 RecordProcess.TIME_END + " > ? AND " + RecordProcess.TIME_START + " < ?", 
                    new String[] {String.valueOf(startTime / 1000), String.valueOf(endTime / 1000)}, 
                    RecordProcess.PROCESS_NAME, null, null);
            // A new cursor sits before its first row, so the first moveToNext lands on it and no
            // moveToFirst is needed.
            while (cursor.moveToNext()) {
                ProcessType type = cursor.getInt(2) == RecordProcess.TYPE_OS_PROCESS ? 
                        ProcessType.OS_PROCESS : ProcessType.VM_PROCESS;
                ProcessConsumption processConsumption = new ProcessConsumption(cursor.getInt(0),
                        cursor.getString(1), type, cursor.getInt(3), cursor.getInt(4) * 1000l, cursor.getInt(5) * 1000l);
                data.add(processConsumption);
            }
            cursor.close();
            db.close();
    
            // The unmodifiable view stops callers from adding to the set; ProcessConsumptionQuery
            // copies it into its own sorted set.
            return Collections.unmodifiableSet(data);
        } catch (SQLiteException ex) {
            throw new DataException(ex);
        }
    }
    
    /**
     * time is in seconds, like the stored columns, and rows in either table that start before time
     * minus the expiration interval are deleted.
     */
    public void purgeOldRecords(long time)
            throws DataException {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Example: a time of 100000 and an interval of 86400 would give a cutoff of 13600.
            long minimumTime = time - SystemPanel.RECORDER_DATA_EXPIRATION_INTERVAL_SECONDS;
            db.delete(TABLE_RECORD_MASTER, RecordMaster.TIME_START + " < ?", new String[]{String.valueOf(minimumTime)});
            db.delete(TABLE_RECORD_PROCESS, RecordProcess.TIME_START + " < ?", new String[]{String.valueOf(minimumTime)});
            db.close();
        } catch (SQLiteException ex) {
            throw new DataException(ex);
        }
    }
    
    /**
     * Inserts one row per map value; the map keys are not used.
     */
    public void writeProcessRecords(Map<Integer, ProcessRecord> processRecords) 
            throws DataException {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                for (ProcessRecord processRecord : processRecords.values()) {
                    
                    // Pretty much garbage records
                    if (processRecord.getCpuTime() == 0) {
                        continue;
                    }
                    ContentValues processValues = new ContentValues();
                    processValues.put(RecordProcess.TIME_START, processRecord.getStartTime() / 1000);
                    processValues.put(RecordProcess.TIME_END, processRecord.getEndTime() / 1000);
                    processValues.put(RecordProcess.CPU_TIME, processRecord.getCpuTime());
                    processValues.put(RecordProcess.TOTAL_CPU_TIME, processRecord.getTotalCpuTime());
                    processValues.put(RecordProcess.PID, processRecord.getPid());
                    processValues.put(RecordProcess.PROCESS_NAME, processRecord.getProcessName());
                    processValues.put(RecordProcess.TYPE, processRecord.getType() == ProcessType.OS_PROCESS ? 
                            RecordProcess.TYPE_OS_PROCESS : RecordProcess.TYPE_VM_PROCESS);
                    db.insert(TABLE_RECORD_PROCESS, null, processValues);
                }
            } finally {
                // The finally block closes the database even when an insert throws partway, and
                // rows inserted before that stay in place.
                db.close();
            }
        } catch (SQLiteException ex) {
            throw new DataException(ex);
        }
    }
    
    /**
     * Stores one interval's summary, then purges expired rows from both tables, treating this
     * record's start time as the current time.
     */
    public void writeMasterRecord(MasterRecord masterRecord)
            throws DataException {
        try {
            // Converted to seconds once, so the same value goes into the row and into
            // purgeOldRecords.
            long startTime = masterRecord.getStartTime() / 1000;
            long endTime = masterRecord.getEndTime() / 1000;
            
            ContentValues masterValues = new ContentValues();
            masterValues.put(RecordMaster.TIME_START, startTime);
            masterValues.put(RecordMaster.TIME_END, endTime);
            masterValues.put(RecordMaster.CPU_USAGE, masterRecord.getCpuUsage());
            masterValues.put(RecordMaster.BATTERY_CHARGE, masterRecord.getBatteryCharge());
            masterValues.put(RecordMaster.BATTERY_CHARGING, masterRecord.getBatteryCharging());
            masterValues.put(RecordMaster.SCREEN_USAGE, masterRecord.getScreenUsage());
            
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                db.insert(TABLE_RECORD_MASTER, null, masterValues);
            } finally {
                db.close();
            }
            
            // Runs after the insert's database handle is closed; purgeOldRecords opens its own.
            purgeOldRecords(startTime);
        } catch (SQLiteException ex) {
            throw new DataException(ex);
        }
    }
}
