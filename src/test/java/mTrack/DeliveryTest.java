/*
 * Drives delivery as a driver does: it logs in to shipment 74091, opens the screens, presses
 * buttons, answers dialogs and returns photos from a simulated camera. Each test then counts the
 * rows the app wrote and reads the cards, notification texts and dialogs. startedShipment sets up
 * every test from the same start, with three units over destinations 31 and 32, so the tests
 * differ only in which units are already delivered and which screen they open.
 */
package mTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

public class DeliveryTest extends AppTestBase {

	/**
	 * VINs of unit 1, at destination 31, and unit 3, at destination 32; the cards are found by
	 * these texts.
	 */
	static final String CLIO = "VF1RAAAA111111111", GOLF = "WVWZZZ1K333333333";

	/** Shipment 74091 received and started; units 1 and 2 go to destination 31, unit 3 to 32. */
	private void startedShipment() {
		loggedIn(NUMBER, TOKEN);
		for (int unit = 1; unit <= 3; unit++) {
			db.updateShipmentUnit(unit, 0, null, 1, null, null, null);
		}
		// 501 is the shipment sgt_id that the moment assertions below expect.
		db.openShipment(501);
	}

	private DeliverActivity openDelivery(long destination) {
		return open(DeliverActivity.class, new Intent().putExtra("destinationId", destination));
	}

	private void deliver(DeliverActivity screen, String vin) {
		// Clicks the first Deliver button on the unit's card and confirms the dialog that follows.
		buttons(card(screen, vin), "Deliver").get(0).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void deliveringAUnitRecordsItsMomentAndInspection() throws Exception {
		startedShipment();
		// The path runs from the Deliver button and a confirmation, through the destination list,
		// to the arrival prompt, whose confirmation opens DeliverActivity.
		open(ShipmentActivity.class).findViewById(R.id.btnDeliver).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		ListView list = follow().findViewById(R.id.listview);
		shadowOf(list).performItemClick(0);
		assertEquals("The arrival at this destination must be recorded before delivering. Record it now?", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		DeliverActivity delivery = (DeliverActivity) follow();
		deliver(delivery, CLIO);

		// The confirmed arrival leaves one moment at destination 31, and the delivery leaves one
		// dirty moment with the shipment and destination, one delivered unit and one inspection.
		assertEquals(1, count("moment", "type=45 AND destination_id=31"));
		assertEquals(1, count("shipment_unit", "sgt_id=9001 AND delivered=1 AND dirty=1"));
		assertEquals(1, count("moment", "type=3 AND shipment_sgt_id=501 AND destination_id=31 AND dirty=1"));
		assertEquals(1, count("inspection", "shipment_unit_sgt_id=9001 AND operation=1001 AND dirty=1"));
		// Units 2 and 3 are still undelivered, so no type 2 moment exists yet.
		assertEquals(0, count("moment", "type=2"));
		// Once the unit is delivered, its card offers a photo button with a count of 0 and an
		// incidence button.
		assertEquals(1, buttons(card(delivery, CLIO), "Photo inspection (0)").size());
		assertEquals(1, buttons(card(delivery, CLIO), "Incidence").size());
	}

	@Test
	public void deliveringTheLastUnitFinishesTheShipment() {
		startedShipment();
		// Units 1 and 2 are updated directly, leaving GOLF at destination 32 as the only unit this
		// test delivers through the screen.
		db.updateShipmentUnit(1, 1, 1, null, null, null, null);
		db.updateShipmentUnit(2, 1, 1, null, null, null, null);
		deliver(openDelivery(32), GOLF);

		assertEquals(1, count("moment", "type=2 AND shipment_sgt_id=501 AND dirty=1"));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// This follows showNotification's sums over the one active shipment: 3 delivered plus 0
		// undelivered gives a total of 3.
		assertEquals("3/3 units delivered", shadowOf(notification).getContentText());
	}

	@Test
	public void deliveryPhotoIsCountedAndLetsTheDriverGoBack() throws Exception {
		startedShipment();
		DeliverActivity delivery = openDelivery(31);
		deliver(delivery, CLIO);
		delivery.findViewById(R.id.btnBack).performClick();
		// Back warns while a delivered unit lacks a photo.
		assertEquals("Some units have no inspection photo yet.", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);

		buttons(card(delivery, CLIO), "Photo inspection (0)").get(0).performClick();
		takePhoto();
		// The camera wrote through a content URI, but the stored row keeps a file: URI; the card's
		// label and button count then show 1.
		assertEquals(1, count("inspection_picture", "shipment_unit_sgt_id=9001 AND operation=1001 AND dirty=1 AND photo LIKE 'file:%'"));
		assertTrue(texts(card(delivery, CLIO)).contains("Inspection photos: 1"));
		assertEquals(1, buttons(card(delivery, CLIO), "Photo inspection (1)").size());

		delivery.findViewById(R.id.btnBack).performClick();
		// With the photo stored, back leads to ShipmentActivity.
		assertEquals(ShipmentActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void deliveryPhotoIsKeptWhenTheScreenIsRecreatedMeanwhile() {
		startedShipment();
		DeliverActivity delivery = openDelivery(31);
		deliver(delivery, CLIO);
		buttons(card(delivery, CLIO), "Photo inspection (0)").get(0).performClick();
		// The request code is read from the camera request rather than written out in the test.
		int camera = shadowOf(delivery).getNextStartedActivityForResult().requestCode;

		// The recreated instance has only its saved state, so the row below exists only if the
		// pending photo fields were restored.
		delivery = (DeliverActivity) screen.recreate().get();
		shadowOf(delivery).callOnActivityResult(camera, Activity.RESULT_OK, null);
		assertEquals(1, count("inspection_picture", "shipment_unit_sgt_id=9001 AND operation=1001 AND photo LIKE 'file:%'"));
	}

	@Test
	public void ttCodeValidatesEveryUnitCarryingIt() throws Exception {
		startedShipment();
		db.updateShipmentUnit(1, 1, 1, null, null, null, null);
		db.updateShipmentUnit(2, 1, 1, null, null, null, null);
		DeliverActivity delivery = openDelivery(31);
		assertEquals(View.VISIBLE, delivery.findViewById(R.id.btnTTCode).getVisibility());
		delivery.findViewById(R.id.btnTTCode).performClick();
		ValidateTTCodeActivity validate = (ValidateTTCodeActivity) follow();
		EditText code = validate.findViewById(R.id.textTTCode);

		validate.findViewById(R.id.btnOk).performClick();
		// An empty code only sets the field error.
		assertEquals("required", code.getError().toString());

		code.setText("P4X9L");
		validate.findViewById(R.id.btnOk).performClick();
		settle();
		// A code that matches no unit of destination 31 is answered with a dialog.
		assertEquals("The TT code does not match any unit of this destination.", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);

		code.setText("K7Q2M");
		validate.findViewById(R.id.btnOk).performClick();
		settle();
		assertEquals("TT code validated.", dialogMessage());
		// The matching code validates both units at destination 31 and leaves unit 3 at
		// destination 32 untouched.
		assertEquals(2, count("shipment_unit", "destination_id=31 AND is_tt_code_validated=1 AND dirty=1"));
		assertEquals(0, count("shipment_unit", "destination_id=32 AND is_tt_code_validated=1"));
	}
}
