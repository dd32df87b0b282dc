package mTrack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import database.DatabaseHelper;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The device the app runs on: permissions granted, a handset id, GPS on, the app's sounds known
 * to the media player, and AsyncTasks on one background thread that settle() waits for. The
 * tracking server is the stand-in started by stubs/run.sh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String NUMBER = "74091", TOKEN = "102327";
	static final String NUMBER_2 = "75604", TOKEN_2 = "108251";
	/** Only the tests that run the tracking service upload to the server, with this shipment. */
	static final String NUMBER_3 = "76001", TOKEN_3 = "115577";

	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	private static final AtomicInteger SUBMITTED = new AtomicInteger();

	mTrackApplication app;
	DatabaseHelper db;
	/** The controller of the screen opened last. */
	ActivityController<? extends Activity> screen;

	@Before
	public void setUpDevice() throws ReflectiveOperationException {
		app = (mTrackApplication) RuntimeEnvironment.getApplication();
		db = app.getDatabaseHelper();
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			SUBMITTED.incrementAndGet();
			WORKER.execute(command);
		});
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		// Each test is a new start of the app, while the support library keeps its singletons:
		// FileProvider the storage folders of the first test, LocalBroadcastManager the receivers.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		for (int sound : new int[] { R.raw.beep, R.raw.buzzer }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		}
	}

	/** Runs the main looper and the background tasks until neither has work left. */
	static void settle() {
		int submitted;
		do {
			submitted = SUBMITTED.get();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				WORKER.submit(() -> { }).get();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} while (submitted != SUBMITTED.get() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup();
		this.screen = controller;
		settle();
		return controller.get();
	}

	<T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	/** The screen the app started last, or null. */
	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Opens the screen the app asked for last, as the system would. */
	Activity follow() throws ClassNotFoundException {
		Intent intent = started();
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Logs in from InitActivity as a user does; it returns the screen. */
	InitActivity login(String number, String token, boolean addShipment) {
		InitActivity init = open(InitActivity.class, new Intent().putExtra("add_shipment", addShipment));
		((EditText) init.findViewById(R.id.textPhoneNumber)).setText(number);
		((EditText) init.findViewById(R.id.textShipmentToken)).setText(token);
		init.findViewById(R.id.btnOk).performClick();
		settle();
		return init;
	}

	/** Logs in to a shipment and leaves the login screen behind. */
	void loggedIn(String number, String token) {
		login(number, token, false);
		started();
	}

	/** The card of a unit on the reception or delivery screen. */
	static View card(Activity screen, String vin) {
		ViewGroup units = screen.findViewById(R.id.llUnitsLayout);
		for (int i = 0; i < units.getChildCount(); i++) {
			if (texts(units.getChildAt(i)).contains(vin)) {
				return units.getChildAt(i);
			}
		}
		return null;
	}

	/** The message of the dialog shown last. */
	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
	static void answer(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		settle();
	}

	/**
	 * Acts as the camera app for the screen opened last: writes a JPEG where the app asked, then
	 * returns to the screen. It returns the address the camera was given.
	 */
	Uri takePhoto() throws IOException {
		Activity activity = screen.get();
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		OutputStream out = activity.getContentResolver().openOutputStream(output);
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", out);
		out.close();
		screen.pause();
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		screen.resume();
		settle();
		return output;
	}

	/** The buttons with a text inside a view, depth first. */
	static List<Button> buttons(View view, String text) {
		List<Button> buttons = new ArrayList<Button>();
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			buttons.add((Button) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				buttons.addAll(buttons(((ViewGroup) view).getChildAt(i), text));
			}
		}
		return buttons;
	}

	/** A fix from the GPS, delivered to the listeners that the app registered. */
	void gpsFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setSpeed(12.5f);
		shadowOf(app.getLocationManager()).simulateLocation(location);
		settle();
	}

	/** The texts shown inside a view, depth first. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Rows of a table matching a WHERE clause. */
	int count(String table, String where) {
		Cursor cursor = db.getReadableDatabase().query(table, null, where, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
