/*
 * Shows the units of the active shipment for one destination, or for all destinations when no
 * destination id was passed, and lets the user deliver each unit, take delivery photos and report
 * incidences. RefreshDataTask reads the database off the main thread on every onResume and after
 * each delivery, then rebuilds one block per unit through addUnitViews, which picks the buttons by
 * the unit's delivered flag. Delivering updates the unit, records moments and creates the delivery
 * inspection that the photo and incidence buttons later look up. Leaving by the on-screen or the
 * hardware back key goes through a check that every unit has an inspection photo.
 */
package mTrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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

public class DeliverActivity extends CustomActivity {
    /**
     * Log tag taken from the runtime class name and used by the refresh task's log lines.
     */
    private final String TAG = this.getClass().getSimpleName();
    private TextView mTVShipment = null;
    private TextView mTVDestination = null;
    private Button mBtnTTCode = null;
    /**
     * Destination filter for the unit list; it is -1 when the starting intent had no destinationId
     * extra, which loadListUnit treats as all destinations.
     */
    private Long mDestinationId;
    private LinearLayout mUnitsLayout = null;
    private Button mBtnBack = null;
    /**
     * Unit rows read by the refresh task in the background and walked by its onPostExecute on the
     * main thread; it is replaced on every refresh.
     */
    private Cursor mListUnit = null;
    /**
     * Set in onDestroy so that a refresh finishing after the activity is gone skips touching its
     * views.
     */
    private Boolean mActivityDestroyed = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start reads the id from the intent, while a recreation reads the value saved by
        // onSaveInstanceState, so the same destination stays selected.
        if (savedInstanceState == null) {
            mDestinationId = this.getIntent().getLongExtra("destinationId", -1);
        } else {
            mDestinationId = savedInstanceState.getLong("destinationId");
        }

        //Mostramos interfaz de usuario
        setContentView(R.layout.activity_deliver);

        //Layout dentro del cual se añade la información de cada unidad que formen parte del envío o destino seleccionado
        mUnitsLayout = (LinearLayout) findViewById(R.id.llUnitsLayout);
        mTVShipment = (TextView) findViewById(R.id.tvShipmentData);
        mTVDestination = (TextView) findViewById(R.id.tvDestinationData);
        mBtnBack = (Button) findViewById(R.id.btnBack);
        mBtnTTCode = (Button) findViewById(R.id.btnTTCode);
        // Hidden until a refresh finds no pending units and at least one unit counted for TT code
        // validation.
        mBtnTTCode.setVisibility(View.GONE);

        //Listener asociado al botón Back
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Chequea que todas las unidades del destino tienen como mínimo una fotografía de inspección tomada
                if (Utils.checkAllUnitsByDestinationHaveInspectionPhoto(getShipmentSGTIds(), mDestinationId, mDB)) {
                    Intent intent = new Intent(DeliverActivity.this, ShipmentActivity.class);
                    startActivity(intent);
                } else {
                    // OK only closes the dialog and keeps the user here to take photos; Later
                    // leaves for ShipmentActivity anyway.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DeliverActivity.this);
                    alertDialogBuilder.setMessage(getString(R.string.remember_inspection_photos_required))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(DeliverActivity.this, ShipmentActivity.class);
                                    startActivity(intent);
                                }
                            });

                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                }
            }
        });

        mBtnTTCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DeliverActivity.this, ValidateTTCodeActivity.class);
                // The validation screen gets the same destination id, including -1 when no
                // destination was chosen.
                intent.putExtra("destinationId", mDestinationId);
                startActivity(intent);
            }
        });
    }

    //Añadimos la información de cada unidad (vin, descripción, fotografías e incidencias)
    private void addUnitViews(Cursor listUnit) {
        // Reads only the cursor's current row and never moves it; the caller positions the cursor
        // before each call.
        Integer unitId = listUnit.getInt(listUnit.getColumnIndexOrThrow("_id"));
        Integer shipmentUnitSGTId = listUnit.getInt(listUnit.getColumnIndexOrThrow("sgt_id"));
        Integer delivered = listUnit.getInt(listUnit.getColumnIndexOrThrow("delivered"));
        String vin = listUnit.getString(listUnit.getColumnIndexOrThrow("vin"));
        // Builds a label such as Make - Model (Color); a null column becomes the text null through
        // string concatenation.
        String description = listUnit.getString(listUnit.getColumnIndexOrThrow("make")) + " - " + listUnit.getString(listUnit.getColumnIndexOrThrow("model")) + " (" + listUnit.getString(listUnit.getColumnIndexOrThrow("color")) + ")";
        Integer shipmentSGTId = listUnit.getInt(listUnit.getColumnIndexOrThrow("shipment_sgt_id"));

        //Layout que contiene cada unidad
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(mainParams);

        //Separador que muestra una linea negra encima de cada entrada
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A one-pixel-high black strip separates each unit block from the one above.
        footerParams.height = 1;
        ImageView footer = new ImageView(this);
        footer.setLayoutParams(footerParams);
        footer.setBackgroundColor(android.graphics.Color.BLACK);

        //Añadimos el VIN
        TextView titleVin = new TextView(this);
        titleVin.setTextAppearance(this, R.style.TitleTextView);
        titleVin.setText(vin);

        //Descripción de la unidad
        TextView descUnit = new TextView(this);
        descUnit.setTextAppearance(this, R.style.CustomTextDataView);
        descUnit.setText(description);

        //Fotografías tomadas para la unidad
        String strPicturePlural = getString(R.string.inspection_photos) + ": ";
        Integer totalPictures = 0;
        // Counts the delivery photos; a null cursor is shown as zero photos.
        Cursor listPictures = mDB.getListInspectionPicture(null, shipmentUnitSGTId, DatabaseHelper.ORIGIN_DELIVERY_CARRIER_TO_DEALER);
        if (listPictures == null) {
            strPicturePlural += "0";
        } else {
            totalPictures = listPictures.getCount();
            strPicturePlural += Integer.toString(totalPictures);
            listPictures.close();
        }
        TextView actualPictures = new TextView(this);
        actualPictures.setTextAppearance(this, R.style.CustomTextDataView);
        actualPictures.setText(strPicturePlural);

        // Set after mainLayout took mainParams; the same params object is then passed for the VIN
        // title and both inspection buttons, giving them a top margin of 10.
        mainParams.setMargins(0, 10, 0, 0);
        //Añadimos los elementos creados en el layout correspondiente
        mainLayout.addView(footer);
        mainLayout.addView(titleVin, mainParams);
        mainLayout.addView(descUnit);
        mainLayout.addView(actualPictures);


        //Layout donde se alojan los botones de inspección
        LinearLayout inspectLayout = new LinearLayout(this);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.setMargins(0, 10, 0, 10);
        inspectLayout.setLayoutParams(buttonsParams);
        inspectLayout.setOrientation(LinearLayout.VERTICAL);
        // Only delivered == 1 counts as delivered; any other value, e.g. 0, shows the deliver
        // button instead of the photo and incidence buttons.
        if (delivered.equals(1)) {
            inspectLayout.addView(buildPhotoInspectionButton(shipmentUnitSGTId), mainParams);
            //Si la unidad ya está entregada se ofrecerá la posibilidad de reportar una incidencia.
            inspectLayout.addView(buildIncidenceButton(shipmentUnitSGTId), mainParams);
        } else {
            //Añadimos botón para marcar la unidad como entregada
            inspectLayout.addView(buildDeliverButton(unitId, vin, shipmentUnitSGTId, shipmentSGTId));
        }


        mainLayout.addView(inspectLayout);
        // Blocks are appended in cursor order, so units appear in the order getListUnit returns
        // them.
        mUnitsLayout.addView(mainLayout);
    }

    //Crea un botón de incidencia
    private Button buildIncidenceButton(final Integer shipmentUnitSGTId){
        Button customButton = new Button(this);
        customButton.setTextAppearance(this, R.style.CustomListButton);
        customButton.setText(getString(R.string.incidence));
        customButton.setBackgroundColor(getResources().getColor(android.R.color.holo_orange_light));
        customButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer inspectionId;
                // The delivery inspection row is created when the unit is delivered, so null here
                // means delivery did not create it.
                Cursor listInspection = mDB.getListInspection(null, shipmentUnitSGTId, DatabaseHelper.ORIGIN_DELIVERY_CARRIER_TO_DEALER, null);
                //La inspección debe existir; si existe obtenemos su id
                if (listInspection != null) {
                    // When several inspection rows match, the first one is used.
                    listInspection.moveToFirst();
                    inspectionId = listInspection.getInt(listInspection.getColumnIndexOrThrow("_id"));
                    //Creamos un intent con IncidenceActivity, además pasamos el shipment_unit_sgt_id y el inspectionId
                    Intent intent = new Intent(DeliverActivity.this, IncidenceActivity.class);
                    // The three extras identify the unit, the delivery origin and the inspection
                    // row found above.
                    intent.putExtra("shipmentUnitSGTId", shipmentUnitSGTId);
                    intent.putExtra("operation", DatabaseHelper.ORIGIN_DELIVERY_CARRIER_TO_DEALER);
                    intent.putExtra("inspectionId", inspectionId);
                    startActivity(intent);
                    listInspection.close();
                } else {
                    // A missing inspection gives an error sound and a toast instead of opening a
                    // screen.
                    Utils.playKOSound(DeliverActivity.this, 1, true);
                    Toast.makeText(DeliverActivity.this, "Error: No existe la inspección", Toast.LENGTH_LONG).show();
                }
            }
        });
        return customButton;
    }

    //Construlle el botón de inspección
    private Button buildPhotoInspectionButton(final Integer shipmentUnitSGTId){
        Button customButton = new Button(this);
        customButton.setTextAppearance(this, R.style.CustomListButton);
        Integer totalPictures = 0;
        // Counts the delivery photos already taken so the label reads e.g. "Photo inspection (3)".
        Cursor totalPicturesCur = mDB.getListInspectionPicture(null, shipmentUnitSGTId, DatabaseHelper.ORIGIN_DELIVERY_CARRIER_TO_DEALER);
        if(totalPicturesCur != null) {
            totalPictures = totalPicturesCur.getCount();
            totalPicturesCur.close();
        }
        // The count is fixed when the button is built and is brought up to date only when a
        // refresh rebuilds the views, e.g. on returning here through onResume.
        customButton.setText(getString(R.string.photo_inspection) + " (" + totalPictures.toString() + ")");
        customButton.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
        customButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer inspectionId;
                // Looked up on each click rather than when the button is built, so an inspection
                // created after the button was drawn is still found.
                Cursor listInspection = mDB.getListInspection(null, shipmentUnitSGTId, DatabaseHelper.ORIGIN_DELIVERY_CARRIER_TO_DEALER, null);
                if (listInspection != null) {
                    inspectionId = listInspection.getInt(listInspection.getColumnIndexOrThrow("_id"));
                    takeInspectionPicture(inspectionId, DatabaseHelper.ORIGIN_DELIVERY_CARRIER_TO_DEALER, shipmentUnitSGTId);
                    listInspection.close();
                } else {
                    Utils.playKOSound(DeliverActivity.this, 1, true);
                    Toast.makeText(DeliverActivity.this, "Error: No existe la inspección", Toast.LENGTH_LONG).show();
                }
            }
        });
        return customButton;
    }

    //Construlle el botón de entega
    private Button buildDeliverButton(final Integer unitId, final String unitVin, final Integer shipmentUnitSGTId, final Integer shipmentSGTId) {
        Button customButton = new Button(this);
        customButton.setTextAppearance(this, R.style.CustomListButton);
        customButton.setText(getString(R.string.deliver));
        customButton.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
        customButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DeliverActivity.this);
                // Asks for confirmation with the question text followed by the VIN and a question
                // mark; Cancel leaves the unit untouched.
                builder.setMessage(getString(R.string.ask_deliver_unit_confirmation) + " " + unitVin + "?")
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.deliver), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Order matters: the unit update, the delivery moment and the
                                // inspection all come before the pending-units query, whose count
                                // decides whether the shipment's finished moment is also created.
                                mDB.updateShipmentUnit(unitId, 1, 1, null, null, null, null);
                                //CREAMOS EL MOMENTO DE ENTREGA DE LA UNIDAD
                                createMoment(shipmentSGTId, DatabaseHelper.TRACK_DELIVERY, unitId, true);
                                //CREAMOS EL REGISTRO DE INSPECCIÓN
                                createInspection(shipmentUnitSGTId, DatabaseHelper.ORIGIN_DELIVERY_CARRIER_TO_DEALER, unitVin);
                                //Obtiene lista de unidades pendientes de entregar para el envío
                                Cursor listPendindDeliverUnits = mDB.getListUnitsPendingDeliver(shipmentSGTId);
                                showNotification();
                                //Comprobar si quedan más vehículos pendientes de entregar por envío
                                if (listPendindDeliverUnits.getCount() == 0) {
                                    listPendindDeliverUnits.close();
                                    createMoment(shipmentSGTId, DatabaseHelper.TRACK_FINISHED, null, true);
                                } else {
                                    listPendindDeliverUnits.close();
                                }
                                // Re-reads the database and rebuilds every unit block and the TT
                                // code button from it.
                                new RefreshDataTask().execute();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        return customButton;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Keeps the destination id, -1 included, across recreation so onCreate can read it back.
        outState.putLong("destinationId", mDestinationId);
        super.onSaveInstanceState(outState);
    }

    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so counts changed in the photo, incidence or TT
        // code screens show up.
        new RefreshDataTask().execute();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so a pending onPostExecute sees it and leaves the views
        // alone.
        mActivityDestroyed = true;
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Hides the see-units and synchronize entries on this screen after the superclass has
        // handled the menu.
        hideMenuItem(R.id.see_units);
        hideMenuItem(R.id.synchronize);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Neither check returns early, so the superclass also receives every item, including the
        // two handled here.
        if (id == R.id.send_database) {
            sendDatabase();
        }

        if (id == R.id.clean_data) {
            cleanApp();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Database reads run in doInBackground and all view changes in onPostExecute on the main
     * thread; the fields below carry the results between them and start empty or null for each new
     * task.
     */
    private class RefreshDataTask extends AsyncTask<Void, Void, Void> {

        String numberShipment = "";
        List<String> numberShipments = new ArrayList<String>();
        String destination = "";
        Integer totalUnitsPendingDeliver = null;
        Integer totalUnitsTTValidatedCode = null;

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "RefreshDataTask doInBackground: ENTER.");
            //Obtiene información actual del envío
            mActiveShipment = mDB.getActiveShipment();
            if (mActiveShipment != null) {
                mActiveShipment.moveToFirst();
                // Collects each distinct shipment number, e.g. rows A1, A1, B2 leave [A1, B2],
                // which Utils.myJoin then gets with ", " as separator.
                while (!mActiveShipment.isAfterLast()) {
                    String numberShipmentAux = mActiveShipment.getString(mActiveShipment.getColumnIndexOrThrow("number"));
                    if (!numberShipments.contains(numberShipmentAux)) {
                        numberShipments.add(numberShipmentAux);
                    }
                    mActiveShipment.moveToNext();
                }
                numberShipment = Utils.myJoin(", ", numberShipments);
            }

            loadListUnit();

            if (mListUnit != null) {
                // The destination name shown comes from the first unit row only.
                mListUnit.moveToFirst();
                destination = mListUnit.getString(mListUnit.getColumnIndexOrThrow("destination"));
            }

            // Both counts use getListUnit with 0 in a different filter position, and a null cursor
            // counts as 0.
            Cursor listPendindDeliverUnits = mDB.getListUnit(getShipmentSGTIds(), mDestinationId, null, 0, null, null, null);
            if (listPendindDeliverUnits != null) {
                totalUnitsPendingDeliver = listPendindDeliverUnits.getCount();
                listPendindDeliverUnits.close();
            } else {
                totalUnitsPendingDeliver = 0;
            }

            Cursor listTTValidatedCodeUnits = mDB.getListUnit(getShipmentSGTIds(), mDestinationId, null, null, null, 0, null);
            if (listTTValidatedCodeUnits != null) {
                totalUnitsTTValidatedCode = listTTValidatedCodeUnits.getCount();
                listTTValidatedCodeUnits.close();
            } else {
                totalUnitsTTValidatedCode = 0;
            }

            Log.d(TAG, "RefreshDataTask doInBackground: EXIT.");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "RefreshDataTask onPostExecute: ENTER");
            if (!mActivityDestroyed) {
                mTVShipment.setText(numberShipment);
                mTVDestination.setText(destination);

                // Reset first so that a VISIBLE from an earlier refresh does not stay when the
                // counts have changed.
                mBtnTTCode.setVisibility(View.GONE);

                // E.g. 0 pending with 2 counted shows the button, while 1 pending with 2 counted,
                // or 0 with 0, keeps it hidden.
                if(totalUnitsPendingDeliver.equals(0) && totalUnitsTTValidatedCode > 0){
                    mBtnTTCode.setVisibility(View.VISIBLE);
                }

                if (mListUnit != null) {
                    //limpiamos workspace antes de mostrar cambios
                    mUnitsLayout.removeAllViews();
                    // Rewound because each addUnitViews call reads whatever row the cursor is on.
                    mListUnit.moveToFirst();
                    while (!mListUnit.isAfterLast()) {
                        //Añadimos toda la información de una unidad al layout
                        addUnitViews(mListUnit);
                        mListUnit.moveToNext();
                    }

                }
            }
            Log.d(TAG, "RefreshDataTask onPostExecute: EXIT");
        }
    }

    private void loadListUnit(){
        // -1L matches the default used in onCreate when no destinationId extra was given; in that
        // case no destination filter is passed.
        if(mDestinationId.equals(-1L)){
            mListUnit = mDB.getListUnit(getShipmentSGTIds(), null, null, null, null, null, null);
        } else{
            mListUnit = mDB.getListUnit(getShipmentSGTIds(), mDestinationId, null, null, null, null, null);
        }
    }

    private void showShipmentClosedMessage(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DeliverActivity.this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(getString(R.string.closed_shipment_info));
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the key-down event keeps the default back handling from closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The release runs the Back button's click, so the hardware key goes through the same
            // inspection photo check.
            mBtnBack.performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
