/*
 * Drives the main shipment screen: it shows the active shipments' numbers and destination text and
 * decides which action buttons appear. Each time the screen resumes, it launches a service and
 * runs RefreshDataTask, which counts destinations, at-destination moments and open shipments in
 * the background, then sets button visibility on the UI thread. The buttons record a breakdown
 * moment, open ListDestinationActivity or ListShipmentActivity with an "operation" extra, or run
 * CloseAppTask after a confirmation dialog. The database helper mDB, the cached cursor
 * mActiveShipment and the close-app receiver are inherited from CustomActivity and shared by the
 * click handlers and the task.
 */
package mTrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import database.DatabaseConstants;
import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import utils.CustomActivity;
import utils.Utils;

public class ShipmentActivity extends CustomActivity {
	/**
	 * Holds the runtime class's simple name and is used as the log tag by RefreshDataTask.
	 */
	private final String TAG = getClass().getSimpleName();
	private Button mBtnBreakdown = null;
	private Button mBtnDeliver = null;
	private Button mBtnCloseApp = null;
	private Button mBtnCloseShipment = null;
	private Button mBtnAtDestination = null;
	private TextView mTVShipment = null;
	private TextView mTVDestination = null;
	/**
	 * Set in onDestroy and read in onPostExecute, so a refresh that finishes after the activity is
	 * gone does not touch its views.
	 */
	private Boolean mActivityDestroyed = false;
	ProgressDialog pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipment);
		
		// These lookups have to come after setContentView, because findViewById only finds views
		// in the layout that is already inflated.
		this.mBtnBreakdown = (Button) findViewById(R.id.btnBreakDown);
        this.mBtnDeliver = (Button) findViewById(R.id.btnDeliver);
        this.mBtnCloseApp = (Button) findViewById(R.id.btnCloseApp);
        this.mBtnCloseShipment = (Button) findViewById(R.id.btnCloseShipment);
        this.mBtnAtDestination = (Button) findViewById(R.id.btnAtDestination);
        this.mTVShipment = (TextView) findViewById(R.id.tvShipmentData);
        this.mTVDestination = (TextView) findViewById(R.id.tvDestinationData);
        
		
		this.mBtnBreakdown.setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				// Pedimos confirmacion
				AlertDialog.Builder builder = new AlertDialog.Builder(ShipmentActivity.this);
				builder.setMessage(getString(R.string.ask_breakdown_confirmation))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.breakdown), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   
				        	   // Each row of this cursor is one active shipment and supplies the
				        	   // sgt_id, opened and closed columns read below.
				        	   Cursor cursorActiveShipment = ShipmentActivity.this.mDB.getActiveShipment();
				        	   
				        	   if (cursorActiveShipment != null) {
				        		   Integer shipment_sgt_id = 0;
				        		   int closed = 0;
				        		   int opened = 0;
								   
				        		   // On an empty cursor, isAfterLast is already true after
				        		   // moveToFirst, so the loop body is skipped and no moment is
				        		   // created.
				        		   cursorActiveShipment.moveToFirst();
								   while(!cursorActiveShipment.isAfterLast()) {
									   
									   shipment_sgt_id  = cursorActiveShipment.getInt(cursorActiveShipment.getColumnIndexOrThrow("sgt_id"));
									   opened  = cursorActiveShipment.getInt(cursorActiveShipment.getColumnIndexOrThrow("opened"));
									   closed  = cursorActiveShipment.getInt(cursorActiveShipment.getColumnIndexOrThrow("closed"));
									   
									   Integer totalUnits = ShipmentActivity.this.mDB.getTotalUnisNoDelivered(shipment_sgt_id);
									   
									   // Only shipments that are opened, not closed and still hold
									   // undelivered units get a breakdown moment. For example,
									   // with two rows where one has closed=1, only the other one
									   // is recorded.
									   if ( 
											(opened == 1) && 
											(closed == 0) &&
											(totalUnits > 0)) {
										   
										   ShipmentActivity.this.createMoment(
				        		   				shipment_sgt_id,
				        		   					DatabaseHelper.TRACK_BREAKDOWN,
				        		   					null,
				        		   					true);
									   
										}
									   
									   cursorActiveShipment.moveToNext();
								   }
								   
								   cursorActiveShipment.close();
				        	   }
				        	      
				        	   // The confirmation toast appears even when no shipment qualified or
				        	   // the cursor was null.
				        	   Toast.makeText(ShipmentActivity.this, getString(R.string.breakdown_confirmation), Toast.LENGTH_LONG).show();
				           }
				       })
				       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
				
			}
		});
		
		this.mBtnAtDestination.setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				// The operation extra tells ListDestinationActivity which action to perform for
				// the destination that gets picked.
				Intent goToAtDestination = new Intent(ShipmentActivity.this, ListDestinationActivity.class);
        	    	goToAtDestination.putExtra("operation", DatabaseConstants.OPERATION_AT_DESTINATION);
        	    	startActivity(goToAtDestination);
			}
		});
		
		this.mBtnDeliver.setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				// Pedimos confirmacion
				AlertDialog.Builder builder = new AlertDialog.Builder(ShipmentActivity.this);
				builder.setMessage(getString(R.string.ask_deliver_confirmation))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.deliver), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   Intent goToDeliver = new Intent(ShipmentActivity.this, ListDestinationActivity.class);
				        	   goToDeliver.putExtra("operation", DatabaseConstants.OPERATION_DELIVERY);
				        	   startActivity(goToDeliver);
				           }
				       })
				       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		this.mBtnCloseApp.setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				// Verificamos si hay unidades pendientes
				// Pedimos confirmacion
				// Al confirmar ejectuamos CloseAppTasks
				Cursor c = ShipmentActivity.this.mDB.getListUnit(getShipmentSGTIds(), null, null, null, null, 0, null);
				Integer totalPendingToCloseApp = 0;
				if (c != null) {
					totalPendingToCloseApp = c.getCount();
					c.close();
				}
				// When units are pending, this dialog replaces the plain confirmation, and the
				// return stops the second dialog from opening as well.
				if (totalPendingToCloseApp > 0) {
					// Existen unidades con TT_CODE pendientes
					AlertDialog.Builder builder = new AlertDialog.Builder(ShipmentActivity.this);
					builder.setMessage(getString(R.string.pending_tt_validated_units_alert))
					       .setCancelable(false)
					       .setPositiveButton(getString(R.string.close_app), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   new CloseAppTask().execute();
				           }
				       })
				       .setNegativeButton(getString(R.string.tt_code), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	    // Unlike the other launches of ListDestinationActivity, this
				        	    // intent carries no "operation" extra.
				        	    Intent goToTTcode = new Intent(ShipmentActivity.this,ListDestinationActivity.class);
				        	    startActivity(goToTTcode);
				           }
				       });
					AlertDialog alert = builder.create();
					alert.show();
					return;
				}
				
				// This path is reached only when no units are pending, and it asks a plain yes/no
				// question before closing.
				AlertDialog.Builder builder = new AlertDialog.Builder(ShipmentActivity.this);
				builder.setMessage(getString(R.string.ask_close_app_confirmation))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.close_app), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   new CloseAppTask().execute();
				           }
				       })
				       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				
				AlertDialog alert = builder.create();
				alert.show();
			}	
		});
		
		this.mBtnCloseShipment.setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				Intent closeShipment = new Intent(ShipmentActivity.this, ListShipmentActivity.class);
				closeShipment.putExtra("operation", DatabaseConstants.OPERATION_CLOSE);
				startActivity(closeShipment);
			}
		});
	}
	
	/**
	 * Runs every time the screen comes back, for example after a list activity finishes, so the
	 * buttons reflect any moments recorded there.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LaunchService();
		new RefreshDataTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		// The flag is set first so that a RefreshDataTask still in flight skips its UI updates,
		// and the inherited receiver is unregistered only if it was created.
		this.mActivityDestroyed = true;
		if (this.mBroadCastReceiverForCloseApp != null)
		{LocalBroadcastManager.getInstance(this).unregisterReceiver(
		this.mBroadCastReceiverForCloseApp);}
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// No menu is inflated here; the superclass fills the menu, and returning true lets it be
		// shown.
		super.onCreateOptionsMenu(menu);
		return true;
	}
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each item is checked with an independent if, and every selection still falls through to
        // the superclass handler.
        int id = item.getItemId();
        if (id == R.id.send_database) {
        	sendDatabase();
        }
        
        if (id == R.id.see_units) {
        	goToUnits(this);
        }
        
        if (id == R.id.clean_data) {
        	cleanApp();
        }
        
        if (id == R.id.synchronize) {
        	Intent i = new Intent(this, SyncReportActivity.class);
        	startActivity(i);
        }
        
        if (id == R.id.add_shipment) {
        	Intent i = new Intent(this, InitActivity.class);
        	i.putExtra("add_shipment", true);
        	startActivity(i);
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        switch(keyCode) {
        // Consuming the back key on both key down and key up keeps the user on this screen; key up
        // also shows a toast explaining why.
        case KeyEvent.KEYCODE_BACK:
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event)  {
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	Toast.makeText(this, getString(R.string.no_exit_shipment), Toast.LENGTH_LONG).show();
            return true;
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
	// AsyncTask class & methods
	private class RefreshDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Results are gathered in these fields by doInBackground and read in onPostExecute on the
		 * UI thread.
		 */
		String numberShipment = "";
		Boolean allUnitsDelivered = false;
		Boolean anyShipmentPendingToClose = false;
		String destination = "";
		String ttCode = "";
		Integer totalAtDestinationMoment = 0;
		/**
		 * Starts at 1 rather than 0, so if the destination cursor is null it stays 1 and, with no
		 * at-destination moments, the At Destination button is still shown.
		 */
		Integer totalDestination = 1;
		Integer totalUnitWithNoReception = 0;
		Integer totalUnitWithReception = 0;
		
    	@Override
        protected void onPreExecute() {
    		Log.d(TAG, "RefreshDataTask onPrexecute: ENTER");
    		// Every button is hidden while the counts are recomputed, so none can be pressed
    		// against stale state.
    		ShipmentActivity.this.mBtnCloseApp.setVisibility(View.INVISIBLE);
        	ShipmentActivity.this.mBtnBreakdown.setVisibility(View.INVISIBLE);
        	ShipmentActivity.this.mBtnDeliver.setVisibility(View.INVISIBLE);
        	ShipmentActivity.this.mBtnCloseShipment.setVisibility(View.INVISIBLE);
        	ShipmentActivity.this.mBtnAtDestination.setVisibility(View.INVISIBLE);
        	Log.d(TAG, "RefreshDataTask onPrexecute: EXIT");
		}
    	

    	
    	@Override
    	protected Void doInBackground(Void... arg0) {
    		Log.d(TAG, "RefreshDataTask doInBackground: ENTER.");

    		// Necesito saber los destinos de cada unidad en la carga
    		Cursor c = ShipmentActivity.this.mDB.getListDestinationByShipmentUnit(getShipmentSGTIds());
    		if (c != null) {
    			this.totalDestination = c.getCount();
    			c.close();
    		}
    		
    		// Called with null; the destination label is built from the inherited helper.
    		this.destination = getTextDestination(null);
    		
    		// The active-shipment cursor is cached on the activity and reused across refreshes,
    		// which is why it is rewound with moveToFirst before each walk.
    		if (ShipmentActivity.this.mActiveShipment == null) {
				ShipmentActivity.this.mActiveShipment = ShipmentActivity.this.mDB.getActiveShipment();
			}
			
			List<String> ttCodeArray = new ArrayList<String>();
			List<Integer> numberShipmentDestination = new ArrayList<Integer>();
			
			List<String> numberShipmentArray = new ArrayList<String>();
			
    		if(ShipmentActivity.this.mActiveShipment != null) {
    			ShipmentActivity.this.mActiveShipment.moveToFirst();
				
				while(!ShipmentActivity.this.mActiveShipment.isAfterLast()) {											
					String number = ShipmentActivity.this.mActiveShipment.getString(mActiveShipment.getColumnIndexOrThrow("number"));
					// Several rows can share a shipment number, so each number is added only once
					// to the displayed list.
					if(!numberShipmentArray.contains(number))
						numberShipmentArray.add(number);
					
					Integer shipment_sgt_id  = ShipmentActivity.this.mActiveShipment.getInt(mActiveShipment.getColumnIndexOrThrow("sgt_id"));
					
					Cursor cursorMoment = ShipmentActivity.this.mDB.getMomentAtDestination(shipment_sgt_id, null);
					if (cursorMoment != null) {
						// Moments are summed across all active shipments; for example, 2 shipments
						// with 1 and 2 moments give 3.
						this.totalAtDestinationMoment = this.totalAtDestinationMoment + cursorMoment.getCount();
						cursorMoment.close();
					}
										
					int closed = ShipmentActivity.this.mActiveShipment.getInt(mActiveShipment.getColumnIndexOrThrow("closed"));
					
					// A single row with closed equal to 0 is enough to mark the whole screen as
					// having a shipment open.
					if (closed == 0)
						this.anyShipmentPendingToClose = true;

					this.totalUnitWithNoReception = this.totalUnitWithNoReception + ShipmentActivity.this.mDB.getTotalUnisWithNoReception(shipment_sgt_id);
					this.totalUnitWithReception = this.totalUnitWithReception + ShipmentActivity.this.mDB.getTotalUnisWithReception(shipment_sgt_id);
								
					ShipmentActivity.this.mActiveShipment.moveToNext();
				}
				// Joins the distinct numbers with a comma and a space; for example, ["A1", "B2"]
				// gives "A1, B2".
				this.numberShipment = Utils.myJoin(", ", numberShipmentArray);
    		}
    		
    		Log.d(TAG, "RefreshDataTask doInBackground: EXIT.");
                return null;
        }

		@Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "RefreshDataTask onPostExecute: ENTER");
            // Views are updated only while the activity is alive.
            if (!mActivityDestroyed) {
	            
            	ShipmentActivity.this.mTVShipment.setText(numberShipment);
	        	ShipmentActivity.this.mTVDestination.setText(destination);
	        	// While any shipment is open, Close App is removed, and Breakdown and Close
	        	// Shipment are shown.
	        	if (anyShipmentPendingToClose) {
	        		ShipmentActivity.this.mBtnCloseApp.setVisibility(View.GONE);
	        		ShipmentActivity.this.mBtnBreakdown.setVisibility(View.VISIBLE);
	        		// Integer.equals compares values. With 3 destinations and 3 at-destination
	        		// moments, the button is hidden; with 3 and 2, it stays visible.
	        		if (this.totalDestination.equals(this.totalAtDestinationMoment)) {
	        			ShipmentActivity.this.mBtnAtDestination.setVisibility(View.GONE);
		        	}
	        		else { 
	        			ShipmentActivity.this.mBtnAtDestination.setVisibility(View.VISIBLE);
	        		}
	        		
	        		// Deliver is offered only once at least one at-destination moment exists.
	        		if (this.totalAtDestinationMoment.equals(0)) {
	        			ShipmentActivity.this.mBtnDeliver.setVisibility(View.GONE);
	        		}
	        		else {
	        			ShipmentActivity.this.mBtnDeliver.setVisibility(View.VISIBLE);
	        		}

	        		ShipmentActivity.this.mBtnCloseShipment.setVisibility(View.VISIBLE);
	        	}
	        	else {
	        		// When every shipment is closed, Close App is the only button left visible.
	        		ShipmentActivity.this.mBtnCloseApp.setVisibility(View.VISIBLE);
	        		ShipmentActivity.this.mBtnBreakdown.setVisibility(View.GONE);
	        		ShipmentActivity.this.mBtnAtDestination.setVisibility(View.GONE);
	        		ShipmentActivity.this.mBtnDeliver.setVisibility(View.GONE);
	        		ShipmentActivity.this.mBtnCloseShipment.setVisibility(View.GONE);
	        	}
            }
        	
            Log.d(TAG, "RefreshDataTask onPostExecute: EXIT");
        }
		
    }	
}
