/*
 * Runs mTrackService with shipment 503 logged in, checking what it does with location fixes and
 * pending records. startService builds the service through Robolectric's lifecycle and settles the
 * work it posts. fix builds a GPS location at one point, where only accuracy and speed vary. A fix
 * passed to onLocationChanged may store a location, complete a start moment or trigger uploads,
 * after which rows return with dirty=0 and a server sgt_id.
 */
package mTrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The tracking service against the server stand-in, with shipment 76001 (unit 9021). */
public class TrackingTest extends AppTestBase {

	/**
	 * VIN of unit 9021, used to find its card and buttons.
	 */
	static final String PEUGEOT = "VF3LBHZ6666666666";

	/** Starts the service as the system does for the app's startService. */
	private mTrackService startService() {
		// create followed by startCommand(0, 1) mirrors the calls the system makes after
		// startService; settle runs the background work.
		mTrackService service = Robolectric.buildService(mTrackService.class).create().startCommand(0, 1).get();
		settle();
		return service;
	}

	/**
	 * Accuracy is in metres and speed in metres per second, as android.location.Location defines
	 * them.
	 */
	private static Location fix(float accuracy, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(41.3851);
		location.setLongitude(2.1734);
		location.setAccuracy(accuracy);
		location.setSpeed(speed);
		return location;
	}

	@Test
	public void onlyAcceptedFixesAreStoredForShipmentsWithUndeliveredUnits() {
		loggedIn(NUMBER_3, TOKEN_3);
		mTrackService service = startService();
		long before = SystemClock.uptimeMillis();
		// Accuracy 250 and speed 60 are both rejected, while accuracy 10 with speed 20 is
		// accepted.
		service.onLocationChanged(fix(250, 10));
		service.onLocationChanged(fix(10, 60));
		// A rejected fix does not hold the main thread while a new one is awaited.
		assertEquals(before, SystemClock.uptimeMillis());
		settle();
		assertEquals(0, count("location", null));

		service.onLocationChanged(fix(10, 20));
		settle();
		assertEquals(1, count("location", "shipment_sgt_id=503 AND latitude=41.3851 AND longitude=2.1734 AND speed=20.0"));

		// With unit 1 delivered, shipment 503 has no undelivered unit, so the next fix adds no
		// row.
		db.updateShipmentUnit(1, null, 1, null, null, null, null);
		service.onLocationChanged(fix(10, 20));
		settle();
		assertEquals(1, count("location", null));
	}

	@Test
	public void startMomentWithoutPositionTakesTheFirstTrackedOne() {
		loggedIn(NUMBER_3, TOKEN_3);
		// Receiving the unit lets the summary offer the start.
		db.updateShipmentUnit(1, null, null, 1, null, null, null);
		open(InitShipmentActivity.class).findViewById(R.id.btnInitShipment).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		mTrackService service = startService();
		// Started before any fix, the start moment has latitude 0.0. The first accepted fix fills
		// its position and keeps it dirty; the second fix uploads it.
		assertEquals(1, count("moment", "type=1 AND latitude=0.0 AND dirty=1"));

		service.onLocationChanged(fix(10, 20));
		settle();
		assertEquals(1, count("moment", "type=1 AND latitude=41.3851 AND dirty=1"));

		service.onLocationChanged(fix(10, 20));
		settle();
		assertEquals(1, count("moment", "type=1 AND latitude=41.3851 AND dirty=0 AND sgt_id>0"));
	}

	@Test
	public void everyRecordReachesTheServerAndComesBackClean() throws Exception {
		loggedIn(NUMBER_3, TOKEN_3);
		gpsFix(41.3851, 2.1734);
		ReceptionActivity reception = open(ReceptionActivity.class, new Intent().putExtra("shipmentSGTId", 503));
		buttons(card(reception, PEUGEOT), "Reception").get(0).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		buttons(card(reception, PEUGEOT), "Photo inspection").get(0).performClick();
		takePhoto();
		buttons(card(reception, PEUGEOT), "Incidence").get(0).performClick();
		IncidenceActivity incidence = (IncidenceActivity) follow();
		// The incidence type button reacts to a touch, so a raw ACTION_DOWN is dispatched rather
		// than a click.
		buttons(incidence.findViewById(android.R.id.content), "SCRATCH").get(0)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		takePhoto();
		incidence.findViewById(R.id.btnSave).performClick();
		settle();

		SyncReportActivity report = open(SyncReportActivity.class);
		// Each record kind present shows 1/1 and location shows 0/0; once a record is uploaded its
		// first figure drops to 0.
		assertEquals(Arrays.asList("0/0", "1/1", "1/1", "1/1", "1/1", "1/1", "Synchronize", "Back"),
				texts(report.findViewById(android.R.id.content)));
		report.findViewById(R.id.btnSync).performClick();
		mTrackService service = startService();
		// Pressing Synchronize hides the button, and the service start uploads every existing
		// record.
		assertEquals(Arrays.asList("0/0", "0/1", "0/1", "0/1", "0/1", "0/1", "Back"), texts(report.findViewById(android.R.id.content)));
		// The fix creates and uploads the one location row.
		service.onLocationChanged(fix(10, 20));
		settle();

		for (String table : Arrays.asList("location", "moment", "shipment_unit", "inspection", "inspection_picture", "incidence", "incidence_photo")) {
			assertEquals(table, 0, count(table, "dirty=1"));
		}
		for (String table : Arrays.asList("moment", "inspection", "inspection_picture", "incidence", "incidence_photo")) {
			assertEquals(table, 1, count(table, "sgt_id>0"));
		}
		// The uploaded unit comes back with the TT code from the server's answer.
		assertEquals(1, count("shipment_unit", "tt_code='M3C6T'"));
		report = open(SyncReportActivity.class);
		assertEquals(Arrays.asList("0/1", "0/1", "0/1", "0/1", "0/1", "0/1", "Back"), texts(report.findViewById(android.R.id.content)));
		assertEquals(View.GONE, report.findViewById(R.id.btnSync).getVisibility());

		// The server keeps the unit's reception for a later login on a cleaned device.
		db.cleanDatabase();
		loggedIn(NUMBER_3, TOKEN_3);
		assertEquals(1, count("shipment_unit", "sgt_id=9021 AND reception=1"));
	}

	@Test
	public void stoppedServiceStoresNoMoreFixes() {
		loggedIn(NUMBER_3, TOKEN_3);
		// The service is destroyed right after starting, so the later fix must store nothing.
		Robolectric.buildService(mTrackService.class).create().startCommand(0, 1).destroy();
		settle();
		gpsFix(41.3851, 2.1734);

		assertEquals(0, count("location", null));
	}

	@Test
	public void serviceStartedBeforeAnyLoginUploadsLaterMoments() {
		// Started with no shipment stored, the service must still upload moments announced later
		// by the mTrackMomentCreated broadcast.
		startService();
		loggedIn(NUMBER_3, TOKEN_3);
		ContentValues moment = new ContentValues();
		moment.put("shipment_sgt_id", 503);
		moment.put("type", 20);
		moment.put("latitude", 41.3851);
		moment.put("longitude", 2.1734);
		moment.put("dirty", 1);
		db.createMoment(moment);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("mTrackMomentCreated"));
		settle();

		assertEquals(1, count("moment", "dirty=0 AND sgt_id>0"));
	}

	@Test
	public void inspectionPhotoWhoseFileIsGoneStaysPending() {
		loggedIn(NUMBER_3, TOKEN_3);
		// The photo row points to a file that does not exist, so after the service runs it must
		// stay dirty.
		db.createInspectionPicture(1, 1001, "file:///sdcard/missing.jpg", 9021);
		startService();

		assertEquals(1, count("inspection_picture", "dirty=1"));
	}
}
