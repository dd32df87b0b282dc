/*
 * Shows a summary of every active shipment and lets the user start them, open reception, add
 * another shipment or exit. onCreate wires the buttons and starts GetValidLocationTask, which
 * polls the application for a non-zero position. Each onResume starts RefreshDataTask, which walks
 * the mActiveShipment cursor, gathers distinct drivers, plates and numbers, sums received and
 * unreceived units, and updates the labels. After confirmation, the init button runs
 * InitShipmentTask, which reloads that same cursor, opens each unopened shipment, records a start
 * moment, launches the service and moves to ShipmentActivity. Both tasks share mActiveShipment,
 * and InitShipmentTask closes and replaces it.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import utils.CustomActivity;
import utils.Utils;

public class InitShipmentActivity extends CustomActivity {
	private final String TAG = this.getClass().getSimpleName();

	private Button mBtnReception = null;
	private Button mBtnInitShipment = null;
	private TextView mTVShipment = null;
	private TextView mTVDriver = null;
	private TextView mTVDestination = null;
	private TextView mTVPlate = null;

	/**
	 * Set in onDestroy; the tasks check it before touching views, dialogs or starting activities.
	 */
	private Boolean mActivityDestroyed = false;

	/**
	 * Filled by GetValidLocationTask; 0.0 in either coordinate counts as having no position yet.
	 */
	double latitude = 0.0;
	double longitude = 0.0;
	
	/**
	 * A field, not task-local, because GetValidLocationTask shows it in onPreExecute and dismisses
	 * it in onPostExecute.
	 */
	ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init_shipment);

		// Get GUI elements
		Button btnAddShipment = (Button) findViewById(R.id.btnAddShipment);
		mBtnInitShipment = (Button) findViewById(R.id.btnInitShipment);
		mBtnReception = (Button) findViewById(R.id.btnReception);
		Button btnExit = (Button) findViewById(R.id.btnExit);
		mTVShipment = (TextView) findViewById(R.id.tvShipmentData);
		mTVDriver = (TextView) findViewById(R.id.tvDriverData);
		mTVDestination = (TextView) findViewById(R.id.tvDestinationData);
		mTVPlate = (TextView) findViewById(R.id.tvPlateData);

		mBtnInitShipment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(InitShipmentActivity.this);
				builder.setMessage(getString(R.string.init_shipment_confirmation)).setCancelable(false)
				                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				                            public void onClick(DialogInterface dialog, int id) {
				                                    dialog.cancel();
				                            }
				                }).setPositiveButton(getString(R.string.init_shipment), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
									                int id) {
										// Disabled before the task starts, so a second tap cannot
										// launch another run while this one works.
										mBtnInitShipment.setEnabled(false);
										(new InitShipmentTask()).execute();
									}
								});
				builder.create().show();						
			}
		});

		mBtnReception.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToReception(InitShipmentActivity.this);
			}
		});
		
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The shipment is disabled before CloseAppTask is started.
				mDB.disableShipment();

				(new CloseAppTask()).execute();
			}
		});
		
		btnAddShipment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Intent intent = new Intent(InitShipmentActivity.this, InitActivity.class);
				// InitActivity reads this extra in onCreate and runs in add-shipment mode.
				intent.putExtra("add_shipment", true);
				startActivity(intent);
			}
		});
		
		(new GetValidLocationTask()).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		(new RefreshDataTask()).execute();
	}

	@Override
	protected void onDestroy() {
		mActivityDestroyed = true;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.send_database) {
			sendDatabase();
		}
		if (id == R.id.see_units) {
			goToUnits(InitShipmentActivity.this);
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

	protected void showErrorActiveShipmentNotification() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.error_active_shipment)).setCancelable(false)
		                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int id) {
		                                // After the error, the OK button sends the user back to
		                                // InitActivity.
		                                Intent intent = new Intent(InitShipmentActivity.this, InitActivity.class);
										startActivity(intent);
		                            }
		                });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back press is consumed on key down so that only onKeyUp reacts to it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens InitActivity instead of finishing this screen.
			Intent intent = new Intent(this, InitActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	
	protected void validateLocation() {

	}

		/******************************GetValidLocationTask***********************************/
	private class GetValidLocationTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "GetValidLocationTask onPreExecute: ENTER");
			pd = ProgressDialog.show(InitShipmentActivity.this, getString(R.string.app_name), getString(R.string.initializating_location));
			Log.d(TAG, "GetValidLocationTask onPreExecute: EXIT");
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Log.d(TAG, "GetValidLocationTask doInBackground: ENTER.");

			// There is an initial 2 s wait, then at most two retries of 3 s each while a
			// coordinate is still 0.0. Tracing i: 0 then 1 then 2, then break, so the worst case
			// is 2 + 3 + 3 = 8 s, and both values may still be 0.0 afterwards.
			SystemClock.sleep(2000);
			latitude = ((mTrackApplication) getApplication()).getLatitude();
			longitude = ((mTrackApplication) getApplication()).getLongitude();

			int i = 0;
			while ((longitude == 0.0) || (latitude == 0.0)) {
				if (i >= 2)
					break;

				i++;
				SystemClock.sleep(3000);
				latitude = ((mTrackApplication) getApplication()).getLatitude();
				longitude = ((mTrackApplication) getApplication()).getLongitude();
			}

			Log.d(TAG, "GetValidLocationTask doInBackground: EXIT.");

			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			Log.d(TAG, "GetValidLocationTask onPostExecute: ENTER");
			if (pd != null) {
				if (pd.isShowing()) {
					// validateLocation is called only when the dialog was still showing and the
					// activity is alive.
					if (!mActivityDestroyed) {
						pd.dismiss();
						
						validateLocation();
					}
				}
			}

			Log.d(TAG, "GetValidLocationTask onPostExecute: EXIT");
		}
	}
	/****************************END - GetValidLocationTask**********************************/
	
	/*****************************RefreshDataTask*****************************/
	private class RefreshDataTask extends AsyncTask<Void, Void, Void> {
		String driver = "", numberShipment = "", plate = "";
		String destination = "";
		/**
		 * The totals start at zero, so with no active shipment the reception label reads (0/0).
		 */
		Integer totalUnitWithReception = 0;
		Integer totalUnitWithNoReception = 0;

		@Override
		protected Void doInBackground(Void... voids) {
			Log.d(TAG, "RefreshDataTask doInBackground: ENTER.");
			// Get Data

			if (mActiveShipment == null) {
				// Get active shipment data
				mActiveShipment = mDB.getActiveShipment();
			}

			List<String> driver_list = new ArrayList<String>(), plate_list = new ArrayList<String>(), numberShipment_list = new ArrayList<String>();
			List<Integer> sgt_id_list;
			if (mActiveShipment != null) {
				// Rewinding first lets repeated refreshes read the reused cursor from its start.
				mActiveShipment.moveToFirst();
				while (!mActiveShipment.isAfterLast()) {
					String current_driver = mActiveShipment.getString(mActiveShipment.getColumnIndexOrThrow("driver_name"));
					// The lists keep the first-seen order and drop repeats, so drivers A, B, A end
					// up joined as "A, B".
					if(!driver_list.contains(current_driver)) {
						driver_list.add(current_driver);
					}
					
					String current_plate = mActiveShipment.getString(mActiveShipment.getColumnIndexOrThrow("truck_plate"));
					if(!plate_list.contains(current_plate)) {
						plate_list.add(current_plate);
					}
					
					String current_numberShipment = mActiveShipment.getString(mActiveShipment.getColumnIndexOrThrow("number"));
					if(!numberShipment_list.contains(current_numberShipment)) {
						numberShipment_list.add(current_numberShipment);
					}					
					
					Integer current_sgt_id = mActiveShipment.getInt(mActiveShipment.getColumnIndexOrThrow("sgt_id"));
					
					//Get received units for given shipment
					sgt_id_list = new ArrayList<Integer>();
					sgt_id_list.add(current_sgt_id);
					Cursor units = mDB.getListUnit(sgt_id_list, null, null, null, 1, null, null);
					if (units != null) {
						totalUnitWithReception += units.getCount();
						units.close();
					}

					// Get unreceived units for given shipment
					units = mDB.getListUnit(sgt_id_list, null, null, null, 0, null, null);
					if (units != null) {
						totalUnitWithNoReception += units.getCount();
						units.close();
					}
					
					mActiveShipment.moveToNext();
				}

				destination = getTextDestination(null);
				
				// The strings start empty, so appending leaves exactly the joined text.
				plate += Utils.myJoin(", ", plate_list);
				driver += Utils.myJoin(", ", driver_list);
				numberShipment += Utils.myJoin(", ", numberShipment_list);
			}

			Log.d(TAG, "RefreshDataTask doInBackground: EXIT.");
			return null;

		}

		@Override
		protected void onPostExecute(Void voids) {
			Log.d(TAG, "RefreshDataTask onPostExecute: ENTER");
			if (!mActivityDestroyed) {
				// handle init button
				if (totalUnitWithNoReception > 0) {
					mBtnInitShipment.setVisibility(View.GONE);
				} else {
					mBtnInitShipment.setVisibility(View.VISIBLE);
				}

				mTVDriver.setText(driver);
				mTVPlate.setText(plate);
				mTVShipment.setText(numberShipment);
				mTVDestination.setText(destination);
				
				Integer totalUnit = totalUnitWithNoReception + totalUnitWithReception;
				// Shows received over total; the example above gives "(5/9)" after the reception
				// text.
				String reception_label = getString(R.string.reception)+" ("+totalUnitWithReception.toString() +"/"+totalUnit.toString()+")";
				mBtnReception.setText(reception_label);
			}
			Log.d(TAG, "RefreshDataTask onPostExecute: EXIT");
		}
	}

	/**************************END - RefreshDataTask**********************************/

	/*****************************InitShipmentTask*****************************/
	private class InitShipmentTask extends AsyncTask<Void, Void, Void> {
		Boolean errorActiveShipment = false;
		
		@Override
		protected Void doInBackground(Void... voids) {
			Log.d(TAG, "InitShipmentTask doInBackground: ENTER.");

			// Get active shipment list, in place of the one read before
			if (mActiveShipment != null) mActiveShipment.close();
			mActiveShipment = mDB.getActiveShipment();

			if (mActiveShipment != null) {
				mActiveShipment.moveToFirst();
				while (!mActiveShipment.isAfterLast()) {
					Integer opened = mActiveShipment.getInt(mActiveShipment.getColumnIndexOrThrow("opened"));
					// Only unopened rows are opened and get a TRACK_START moment, so a rerun adds
					// no second start to shipments already opened.
					if (opened == 0) {
						Integer sgt_id = mActiveShipment.getInt(mActiveShipment.getColumnIndexOrThrow("sgt_id"));

						mDB.openShipment(sgt_id);

						// Save init moment
						createMoment(sgt_id, DatabaseHelper.TRACK_START, null, false);
					}
					mActiveShipment.moveToNext();
				}

				// Called once after the loop whenever the cursor exists, even if every row was
				// already open.
				LaunchService();
			}
			else {
				// A null cursor is the only error case, and it is shown by
				// showErrorActiveShipmentNotification.
				errorActiveShipment = true;
			}

			Log.d(TAG, "InitShipmentTask doInBackground: EXIT.");

			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			Log.d(TAG, "InitShipmentTask onPostExecute: ENTER");

			// Like the success path, the error dialog is shown only while the activity lives.
			if(errorActiveShipment && !mActivityDestroyed) {
				showErrorActiveShipmentNotification();
			}
			else {
				if (!mActivityDestroyed) {
					// On success the notification is shown before the move to ShipmentActivity.
					showNotification();
	
					Intent intent = new Intent(InitShipmentActivity.this, ShipmentActivity.class);
					startActivity(intent);
				}
			}

			Log.d(TAG, "InitShipmentTask onPostExecute: EXIT");
		}
	}

	/**************************END - InitShipmentTask**********************************/
}
