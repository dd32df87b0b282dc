/*
 * Asks for a code and checks it against the units of one destination, marking every unit whose
 * tt_code equals the input. The destination id comes from the launching intent, or from the saved
 * state after recreation. OK first checks that the field is not empty and then runs CheckCodeTask,
 * which scans and updates the units off the main thread and then shows a validated or a
 * not-validated dialog. Confirming the validated dialog, the Back button and the back key all end
 * in finish().
 */
package mTrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import utils.CustomActivity;

public class ValidateTTCodeActivity extends CustomActivity {

	private final String TAG = getClass().getSimpleName();
	private Button mBtnOk = null;
	private Button mBtnBack = null;
	private EditText mEditTTCode = null;
	private Long mDestinationId = null;
	private Boolean mActivityDestroyed = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
	        // A missing extra gives -1.
	        mDestinationId = getIntent().getLongExtra("destinationId", -1);			
		} else {
          mDestinationId = savedInstanceState.getLong("destinationId");
		}
		
		setContentView(R.layout.activity_validate_tt_code);
		
		mBtnOk = (Button) findViewById(R.id.btnOk);
		mBtnBack = (Button) findViewById(R.id.btnBack);

		mEditTTCode = (EditText) findViewById(R.id.textTTCode);
		
		mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The task runs only when checkForm passes, so an empty code is never searched
				// for.
				if (checkForm()) {
					new CheckCodeTask().execute();    		
				}
			}
		});
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				finish();
			}
		});		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}	
	
	@Override
	protected void onDestroy() {
		
		mActivityDestroyed = true;
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Stored under the same key that onCreate reads back after recreation.
		savedInstanceState.putLong("destinationId", mDestinationId);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	private Boolean checkForm() {
		
		Boolean retval = true; 
		
		// Clears the previous error first, so a field that has been filled in shows none.
		mEditTTCode.setError(null);
		
		if (mEditTTCode.getText().length() == 0) {

			// Wrapping the message in HTML shows the error text in bold red.
			mEditTTCode.setError(Html.fromHtml("<font color='red'><b>" + getString(R.string.required_field) + "</b></font>"));
			retval = false;
		}
		
		return retval;
	}
	
	private void showTTCodeValidatedMessage() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(getString(R.string.tt_code_validated_message))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		           
		    	   public void onClick(DialogInterface dialog, int id) {
		    		   // Goes through the Back button, so confirming success closes the screen the
		    		   // same way Back does.
		    		   mBtnBack.performClick();
		           }		           
		       });
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showTTCodeNotValidatedMessage() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(getString(R.string.tt_code_not_validated_message))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		           
		    	   public void onClick(DialogInterface dialog, int id) {
		               // Only closes the dialog and leaves the screen open for another try.
		               dialog.cancel();
		           }		           
		       });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
		
    // Consume the back key here; it is handled in onKeyUp.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) 
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);       
    }

    // Route the back key through the back button.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) 
        {
        	mBtnBack.performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
/**
 * The input is copied in onPreExecute on the main thread, so the worker reads a plain string
 * instead of the EditText.
 */
private class CheckCodeTask extends AsyncTask<Void, Void, Void> {
		
		String numberShipment = "";
		String destination = "";
		Integer totalUnitsPendingDeliver = null;
		String inputTTCode = null;
		boolean ttCodeValidated = false;
		
		@Override
		protected void onPreExecute() {

			inputTTCode = mEditTTCode.getText().toString();
		}

		@Override
		protected Void doInBackground(Void... params) {

			Log.d(TAG, "RefreshDataTask doInBackground: ENTER.");

		    // Units for the ids from getShipmentSGTIds and this destination, with the remaining
		    // filters left null.
		    Cursor units = mDB.getListUnit(getShipmentSGTIds(), mDestinationId, null, null, null, null, null);
		    
		    units.moveToFirst();  
	        // Every matching unit is updated, not just the first, so a code shared by two units
	        // marks both; a null tt_code never matches.
	        while(units.isAfterLast() == false) {	           
		    	
	    	    String ttCode = units.getString(units.getColumnIndexOrThrow("tt_code"));
	    	    if ((ttCode != null) && (ttCode.equals(inputTTCode))) {
			    	    
			    	Integer unitId = units.getInt(units.getColumnIndexOrThrow("_id"));
					mDB.updateShipmentUnit(unitId, 1, null, null, 1, null, null);					
					ttCodeValidated = true;
	    	    }
	    	    
	    	    units.moveToNext();  
	        }
	        units.close();
			
			Log.d(TAG, "RefreshDataTask doInBackground: EXIT.");

    		return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {

			Log.d(TAG, "RefreshDataTask onPostExecute: ENTER");
			// No dialog is shown once the activity is destroyed, since it would need a live
			// window.
			if (!mActivityDestroyed) {
				if (ttCodeValidated) {
					showTTCodeValidatedMessage();
				} else {
					showTTCodeNotValidatedMessage();					
				}
			}
			
			Log.d(TAG, "RefreshDataTask onPostExecute: EXIT");
		}		
	}
}
