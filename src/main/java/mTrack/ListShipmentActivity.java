/*
 * Lists the active shipments and routes a tapped shipment according to the operation in the
 * launching intent: to reception, to its unit list, or through the checks for closing it. Each row
 * shows the number, destinations, received/total and delivered/total unit counts, and the closed
 * state. The view binder computes these per row with database queries. Closing requires an open
 * shipment, a passing Utils.checkAllUnitsHaveInspectionPhoto result and zero undelivered units. It
 * then records a TRACK_FINISHED moment before calling closeShipment. The shipment cursor is read
 * in onCreate, re-read on later resumes, and closed in onDestroy.
 */
package mTrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import database.DatabaseConstants;
import database.DatabaseHelper;

import utils.CustomActivity;
import utils.Utils;

public class ListShipmentActivity extends CustomActivity {
	private final String TAG = this.getClass().getSimpleName();
	private ListView mShipmentListView;
	private SimpleCursorAdapter mAdapter = null;
	/**
	 * Cursor of active shipments behind mAdapter. It is opened in onCreate, replaced in onResume
	 * after the first load, and closed in onDestroy.
	 */
	private Cursor mShipmentList = null;
	private Boolean mActivityDestroyed = false;
	/**
	 * Holds -1 when the intent carries no operation. That value matches none of the three tap
	 * branches, so taps then do nothing.
	 */
	private Integer mOperation = -1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores operation.
		if (savedInstanceState == null)
			mOperation = getIntent().getIntExtra("operation", -1);
		else
			mOperation = savedInstanceState.getInt("operation");

		setContentView(R.layout.activity_list_shipment);

		// The adapter is not attached here; onResume runs after onCreate and builds it through
		// loadAdapter.
		mShipmentListView = (ListView) findViewById(R.id.listview);

		// Gets all the active shipments.
		if (mShipmentList == null)
			mShipmentList = mDB.getActiveShipment();

		Log.d(TAG,
				"onCreate. mShipmentList.getCount(): "
						+ mShipmentList.getCount());

		mShipmentListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Reads the tapped row from the adapter's own cursor, so the shipment id
						// comes from the sgt_id column rather than from the row id.
						Cursor cursor = mAdapter.getCursor();
						cursor.moveToPosition(position);

						Integer shipmentSGTId = cursor.getInt(cursor
								.getColumnIndexOrThrow("sgt_id"));

						// Reception opens only while some units still lack reception; at zero, a
						// dialog says none are pending.
						if (mOperation
								.equals(DatabaseHelper.OPERATION_RECEPTION)) {
							Integer unis = mDB
									.getTotalUnisWithNoReception(shipmentSGTId);
							if (unis > 0) {
								Intent i = new Intent(
										ListShipmentActivity.this,
										ReceptionActivity.class);
								i.putExtra("shipmentSGTId", shipmentSGTId);
								startActivity(i);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ListShipmentActivity.this);
								builder.setMessage(
										getString(R.string.no_units_pending_reception))
										.setCancelable(false)
										.setPositiveButton(
												getString(R.string.cancel),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												});
								AlertDialog alert = builder.create();
								alert.show();
							}
						}

						// For the units operation, the shipment's units are listed with no checks.
						if (mOperation.equals(DatabaseHelper.OPERATION_UNITS)) {
							Intent i = new Intent(ListShipmentActivity.this,
									ListUnitActivity.class);
							i.putExtra("shipmentSGTId", shipmentSGTId);
							startActivity(i);
						}

						// Checks run in this order: already closed, then inspection photos, then
						// undelivered units, and each failure shows its own dialog. The photo
						// check is computed before the closed flag is read, so it also runs for
						// closed shipments.
						if (mOperation.equals(DatabaseHelper.OPERATION_CLOSE)) {
							boolean check = Utils.checkAllUnitsHaveInspectionPhoto(
									shipmentSGTId, mDB);

							if (cursor.getInt(cursor
									.getColumnIndexOrThrow("closed")) == 0) {
								if (check) {
									// Exactly zero undelivered units is the last gate before the
									// close confirmation.
									if (mDB.getTotalUnisNoDelivered(
											shipmentSGTId).equals(0)) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												ListShipmentActivity.this);

										builder.setMessage(
												getString(R.string.ask_close_shipment_confirmation))
												.setCancelable(false)
												.setPositiveButton(
														getString(R.string.close_shipment),
														new DialogInterface.OnClickListener() {
															// Writes the TRACK_FINISHED moment first, with no
															// unit, then marks the shipment closed and opens
															// ShipmentActivity.
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																// Adds finished
																// marker for
																// shipment and
																// closes it.
																createMoment(
																		shipmentSGTId,
																		DatabaseHelper.TRACK_FINISHED,
																		null,
																		true);

																mDB.closeShipment(shipmentSGTId);

																Intent i = new Intent(
																		ListShipmentActivity.this,
																		ShipmentActivity.class);
																startActivity(i);
															}
														})
												.setNegativeButton(
														getString(R.string.cancel),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																dialog.cancel();
															}
														});
										AlertDialog alert = builder.create();
										alert.show();
									} else {
										// Some units are still undelivered. The only button is
										// labelled cancel and just dismisses the dialog.
										AlertDialog.Builder builder = new AlertDialog.Builder(
												ListShipmentActivity.this);
										builder.setMessage(
												getString(R.string.some_units_pending_to_deliver))
												.setCancelable(false)
												.setPositiveButton(
														getString(R.string.cancel),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																dialog.cancel();
															}
														});

										AlertDialog alert = builder.create();
										alert.show();
									}
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											ListShipmentActivity.this);
									builder.setMessage(
											getString(R.string.inspection_photos_required))
											.setCancelable(false)
											.setNegativeButton(
													getString(R.string.cancel),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															dialog.cancel();
														}
													})
											.setPositiveButton(
													getString(R.string.inspection_photos),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															// The inspection-photos button opens the destination
															// list in delivery mode for the current shipments.
															Intent i = new Intent(
																	ListShipmentActivity.this,
																	ListDestinationActivity.class);
															i.putExtra(
																	"operation",
																	DatabaseConstants.OPERATION_DELIVERY);
															startActivity(i);
														}
													});
									AlertDialog alert = builder.create();
									alert.show();
								}
							} else {
								// A shipment that is already closed only gets a notice, whatever
								// the photo check returned.
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ListShipmentActivity.this);
								builder.setMessage(
										getString(R.string.shipment_already_closed))
										.setCancelable(false)
										.setPositiveButton(
												getString(R.string.ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												});
								AlertDialog alert = builder.create();
								alert.show();
							}
						}

					}

				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A return to the list reads the shipments again, so one closed meanwhile shows closed.
		if (mAdapter != null) {
			if (mShipmentList != null)
				mShipmentList.close();
			mShipmentList = mDB.getActiveShipment();
		}
		// On the first resume mAdapter is still null, so the cursor from onCreate is used as is.
		// Later resumes re-read it before the adapter is rebuilt, because the adapter holds the
		// old cursor.
		loadAdapter();

	}

	@Override
	protected void onDestroy() {
		mActivityDestroyed = true;
		// Releases the cursor that the current adapter is showing.
		if (mShipmentList != null)
			mShipmentList.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Removes the see-units entry from the menu built by the parent class.
		hideMenuItem(R.id.see_units);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int selectedId = item.getItemId();

		if (selectedId == R.id.send_database) {
			sendDatabase();
		}

		if (selectedId == R.id.clean_data) {
			cleanApp();
		}

		if (selectedId == R.id.synchronize) {
			Intent i = new Intent(this, SyncReportActivity.class);
			startActivity(i);
		}

		// Every item, including those handled above, still reaches the parent's handler, and its
		// result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves operation.
		savedInstanceState.putInt("operation", mOperation);
		// Stores the operation so onCreate restores it instead of rereading the intent; putInt
		// unboxes mOperation.
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Builds a fresh adapter over mShipmentList on every call, so it must run after the cursor is
	 * replaced. The listed columns mainly decide which row views the binder is called for.
	 */
	private void loadAdapter() {
		// Prepares to display list
		String[] from_camps = new String[] { "number", "active", "opened",
				"token", "closed" };

		// Prepares the ids for the field on the listview
		int[] to_camps = new int[] { R.id.tvShipmentNumber, R.id.tvDestinations,
				R.id.tvReception, R.id.tvDelivered, R.id.tvClosed };

		// Creates adapter
		mAdapter = new SimpleCursorAdapter(this,
				R.layout.listview_shipment_item, mShipmentList, from_camps,
				to_camps, 0);

		// Sets binder to fill the destinations, the received and delivered
		// unit counts and the closed state.
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Runs for each mapped view of a row, reading sgt_id first. The number view returns
			// false and is bound by the adapter from the number column; the other four are filled
			// here, three of them through database queries per row.
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
				Integer shipmentSGTId = c.getInt(c
						.getColumnIndex("sgt_id"));

				if (view.getId() == R.id.tvDestinations) {
					String destinations = getTextDestination(shipmentSGTId);
					TextView txview = (TextView) view;
					txview.setText(destinations);
					return true;
				} else if (view.getId() == R.id.tvReception) {
					// Shows received over total; for example, 3 received and 2 not received give
					// ": 3/5".
					Integer totalUnisWithReception = mDB
							.getTotalUnisWithReception(shipmentSGTId);
					Integer totalUnisWithNoReception = mDB
							.getTotalUnisWithNoReception(shipmentSGTId);
					Integer total = totalUnisWithReception
							+ totalUnisWithNoReception;
					TextView txview = (TextView) view;
					txview.setText(": " + totalUnisWithReception.toString()
							+ "/" + total.toString());
					return true;
				} else if (view.getId() == R.id.tvDelivered) {
					// Uses the same pattern for delivery; for example, 4 delivered and 1 not
					// delivered give ": 4/5".
					Integer totalUnisDelivered = mDB
							.getTotalUnisDelivered(shipmentSGTId);
					Integer totalUnisNoDelivered = mDB
							.getTotalUnisNoDelivered(shipmentSGTId);
					Integer total = totalUnisDelivered + totalUnisNoDelivered;
					TextView txview = (TextView) view;
					txview.setText(": " + totalUnisDelivered.toString() + "/"
							+ total.toString());
					return true;
				} else if (view.getId() == R.id.tvClosed) {
					// Zero shows no, and any other closed value shows yes.
					int closed = c.getInt(c
							.getColumnIndex("closed"));
					TextView txview = (TextView) view;
					if (closed == 0)
						txview.setText(": " + getString(R.string.no));
					else
						txview.setText(": " + getString(R.string.yes));
					return true;
				}
				return false;
			}

		});

		// Sets the adapter to the listview
		mShipmentListView.setAdapter(mAdapter);
		Log.d(TAG, "reloadAdapter. mAdapter.getCount(): " + mAdapter.getCount());
	}
}
