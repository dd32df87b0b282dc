/*
 * Entry gate that makes sure location, camera and storage permissions are held before InitActivity
 * is started. On API 23 and later it checks the permissions and, if any is missing, asks for them
 * with request code 1; the answer arrives in onRequestPermissionsResult, which checks again and
 * either moves on or shows a retry button and a notice. Below API 23 it moves on at once, since
 * those permissions are granted at install time there.
 */
package mTrack;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CheckPermissionsActivity extends Activity {

    private final String TAG = getClass().getSimpleName();

    private Button mBtnShowPermissionsAgain = null;
    private TextView mTVAllPermissionsRequired= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If running Android 6.0 or later, check runtime permissions first
        if (Build.VERSION.SDK_INT >= 23) {
            // Check permissions (Android 6.0)
            checkPermissionsAPI23();
        } else {
            // If not running Android 6.0, calling to init Activity
            gotoInitActivity();
        }

        // The layout is set after the check because the permission answer is delivered only after
        // onCreate returns, by which time the button and text view below exist.
        setContentView(R.layout.activity_check_permissions);

        mBtnShowPermissionsAgain = (Button)findViewById(R.id.btnShowPermissions);
        mTVAllPermissionsRequired = (TextView)findViewById(R.id.textAllPermissionsRequired);

        mBtnShowPermissionsAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsAPI23();
            }
        });

        // By default this Button is clickable, but not visible
        mBtnShowPermissionsAgain.setVisibility(View.INVISIBLE);
        mTVAllPermissionsRequired.setVisibility(View.INVISIBLE);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
        
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
	private void gotoInitActivity(){
        startActivity(new Intent(this, InitActivity.class));
	}

	/**
	 * Check permissions for Android Api 23 or later
	 */
	private void checkPermissionsAPI23() {
        String [] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE };

        boolean locationOK = canAccessLocation();
        boolean cameraOK = canAccessCamera();
        boolean storageOK = canAccessWriteExternalStorage();

        if (locationOK && cameraOK && storageOK){
            gotoInitActivity();
        } else {
            // The request code 1 must match the case in onRequestPermissionsResult; the array asks
            // for fine location only, while canAccessLocation also needs coarse.
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

	private boolean canAccessLocation() {
		// Both fine and coarse location must be granted for this to be true.
		return (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
	}

    private boolean canAccessCamera() {
        return (hasPermission(Manifest.permission.CAMERA));
    }

    private boolean canAccessWriteExternalStorage() {
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
		// For a call from this app's own process this reports whether the app itself holds the
		// permission.
		return (checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        switch (requestCode) {
            case 1: {
                // Permission state is read again rather than taken from grantResults, so the
                // decision matches what the system now holds even if the user granted only some.
                boolean locationOK = canAccessLocation();
                boolean cameraOK = canAccessCamera();
                boolean storageOK = canAccessWriteExternalStorage();

                if (locationOK && cameraOK && storageOK){
                    gotoInitActivity();
                } else {
                    // The button calls checkPermissionsAPI23 again, which re-requests the
                    // permissions while any is still missing.
                    mBtnShowPermissionsAgain.setVisibility(View.VISIBLE);
                    mTVAllPermissionsRequired.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
    }
}
