/*
 * Shows, for six kinds of record, how many rows are pending and how many have a timestamp after
 * the end of yesterday, and lets the user start a synchronization when anything is pending. Each
 * onResume and each finish broadcast from the service runs SyncReportTask, which counts rows off
 * the main thread, writes "pending/total" into six text views and shows or hides the sync button.
 * A sync tap needs a network connection and no sync already running. It launches the service,
 * registers a one-shot receiver for the finish broadcast and sets the synchronizing flag, which
 * the receiver and onResume clear again.
 */
package mTrack;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import utils.CustomActivity;
import utils.Utils;

public class SyncReportActivity extends CustomActivity {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Progress dialog shown by each SyncReportTask from onPreExecute until onPostExecute; every
	 * new task replaces the reference.
	 */
	private ProgressDialog pd = null;	
	/**
	 * Set in onDestroy and cleared in onResume; onPostExecute dismisses the dialog only while it
	 * is false.
	 */
	private boolean mActivityDestroyed  = false;
	private Button mBtnSync = null;
	private Button mBtnBack = null;
	/**
	 * Receiver for the service's finish broadcast, kept in a field so a later sync tap and
	 * onDestroy can unregister it.
	 */
	private BroadcastReceiver mBroadCastReceiverForFinishService = null;
	/**
	 * True from a sync tap until the finish broadcast or the next onResume; while it is true,
	 * further taps do nothing.
	 */
	private Boolean synchronizing = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		Log.d(TAG, "onCreate. ENTER");
		
		super.onCreate(savedInstanceState);		

		setContentView(R.layout.activity_sync_report);

		mBtnSync = (Button) findViewById(R.id.btnSync);
		mBtnBack = (Button) findViewById(R.id.btnBack);
				
		mBtnSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vi) {

				Integer internet_connection_type = Utils.getInternetConnectionType(getApplicationContext());
				
				Log.d(TAG, "setOnClickListener. internet_connection_type: " + internet_connection_type.toString());
				
				// The code treats -1 as no connection: that branch plays the failure sound and
				// shows the no-internet toast instead of syncing.
				if (internet_connection_type != -1) {

					if (!synchronizing) {

						LaunchService();
						
						// The receiver unregisters itself on the first finish broadcast, so a
						// later broadcast will not refresh the counts twice. A receiver left by an
						// earlier tap is unregistered first, so the field holds the only one.
						if (mBroadCastReceiverForFinishService != null)
						{
							LocalBroadcastManager.getInstance(SyncReportActivity.this).unregisterReceiver(mBroadCastReceiverForFinishService);
						}
						mBroadCastReceiverForFinishService = new BroadcastReceiver() {
					        @Override
					        public void onReceive(Context context, Intent intent) {

					        	// Clears the flag so the next tap can start another sync.
					        	synchronizing = false;
					        	
    							if (mBroadCastReceiverForFinishService != null)
    							{
    								LocalBroadcastManager.getInstance(SyncReportActivity.this).unregisterReceiver(mBroadCastReceiverForFinishService);
    							}
    							
					        	// Recounts after the service finishes, so the screen shows the
					        	// rows as they stand after the sync.
					        	new SyncReportTask().execute();
					        }
					    };
					    
					    LocalBroadcastManager.getInstance(SyncReportActivity.this).registerReceiver(mBroadCastReceiverForFinishService, new IntentFilter("mTrackServiceFinished"));					

					    // The receiver is registered before synchronizeService runs, so a finish
					    // broadcast sent from that call cannot arrive unheard.
					    synchronizeService();
					    
					    // The finish receiver and onResume are the two places that set this back
					    // to false.
					    synchronizing = true;
					}
				} else {
					Utils.playKOSound(SyncReportActivity.this, 1, true);
					Toast.makeText(SyncReportActivity.this, getString(R.string.synchronization_no_internet), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// Hidden until the first SyncReportTask finds pending rows.
		mBtnSync.setVisibility(View.INVISIBLE);

		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vi) {
				finish();
			}
		});


		Log.d(TAG, "onCreate. EXIT");
	}	

	@Override
	public void onDestroy() {

		Log.d(TAG, "onDestroy. ENTER");

		mActivityDestroyed = true;
		
		// Unregisters a receiver still waiting for the finish broadcast so it does not outlive the
		// activity.
		if (mBroadCastReceiverForFinishService != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadCastReceiverForFinishService);
		}
				
		Log.d(TAG, "onDestroy. EXIT");
		super.onDestroy();
	}

	@Override
	public void onResume() {

		Log.d(TAG, "onResume. ENTER");
		
		// Reset on every return to the screen, so taps work again even if no finish broadcast
		// arrived while it was away.
		synchronizing = false;
		
		mActivityDestroyed = false;
						
		// Refreshes the counts each time the activity comes to the foreground, including the first
		// time after onCreate.
		new SyncReportTask().execute();
		
		super.onResume();

		Log.d(TAG, "onResume. ENTER");
	}
	
	@Override
	public void onPause() {

		Log.d(TAG, "onPause. ENTER");

		super.onPause();
		
		Log.d(TAG, "onPause. EXIT");
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	super.onCreateOptionsMenu(menu);
    	
        // Removes the synchronize entry from the menu built by the superclass for this screen.
        hideMenuItem(R.id.synchronize);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three ids are checked one after another, and every selection, matched or not, is
        // still passed to the superclass.
        int id = item.getItemId();

        if (id == R.id.send_database) {
    		sendDatabase();
        }
        
        if (id == R.id.see_units) {

        	Intent intent = new Intent (SyncReportActivity.this, ListUnitActivity.class);
            startActivity(intent);
        }

        if (id == R.id.clean_data) {
    		cleanApp();
        }

        return super.onOptionsItemSelected(item);
    }
    	
	/**
	 * Counts pending and recent rows for six tables in the background and publishes them to the
	 * view. The Integer fields carry the counts from doInBackground to onPostExecute and stay 0
	 * when a query returns a null cursor.
	 */
	private class SyncReportTask extends AsyncTask<Void, Void, Void>  {

		private TextView mLocation = null;
		private TextView mMoment = null;
		private TextView mPhotoInspection = null;
		private TextView mPhotoIncidence = null;
		private TextView mIncidence = null;
		private TextView mInspection = null;
		Integer pending_location = 0;
		Integer pending_moment = 0;
		Integer pending_photo_inspection = 0;
		Integer pending_inspection = 0;
		Integer pending_incidence = 0;
		Integer pending_photo_incidence = 0;
		Integer total_location = 0;
		Integer total_moment = 0;
		Integer total_photo_inspection = 0;
		Integer total_inspection = 0;
		Integer total_incidence = 0;
		Integer total_photo_incidence = 0;
		
		@Override
		protected void onPreExecute() {
			// Shown on the main thread before counting starts and dismissed in onPostExecute.
			pd = ProgressDialog.show(SyncReportActivity.this,"Synchronizing", "Working...");
		}

		@Override
		protected Void doInBackground(Void... params) {
    	    
			Log.d(TAG, "doInBackground: ENTER.");

		    // Yesterday at 23:59:59.999, so "total" counts only rows after that moment. For
		    // example, run at 10:00 on the 5th, the cutoff is the end of the 4th, and
		    // start_in_seconds is that instant divided by 1000.
		    Calendar endOfYesterday = Calendar.getInstance();
		    endOfYesterday.add(Calendar.DAY_OF_MONTH, -1);
		    endOfYesterday.set(Calendar.HOUR_OF_DAY, 23); 
		    endOfYesterday.set(Calendar.MINUTE, 59);
		    endOfYesterday.set(Calendar.SECOND, 59);
		    endOfYesterday.set(Calendar.MILLISECOND, 999);		    
		    // Converted to whole seconds before it is passed as the lower bound for each timestamp
		    // query.
		    Long start_in_seconds = endOfYesterday.getTimeInMillis()/1000;
		    
			// Location
			Cursor locationCursor = mDB.getListDirtyLocation();
			// Pending means the rows this cursor returns; a null cursor leaves the count at 0, and
			// each cursor is closed as soon as its count is read.
			if(locationCursor!=null) {
				pending_location = locationCursor.getCount();
				locationCursor.close();
			}

			// Total means rows whose timestamp is strictly greater than the cutoff, so only rows
			// from today; the same pair of queries repeats for each table below.
			Cursor totalLocationCursor = mDB.selectGenericByTimestamp("location", "timestamp", start_in_seconds, ">", null);			
			if(totalLocationCursor != null) {
				total_location = totalLocationCursor.getCount();
				totalLocationCursor.close();
			}
						
			// Moment
			Cursor momentCursor = mDB.getListMoment(1, null);
			if(momentCursor!=null) {
				pending_moment = momentCursor.getCount();
				momentCursor.close();
			}
			
			Cursor totalMomentCursor = mDB.selectGenericByTimestamp("moment", "timestamp", start_in_seconds, ">", null);
			if(totalMomentCursor != null) {
				total_moment = totalMomentCursor.getCount();
				totalMomentCursor.close();
			}
						
			// Photo Incidence
			Cursor photoIncidenceCursor = mDB.getListIncidencePicture(1, null);
			if(photoIncidenceCursor!=null) {
				pending_photo_incidence = photoIncidenceCursor.getCount();
				photoIncidenceCursor.close();
			}

			Cursor totalPhotoIncidenceCursor = mDB.selectGenericByTimestamp("incidence_photo", "timestamp", start_in_seconds, ">", null);
			if(totalPhotoIncidenceCursor != null) {
				total_photo_incidence = totalPhotoIncidenceCursor.getCount();
				totalPhotoIncidenceCursor.close();
			}
						
			// Incidence
			Cursor incidenceCursor = mDB.getListIncidence(null, 1);
			if(incidenceCursor!=null) {
				pending_incidence = incidenceCursor.getCount();
				incidenceCursor.close();
			}
			
			Cursor totalIncidenceCursor = mDB.selectGenericByTimestamp("incidence", "timestamp", start_in_seconds, ">", null);
			if(totalIncidenceCursor != null) {
				total_incidence = totalIncidenceCursor.getCount();
				totalIncidenceCursor.close();
			}
			
			// Inspection Picture
			Cursor photoInspectionCursor = mDB.getListInspectionPicture(1, null, null);
			if(photoInspectionCursor!=null) {
				pending_photo_inspection = photoInspectionCursor.getCount();
				photoInspectionCursor.close();
			}

			Cursor totalPhotoInspectionCursor = mDB.selectGenericByTimestamp("inspection_picture", "timestamp", start_in_seconds, ">", null);
			if(totalPhotoInspectionCursor != null) {
				total_photo_inspection = totalPhotoInspectionCursor.getCount();
				totalPhotoInspectionCursor.close();
			}
						
			// Inspection
			Cursor inspectionCursor = mDB.getListInspection(1, null, null, null);
			if(inspectionCursor!=null) {
				pending_inspection = inspectionCursor.getCount();
				inspectionCursor.close();
			}
						
			Cursor totalInspectionCursor = mDB.selectGenericByTimestamp("inspection", "timestamp", start_in_seconds, ">", null);
			if(totalInspectionCursor != null) {
				total_inspection = totalInspectionCursor.getCount();
				totalInspectionCursor.close();
			}
			
			Log.d(TAG, "doInBackground: EXIT.");

    		return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {
			
			Log.d(TAG, "onPostExecute: ENTER");
			
			// The views are looked up and set here because onPostExecute runs on the main thread,
			// the only one allowed to change them.
			mLocation = (TextView) findViewById(R.id.txtLocation);
			// Each view reads pending/total, for example 3/12 when the pending query returned 3
			// rows and 12 rows are newer than the cutoff.
			mLocation.setText(pending_location.toString() + "/" + total_location.toString());
			
			mMoment = (TextView) findViewById(R.id.txtMoment);
			mMoment.setText(pending_moment.toString() + "/" + total_moment.toString());

			mPhotoInspection = (TextView) findViewById(R.id.txtPhotoInspection);
			mPhotoInspection.setText(pending_photo_inspection.toString() + "/" + total_photo_inspection.toString());

			mPhotoIncidence = (TextView) findViewById(R.id.txtPhotoIncidence);
			mPhotoIncidence.setText(pending_photo_incidence.toString() + "/" + total_photo_incidence.toString());
			
			mIncidence = (TextView) findViewById(R.id.txtIncidence);
			mIncidence.setText(pending_incidence.toString() + "/" + total_incidence.toString());
			
			mInspection = (TextView) findViewById(R.id.txtInspection);
			mInspection.setText(pending_inspection.toString() + "/" + total_inspection.toString());

			// Any one pending count above zero shows the sync button; with all six at zero the
			// button is removed from the layout with GONE, not just hidden.
			boolean needToSend = pending_location > 0 || pending_moment > 0 || pending_photo_inspection > 0 || pending_photo_incidence > 0 || pending_incidence > 0 || pending_inspection > 0;
			
			if (needToSend) {
				mBtnSync.setVisibility(View.VISIBLE);
			} else {
				mBtnSync.setVisibility(View.GONE);
			}
			    			
			// The dismiss is skipped once the activity is destroyed, since the dialog's window
			// belongs to it.
			if (!mActivityDestroyed) {
				
				if (pd != null) {
					if (pd.isShowing())
					    pd.dismiss();
				}
			}

			Log.d(TAG, "onPostExecute: EXIT");
		}
	}
}
