package com.garmevel.traxxaslink.traxxasdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Both databases are opened directly with SQLiteDatabase.openDatabase in openDatabases rather than
 * through getReadableDatabase or getWritableDatabase, and onUpgrade is called explicitly from
 * there.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Also the name handed to SQLiteOpenHelper, and the file name used both for the asset and for
     * its copy in the files folder.
     */
    private static final String DEFAULT_DB_NAME = "default.sqlite3"; // this is the version of the database from the assets folder
    /**
     * File name of the writable database; it is created from the asset only when absent, so its
     * contents survive later openings.
     */
    private static final String SHARED_DB_NAME = "shared.sqlite3"; 

    /**
     * Null until openDatabases succeeds; opened read-only and queried by onUpgrade to copy values
     * for new columns.
     */
    private SQLiteDatabase _defaultDatabase; 
    public SQLiteDatabase getDefaultDatabase() { return _defaultDatabase; }

    /**
     * Null until openDatabases succeeds; this is the database that onUpgrade alters and whose
     * version it sets.
     */
    private SQLiteDatabase _sharedDatabase; 
    public SQLiteDatabase getSharedDatabase() { return _sharedDatabase; }

    /**
     * getClass() makes a subclass log under its own name.
     */
    protected final String TAG = this.getClass().getSimpleName(); // for logging
    /**
     * Application context, used for the assets and the files folder; holding it does not keep an
     * activity alive.
     */
    private final Context _context; 

    /**
     * Requires MainViewModel.instance to be set before construction, since both the super call and
     * the stored context come from its application.
     */
    public DatabaseHelper()
    {
        // Version 1 is what the base class receives; the versions that drive migration come from
        // the user_version of the two database files instead.
        super(MainViewModel.instance.getApplication().getApplicationContext(), DEFAULT_DB_NAME, null, 1);
        _defaultDatabase = null;
        _sharedDatabase = null;

        _context = MainViewModel.instance.getApplication().getApplicationContext();
    } 

    /**
     * Left empty: the schema comes from the copied asset file, not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    } 

    /**
     * Copies the bundled database into the files folder every time it runs, replacing any earlier
     * copy, and creates the shared database from the same asset only when no file of that name
     * exists yet, so existing shared data is not overwritten here. Throws IOException if the asset
     * cannot be opened or a file cannot be written.
     */
    private void copyDatabase() throws IOException
    {
        if (_context == null) return;

        //Open the assets db as the input stream
        InputStream assets = _context.getAssets().open(DEFAULT_DB_NAME);
        // copy the assets database file to the app's files folder
        String defaultOutPath = _context.getFilesDir().getAbsolutePath() + "/" + DEFAULT_DB_NAME;

        // Declared outside the try so the finally block can close it; it stays null if the
        // FileOutputStream constructor throws.
        OutputStream output = null;

        //transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        try
        {
            //Open the empty db as the output stream
            output = new FileOutputStream(defaultOutPath);
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
            // bytes is written with its actual length, so a short last read is not padded.
            while ((length = assets.read(buffer)) > 0){
                output.write(buffer, 0, length);
            }

            //Close the streams
            output.flush();
        }
        finally
        {
            // The nested finally closes the asset stream even when closing the output throws.
            try
            {
                if (output != null) output.close();
            }
            finally
            {
                assets.close();
            }
        }

        MainViewModel.instance.log(Log.DEBUG, TAG, "Default database copied from assets folder to app files folder");

        // getFileStreamPath resolves the name inside the files folder, the same folder sharedPath
        // points to below.
        if (!_context.getFileStreamPath(SHARED_DB_NAME).exists())
        {
            // if the shared DB doesn't exist yet, copy the default database
            assets = _context.getAssets().open(DEFAULT_DB_NAME);
            // The asset stream opened again just above is a fresh one, since the first was read to
            // the end and closed; buffer and length are reused.
            String sharedPath = _context.getFilesDir().getAbsolutePath() + "/" + SHARED_DB_NAME;
 
            //Open the empty db as the output stream
            OutputStream sharedOutput = null;
            try
            {
                sharedOutput = new FileOutputStream(sharedPath);
 
            //transfer bytes from the input file to the output file
                while ((length = assets.read(buffer)) > 0){
                    sharedOutput.write(buffer, 0, length);
                }
 
            //Close the streams
                sharedOutput.flush();
            }
            finally
            {
                try
                {
                    if (sharedOutput != null) sharedOutput.close();
                }
                finally
                {
                    assets.close();
                }
            }

            MainViewModel.instance.log(Log.DEBUG, TAG, "Shared database created from default database");
        }
    }

    /**
     * Copies, opens and migrates in that order. If copying fails, the error is printed and the
     * method returns with both database fields unchanged (null on a first call), so callers must
     * expect null from the getters. An SQLException from opening is not caught and reaches the
     * caller.
     */
    public void openDatabases() throws SQLException
    {
        if (_context == null) return;

        try 
        {
            copyDatabase();
        } 
        catch (IOException ioe) 
        {
            ioe.printStackTrace();
            return;
        }

        // Becomes the default database's user_version, which is passed to onUpgrade as the target
        // version.
        int defaultVersion = 0;

        // Opened from getBaseFolderPath(), so this relies on that path naming the same files
        // folder copyDatabase wrote to.
        _defaultDatabase = SQLiteDatabase.openDatabase(MainViewModel.instance.getBaseFolderPath() + "/" + DEFAULT_DB_NAME, null, SQLiteDatabase.OPEN_READONLY); 
        if (_defaultDatabase != null)
        {
            defaultVersion = _defaultDatabase.getVersion();
        }

        // Opened read-write because onUpgrade alters its schema and data.
        _sharedDatabase = SQLiteDatabase.openDatabase(MainViewModel.instance.getBaseFolderPath() + "/" + SHARED_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE); 
        if (_sharedDatabase != null)
        {
            int sharedVersion = _sharedDatabase.getVersion();

            // Called on every open, even when both versions match: the column checks still run
            // each time, while the version-gated blocks are skipped once the shared version has
            // passed them. Example: shared at 15 and default at 21 runs the blocks for below 16,
            // 17, 18 and 21, then sets the shared version to 21.
            onUpgrade(_sharedDatabase, sharedVersion, defaultVersion);
        }
    }

    /**
     * Closes both directly opened databases before the base helper's own; the fields are not
     * cleared, so the getters return closed databases afterwards.
     */
    @Override
    public synchronized void close()
    {
        if (_defaultDatabase != null) _defaultDatabase.close();
        if (_sharedDatabase != null) _sharedDatabase.close();

        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        boolean db_update_1 = false;
        boolean db_update_2 = false;

        boolean column_escVersion = false;
        boolean column_escBoardType = false;
        boolean column_rxVersion = false;
        boolean column_rxBoardType = false;
        boolean column_poles = false;

        Cursor c;
        // table_info yields one row per column, with the name at index 1 and the declared type at
        // index 2, as read by the loops below.
        c = db.rawQuery("PRAGMA table_info(TLInclinometerGauge);", null);
        if (c.getCount() <= 0)
        {
            db_update_1 = true; // insert TLInclinometerGauge table
        }
        c.close();

        c = db.rawQuery("PRAGMA table_info(TLGForceGauge);", null);
        if (c.getCount() <= 0)
        {
            db_update_2 = true; // insert TLGForceGauge table
        }
        c.close();

        c = db.rawQuery("PRAGMA table_info(TLHWReceiver);", null);
        // Each flag starts true and is cleared only when a column of that name is found with
        // exactly the expected declared type, compared ignoring case; a flag still true triggers
        // its ADD COLUMN below.
        if (c.getCount() > 0)
        {
            column_escVersion = true;
            column_escBoardType = true;
            column_rxVersion = true;
            column_rxBoardType = true;

            // getCount() > 0 guarantees moveToFirst succeeds, so the do-while reads at least one
            // row.
            c.moveToFirst();
            do 
            {
                String name = c.getString(1);
                String type = c.getString(2);

                if (name.equalsIgnoreCase("escVersion"))
                {
                    if (type.equalsIgnoreCase("TEXT"))
                        column_escVersion = false;
                }
                else if (name.equalsIgnoreCase("escBoardType"))
                {
                    if (type.equalsIgnoreCase("INTEGER"))
                        column_escBoardType = false;
                }
                else if (name.equalsIgnoreCase("rxVersion"))
                {
                    if (type.equalsIgnoreCase("TEXT"))
                        column_rxVersion = false;
                }
                else if (name.equalsIgnoreCase("rxBoardType"))
                {
                    if (type.equalsIgnoreCase("INTEGER"))
                        column_rxBoardType = false;
                }

            } while (c.moveToNext());
        }
        else
        {
            // With the table missing, the flags are set anyway; the ALTER statements below are
            // attempted and any SQLException they raise is caught there.
            column_escVersion = true;
            column_escBoardType = true;
            column_rxVersion = true;
            column_rxBoardType = true;
        }
        c.close();

        c = db.rawQuery("PRAGMA table_info(TLMotor);", null);
        if (c.getCount() > 0)
        {
            column_poles = true;

            c.moveToFirst();
            do 
            {
                String name = c.getString(1);
                String type = c.getString(2);

                if (name.equalsIgnoreCase("poles"))
                {
                    if (type.equalsIgnoreCase("INTEGER"))
                        column_poles = false;
                }

            } while (c.moveToNext());
        }
        else
        {
            column_poles = true;
        }
        c.close();

        boolean column_defaultMFKAssignment = false;
        boolean column_nameEncoded = false;
        boolean column_hasCruiseControl = false;
        boolean column_ch1endPointLow = false;
        boolean column_ch1Trim = false;
        boolean column_defaultMechBraking = false;
        
        // Only one column of some groups is probed: ch1EndPointLow stands for all ten end-point
        // columns and ch1Trim for all five trims added below.
        c = db.rawQuery("PRAGMA table_info(TLVehicleModel);", null);
        if (c.getCount() > 0)
        {
            column_defaultMFKAssignment = true;
            column_nameEncoded = true;
            column_hasCruiseControl = true;
            column_ch1endPointLow = true;
            column_ch1Trim = true;
            column_defaultMechBraking = true;

            c.moveToFirst();
            do 
            {
                String name = c.getString(1);
                String type = c.getString(2);

                if (name.equalsIgnoreCase("hasCruiseControl"))
                {
                    if (type.equalsIgnoreCase("BOOLEAN"))
                        column_hasCruiseControl = false;
                }
                else if (name.equalsIgnoreCase("ch1EndPointLow"))
                {
                    if (type.equalsIgnoreCase("REAL"))
                        column_ch1endPointLow = false;
                }
                else if (name.equalsIgnoreCase("ch1Trim"))
                {
                    if (type.equalsIgnoreCase("REAL"))
                        column_ch1Trim = false;
                }
                else if (name.equalsIgnoreCase("defaultMFKAssignment"))
                {
                    if (type.equalsIgnoreCase("INTEGER"))
                        column_defaultMFKAssignment = false;
                }
                else if (name.equalsIgnoreCase("nameEncoded"))
                {
                    if (type.equalsIgnoreCase("TEXT"))
                        column_nameEncoded = false;
                }
                else if (name.equalsIgnoreCase("defaultMechBraking"))
                {
                    if (type.equalsIgnoreCase("INTEGER"))
                        column_defaultMechBraking = false;
                }
            } while (c.moveToNext());
        }
        else
        {
            column_defaultMFKAssignment = true;
            column_nameEncoded = true;
            column_hasCruiseControl = true;
            column_ch1endPointLow = true;
            column_ch1Trim = true;
            column_defaultMechBraking = true;
        }
        c.close();

        boolean column_parent = false;

        // parent likewise stands for the four entity columns added together.
        c = db.rawQuery("PRAGMA table_info(entity);", null);
        if (c.getCount() > 0)
        {
            column_parent = true;

            c.moveToFirst();
            do 
            {
                String name = c.getString(1);
                String type = c.getString(2);

                if (name.equalsIgnoreCase("parent"))
                {
                    if (type.equalsIgnoreCase("TEXT"))
                        column_parent = false;
                }

            } while (c.moveToNext());
        }
        else
        {
            column_parent = true;
        }
        c.close();

        // Tables are created before the version-gated blocks so that, on an upgrade from below 17,
        // the type column of a freshly created gauge table is renamed to typeName in the same run.
        if (db_update_1) 
        {
            try
            {
                // Bracketed column names are quoted identifiers; the layout is the same as
                // TLGForceGauge below.
                db.execSQL(
                    "CREATE TABLE TLInclinometerGauge (" +
                        "objectId TEXT PRIMARY KEY, " +
                        "[backgroundImagePath] TEXT NOT NULL, " +
                        "[displayName] TEXT NOT NULL, " +
                        "[faceImagePath] TEXT NOT NULL, " +
                        "[name] TEXT NOT NULL, " + 
                        "[rimPath] TEXT, " +
                        "[type] TEXT NOT NULL" + 
                    ")"
                );

            }
            catch (SQLException e) 
            {
                // A failed step is printed, recorded as a non-fatal exception in Crashlytics, and
                // skipped.
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (db_update_2) 
        {
            try
            {
                db.execSQL(
                    "CREATE TABLE TLGForceGauge (" +
                        "objectId TEXT PRIMARY KEY, " +
                        "[backgroundImagePath] TEXT NOT NULL, " +
                        "[displayName] TEXT NOT NULL, " +
                        "[faceImagePath] TEXT NOT NULL, " +
                        "[name] TEXT NOT NULL, " + 
                        "[rimPath] TEXT, " +
                        "[type] TEXT NOT NULL" + 
                    ")"
                );

            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_escVersion) 
        {
            try
            {
                db.execSQL("ALTER TABLE TLHWReceiver ADD COLUMN escVersion TEXT DEFAULT NULL;");

            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_escBoardType) 
        {
            try
            {
                db.execSQL("ALTER TABLE TLHWReceiver ADD COLUMN escBoardType INTEGER DEFAULT 0;");

            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_rxVersion) 
        {
            try
            {
                db.execSQL("ALTER TABLE TLHWReceiver ADD COLUMN rxVersion TEXT DEFAULT NULL;");

            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_rxBoardType) 
        {
            try
            {
                db.execSQL("ALTER TABLE TLHWReceiver ADD COLUMN rxBoardType INTEGER DEFAULT 0;");

            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_poles) 
        {
            try
            {
                db.execSQL("ALTER TABLE TLMotor ADD COLUMN poles INTEGER DEFAULT 0;");

            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_hasCruiseControl) 
        {
            try
            {
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN hasCruiseControl BOOLEAN DEFAULT 0;");
                // Shares the try with the ADD COLUMN, so the value is seeded only once, when the
                // column is first created; LIKE with % wildcards matches TRX-4 anywhere in the
                // name, and SQLite's LIKE ignores ASCII case.
                db.execSQL("UPDATE TLVehicleModel SET hasCruiseControl = 1 WHERE name LIKE '%TRX-4%';");
            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_ch1endPointLow) 
        {
            try
            {
                // The ten statements run without a transaction: if one fails, those before it stay
                // and those after it are skipped; since only ch1EndPointLow is probed, later runs
                // add nothing here once that column exists.
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch1EndPointLow REAL DEFAULT 100.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch1EndPointHigh REAL DEFAULT 100.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch2EndPointLow REAL DEFAULT 100.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch2EndPointHigh REAL DEFAULT 100.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch3EndPointLow REAL DEFAULT 100.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch3EndPointHigh REAL DEFAULT 100.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch4EndPointLow REAL DEFAULT 100.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch4EndPointHigh REAL DEFAULT 100.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch5EndPointLow REAL DEFAULT 100.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch5EndPointHigh REAL DEFAULT 100.0;");
            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_ch1Trim) 
        {
            try
            {
                // Same grouping as the end points: the probe on ch1Trim guards all five trim
                // columns.
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch1Trim REAL DEFAULT 0.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch2Trim REAL DEFAULT 0.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch3Trim REAL DEFAULT 0.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch4Trim REAL DEFAULT 0.0;");
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN ch5Trim REAL DEFAULT 0.0;");
            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_defaultMFKAssignment) 
        {
            try
            {
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN defaultMFKAssignment INTEGER DEFAULT NULL;");

            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_nameEncoded) 
        {
            try
            {
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN nameEncoded TEXT DEFAULT NULL;");

            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_parent) 
        {
            try
            {
                // attributes and relationships default to the text '{}' rather than NULL.
                db.execSQL("ALTER TABLE entity ADD COLUMN parent TEXT DEFAULT NULL;");
                db.execSQL("ALTER TABLE entity ADD COLUMN child_entities TEXT DEFAULT NULL;");
                db.execSQL("ALTER TABLE entity ADD COLUMN attributes TEXT DEFAULT '{}';");
                db.execSQL("ALTER TABLE entity ADD COLUMN relationships TEXT DEFAULT '{}';");
            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (column_defaultMechBraking) 
        {
            try
            {
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN defaultMechBraking INTEGER DEFAULT 0;");

            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        // version based schema upgrades, applied only to databases older than the given version
        if (oldVersion < 16)
        {
            // Rebuilds TLChannelSetup with the declared types shown; SELECT * copies by position,
            // so the old table must have the same nine columns in this order.
            try
            {
                // Renaming first keeps the data while the new table takes the original name; the
                // _old table is dropped only after the copy.
                db.execSQL("ALTER TABLE TLChannelSetup RENAME TO TLChannelSetup_old;");
                db.execSQL("CREATE TABLE TLChannelSetup (objectId TEXT PRIMARY KEY, [entityId] INTEGER, [name] TEXT, [settingHighEndPtPWM] REAL, [settingLowEndPtPWM] REAL, [settingMidPtPWM] REAL, [settingReversed] BOOLEAN, [settingSubTrimPWM] REAL, [settingTrimPWM] REAL);");
                db.execSQL("INSERT INTO TLChannelSetup SELECT * FROM TLChannelSetup_old;");
                db.execSQL("DROP TABLE TLChannelSetup_old;");
            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (oldVersion < 17)
        {
            // removeColumns and renameColumn catch errors from their rebuild statements
            // themselves, so one failing rebuild does not skip the later renames or the final ADD
            // COLUMN in this block.
            try
            {
                // remove obsolete columns
                removeColumns(db, "TLVehicleModel", new String[] {"sensoreLocation", "manualShift"});

                // rename columns, keeping their data
                renameColumn(db, "TLVehicleModel", "rpmSpeedRatio", "stabilityPercent");
                renameColumn(db, "TLVehicleModel", "partTransmission", "activeBodyIndex");

                renameColumn(db, "TLVehicleModel", "iconImagePath", "overlayImagePath");
                renameColumn(db, "TLVehicleModel", "largeImagePath", "bodyImagePath");

                renameColumn(db, "TLSensor", "type", "typeName");

                renameColumn(db, "TLAnalogColorGauge", "type", "typeName");
                renameColumn(db, "TLAnalogGauge", "type", "typeName");
                renameColumn(db, "TLDigitalGauge", "type", "typeName");
                renameColumn(db, "TLGauge", "type", "typeName");
                renameColumn(db, "TLGForceGauge", "type", "typeName");
                renameColumn(db, "TLGridGauge", "type", "typeName");
                renameColumn(db, "TLLargeGauge", "type", "typeName");
                renameColumn(db, "TLInclinometerGauge", "type", "typeName");

                // add new schema fields to TLVehicleModel
                db.execSQL("ALTER TABLE TLVehicleModel ADD COLUMN supportsESCUnlock BOOLEAN DEFAULT 0;");
            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        if (oldVersion < 18)
        {
            try
            {
                // Each rename keeps the column's position and data; a table without the old name
                // is rebuilt unchanged.
                renameColumn(db, "TLVehicleModel", "ch1EndPoints", "ch1EndPointMid");
                renameColumn(db, "TLVehicleModel", "ch2EndPoints", "ch2EndPointMid");
                renameColumn(db, "TLVehicleModel", "ch3EndPoints", "ch3EndPointMid");
                renameColumn(db, "TLVehicleModel", "ch4EndPoints", "ch4EndPointMid");
                renameColumn(db, "TLVehicleModel", "ch5EndPoints", "ch5EndPointMid");

            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }

        // These columns are checked only when upgrading from below 21, because their values are
        // copied from the bundled database rather than left at the column default.
        if (oldVersion < 21)
        {
            boolean column_kv = false;

            c = db.rawQuery("PRAGMA table_info(TLMotor);", null);
            if (c.getCount() > 0)
            {
                column_kv = true;

                c.moveToFirst();
                do 
                {
                    String name = c.getString(1);
                    String type = c.getString(2);

                    if (name.equalsIgnoreCase("kv"))
                    {
                        if (type.equalsIgnoreCase("INTEGER"))
                            column_kv = false;
                    }

                } while (c.moveToNext());
            }
            else
            {
                column_kv = true;
            }
            c.close();

            boolean column_servoSwitchable = false;
            boolean column_batteryRange = false;
            
            c = db.rawQuery("PRAGMA table_info(TLESC);", null);
            if (c.getCount() > 0)
            {
                column_servoSwitchable = true;
                column_batteryRange = true;

                c.moveToFirst();
                do 
                {
                    String name = c.getString(1);
                    String type = c.getString(2);

                    if (name.equalsIgnoreCase("servoSwitchable"))
                    {
                        if (type.equalsIgnoreCase("INTEGER"))
                            column_servoSwitchable = false;
                    }
                    else if (name.equalsIgnoreCase("batteryRange"))
                    {
                        if (type.equalsIgnoreCase("TEXT"))
                            column_batteryRange = false;
                    }
                } while (c.moveToNext());
            }
            else
            {
                column_servoSwitchable = true;
                column_batteryRange = true;
            }
            c.close();

            // Relies on openDatabases having opened the default database before calling onUpgrade;
            // it is only queried here.
            SQLiteDatabase dbDefault = getDefaultDatabase();
            
            if (column_kv) 
            {
                try
                {
                    // insert new column
                    db.execSQL("ALTER TABLE TLMotor ADD COLUMN kv INTEGER DEFAULT 0;");
                    // copy values for this column from the default database
                    Cursor row = dbDefault.rawQuery("SELECT name, kv FROM TLMotor;", null);
                    // Rows are matched by name: each default row issues one UPDATE, so shared rows
                    // with no matching name keep the column DEFAULT, and with duplicate names in
                    // the default table the last row read wins.
                    if (row.moveToFirst())
                    {
                        do
                        {
                            String name = row.getString(0);
                            // Values travel as bound arguments, so names containing quotes need no
                            // escaping.
                            db.execSQL("UPDATE TLMotor SET kv = ? WHERE name = ?;", new Object[] { row.getInt(1), name });
                        } while (row.moveToNext());
                    }
                    row.close();
                }
                catch (SQLException e) 
                {
                    e.printStackTrace();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(e);
                }
            }

            if (column_servoSwitchable) 
            {
                try
                {
                    // insert new column
                    db.execSQL("ALTER TABLE TLESC ADD COLUMN servoSwitchable INTEGER DEFAULT 0;");
                    // copy values for this column from the default database
                    Cursor row = dbDefault.rawQuery("SELECT name, servoSwitchable FROM TLESC;", null);
                    if (row.moveToFirst())
                    {
                        do
                        {
                            String name = row.getString(0);
                            db.execSQL("UPDATE TLESC SET servoSwitchable = ? WHERE name = ?;", new Object[] { row.getInt(1), name });
                        } while (row.moveToNext());
                    }
                    row.close();
                }
                catch (SQLException e) 
                {
                    e.printStackTrace();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(e);
                }
            }

            if (column_batteryRange) 
            {
                try
                {
                    // insert new column
                    db.execSQL("ALTER TABLE TLESC ADD COLUMN batteryRange TEXT DEFAULT NULL;");
                    // copy values for this column from the default database
                    Cursor row = dbDefault.rawQuery("SELECT name, batteryRange FROM TLESC;", null);
                    if (row.moveToFirst())
                    {
                        do
                        {
                            String name = row.getString(0);
                            db.execSQL("UPDATE TLESC SET batteryRange = ? WHERE name = ?;", new Object[] { row.getString(1), name });
                        } while (row.moveToNext());
                    }
                    row.close();
                }
                catch (SQLException e) 
                {
                    e.printStackTrace();
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.recordException(e);
                }
            }
        }

        // Stamped whether or not the steps above succeeded, so the version-gated blocks are not
        // retried on the next open.
        db.setVersion(newVersion);

        // Read back from the file so the log shows the stored value.
        int currentVersion = db.getVersion();


        MainViewModel.instance.log(Log.DEBUG, TAG, "Upgraded DB version = " + currentVersion);
    }

    // helper method to remove a column
    private void removeColumn(SQLiteDatabase db, String tableName, String columnName) 
    {
        // Single-column form of removeColumns.
        removeColumns(db, tableName, new String[] { columnName });
    }

    // helper method to remove columns
    private void removeColumns(SQLiteDatabase db, String tableName, String[] columnNames) 
    {
        // names and definitions of the columns that are kept
        ArrayList<String> tempColumns = new ArrayList<String>();
        // Rebuilds the table without the given columns: reads its schema, creates tableName_backup
        // with the remaining columns, copies the data, drops the original and renames the backup
        // into its place. Name, type, DEFAULT, NOT NULL and PRIMARY KEY carry into the new definition.
        // Names are matched case-sensitively.
        ArrayList<String> modelColumns = new ArrayList<String>();

        // get list of columns in database
        Cursor c = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);
        // An empty result, as for a missing table, leaves both lists empty, so the CREATE
        // statement below fails inside the transaction and the table is left as it was.
        if (c.getCount() > 0)
        {
            c.moveToFirst();
            int indexCid = c.getColumnIndex("cid");
            int indexName = c.getColumnIndex("name");
            int indexType = c.getColumnIndex("type");
            int indexNotNull = c.getColumnIndex("notnull");
            int indexDefault = c.getColumnIndex("dflt_value");
            int indexPrimaryKey = c.getColumnIndex("pk");

            do {

                int cid = c.getInt(indexCid);
                String name = c.getString(indexName);
                String type = c.getString(indexType);
                boolean notNull = c.getInt(indexNotNull) != 0;
                boolean primaryKey = c.getInt(indexPrimaryKey) != 0;

                // search for column to be removed
                boolean foundColumn = false;

                // A listed name that the table does not have is simply ignored.
                for (String columnName : columnNames)
                {
                    if (columnName.equals(name))
                    {
                        foundColumn = true;

                        break;
                    }           
                }

                if (!foundColumn)
                {
                    // adding the current column
                    StringBuilder builder = new StringBuilder();
                    // The primary-key column is written bare and the rest in brackets; for example
                    // a kept column a of type TEXT, NOT NULL, with default 'x' becomes [a] TEXT
                    // NOT NULL DEFAULT 'x'.
                    builder.append(primaryKey ? name : '[' + name + ']');
                    builder.append(' ');
                    builder.append(type);
                    if (notNull) builder.append(" NOT NULL");
                    if (primaryKey) builder.append(" PRIMARY KEY");
                    // dflt_value holds the default as SQL text, quotes included, so it is appended
                    // verbatim.
                    if (!c.isNull(indexDefault)) builder.append(" DEFAULT ").append(c.getString(indexDefault));

                    modelColumns.add(builder.toString());
                    // Kept names follow the table's own column order, the same order as the
                    // definitions, so the SELECT below lines up by position.
                    tempColumns.add(name);
                }
            } while (c.moveToNext());

        }
        c.close();

        // For columns id, a, b, c with b removed this is "id, a, c".
        String columnsSeperated = TextUtils.join(", ", tempColumns);

        String createNew = TextUtils.join(", ", modelColumns);

        ArrayList<String> alterArray = new ArrayList<String>();

        // We delete the new table if it exist
        alterArray.add("DROP TABLE IF EXISTS " + tableName + "_backup;");

        // create the backup table with the remaining columns
        alterArray.add("CREATE TABLE IF NOT EXISTS " + tableName + "_backup( " + createNew + "  );");

        // copy the remaining columns of the existing table into the backup table
        String insertInto = "INSERT INTO " + tableName + "_backup SELECT " + columnsSeperated + " FROM " + tableName + ";";
        // INSERT without a column list fills the backup by position, matching the order built
        // above.
        alterArray.add(insertInto);

        // delete old table and rename new one
        alterArray.add("DROP TABLE " + tableName + ";");
        alterArray.add("ALTER TABLE " + tableName + "_backup RENAME TO " + tableName + ";");

        try
        {
            // Set before beginTransaction because SQLite ignores changes to foreign_keys inside a
            // transaction; with it off, dropping and replacing the table does not run foreign key
            // checks.
            db.execSQL("PRAGMA foreign_keys=off;");

            // All five statements commit together or not at all.
            db.beginTransaction();
            for(String sql : alterArray)
            {
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        }
        catch (SQLException e) 
        {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        } 
        finally
        {
            // Without setTransactionSuccessful, endTransaction rolls back, so a failure at any
            // step leaves the original table in place.
            db.endTransaction();

            try
            {
                // Enforcement is switched on afterwards regardless of its state before the call.
                db.execSQL("PRAGMA foreign_keys=on;");
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }
    }

    // helper method to rename a column
    private void renameColumn(SQLiteDatabase db, String tableName, String oldName, String newName) 
    {
        // original column names, new column names and new column definitions
        ArrayList<String> tempColumns = new ArrayList<String>();
        // tempColumns collects the names as they are and origColumns the names after renaming; the
        // backup is defined with newName in the old column's place and filled by selecting the
        // current names in the same order, so the renamed column keeps its data and position.
        ArrayList<String> origColumns = new ArrayList<String>();
        ArrayList<String> modelColumns = new ArrayList<String>();

        // get list of columns in database
        Cursor c = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);
        // As in removeColumns, a missing table yields no columns, and the rebuild fails and rolls
        // back.
        if (c.getCount() > 0)
        {
            c.moveToFirst();
            int indexCid = c.getColumnIndex("cid");
            int indexName = c.getColumnIndex("name");
            int indexType = c.getColumnIndex("type");
            int indexNotNull = c.getColumnIndex("notnull");
            int indexDefault = c.getColumnIndex("dflt_value");
            int indexPrimaryKey = c.getColumnIndex("pk");

            do {

                int cid = c.getInt(indexCid);
                String name = c.getString(indexName);
                String type = c.getString(indexType);
                boolean notNull = c.getInt(indexNotNull) != 0;
                boolean primaryKey = c.getInt(indexPrimaryKey) != 0;

                // adding the current column
                StringBuilder builder = new StringBuilder();

                tempColumns.add(name);
                // Only an exact, case-sensitive match is renamed; with no match the table is
                // rebuilt with the same definitions, and if newName already exists the CREATE
                // fails on the duplicate and is rolled back.
                if (name.equals(oldName))
                {
                    name = newName;
                }
                // Example: renaming type to typeName in a table of objectId (primary key), type
                // and name, all TEXT, defines the backup as objectId TEXT PRIMARY KEY, [typeName]
                // TEXT, [name] TEXT.
                builder.append(primaryKey ? name : '[' + name + ']');
                builder.append(' ');
                builder.append(type);
                if (notNull) builder.append(" NOT NULL");
                if (primaryKey) builder.append(" PRIMARY KEY");
                if (!c.isNull(indexDefault)) builder.append(" DEFAULT ").append(c.getString(indexDefault));

                modelColumns.add(builder.toString());
                origColumns.add(name);

            } while (c.moveToNext());

        }
        c.close();

        // Current names, used in the SELECT against the existing table.
        String oldColumnsSeperated = TextUtils.join(", ", tempColumns);

        String newColumnsSeperated = TextUtils.join(", ", origColumns);

        String createNew = TextUtils.join(", ", modelColumns);

        ArrayList<String> alterArray = new ArrayList<String>();

        // We delete the new table if it exist
        alterArray.add("DROP TABLE IF EXISTS " + tableName + "_backup;");

        // This command creates a table with the new updated column name.
        alterArray.add("CREATE TABLE IF NOT EXISTS " + tableName + "_backup( " + createNew + "  );");

        // We copy contents of the existing table to the newly created table where newName column will contain the data of oldName
        String insertInto = "INSERT INTO " + tableName + "_backup SELECT " + oldColumnsSeperated + " FROM " + tableName + ";";
        // The copy is positional, so data of the old column lands in the renamed one.
        alterArray.add(insertInto);

        // delete old table and rename new one
        alterArray.add("DROP TABLE " + tableName + ";");
        alterArray.add("ALTER TABLE " + tableName + "_backup RENAME TO " + tableName + ";");

        try
        {
            // Same foreign-key handling and single transaction as in removeColumns.
            db.execSQL("PRAGMA foreign_keys=off;");

            db.beginTransaction();
            for(String sql : alterArray)
            {
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        }
        catch (SQLException e) 
        {
            e.printStackTrace();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        } 
        finally
        {
            // Rolls back all five statements unless the loop completed and the transaction was
            // marked successful.
            db.endTransaction();

            try
            {
                db.execSQL("PRAGMA foreign_keys=on;");
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }
    }
}
