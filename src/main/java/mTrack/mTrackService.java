/*
 * Runs as an Android service that records location fixes for open shipments in the local database
 * and uploads pending records to a server. onStartCommand registers a receiver for
 * "mTrackMomentCreated" broadcasts, reads the location refresh period, takes a short wake lock,
 * registers this object for GPS or network updates, and starts an initial sync. Each fix accepted
 * in onLocationChanged starts SaveLocationTask, which writes one location row per qualifying
 * shipment and then calls synchronize. Each broadcast starts SynchronizeTask. synchronize posts
 * pending moments, units, locations, inspections, inspection pictures, incidences and incidence
 * pictures in that order, updating a row only when the server's JSON reply carries an "id". The
 * mSyncRunning flag is shared by all three tasks so that a task finding it set skips its sync, and
 * each task sends "mTrackServiceStarted" before its work and "mTrackServiceFinished" after it.
 */
package mTrack;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import database.DatabaseHelper;

import network.POSTRequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Utils;

/**
 * Implements LocationListener itself, so the same instance is passed to requestLocationUpdates and
 * requestSingleUpdate and receives every fix in onLocationChanged.
 */
public class mTrackService extends Service implements LocationListener {

    private static final String TAG = "mTrackService";

    /**
     * A fix is accepted only if its reported accuracy radius is below 200 metres; for example an
     * accuracy of 250 is rejected and a fresh fix is requested later.
     */
    private static final float MAX_DISTANCE_ACCURACY_LOCATION = 200.0f;
    /**
     * Upper bound on Location.getSpeed, which Android reports in metres per second, so 50
     * corresponds to 180 km/h; a fix at exactly 50 is rejected because the check is strict.
     */
    private static final float MAX_SPEED_LOCATION = 50.0f;
    /**
     * Obtained from the application object; onStartCommand, synchronize and SaveLocationTask each
     * assign it, so it is set once any of them has run.
     */
    private DatabaseHelper mDB = null;
    /**
     * Last accepted fix, or the provider's last known location taken at start, which may be null;
     * read by the getters and by SaveLocationTask for speed.
     */
    Location mLocation;
    protected LocationManager mLocationManager;
    /**
     * Provider states are read at start and again in the delayed recheck posted by
     * onLocationChanged.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    /**
     * Cached values: the getters refresh them from mLocation when it is set and otherwise return
     * the previous value, which starts at 0.
     */
    double mLatitude;
    double mLongitude;
    float mSpeed;
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 metros
    /**
     * A new partial wake lock is created on every start command, each with a 10-second timeout.
     */
    private PowerManager.WakeLock cpuWakeLock = null;
    /**
     * Kept so the receiver can be unregistered on the next start command or in onDestroy.
     */
    private BroadcastReceiver mBroadCastReceiverMomentCreated = null;
    /**
     * Created when the service object is constructed, which Android does on the main thread, so
     * the delayed recheck in onLocationChanged runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set at the start of synchronize and cleared at its end; every task checks it before calling
     * synchronize, so a sync requested while one is running is skipped rather than queued.
     */
    private boolean mSyncRunning = false;


    /**
     * Minimum time between location updates in milliseconds; defaults to 60000 and is replaced by
     * the active shipment's refresh_location_period times 1000, so a period of 30 gives 30000.
     */
    private long MIN_TIME_BW_UPDATES = 60000;    // Esto seria 1 minuto
    /**
     * Token and sync URL are resolved in synchronize and cached; while either is still empty they
     * are resolved again on each sync.
     */
    private String mShipmentToken = "";
    private String mUrl = "";
    /**
     * Returned by onBind so a bound client can call getService and reach this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Hands a bound client this very service object through getService, so its public getters can
     * be called directly.
     */
    public class LocalBinder extends Binder {
        public mTrackService getService() {
            return mTrackService.this;
        }
    }

    /**
     * Runs on every start request, so repeated starts repeat each step: receiver registration,
     * period lookup, wake lock, location request and an initial sync. Returns START_STICKY so the
     * system recreates the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The receiver of an earlier start is replaced, so one broadcast starts one sync
        if (mBroadCastReceiverMomentCreated != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadCastReceiverMomentCreated);
        }
        // Define un BroadcastReceiver que sincroniza cuando la App avisa que se creo un momento
        mBroadCastReceiverMomentCreated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast starts its own SynchronizeTask; whether it actually syncs depends
                // on mSyncRunning when its background step runs.
                new SynchronizeTask().execute();
            }
        };

        // Registra el broadcast receiver para los momentos creados
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadCastReceiverMomentCreated,
                new IntentFilter("mTrackMomentCreated"));

        // The database helper must be set before the shipment cursor below is read.
        mDB = ((mTrackApplication) getApplication()).getDatabaseHelper();

        // Set the location refresh period
        Cursor _shipmentCursor = mDB.getActiveShipment();
        // With no active shipment the cursor is null and the current period is kept: the 60000 ms
        // default, or a value from an earlier start.
        if (_shipmentCursor != null) {
            MIN_TIME_BW_UPDATES = _shipmentCursor.getInt(_shipmentCursor.getColumnIndexOrThrow("refresh_location_period"));
            // Converts the stored seconds to the milliseconds requestLocationUpdates expects, e.g.
            // 120 becomes 120000.
            MIN_TIME_BW_UPDATES = MIN_TIME_BW_UPDATES * 1000;

            _shipmentCursor.close();
        }

        // Adquire the CPU WakeLock
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off.
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mTrack:mTrackService");
        // The 10000 ms timeout releases the lock by itself after 10 seconds, so it covers the
        // start-up work here and not the whole tracking period.
        cpuWakeLock.acquire(10000);

        // Inicia la obtencion de la localizacion
        try {
            // Reset before reading the last known location; if neither provider is enabled it
            // stays null and the getters return cached values.
            mLocation = null;
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, no updates are requested at all and the service only syncs.
            if (isGPSEnabled || isNetworkEnabled) {
                this.canGetLocation = true;
                // First try the GPS provider, otherwise the network provider
                if (isGPSEnabled) {
                    if (mLocation==null) {
                        // Registers this listener for GPS fixes at least MIN_TIME_BW_UPDATES ms
                        // and 10 m apart; while GPS is on, the network provider is not registered.
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (mLocationManager!=null){
                            // The last known GPS fix can be null when the provider has none yet.
                            mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }
                } else if (isNetworkEnabled) {
                    // The network provider is used only when GPS is off, with the same time and
                    // distance limits.
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");
                    if (mLocationManager!=null){
                        mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a SecurityException when location permission is missing,
            // is printed and the start continues to the initial sync.
            e.printStackTrace();
        }

        // A sync starts on every start command, whether or not location updates were registered.
        new InitialSyncTask().execute();
        return START_STICKY;
    }


    /**
     * Accepts a fix only when both its accuracy and its speed are under their limits. For example,
     * accuracy 30 with speed 12 is stored, while accuracy 300 is dropped and a single new fix is
     * requested 10 seconds later.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Both branches set done, so the loop body runs exactly once per call.
        Boolean done = false;
        while (!done) {
            if (location.getAccuracy() < MAX_DISTANCE_ACCURACY_LOCATION && location.getSpeed() < MAX_SPEED_LOCATION) {

                    done = true;
                    mLocation = location;
                    // The task reads mLocation when its background step runs, not the location
                    // object passed to this call.
                    new SaveLocationTask().execute();

            } else {
                // The recheck runs 10 s later on the main looper, which is not blocked meanwhile.
                // If neither provider is enabled then, no single update is asked for and the
                // periodic updates go on.
                done = true;
                // Rejected fixes are never stored; instead one fresh fix is asked for after 10000
                // ms.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Provider states are read again because they may have changed since
                        // start.
                        isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        // La nueva localizacion llega en otra llamada a onLocationChanged
                        if (isGPSEnabled){
                            // A null looper makes the single update arrive on the calling thread's
                            // looper, here the main one.
                            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mTrackService.this, null);
                        }else if (isNetworkEnabled){
                            mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mTrackService.this, null);
                        }
                    }
                }, 10000);
            }
        }
    }


    /**
     * Returns the latitude of mLocation when a fix exists and refreshes the cache; with no fix it
     * returns the cached value, which is 0.0 if no fix was ever seen.
     */
    public double getLatitude(){
        if(mLocation != null){
            mLatitude = mLocation.getLatitude();
        }
        // return latitude
        return mLatitude;
    }


    /**
     * Same caching rule as getLatitude, applied to longitude.
     */
    public double getLongitude(){
        if(mLocation != null){
            mLongitude = mLocation.getLongitude();
        }
        // return longitude
        return mLongitude;
    }


    /**
     * Speed is in metres per second; SaveLocationTask reads speed from mLocation directly rather
     * than through this getter.
     */
    public float getSpeed(){
        if(mLocation != null){
            mSpeed = mLocation.getSpeed();
        }
        // return speed
        return mSpeed;
    }


    /**
     * Provider changes are not handled in these callbacks; provider states are checked again only
     * in the delayed recheck in onLocationChanged.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }


    @Override
    public void onProviderEnabled(String provider) {
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    /**
     * Unregisters the receiver held in the field, stops the location updates and a pending recheck,
     * and releases the wake lock only if its timeout has not already released it.
     */
    @Override
    public void onDestroy() {
        if (mBroadCastReceiverMomentCreated != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadCastReceiverMomentCreated);
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        // A null token removes every pending callback and message of this handler.
        mHandler.removeCallbacksAndMessages(null);
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
    }


    /**
     * Runs on a task's background thread. Without an internet connection it only sets and clears
     * mSyncRunning. Otherwise it resolves the token and URL when needed and runs the seven upload
     * passes in a fixed order, with inspections posted before incidences and incidences before
     * incidence pictures.
     */
    private void synchronize() {

        Log.d(TAG, "synchronize. ENTER");

        mSyncRunning = true;

        Integer _connectionType = Utils.getInternetConnectionType(getApplicationContext());

        Log.d(TAG, "synchronize. internet_connection_type: " + _connectionType.toString());

        // -1 indica que no hay conexion a internet
        if (_connectionType != -1) {

            // Obtiene los datos del Shipment activo
            if (mShipmentToken.equals("") || mUrl.equals("")) {
                // Guards against the helper not being set yet when synchronize is reached.
                if (mDB == null) {
                    mDB = ((mTrackApplication) getApplication()).getDatabaseHelper();
                }

                // The active shipment's token is preferred and the last shipment is the fallback;
                // with neither, the token stays empty.
                Cursor _shipmentCursor = mDB.getActiveShipment();
                if (_shipmentCursor != null) {
                    mShipmentToken = _shipmentCursor.getString(_shipmentCursor.getColumnIndexOrThrow("token"));
                    _shipmentCursor.close();
                } else {
                    // Si no hay un Shipment activo obtiene el ultimo
                    _shipmentCursor = mDB.getLastShipment();
                    if (_shipmentCursor != null) {
                        mShipmentToken = _shipmentCursor.getString(_shipmentCursor.getColumnIndexOrThrow("token"));
                        _shipmentCursor.close();
                    }
                }

                // Obtiene el URL de sync
                mUrl = ((mTrackApplication) getApplication()).getUrl(Utils.mySubstring(mShipmentToken, 2));
            }

            // Sincroniza todos los datos
            POSTRequestUtils _postRequestUtils = new POSTRequestUtils(mUrl);
            // A single POSTRequestUtils built for this URL is shared by all seven passes.
            syncMoment(_postRequestUtils);
            syncShipmentUnits(_postRequestUtils);
            syncTrackLocation(_postRequestUtils);
            syncInspection(_postRequestUtils);
            syncInspectionPicture(_postRequestUtils);
            syncIncidence(_postRequestUtils);
            syncIncidencePicture(_postRequestUtils);
        }


        mSyncRunning = false;

        Log.d(TAG, "synchronize. EXIT");
    }


    /**
     * Posts each pending location row. A row with latitude or longitude exactly 0 is marked with 0
     * without being posted. A posted row is marked only when the reply parses as JSON with an id,
     * so a null reply, bad JSON or a missing id leaves it pending for the next sync.
     */
    private void syncTrackLocation(POSTRequestUtils _postRequestUtils) {
        Log.d(TAG, "syncTrackLocation. ENTER");

        //Procesa todos los tracks pendientes
        Cursor _locationCursor = mDB.getListDirtyLocation();
        if (_locationCursor != null) {

            _locationCursor.moveToFirst();
            while (!_locationCursor.isAfterLast()) {

                Double _latitude = _locationCursor.getDouble(_locationCursor.getColumnIndexOrThrow("latitude"));
                Double _longitude = _locationCursor.getDouble(_locationCursor.getColumnIndexOrThrow("longitude"));

                // The comparison is exact, so either coordinate being 0 counts as having no
                // position; for example (0.0, -58.4) is never posted.
                if (_latitude == 0 || _longitude == 0){
                    mDB.updateLocationDirty(_locationCursor, 0);
                }else{
                    //Postea el track
                    String _response = _postRequestUtils.uploadTrackLocation(_locationCursor);
                    if (_response != null) {
                        Log.d(TAG, "syncTrackLocation. response: " + _response);

                        try {
                            JSONObject _jsonObject = new JSONObject(_response);
                            if (_jsonObject.has("id")) {

                                // Actualiza el Track como procesado
                                mDB.updateLocationDirty(_locationCursor, 0);
                            }
                        } catch (JSONException e) {
                            // A reply that fails to parse is logged, and the row stays pending.
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
                _locationCursor.moveToNext();
            }
            _locationCursor.close();
        }

        Log.d(TAG, "syncTrackLocation. EXIT");
    }


    /**
     * Moments without a position are handled in one of two ways. A TRACK_START moment borrows the
     * first non-zero location recorded for its shipment and is not posted in this pass. Any other
     * moment is marked with 0 without being posted. Moments with a position are posted and updated
     * with the id from the reply.
     */
    private void syncMoment(POSTRequestUtils _postRequestUtils) {
        Log.d(TAG, "syncMoment. ENTER");

        //Procesa todos los momentos
        Cursor _momentCursor = mDB.getListMoment(1, null);

        if (_momentCursor != null) {
            _momentCursor.moveToFirst();
            while (!_momentCursor.isAfterLast()) {
                Double _latitude = _momentCursor.getDouble(_momentCursor.getColumnIndexOrThrow("latitude"));
                Double _longitude = _momentCursor.getDouble(_momentCursor.getColumnIndexOrThrow("longitude"));

                if (_latitude.equals(0.0) || _longitude.equals(0.0)) {

                    Integer _momentType = _momentCursor.getInt(_momentCursor.getColumnIndexOrThrow("type"));
                    if (_momentType.equals(DatabaseHelper.TRACK_START)) {
                        //Buscar el primer registro de tracking registrado y utilizar la posicion geografica para
                        //establecerla como posicion inicial del shipment

                        Integer _shipmentId = _momentCursor.getInt(_momentCursor.getColumnIndexOrThrow("shipment_sgt_id"));


                        // Locations of the moment's shipment are scanned in cursor order for the
                        // first row with both coordinates non-zero.
                        Cursor _locationCursor = mDB.getListLocation(_shipmentId);
                        if (_locationCursor != null) {
                            Double _locationLatitude = 0.0;
                            Double _locationLongitude = 0.0;

                            _locationCursor.moveToFirst();
                            while (!_locationCursor.isAfterLast()) {
                                _locationLatitude = _locationCursor.getDouble(_locationCursor.getColumnIndexOrThrow("latitude"));
                                _locationLongitude = _locationCursor.getDouble(_locationCursor.getColumnIndexOrThrow("longitude"));

                                // Stops at the first usable row. If there is none, the loop ends
                                // holding the last row's values, which the check below rejects
                                // because one of them is zero; an empty cursor leaves both at 0.0,
                                // which is rejected too.
                                if (!_locationLatitude.equals(0.0) && !_locationLongitude.equals(0.0)) break;

                                _locationCursor.moveToNext();
                            }

                            if (!_locationLatitude.equals(0.0) && !_locationLongitude.equals(0.0)) {

                                ContentValues _updatedValues = new ContentValues();
                                _updatedValues.put("latitude", _locationLatitude);
                                _updatedValues.put("longitude", _locationLongitude);
                                // The borrowed position is stored with speed 0.
                                _updatedValues.put("speed", 0);

                                mDB.updateMomentLocation(_momentCursor, _updatedValues);
                            }

                            _locationCursor.close();
                        }
                    } else {
                        // Sin posicion geografica: marca el momento como procesado
                        mDB.updateMomentDirty(_momentCursor, 0, null);
                    }
                } else {

                    //Postea el momento
                    String _response = _postRequestUtils.uploadMoment(_momentCursor);
                    if (_response != null) {

                        Log.d(TAG, "syncMoment. response: " + _response);

                        try {
                            JSONObject _jsonObject = new JSONObject(_response);
                            if (_jsonObject.has("id")) {

                                // Actualiza el Moment como procesado
                                mDB.updateMomentDirty(_momentCursor, 0, _jsonObject.getInt("id"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
                _momentCursor.moveToNext();
            }
            _momentCursor.close();
        }

        Log.d(TAG, "syncMoment. EXIT");
    }


    /**
     * Posts every inspection returned by the list query and stores the server id from the reply; a
     * row without a usable reply is left unchanged and comes back on the next sync.
     */
    private void syncInspection(POSTRequestUtils _postRequestUtils) {
        Log.d(TAG, "syncInspection. ENTER");

        Cursor _inspectionCursor = mDB.getListInspection(1, null, null, null);
        if (_inspectionCursor != null) {
            _inspectionCursor.moveToFirst();
            while (!_inspectionCursor.isAfterLast()) {

                //Postea la inspeccion
                String _response = _postRequestUtils.uploadInspection(_inspectionCursor);
                if (_response != null) {
                    Log.d(TAG, "syncInspection. response: " + _response);

                    try {
                        JSONObject _jsonObject = new JSONObject(_response);
                        if (_jsonObject.has("id")) {


                            // Actualiza el Inspeccion como procesado
                            mDB.updateInspection(_inspectionCursor, 0, _jsonObject.getInt("id"));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                _inspectionCursor.moveToNext();
            }
            _inspectionCursor.close();
        }

        Log.d(TAG, "syncInspection. EXIT");
    }


    /**
     * Posts each listed unit through updateShipmentUnit and logs under the syncInspection tags. On
     * a reply with an id it stores 0 together with the reply's tt_code, or null when the reply has
     * none.
     */
    private void syncShipmentUnits(POSTRequestUtils _postRequestUtils) {
        Cursor _unitCursor;

        Log.d(TAG, "syncInspection. ENTER");

        _unitCursor = mDB.getListDirtyUnit(1);
        if (_unitCursor != null) {
            _unitCursor.moveToFirst();
            while (!_unitCursor.isAfterLast()) {

                //Postea la unidad
                Integer _unitId = _unitCursor.getInt(_unitCursor.getColumnIndexOrThrow("_id"));

                String _response = _postRequestUtils.updateShipmentUnit(_unitCursor);
                if (_response != null) {
                    Log.d(TAG, "syncInspection. response: " + _response);

                    try {
                        JSONObject _jsonObject = new JSONObject(_response);
                        if (_jsonObject.has("id")) {

                            String _ttCode = null;

                            if (_jsonObject.has("tt_code")) {
                               _ttCode = _jsonObject.getString("tt_code");
                            }

                            // The row is addressed by the _id read before the post, not by the
                            // cursor's position.
                            mDB.updateShipmentUnit(_unitId, 0, null ,null ,null,_ttCode, null);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                _unitCursor.moveToNext();
            }

            _unitCursor.close();
        }
        Log.d(TAG, "syncInspection. EXIT");
    }


    /**
     * Posts each listed inspection picture together with the service's content resolver, and
     * stores the returned id.
     */
    private void syncInspectionPicture(POSTRequestUtils _postRequestUtils) {
        Log.d(TAG, "syncInspectionPicture. ENTER");

        Cursor _inspectionPictureCursor = mDB.getListInspectionPicture(1, null, null);
        if (_inspectionPictureCursor != null) {
            _inspectionPictureCursor.moveToFirst();
            while (!_inspectionPictureCursor.isAfterLast()) {

                //Postea las imagenes de las inspecciones
                String _response = _postRequestUtils.uploadInspectionPicture(_inspectionPictureCursor, getContentResolver());
                if (_response != null) {
                    Log.d(TAG, "syncInspectionPicture. response: " + _response);

                    try {
                        JSONObject _jsonObject = new JSONObject(_response);
                        if (_jsonObject.has("id")) {

                            // Actualiza la InsectionPicture como procesada
                            mDB.updateInspectionPicture(_inspectionPictureCursor, 0, _jsonObject.getInt("id"));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                _inspectionPictureCursor.moveToNext();
            }
            _inspectionPictureCursor.close();
        }

        Log.d(TAG, "syncInspectionPicture. EXIT");
    }


    /**
     * Posts only incidences whose inspection already has a non-zero sgt_id, which is sent as the
     * ShipmentByProductUUID; the rest are skipped and come back on a later sync. Inspection
     * lookups are cached by inspection_id, so consecutive incidences of one inspection share a
     * cursor: incidences for inspections 4, 4, 7 make two queries.
     */
    private void syncIncidence(POSTRequestUtils _postRequestUtils) {
        Log.d(TAG, "syncIncidence. ENTER");

        Cursor _inspectionCursor = null;

        Cursor _incidenceCursor = mDB.getListIncidence(null, 1);
        if (_incidenceCursor != null) {
            Integer _inspectionId = null;
            Integer _lastInspectionId = null;


            _incidenceCursor.moveToFirst();
            while (!_incidenceCursor.isAfterLast()) {

                _inspectionId = _incidenceCursor.getInt(_incidenceCursor.getColumnIndexOrThrow("inspection_id"));
                if (_inspectionId != null) {

                    // _lastInspectionId starts null, so the first row always runs a query.
                    if (!_inspectionId.equals(_lastInspectionId)) {
                        // Obtiene la inspeccion asociada a la incidencia
                        if (_inspectionCursor != null) _inspectionCursor.close();
                        // The previous inspection cursor is closed just before this query replaces
                        // it, so at most one is open at a time.
                        _inspectionCursor = mDB.getListInspection(null, null, null, _inspectionId);
                        _lastInspectionId = _inspectionId;
                    }

                    if (_inspectionCursor != null) {
                        //Obtiene el sgt_id de la Inpspeccion que es el ShipmentByProductUUID
                        Integer _shipmentByProductUUID = _inspectionCursor.getInt(_inspectionCursor.getColumnIndexOrThrow("sgt_id"));
                        // An sgt_id of 0 means the inspection has no server id yet, so its
                        // incidence is not posted.
                        if (_shipmentByProductUUID != null && _shipmentByProductUUID != 0) {

                            // Postea la incidencia
                            String _response = _postRequestUtils.uploadIncidence(_incidenceCursor, _shipmentByProductUUID);
                            if (_response != null) {
                                Log.d(TAG, "syncIncidence. response: " + _response);

                                try {
                                    JSONObject _jsonObject = new JSONObject(_response);
                                    // Also rejects a JSON null id, which has() accepts but getInt
                                    // would fail on.
                                    if (_jsonObject.has("id") && !_jsonObject.isNull("id")) {

                                        // Actualiza la Incidencia como procesada
                                        mDB.updateIncidence(_incidenceCursor, 0, _jsonObject.getInt("id"));
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        }
                    }
                }
                _incidenceCursor.moveToNext();
            }
            _incidenceCursor.close();
            // Closes the cached inspection cursor still open from the last row.
            if (_inspectionCursor != null) _inspectionCursor.close();
        }

        Log.d(TAG, "syncIncidence. EXIT");
    }


    /**
     * Handles one upload reply for the picture under the cursor. A null reply, unparsable JSON or
     * a reply without an id leaves the picture pending; a JSON null id makes getInt throw, which
     * is caught and logged.
     */
    private void updateIncidencePicture(String _response, Cursor _incidencePictureCursor) {
        if (_response != null) {
            Log.d(TAG, "uploadIncidencePicture. response: " + _response);

            try {
                JSONObject _jsonObject = new JSONObject(_response);
                if (_jsonObject.has("id")) {

                    // Actualiza la IncidencePicture como procesada
                    mDB.updateIncidencePicture(_incidencePictureCursor, 0, _jsonObject.getInt("id"));
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }


    /**
     * Follows the caching pattern of syncIncidence, keyed by incidence_id: each picture is posted
     * with its incidence's sgt_id, and the incidence cursor is replaced only when the id changes
     * between consecutive rows.
     */
    private void syncIncidencePicture(POSTRequestUtils _postRequestUtils) {

        Log.d(TAG, "syncIncidencePicture: ENTER");

        Cursor _incidenceCursor = null;

        Cursor _incidencePictureCursor = mDB.getListIncidencePicture(1, null);
        if (_incidencePictureCursor != null) {

            // Begining of loop params
            Integer _incidenceId = null;
            Integer _lastIncidenceId = null;

            _incidencePictureCursor.moveToFirst();
            while (!_incidencePictureCursor.isAfterLast()) {

                _incidenceId = _incidencePictureCursor.getInt(_incidencePictureCursor.getColumnIndexOrThrow("incidence_id"));
                if (_incidenceId != null) {

                    if (!_incidenceId.equals(_lastIncidenceId)) {
                        // Obtiene la incidencia asociada a la insidenciaPicture
                        if (_incidenceCursor != null) _incidenceCursor.close();
                        // The incidence is queried by its id with the second filter null, whereas
                        // syncIncidence passes 1 in that position to list rows for upload.
                        _incidenceCursor = mDB.getListIncidence(_incidenceId, null);

                        _lastIncidenceId = _incidenceId;
                    }

                    if (_incidenceCursor != null) {
                        //Obtiene el sgt_id de la Incidencia que es el IncidenceUUID
                        Integer _incidenceUUID = _incidenceCursor.getInt(_incidenceCursor.getColumnIndexOrThrow("sgt_id"));
                        // As in syncIncidence, an sgt_id of 0 means the incidence has not reached
                        // the server yet, so the picture is skipped and stays dirty.
                        if (_incidenceUUID != 0) {

                            // Postea la Incidencia
                            String _response = _postRequestUtils.uploadIncidencePicture(_incidencePictureCursor, _incidenceUUID);
                            updateIncidencePicture(_response, _incidencePictureCursor);
                        }
                    }

                }
                _incidencePictureCursor.moveToNext();
            }
            _incidencePictureCursor.close();
            // Closes the cached incidence cursor still open from the last row.
            if (_incidenceCursor != null) _incidenceCursor.close();
        }

        Log.d(TAG, "syncIncidencePicture: EXIT");
    }



    /**
     * Sent from onPreExecute, which AsyncTask runs on the main thread before the background step;
     * received by components registered with LocalBroadcastManager for this action.
     */
    private void sendNormalInitBroadcast() {
        Intent intent = new Intent("mTrackServiceStarted");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Sent after the background step, including when the sync was skipped because mSyncRunning was
     * set.
     */
    private void sendNormalFinishBroadcast() {
        Intent intent = new Intent("mTrackServiceFinished");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Started for each accepted fix: stores the current position for qualifying shipments, then
     * syncs within the same background step.
     */
    private class SaveLocationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            sendNormalInitBroadcast();
        }


        @Override
        protected Void doInBackground(Void... voids) {

            Log.d(TAG, "SaveLocationTask. doInBackground: ENTER ");

            // Fetched again here so the background step does not depend on mDB already being set.
            mDB = ((mTrackApplication) getApplication()).getDatabaseHelper();

            //Crea el track
            Cursor _shipmentsCursor = mDB.getActiveShipment();
            if (_shipmentsCursor != null) {
                // Coordinates are read once before the loop, so every qualifying shipment gets the
                // same position.
                Double _longitude = getLongitude();
                Double _latitude = getLatitude();

                // Every row returned by getActiveShipment is walked from the first.
                _shipmentsCursor.moveToFirst();
                while (!_shipmentsCursor.isAfterLast()) {
                    int _shipmentId = _shipmentsCursor.getInt(_shipmentsCursor.getColumnIndexOrThrow("sgt_id"));
                    int _shipmentClosed = _shipmentsCursor.getInt(_shipmentsCursor.getColumnIndexOrThrow("closed"));
                    int _totalUnitsNoDelivered = mDB.getTotalUnisNoDelivered(_shipmentId);

                    // A location is written only for an open shipment that still has undelivered
                    // units; closed 0 with 3 units left writes a row, while closed 0 with 0 left
                    // or closed 1 writes none.
                    if (_shipmentClosed == 0 && _totalUnitsNoDelivered > 0) {

                        ContentValues _contentLocation = new ContentValues();
                        _contentLocation.put("latitude", _latitude);
                        _contentLocation.put("longitude", _longitude);
                        // mLocation is set here, because this task is started only right after
                        // onLocationChanged assigns it.
                        _contentLocation.put("speed", mLocation.getSpeed());
                        // Marked dirty so that a later sync posts the row.
                        _contentLocation.put("dirty", 1);
                        _contentLocation.put("shipment_sgt_id", _shipmentId);

                        mDB.createLocation(_contentLocation);
                    }
                    _shipmentsCursor.moveToNext();
                }
                _shipmentsCursor.close();
            }

            if(!mSyncRunning) {
                synchronize();
            }

            Log.d(TAG, "SaveLocationTask. doInBackground: EXIT ");

            return null;
        }


        @Override
        protected void onPostExecute(Void results) {
            sendNormalFinishBroadcast();
        }

    }


    /**
     * Started for each mTrackMomentCreated broadcast; it only syncs, between the start and finish
     * broadcasts.
     */
    private class SynchronizeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            sendNormalInitBroadcast();
        }


        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "SynchronizeTask. doInBackground: ENTER ");

            if(!mSyncRunning) {
                synchronize();
            }

            Log.d(TAG, "SynchronizeTask. doInBackground: EXIT ");

            return null;
        }


        @Override
        protected void onPostExecute(Void results) {
            sendNormalFinishBroadcast();
        }

    }


    /**
     * Started from onStartCommand on every start command; it runs the same body as SynchronizeTask
     * under its own log tag.
     */
    private class InitialSyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            sendNormalInitBroadcast();
        }


        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "InitialSyncTask. doInBackground: ENTER ");

            if(!mSyncRunning) {
                synchronize();
            }

            Log.d(TAG, "InitialSyncTask. doInBackground: EXIT ");

            return null;
        }


        @Override
        protected void onPostExecute(Void results) {
            sendNormalFinishBroadcast();
        }

    }

}
