/*
 * Covers receiving units of shipment 74091. The summary's Reception button leads through a
 * shipment list to ReceptionActivity, where each unit has a card with its action buttons.
 * openReception walks that path; the tests then press card buttons, confirm the dialog and check
 * the rows written to shipment_unit, moment, inspection and inspection_picture.
 */
package mTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;

public class ReceptionTest extends AppTestBase {

	private ReceptionActivity openReception() throws Exception {
		// Needs a logged-in shipment; row 0 of the list is shipment 74091.
		open(InitShipmentActivity.class).findViewById(R.id.btnReception).performClick();
		ListShipmentActivity list = (ListShipmentActivity) follow();
		shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(0);
		return (ReceptionActivity) follow();
	}

	@Test
	public void receivingAUnitRecordsItsMomentAndInspection() throws Exception {
		loggedIn(NUMBER, TOKEN);
		// gpsFix sets the position that the reception moment must store.
		gpsFix(40.4168, -3.7038);
		ReceptionActivity reception = openReception();
		View card = card(reception, "VF1RAAAA111111111");
		buttons(card, "Reception").get(0).performClick();
		// Nothing is recorded until the confirmation dialog's positive button is pressed.
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, count("shipment_unit", "sgt_id=9001 AND reception=1 AND dirty=1"));
		// The moment carries type 50, the unit's destination 31, the fix and the app version, and
		// is marked dirty for upload.
		assertEquals(1, count("moment", "shipment_sgt_id=501 AND type=50 AND destination_id=31 AND latitude=40.4168 AND longitude=-3.7038 AND mtrack_version='1.0' AND dirty=1"));
		assertEquals(1, count("inspection", "shipment_unit_sgt_id=9001 AND operation=43 AND vin='VF1RAAAA111111111' AND dirty=1"));
		// After reception, the card swaps its Reception button for Photo inspection and Incidence.
		assertEquals(1, buttons(card, "Photo inspection").size());
		assertEquals(1, buttons(card, "Incidence").size());
		assertEquals(0, buttons(card, "Reception").size());
	}

	@Test
	public void inspectionPhotoIsStoredForTheReceivedUnit() throws Exception {
		loggedIn(NUMBER, TOKEN);
		ReceptionActivity reception = openReception();
		buttons(card(reception, "VF1RAAAA111111111"), "Reception").get(0).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		buttons(card(reception, "VF1RAAAA111111111"), "Photo inspection").get(0).performClick();
		// The camera receives a content URI to write to, while the stored row keeps a file: URI.
		// The check for a non-empty file shows the photo really landed.
		Uri camera = takePhoto();

		assertEquals("content", camera.getScheme());
		assertEquals(1, count("inspection_picture", "shipment_unit_sgt_id=9001 AND operation=43 AND dirty=1 AND photo LIKE 'file:%'"));
		assertTrue(new File(Uri.parse(storedPhoto()).getPath()).length() > 0);
	}

	@Test
	public void shipmentWithNothingToReceiveShowsItsNotice() throws Exception {
		loggedIn(NUMBER, TOKEN);
		for (int unit = 1; unit <= 3; unit++) {
			// Marks all three units received, so the shipment has nothing left to receive.
			db.updateShipmentUnit(unit, 1, null, 1, null, null, null);
		}
		open(InitShipmentActivity.class).findViewById(R.id.btnReception).performClick();
		ListShipmentActivity list = (ListShipmentActivity) follow();
		shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(0);

		assertEquals("This shipment has no units left to receive.", dialogMessage());
	}

	private String storedPhoto() {
		// Returns the photo URI stored for unit 9001 and operation 43, and closes the cursor.
		android.database.Cursor cursor = db.getListInspectionPicture(null, 9001, 43);
		String photo = cursor.getString(cursor.getColumnIndexOrThrow("photo"));
		cursor.close();
		return photo;
	}
}
