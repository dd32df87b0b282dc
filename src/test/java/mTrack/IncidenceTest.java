/*
 * Checks the incidence screen for unit 9001 of shipment 74091. The tests choose a type with a
 * touch, which also opens the camera, then return photos through takePhoto or a direct result.
 * After that they count the rows in incidence and incidence_photo and check the gallery and the
 * form. They also check the type buttons taken from the server, the checks made before saving, and
 * recreation while the camera is open.
 */
package mTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class IncidenceTest extends AppTestBase {

	private IncidenceActivity openIncidence() {
		loggedIn(NUMBER, TOKEN);
		// These extras are the values the incidence row assertions expect: unit 9001, operation 43
		// and inspection 1.
		return open(IncidenceActivity.class, new Intent().putExtra("shipmentUnitSGTId", 9001).putExtra("operation", 43).putExtra("inspectionId", 1));
	}

	private static void choose(IncidenceActivity incidence, String type) {
		// Dispatches a touch-down rather than a click, because the type buttons react to touch;
		// the camera request that follows is what the tests read next.
		buttons(incidence.findViewById(android.R.id.content), type).get(0)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void typesFromTheServerAreButtonsInItsOrder() {
		IncidenceActivity incidence = openIncidence();

		// The three types are split across two columns: the first two go on the left and the third
		// on the right.
		assertEquals(Arrays.asList("BROKEN GLASS", "DENT"), texts(incidence.findViewById(R.id.llLeft)));
		assertEquals(Arrays.asList("SCRATCH"), texts(incidence.findViewById(R.id.llRight)));
	}

	@Test
	public void savingNeedsATypeAndAPhoto() {
		IncidenceActivity incidence = openIncidence();
		incidence.findViewById(R.id.btnSave).performClick();
		assertEquals("Select the type of the incidence.", dialogMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);

		choose(incidence, "DENT");
		// Cancelling the camera leaves no photo, so the save below is refused and no incidence row
		// exists.
		shadowOf(incidence).receiveResult(shadowOf(incidence).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		incidence.findViewById(R.id.btnSave).performClick();
		assertEquals("Take at least one photo of the incidence.", dialogMessage());
		assertEquals(0, count("incidence", null));
	}

	@Test
	public void incidenceIsStoredWithItsPhotosAndTheFormCleared() throws Exception {
		IncidenceActivity incidence = openIncidence();
		choose(incidence, "DENT");
		Uri camera = takePhoto();

		// The camera is given a content URI, while the stored row names a non-empty file through a
		// file: URI.
		assertEquals("content", camera.getScheme());
		Cursor photo = db.getListIncidencePicture(null, null);
		Uri stored = Uri.parse(photo.getString(photo.getColumnIndexOrThrow("photo")));
		photo.close();
		assertEquals("file", stored.getScheme());
		assertTrue(new File(stored.getPath()).length() > 0);
		assertEquals(1, ((ViewGroup) incidence.findViewById(R.id.image_gallery)).getChildCount());

		incidence.findViewById(R.id.btnPhoto).performClick();
		takePhoto();
		incidence.findViewById(R.id.btnSaveAndAddNew).performClick();
		settle();

		// Save and add new stores one incidence with both photos, then clears the form and keeps
		// the screen open for the next one.
		assertEquals(1, count("incidence", "shipment_unit_sgt_id=9001 AND type_incidence=1 AND operation=43 AND inspection_id=1 AND remarks='DENT' AND dirty=1"));
		assertEquals(2, count("incidence_photo", "dirty=1"));
		assertEquals("", ((EditText) incidence.findViewById(R.id.remarks)).getText().toString());
		assertEquals(0, ((ViewGroup) incidence.findViewById(R.id.image_gallery)).getChildCount());
		assertTrue(!incidence.isFinishing());
	}

	@Test
	public void photoReturningToARecreatedScreenIsStored() {
		IncidenceActivity incidence = openIncidence();
		choose(incidence, "DENT");

		// The screen is recreated while the camera app is open.
		incidence = (IncidenceActivity) screen.recreate().get();
		// The result is delivered to the new instance, which can store the photo only from the
		// state saved before recreation.
		incidence.onActivityResult(1888, Activity.RESULT_OK, null);
		settle();

		assertEquals(1, count("incidence", "type_incidence=1"));
		assertEquals(1, count("incidence_photo", "photo LIKE 'file:%.jpg'"));
	}

	@Test
	public void photosTakenBeforeChoosingATypeKeepTheirOwnFiles() throws Exception {
		IncidenceActivity incidence = openIncidence();
		incidence.findViewById(R.id.btnPhoto).performClick();
		takePhoto();
		// More than a second passes between the two photos; the query below checks that the two
		// rows name different files.
		Thread.sleep(1100);
		incidence.findViewById(R.id.btnPhoto).performClick();
		takePhoto();

		Cursor photos = db.getReadableDatabase().rawQuery("SELECT DISTINCT photo FROM incidence_photo", null);
		assertEquals(2, photos.getCount());
		photos.close();
	}
}
