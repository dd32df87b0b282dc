/*
 * Stores a tracking app's local data in one SQLite file, "mtrack.db", with nine tables: location,
 * shipment, shipment_unit, moment, incidence_type, incidence, incidence_photo, inspection and
 * inspection_picture. A single shared helper comes from getInstance. The schema is built in one
 * transaction, and any version increase drops and rebuilds every table. Most list methods turn
 * their non-null arguments into a WHERE text by concatenation, move the cursor to its first row,
 * and return null instead of an empty cursor. Rows carry a dirty flag: callers fetch dirty rows,
 * then pass the same cursor to the matching update method, which writes dirty and sgt_id by that
 * row's _id.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper implements DatabaseConstants {

    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds the constructor's context; through getInstance this is the application context, so the
     * shared helper keeps no Activity alive.
     */
    private Context ctxt = null;
    public Integer current_process_id = null;
    /**
     * Becomes true only when createDatabase reaches its end; opening an existing file does not run
     * onCreate, so the flag stays false in that case.
     */
    public Boolean ready = false;
    /**
     * Lazily created by getInstance and then reused for the life of the process.
     */
    private static DatabaseHelper singleton = null;

    // Database version
    private static final int SCHEMA_VERSION = 23;

    /**
     * Synchronized, so concurrent first calls create only one helper. After the first call the
     * context argument is ignored and the existing instance is returned.
     */
    public static synchronized DatabaseHelper getInstance(Context ctxt) {
        if (singleton == null) {
            singleton = new DatabaseHelper(ctxt.getApplicationContext());
        }

        return (singleton);
    }

    /**
     * Calling this directly creates a separate helper on the same file, outside the shared
     * instance. The database is not opened here; SQLiteOpenHelper opens it on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, "mtrack.db", null, SCHEMA_VERSION);
        this.ctxt = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Runs the nine CREATE TABLE statements in one transaction so they succeed or fail together.
     * If any statement throws, the exception passes through the finally block, the transaction
     * rolls back and ready is never set.
     */
    public void createDatabase (SQLiteDatabase db) {
        try {
            db.beginTransaction();

            // Reused for each table; it holds the last statement only for logging.
            String createSql = "";
            //CREATE LOCATION TABLE
            Log.d(TAG, "onCreate. New Location table");
            // Coordinates and speed are stored as text. Rows point at a shipment through
            // shipment_sgt_id, not the shipment's local _id. The timestamp fills itself when an
            // insert omits it.
            createSql = "CREATE TABLE location(_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp TIMESTAMP NOT NULL DEFAULT current_timestamp, latitude VARCHAR(30), longitude VARCHAR(30), speed VARCHAR(30), shipment_sgt_id INTEGER, dirty TINYINT);";
            Log.d(TAG, "onCreate. (Location) Trying to execute: "+createSql);
            db.execSQL(createSql);

            //CREATE SHIPMENT TABLE
            Log.d(TAG, "onCreate. New Shipment table");
            // active, opened and closed are TINYINT flags; disableShipment, enableShipment,
            // openShipment and closeShipment write them.
            createSql = "CREATE TABLE shipment(_id INTEGER PRIMARY KEY AUTOINCREMENT, number VARCHAR(10), token VARCHAR(10), sgt_id INTEGER, driver_name VARCHAR(40), driver2_name VARCHAR(40), active TINYINT, opened TINYINT, closed TINYINT, refresh_location_period INTEGER, truck_plate VARCHAR(10));";
            Log.d(TAG, "onCreate. (Shipment) Trying to execute: "+createSql);
            db.execSQL(createSql);

            //CREATE SHIPMENT UNIT TABLE
            Log.d(TAG, "onCreate. New ShipmentUnit table");
            // updateShipmentUnit fills the four datetime_* columns with
            // System.currentTimeMillis(), so they hold epoch milliseconds, unlike the
            // current_timestamp defaults in other tables. destination_id is the grouping key for
            // the destination summaries.
            createSql = "CREATE TABLE shipment_unit(_id INTEGER PRIMARY KEY AUTOINCREMENT, sgt_id INTEGER, shipment_sgt_id INTEGER, vin VARCHAR(17), make INTEGER, model VARCHAR(40), color VARCHAR(40), origin VARCHAR(40), origin_id INTEGER, destination VARCHAR(40), reception TINYINT, datetime_reception TIMESTAMP, delivered TINYINT, datetime_delivered TIMESTAMP, at_destination TINYINT, datetime_at_destination TIMESTAMP, dirty TINYINT, tt_code VARCHAR(5), is_tt_code_validated TINYINT, datetime_tt_code_validated TIMESTAMP, destination_id INTEGER);";
            Log.d(TAG, "onCreate. (ShipmentUnit) Trying to execute: "+createSql);
            db.execSQL(createSql);

            //CREATE MOMENT TABLE
            Log.d(TAG, "onCreate. New Moment table");
            // type is compared with TRACK_AT_DESTINATION, and latitude and longitude with 0.0, by
            // the moment queries below.
            createSql = "CREATE TABLE moment(_id INTEGER PRIMARY KEY AUTOINCREMENT, sgt_id INTEGER, shipment_sgt_id INTEGER, type INTEGER, timestamp TIMESTAMP NOT NULL DEFAULT current_timestamp, longitude VARCHAR(30), latitude VARCHAR(30), speed VARCHAR(30), mtrack_version VARCHAR(6), comment VARCHAR(60), destination_id INTEGER, dirty TINYINT);";
            Log.d(TAG, "onCreate. (Moment) Trying to execute: "+createSql);
            db.execSQL(createSql);

            //CREATE INCIDENCE TYPE
            Log.d(TAG, "onCreate. New Incidence type table");
            // getListIncidenceType sorts on ordering.
            createSql = "CREATE TABLE incidence_type(_id INTEGER PRIMARY KEY AUTOINCREMENT, sgt_id INTEGER, ordering INTEGER, button_string_name VARCHAR(20));";
            Log.d(TAG, "onCreate. (Incidence type) Trying to execute: "+createSql);
            db.execSQL(createSql);

            //CREATE INCIDENCE
            Log.d(TAG, "onCreate. New Incidence table");
            // Links to a unit through shipment_unit_sgt_id and to an inspection through
            // inspection_id. sgt_id starts out NULL because createIncidence does not set it.
            createSql = "CREATE TABLE incidence(_id INTEGER PRIMARY KEY AUTOINCREMENT, shipment_unit_sgt_id INTEGER, inspection_id INTEGER, type_incidence INTEGER, operation INTEGER, sgt_id INTEGER, timestamp TIMESTAMP NOT NULL DEFAULT current_timestamp, dirty TINYINT, remarks TEXT);";
            Log.d(TAG, "onCreate. (Incidence) Trying to execute: "+createSql);
            db.execSQL(createSql);

            //CREATE INCIDENCE_PHOTO TABLE
            Log.d(TAG, "onCreate. New Incidence_Picture table");
            // Each photo row refers to an incidence by incidence_id; photo holds whatever text the
            // caller passes.
            createSql = "CREATE TABLE incidence_photo(_id INTEGER PRIMARY KEY AUTOINCREMENT, incidence_id INTEGER, sgt_id INTEGER, dirty TINYINT, timestamp TIMESTAMP NOT NULL DEFAULT current_timestamp, photo TEXT);";
            Log.d(TAG, "onCreate. (Incidence_picture) Trying to execute: "+createSql);
            db.execSQL(createSql);

            //CREATE INSPECTION_PICTURE TABLE
            Log.d(TAG, "onCreate. New Inspection Picture table");
            // operation receives the inspTypeActor argument of createInspectionPicture.
            createSql = "CREATE TABLE inspection_picture(_id INTEGER PRIMARY KEY AUTOINCREMENT, inspection_id INTEGER, shipment_unit_sgt_id INTEGER, sgt_id INTEGER, dirty TINYINT, operation INTEGER, timestamp TIMESTAMP NOT NULL DEFAULT current_timestamp, photo TEXT);";
            Log.d(TAG, "onCreate. (Inspection Picture) Trying to execute: "+createSql);
            db.execSQL(createSql);

            //CREATE INSPECTION TABLE
            Log.d(TAG, "onCreate. New inspection table");
            // getListInspection filters on dirty, shipment_unit_sgt_id, operation and _id.
            createSql = "CREATE TABLE inspection(_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp TIMESTAMP NOT NULL DEFAULT current_timestamp, vin VARCHAR(17), latitude TEXT, longitude TEXT, shipment_unit_sgt_id INTEGER, operation INTEGER, sgt_id INTEGER, dirty TINYINT);";
            Log.d(TAG, "onCreate. (Inspection) Trying to execute: "+createSql);
            db.execSQL(createSql);

            // Written inside the transaction, so a rollback also leaves the version unchanged.
            db.setVersion(SCHEMA_VERSION);
            // Reached only after all nine statements succeed; without it endTransaction rolls
            // everything back.
            db.setTransactionSuccessful();
        } finally {
            // In finally, so the transaction always ends, with a commit or a rollback, even when a
            // statement throws.
            db.endTransaction();
        }
        ready = true;
    }

    /**
     * SQLiteOpenHelper calls this when the file is first created; onUpgrade also calls it to
     * rebuild after dropping.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: ENTER");
        //Create database
        createDatabase (db);
        Log.d(TAG, "onCreate: EXIT");
    }

    /**
     * Makes no migration. Each table is dropped and rebuilt, so every local row is lost, including
     * rows still marked dirty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            Log.d(TAG, "onUpgrade: New database version exists for upgrade.");
            // Drop the old database.
            Log.d(TAG, "onUpgrade: Deleting old database...");
            // IF EXISTS keeps the drop from failing when a table is missing from the older schema.
            db.execSQL("DROP TABLE IF EXISTS location");
            db.execSQL("DROP TABLE IF EXISTS shipment");
            db.execSQL("DROP TABLE IF EXISTS shipment_unit");
            db.execSQL("DROP TABLE IF EXISTS moment");
            db.execSQL("DROP TABLE IF EXISTS incidence_type");
            db.execSQL("DROP TABLE IF EXISTS incidence");
            db.execSQL("DROP TABLE IF EXISTS incidence_photo");
            db.execSQL("DROP TABLE IF EXISTS inspection");
            db.execSQL("DROP TABLE IF EXISTS inspection_picture");
            // Re-create database.
            Log.d(TAG, "onUpgrade: calling onCreate");
            // Rebuilds through createDatabase, which also sets the version to SCHEMA_VERSION and
            // sets ready.
            onCreate(db);
            Log.d(TAG, "onUpgrade: onCreate executed");
        }
    }

    //Clean database
    public void cleanDatabase () {
        // Deletes rows but keeps the schema. The nine deletes run with no shared transaction, so a
        // failure partway leaves the earlier tables empty and the later ones untouched. DELETE
        // does not reset AUTOINCREMENT counters, so new _id values continue above the old ones.
        Log.d(TAG, "cleanDatabase: ENTER.");
        //Clean Location Table
        getWritableDatabase().execSQL("DELETE FROM location");
        //Clean Shipment Table
        getWritableDatabase().execSQL("DELETE FROM shipment");
        //Clean Shipment Unit Table
        getWritableDatabase().execSQL("DELETE FROM shipment_unit");
        //Clean Moment Table
        getWritableDatabase().execSQL("DELETE FROM moment");
        //Clean Incidence Type Table
        getWritableDatabase().execSQL("DELETE FROM incidence_type");
        //Clean Incidence Table
        getWritableDatabase().execSQL("DELETE FROM incidence");
        //Clean Incidence Photo Table
        getWritableDatabase().execSQL("DELETE FROM incidence_photo");
        //CLean Inspection Table
        getWritableDatabase().execSQL("DELETE FROM inspection");
        //Clean Inspection Picture Table
        getWritableDatabase().execSQL("DELETE FROM inspection_picture");

        Log.d(TAG, "cleanDatabase: EXIT.");
    }

    //Functions to Locations
    //Save Location
    public Long createLocation (ContentValues contentvalues) {
        // SQLiteDatabase.insert returns the new row's _id, or -1 when the insert fails, boxed here
        // as Long.
        Log.d(TAG, "createLocation: ENTER");
        Log.d(TAG, "createLocation: EXIT");
        return getWritableDatabase().insert("location", null, contentvalues);
    }

    //Get list of locations
    public Cursor getListLocation (Integer shipment_sgt_id) {
        // A null shipment_sgt_id leaves the selection null, so every location is returned. Rows
        // are sorted by _id ascending.
        Log.d(TAG, "getListLocation. ENTER");
        Cursor cursor=null;
        String query = null;

        if (shipment_sgt_id != null) {
            query = "shipment_sgt_id="+shipment_sgt_id.toString();
        }

        Log.d(TAG, "getListLocation. Where: "+query);

        cursor = getReadableDatabase().query("location", null, query, null, null, null, "_id", null);
        // Moving to the first row lets isAfterLast detect an empty result. It also means a
        // non-null cursor reaches the caller already on its first row.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListLocation. EXIT. Locations NOT found");
            // Closed before being nulled, so an empty result does not leak the cursor; callers
            // must check for null and close any cursor they receive.
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListLocation. EXIT. Locations found");
        }
        return cursor;
    }

    //Get list of dirty locations
    public Cursor getListDirtyLocation () {
        // Returns only rows with dirty=1, in no set order, with the same null-when-empty contract
        // as getListLocation.
        Log.d(TAG, "getListDirtyLocation. ENTER");
        Cursor cursor=null;
        String query = "dirty=1";

        Log.d(TAG, "getListDirtyDRInTerminal. Where: "+query);

        cursor = getReadableDatabase().query("location", null, query, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListDirtyLocation. EXIT. Dirty Locations NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListDirtyLocation. EXIT. Dirty Locations found");
        }
        return cursor;
    }

    //Update the dirty flag of the location at the cursor
    public void updateLocationDirty (Cursor cursor, Integer dirty) {
        // Reads _id from the cursor's current row, so the cursor must include that column
        // (getColumnIndexOrThrow throws otherwise) and be on a row. A null cursor does nothing. A
        // null dirty is still put, so the column becomes NULL.
        Log.d(TAG, "updateLocationDirty: ENTER");

        if (cursor != null) {
            Log.d(TAG, "updateLocationDirty: execute UPDATE");
            String id = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            String[] parameter = { id };

            //Columns to be updated
            ContentValues cvalues = new ContentValues();
            cvalues.put("dirty", dirty);
            // The _id is passed as a bound argument to "_id=?" instead of being built into the
            // text.
            updateLocation(cvalues, "_id=?", parameter);
        }

        Log.d(TAG, "updateLocationDirty: EXIT");
    }

    //Update database location
    public Integer updateLocation (ContentValues contentvalues, String where, String[] parameter) {
        // Returns the number of rows changed; a null where updates every location row.
        Log.d(TAG, "updateLocation: ENTER");

        Log.d(TAG, "updateLocation: EXIT");
        return getWritableDatabase().update("location", contentvalues, where, parameter);
    }

    //Functions for Shipment
    //Save shipment to the database
    public Long createShipment (ContentValues contentvalues) {
        Log.d(TAG, "createShipment: ENTER");

        Log.d(TAG, "createShipment: EXIT");
        // Returns the new _id, or -1 on failure.
        return getWritableDatabase().insert("shipment", null, contentvalues);
    }

    //Get list of shipments
    public Cursor getListShipment (Integer icn_number, Integer sgt_id) {
        // icn_number wins: with icn_number=5 and sgt_id=9 the filter is "number=5". With both null
        // the selection stays empty, no WHERE clause is added and all shipments are returned.
        Log.d(TAG, "getListShipment: ENTER");

        String query = "";
        if (icn_number != null) {
            query = "number="+icn_number.toString();
        } else if (sgt_id != null) {
            query = "sgt_id="+sgt_id.toString();
        }
        Log.d(TAG, "getListShipment. Where: "+query);

        Cursor cursor = getReadableDatabase().query("shipment", null, query, null, null, null, null, null);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListShipment. EXIT. Shipments NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListShipment. EXIT. Shipments found");
        }

        Log.d(TAG, "getListShipment: EXIT");
        return cursor;
    }

    //Get the shipment with status active
    public Cursor getActiveShipment () {
        // Any number of rows can have active=1; the returned cursor sits on the first match.
        Log.d(TAG, "getActiveShipment: ENTER");
        String query = "active=1";

        Log.d(TAG, "getActiveShipment. Where: "+query);

        Cursor cursor = getReadableDatabase().query("shipment", null, query, null, null, null, null, null);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            Log.d(TAG, "getActiveShipment. EXIT. Active Shipment NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getActiveShipment. EXIT. Active Shipment found");
        }

        Log.d(TAG, "getActiveShipment: EXIT");
        return cursor;
    }

    //Get last shipment
    public Cursor getLastShipment () {
        // Sorting by _id DESC puts the most recently inserted shipment first, since AUTOINCREMENT
        // never reuses an _id.
        Log.d(TAG, "getLastShipment: ENTER");
        String query = null;

        Cursor cursor = getReadableDatabase().query("shipment", null, query, null, null, null, "_id DESC", null);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            Log.d(TAG, "getLastShipment. EXIT. Shipments NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getLastShipment. EXIT. Shipments found");
        }

        Log.d(TAG, "getLastShipment: EXIT");
        return cursor;
    }

    //Disable active status of all shipments
    public int disableShipment () {
        // The null where clears active on every shipment. Calling this before enableShipment
        // leaves the row passed to enableShipment as the only active one.
        Log.d(TAG, "disableShipment: ENTER");
        ContentValues vals = new ContentValues();
        vals.put("active", 0);

        Log.d(TAG, "disableShipment: EXIT");

        return getWritableDatabase().update("shipment", vals, null, null);
    }

    //Change opened status in Shipment
    public int openShipment (Integer sgt_id) {
        // sgt_id must be non-null, or toString throws. Every row with that sgt_id gets opened=1,
        // and the return value is the number of rows changed.
        Log.d(TAG, "openShipment: ENTER");
        ContentValues vals = new ContentValues();
        vals.put("opened", 1);
        String where = "sgt_id="+sgt_id.toString();

        Log.d(TAG, "openShipment: EXIT");

        return getWritableDatabase().update("shipment", vals, where, null);
    }

    //Change closed status in Shipment
    public int closeShipment (Integer sgt_id) {
        // Same contract as openShipment but sets closed=1; opened is left as it is.
        Log.d(TAG, "closeShipment: ENTER");
        ContentValues vals = new ContentValues();
        vals.put("closed", 1);
        String where = "sgt_id="+sgt_id.toString();

        Log.d(TAG, "closeShipment: EXIT");

        return getWritableDatabase().update("shipment", vals, where, null);
    }

    //Change status in Shipment from disable to enable
    public int enableShipment (Cursor cursor) {
        // Unlike the dirty-update methods there is no null check: the cursor must be non-null and
        // on a row that has an _id column.
        Log.d(TAG, "enableShipment: ENTER");
        ContentValues vals = new ContentValues();
        vals.put("active", 1);
        String where = "_id="+cursor.getString(cursor.getColumnIndexOrThrow("_id"));

        Log.d(TAG, "enableShipment: EXIT");

        return getWritableDatabase().update("shipment", vals, where, null);
    }

    //Functions for Shipment Units
    //Save Shipment Unit to the database
    public Long createShipmentUnit (ContentValues contentvalues) {
        Log.d(TAG, "createShipmentUnit: ENTER");

        Log.d(TAG, "createShipmentUnit: EXIT");
        // Returns the new _id, or -1 on failure.
        return getWritableDatabase().insert("shipment_unit", null, contentvalues);
    }

    //Get shipments in formatted string of sgt_ids to query database
    public String getShipmentsIn (List<Integer> id_shipments) {
        // Builds the body of an SQL IN list. For [12, 7], the loop gives "12,7," and the substring
        // drops the trailing comma, leaving "12,7". The list must be non-empty: otherwise the
        // substring is called with end -1 and throws StringIndexOutOfBoundsException.
        String instr = "";
        for (Integer id_shipment : id_shipments) {
            instr += id_shipment.toString() + ",";
        }
        instr = instr.substring(0,instr.length()-1);
        return instr;
    }

    //Get total of Shipment Unit grouped by Destination
    public Cursor getListDestinationByShipmentUnit (List<Integer> id_shipments) {
        // Gives one row per destination_id. destination_id is aliased to _id because Android's
        // CursorAdapter needs a column of that name. For three units at destination 4, two of them
        // with delivered=1, total is 3 and total_delivered is 2. datetime_at_destination is not
        // aggregated, so SQLite takes it from one row of the group. The raw cursor is returned
        // unmoved, and it may be empty rather than null.
        Log.d(TAG, "getListDestinationByShipmentUnit: ENTER");

        String query = "SELECT destination, destination_id, destination_id as _id, COUNT(_id) AS total , SUM(delivered) AS total_delivered , datetime_at_destination FROM shipment_unit WHERE shipment_sgt_id IN ("+getShipmentsIn(id_shipments)+") GROUP BY destination_id";

        Log.d(TAG, "getListDestinationByShipmentUnit: EXIT");
        return getReadableDatabase().rawQuery(query, null);
    }

    //Get list of destinations of the given shipments
    public Cursor getListDestinationByActiveShipments (List<Integer> id_shipments){
        // Runs exactly the same SQL as getListDestinationByShipmentUnit, with the same unmoved,
        // never-null cursor.
        Log.d(TAG, "getListDestinationByActiveShipments: ENTER");

        String query = "SELECT destination, destination_id, destination_id as _id, COUNT(_id) AS total , SUM(delivered) AS total_delivered , datetime_at_destination FROM shipment_unit WHERE shipment_sgt_id IN ("+getShipmentsIn(id_shipments)+") GROUP BY destination_id";

        Log.d(TAG, "getListDestinationByActiveShipments: EXIT");
        return getReadableDatabase().rawQuery(query, null);
    }

    //Get list of Shipment Units by shipment and destination
    public Cursor getListUnitsByShipmentAndDestination (Integer id_shipment, Long id_destination) {
        // With both ids set the filter is "shipment_sgt_id=3 AND destination_id=8". Either id
        // alone filters on that id only; with both null there is no filter. Results are sorted by
        // destination name.
        Log.d(TAG, "getListUnitsByShipmentAndDestination: ENTER");

        String query = "";

        if (id_shipment != null) {
            query = "shipment_sgt_id="+id_shipment.toString();
            if (id_destination != null && !query.equals("")) {
                query += " AND ";
            }
        }
        if (id_destination != null) {
            query += "destination_id="+id_destination.toString();
        }

        Log.d(TAG, "getListUnitsByShipmentAndDestination. Where: "+query);

        Cursor cursor = getReadableDatabase().query("shipment_unit", null, query, null, null, null, "destination", null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListUnitsByShipmentAndDestination. EXIT. Units NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListUnitsByShipmentAndDestination. EXIT. Units found");
        }

        Log.d(TAG, "getListUnitsByShipmentAndDestination: EXIT");
        return cursor;
    }

    //Get total of Shipment Units pending to deliver
    public Cursor getListUnitsPendingDeliver (Integer id_shipment) {
        // id_shipment must be non-null. delivered=0 does not match rows where delivered is NULL,
        // so such units are not counted as pending. The cursor is returned unmoved, never null.
        Log.d(TAG, "getListUnitsPendingDeliver: ENTER");

        String query = "SELECT destination, destination_id as _id, COUNT(_id) AS total FROM shipment_unit WHERE shipment_sgt_id="+id_shipment.toString()+" AND delivered=0 GROUP BY destination_id";

        Log.d(TAG, "getListUnitsPendingDeliver: EXIT");
        return getReadableDatabase().rawQuery(query, null);
    }

    //Get list of units
    public Cursor getListUnit (List<Integer> shipment_sgt_ids, Long destination_id, Integer unit_id, Integer is_delivered,
            Integer reception, Integer is_tt_code_validated, Integer unit_sgt_id) {
        // shipment_sgt_ids is always applied and must be non-empty, because getShipmentsIn throws
        // on an empty list. Each non-null argument adds an AND term: ([5], null, null, 1, null,
        // null, null) gives "shipment_sgt_id IN (5) AND delivered=1". Results are sorted by
        // destination, and null is returned when nothing matches.
        Log.d(TAG, "getListUnit: ENTER");

        String query = "";

        query += "shipment_sgt_id IN ("+getShipmentsIn(shipment_sgt_ids)+")";

        if (destination_id != null) {
            query += " AND destination_id="+destination_id.toString();
        }
        if (unit_id != null) {
            query += " AND _id="+unit_id.toString();
        }
        if (is_delivered != null) {
            query += " AND delivered="+is_delivered.toString();
        }
        if (reception != null) {
            query += " AND reception="+reception.toString();
        }
        if (is_tt_code_validated != null) {
            query += " AND is_tt_code_validated="+is_tt_code_validated.toString();
        }
        if (unit_sgt_id != null) {
            query += " AND sgt_id="+unit_sgt_id.toString();
        }

        Log.d(TAG, "getListUnit. Where: "+query);

        Cursor cursor = getReadableDatabase().query("shipment_unit", null, query, null, null, null, "destination", null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListUnit. EXIT. Units NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListUnit. EXIT. Units found");
        }

        Log.d(TAG, "getListUnit: EXIT");
        return cursor;
    }

    //Update presence or delivered status of shipment unit
    public long updateShipmentUnit (Integer id, Integer dirty, Integer delivered, Integer reception, Integer tt_code_validated,
            String tt_code, Integer at_destination) {
        // id is the local _id, bound as "_id=?". Each non-null status also stamps its datetime_*
        // column with the current epoch milliseconds, so a repeated call moves the timestamp;
        // dirty and tt_code are written with no timestamp. If every argument is null the
        // ContentValues stay empty, and SQLiteDatabase.update throws IllegalArgumentException.
        Log.d(TAG, "updateShipmentUnit: ENTER");

        String query = id.toString();
        String[] parameter = { query };
        //Columns to be updated
        ContentValues cvalues = new ContentValues();

        if (dirty != null) {
            cvalues.put("dirty", dirty);
        }

        if (delivered != null) {
            cvalues.put("delivered", delivered);
            cvalues.put("datetime_delivered", System.currentTimeMillis());
        }

        if (reception != null) {
            cvalues.put("reception", reception);
            cvalues.put("datetime_reception", System.currentTimeMillis());
        }

        if (at_destination != null) {
            cvalues.put("at_destination", at_destination);
            cvalues.put("datetime_at_destination", System.currentTimeMillis());
        }

        if (tt_code_validated != null) {
            cvalues.put("is_tt_code_validated", tt_code_validated);
            cvalues.put("datetime_tt_code_validated", System.currentTimeMillis());
        }

        if (tt_code != null) {
            cvalues.put("tt_code", tt_code);
        }

        Log.d(TAG, "updateShipmentUnit: EXIT");

        return getWritableDatabase().update("shipment_unit", cvalues, "_id=?", parameter);
    }

    /**
     * is_dirty must be non-null. Unlike the query-based lists, the raw cursor is returned unmoved
     * and may be empty.
     */
    public Cursor getListDirtyUnit (Integer is_dirty) {
        Log.d(TAG, "getListDirtyUnit: ENTER");

        Log.d(TAG, "getListDirtyUnit: EXIT");
        return getReadableDatabase().rawQuery("SELECT * FROM shipment_unit WHERE dirty="+is_dirty.toString(), null);
    }

    /**
     * Counts the rows getListUnit returns for one shipment with reception=1. A null cursor means
     * no rows, so the total stays 0. The cursor is closed once counted.
     */
    public Integer getTotalUnisWithReception (Integer id_shipment) {
        Integer total = 0;
        List<Integer> idshipments = new ArrayList<Integer>();
        idshipments.add(id_shipment);
        Cursor cursor = getListUnit(idshipments, null, null, null, 1, null, null);
        if(cursor != null){
            total = cursor.getCount();
            cursor.close();
        }
        return total;
    }

    /**
     * reception=0 does not match NULL, so units whose reception was never written fall in neither
     * this count nor the one above.
     */
    public Integer getTotalUnisWithNoReception (Integer id_shipment) {
        Integer total = 0;
        List<Integer> idshipments = new ArrayList<Integer>();
        idshipments.add(id_shipment);
        Cursor cursor = getListUnit(idshipments, null, null, null, 0, null, null);
        if(cursor != null){
            total = cursor.getCount();
            cursor.close();
        }
        return total;
    }

    /**
     * Same counting pattern as the reception totals, filtered on delivered=1.
     */
    public Integer getTotalUnisDelivered (Integer id_shipment) {
        Integer total = 0;
        List<Integer> idshipments = new ArrayList<Integer>();
        idshipments.add(id_shipment);
        Cursor cursor = getListUnit(idshipments, null, null, 1, null, null, null);
        if(cursor != null){
            total = cursor.getCount();
            cursor.close();
        }
        return total;
    }

    /**
     * Units whose delivered is NULL are not counted here.
     */
    public Integer getTotalUnisNoDelivered (Integer id_shipment) {
        Integer total = 0;
        List<Integer> idshipments = new ArrayList<Integer>();
        idshipments.add(id_shipment);
        Cursor cursor = getListUnit(idshipments, null, null, 0, null, null, null);
        if(cursor != null){
            total = cursor.getCount();
            cursor.close();
        }
        return total;
    }

    //Functions for Moments
    //Save Moment to the database
    public Long createMoment (ContentValues contentvalues) {
        Log.d(TAG, "createMoment: ENTER");

        Log.d(TAG, "createMoment: EXIT");
        // Returns the new _id, or -1 on failure.
        return getWritableDatabase().insert("moment", null, contentvalues);
    }

    //Get list of moments
    public Cursor getListMoment (Integer dirty, Integer shipment_sgt_id) {
        // Each non-null argument adds a term, joined by AND only when the text already holds one;
        // with dirty=1 and shipment 4 the filter is "dirty=1 AND shipment_sgt_id=4". Rows come
        // sorted by _id.
        Log.d(TAG, "getListMoment: ENTER");

        String query = "";

        if (dirty != null) {
            query += "dirty="+dirty.toString();
        }

        if (shipment_sgt_id != null) {
            if(!query.equals("")) {
                query += " AND ";
            }
            query += "shipment_sgt_id="+shipment_sgt_id.toString();
        }

        Log.d(TAG, "getListMoment. Where: "+query);

        Cursor cursor = getReadableDatabase().query("moment", null, query, null, null, null, "_id", null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListMoment. EXIT. Moments NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListMoment. EXIT. Moments found");
        }
        Log.d(TAG, "getListMoment: EXIT");

        return cursor;
    }

    //Get moment at a destination
    public Cursor getMomentAtDestination (Integer shipment_sgt_id, Long destination_id) {
        // The filter always starts with type=TRACK_AT_DESTINATION, a constant inherited from
        // DatabaseConstants, so each optional term can simply be prefixed with AND.
        Log.d(TAG, "getMomentAtDestination: ENTER");

        String query = "type="+TRACK_AT_DESTINATION;

        if (shipment_sgt_id != null) {
            query += " AND shipment_sgt_id="+shipment_sgt_id.toString();
        }

        if (destination_id != null) {
            query += " AND destination_id="+destination_id.toString();
        }

        Log.d(TAG, "getMomentAtDestination. Where: "+query);

        Cursor cursor = getReadableDatabase().query("moment", null, query, null, null, null, "_id", null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getMomentAtDestination. EXIT. Moments NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getMomentAtDestination. EXIT. Moments found");
        }
        Log.d(TAG, "getMomentAtDestination: EXIT");

        return cursor;
    }

    //Get list of moments whit no coordinates
    public Cursor getListMomentWithNoCoordinate (Integer dirty, Integer shipment_sgt_id) {
        // latitude and longitude have text affinity, so the literal 0.0 is compared as the text
        // "0.0" and only rows storing exactly that text match. A non-null dirty rebuilds the whole
        // base string instead of appending to it.
        Log.d(TAG, "getListMomentWithNoCoordinate: ENTER");

        String query = "latitude=0.0 AND longitude=0.0";

        if (dirty != null) {
            query = "latitude=0.0 AND longitude=0.0 AND dirty="+dirty.toString();
        }

        if (shipment_sgt_id != null) {
            query += " AND shipment_sgt_id="+shipment_sgt_id.toString();
        }

        Log.d(TAG, "getListMomentWithNoCoordinate. Where: "+query);

        Cursor cursor = getReadableDatabase().query("moment", null, query, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListMomentWithNoCoordinate. EXIT. Moments NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListMomentWithNoCoordinate. EXIT. Moments found");
        }
        Log.d(TAG, "getListMomentWithNoCoordinate: EXIT");

        return cursor;
    }

    //Update the dirty flag (and optionally the sgt_id) of the moment at the cursor
    public void updateMomentDirty (Cursor cursor, Integer dirty, Integer sgt_id) {
        // dirty is always written, so passing null stores NULL. sgt_id is written only when
        // non-null, keeping any value already in the row.
        Log.d(TAG, "updateMomentDirty: ENTER");

        if (cursor != null) {
            Log.d(TAG, "updateMomentDirty: execute UPDATE");
            String id = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            String[] parameter = { id };

            //Columns to be updated
            ContentValues cvalues = new ContentValues();
            cvalues.put("dirty", dirty);
            if (sgt_id != null) {
                cvalues.put("sgt_id", sgt_id);
            }
            updateMoment(cvalues, "_id=?", parameter);
         }

        Log.d(TAG, "updateMomentDirty: EXIT");

    }

    /**
     * The caller's ContentValues are applied as given to the moment row the cursor is on; a null
     * cursor does nothing.
     */
    public void updateMomentLocation (Cursor cursor, ContentValues values) {
        Log.d(TAG, "updateMomentDirty: ENTER");

        if (cursor != null) {
            Log.d(TAG, "updateMomentDirty: execute UPDATE");
            String id = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            String[] parameter = { id };

            updateMoment(values, "_id=?", parameter);
        }

        Log.d(TAG, "updateMomentDirty: EXIT");
    }

    //Update database moment
    public Integer updateMoment (ContentValues contentvalues, String where, String[] parameter) {
        // Returns the number of moment rows changed.
        Log.d(TAG, "updateMoment: ENTER");
        Log.d(TAG, "updateMoment: EXIT");
        return getWritableDatabase().update("moment", contentvalues, where, parameter);
    }

    //Remove all incidence types
    public void resetIncidenceType () {
        // Empties incidence_type. Because of AUTOINCREMENT, rows added later by
        // createIncidenceType get _id values above the deleted ones.
        getWritableDatabase().execSQL("DELETE FROM incidence_type");
    }

    //Methods to Incidence Type
    public Long createIncidenceType (ContentValues values) {
        Log.d(TAG, "createIncidenceType: ENTER");
        Log.d(TAG, "createIncidenceType: EXIT");
        // Returns the new _id, or -1 on failure.
        return getWritableDatabase().insert("incidence_type", null, values);
    }

    public Cursor getListIncidenceType () {
        // With no selection, every incidence type is returned; null means the table is empty.
        Log.d(TAG, "getListIncidenceType: ENTER");

        // In the server's order (msgt_order), stored in the ordering column.
        Cursor cursor = getReadableDatabase().query("incidence_type", null, null, null, null, null, "ordering", null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListIncidenceType. EXIT. Incidence types NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListIncidenceType. EXIT. Incidence types found");
        }
        Log.d(TAG, "getListIncidenceType: EXIT");

        return cursor;
    }

    //Methods to inspection
    public Long createInspection (ContentValues contentValues) {
        Log.d(TAG, "createInspection: ENTER");
        Log.d(TAG, "createInspection: EXIT");
        // Returns the new _id, or -1 on failure.
        return getWritableDatabase().insert("inspection", null, contentValues);
    }

    public long updateInspection (Cursor cursor, Integer dirty, Integer sgt_id) {
        // Returns the count from update. 0 comes back both for a null cursor and when no row
        // matched. If dirty and sgt_id are both null, the empty ContentValues make update throw.
        Log.d(TAG, "updateInspection: ENTER");

        if (cursor != null) {
            Log.d(TAG, "updateInspection: execute UPDATE");
            String parameters = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            String[] parameter = { parameters };

            //Columns to be updated
            ContentValues cvalues = new ContentValues();
            if (dirty != null) {
                cvalues.put("dirty", dirty);
            }
            if (sgt_id != null) {
                cvalues.put("sgt_id", sgt_id);
            }
            return getWritableDatabase().update("inspection", cvalues, "_id=?", parameter);
        }

        Log.d(TAG, "updateInspection: EXIT");

        return 0;
    }

    /**
     * Each non-null argument adds an AND term, in the order dirty, shipment_unit_sgt_id,
     * operation, _id; with all null every inspection is returned.
     */
    public Cursor getListInspection (Integer dirty, Integer shipment_unit_sgt_id, Integer operation, Integer id) {
        Log.d(TAG, "getListInspection: ENTER");

        String query = "";

        if (dirty != null) {
            query += "dirty="+dirty.toString();
        }

        if (shipment_unit_sgt_id != null) {
            if(!query.equals("")) {
                query += " AND ";
            }
            query += "shipment_unit_sgt_id="+shipment_unit_sgt_id.toString();
        }

        if (operation != null) {
            if(!query.equals("")) {
                query += " AND ";
            }
            query += "operation="+operation.toString();
        }

        if (id != null){
            if(!query.equals("")) {
                query += " AND ";
            }
            query += "_id="+id.toString();
        }

        Log.d(TAG, "getListInspection. Where: "+query);

        Cursor cursor = getReadableDatabase().query("inspection", null, query, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListInspection. EXIT. Inspections NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListInspection. EXIT. Inspections found");
        }
        Log.d(TAG, "getListInspection: EXIT");

        return cursor;
    }

    //Methods to inspection picture
    public Long createInspectionPicture (Integer inspection_id, Integer inspTypeActor, String photo, Integer shipment_unit_sgt_id) {
        // dirty is always 1, so a new picture shows up in getListInspectionPicture(1, ...) until
        // updateInspectionPicture clears it.
        Log.d(TAG, "createInspectionPicture: ENTER");

        ContentValues insp_photo_dev = new ContentValues();
        insp_photo_dev.put("inspection_id", inspection_id);
        insp_photo_dev.put("photo", photo);
        insp_photo_dev.put("operation", inspTypeActor);
        insp_photo_dev.put("shipment_unit_sgt_id", shipment_unit_sgt_id);
        insp_photo_dev.put("dirty", 1);

        Log.d(TAG, "createInspectionPicture: EXIT");

        return getWritableDatabase().insert("inspection_picture", null, insp_photo_dev);
    }

    //Update the dirty flag and/or sgt_id of the inspection picture at the cursor
    public long updateInspectionPicture (Cursor cursor, Integer dirty, Integer sgt_id) {
        // Same contract as updateInspection, applied to inspection_picture.
        Log.d(TAG, "updateInspectionPicture: ENTER");

        if (cursor != null) {
            Log.d(TAG, "updateInspectionPicture: execute UPDATE");
            String parameters = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            String[] parameter = { parameters };

            //Columns to be updated
            ContentValues cvalues = new ContentValues();
            if (dirty != null) {
                cvalues.put("dirty", dirty);
            }
            if (sgt_id != null) {
                cvalues.put("sgt_id", sgt_id);
            }
            return getWritableDatabase().update("inspection_picture", cvalues, "_id=?", parameter);

        }

        Log.d(TAG, "updateInspectionPicture: EXIT");

        return 0;
    }

    //Get list of inspection pictures
    public Cursor getListInspectionPicture(Integer dirty, Integer shipment_unit_sgt_id, Integer operation) {
        // Combines the non-null filters with AND; with all null every picture is returned. Null
        // means no match.
        Log.d(TAG, "getlistInspectionPicture: ENTER");

        String query = "";

        if (dirty != null){
            query += "dirty="+dirty.toString();
        }

        if (shipment_unit_sgt_id != null) {
            if(!query.equals("")) {
                query += " AND ";
            }
            query += "shipment_unit_sgt_id="+shipment_unit_sgt_id.toString();
        }

        if (operation != null) {
            if(!query.equals("")) {
                query += " AND ";
            }
            query += "operation="+operation.toString();
        }

        Log.d(TAG, "getListInspectionPicture. Where: "+query);

        Cursor cursor = getReadableDatabase().query("inspection_picture", null, query, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getlistInspectionPicture. EXIT. Inspection pictures NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getlistInspectionPicture. EXIT. Inspection pictures found");
        }
        Log.d(TAG, "getlistInspectionPicture: EXIT");

        return cursor;
    }

    //Methods to Incidence
    //Update a status in table Incidence
    public long updateIncidence (Cursor cursor, Integer dirty, Integer sgt_id) {
        // Writes through updateIncidenceDirectly, so the return value is that method's row count;
        // 0 also comes back for a null cursor.
        Log.d(TAG, "updateIncidence: ENTER");

        if (cursor != null) {
            Log.d(TAG, "updateIncidence: execute UPDATE");

            String parameters = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            String[] parameter = { parameters };

            //Columns to be updated
            ContentValues cvalues = new ContentValues();
            if (dirty != null) {
                cvalues.put("dirty", dirty);
            }

            if (sgt_id != null) {
                cvalues.put("sgt_id", sgt_id);
            }
            return updateIncidenceDirectly(cvalues, "_id=?", parameter);

        }

        Log.d(TAG, "updateIncidence: EXIT");

        return 0;
    }

    //Update incidence
    public long updateIncidenceDirectly (ContentValues contentvalues, String where, String[] parameter) {
        // Returns the number of incidence rows changed; a null where updates all of them.
        Log.d(TAG, "updateIncidenceDirectly: ENTER");
        Log.d(TAG, "updateIncidenceDirectly: EXIT");
        return getWritableDatabase().update("incidence", contentvalues, where, parameter);
    }
    //Methods to Incidence picture
    //Get list of incidence pictures
    public Cursor getListIncidencePicture (Integer dirty, Long incidence_id) {
        // incidence_id is a Long, matching the Long that createIncidence returns for the new row.
        Log.d(TAG, "getListIncidencePicture: ENTER");

        String query = "";

        if (dirty != null){
            query += "dirty="+dirty.toString();
        }
        if (incidence_id != null) {
            if(!query.equals("")) {
                query += " AND ";
            }
            query += "incidence_id="+incidence_id.toString();
        }

        Log.d(TAG, "getListIncidencePicture. Where: "+query);

        Cursor cursor = getReadableDatabase().query("incidence_photo", null, query, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListIncidencePicture. EXIT. Inspection pictures NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListIncidencePicture. EXIT. Inspection pictures found");
        }
        Log.d(TAG, "getListIncidencePicture: EXIT");

        return cursor;
    }

    //Update the dirty flag and/or sgt_id of the incidence picture at the cursor
    public long updateIncidencePicture (Cursor cursor, Integer dirty, Integer sgt_id) {
        // Same dirty and sgt_id contract as updateInspectionPicture, applied to incidence_photo.
        Log.d(TAG, "updateIncidencePicture: ENTER");

        if (cursor != null) {
            Log.d(TAG, "updateIncidencePicture: execute UPDATE");
            String parameters = Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            String[] parameter = { parameters };

            //Columns to be updated
            ContentValues cvalues = new ContentValues();
            if (dirty != null) {
                cvalues.put("dirty", dirty);
            }
            if (sgt_id != null) {
                cvalues.put("sgt_id", sgt_id);
            }
            return getWritableDatabase().update("incidence_photo", cvalues, "_id=?", parameter);
        }

        Log.d(TAG, "updateIncidencePicture: EXIT");

        return 0;
    }

    //Save Incidence photo to the database
    public Long createIncidencePicture (Long incidence_id, String photo, Integer dirty) {
        // Unlike createInspectionPicture, dirty is set by the caller, so a photo stored with 0 is
        // not returned by a dirty=1 query.
        Log.d(TAG, "createIncidence: ENTER");

        ContentValues incPhoto = new ContentValues();
        incPhoto.put("incidence_id", incidence_id);
        incPhoto.put("photo", photo);
        incPhoto.put("dirty", dirty);

        Log.d(TAG, "createIncidence: EXIT");

        return getWritableDatabase().insert("incidence_photo", null, incPhoto);
    }

    //Save Incidence to the database
    public Long createIncidence (Integer shipment_unit_sgt_id, Integer type_incidence, Integer operation, String remarks,
            Integer inspection_id, Integer dirty) {
        // sgt_id is not set and timestamp uses its column default. The returned _id, or -1 on
        // failure, is what createIncidencePicture expects as incidence_id.
        Log.d(TAG, "createIncidence: ENTER");

        ContentValues insp_dev = new ContentValues();
        insp_dev.put("shipment_unit_sgt_id", shipment_unit_sgt_id);
        insp_dev.put("inspection_id", inspection_id);
        insp_dev.put("type_incidence", type_incidence);
        insp_dev.put("operation", operation);
        insp_dev.put("remarks", remarks);
        insp_dev.put("dirty", dirty);

        Log.d(TAG, "createIncidence: EXIT");

        return getWritableDatabase().insert("incidence", null, insp_dev);
    }

    public Cursor getListIncidence (Integer id, Integer dirty) {
        // Rows come sorted by _id. With both arguments null there is no filter and every incidence
        // is returned.
        Log.d(TAG, "getListIncidence. ENTER");
        Cursor cursor=null;
        String query = "";

        if (id != null) {
            query += "_id="+id.toString();
        }

        if (dirty != null) {
            if(!query.equals("")) {
                query += " AND ";
            }
            query += "dirty="+dirty.toString();
        }

        Log.d(TAG, "getListIncidence. Where: "+query);

        cursor = getReadableDatabase().query("incidence", null, query, null, null, null, "_id", null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getListIncidence. EXIT. Incidence NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "getListIncidence. EXIT. Incidence found");
        }
        return cursor;
    }


    /**
     * Joins column, operator and value with no spaces: ("moment", "timestamp", 500L, "<", null)
     * gives "timestamp<500". A non-null grouping is appended verbatim after one space inside the
     * WHERE text, so it must be valid SQL in that position. timestamp must be non-null.
     */
    public Cursor selectGenericByTimestamp (String tableSQL, String column, Long timestamp, String mathOperator, String grouping) {
        Log.d(TAG, "selectGenericByTimestamp. ENTER");

        String query = column+mathOperator+timestamp.toString();
        if (grouping != null) {
            query += " "+grouping;
        }
        Log.d(TAG, "selectGenericByTimestamp. WHERE: "+query);
        Cursor cursor = getReadableDatabase().query(tableSQL, null, query, null, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "selectGenericByTimestamp. EXIT. Generic elements NOT found");
            cursor.close();
            cursor = null;
        } else {
            Log.d(TAG, "selectGenericByTimestamp. EXIT. Generic elements found");
        }

        return cursor;
    }
}
