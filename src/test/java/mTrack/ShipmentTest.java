/*
 * Checks the shipment lifecycle after login: routing, starting once units are received,
 * breakdowns, arrivals, closing and leaving the app. Tests set state directly through db calls
 * such as openShipment, closeShipment and updateShipmentUnit. They then open a screen, press a
 * button, confirm with answer and check rows with count. Shipment 74091 has sgt id 501 and three
 * units; logging in NUMBER_2 as well brings the total to four units.
 */
package mTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShipmentTest extends AppTestBase {

	/**
	 * Marks units 1 to units as received, which is what makes the summary offer the start button.
	 */
	private void receiveAll(int units) {
		for (int unit = 1; unit <= units; unit++) {
			db.updateShipmentUnit(unit, 0, null, 1, null, null, null);
		}
	}

	/** With shipment 74091 started, presses a button of its screen; returns the list that opens. */
	private ListView listFromShipmentScreen(int button) throws Exception {
		loggedIn(NUMBER, TOKEN);
		// Opening 501 makes ShipmentActivity serve it instead of the summary.
		db.openShipment(501);
		open(ShipmentActivity.class).findViewById(button).performClick();
		return follow().findViewById(R.id.listview);
	}

	private String startedScreen() {
		return started().getComponent().getClassName();
	}

	@Test
	public void routingResumesAStartedShipment() {
		loggedIn(NUMBER, TOKEN);
		// Logged in but not started, so CheckLocationActivity forwards to the summary; after
		// openShipment it forwards to ShipmentActivity.
		open(CheckLocationActivity.class);
		assertEquals(InitShipmentActivity.class.getName(), startedScreen());

		db.openShipment(501);
		open(CheckLocationActivity.class);
		assertEquals(ShipmentActivity.class.getName(), startedScreen());
	}

	@Test
	public void summaryShowsTheActiveShipmentsAndOffersStartOnceAllIsReceived() {
		loggedIn(NUMBER, TOKEN);
		login(NUMBER_2, TOKEN_2, true);
		InitShipmentActivity summary = open(InitShipmentActivity.class);
		// The summary joins the fields of all active shipments with commas, and Reception shows
		// received over total units across both.
		assertEquals(Arrays.asList("74091, 75604", "Ana Ruiz, Luis Vidal", "1234-BCD, 5678-FGH",
				"North Motors, South Cars, East Autos", "Reception (0/4)", "Add shipment", "Exit"),
				texts(summary.findViewById(android.R.id.content)));

		// With all four units received, the start button shows and the count reads 4/4.
		receiveAll(4);
		summary = open(InitShipmentActivity.class);
		assertEquals(View.VISIBLE, summary.findViewById(R.id.btnInitShipment).getVisibility());
		assertTrue(texts(summary.findViewById(android.R.id.content)).contains("Reception (4/4)"));
	}

	@Test
	public void startingTheShipmentOpensItAndStartsTracking() {
		loggedIn(NUMBER, TOKEN);
		receiveAll(3);
		open(InitShipmentActivity.class).findViewById(R.id.btnInitShipment).performClick();
		// Confirming marks 501 opened, records a type 1 moment, starts mTrackService and posts a
		// notification counting delivered over total units.
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, count("shipment", "sgt_id=501 AND opened=1"));
		assertEquals(1, count("moment", "shipment_sgt_id=501 AND type=1 AND dirty=1"));
		assertEquals(mTrackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Shipment 74091", shadowOf(notifications.get(0)).getContentTitle());
		assertEquals("0/3 units delivered", shadowOf(notifications.get(0)).getContentText());
		assertEquals(ShipmentActivity.class.getName(), startedScreen());
	}

	@Test
	public void exitDisablesTheShipmentsAndClosesTheApp() {
		loggedIn(NUMBER, TOKEN);
		InitShipmentActivity summary = open(InitShipmentActivity.class);
		// Exit runs work that settle must finish before checking that shipments are inactive, the
		// service stopped and the summary finishing.
		summary.findViewById(R.id.btnExit).performClick();
		settle();

		assertEquals(0, count("shipment", "active=1"));
		assertEquals(mTrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(summary.isFinishing());
	}

	@Test
	public void breakdownIsRecordedForOpenShipmentsWithUndeliveredUnits() {
		loggedIn(NUMBER, TOKEN);
		login(NUMBER_2, TOKEN_2, true);
		// Shipment 501 stays open with undelivered units, while 502 is opened and then closed.
		db.openShipment(501);
		db.openShipment(502);
		db.closeShipment(502);
		open(ShipmentActivity.class).findViewById(R.id.btnBreakDown).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);

		// Exactly one type 20 moment overall proves the closed shipment 502 was skipped.
		assertEquals(1, count("moment", "type=20"));
		assertEquals(1, count("moment", "type=20 AND shipment_sgt_id=501 AND dirty=1"));
		assertEquals("Breakdown reported.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void arrivalIsRecordedOncePerDestination() throws Exception {
		ListView list = listFromShipmentScreen(R.id.btnAtDestination);
		// Row 0 is destination 31. Confirming marks its two units at_destination and records one
		// type 45 moment, leaving destination 32 untouched.
		shadowOf(list).performItemClick(0);
		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(2, count("shipment_unit", "destination_id=31 AND at_destination=1 AND dirty=1"));
		assertEquals(0, count("shipment_unit", "destination_id=32 AND at_destination=1"));
		assertEquals(1, count("moment", "type=45 AND shipment_sgt_id=501 AND destination_id=31"));
		List<String> row = texts(list.getAdapter().getView(0, null, list));
		assertEquals("North Motors", row.get(0));
		// The second line gives the arrival time and delivered count; the pattern after the slash
		// is loose.
		assertTrue(row.get(1), row.get(1).matches("At destination: \\d\\d:\\d\\d \\d\\d/\\S+\n0/2 units delivered"));

		// A second click on the same destination shows a refusal instead of recording again.
		shadowOf(list).performItemClick(0);
		assertEquals("The arrival at this destination is already recorded.", dialogMessage());
	}

	@Test
	public void closingIsRefusedUntilEveryUnitIsDeliveredWithAPhoto() throws Exception {
		ListView list = listFromShipmentScreen(R.id.btnCloseShipment);
		shadowOf(list).performItemClick(0);
		// The first refusal concerns missing inspection photos, so the photo check runs before the
		// delivery check.
		assertEquals("Every unit needs an inspection photo before the shipment can be closed.", dialogMessage());

		for (int unit = 9001; unit <= 9003; unit++) {
			// One photo per unit, 9001 to 9003, clears the photo check and exposes the delivery
			// check.
			db.createInspectionPicture(1, 1001, "file:///photo.jpg", unit);
		}
		shadowOf(list).performItemClick(0);
		assertEquals("Some units of this shipment are not delivered yet.", dialogMessage());

		for (int unit = 1; unit <= 3; unit++) {
			// With all three units delivered, the confirmed close writes a type 2 moment and sets
			// closed=1.
			db.updateShipmentUnit(unit, 0, 1, 1, null, null, null);
		}
		shadowOf(list).performItemClick(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, count("moment", "type=2 AND shipment_sgt_id=501 AND dirty=1"));
		assertEquals(1, count("shipment", "sgt_id=501 AND closed=1"));
		assertEquals(ShipmentActivity.class.getName(), startedScreen());

		// Back on the same list, the shipment shows as closed.
		screen.pause().resume();
		shadowOf(list).performItemClick(0);
		assertEquals("This shipment is already closed.", dialogMessage());

		// A list opened for operation 50 also refuses the closed shipment.
		list = open(ListShipmentActivity.class, new android.content.Intent().putExtra("operation", 50)).findViewById(R.id.listview);
		shadowOf(list).performItemClick(0);
		assertEquals("This shipment is already closed.", dialogMessage());
	}

	@Test
	public void closeAppAsksAboutPendingTTCodesThenClosesEveryScreen() {
		loggedIn(NUMBER, TOKEN);
		db.openShipment(501);
		ShipmentActivity shipment = open(ShipmentActivity.class);
		shipment.findViewById(R.id.btnCloseApp).performClick();
		// With shipment 501 open, closing the app warns about pending TT codes; confirming still
		// stops the service and finishes the screen.
		assertEquals("Some units still wait for their TT code to be validated.", dialogMessage());

		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(mTrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shipment.isFinishing());
	}
}
