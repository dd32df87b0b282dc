/*
 * Shows the units of one shipment in a list, with the shipment's number above it. onCreate takes
 * the shipment id from the launching intent or, after recreation, from the saved state. It queries
 * the units once through the inherited mDB and binds that cursor to a SimpleCursorAdapter whose
 * binder formats two of its four columns. Each onResume runs RefreshDataTask, which reads the
 * shipment number off the main thread and writes it to the header only while the activity is
 * alive. onDestroy closes the unit cursor that the adapter reads from.
 */
package mTrack;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import utils.CustomActivity;

public class ListUnitActivity extends CustomActivity {

	private ListView mUnitListView;
	private final String TAG = getClass().getSimpleName();
	private SimpleCursorAdapter mAdapter = null;
	private Cursor mUnitList = null;
	private TextView mTVShipment = null;
	/**
	 * Shipment whose units are listed. It is -1 when the intent has no "shipmentSGTId" extra, and
	 * onSaveInstanceState stores it so a recreated activity lists the same shipment.
	 */
	private Integer mShipmentSGTId = null;
	/**
	 * Set in onDestroy and checked in RefreshDataTask.onPostExecute, so a task that finishes after
	 * destruction leaves the header view alone.
	 */
	private Boolean mActivityDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		if (savedInstanceState == null) {
			mShipmentSGTId = getIntent().getIntExtra("shipmentSGTId", -1);
		} else {
			mShipmentSGTId = savedInstanceState.getInt("shipmentSGTId");
		}

		setContentView(R.layout.activity_list_unit);


		mTVShipment = (TextView) findViewById(R.id.tvShipmentData);
		mUnitListView = (ListView) findViewById(R.id.listview);

		if (mUnitList == null) {
			List<Integer> shipmentSGTIds = new ArrayList<>();
			shipmentSGTIds.add(mShipmentSGTId);
			// Every filter but the shipment is left null.
			mUnitList = mDB.getListUnit(shipmentSGTIds, null, null, null, null, null, null);
		}

		Log.d(TAG, "reload. mAdapter is null");

		// The adapter reads rows straight from mUnitList, so that cursor has to stay open for as
		// long as the list is shown; onDestroy closes it.
		mAdapter = new SimpleCursorAdapter(this,
				R.layout.listview_unit_item,
				mUnitList,
				new String[] {"model", "vin", "destination", "delivered"},
				new int[] {R.id.tvModel, R.id.tvVIN, R.id.tvDestination, R.id.tvDelivered},
				0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				// Builds "make - model (color)" from three columns. For example, make "M", model
				// "X" and color "white" show as "M - X (white)".
				if(view.getId() == R.id.tvModel) {
					String text = cursor.getString(cursor.getColumnIndex("make")) + " - " +
							cursor.getString(cursor.getColumnIndex("model")) + " (" + cursor.getString(cursor.getColumnIndex("color")) + ")";
					((TextView)view).setText(text);
					return true;
				}

				if(view.getId() == R.id.tvDelivered) {
					Integer delivered = cursor.getInt(cursor.getColumnIndex("delivered"));
					TextView textType = (TextView) view;

					// Only a stored 1 counts as delivered and is shown in blue; 0 or any other
					// value shows as pending in red.
					if (delivered == 1) {
						textType.setText(getString(R.string.delivered));
						textType.setTextColor(Color.parseColor("#0000FF"));
					} else {
						textType.setText(getString(R.string.pending));
						textType.setTextColor(Color.parseColor("#FF0000"));
					}

					return true;
				}

				// Returning false lets the adapter's default text binding fill vin and
				// destination.
				return false;
			}
		});
		mUnitListView.setAdapter(mAdapter);

		Log.d(TAG, "reload. mAdapter.getCount(): " + mAdapter.getCount());
	}


	protected void onResume() {
		super.onResume();

		// A new task starts on every resume, so the shipment number is read again each time the
		// screen comes back to the front.
		new RefreshDataTask().execute();
	}


	protected void onDestroy() {

		// The flag is raised before the cursor closes and before super runs, so a pending
		// onPostExecute sees it and skips the view update.
		mActivityDestroyed = true;
		if (mUnitList != null) {
			mUnitList.close();
		}
		super.onDestroy();
	}


	// CREATE OPTIONS MENU

	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// The see_units entry is hidden because this screen already shows the units.
		this.hideMenuItem(R.id.see_units);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.send_database) {
			this.sendDatabase();
		}
		if (id == R.id.clean_data) {
			this.cleanApp();
		}
		if (id == R.id.synchronize) {
			startActivity(new Intent(this, SyncReportActivity.class));
		}

		// Every branch falls through to super, so the base class also gets each selection after
		// the action above has started.
		return super.onOptionsItemSelected(item);
	}


	// GUARDAR EL ESTADO DE LA ACTIVITY PARA RECUPERARLO DESPUES

	public void onSaveInstanceState(Bundle savedInstanceState) {

		savedInstanceState.putInt("shipmentSGTId", mShipmentSGTId);

		super.onSaveInstanceState(savedInstanceState);
	}


	// ASYNC TASK

	private class RefreshDataTask extends AsyncTask<Void, Void, Void> {

		String numberShipment = "";

		@Override
		protected Void doInBackground(Void... arg0) {

			Log.d(TAG, "RefreshDataTask doInBackground: ENTER.");

			// mActiveShipment is queried only while it is null, so an existing shipment cursor is
			// reused and not read again.
			if (mActiveShipment == null) {
				mActiveShipment = mDB.getListShipment(null, mShipmentSGTId);
			}

			if (mActiveShipment != null) {
				int inx = mActiveShipment.getColumnIndexOrThrow("number");
				numberShipment = mActiveShipment.getString(inx);
			}

			Log.d(TAG, "RefreshDataTask doInBackground: EXIT.");

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "RefreshDataTask onPostExecute: ENTER");

			// Si el Activity ha sido destruido entre tanto, ignorar el resultado
			if (!mActivityDestroyed) {
				mTVShipment.setText(numberShipment);
			}

			Log.d(TAG, "RefreshDataTask onPostExecute: EXIT");
		}
	}
}
