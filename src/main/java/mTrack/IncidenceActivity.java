package mTrack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import utils.CustomActivity;
import utils.Utils;

public class IncidenceActivity extends CustomActivity {

    private final String TAG = this.getClass().getSimpleName();
    private AlertDialog.Builder mBuilder = null;
    private AlertDialog mAlertDialog = null;

    private Long mIncidenceId = null;
    private ProgressDialog mPd = null;
    private Integer mShipmentUnitSGTId = null;
    private Integer mOperation = null;
    private Integer mInspectionId = null;
    private Integer mIncidenceTypeSGTId = null;
    private String mOldIncidenceType = null;
    private Boolean mFirstPictureTaken = false;
    private EditText mETRemarks = null;

    private Button mBtnPressed = null;
    private List<Button> mListButton = new ArrayList<Button>();

    private LinearLayout mGallery;

    /**
     * Static, so it is shared by all instances of this activity.
     */
    private static ArrayList<String> mImageArray;
    private Uri imageUri=null;
    private Boolean mActivityDestroyed = false;
    private static final int CAMERA_REQUEST = 1888;


    ///////////////////////////////// LIFECYCLE ////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate. ENTER");

        super.onCreate(savedInstanceState);


        // Si no hay instancia guardada, hay que recuperar los parametros del intent.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mShipmentUnitSGTId = intent.getIntExtra("shipmentUnitSGTId", -1);
            // -1 stands for absent, so a real id of -1 cannot be passed in.
            if (mShipmentUnitSGTId.intValue() == -1) mShipmentUnitSGTId = null;
            // mOperation keeps -1 when absent, unlike the other ids, and onSaveInstanceState
            // stores it unboxed.
            mOperation = intent.getIntExtra("operation", -1);

            mInspectionId = intent.getIntExtra("inspectionId", -1);
            if (mInspectionId.intValue() == -1) mInspectionId = null;
        }

        setContentView(R.layout.activity_incidence);
        mGallery = findViewById(R.id.image_gallery);

        LinearLayout llLeft = findViewById(R.id.llLeft);
        LinearLayout llRight = findViewById(R.id.llRight);

        mETRemarks = findViewById(R.id.remarks);

        // Guardar incidencia y cerrar formulario.
        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Si no hay tipo de incidencia indicamos q la seleccione,.
                if (mIncidenceTypeSGTId == null) {
                    Utils.playKOSound(IncidenceActivity.this, 1, true); // Reproducimos sonido KO.
                    // A dialog is created only when none is showing, so repeated taps do not stack
                    // alerts.
                    if (mAlertDialog != null) {
                        if (!mAlertDialog.isShowing()) {
                            mBuilder = new AlertDialog.Builder(IncidenceActivity.this);
                            mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                            mBuilder.setTitle(getString(R.string.incidence_type_required));
                            mBuilder.setMessage(getString(R.string.select_type_incidence));
                            mBuilder.setNegativeButton(getString(R.string.ok), null);
                            mAlertDialog = mBuilder.show();
                        }
                    } else {
                        mBuilder = new AlertDialog.Builder(IncidenceActivity.this);
                        mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                        mBuilder.setTitle(getString(R.string.incidence_type_required));
                        mBuilder.setMessage(getString(R.string.select_type_incidence));
                        mBuilder.setNegativeButton(getString(R.string.ok), null);
                        mAlertDialog = mBuilder.show();
                    }
                } else { // Si no hay foto mostramos mensaje.
                    if (!mFirstPictureTaken) {
                        Utils.playKOSound(IncidenceActivity.this, 1, true); // Reproducimos sonido KO.
                        if (mAlertDialog != null) {
                            if (!mAlertDialog.isShowing()) {
                                mBuilder = new AlertDialog.Builder(IncidenceActivity.this);
                                mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                                mBuilder.setTitle(getString(R.string.photo_required_title));
                                mBuilder.setMessage(getString(R.string.photo_required));
                                mBuilder.setNegativeButton(getString(R.string.ok), null);
                                mAlertDialog = mBuilder.show();
                            }
                        } else {
                            mBuilder = new AlertDialog.Builder(IncidenceActivity.this);
                            mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                            mBuilder.setTitle(getString(R.string.photo_required_title));
                            mBuilder.setMessage(getString(R.string.photo_required));
                            mBuilder.setNegativeButton(getString(R.string.ok), null);
                            mAlertDialog = mBuilder.show();
                        }
                    } else {
                        // The last argument false makes the task finish the activity after saving.
                        new SaveIncidenceTask().execute(mIncidenceTypeSGTId, mETRemarks.getText().toString(), false);
                    }
                }
            }
        });

        // Guardar incidencia y dejar formulario abierto.
        Button btnSaveAndAddNew = findViewById(R.id.btnSaveAndAddNew);
        btnSaveAndAddNew.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Si no hay tipo de incidencia indicamos q la seleccione,.
                if (mIncidenceTypeSGTId == null) {
                    Utils.playKOSound(IncidenceActivity.this, 1, true); // Reproducimos sonido KO.
                    if (mAlertDialog != null) {
                        if (!mAlertDialog.isShowing()) {
                            mBuilder = new AlertDialog.Builder(IncidenceActivity.this);
                            mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                            mBuilder.setTitle(getString(R.string.incidence_type_required));
                            mBuilder.setMessage(getString(R.string.select_type_incidence));
                            mBuilder.setNegativeButton(getString(R.string.ok), null);
                            mAlertDialog = mBuilder.show();
                        }
                    } else {
                        mBuilder = new AlertDialog.Builder(IncidenceActivity.this);
                        mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                        mBuilder.setTitle(getString(R.string.incidence_type_required));
                        mBuilder.setMessage(getString(R.string.select_type_incidence));
                        mBuilder.setNegativeButton(getString(R.string.ok), null);
                        mAlertDialog = mBuilder.show();
                    }
                } else { // Si no hay foto mostramos mensaje.
                    if (!mFirstPictureTaken) {
                        Utils.playKOSound(IncidenceActivity.this, 1, true); // Reproducimos sonido KO.
                        if (mAlertDialog != null) {
                            if (!mAlertDialog.isShowing()) {
                                mBuilder = new AlertDialog.Builder(IncidenceActivity.this);
                                mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                                mBuilder.setTitle(getString(R.string.photo_required_title));
                                mBuilder.setMessage(getString(R.string.photo_required));
                                mBuilder.setNegativeButton(getString(R.string.ok), null);
                                mAlertDialog = mBuilder.show();
                            }
                        } else {
                            mBuilder = new AlertDialog.Builder(IncidenceActivity.this);
                            mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                            mBuilder.setTitle(getString(R.string.photo_required_title));
                            mBuilder.setMessage(getString(R.string.photo_required));
                            mBuilder.setNegativeButton(getString(R.string.ok), null);
                            mAlertDialog = mBuilder.show();
                        }
                    } else {
                        // True keeps the form open and clears it for a new incidence after saving.
                        new SaveIncidenceTask().execute(mIncidenceTypeSGTId, mETRemarks.getText().toString(), true);
                    }
                }
            }
        });

        // Hacer foto de la incidencia.
        Button btnPhoto = findViewById(R.id.btnPhoto);

        btnPhoto.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                takePicture();
            }
        });


        // Generamos la lista de botones en base a los tipos de incidencias q tenemos en BD.
        // Generamos una lista de botones, en 2 columnas.
        Boolean bLeft = true;
        // Alto para un boton: 80dp.
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; at density 1.5, 80dp gives
        // 120.5, which becomes 120.
        final int bHeight = (int) ((80 * scale) + 0.5f); // convert dp to pixel


        Cursor cursIncidenceType = mDB.getListIncidenceType();
        if (cursIncidenceType != null) {
            cursIncidenceType.moveToFirst();
            while (!cursIncidenceType.isAfterLast()) {
                final String caption = cursIncidenceType.getString(cursIncidenceType.getColumnIndexOrThrow("button_string_name"));
                final Integer sgtIncidenceTypeId = cursIncidenceType.getInt(cursIncidenceType.getColumnIndexOrThrow("sgt_id"));

                final Button btn = new Button(this);
                btn.setText(caption);
                mListButton.add(btn);
                // Compares two Integer objects by reference, so it matches only when both hold the
                // same boxed instance; values from -128 to 127 come from the Integer cache and
                // compare equal, larger type ids may not. After a fresh create mIncidenceTypeSGTId
                // is still null here, so no button starts pressed.
                if (mIncidenceTypeSGTId == sgtIncidenceTypeId) {
                    btn.setPressed(true);
                }

                // Activamos el click para el nuevo boton
                btn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Solo responde al pulsar.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Selecting a type only records it in memory; it reaches the database
                            // through the save task or, for a new incidence, through the first
                            // picture.
                            mIncidenceTypeSGTId = sgtIncidenceTypeId;

                            // Actualizamos campo de remarks.
                            String strRemarks = mETRemarks.getText().toString();
                            // Eliminamos el motivo anterior seleccionado si lo hubiera.
                            if ((mOldIncidenceType != null))
                                strRemarks = strRemarks.replace(mOldIncidenceType, "");

                            // Generamos incidencia.
                            if (strRemarks.equals(""))
                                strRemarks = caption;
                            else strRemarks = caption + strRemarks;

                            mETRemarks.setText(strRemarks);
                            // Posicionamos el cursor al final del texto.
                            mETRemarks.setSelection(mETRemarks.getText().length());

                            mOldIncidenceType = caption; // Nuevo motivo anterior.


                            for (int i = 0; i < mListButton.size(); i++) {
                                mListButton.get(i).setPressed(false);
                            }
                            v.setPressed(true);
                            mBtnPressed = (Button) v;


                            Log.d(TAG, "setOnTouchListener. mFirstPictureTaken: " + mFirstPictureTaken);

                            // Choosing the first type opens the camera straight away; after a
                            // photo, changing type only edits remarks.
                            if (!mFirstPictureTaken) {
                                takePicture();
                            }
                        }

                        // Consuming every event keeps the button from handling its own pressed
                        // state, so the listener sets it by hand.
                        return true;
                    }
                });


                // Buttons alternate between the two columns in cursor order, first left.
                if (bLeft) llLeft.addView(btn);
                else llRight.addView(btn);
                bLeft = !bLeft;

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
                params.height = bHeight;
                btn.setLayoutParams(params);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                cursIncidenceType.moveToNext();
            }
            cursIncidenceType.close();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume. ENTER");
        super.onResume();

        // The pressed state is redrawn on resume because the touch listener keeps it by hand and
        // it is not restored otherwise.
        if (mBtnPressed != null) mBtnPressed.setPressed(true);

        Log.d(TAG, "onResume. EXIT");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause. ENTER");
        super.onPause();

        Log.d(TAG, "onPause. EXIT");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy. ENTER");
        // Read by the tasks' onPostExecute to skip UI work after the activity is gone, so a
        // progress dialog still showing is dismissed here.
        mActivityDestroyed = true;
        if (mPd != null && mPd.isShowing()) mPd.dismiss();
        super.onDestroy();

        Log.d(TAG, "onDestroy. EXIT");
    }

    // onSaveInstanceState. Graba variable de instancia para despues recuperarlas en el metodo onRestoreInstanceState.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Variables a grabar.

        if (mInspectionId != null) outState.putInt("inspectionId", mInspectionId);
        else outState.putInt("inspectionId", -1);

        if (mShipmentUnitSGTId != null) outState.putInt("shipmentUnitSGTId", mShipmentUnitSGTId);
        else outState.putInt("shipmentUnitSGTId", -1);
        // Unboxing mOperation is fine because onCreate and onRestoreInstanceState always give it a
        // value.
        outState.putInt("operation", mOperation);

        if (mIncidenceId != null)   outState.putLong("incidenceId", mIncidenceId);
        else outState.putLong("incidenceId", -1);

        String strRemarks = mETRemarks.getText().toString();
        if (strRemarks != null) outState.putString("remarks", strRemarks);

        if (mIncidenceTypeSGTId != null) outState.putInt("incidenceTypeSGTId", mIncidenceTypeSGTId);
        else outState.putInt("incidenceTypeSGTId", -1);

        outState.putBoolean("firstPictureTaken", mFirstPictureTaken);
        // The photo the camera app is taking, whose result can reach the recreated activity.
        outState.putParcelable("imageUri", imageUri);

        super.onSaveInstanceState(outState);
    }

    // onRestoreInstanceState. Recupera variables de instancia salvadas en el metodo onSaveInstanceState y las convierte en variables de clase.
    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Restaurado de todos los variables de instancia.
        mShipmentUnitSGTId = state.getInt("shipmentUnitSGTId");
        if (mShipmentUnitSGTId.equals(-1)) mShipmentUnitSGTId = null;
        mOperation = state.getInt("operation", -1);

        mIncidenceId = state.getLong("incidenceId", -1);
        if (mIncidenceId.equals(-1L)) mIncidenceId = null;


        String strRemarks = state.getString("remarks", null);
        // Restoring the remarks text does not restore mOldIncidenceType, so after a restore the
        // previous caption is no longer removed when the type changes.
        if (strRemarks != null) mETRemarks.setText(strRemarks);


        mInspectionId = state.getInt("inspectionId", -1);
        if (mInspectionId.equals(-1)) mInspectionId = null;

        // Pressed buttons are not restored. The photos already taken still count for saving, and
        // the gallery shows them again.
        mIncidenceTypeSGTId = state.getInt("incidenceTypeSGTId");
        if (mIncidenceTypeSGTId.equals(-1)) mIncidenceTypeSGTId = null;

        mFirstPictureTaken = state.getBoolean("firstPictureTaken");
        if (mIncidenceId != null) refresh(getListIncidencePicture());
        imageUri = state.getParcelable("imageUri");
    }

    // Devuelve una lista con las rutas a las fotos de la incidencia correspondiente.
    private ArrayList<String> getListIncidencePicture() {
        // A null result here reaches refresh unchecked.
        if (mIncidenceId == null)  return null;
        Cursor cursIncidencePicture = mDB.getListIncidencePicture(null, mIncidenceId);
        // El campo photo de cada registro contiene la ruta a la foto.
        return Utils.getStringListByField(cursIncidencePicture, "photo");
    }


    // Resetea el valor de los buttons y label para seguir introduciendo incidencias.
    public void resetViews() {
        // Called only after a successful save with addOther, so the next incidence again needs a
        // type and a photo.
        mFirstPictureTaken = false;

        mETRemarks.setText("");
        mOldIncidenceType = null;

        mIncidenceTypeSGTId = null;
        for (int i = 0; i < mListButton.size(); i++) {
            mListButton.get(i).setPressed(false);
        }
    }

    ///////////////////////////////// FOTOGRAFIA ////////////////////////////////
    private void takePicture(){
        // Implicit CALL
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");


        // Creamos el nombre de archivo imagen
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = Calendar.getInstance().getTime();

        //  Le ponemos como nombre /ruta el tipo de incidencia junto con el tiempo.
        String strPhotoName = "";
        // With no incidence type selected the name is the time alone.
        if (mIncidenceTypeSGTId != null)
            strPhotoName += mIncidenceTypeSGTId.toString() + "_";
        strPhotoName += simpleDateFormat.format(date);
        File file = new File(Environment.getExternalStorageDirectory(), strPhotoName + ".jpg");

        // imageUri, the file URI, is what gets stored and later read as a path. On API levels
        // above 19 the camera writes through a FileProvider content URI of the same file.
        imageUri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT > 19) intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "utils.fileprovider", file));
        else intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(intent, CAMERA_REQUEST);
    }

    // Procesa la foto devuelta por la camara.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode: " + requestCode);
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            Log.d(TAG, "onActivityResult: Returning from CAMERA: ENTER");

            try {
                // The picture task runs on a background thread and writes mIncidenceId there; the
                // save task reads mIncidenceId later, so a save pressed before this task finishes
                // can see it still null.
                new SaveIncidencePictureTask().execute(imageUri.toString(), mIncidenceTypeSGTId, mETRemarks.getText().toString());
                // Marcamos q hay una primera foto.
                mFirstPictureTaken = true;
                Log.d(TAG, "onActivityResult. mFirstPictureTaken: " + mFirstPictureTaken);

                Toast.makeText(this,
                                "Image saved successfully",
                                Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "Failed to load",
                        Toast.LENGTH_SHORT).show();
                Log.e("Camera", e.toString());
            }

            Log.d(TAG, "onActivityResult: Returning from CAMERA: EXIT");
        }
    }

    // Genera un array con los nombres de fotos para las columnas indicadas en strImagenColumns
    private ArrayList<String> fillImageArray(Cursor cursImages, String[] strImagenColumns){
        Log.d(TAG, "fillImageArray: ENTER");
        // Recoge todas las imagenes del registro para montar un array.
        ArrayList<String> imageArray = new ArrayList<String>();
        for (String strColumn: strImagenColumns) {
            String strListPhoto = cursImages.getString(cursImages.getColumnIndexOrThrow(strColumn));
            Log.d("ImageGalleryFragment", "fillImageArray. strListPhoto: " + strListPhoto);

            // "!=" compares string references, so an empty string that is not the same instance as
            // the literal passes and adds one empty entry after split.
            if ((strListPhoto != null) && (strListPhoto != "")) {
                String[] sImage = strListPhoto.split(",");

                for (int i = 0; i < sImage.length; i++)
                    imageArray.add(sImage[i]);
            }
        }
        Log.d("ImageGallery2Fragment", "fillImageArray: EXIT");
        return imageArray;

    }


    // Muestra en la galeria las imagenes indicadas, empezando por la ultima.
    public void refresh(ArrayList<String> imageArray) {
        // añadimos hasta un maximo de 3 imagenes.
        Integer count = 0;


        resetImageGallery();
        // Walks from the end so the newest pictures come first; count stops after 3, so with 5
        // paths only indexes 4, 3 and 2 are shown.
        for (int i=imageArray.size()-1;i>=0;i--){
            mGallery.addView(insertPhoto(imageArray.get(i)));
            // Inserta como maximo 3 fotos.
            count +=1;
            if (count > 2) break;
        }
    }



    // Vuelca cada una de las imagenes en un marco para mostrarlo en la galeria.
    View insertPhoto(String imageUri) {
        Log.d(TAG, "insertPhoto: ENTER");
        // Width and height are raw pixels, not dp, matching the frame sizes below.
        Bitmap bitmap = decodeSampledBitmapFromUri(imageUri, 160, 120);

        // Marco de la foto.
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(160, 120));
        layout.setGravity(Gravity.CENTER);


        // Definimos imagen de la foto.
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(160, 120));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


        imageView.setImageBitmap(bitmap);

        // Agregamos la imagen a un marco.
        layout.addView(imageView);

        // return the layout
        Log.d(TAG, "insertPhoto: EXIT");
        return layout;
    }

    // Carga imagen en mapa de bits de tipo Bitmap.
    public Bitmap decodeSampledBitmapFromUri(String file, int reqWidth, int reqHeight) {

        Log.d(TAG, "decodeSampledBitmapFromUri: ENTER");
        Log.d(TAG, "decodeSampledBitmapFromUri. File: " +file);

        Bitmap bm = null;
        Uri uri = Uri.parse(file);

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // The first pass only reads the dimensions into options; nothing is allocated until
        // inSampleSize has been set from them.
        BitmapFactory.decodeFile(uri.getPath(), options);

        // Calculate inSampleSize
        options.inSampleSize = Utils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Uses the URI path as a file path; a content URI path from FileProvider is not a
        // filesystem path.
        bm = BitmapFactory.decodeFile(uri.getPath(), options);

        Log.d(TAG, "decodeSampledBitmapFromUri: EXIT");
        return bm;
    }

    public void resetImageGallery(){
        mGallery.removeAllViews();
    }

    ////////////////////////////////// ENGINE /////////////////////////////////////
    private class SaveIncidencePictureTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {
            mPd = ProgressDialog.show(IncidenceActivity.this, getString(R.string.incidence), getString(R.string.working));
        }

        @Override
        protected Void doInBackground(Object... parametros) {
            Log.d(TAG, "doInBackground ENTER.");
            String uriPhotoName = (String) parametros[0];
            Integer typeIncidenceId = (Integer) parametros[1];
            String strRemarks = (String) parametros[2];
            Log.d(TAG, "doInBackground. Remarks: " + strRemarks);
            Log.d(TAG, "doInBackground. Path foto: " + uriPhotoName);

            Utils.resizeImage(uriPhotoName);
            // Creamos la incidencia si no se hubiera creado.
            if (mIncidenceId == null) {
                // Only the first picture creates the incidence, using the type and remarks at that
                // moment; later changes to type or remarks reach the row only through
                // SaveIncidenceTask's update.
                mIncidenceId = mDB.createIncidence(mShipmentUnitSGTId, typeIncidenceId, mOperation, strRemarks, mInspectionId, 0);
            }

            // Creamos la foto de la incidencia obteniendo el nombre del fichero de la incidencia.
            mDB.createIncidencePicture(mIncidenceId, uriPhotoName, 0);

            Log.d(TAG, "doInBackground EXIT.");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can outlive the activity; after onDestroy the dialog and views are not
            // touched.
            if (!mActivityDestroyed) {
                // CERRAMOS EL DIALOGO.
                if (mPd.isShowing())
                    mPd.dismiss();

                // Refrescamos la galeria.
                if (mGallery != null) refresh(getListIncidencePicture());
            }
        }
    }


    private class SaveIncidenceTask extends AsyncTask<Object, String, Void> {
        Boolean addOther = false;

        @Override
        protected void onPreExecute() {
            mPd = ProgressDialog.show(IncidenceActivity.this, getString(R.string.incidence), getString(R.string.working));
        }

        @Override
        protected Void doInBackground(Object... parametros) {
            Log.d(TAG, "SaveIncidenceTask. doInBackground: ENTER");
            // Recupera parametros.
            Integer typeIncidenceId = (Integer) parametros[0];
            String strRemarks = (String) parametros[1];

            // Boolean para marcar si hay q agregar una nueva incidencia o no.
            addOther = (Boolean) parametros[2];
            // Como ya se ha creado la incidencia solo hacemos update.
            Log.d(TAG, "SaveIncidenceTask. Incidencia YA creada. Hacemos update");
            ContentValues incidenceToSave = new ContentValues();
            incidenceToSave.put("shipment_unit_sgt_id", mShipmentUnitSGTId);
            incidenceToSave.put("type_incidence", typeIncidenceId);
            incidenceToSave.put("operation", mOperation);
            incidenceToSave.put("remarks", strRemarks);
            incidenceToSave.put("dirty", 1);
            // mIncidenceId is only set by SaveIncidencePictureTask; the save buttons require
            // mFirstPictureTaken, which is set after that task starts, so this assumes the picture
            // task has already created the incidence.
            String where = "_id=" + mIncidenceId.toString();

            // The update rewrites type, remarks and related ids and marks the row dirty with 1,
            // while creation passed 0 as the last argument.
            mDB.updateIncidenceDirectly(incidenceToSave, where, null);


            Cursor cursIncidencePicture = mDB.getListIncidencePicture(null, mIncidenceId);
            if (cursIncidencePicture != null) {
                cursIncidencePicture.moveToFirst();
                while (!cursIncidencePicture.isAfterLast()) {
                    // Every picture row of this incidence is passed 1 here, the same value used to
                    // mark the incidence dirty above.
                    mDB.updateIncidencePicture(cursIncidencePicture, 1, null);

                    cursIncidencePicture.moveToNext();
                }
                cursIncidencePicture.close();
            }


            Log.d(TAG, "SaveIncidenceTask. doInBackground: EXIT");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!mActivityDestroyed) {
                // CERRAMOS EL DIALOGO.
                if (mPd.isShowing())
                    mPd.dismiss();

                // With addOther the screen stays open for a new incidence: clearing mIncidenceId
                // makes the next photo create a new row instead of attaching to the saved one.
                if (addOther) {
                    mIncidenceId = null; // Id de la incidencia en curso.
                    mBtnPressed = null; // Var para mantener el boton de incidencia seleccionado.

                    // Reseteamos los views.
                    resetViews();
                    // Reseteamos los galerias.
                    resetImageGallery();
                } else finish();
            }
        }
    }
}
