/*
 * Fetches JSON from an HTTPS API and stores the results through DatabaseHelper, covering two
 * things: shipment authentication with its units, and the list of incidence types. authenticate
 * builds a query URL and sendRequest fetches the body as a string. parseShipment then creates the
 * local shipment when the database has none for that number. parseListShipmentUnit inserts new
 * active units or pushes set delivery flags into existing ones, with parseShipmentUnit mapping
 * each unit to columns. downloadListIncidenceType uses the same fetch step, clears the stored
 * types and inserts each parsed one, and the DatabaseHelper and base URL given to the constructor
 * are shared by every request.
 */
package network;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Utils;

public class JSONUtils {
    /**
     * Log tag taken from the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Relative endpoint paths; each begins with a slash and is concatenated directly onto mUrl
     * with no separator added.
     */
    private final String AUTHENTICATE = "/api/mtrack/v1.0/authenticate/";
    private final String LIST_INCIDENCE_TYPE = "/api/mtrack/v1.0/incidence_type/list/";

    private DatabaseHelper mDB = null;
    private String mUrl;
    private String mockSCLineUrl;
    private String mock_url;

    /**
     * Keeps the database helper and base URL used by every request, and derives a mock URL from
     * the base through Utils and logs it.
     */
    public JSONUtils(DatabaseHelper db, String url){
        Log.d(TAG, "TBLJSONParser. ENTER");
        mDB = db;
        mUrl = url;
        mock_url = Utils.getMockURL(mUrl);
        Log.d(TAG, "TBLJSONParser. mockURL: "+mock_url);
        Log.d(TAG, "TBLJSONParser. EXIT");
    }

    /**
     * Returns the server's error text or a Spanish error message on failure, also when no response
     * body arrived. An empty string means success.
     */
    public String authenticate(String shipmentNumber, String passphrase, boolean keepActive) {
        Log.d(TAG, "authenticate. ENTER");
        // The shipment number and passphrase travel as query parameters, URL-encoded as UTF-8 so
        // spaces become '+' and reserved characters become percent escapes, e.g. "A&B" becomes
        // "A%26B".
        String url = mUrl + AUTHENTICATE;
        String params = "";
        try {
            params = "?number=" + URLEncoder.encode(shipmentNumber, "utf-8") + "&token=" +
                    URLEncoder.encode(passphrase, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "Error al autenticar: No fue posible generar la URL";
        }
        // A null here means no usable body: a network failure, an IOException, or an HTTP status
        // other than 200 or 201.
        String jsonString = sendRequest(url+params);
        if (jsonString != null) {
            try {
                JSONObject json = new JSONObject(jsonString);
                Cursor shipment = null;
                // An "error" key wins over everything else, so nothing is written to the database.
                // A body with neither "error" nor "number" falls through and returns the empty
                // success string without touching the database.
                if (json.has("error")) {
                    /** For bad shipment_number or token, we stop here
                     *
                     */
                    return json.getString("error");
                }
                else if (json.has("number")) {
                    Integer number = json.getInt("number");
                    // A null cursor is treated as "shipment not stored yet"; only then is the
                    // shipment row created from this JSON, so the fields of an already stored
                    // shipment, including its token, are not rewritten on re-authentication.
                    shipment = mDB.getListShipment(number,null);
                    if (shipment == null){
                        // parseShipment inserts the row and returns it read back from the
                        // database; null means a JSON field had the wrong type.
                        shipment = parseShipment(json, passphrase);
                        if (shipment == null) {
                            return "Error al autenticar: Objecto JSON no v\u00e1lido";
                        }
                        // The sgt_id read from the stored row, not the JSON "id", links the units
                        // to the shipment.
                        Integer sgt_id = shipment.getInt(shipment.getColumnIndexOrThrow("sgt_id"));
                        parseListShipmentUnit(json, sgt_id);
                    }
                    else {
                        // For a shipment that is already stored, only its units are synced.
                        Integer sgt_id = shipment.getInt(shipment.getColumnIndexOrThrow("sgt_id"));
                        parseListShipmentUnit(json, sgt_id);
                    }
                    // disableShipment runs before enableShipment, so enabling the authenticated
                    // shipment is the later of the two changes.
                    if (!keepActive){
                        mDB.disableShipment();
                    }
                    if (shipment != null) {
                        mDB.enableShipment(shipment);
                        shipment.close();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "Error al autenticar: Objecto JSON no v\u00e1lido";
            }
        }
        else {
            return "Error al autenticar: Sin respuesta del servidor";
        }
        Log.d(TAG, "authenticate. EXIT");
        return "";
    }

    /**
     * Builds a shipment row only from the keys present and returns the stored row looked up by
     * number. Nested objects are read only when present and non-null, so a missing truck_planned
     * simply leaves the driver, truck and refresh columns out. Any JSONException, such as a key
     * holding the wrong type, aborts before writing and returns null.
     */
    public Cursor parseShipment(JSONObject json, String token) {
        ContentValues cvs = new ContentValues();
        // number stays 0 when the JSON has no "number", and the final lookup then uses 0.
        Integer sgt_id = 0;
        Integer number = 0;
        JSONObject truck_planned;
        JSONObject subroute;
        JSONObject driver;
        JSONObject driver_2;
        JSONObject truck;
        try {
            if (json.has("id")) {
                sgt_id = json.getInt("id");
                cvs.put("sgt_id", sgt_id);
                Log.d(TAG, "parseShipment. SHIPMENT_SGT_ID: "+sgt_id.toString());
            }
            if (json.has("number")) {
                number = json.getInt("number");
                try{
                    // The number is stored as its decimal string, while the lookups pass it as an
                    // Integer.
                    cvs.put("number", number.toString());
                    Log.d(TAG, "parseShipment. SHIPMENT_NUMBER: "+number.toString());
                }catch (NullPointerException ex){
                    ex.printStackTrace();
                }
            }
            if(json.has("truck_planned") && !json.isNull("truck_planned")){
                truck_planned = json.getJSONObject("truck_planned");
                if (truck_planned != null){
                    if(truck_planned.has("subroute") && !truck_planned.isNull("subroute")){
                        subroute = truck_planned.getJSONObject("subroute");
                        if (subroute != null){
                            if(subroute.has("mTrack_refresh_location")){
                                // A value of 5 stores 300; getInt also accepts a numeric string
                                // such as "5".
                                try {
                                    // server sends minutes, stored as seconds
                                    cvs.put("refresh_location_period", subroute.getInt("mTrack_refresh_location")*60);
                                    Log.d(TAG, "parseShipment. SHIPMENT_REFRESH_LOCATION_PERIOD: "+subroute.getString("mTrack_refresh_location"));
                                }catch (NullPointerException ex){
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    if(truck_planned.has("driver") && !truck_planned.isNull("driver")){
                        driver = truck_planned.getJSONObject("driver");
                        if (driver != null){
                            if(driver.has("name")){
                                try {
                                    cvs.put("driver_name", driver.getString("name"));
                                    Log.d(TAG, "parseShipment. SHIPMENT_DRIVER_NAME: "+driver.getString("name"));
                                }catch (NullPointerException ex){
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }

                    if(truck_planned.has("driver_2") && !truck_planned.isNull("driver_2")){
                        driver_2 = truck_planned.getJSONObject("driver_2");
                        if (driver_2 != null){
                            if(driver_2.has("name")){
                                cvs.put("driver2_name", driver_2.getString("name"));
                                Log.d(TAG, "parseShipment. SHIPMENT_DRIVER2_NAME: "+driver_2.getString("name"));
                            }
                        }
                    }

                    if(truck_planned.has("truck") && !truck_planned.isNull("truck")){
                        truck = truck_planned.getJSONObject("truck");
                        if (truck != null){
                            if(truck.has("plate")){
                                cvs.put("truck_plate", truck.getString("plate"));
                                Log.d(TAG, "parseShipment. SHIPMENT_TRUCK_PLATE: "+truck.getString("plate"));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "parseShipment. EXIT");
            return null;
        }
        // The default columns are added only when at least one field was parsed, so an object with
        // none of the known keys creates no row and the lookup below alone decides the result.
        if(cvs.size() != 0){
            // New shipments start neither closed nor opened and keep the passphrase as their
            // token.
            cvs.put("closed", 0);
            cvs.put("opened", 0);
            cvs.put("token", token);
            mDB.createShipment(cvs);
        }
        // Reads the row back rather than building a cursor from cvs, so the caller sees sgt_id and
        // the other columns as stored.
        return mDB.getListShipment(number,null);
    }

    /**
     * Walks "list_unit" and syncs each active unit with the local units of the shipment whose
     * sgt_id is given; inactive entries and entries without "active" are skipped, and a missing
     * "list_unit" does nothing.
     */
    public void parseListShipmentUnit(JSONObject json, Integer sgt_id_shipment) {
        ContentValues cvs;
        JSONObject list_shipment_unit;
        if(json.has("list_unit")){
            try {
                JSONArray json_su = json.getJSONArray("list_unit");
                for (int i = 0; i < json_su.length(); i++) {
                    list_shipment_unit = json_su.getJSONObject(i);
                    // getBoolean accepts true/false or the strings "true"/"false"; any other value
                    // throws and ends the loop.
                    if(list_shipment_unit.has("active") && list_shipment_unit.getBoolean("active")){
                        cvs = parseShipmentUnit(list_shipment_unit);
                        cvs.put("shipment_sgt_id", sgt_id_shipment);
                        // getListUnit takes a list of shipment ids; the one-element list narrows
                        // the lookup to this shipment plus the unit's own sgt_id.
                        List<Integer> sgt_id_shipments = Arrays.asList(sgt_id_shipment);
                        Cursor cu = mDB.getListUnit(sgt_id_shipments, null, null, null, null, null, cvs.getAsInteger("sgt_id"));
                        if (cu == null){
                            mDB.createShipmentUnit(cvs);
                        }
                        else{
                            // only flags already set on the server are propagated to the local unit
                            Integer shipmentUnit_id = cu.getInt(cu.getColumnIndexOrThrow("_id"));
                            // Example: server delivered=true and dealer_delivered=false give
                            // reception=1 and delivered=0, so delivered_local becomes null and
                            // only reception is passed as 1.
                            Integer delivered_local = cvs.getAsInteger("delivered");
                            if(delivered_local != null && !delivered_local.equals(1))
                                delivered_local = null;
                            Integer reception_local = cvs.getAsInteger("reception");
                            if(reception_local != null && !reception_local.equals(1))
                                reception_local = null;
                            // The update runs only when at least one flag is 1, with null for
                            // every other argument.
                            if((delivered_local != null) || (reception_local != null))
                                mDB.updateShipmentUnit(shipmentUnit_id, null, delivered_local, reception_local, null, null, null);
                            cu.close();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps one list_unit entry to unit columns. The delivery flags, tt_code and unit details are
     * read only when the entry's "unit" object is present and non-null; otherwise only sgt_id is
     * set. Booleans are stored as 1 or 0. On a JSONException the values gathered so far are still
     * returned, never null, so parseListShipmentUnit can add shipment_sgt_id without a null check.
     */
    public ContentValues parseShipmentUnit(JSONObject list_shipment_unit) {
        ContentValues cvs = new ContentValues();
        JSONObject json_unit;
        Boolean reception = false;
        Boolean delivered = false;
        Boolean is_tt_code_validated = false;
        Boolean destinatario_or_addressee = false;

        try{
            if(list_shipment_unit.has("id")){
                cvs.put("sgt_id", list_shipment_unit.getInt("id"));
                Log.d(TAG, "parseShipmentUnit. SHIPMENT_UNIT_SGT_ID: "+list_shipment_unit.getString("id"));
            }
            if (list_shipment_unit.has("unit") && !list_shipment_unit.isNull("unit")) {
                // the server's "delivered" flag maps to local reception, "dealer_delivered" to local delivered
                if(list_shipment_unit.has("delivered") && !list_shipment_unit.isNull("delivered")){
                    reception = list_shipment_unit.getBoolean("delivered");
                    if(reception)
                        cvs.put("reception",1);
                    else
                        cvs.put("reception",0);
                }
                if(list_shipment_unit.has("dealer_delivered") && !list_shipment_unit.isNull("dealer_delivered")){
                    delivered = list_shipment_unit.getBoolean("dealer_delivered");
                    if(delivered)
                        cvs.put("delivered",1);
                    else
                        cvs.put("delivered",0);
                }
                if(list_shipment_unit.has("is_tt_code_validated") && !list_shipment_unit.isNull("is_tt_code_validated")){
                    is_tt_code_validated = list_shipment_unit.getBoolean("is_tt_code_validated");
                    if(is_tt_code_validated)
                        cvs.put("is_tt_code_validated",1);
                    else
                        cvs.put("is_tt_code_validated",0);
                }
                if(list_shipment_unit.has("tt_code") && !list_shipment_unit.isNull("tt_code")){
                    cvs.put("tt_code",list_shipment_unit.getString("tt_code"));
                }
                // Nested shape: the entry's "unit" holds another "unit" with the vehicle details,
                // beside the addressee or destinatario.
                json_unit = list_shipment_unit.getJSONObject("unit");
                {
                    if(json_unit.has("unit")){
                        if (!json_unit.isNull("unit")){
                            JSONObject unit_dict = json_unit.getJSONObject("unit");
                            if(unit_dict.has("vin")){
                                cvs.put("vin", unit_dict.getString("vin"));
                                Log.d(TAG, "parseShipmentUnit. SHIPMENT_UNIT_VIN: "+unit_dict.getString("vin"));
                            }
                            if(unit_dict.has("model")){
                                cvs.put("model", unit_dict.getString("model"));
                                Log.d(TAG, "parseShipmentUnit. SHIPMENT_UNIT_MODEL: "+unit_dict.getString("model"));
                            }
                            if(unit_dict.has("make") && !unit_dict.isNull("make")){
                                JSONObject make = unit_dict.getJSONObject("make");
                                if(make.has("name")){
                                    cvs.put("make", make.getString("name"));
                                    Log.d(TAG, "parseShipmentUnit. SHIPMENT_UNIT_MAKE: "+make.getString("name"));
                                }
                            }
                            if(unit_dict.has("color") && !unit_dict.isNull("color")){
                                JSONObject color = unit_dict.getJSONObject("color");
                                if(color.has("name")){
                                    cvs.put("color", color.getString("name"));
                                    Log.d(TAG, "parseShipmentUnit. SHIPMENT_UNIT_COLOR: "+color.getString("name"));
                                }
                            }
                        }
                        // addressee takes precedence: destinatario is read only when addressee is
                        // missing or null, and both fill the same destination_id and destination
                        // columns.
                        if(json_unit.has("addressee") && !json_unit.isNull("addressee")){
                            JSONObject addressee = json_unit.getJSONObject("addressee");
                            if (addressee.has("id")) {
                                cvs.put("destination_id", addressee.getInt("id"));
                                Log.d(TAG, "parseShipmentUnit. SHIPMENT_UNIT_DESTINATION_ID: "+addressee.getInt("id"));
                            }
                            if (addressee.has("name")) {
                                cvs.put("destination", addressee.getString("name"));
                                Log.d(TAG, "parseShipmentUnit. SHIPMENT_UNIT_DESTINATION: "+addressee.getString("name"));
                            }
                            // The flag is set even when addressee has neither id nor name, which
                            // still blocks the destinatario fallback.
                            destinatario_or_addressee = true;
                        }
                        if(!destinatario_or_addressee){
                            if(json_unit.has("destinatario") && !json_unit.isNull("destinatario")){
                                JSONObject destinatario = json_unit.getJSONObject("destinatario");
                                if (destinatario.has("id")) {
                                    cvs.put("destination_id", destinatario.getInt("id"));
                                    Log.d(TAG, "parseShipmentUnit. SHIPMENT_UNIT_DESTINATION_ID: "+destinatario.getInt("id"));
                                }
                                if (destinatario.has("name")) {
                                    cvs.put("destination", destinatario.getString("name"));
                                    Log.d(TAG, "parseShipmentUnit. SHIPMENT_UNIT_DESTINATION: "+destinatario.getString("name"));
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return cvs;
    }

    /**
     * Replaces the stored incidence types with the server list. resetIncidenceType runs only after
     * a body arrived, so a failed request keeps the old types; a parse error after the reset
     * leaves only the types inserted before it.
     */
    public void downloadListIncidenceType(){
        String jsonString = sendRequest(mUrl + LIST_INCIDENCE_TYPE);
        if (jsonString != null) {
            mDB.resetIncidenceType();
            parseListIncidenceTypeJSON(jsonString);
        }
    }

    private void parseListIncidenceTypeJSON(String jsonString) {
        ContentValues cvs;
        try {
            // The body must be a top-level JSON array; anything else throws here and nothing is
            // inserted.
            JSONArray json = new JSONArray(jsonString);
            for (int i = 0; i < json.length(); i++) {
                cvs = parseIncidentType(json.getJSONObject(i));
                mDB.createIncidenceType(cvs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only id, button name and order; a missing key leaves that column out, and a present
     * key of the wrong type makes the method return null.
     */
    private ContentValues parseIncidentType(JSONObject json) {
        ContentValues cvs = new ContentValues();
        Log.d(TAG, "parseIncidenceType. ENTER");
        try {
            if(json.has("id")){
                cvs.put("sgt_id", json.getInt("id"));
                Log.d(TAG, "parseIncidenceType. TBL_INCIDENCE_TYPE_SGT_ID: "+json.getString("id"));
            }
            if(json.has("msgt_button_string_name")){
                // Upper-cased with the default locale, e.g. "delay" is stored as "DELAY".
                cvs.put("button_string_name", json.getString("msgt_button_string_name").toUpperCase());
                Log.d(TAG, "parseIncidenceType. TBL_INCIDENCE_TYPE_BUTTON_STRING_NAME: "+json.getString("msgt_button_string_name").toUpperCase());
            }
            if(json.has("msgt_order")){
                cvs.put("ordering", json.getInt("msgt_order"));
                Log.d(TAG, "parseIncidenceType. TBL_INCIDENCE_TYPE_ORDER: "+json.getString("msgt_order"));
            }
            Log.d(TAG, "parseIncidenceType. EXIT");
            return cvs;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "parseIncidenceType. EXIT");
            return null;
        }
    }

    /**
     * Sends a GET and returns the response body for status 200 or 201, or null for any other
     * status or an IOException. mUrl must use https, since the connection is cast to
     * HttpsURLConnection.
     */
    private String sendRequest(String url){
        String line = null;
        try {
            Log.d(TAG, "sendRequest. ENTER");
            // the query string may carry the shipment token, so it is left out of the log
            Log.d(TAG, "sendRequest. URL: "+(url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url));
            HttpsURLConnection mHttpConnection = (HttpsURLConnection)new URL(url).openConnection();
            // On API levels above 13 the request carries "Connection: close", asking the server to
            // close the connection after this response instead of keeping it alive.
            if (Build.VERSION.SDK_INT > 13) {
                mHttpConnection.setRequestProperty("Connection", "close");
            }
            // getResponseCode sends the request and waits for the status; the body is read only
            // for the two success codes.
            int response = mHttpConnection.getResponseCode();
            if (response == HttpsURLConnection.HTTP_OK ||
                    response == HttpsURLConnection.HTTP_CREATED) {
                InputStream is = mHttpConnection.getInputStream();
                line = convertStreamToString(is);
            }
            // Disconnect comes after the body has been read fully into a string, so it cannot cut
            // the read short.
            if (mHttpConnection != null) {
                mHttpConnection.disconnect();
            }
            Log.d(TAG, "sendRequest. EXIT");
            return line;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the stream line by line and joins the lines with "\n", so "a\r\nb" becomes "a\nb\n"
     * with a trailing newline that JSON parsing ignores as whitespace. The stream is closed in
     * finally, and a read error returns whatever was gathered before it. The reader has no
     * explicit charset, so it decodes with the platform default.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
