/*
 * Collects a voyage number and a shipment token, checks that both are filled, and authenticates
 * them on a background task before moving to the next screen. The screen runs in one of two modes,
 * first shipment or add shipment, taken from the "add_shipment" intent extra and kept across
 * recreation. A VIEW intent whose data carries "voyage" and "token" query parameters fills the
 * fields and presses the button, so the scanned values take the same path as typed ones.
 * AuthenticateTask reads the fields on the UI thread, calls the server in the background, and
 * treats an empty result string as success. On success it opens InitShipmentActivity in add mode
 * or CheckLocationActivity otherwise. In first-shipment mode, onResume instead forwards to
 * ShipmentActivity when an opened, unclosed active shipment is already stored.
 */
package mTrack;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import network.JSONUtils;

import utils.CustomActivity;
import utils.Utils;

public class InitActivity extends CustomActivity {
	private final String TAG = this.getClass().getSimpleName();

	private EditText mEditVoyageNumber = null;
	private EditText mEditShipmentToken = null;
	/**
	 * Set in onDestroy and checked in every onPostExecute below, so a task that finishes after the
	 * screen is gone neither dismisses its dialog nor starts another activity.
	 */
	private Boolean mActivityDestroyed = false;
	private Integer exitApp = 0;
	private boolean mAddShipment = false; //whether the aim of this activity is to authenticate for an initial shipment or if the aim is to add a new shipment
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extra is read on a fresh start. After recreation the mode comes from the state saved
		// in onSaveInstanceState, so an add-shipment screen stays one.
		if(savedInstanceState == null) {
			mAddShipment = getIntent().getBooleanExtra("add_shipment", false);
		}
		else {
			mAddShipment = savedInstanceState.getBoolean("add_shipment");
		}
		
		setContentView(R.layout.activity_init);

		// Get data
		Button btnNext = (Button) findViewById(R.id.btnOk);
		mEditVoyageNumber = (EditText) findViewById(R.id.textPhoneNumber);
		mEditShipmentToken = (EditText) findViewById(R.id.textShipmentToken);

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
        		// Validation runs before any network work; when it fails only the error sound
        		// plays, and checkForm has already marked the empty fields.
        		if(checkForm()){
        			(new AuthenticateTask()).execute();
        		}
        		else{
        			Utils.playKOSound(InitActivity.this, 1, true);
        		}					
			}
		});
		
		/*Fill by default*/
		if(Utils.getHandsetId(this).equals("99e883113de1ce25")) {
			if(mAddShipment) {
				mEditVoyageNumber.setText("75604");
				mEditShipmentToken.setText("108251");
			}
			else {
				mEditVoyageNumber.setText("74091");
				mEditShipmentToken.setText("102327");
			}
		}
		
		//QR scan		
        /*****************************QR*****************************/
        Intent intent = getIntent();
        // A VIEW intent supplies both values as query parameters of its data URI, for example
        // voyage=75604&token=108251. A missing parameter leaves its field empty, so the click
        // below fails checkForm and plays the error sound.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            String voyage = data.getQueryParameter("voyage");
            String token = data.getQueryParameter("token");
            
            mEditVoyageNumber.setText(voyage);
    		mEditShipmentToken.setText(token);
            
    		// performClick runs the listener above, so scanned values are validated and
    		// authenticated exactly like a manual tap.
    		btnNext.performClick();
        }
		/*****************************QR*****************************/
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Only in first-shipment mode, leave for the shipment screen when an active shipment is
		// open and not closed. The first matching row starts it once.
		if(!mAddShipment) {
			Cursor activeShipment = mDB.getActiveShipment();
			if (activeShipment != null) {
				activeShipment.moveToFirst();
				while (!activeShipment.isAfterLast()) {
					// getColumnIndexOrThrow throws when the cursor lacks the column, so the query
					// must return opened, closed and active.
					Integer opened = activeShipment.getInt(activeShipment.getColumnIndexOrThrow("opened"));
					Integer closed = activeShipment.getInt(activeShipment.getColumnIndexOrThrow("closed"));
					Integer active = activeShipment.getInt(activeShipment.getColumnIndexOrThrow("active"));

					if (active.equals(1)) {
						if(opened.equals(1) && closed.equals(0)) {
							Intent intent = new Intent(this, ShipmentActivity.class);
							startActivity(intent);
							// The break skips the remaining rows, but the cursor is still closed
							// after the loop.
							break;
						}
					}
		
					activeShipment.moveToNext();
				}
				activeShipment.close();
			}
		}

		// Shows the handset id each time the screen resumes.
		Toast.makeText(this, Utils.getHandsetId(this), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written under the same key that onCreate reads back, so the mode survives rotation and
		// process recreation.
		outState.putBoolean("add_shipment", mAddShipment);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		mActivityDestroyed = true;
		super.onDestroy();
	}

	/******************************AuthenticationTask***********************************/
	private class AuthenticateTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd = null;

		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
		 * the UI thread sees the values the background step wrote.
		 */
		Integer internet_connection_type = -1;
		String resultAuthenticate = "";
		
		boolean internetConnection = true;
		String voyageNumber="";
		String shipmentToken="";

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "AuthenticateTask onPreExecute: ENTER");
			// The dialog appears before the fields are read, and onPostExecute dismisses it.
			pd = ProgressDialog.show(InitActivity.this, getString(R.string.app_name), getString(R.string.authenticating)+"...");
			
			// The fields are read here on the UI thread, not in doInBackground. Spaces, plus and
			// minus signs are stripped from the voyage number, so "+34 600-1" becomes "346001",
			// while the token is sent as typed.
			voyageNumber = mEditVoyageNumber.getText().toString().replace(" ", "").replace("+", "").replace("-", "");
			shipmentToken = mEditShipmentToken.getText().toString();
			Log.d(TAG, "AuthenticateTask onPreExecute: EXIT");
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Log.d(TAG, "AuthenticateTask doInBackground: ENTER.");

			/*****************GET CONTENT*****************/
			internet_connection_type = Utils.getInternetConnectionType(getApplicationContext());

			// -1 from getInternetConnectionType means there is no connection, and then no request
			// is made.
			if(internet_connection_type!=-1){
				internetConnection=true;
				
				// The first two characters of the token choose the server URL. A one-character
				// token matches no prefix and gets the fallback address.
				String url = ((mTrackApplication) getApplication()).getUrl(Utils.mySubstring(shipmentToken, 2));
				
				JSONUtils jsonUtils = new JSONUtils(mDB, url);
				// An empty string means success; any other string is an error text that
				// onPostExecute shows in a toast.
				resultAuthenticate = jsonUtils.authenticate(voyageNumber, shipmentToken, mAddShipment);
				
				//if authentication was successful the list of incidences is downloaded
				if(resultAuthenticate.equals("")) {
					// Incidence types are fetched only after a successful authentication, before
					// the next screen opens.
					jsonUtils.downloadListIncidenceType();
				}
			}
			else {
				internetConnection=false;
			}

			Log.d(TAG, "AuthenticateTask doInBackground: EXIT.");
			
			/*****************END GET CONTENT*****************/
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			Log.d(TAG, "AuthenticateTask onPostExecute: ENTER");
			// The dialog is dismissed only when it exists, is still showing and the activity is
			// alive.
			if (pd != null) {
				if (pd.isShowing()) {
					if (!mActivityDestroyed) {
						pd.dismiss();
					}
				}
			}
			
			// The cases are checked in order: no connection first, then an error text from the
			// server, then success.
			if (!mActivityDestroyed) {
				if(!internetConnection) {
					Utils.playKOSound(InitActivity.this, 1, true);
					Toast.makeText(InitActivity.this, getString(R.string.authentication_no_internet), Toast.LENGTH_LONG).show();
				}
				else {
					if(!resultAuthenticate.equals("")) {
						Utils.playKOSound(InitActivity.this, 1, true);
						Toast.makeText(InitActivity.this, resultAuthenticate, Toast.LENGTH_LONG).show();
					}
					else {
						Utils.playOKSound(InitActivity.this, 1);
						
						// Both branches go to InitShipmentActivity. The last-shipment cursor is
						// only closed.
						if(mAddShipment) {
							Cursor sgt = mDB.getLastShipment();
							if(sgt != null) {
								sgt.close();
								
								Intent intent = new Intent(InitActivity.this, InitShipmentActivity.class);
								startActivity(intent);
							}
							else {
								Intent intent = new Intent(InitActivity.this, InitShipmentActivity.class);
								startActivity(intent);
							}
						}
						else {
							// The first-shipment mode goes to CheckLocationActivity, not to
							// InitShipmentActivity.
							Intent intent = new Intent(InitActivity.this, CheckLocationActivity.class);
							startActivity(intent);
						}
					}
				}
			}
			Log.d(TAG, "AuthenticateTask onPostExecute: EXIT");
		}
	}
	/****************************END - AuthenticationTask**********************************/

	/******************************UpdateTask***********************************/
	private class UpdateTask extends AsyncTask<String, String, Void> {
		/**
		 * Takes the voyage number and token as its first two arguments instead of reading the
		 * fields. Unlike AuthenticateTask it downloads no incidence types and opens
		 * InitShipmentActivity whatever the connection state or authentication result.
		 */
		ProgressDialog pd = null;

		Integer internet_connection_type = -1;
		String resultAuthenticate = "";
		
		boolean internetConnection = true;
		String voyageNumber="";
		String shipmentToken="";

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "UpdateTask onPreExecute: ENTER");
			pd = ProgressDialog.show(InitActivity.this, getString(R.string.app_name), getString(R.string.authenticating)+"...");
			Log.d(TAG, "UpdateTask onPreExecute: EXIT");
		}

		@Override
		protected Void doInBackground(String... params) {
			Log.d(TAG, "UpdateTask doInBackground: ENTER.");

			/*****************GET CONTENT*****************/
			voyageNumber = params[0];
			// At least two arguments are required; with fewer, the array access throws.
			shipmentToken = params[1];
			internet_connection_type = Utils.getInternetConnectionType(getApplicationContext());

			if(internet_connection_type!=-1){
				internetConnection=true;
				
				String url = ((mTrackApplication) getApplication()).getUrl(Utils.mySubstring(shipmentToken, 2));
				
				JSONUtils jsonUtils = new JSONUtils(mDB, url);
				resultAuthenticate = jsonUtils.authenticate(voyageNumber, shipmentToken, mAddShipment);
			}
			else{
				internetConnection=false;
			}

			Log.d(TAG, "UpdateTask doInBackground: EXIT.");
			
			/*****************END GET CONTENT*****************/
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			Log.d(TAG, "UpdateTask onPostExecute: ENTER");
			if (pd != null) {
				if (pd.isShowing()) {
					if (!mActivityDestroyed) {
						pd.dismiss();
					}
				}
			}
			
			// Runs regardless of internetConnection and resultAuthenticate, and without checking
			// mActivityDestroyed.
			Intent intent = new Intent(InitActivity.this, InitShipmentActivity.class);
			startActivity(intent);
			
			Log.d(TAG, "UpdateTask onPostExecute: EXIT");
		}
	}
	/****************************END - UpdateTask**********************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The units entry is hidden on this screen, while InitShipmentActivity keeps it.
		hideMenuItem(R.id.see_units);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// Each id is tested separately, and the superclass handler runs for every item, including
		// the ones handled here.
		if (id == R.id.send_database) {
			sendDatabase();
		}
		if (id == R.id.clean_data) {
			cleanApp();
		}
		if (id == R.id.synchronize) {
			Intent intent = new Intent(this, SyncReportActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both fields are always checked, so both errors can show at once; the result is false if
	 * either field is empty.
	 */
	private Boolean checkForm() {
		Boolean ret = true;

		mEditVoyageNumber.setError(null);
		if (mEditVoyageNumber.getText().length() == 0) {
			// The error text is built as HTML so it shows in bold red.
			mEditVoyageNumber.setError(Html.fromHtml("<font color='red'><b>" + getString(R.string.required_field) + "</b></font>"));
			ret = false;
		}
		
		if (mEditShipmentToken.getText().length() == 0) {
			mEditShipmentToken.setError(Html.fromHtml("<font color='red'><b>" + getString(R.string.required_field) + "</b></font>"));
			ret = false;
		}

		return ret;
	}
}
