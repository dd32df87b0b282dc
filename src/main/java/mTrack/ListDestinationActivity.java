/*
 * Lists the destinations of the current shipments' units. Each row shows a delivered/total unit
 * count and, when one is set, the time of the at-destination moment. The operation read in
 * onCreate decides what a row tap does: delivery opens DeliverActivity, while other operations
 * only record the at-destination moment. Recording goes through a confirmation dialog. It updates
 * each unit returned for that destination through updateShipmentUnit, then adds a
 * TRACK_AT_DESTINATION moment to every shipment that holds units there. The destination cursor
 * belongs to the activity: load_views replaces it on each resume, and onDestroy closes it.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import database.DatabaseConstants;
import database.DatabaseHelper;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import utils.CustomActivity;

public class ListDestinationActivity extends CustomActivity {
	private final String TAG = this.getClass().getSimpleName();
	private ListView mDestinationListView;
	private Button mBtnBack = null;
	private SimpleCursorAdapter mAdapter = null;
	/**
	 * Backs mAdapter and stays open while the list is shown. It is closed before load_views
	 * replaces it and again in onDestroy.
	 */
	private Cursor mDestinationList = null;
	private Boolean mActivityDestroyed = false;
	/**
	 * Operation code taken from the launching intent, defaulting to delivery. It is restored from
	 * the saved state so it survives recreation.
	 */
	private Integer mOperation = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores operation.
		if (savedInstanceState == null)
			mOperation = getIntent().getIntExtra("operation",
					DatabaseConstants.OPERATION_DELIVERY);
		else
			mOperation = savedInstanceState.getInt("operation");

		setContentView(R.layout.activity_list_destination);

		mDestinationListView = (ListView) findViewById(R.id.listview);

		// Buttons
		mBtnBack = (Button) findViewById(R.id.btnBack);

		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The id passed to a tap is the row's _id column, supplied by the cursor adapter, and is
		// used as the destination id. The tap resolves it to a shipment, then branches on the
		// operation and on whether an at-destination moment already exists.
		mDestinationListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Finds the first shipment with units on this
						// destination.
						Integer shipmentId = null;
						// Takes the first shipment id, in the order getShipmentSGTIds returns
						// them, whose unit query for this destination gives a non-null cursor.
						// That cursor only tests presence and is closed at once. If no shipment
						// matches, shipmentId stays null.
						for (Integer shipmentSGTId : ListDestinationActivity.this
								.getShipmentSGTIds()) {
							Cursor listUnitsByShipmentAndDestination = mDB
									.getListUnitsByShipmentAndDestination(
											shipmentSGTId, id);
							if (listUnitsByShipmentAndDestination != null) {
								listUnitsByShipmentAndDestination.close();
								shipmentId = shipmentSGTId;
								break;
							}
						}

						// Checks whether there is a moment-at-destination for
						// this destination and shipment.
						Cursor momentAtDestination = mDB
								.getMomentAtDestination(shipmentId, id);

						// Delivery needs the moment first. If the moment exists, delivery starts
						// right away; otherwise the confirmation dialog records it and then starts
						// the same intent.
						if (mOperation.equals(DatabaseConstants.OPERATION_DELIVERY)) {
							// Redirects to delivery.
							Intent i = new Intent(
									ListDestinationActivity.this,
									DeliverActivity.class);
							i.putExtra("destinationId", id);

							if (momentAtDestination != null) {
								momentAtDestination.close();
								startActivity(i);
							} else
								showCreateAtDestinationMomentConfirmation(id, i);
						} else {
							// Other operations only create the moment at
							// destination.

							if (momentAtDestination != null) {
								// Outside delivery, an existing moment only produces a notice
								// dialog, and nothing is written.
								momentAtDestinationAlreadyExists();
								momentAtDestination.close();
							} else
								showCreateAtDestinationMomentConfirmation(id,
										null);
						}

					}

				});
	}

	/**
	 * Stores the operation so onCreate can restore it instead of rereading the intent; putInt
	 * unboxes mOperation here.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves operation.
		savedInstanceState.putInt("operation", mOperation);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads on every resume, so changes made in DeliverActivity or through the dialogs
		// appear when the user comes back.
		load_views();

	}

	@Override
	protected void onDestroy() {
		// Releases the cursor last opened by load_views before the parent tears down.
		mActivityDestroyed = true;
		if (mDestinationList != null)
			mDestinationList.close();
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

		// Every item, including those handled above, still falls through to the parent's handling
		// and result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Re-queries the destination list and rebuilds the adapter. A fresh cursor is taken each call
	 * and the previous one is closed.
	 */
	private void load_views() {
		if (mDestinationList != null)
			mDestinationList.close();

		// Retrieves the destinations of the shipments' units from database
		mDestinationList = mDB
				.getListDestinationByShipmentUnit(getShipmentSGTIds());

		// With exactly one destination in delivery mode, the list is skipped and DeliverActivity
		// opens for that destination. The adapter is still built below. Because onResume calls
		// this method again, returning here with a single destination redirects again.
		if (mDestinationList.getCount() == 1
				&& mOperation.equals(DatabaseConstants.OPERATION_DELIVERY)) {
			// Redirects to Delivery activity.
			mDestinationList.moveToFirst();
			long id = mDestinationList.getLong(mDestinationList
					.getColumnIndexOrThrow("_id"));

			Intent i = new Intent(ListDestinationActivity.this,
					DeliverActivity.class);
			i.putExtra("destinationId", id);
			startActivity(i);
		}

		// Prepares to display list
		String[] from_camps = new String[] { "destination", "total" };

		// Prepares the ids for the field on the listview
		int[] to_camps = new int[] { R.id.tvDestination, R.id.tvTotalUnits };

		// Creates adapter
		mAdapter = new SimpleCursorAdapter(this,
				R.layout.listview_destination_item, mDestinationList,
				from_camps, to_camps, 0);

		// Sets binder to fill the at-destination date and delivered units
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Only tvTotalUnits is filled by hand. Returning false for other views lets the
			// adapter bind tvDestination from the destination column.
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
				if (view.getId() == R.id.tvTotalUnits) {
					// If there is a moment at destination, shows its date.
					String text = "";
					Long destinationOfficialMoment = c
							.getLong(c
									.getColumnIndexOrThrow("datetime_at_destination"));

					// A zero timestamp means no moment is recorded. Otherwise the time is
					// formatted as hour:minute day/abbreviated-month, uppercased, and placed above
					// the unit count with a line break.
					if (destinationOfficialMoment != null
							&& destinationOfficialMoment != 0l) {
						Timestamp timeStamp = new Timestamp(
								destinationOfficialMoment);
						DateFormat dateFormat = new SimpleDateFormat(
								"HH:mm dd/MMM");
						Date date = new Date(timeStamp.getTime());
						text = getString(R.string.at_destination)
								+ ": "
								+ dateFormat.format(date)
										.toUpperCase() + "\n";
					}

					String total = c.getString(c
							.getColumnIndex("total"));
					// Builds delivered/total from the row; for example, total_delivered 2 and
					// total 5 give "2/5 " followed by the plural label.
					String units = c.getString(c
							.getColumnIndex("total_delivered"))
							+ "/" + total + " ";

					// Only the exact string "1" selects the singular label; every other total uses
					// the plural.
					if ("1".equals(total))
						units += getString(R.string.unit_delivered);
					else
						units += getString(R.string.units_delivered);

					TextView txview = (TextView) view;
					txview.setText(text + units);

					return true;
				}
				return false;
			}
		});

		// Sets the adapter to the listview
		mDestinationListView.setAdapter(mAdapter);
		Log.d(TAG, "mAdapter.getCount(): " + mAdapter.getCount());
	}

	/**
	 * Shows a non-cancelable notice whose single OK button only dismisses it.
	 */
	private void momentAtDestinationAlreadyExists() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(
				getString(R.string.moment_at_destination_already_exists))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The redirect intent picks the message and the follow-up. A null intent means the moment is
	 * only recorded and the list reloaded; a non-null intent means delivery was requested and
	 * starts once the moment is stored. Cancel dismisses without writing anything.
	 */
	private void showCreateAtDestinationMomentConfirmation(
			final long destinationId, final Intent redirectIntent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		if (redirectIntent == null)
			builder.setMessage(
					getString(R.string.create_moment_at_destination_confirmation))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Gets all the unit for this destination
									// and adds moment-at-destination.
									Cursor c = mDB.getListUnit(
											getShipmentSGTIds(), destinationId,
											null, null, null, null, null);
									// Updates each unit returned for this destination across the
									// current shipments through updateShipmentUnit, with the two
									// numeric arguments set to 1. unitId ends as the last unit's
									// id; for example, units 5 then 8 leave 8. If the cursor is
									// empty, it stays null.
									if (c != null) {
										c.moveToFirst();
										Integer unitId = null;
										while (!c.isAfterLast()) {
											unitId = c.getInt(c
													.getColumnIndexOrThrow("_id"));

											mDB.updateShipmentUnit(unitId, 1,
													null, null, null, null, 1);
											c.moveToNext();
										}

										c.close();

										// Also adds moment at destination for
										// the other shipments.
										for (Integer sgtId : getShipmentSGTIds()) {
											// Adds one TRACK_AT_DESTINATION moment for each
											// shipment with units at this destination, all tagged
											// with that last unitId.
											Cursor listUnitsByShipmentAndDestination = mDB
													.getListUnitsByShipmentAndDestination(
															sgtId, destinationId);
											if (listUnitsByShipmentAndDestination != null) {
												listUnitsByShipmentAndDestination
														.close();
												createMoment(
														sgtId,
														DatabaseHelper.TRACK_AT_DESTINATION,
														unitId, true);
											}
										}

										// This dialog is built only when redirectIntent is null,
										// so the else branch runs and load_views refreshes the
										// rows.
										if (redirectIntent != null)
											startActivity(redirectIntent);
										else
											load_views();
									}
								}
							});
		else
			builder.setMessage(
					getString(R.string.create_moment_at_destination_required))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Redirects to the delivery activity
									// after adding moment-at-destination
									// for these units.
									Cursor c = mDB.getListUnit(
											getShipmentSGTIds(), destinationId,
											null, null, null, null, null);
									// Performs the same writes as the recording-only branch. Here
									// redirectIntent is non-null, so DeliverActivity starts once
									// the moments exist.
									if (c != null) {
										c.moveToFirst();
										Integer unitId = null;
										while (!c.isAfterLast()) {
											unitId = c.getInt(c
													.getColumnIndexOrThrow("_id"));

											mDB.updateShipmentUnit(unitId, 1,
													null, null, null, null, 1);

											c.moveToNext();
										}

										c.close();

										// Also adds moment at destination for
										// the other shipments.
										for (Integer sgtId : getShipmentSGTIds()) {
											Cursor listUnitsByShipmentAndDestination = mDB
													.getListUnitsByShipmentAndDestination(
															sgtId, destinationId);
											if (listUnitsByShipmentAndDestination != null) {
												listUnitsByShipmentAndDestination
														.close();
												createMoment(
														sgtId,
														DatabaseHelper.TRACK_AT_DESTINATION,
														unitId, true);
											}
										}

										if (redirectIntent != null)
											startActivity(redirectIntent);
										else
											load_views();
									}
								}
							});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
