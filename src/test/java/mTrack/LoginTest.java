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

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void launcherGoesOnToLoginWhenPermissionsAreGranted() {
		open(CheckPermissionsActivity.class);
		assertEquals(InitActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void launcherAsksAgainWhileAPermissionIsDenied() {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		CheckPermissionsActivity gate = open(CheckPermissionsActivity.class);
		assertEquals(1, shadowOf(gate).getLastRequestedPermission().requestCode);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());

		gate.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(View.VISIBLE, gate.findViewById(R.id.btnShowPermissions).getVisibility());
		assertNull(started());
	}

	@Test
	public void loginStoresShipmentUnitsAndIncidenceTypes() {
		login(NUMBER, TOKEN, false);

		assertEquals(CheckLocationActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(1, count("shipment", "number=74091 AND active=1 AND opened=0 AND refresh_location_period=60"));
		assertEquals(3, count("shipment_unit", "shipment_sgt_id=501 AND reception=0 AND delivered=0"));
		assertEquals(3, count("incidence_type", null));
	}

	@Test
	public void wrongTokenShowsTheServersError() {
		login(NUMBER, "109999", false);

		assertEquals("Wrong token for shipment 74091", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("shipment", null));
		assertNull(started());
	}

	@Test
	public void emptyFieldIsRequired() {
		InitActivity init = login("", TOKEN, false);

		assertEquals("required", ((EditText) init.findViewById(R.id.textPhoneNumber)).getError().toString());
		assertNull(started());
	}

	@Test
	public void secondShipmentCanBeAdded() {
		login(NUMBER, TOKEN, false);
		started();
		login(NUMBER_2, TOKEN_2, true);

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
