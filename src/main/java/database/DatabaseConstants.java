/*
 * Central table of SQLite names and numeric codes for the app: the database file name, then for
 * each table its table name followed by its column names, then integer codes for track statuses,
 * operations and origins. Being an interface, every field is implicitly public, static and final,
 * so callers read them as DatabaseConstants.X, as CheckLocationActivity does with SHIPMENT_OPENED.
 * The strings must match the schema exactly; changing a value here changes which column or table a
 * query names.
 */
package database;

public interface DatabaseConstants {

	// Name of database file
	String LD_DATABASE = "mtrack.db";

	// shipment
	String SHIPMENT_TABLE = "shipment";
	/**
	 * Every table uses _id as its local row key, and most also carry a separate sgt_id column
	 * holding a second identifier; the two must not be confused when building lookups.
	 */
	String SHIPMENT_ID = "_id";
	String SHIPMENT_SGT_ID = "sgt_id";
	String SHIPMENT_TOKEN = "token";
	String SHIPMENT_NUMBER = "number";
	String SHIPMENT_TRUCK_PLATE = "truck_plate";
	String SHIPMENT_DRIVER_NAME = "driver_name";
	String SHIPMENT_DRIVER2_NAME = "driver2_name";
	String SHIPMENT_REFRESH_LOCATION_PERIOD = "refresh_location_period";
	/**
	 * CheckLocationActivity reads this column from the active shipment and opens ShipmentActivity
	 * when it equals 1, InitShipmentActivity otherwise.
	 */
	String SHIPMENT_CLOSED = "closed";
	String SHIPMENT_OPENED = "opened";
	String SHIPMENT_ACTIVE = "active";

	// shipment unit
	String SHIPMENT_UNIT_TABLE = "shipment_unit";
	String SHIPMENT_UNIT_ID = "_id";
	String SHIPMENT_UNIT_SGT_ID = "sgt_id";
	/**
	 * The same column name, shipment_sgt_id, is also used in the location and moment tables, so
	 * rows in all three can be matched against a shipment's sgt_id value.
	 */
	String SHIPMENT_UNIT_SHIPMENT_SGT_ID = "shipment_sgt_id";
	String SHIPMENT_UNIT_VIN = "vin";
	String SHIPMENT_UNIT_MAKE = "make";
	String SHIPMENT_UNIT_MODEL = "model";
	String SHIPMENT_UNIT_COLOR = "color";
	String SHIPMENT_UNIT_TT_CODE = "tt_code";
	String SHIPMENT_UNIT_ORIGIN_ID = "origin_id";
	String SHIPMENT_UNIT_ORIGIN = "origin";
	String SHIPMENT_UNIT_DESTINATION_ID = "destination_id";
	String SHIPMENT_UNIT_DESTINATION = "destination";
	String SHIPMENT_UNIT_DIRTY = "dirty";
	String SHIPMENT_UNIT_RECEPTION = "reception";
	String SHIPMENT_UNIT_DELIVERED = "delivered";
	String SHIPMENT_UNIT_AT_DESTINATION = "at_destination";
	String SHIPMENT_UNIT_IS_TT_CODE_VALIDATED = "is_tt_code_validated";
	String SHIPMENT_UNIT_DATETIME_RECEPTION = "datetime_reception";
	String SHIPMENT_UNIT_DATETIME_DELIVERED = "datetime_delivered";
	String SHIPMENT_UNIT_DATETIME_AT_DESTINATION = "datetime_at_destination";
	String SHIPMENT_UNIT_DATETIME_TT_CODE_VALIDATED = "datetime_tt_code_validated";

	// location
	String LOCATION_TABLE = "location";
	String LOCATION_ID = "_id";
	String LOCATION_SHIPMENT_SGT_ID = "shipment_sgt_id";
	String LOCATION_LATITUDE = "latitude";
	String LOCATION_LONGITUDE = "longitude";
	String LOCATION_SPEED = "speed";
	String LOCATION_TIMESTAMP = "timestamp";
	String LOCATION_DIRTY = "dirty";

	// moment
	String MOMENT_TABLE = "moment";
	String MOMENT_ID = "_id";
	String MOMENT_SGT_ID = "sgt_id";
	String MOMENT_SHIPMENT_SGT_ID = "shipment_sgt_id";
	String MOMENT_TYPE = "type";
	String MOMENT_LATITUDE = "latitude";
	String MOMENT_LONGITUDE = "longitude";
	String MOMENT_SPEED = "speed";
	String MOMENT_TIMESTAMP = "timestamp";
	String MOMENT_COMMENT = "comment";
	String MOMENT_DESTINATION_ID = "destination_id";
	String MOMENT_DIRTY = "dirty";
	String MOMENT_MTRACK_VERSION = "mtrack_version";
	
	// inspection
	String INSPECTION_TABLE = "inspection";
	String INSPECTION_ID = "_id";
	String INSPECTION_SGT_ID = "sgt_id";
	String INSPECTION_SHIPMENT_UNIT_SGT_ID = "shipment_unit_sgt_id";
	String INSPECTION_VIN = "vin";
	String INSPECTION_LATITUDE = "latitude";
	String INSPECTION_LONGITUDE = "longitude";
	String INSPECTION_TIMESTAMP = "timestamp";
	String INSPECTION_OPERATION = "operation";
	String INSPECTION_DIRTY = "dirty";
	
	// inspection-photo
	String INSPECTION_PICTURE_TABLE = "inspection_picture";
	String INSPECTION_PICTURE_ID = "_id";
	String INSPECTION_PICTURE_INSPECTION_ID = "inspection_id";
	String INSPECTION_PICTURE_SGT_ID = "sgt_id";
	String INSPECTION_PICTURE_SHIPMENT_UNIT_SGT_ID = "shipment_unit_sgt_id";
	String INSPECTION_PICTURE_PHOTO = "photo";
	String INSPECTION_PICTURE_TIMESTAMP = "timestamp";
	String INSPECTION_PICTURE_OPERATION = "operation";
	String INSPECTION_PICTURE_DIRTY = "dirty";

	// incidence
	String INCIDENCE_TABLE = "incidence";
	String INCIDENCE_ID = "_id";
	String INCIDENCE_SGT_ID = "sgt_id";
	String INCIDENCE_SHIPMENT_UNIT_SGT_ID = "shipment_unit_sgt_id";
	String INCIDENCE_INSPECTION_ID = "inspection_id";
	/**
	 * The column string is type_incidence, not type as in MOMENT_TYPE, so queries must use this
	 * constant rather than guess the literal.
	 */
	String INCIDENCE_TYPE = "type_incidence";
	String INCIDENCE_REMARKS = "remarks";
	String INCIDENCE_TIMESTAMP = "timestamp";
	String INCIDENCE_OPERATION = "operation";
	String INCIDENCE_DIRTY = "dirty";
	
	// incidence-photo
	String INCIDENCE_PICTURE_TABLE = "incidence_photo";
	String INCIDENCE_PICTURE_ID = "_id";
	String INCIDENCE_PICTURE_INCIDENCE_ID = "incidence_id";
	String INCIDENCE_PICTURE_SGT_ID = "sgt_id";
	String INCIDENCE_PICTURE_PHOTO = "photo";
	String INCIDENCE_PICTURE_TIMESTAMP = "timestamp";
	String INCIDENCE_PICTURE_DIRTY = "dirty";

	// table incidence_type
	String TBL_INCIDENCE_TYPE_TABLE = "incidence_type";
	String TBL_INCIDENCE_TYPE_ID = "_id";
	String TBL_INCIDENCE_TYPE_SGT_ID = "sgt_id";
	String TBL_INCIDENCE_TYPE_BUTTON_STRING_NAME = "button_string_name";
	/**
	 * Stored as ordering because order is a reserved word in SQL.
	 */
	String TBL_INCIDENCE_TYPE_ORDER = "ordering";
	
	// TRACK STATUS IDs
	Integer TRACK_START = 1;
	Integer TRACK_FINISHED = 2;
	Integer TRACK_DELIVERY = 3;
	Integer TRACK_STOP = 4;
	Integer TRACK_RESTART = 5;
	Integer TRACK_DELAYED = 10;
	Integer TRACK_BREAKDOWN = 20;
	Integer TRACK_ALARM = 30;
	Integer TRACK_ARRIVE_1h = 40;
	Integer TRACK_AT_DESTINATION = 45;
	Integer TRACK_DELIVERY_TO_CARRIER = 50;

	// Operation
	Integer OPERATION_DELIVERY = 5;
	Integer OPERATION_AT_DESTINATION = 10;
	Integer OPERATION_RECEPTION = 1;
	Integer OPERATION_UNITS = 3;
	Integer OPERATION_CLOSE = 50;
	
	/**
	 * Unlike the groups above, these are primitive int constants.
	 */
	int ORIGIN_DELIVERY_TO_CARRIER = 43;
	int ORIGIN_DELIVERY_CARRIER_TO_DEALER = 1001;
}
