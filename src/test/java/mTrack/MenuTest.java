/*
 * Exercises the options-menu actions: hiding items a screen cannot serve, sharing a database copy,
 * cleaning data, listing units and the sync report. Most tests log in shipment 74091 first, so its
 * three units are stored. They then click a menu item on InitShipmentActivity and follow the
 * screen or dialog that opens.
 */
package mTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends AppTestBase {

	@Test
	public void screensHideTheItemsTheyCannotServe() {
		// RoboMenu lets onCreateOptionsMenu run without an action bar, so item visibility can be
		// read back.
		Menu menu = new RoboMenu(app);
		open(InitActivity.class).onCreateOptionsMenu(menu);

		// Before any login, InitActivity hides see_units but keeps synchronize.
		assertFalse(menu.findItem(R.id.see_units).isVisible());
		assertTrue(menu.findItem(R.id.synchronize).isVisible());
	}

	@Test
	public void sendDatabaseSharesACopyOfTheDatabase() throws Exception {
		loggedIn(NUMBER, TOKEN);
		shadowOf(open(InitShipmentActivity.class)).clickMenuItem(R.id.send_database);

		// The share goes through a chooser that wraps an ACTION_SEND intent; its stream is a
		// content URI under the utils.fileprovider authority.
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("utils.fileprovider", stream.getAuthority());
		File received = new File(app.getCacheDir(), "received.db");
		// Reads the URI through the content resolver as a receiving app would, then opens the copy
		// as SQLite. Three shipment_unit rows prove that it holds the logged-in data.
		try (InputStream in = app.getContentResolver().openInputStream(stream); FileOutputStream out = new FileOutputStream(received)) {
			in.transferTo(out);
		}
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(received.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(3, copy.rawQuery("SELECT * FROM shipment_unit", null).getCount());
		copy.close();
	}

	@Test
	public void cleanDataEmptiesTheTablesOnlyWhenNothingWaitsForUpload() {
		loggedIn(NUMBER, TOKEN);
		// A dirty moment counts as data still waiting for upload, which must block clean_data.
		ContentValues moment = new ContentValues();
		moment.put("shipment_sgt_id", 501);
		moment.put("type", 20);
		moment.put("dirty", 1);
		db.createMoment(moment);
		InitShipmentActivity summary = open(InitShipmentActivity.class);
		shadowOf(summary).clickMenuItem(R.id.clean_data);
		assertEquals("Some data still waits to be sent. Synchronize before cleaning.", dialogMessage());
		// Confirming the warning cleans nothing, so the shipment row stays.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, count("shipment", null));

		// Once every moment is clean, the next confirmation empties all four tables and returns to
		// the login screen.
		db.getWritableDatabase().execSQL("UPDATE moment SET dirty=0");
		shadowOf(summary).clickMenuItem(R.id.clean_data);
		answer(DialogInterface.BUTTON_POSITIVE);
		for (String table : Arrays.asList("shipment", "shipment_unit", "moment", "incidence_type")) {
			assertEquals(table, 0, count(table, null));
		}
		assertEquals(InitActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void unitsListShowsEachUnitOfTheShipment() throws Exception {
		loggedIn(NUMBER, TOKEN);
		// Sets unit 1's flags, including delivered, so its row reads Delivered while unit 3 stays
		// Pending.
		db.updateShipmentUnit(1, 1, 1, 1, null, null, null);
		shadowOf(open(InitShipmentActivity.class)).clickMenuItem(R.id.see_units);
		// see_units opens a shipment list first; clicking row 0 opens the units of that shipment.
		shadowOf((ListView) follow().findViewById(R.id.listview)).performItemClick(0);
		ListUnitActivity units = (ListUnitActivity) follow();
		ListView list = units.findViewById(R.id.listview);

		assertEquals("74091", texts(units.findViewById(R.id.tvShipmentData)).get(0));
		assertEquals(3, list.getAdapter().getCount());
		// Each unit row shows the VIN, make and model with the colour in brackets, the
		// destination, then the state.
		assertEquals(Arrays.asList("VF1RAAAA111111111", "Renault - Clio (Red)", "North Motors", "Delivered"),
				texts(list.getAdapter().getView(0, null, list)));
		assertEquals(Arrays.asList("WVWZZZ1K333333333", "Volkswagen - Golf (White)", "South Cars", "Pending"),
				texts(list.getAdapter().getView(2, null, list)));
	}

	@Test
	public void syncReportCountsEachKindOfPhotoInItsOwnTable() throws Exception {
		loggedIn(NUMBER, TOKEN);
		// Two inspection photos and one incidence photo sit in different tables. The report must
		// give 2/2 and 1/1, not a combined figure.
		db.createInspectionPicture(1, 43, "file:///a.jpg", 9001);
		db.createInspectionPicture(1, 43, "file:///b.jpg", 9001);
		db.createIncidencePicture(1L, "file:///c.jpg", 1);
		shadowOf(open(InitShipmentActivity.class)).clickMenuItem(R.id.synchronize);
		SyncReportActivity report = (SyncReportActivity) follow();

		assertEquals("2/2", texts(report.findViewById(R.id.txtPhotoInspection)).get(0));
		assertEquals("1/1", texts(report.findViewById(R.id.txtPhotoIncidence)).get(0));
	}

	@Test
	public void syncReportRecountsOnceForEachFinishedSyncItAskedFor() {
		loggedIn(NUMBER, TOKEN);
		SyncReportActivity report = open(SyncReportActivity.class);
		// The first sync request is still outstanding when the screen pauses and resumes.
		report.findViewById(R.id.btnSync).performClick();
		// The driver leaves the screen and comes back before the sync has finished, then asks again.
		screen.pause().resume();
		settle();
		report.findViewById(R.id.btnSync).performClick();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("mTrackServiceFinished"));
		settle();
		// Dialogs shown after the single requested sync finishes form the baseline.
		int counts = ShadowDialog.getShownDialogs().size();

		// This finish broadcast was not asked for, so it must show no further dialog; a receiver
		// registered again on resume would add one.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("mTrackServiceFinished"));
		settle();
		assertEquals(counts, ShadowDialog.getShownDialogs().size());
	}
}
