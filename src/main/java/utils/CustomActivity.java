/*
 * Holds the behaviour every screen shares. On creation each screen takes the application's
 * database helper, registers a receiver for a local close-app broadcast and restores any camera
 * request still in flight; on resume it passes the location manager and listener to
 * Utils.updateCoordinates. Moments and inspections are written as dirty rows stamped with the
 * listener's last position, and synchronizeService broadcasts a request to upload them. A photo
 * takes two steps that share four fields: takeInspectionPicture records its target and starts the
 * camera, then onActivityResult resizes the file and stores the picture row, with
 * onSaveInstanceState carrying the fields across recreation. CloseAppTask stops the service,
 * cancels the notification and broadcasts the close signal that finishes each registered screen.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;

import database.DatabaseConstants;
import database.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mTrack.InitActivity;
import mTrack.ListShipmentActivity;
import mTrack.R;
import mTrack.ShipmentActivity;
import mTrack.mTrackApplication;
import mTrack.mTrackService;

/**
 * Base of every screen after the permission check: the shared database helper, the options menu,
 * moments, inspections and their photos, the shipment notification and closing the app.
 */
public class CustomActivity extends Activity {

	private final String TAG = "CustomActivity";
	/**
	 * FileProvider.getUriForFile looks up the provider by this authority, so it has to equal the
	 * authority the app declares for its provider.
	 */
	private static final String FILE_PROVIDER_AUTHORITY = "utils.fileprovider";
	/**
	 * Action of the local broadcast that onCreate's receiver listens for and CloseAppTask sends;
	 * LocalBroadcastManager delivers it only inside this process.
	 */
	private static final String CLOSE_APP = "mTrackCloseApp";
	/**
	 * Channel id, used only on API 26 and later, where a notification needs a channel.
	 */
	private static final String NOTIFICATION_CHANNEL = "mTrackShipment";
	/**
	 * showNotification and CloseAppTask share this id, so each notify replaces the previous
	 * notification and cancel removes it.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * onActivityResult acts only on results carrying this code; results with other codes are left
	 * to subclasses.
	 */
	private static final int INSPECTION_PICTURE_REQUEST = 1889;

	/**
	 * Null until onCreate runs, so subclasses must use it only after calling super.onCreate.
	 */
	protected DatabaseHelper mDB = null;
	/**
	 * Reset to null when cleanApp empties the database, so nothing keeps using a cursor over
	 * deleted rows.
	 */
	protected Cursor mActiveShipment = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy; this pairing is what stops finished
	 * screens from still receiving the close broadcast.
	 */
	protected BroadcastReceiver mBroadCastReceiverForCloseApp = null;
	/**
	 * Set by onCreateOptionsMenu; hideMenuItem depends on it having run first.
	 */
	private Menu mMenu = null;

	// The photo the camera is taking, kept until its result arrives.
	private Uri mPictureUri = null;
	/**
	 * Boxed Integers so they can go through putSerializable and stay null while no photo is
	 * pending.
	 */
	private Integer mPictureInspectionId = null;
	private Integer mPictureOperation = null;
	private Integer mPictureShipmentUnitSGTId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper comes from the application, so every screen works on the same helper
		// instance.
		mDB = ((mTrackApplication) getApplication()).getDatabaseHelper();

		// Every open screen finishes when the app is closed.
		mBroadCastReceiverForCloseApp = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadCastReceiverForCloseApp, new IntentFilter(CLOSE_APP));

		// The screen may be recreated while the camera app takes the photo.
		if (savedInstanceState != null) {
			// The keys match the ones onSaveInstanceState writes; values that were saved as null
			// come back as null.
			mPictureUri = savedInstanceState.getParcelable("pictureUri");
			mPictureInspectionId = (Integer) savedInstanceState.getSerializable("pictureInspectionId");
			mPictureOperation = (Integer) savedInstanceState.getSerializable("pictureOperation");
			mPictureShipmentUnitSGTId = (Integer) savedInstanceState.getSerializable("pictureShipmentUnitSGTId");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written even when null, so a recreated screen restores exactly the pending photo state,
		// including the case where none is pending.
		outState.putParcelable("pictureUri", mPictureUri);
		outState.putSerializable("pictureInspectionId", mPictureInspectionId);
		outState.putSerializable("pictureOperation", mPictureOperation);
		outState.putSerializable("pictureShipmentUnitSGTId", mPictureShipmentUnitSGTId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers the application's location listener, whose position every moment carries.
		mTrackApplication app = (mTrackApplication) getApplication();
		Utils.updateCoordinates(this, app.getLocationManager(), app.getLocationListener());
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadCastReceiverForCloseApp);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		mMenu = menu;
		return true;
	}

	/**
	 * Requires onCreateOptionsMenu to have run; before that, mMenu is null.
	 */
	protected void hideMenuItem(int id) {
		mMenu.findItem(id).setVisible(false);
	}

	/**
	 * Copies the local database to external storage and offers the copy to any app that sends
	 * files.
	 */
	protected void sendDatabase() {
		// The copy takes the database's file name in the root of external storage;
		// FileOutputStream truncates an earlier copy of that name.
		File copy = new File(Environment.getExternalStorageDirectory(), DatabaseConstants.LD_DATABASE);
		try {
			InputStream in = new FileInputStream(getDatabasePath(DatabaseConstants.LD_DATABASE));
			OutputStream out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int length; (length = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, length);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			// If the copy fails, the method returns before building the share intent, so nothing
			// is offered.
			Log.e(TAG, "sendDatabase: " + e.getMessage());
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/octet-stream");
		// Other apps get a content URI for the copy, and the read-permission flag lets the chosen
		// app open it.
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, copy));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, getString(R.string.send_database)));
	}

	/**
	 * Empties the local tables after the user confirms, unless some data still waits for upload.
	 */
	protected void cleanApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// While rows are pending upload, only an OK dialog appears and nothing is deleted.
		if (Utils.isPendingSynchronize(mDB)) {
			builder.setMessage(getString(R.string.pending_synchronize))
					.setPositiveButton(getString(R.string.ok), null);
		} else {
			builder.setMessage(getString(R.string.clean_data_confirmation))
					.setNegativeButton(getString(R.string.cancel), null)
					.setPositiveButton(getString(R.string.clean_data), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mDB.cleanDatabase();
							mActiveShipment = null;
							// After the tables are emptied, the user goes back to InitActivity;
							// FLAG_ACTIVITY_CLEAR_TOP finishes the screens above an InitActivity
							// already in the task.
							Intent intent = new Intent(CustomActivity.this, InitActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
		}
		builder.create().show();
	}

	protected void LaunchService() {
		// Starting a service that is already running delivers a new start command to the same
		// instance rather than creating a second one.
		startService(new Intent(this, mTrackService.class));
	}

	/**
	 * Asks the running service to upload what is pending now.
	 */
	protected void synchronizeService() {
		// Only receivers registered with LocalBroadcastManager for this action name get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("mTrackMomentCreated"));
	}

	/**
	 * Stores a moment at the current position. With a unit, the moment carries the unit's
	 * destination.
	 */
	protected void createMoment(Integer shipmentSGTId, Integer type, Integer unitId, boolean synchronize) {
		mTrackApplication app = (mTrackApplication) getApplication();
		ContentValues values = new ContentValues();
		values.put("shipment_sgt_id", shipmentSGTId);
		values.put("type", type);
		// Read straight from the listener: getLatitude() waits for a fix, and most callers run on
		// the UI thread.
		values.put("latitude", app.mLocationListener.getLatitude());
		values.put("longitude", app.mLocationListener.getLongitude());
		values.put("speed", app.mLocationListener.getSpeed());
		values.put("mtrack_version", Utils.getVersionName(this));
		// dirty=1 marks the row as waiting for upload.
		values.put("dirty", 1);
		if (unitId != null) {
			// The unit is looked up among the active shipments only; getShipmentSGTIds opens and
			// closes its own cursor for this.
			Cursor unit = mDB.getListUnit(getShipmentSGTIds(), null, unitId, null, null, null, null);
			values.put("destination_id", unit.getLong(unit.getColumnIndexOrThrow("destination_id")));
			unit.close();
		}
		mDB.createMoment(values);

		// Passing false lets a caller write several rows and then request a single upload.
		if (synchronize) {
			synchronizeService();
		}
	}

	protected void createInspection(Integer shipmentUnitSGTId, Integer operation, String vin) {
		mTrackApplication app = (mTrackApplication) getApplication();
		ContentValues values = new ContentValues();
		values.put("vin", vin);
		// Takes the position from the listener directly, as createMoment does; it stores no speed
		// or version, and the row is marked dirty.
		values.put("latitude", app.mLocationListener.getLatitude());
		values.put("longitude", app.mLocationListener.getLongitude());
		values.put("shipment_unit_sgt_id", shipmentUnitSGTId);
		values.put("operation", operation);
		values.put("dirty", 1);
		mDB.createInspection(values);
	}

	/**
	 * Opens the camera for a new photo file on external storage; onActivityResult stores it.
	 */
	protected void takeInspectionPicture(Integer inspectionId, Integer operation, Integer shipmentUnitSGTId) {
		// For unit 9001 and operation 1001 the name is inspection_9001_1001_<millis>.jpg; the
		// milliseconds give each photo of the same unit and operation its own file.
		File file = new File(Environment.getExternalStorageDirectory(),
				"inspection_" + shipmentUnitSGTId + "_" + operation + "_" + System.currentTimeMillis() + ".jpg");
		// The picture row keeps this file: URI, not the content URI handed to the camera.
		mPictureUri = Uri.fromFile(file);
		mPictureInspectionId = inspectionId;
		mPictureOperation = operation;
		mPictureShipmentUnitSGTId = shipmentUnitSGTId;

		// The camera gets a content URI, as Android 7 and later require; the file URI is stored.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file));
		startActivityForResult(intent, INSPECTION_PICTURE_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled camera stores nothing, and the pending fields keep their values.
		if (requestCode == INSPECTION_PICTURE_REQUEST && resultCode == RESULT_OK) {
			// The file is resized before its row is stored; both calls take the URI as a string.
			Utils.resizeImage(mPictureUri.toString());
			mDB.createInspectionPicture(mPictureInspectionId, mPictureOperation, mPictureUri.toString(), mPictureShipmentUnitSGTId);
		}
	}

	/**
	 * Posts, or updates, the status-bar notification of the shipments in progress.
	 */
	protected void showNotification() {
		List<String> numbers = new ArrayList<String>();
		Integer delivered = 0;
		Integer total = 0;
		Cursor shipments = mDB.getActiveShipment();
		// With no active shipment, both counts stay 0 and the list of numbers stays empty.
		if (shipments != null) {
			while (!shipments.isAfterLast()) {
				Integer sgtId = shipments.getInt(shipments.getColumnIndexOrThrow("sgt_id"));
				numbers.add(shipments.getString(shipments.getColumnIndexOrThrow("number")));
				Integer shipmentDelivered = mDB.getTotalUnisDelivered(sgtId);
				delivered += shipmentDelivered;
				// Per shipment, total adds the delivered and the undelivered counts. For example,
				// 1 delivered and 2 undelivered give 1 and 3, shown as 1/3.
				total += shipmentDelivered + mDB.getTotalUnisNoDelivered(sgtId);
				shipments.moveToNext();
			}
			shipments.close();
		}

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Calling this on every refresh is allowed; creating a channel that already exists
			// does not reset the importance the user chose.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		// FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 0 and updates its intent
		// instead of adding a second one.
		PendingIntent openShipment = PendingIntent.getActivity(this, 0, new Intent(this, ShipmentActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.notification_shipment, Utils.myJoin(", ", numbers)))
				.setContentText(getString(R.string.notification_delivered, delivered, total))
				.setContentIntent(openShipment)
				.setOngoing(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * The sgt_ids of the active shipments.
	 */
	protected List<Integer> getShipmentSGTIds() {
		// Returns an empty list when there is no active shipment.
		List<Integer> ids = new ArrayList<Integer>();
		Cursor shipments = mDB.getActiveShipment();
		if (shipments != null) {
			while (!shipments.isAfterLast()) {
				ids.add(shipments.getInt(shipments.getColumnIndexOrThrow("sgt_id")));
				shipments.moveToNext();
			}
			shipments.close();
		}
		return ids;
	}

	/**
	 * The destinations of one shipment's units, or of all active shipments when null, joined by
	 * commas.
	 */
	protected String getTextDestination(Integer shipmentSGTId) {
		// Either way the query gets a list of sgt_ids; a single shipment is wrapped in a
		// one-element list.
		List<Integer> ids = (shipmentSGTId == null) ? getShipmentSGTIds() : Arrays.asList(shipmentSGTId);
		Cursor destinations = mDB.getListDestinationByActiveShipments(ids);
		// Takes the destination column from every row and joins the values with a comma and a
		// space.
		String text = Utils.myJoin(", ", Utils.getStringListByField(destinations, "destination"));
		destinations.close();
		return text;
	}

	protected void goToUnits(Context context) {
		goToListShipment(context, DatabaseConstants.OPERATION_UNITS);
	}

	protected void goToReception(Context context) {
		goToListShipment(context, DatabaseConstants.OPERATION_RECEPTION);
	}

	private void goToListShipment(Context context, int operation) {
		Intent intent = new Intent(context, ListShipmentActivity.class);
		// The list screen receives the operation under the extra key "operation".
		intent.putExtra("operation", operation);
		context.startActivity(intent);
	}

	/**
	 * Closes the app: stops the tracking service, removes the notification and finishes every open
	 * screen.
	 */
	public class CloseAppTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs off the main thread; onPostExecute follows on the main thread once this
			// returns.
			stopService(new Intent(CustomActivity.this, mTrackService.class));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
			LocalBroadcastManager.getInstance(CustomActivity.this).sendBroadcast(new Intent(CLOSE_APP));
		}
	}
}
