/*
 * Application object created once per process, before any activity. onCreate opens the database
 * helper, starts crash reporting with the handset id and default charset attached, gets the
 * location service and a listener, and fills a table from two-digit keys to server base addresses.
 * Activities reach these through the getters, and ready turns true at the end of onCreate. The
 * listener keeps the latest fix, and the latitude and longitude getters poll it for up to five
 * seconds while it still reads 0.
 */
package mTrack;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import database.DatabaseHelper;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import utils.Utils;

/**
 * Crash reports carry the listed fields, are announced with a toast, and include the last 150
 * logcat lines in long format.
 */
@ReportsCrashes(
		formKey = "",
		customReportContent = { ReportField.CUSTOM_DATA, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.STACK_TRACE, ReportField.LOGCAT },
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text,
		mailTo = "crash-reports@mail.example",
		logcatArguments = { "-t", "150", "-v", "long", "com.fast_terminal.mtrack.mtrack:D"}
)
public class mTrackApplication extends Application {	

	private final String TAG = getClass().getSimpleName();
	private DatabaseHelper databaseHelper;
	public boolean ready = false;
	public boolean initialized = false;
	public LocationManager mLocationManager = null;
	public mTrackLocationListener mLocationListener;
	private String mHandsetId;
	private Map<String, String> mUrlMap = new HashMap<String, String>();
	
	@Override
	public void onCreate() {

		super.onCreate();
		
		// GetDatabaseHelper
		databaseHelper = new DatabaseHelper(this);
		
		// Init Crash Report
		ACRA.init(this);
	    // Every report is tagged with the handset id and the default charset.
	    ACRA.getErrorReporter().putCustomData("DEVICE_KEY", Utils.getHandsetId(this));
	    ACRA.getErrorReporter().putCustomData("CHARSET", Charset.defaultCharset().toString());        

	    // Init GPS Manager
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// The listener receives fixes only once it is registered with mLocationManager for
		// updates.
		mLocationListener = new mTrackLocationListener();
		
		// Init URL Map
		mUrlMap.put("10", "https://alpha-stage.example");
		mUrlMap.put("11", "https://alpha.example");
		mUrlMap.put("12", "https://pre.beta.example");
		mUrlMap.put("13", "https://beta.example");
		mUrlMap.put("14", "https://delta.example");
		mUrlMap.put("15", "https://epsilon.example");
		mUrlMap.put("16", "https://zeta.example");
		mUrlMap.put("17", "https://pre.zeta.example");
		mUrlMap.put("18", "https://eta.example");
		mUrlMap.put("19", "https://theta.example");
		mUrlMap.put("20", "https://iota.example");

		// Set last, so it is true only after every step above has run.
		ready = true;
	}
	
	public String getUrl(String pDescription) {

		// Unknown keys, including null, fall back to a default base address instead of returning
		// null.
		if (mUrlMap.containsKey(pDescription)) {
			return mUrlMap.get(pDescription); 
		} else {
			return "https://pre.alpha.example";
		}
	}
	
	public DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	public Boolean getInitialized() {
		return initialized;
	}
	
	public void setInitialized(Boolean parameter) {
		initialized = parameter;
	}
	
	public String getHandsetId() {
		
		// Looked up on the first call and cached; later calls return the cached value.
		if (mHandsetId == null) {
			mHandsetId = Utils.getHandsetId(this);
		}		
		
		return mHandsetId;		
	}

	public double getLatitude() {

		int count = 0;
		double retval = 0.0;
		
		if (mLocationListener != null) {
			
			retval = mLocationListener.getLatitude();
			
			// Polls up to five more times, one second apart, while the reading is exactly 0.0, so
			// a call can block its thread for about five seconds and still return 0.0 when no fix
			// arrives.
			while ((retval == 0.00) && (count < 5)) {
				
				SystemClock.sleep(1000);
				retval = mLocationListener.getLatitude();
				count++;
			}
		}
		
		return retval;
	}

	public double getLongitude() {

		int count = 0;
		double retval = 0.0;
		
		if (mLocationListener != null) {
			
			retval = mLocationListener.getLongitude();

			// Same polling as getLatitude, checked against the longitude alone.
			while ((retval == 0.00) && (count < 5)) {

				SystemClock.sleep(1000);
				retval = mLocationListener.getLongitude();
				count++;
			}
		}
		
		return retval;
	}

	public float getSpeed() {

		float retval = 0.0F;
		
		if (mLocationListener != null) {
			
			// No waiting here: a speed of 0 is returned as it is.
			retval = mLocationListener.getSpeed();			
		}
		
		return retval;
	}
	
	public LocationManager getLocationManager() {
		return mLocationManager;
	}
	
	public LocationListener getLocationListener() {
		return mLocationListener;
	}

	public class mTrackLocationListener implements LocationListener {

		// Volatile: written on the main thread and read by the tasks' worker threads.
		public volatile double longitude;
		public volatile double latitude;
		public volatile float speed;

		@Override
		public void onLocationChanged(Location location) {

			// Each fix overwrites the previous one; only the latest values are kept.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			speed = location.getSpeed();
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public float getSpeed() {
			return speed;
		}

		/**
		 * Provider and status changes are ignored, and the last values stay in place.
		 */
		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
}
