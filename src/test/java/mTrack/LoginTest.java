/*
 * Drives login end to end through Robolectric: the permission gate, the login form, add-shipment
 * mode, a deep link and server failures. Each test checks which screen opens next and what reaches
 * the database. The tests use the shared helpers: open builds a screen, login fills and submits
 * the form, started yields the next launched intent or null, and count counts rows matching a SQL
 * condition. For NUMBER and TOKEN the server answers shipment 74091 with sgt id 501, three units
 * and three incidence types.
 */
package mTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import network.JSONUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void launcherGoesOnToLoginWhenPermissionsAreGranted() {
		// With every permission granted, the gate forwards straight to InitActivity.
		open(CheckPermissionsActivity.class);
		assertEquals(InitActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void launcherAsksAgainWhileAPermissionIsDenied() {
		// Denying only CAMERA is enough to make the gate ask, with request code 1; Robolectric
		// records the request as a started intent with the platform's REQUEST_PERMISSIONS action.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		CheckPermissionsActivity gate = open(CheckPermissionsActivity.class);
		assertEquals(1, shadowOf(gate).getLastRequestedPermission().requestCode);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());

		// Answering with a denial keeps the user on the gate, which reveals btnShowPermissions and
		// opens no other screen.
		gate.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(View.VISIBLE, gate.findViewById(R.id.btnShowPermissions).getVisibility());
		assertNull(started());
	}

	@Test
	public void loginStoresShipmentUnitsAndIncidenceTypes() {
		// false is the add-shipment flag, so a first login routes to CheckLocationActivity.
		login(NUMBER, TOKEN, false);

		assertEquals(CheckLocationActivity.class.getName(), started().getComponent().getClassName());
		// The stored shipment must be active and not yet opened, with the server's refresh period
		// of 60 copied in.
		assertEquals(1, count("shipment", "number=74091 AND active=1 AND opened=0 AND refresh_location_period=60"));
		assertEquals(3, count("shipment_unit", "shipment_sgt_id=501 AND reception=0 AND delivered=0"));
		assertEquals(3, count("incidence_type", null));
	}

	@Test
	public void wrongTokenShowsTheServersError() {
		// The server's rejection text is shown verbatim as a toast, and nothing is stored.
		login(NUMBER, "109999", false);

		assertEquals("Wrong token for shipment 74091", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("shipment", null));
		assertNull(started());

		// A one-character token goes to the fallback server.
		login(NUMBER, "1", false);
		// The fallback route reports the same server text and also opens nothing.
		assertEquals("Wrong token for shipment 74091", ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void noAnswerFromTheServerIsAnError() {
		// Port 1 on localhost gives no answer, so authenticate returns its error string rather
		// than throwing, and stores no shipment.
		String result = new JSONUtils(db, "https://localhost:1").authenticate(NUMBER, TOKEN, false);

		assertEquals("Error al autenticar: Sin respuesta del servidor", result);
		assertEquals(0, count("shipment", null));
	}

	@Test
	public void shipmentWithoutADriverYetLogsIn() {
		// Shipment 77120 has no driver yet, so login must still succeed and store driver_name as
		// NULL.
		login("77120", "117733", false);

		assertEquals(CheckLocationActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(1, count("shipment", "number=77120 AND driver_name IS NULL AND truck_plate='3456-MNP'"));
		assertEquals(1, count("shipment_unit", "shipment_sgt_id=504"));
	}

	@Test
	public void emptyFieldIsRequired() {
		// With an empty voyage field, the form sets the "required" error and does not submit.
		InitActivity init = login("", TOKEN, false);

		assertEquals("required", ((EditText) init.findViewById(R.id.textPhoneNumber)).getError().toString());
		assertNull(started());
	}

	@Test
	public void secondShipmentCanBeAdded() {
		login(NUMBER, TOKEN, false);
		// Consumes the first login's CheckLocationActivity intent, so the next started() reflects
		// only the second login.
		started();
		login(NUMBER_2, TOKEN_2, true);

		assertEquals(InitShipmentActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(2, count("shipment", "active=1"));
	}

	@Test
	public void addShipmentScreenStaysSoWhenRecreated() {
		loggedIn(NUMBER, TOKEN);
		open(InitActivity.class, new Intent().putExtra("add_shipment", true));
		// Recreating the screen, as on rotation, must keep the add_shipment mode; otherwise the
		// second login would route like a first one.
		InitActivity init = (InitActivity) screen.recreate().get();
		((EditText) init.findViewById(R.id.textPhoneNumber)).setText(NUMBER_2);
		((EditText) init.findViewById(R.id.textShipmentToken)).setText(TOKEN_2);
		init.findViewById(R.id.btnOk).performClick();
		settle();

		assertEquals(InitShipmentActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(2, count("shipment", "active=1"));
	}

	@Test
	public void scannedCodeLogsIn() {
		open(InitActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mtrack://login?voyage=" + NUMBER + "&token=" + TOKEN)));

		assertEquals(CheckLocationActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(1, count("shipment", "number=74091 AND active=1"));
	}
}
