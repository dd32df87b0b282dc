/*
 * Start-up step that waits for a location and then routes the user to the next screen. onCreate
 * starts GetValidLocationTask, which shows a progress dialog, sleeps one second off the main
 * thread and, back on the main thread, calls validateLocation. That method picks the next screen
 * from the active shipment read through mDB: ShipmentActivity when it is opened,
 * InitShipmentActivity when it is not or when there is none.
 */
package mTrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import database.DatabaseConstants;
import utils.CustomActivity;

public class CheckLocationActivity extends CustomActivity {

	private final String TAG = getClass().getSimpleName();
	
	// Location
	private double latitude = 0, longitude = 0;
	
	// ProgressDialog
	protected ProgressDialog pd = null;
	
	// flag
	private boolean mActivityDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // Simulation of Location
        new GetValidLocationTask().execute();
		
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
        
	@Override
	protected void onDestroy() {
		// Raised before super.onDestroy so the check in onPostExecute already sees it.
		mActivityDestroyed = true;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Hides two items from the menu built by the superclass; only send_database is handled
		// here, and every item still reaches the superclass handler.
		hideMenuItem(R.id.clean_data);
		hideMenuItem(R.id.see_units);
		return true;
	}
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle clicks on the Menu Buttons
        if (item.getItemId() == R.id.send_database) {
            sendDatabase();
        }
        return super.onOptionsItemSelected(item);
    }

	protected void validateLocation() {

		// Simulated location
		latitude = longitude = 1;

		// Check valid location
		if (latitude != 0 && longitude != 0) {

			Cursor shipmentCursor = mDB.getActiveShipment();
			// A null cursor is taken to mean there is no active shipment, which leads to
			// InitShipmentActivity.
			if (shipmentCursor != null) {
				Integer opened = shipmentCursor.getInt(shipmentCursor
						.getColumnIndexOrThrow(DatabaseConstants.SHIPMENT_OPENED));
				// opened is a boxed Integer, so equals(1) compares the value; a stored 1 opens
				// ShipmentActivity, while 0 opens InitShipmentActivity.
				if (opened.equals(1)) {
					startActivity(new Intent(this, ShipmentActivity.class));
				} else {
					startActivity(new Intent(this, InitShipmentActivity.class));
				}
				shipmentCursor.close();
			} else {
				// Next activity
				startActivity(new Intent(this, InitShipmentActivity.class));
			}

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.no_valid_current_location))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.try_again),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// Retry re-runs the whole task, which shows the progress
									// dialog again and then calls back into this method.
									new GetValidLocationTask().execute();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

    private class GetValidLocationTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "GetValidLocationTask onPreExecute: ENTER");

			pd = ProgressDialog.show(CheckLocationActivity.this,
					getString(R.string.app_name),
					getString(R.string.initializating_location));

			Log.d(TAG, "GetValidLocationTask onPreExecute: EXIT");

		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "GetValidLocationTask doInBackground: ENTER.");

			// Trying to reach the location, fake routine of 1 seconds
			SystemClock.sleep(1000);

			Log.d(TAG, "GetValidLocationTask doInBackground: EXIT.");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "GetValidLocationTask onPostExecute: ENTER");
			// validateLocation runs only while the dialog is still shown and the activity is
			// alive, so a dismissed dialog or destroyed activity ends the flow without navigating.
			if (pd != null && pd.isShowing() && !mActivityDestroyed) {
				pd.dismiss();
				validateLocation();
			}
			Log.d(TAG, "GetValidLocationTask onPostExecute: EXIT");
		}
	}
}
