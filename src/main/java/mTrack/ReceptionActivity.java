/*
 * Shows each unit of one shipment as a hand-built block of views and lets the user record that
 * unit's reception. onCreate reads the shipment id from the intent or the saved state, loads the
 * unit cursor and adds one block per row to llUnitsLayout. A unit whose reception column is 1 gets
 * photo inspection and incidence buttons; any other unit gets a reception button. Confirming a
 * reception updates the unit, records a moment and creates an inspection under
 * ORIGIN_DELIVERY_TO_CARRIER, then swaps the reception button for the other two in place. Those
 * two buttons look the inspection up under that same code. RefreshDataTask refreshes the shipment
 * number on each resume, and onDestroy closes the unit cursor.
 */
package mTrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import utils.CustomActivity;
import utils.Utils;

public class ReceptionActivity extends CustomActivity {

	private final String TAG = getClass().getSimpleName();
	private TextView mTVShipment = null;
	private TextView mTVDestination = null;
	private Button mBtnBack = null;
	private LinearLayout mUnitsLayout = null;
	/**
	 * Unit rows of the shipment. They are read only in onCreate to build the blocks, so the screen
	 * does not change when the cursor does.
	 */
	private Cursor mListUnit = null;
	private Boolean mActivityDestroyed = false;
	/**
	 * Overwritten in onCreate from the intent extra, which falls back to -1, or from the saved
	 * state.
	 */
	private Integer mShipmentSGTId = -1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			mShipmentSGTId = getIntent().getIntExtra("shipmentSGTId", -1);
		} else {
			mShipmentSGTId = savedInstanceState.getInt("shipmentSGTId");
		}

		setContentView(R.layout.activity_reception);

		mUnitsLayout = (LinearLayout)findViewById(R.id.llUnitsLayout);
		mTVShipment = (TextView) findViewById(R.id.tvShipmentData);
		mTVDestination = (TextView) findViewById(R.id.tvDestinationData);
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button only closes this screen; nothing is saved on the way out.
				finish();
			}
		});

		loadListUnit();

		if (mListUnit != null) {

			// Clears llUnitsLayout first, so the blocks come only from the cursor rows.
			mUnitsLayout.removeAllViews();

			// The walk starts at the first row and calls addUnitViews once per row until the
			// cursor passes the last one, so an empty cursor adds nothing.
			mListUnit.moveToFirst();
			while(!mListUnit.isAfterLast()) {
				addUnitViews(mListUnit);
				mListUnit.moveToNext();
			}
		}
	}

	/*
	Muestra los datos de una unidad del envío y los botones de recepción o inspección.
	 */
	private void addUnitViews(Cursor cursor) {


		// Every column is read with getColumnIndexOrThrow, so a query that lacks one of these
		// names throws here and does not bind a wrong value.
		final Integer shipmentUnitId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		final Integer shipmentUnitSGTId = cursor.getInt(cursor.getColumnIndexOrThrow("sgt_id"));
		final Integer reception = cursor.getInt(cursor.getColumnIndexOrThrow("reception"));
		final String unitVIN = cursor.getString(cursor.getColumnIndexOrThrow("vin"));
		// Two lines of text. For example, make "M", model "X", color "white" and destination "D"
		// give "M - X (white)" and then "D".
		final String unitData = cursor.getString(cursor.getColumnIndexOrThrow("make")) + " - " +
				cursor.getString(cursor.getColumnIndexOrThrow("model")) + " (" + cursor.getString(cursor.getColumnIndexOrThrow("color")) + ")" +
				"\n" + cursor.getString(cursor.getColumnIndexOrThrow("destination"));
		final Integer shipmentSGTId = cursor.getInt(cursor.getColumnIndexOrThrow("shipment_sgt_id"));

		/*
		Layout general que contiene los TextView con los datos de la unidad y el layout para los Button
		de inspección e incidencia.
		 */
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(layoutParams);

		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A one-pixel-high, full-width view with a black background draws the separator line above
		// each unit.
		imageLayoutParams.height = 1;
		ImageView lineImageView = new ImageView(this);
		lineImageView.setLayoutParams(imageLayoutParams);
		lineImageView.setBackgroundColor(Color.BLACK);

		TextView tvUnitVIN = new TextView(this);
		tvUnitVIN.setTextAppearance(this, R.style.TitleTextView);
		tvUnitVIN.setText(unitVIN);

		TextView tvUnitData = new TextView(this);
		tvUnitData.setTextAppearance(this, R.style.CustomTextDataView);
		tvUnitData.setText(unitData);

		// layoutParams is the same object set on the container above, so this top margin of 10
		// also applies to the container when mUnitsLayout adds it, and to every view added with
		// these params.
		layoutParams.setMargins(0,10,0,0);
		linearLayout.addView(lineImageView);
		linearLayout.addView(tvUnitVIN, layoutParams);
		linearLayout.addView(tvUnitData);

		/*
		Layout de los Button que manejan el proceso de la unidad.
		 */
		LinearLayout buttonLayout = new LinearLayout(this);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(0,10,0,10);
		buttonLayout.setLayoutParams(buttonLayoutParams);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);

		// Only reception == 1 counts as received; any other value shows the reception button.
		if (reception == 1) {
			buttonLayout.addView(buildPhotoInspectionButton(shipmentUnitSGTId), layoutParams);
			buttonLayout.addView(buildIncidenceButton(shipmentUnitSGTId), layoutParams);
		}
		else {
			buttonLayout.addView(buildReceptionButton(shipmentUnitId, unitVIN, shipmentUnitSGTId, shipmentSGTId));
		}

		linearLayout.addView(buttonLayout);
		mUnitsLayout.addView(linearLayout);
	}

	private Button buildPhotoInspectionButton(final Integer shipmentUnitSGTId) {

		Button button = new Button(this);
		button.setTextAppearance(this, R.style.CustomListButton);
		button.setText(getString(R.string.photo_inspection));
		button.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// The same operation code is used when the inspection is created at reception and
				// when the incidence screen is opened.
				final Cursor cursor = mDB.getListInspection(null, shipmentUnitSGTId, DatabaseHelper.ORIGIN_DELIVERY_TO_CARRIER, null);

				if (cursor != null) {

					final Integer inspectionId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

					takeInspectionPicture(inspectionId, DatabaseHelper.ORIGIN_DELIVERY_TO_CARRIER, shipmentUnitSGTId);

					cursor.close();

				} else {

					// When no inspection cursor comes back, the user hears the KO sound and sees a
					// long toast, and nothing else happens.
					Utils.playKOSound(ReceptionActivity.this, 1, true);
					Toast.makeText(ReceptionActivity.this, "Error: No existe la inspección", Toast.LENGTH_LONG).show();
				}
			}
		});

		return button;
	}

	private Button buildIncidenceButton(final Integer shipmentUnitSGTId) {

		Button button = new Button(this);
		button.setTextAppearance(this, R.style.CustomListButton);
		button.setText(getString(R.string.incidence));
		button.setBackgroundColor(getResources().getColor(android.R.color.holo_orange_light));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Same lookup as the photo inspection button; the cursor is moved to its first row
				// before _id is read.
				final Cursor cursor = mDB.getListInspection(null, shipmentUnitSGTId, DatabaseHelper.ORIGIN_DELIVERY_TO_CARRIER, null);

				if (cursor != null) {

					cursor.moveToFirst();

					final Integer inspectionId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

					// IncidenceActivity gets the unit, the operation code and the inspection id,
					// so it works on the same inspection the photo button uses.
					Intent intent = new Intent(ReceptionActivity.this, IncidenceActivity.class);
					intent.putExtra("shipmentUnitSGTId", shipmentUnitSGTId);
					intent.putExtra("operation", DatabaseHelper.ORIGIN_DELIVERY_TO_CARRIER);
					intent.putExtra("inspectionId", inspectionId);
					startActivity(intent);

					// The cursor is closed right after its id is copied into the intent, because
					// the started activity only gets the plain values.
					cursor.close();

				} else {

					Utils.playKOSound(ReceptionActivity.this, 1, true);
					Toast.makeText(ReceptionActivity.this, "Error: No existe la inspección", Toast.LENGTH_LONG).show();
				}
			}
		});

		return button;
	}

	private Button buildReceptionButton(final Integer unitId, final String unitVin, final Integer shipmentUnitSGTId,
										final Integer shipmentSGTId) {

		Button button = new Button(this);
		button.setTextAppearance(this, R.style.CustomListButton);
		button.setText(getString(R.string.reception));
		button.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(ReceptionActivity.this);
				// The dialog cannot be dismissed with back or an outside tap, so the user has to
				// choose reception or cancel.
				builder.setMessage(getString(R.string.ask_reception_unit_confirmation) + " " + unitVin + "?").setCancelable(false)
						.setPositiveButton(getString(R.string.reception), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// The unit is marked first, then a moment is recorded under
								// TRACK_DELIVERY_TO_CARRIER, and only then is the inspection
								// created that the other two buttons depend on.
								mDB.updateShipmentUnit(unitId, 1, null, 1, null, null, null);

								createMoment(shipmentSGTId, DatabaseHelper.TRACK_DELIVERY_TO_CARRIER, unitId, true);
								// The inspection has to exist under this operation code, or the
								// photo inspection and incidence buttons show their error.
								createInspection(shipmentUnitSGTId, DatabaseHelper.ORIGIN_DELIVERY_TO_CARRIER, unitVin);

								// v is the clicked reception button, and its parent is the unit's
								// button layout. Removing v and adding the two new buttons there
								// updates this one block without rebuilding the list.
								LinearLayout linearLayout = (LinearLayout)v.getParent();

								linearLayout.removeView(v);

								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								// Fresh params with a top margin of 10 match those used for the
								// same buttons in addUnitViews.
								layoutParams.setMargins(0,10,0,0);

								linearLayout.addView(buildPhotoInspectionButton(shipmentUnitSGTId), layoutParams);
								linearLayout.addView(buildIncidenceButton(shipmentUnitSGTId), layoutParams);
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		return button;
	}

	protected void onResume() {
		super.onResume();

		// A new task starts on every resume, so the shipment number is read again each time the
		// screen comes back to the front.
		new RefreshDataTask().execute();
	}


	protected void onDestroy() {

		// The flag is raised before the cursor closes, so a pending onPostExecute sees it and
		// skips the view update.
		mActivityDestroyed = true;
		if (mListUnit != null) {
			mListUnit.close();
		}
		super.onDestroy();
	}


	// CREATE OPTIONS MENU

	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		this.hideMenuItem(R.id.see_units);
		// Besides see_units, this screen also hides the synchronize entry.
		this.hideMenuItem(R.id.synchronize);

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

		return super.onOptionsItemSelected(item);
	}


	// GUARDAR EL ESTADO DE LA ACTIVITY PARA RECUPERARLO DESPUES

	public void onSaveInstanceState(Bundle savedInstanceState) {

		savedInstanceState.putInt("shipmentSGTId", mShipmentSGTId);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Queries only while mListUnit is null. Since onCreate calls it first, the call in
	 * RefreshDataTask queries again only when the first query returned null, and the blocks are
	 * never rebuilt from that later result.
	 */
	private void loadListUnit() {

		if (mListUnit == null) {
			List<Integer> shipmentSGTIds = new ArrayList<>();
			shipmentSGTIds.add(mShipmentSGTId);
			mListUnit = mDB.getListUnit(shipmentSGTIds, null, null, null, null, null, null);
		}
	}


	// ASYNC TASK

	private class RefreshDataTask extends AsyncTask<Void, Void, Void> {

		String numberShipment = "";

		@Override
		protected Void doInBackground(Void... arg0) {

			Log.d(TAG, "RefreshDataTask doInBackground: ENTER.");

			// mActiveShipment is queried only while it is null, so an existing shipment cursor is
			// reused.
			if (mActiveShipment == null) {
				mActiveShipment = mDB.getListShipment(null, mShipmentSGTId);
			}

			if (mActiveShipment != null) {
				int inx = mActiveShipment.getColumnIndexOrThrow("number");
				numberShipment = mActiveShipment.getString(inx);
			}

			loadListUnit();

			Log.d(TAG, "RefreshDataTask doInBackground: EXIT.");

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "RefreshDataTask onPostExecute: ENTER");

			// Si el Activity ha sido destruido entre tanto, ignorar el resultado
			if (!mActivityDestroyed) {
				// Only the shipment number is written here; mTVDestination is never filled.
				mTVShipment.setText(numberShipment);
			}

			Log.d(TAG, "RefreshDataTask onPostExecute: EXIT");
		}
	}
}
