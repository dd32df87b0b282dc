/*
 * Sends records from the current row of an Android Cursor to a REST server rooted at mUrl. Six
 * upload methods each open a URLConnection to one fixed path and write a multipart/form-data body
 * by hand, one part at a time. Each then closes the writer to end the body and reads the reply
 * text through convertStreamToString. Two of them also stream a photo's bytes as a file part.
 * updateShipmentUnit instead sends a JSON PATCH through OkHttp, and on I/O failure it returns an
 * empty string where the upload methods return null.
 */
package network;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Utils;

/**
 * Holds only the base URL and fixed form strings. Each call builds its own connection, boundary
 * and writer, so calls share no per-request state.
 */
public class POSTRequestUtils {

    /**
     * Log tag for most messages. Several catch blocks log under the method name instead.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * CRLF, which multipart framing requires after every delimiter, header and value. twoHyphens
     * prefixes each delimiter, and written again after the boundary it marks the closing
     * delimiter.
     */
    final String end = "\r\n";
    final String twoHyphens = "--";

    /**
     * Encoding used both for the OutputStreamWriter that writes the form text and for the
     * Accept-Charset header.
     */
    private String charset = "UTF-8";

    /**
     * Base URL. Each endpoint path below is appended directly, so a value ending in a slash would
     * produce a doubled slash.
     */
    private String mUrl;
    private String mock_url;

    /**
     * Keeps the host URL as given. The upload methods and updateShipmentUnit read it on each call.
     */
    public POSTRequestUtils(String host_url) {
        this.mUrl = host_url;
        this.mock_url = Utils.getMockURL(this.mUrl);
        }

    /**
     * Posts one location row as the fields shipment, longitude, latitude, speed and timestamp,
     * each written only when present, and returns the server reply as text. A missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException, which is not caught here; the finally
     * block still closes the writer.
     */
    public String uploadTrackLocation(Cursor c) {



        Log.d(TAG, "uploadTrackLocation ENTER.");

        // Example: at 1700000000000 ms the boundary is 18bcfe56800. Two requests in the same
        // millisecond get the same boundary, which does no harm because each request uses its own
        // connection.
        String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.

        URLConnection connection;

        try {
            // openConnection does not contact the server yet. A malformed URL surfaces here as
            // MalformedURLException, an IOException subclass, and the method returns null.
            connection = new URL(mUrl + UPLOAD_TRACK_LOCATION).openConnection();
        } catch (IOException e) {
            Log.d("uploadTrackLocation", e.getMessage());
            return null;
        }

        // These settings must come before getOutputStream, which connects. setDoOutput(true) is
        // what allows a body to be written, and for HTTP it also makes the request a POST.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Charset", charset);
        // The header announces the same boundary string that every part delimiter below uses. If
        // the two differed, the server could not split the body into parts.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        OutputStream outputStream;
        PrintWriter writer;

        try {
            // Getting the output stream opens the connection, so network failures usually show up
            // here and give null.
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true); // true = autoFlush, important!
        } catch (IOException e) {
            Log.d("uploadTrackLocation", e.getMessage());
            return null;
        }


        // Each block writes one part: a delimiter line, a Content-Disposition header naming the
        // field, a blank line, then the value and CRLF. For shipment id 12 and boundary b the part
        // is --b CRLF, the header line CRLF, CRLF, then 12 CRLF.
        try {

            Integer shipment_sgt_id = c.getInt(c.getColumnIndexOrThrow("shipment_sgt_id"));
            // A zero id is treated as absent, so no shipment part is sent for it.
            if(shipment_sgt_id != null && shipment_sgt_id != 0) {
                Log.d(TAG, "LOCATION_SHIPMENT_SGT_ID: " + shipment_sgt_id.toString());
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"shipment\"").append(end);
                writer.flush();
                writer.append(end).append(shipment_sgt_id.toString()).append(end);
                writer.flush();
            }

            String longitude = c.getString(c.getColumnIndexOrThrow("longitude"));
            if(longitude != null) {
                Log.d(TAG, "LOCATION_LONGITUDE: " + longitude);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"longitude\"").append(end);
                writer.flush();
                // Coordinate strings pass through Utils.mySubstring with a limit of 20 before
                // being sent, while the log line above shows the raw value.
                writer.append(end).append(Utils.mySubstring(longitude, 20)).append(end);
                writer.flush();
            }

            String latitude = c.getString(c.getColumnIndexOrThrow("latitude"));
            if(latitude != null) {
                Log.d(TAG, "LOCATION_LATITUDE: " + latitude);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"latitude\"").append(end);
                writer.flush();
                writer.append(end).append(Utils.mySubstring(latitude, 20)).append(end);
                writer.flush();
            }

            String speed = c.getString(c.getColumnIndexOrThrow("speed"));
            if(speed != null) {
                Log.d(TAG, "LOCATION_SPEED: " + speed);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"speed\"").append(end);
                writer.flush();
                writer.append(end).append(Utils.mySubstring(speed, 20)).append(end);
                writer.flush();
            }

            String timestamp = c.getString(c.getColumnIndexOrThrow("timestamp"));
            if(timestamp != null) {
                Log.d(TAG, "uploadTrackLocation: " + timestamp);
                Calendar cal = Calendar.getInstance();
                // Timestamp.valueOf expects the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and reads it
                // in the device's default time zone. Any other text throws
                // IllegalArgumentException, which is not caught.
                Long timeOffsetMillis = java.sql.Timestamp.valueOf(timestamp).getTime();
                TimeZone timeZone = cal.getTimeZone();
                // getOffset gives the zone's total offset in milliseconds at that instant,
                // daylight saving included. Example: parsed millis 1000000000000 with offset
                // 7200000 sends (1000000000000 + 7200000) / 1000 = 1000007200, because integer
                // division drops the leftover milliseconds.
                int offset = timeZone.getOffset(timeOffsetMillis);

                //adding the local time zone offset; result is epoch seconds
                Long uw_timestamp = (timeOffsetMillis + offset)/1000;

                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"timestamp\"").append(end);
                writer.flush();
                writer.append(end).append(uw_timestamp.toString()).append(end);
                writer.flush();
            }

            //no photo in this request

            writer.append(twoHyphens + boundary + twoHyphens).append(end);

        } finally {
            // Closing the writer flushes the closing delimiter and closes the connection's output
            // stream, which ends the request body. It runs even when reading a column throws.
            writer.close();
        }

        InputStream inputStream;

        try {
            // Reading the reply sends the request. For an HTTP error status getInputStream throws,
            // so error replies also end in null.
            inputStream = connection.getInputStream();
            Log.d(TAG, "uploadTrackLocation. Response: " + inputStream);
        } catch (IOException e) {
            Log.d("uploadTrackLocation", e.getMessage());
            return null;
        }

        Log.d(TAG, "uploadTrackLocation EXIT.");

        // The reply comes back as text, with each line ending in a newline.
        if (inputStream != null) return convertStreamToString(inputStream);
        else return null;
    }

    /**
     * Posts one moment row and returns the reply text. Unlike uploadTrackLocation it always sends
     * shipment, even a zero id, and it adds tipo from the type column, mtrack_version, and
     * comments from the comment column. Parts are written in the order shipment, tipo, longitude,
     * latitude, speed, mtrack_version, timestamp, comments.
     */
    public String uploadMoment(Cursor c) {

        Log.d(TAG, "uploadMoment ENTER.");

        String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.

        URLConnection connection;

        try {
            // Same sequence as uploadTrackLocation: open the connection, configure it, then get
            // the output stream, with each failure logged and answered with null.
            connection = new URL(mUrl + UPLOAD_MOMENT).openConnection();
        } catch (IOException e) {
            Log.d("uploadMoment", e.getMessage());
            return null;
        }

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Charset", charset);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        OutputStream outputStream;
        PrintWriter writer;
        try {
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true); // true = autoFlush, important!
        } catch (IOException e) {
            Log.d("uploadTrackLocation", e.getMessage());
            return null;
        }

        try {
            // Written without a presence check, so every moment carries a shipment part.
            Integer shipment_sgt_id = c.getInt(c.getColumnIndexOrThrow("shipment_sgt_id"));
            Log.d(TAG, "MOMENT_SHIPMENT_SGT_ID: " + shipment_sgt_id.toString());
            writer.append(twoHyphens + boundary).append(end).flush();
            writer.append("Content-Disposition: form-data; name=\"shipment\"").append(end);
            writer.flush();
            writer.append(end).append(shipment_sgt_id.toString()).append(end);
            writer.flush();

            Integer type = c.getInt(c.getColumnIndexOrThrow("type"));
            if (type != null) {
                Log.d(TAG, "MOMENT_TYPE: " + type.toString());
                writer.append(twoHyphens + boundary).append(end).flush();
                // The server field is named tipo, while the cursor column is type.
                writer.append("Content-Disposition: form-data; name=\"tipo\"").append(end);
                writer.flush();
                writer.append(end).append(type.toString()).append(end);
                writer.flush();
            }

            String longitude = c.getString(c.getColumnIndexOrThrow("longitude"));
            if (longitude != null) {
                Log.d(TAG, "MOMENT_LONGITUDE: " + longitude);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"longitude\"").append(end);
                writer.flush();
                writer.append(end).append(Utils.mySubstring(longitude, 20)).append(end);
                writer.flush();
            }

            String latitude = c.getString(c.getColumnIndexOrThrow("latitude"));
            if (latitude != null) {
                Log.d(TAG, "MOMENT_LATITUDE: " + latitude);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"latitude\"").append(end);
                writer.flush();
                writer.append(end).append(Utils.mySubstring(latitude, 20)).append(end);
                writer.flush();
            }

            String speed = c.getString(c.getColumnIndexOrThrow("speed"));
            if (speed != null) {
                Log.d(TAG, "MOMENT_SPEED: " + speed);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"speed\"").append(end);
                writer.flush();
                writer.append(end).append(Utils.mySubstring(speed, 20)).append(end);
                writer.flush();
            }

            // The version text here and the comment below are sent whole, without the length limit
            // applied to the coordinates.
            String mtrack_version = c.getString(c.getColumnIndexOrThrow("mtrack_version"));
            if (mtrack_version != null) {
                Log.d(TAG, "MOMENT_MTRACK_VERSION: " + mtrack_version);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"mtrack_version\"").append(end);
                writer.flush();
                writer.append(end).append(mtrack_version).append(end);
                writer.flush();
            }

            String timestamp = c.getString(c.getColumnIndexOrThrow("timestamp"));
            if(timestamp != null) {
                Log.d(TAG, "uploadMoment: " + timestamp);
                Calendar cal = Calendar.getInstance();
                Long timeOffsetMillis = java.sql.Timestamp.valueOf(timestamp).getTime();
                TimeZone timeZone = cal.getTimeZone();
                int offset = timeZone.getOffset(timeOffsetMillis);

                //adding the local time zone offset; result is epoch seconds
                Long uw_timestamp = (timeOffsetMillis + offset)/1000;

                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"timestamp\"").append(end);
                writer.flush();
                writer.append(end).append(uw_timestamp.toString()).append(end);
                writer.flush();
            }

            // The column is comment, but the form field is comments.
            String comments = c.getString(c.getColumnIndexOrThrow("comment"));
            if(comments != null) {
                Log.d(TAG, "MOMENT_COMMENT: " + comments);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"comments\"").append(end);
                writer.flush();
                writer.append(end).append(comments).append(end);
                writer.flush();
            }

            writer.append(twoHyphens + boundary + twoHyphens).append(end);

        } finally {
            // Closing here ends the body, and the reply is only requested after that.
            writer.close();
        }

        InputStream inputStream;

        try {
            inputStream = connection.getInputStream();
            Log.d(TAG, "uploadMoment. Response: " + inputStream);
        } catch (IOException e) {
            Log.d("uploadMoment", e.getMessage());
            return null;
        }

        Log.d(TAG, "uploadMoment EXIT.");
        if (inputStream != null) return convertStreamToString(inputStream);
        else return null;
    }

    /**
     * Posts one inspection row and returns the reply text. Fields are shipment_unit (always sent),
     * origin taken from operation, vin, longitude, latitude and timestamp. The shipment_unit value
     * comes from shipment_unit_sgt_id, not shipment_sgt_id.
     */
    public String uploadInspection(Cursor c) {

        Log.d(TAG, "uploadInspection ENTER.");


        String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.

        URLConnection connection;

        try {
            connection = new URL(mUrl + UPLOAD_INSPECTION).openConnection();
        } catch (IOException e) {
            Log.d("uploadInspection", e.getMessage());
            return null;
        }

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Charset", charset);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        OutputStream outputStream;
        PrintWriter writer;
        try {
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true); // true = autoFlush, important!
        } catch (IOException e) {
            Log.d("uploadInspection", e.getMessage());
            return null;
        }

        try {

            // Unlike the shipment id in uploadTrackLocation, a zero unit id is still sent.
            Integer shipment_unit_sgt_id = c.getInt(c.getColumnIndexOrThrow("shipment_unit_sgt_id"));
            Log.d(TAG, "INSPECTION_SHIPMENT_UNIT_SGT_ID: " + shipment_unit_sgt_id.toString());
            writer.append(twoHyphens + boundary).append(end).flush();
            writer.append("Content-Disposition: form-data; name=\"shipment_unit\"").append(end);
            writer.flush();
            writer.append(end).append(shipment_unit_sgt_id.toString()).append(end);
            writer.flush();

            Integer operation = c.getInt(c.getColumnIndexOrThrow("operation"));
            if (operation != null) {
                Log.d(TAG, "INSPECTION_OPERATION: " + operation.toString());
                writer.append(twoHyphens + boundary).append(end).flush();
                // The operation column goes out under the field name origin.
                // uploadInspectionPicture and uploadIncidence use the same mapping.
                writer.append("Content-Disposition: form-data; name=\"origin\"").append(end);
                writer.flush();
                writer.append(end).append(operation.toString()).append(end);
                writer.flush();
            }

            String vin = c.getString(c.getColumnIndexOrThrow("vin"));
            if (vin != null) {
                Log.d(TAG, "INSPECTION_VIN: " + vin);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"vin\"").append(end);
                writer.flush();
                // The VIN is sent as stored, with no length limit.
                writer.append(end).append(vin).append(end);
                writer.flush();
            }

            String longitude = c.getString(c.getColumnIndexOrThrow("longitude"));
            if (longitude != null) {
                Log.d(TAG, "INSPECTION_LONGITUDE: " + longitude);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"longitude\"").append(end);
                writer.flush();
                writer.append(end).append(Utils.mySubstring(longitude, 20)).append(end);
                writer.flush();
            }

            String latitude = c.getString(c.getColumnIndexOrThrow("latitude"));
            if (latitude != null) {
                Log.d(TAG, "INSPECTION_LATITUDE: " + latitude);
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"latitude\"").append(end);
                writer.flush();
                writer.append(end).append(Utils.mySubstring(latitude, 20)).append(end);
                writer.flush();
            }

            String timestamp = c.getString(c.getColumnIndexOrThrow("timestamp"));
            if(timestamp != null) {
                Log.d(TAG, "INSPECTION_TIMESTAMP: " + timestamp);
                Calendar cal = Calendar.getInstance();
                // Same local-offset conversion as in the other uploads. Changing it in one method
                // but not the others would send the server values on different time bases.
                Long timeOffsetMillis = java.sql.Timestamp.valueOf(timestamp).getTime();
                TimeZone timeZone = cal.getTimeZone();
                int offset = timeZone.getOffset(timeOffsetMillis);

                //adding the local time zone offset; result is epoch seconds
                Long uw_timestamp = (timeOffsetMillis + offset)/1000;

                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"timestamp\"").append(end);
                writer.flush();
                writer.append(end).append(uw_timestamp.toString()).append(end);
                writer.flush();
            }

            //no photo in this request

            writer.append(twoHyphens + boundary + twoHyphens).append(end);

        } finally {
            writer.close();
        }

        InputStream inputStream;

        try {
            inputStream = connection.getInputStream();
            Log.d(TAG, "uploadInspection. Response: " + inputStream);
        } catch (IOException e) {
            Log.d("uploadInspection", e.getMessage());
            return null;
        }

        Log.d(TAG, "uploadInspection EXIT.");
        if (inputStream != null) return convertStreamToString(inputStream);
        else return null;
    }

    /**
     * Posts the photo of one incidence row as a file part, along with the incidence id and an
     * optional timestamp. The incidence id is passed in by the caller, not read from the cursor.
     * The photo column must hold a URI whose path is a readable local file, because the bytes are
     * read with FileInputStream rather than a ContentResolver.
     */
    public String uploadIncidencePicture(Cursor c, Integer incidence_sgt_id) {

        Log.d(TAG, "uploadIncidencePicture ENTER.");


        final int BUFFER_SIZE = 1024;

        Uri uri = Uri.parse(c.getString(c.getColumnIndexOrThrow("photo")));
        File binaryFile = new File(uri.getPath());

        String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.

        URLConnection connection;

        try {
            connection = new URL(mUrl + UPLOAD_INCIDENCE_PICTURE).openConnection();
        } catch (IOException e) {
            Log.d("uploadIncidencePicture", e.getMessage());
            return null;
        }

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Charset", charset);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        OutputStream outputStream;
        PrintWriter writer;

        try {
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true); // true = autoFlush, important!
        } catch (IOException e) {
            Log.d("uploadIncidencePicture", e.getMessage());
            return null;
        }

        InputStream binaryInputStream;

        // The body opens with two CRLFs before the first delimiter. Multipart readers treat text
        // before the first delimiter as preamble and skip it.
        try {


            // Send normal param.
            writer.append(end).append(end).append(twoHyphens + boundary).append(end).flush();
            writer.append("Content-Disposition: form-data; name=\"incidence\"").append(end);
            writer.flush();
            // incidence_sgt_id must be non-null, because toString on null throws
            // NullPointerException. The writer is still closed by the finally block.
            writer.append(end).append(incidence_sgt_id.toString()).append(end);
            writer.flush();

            String timestamp = c.getString(c.getColumnIndexOrThrow("timestamp"));
            if(timestamp != null) {
                Log.d(TAG, "INCIDENCE_PICTURE_TIMESTAMP: " + timestamp);
                Calendar cal = Calendar.getInstance();
                Long timeOffsetMillis = java.sql.Timestamp.valueOf(timestamp).getTime();
                TimeZone timeZone = cal.getTimeZone();
                int offset = timeZone.getOffset(timeOffsetMillis);

                //adding the local time zone offset; result is epoch seconds
                Long uw_timestamp = (timeOffsetMillis + offset)/1000;

                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"timestamp\"").append(end);
                writer.flush();
                writer.append(end).append(uw_timestamp.toString()).append(end);
                writer.flush();
            }

            // Send binary file.
            writer.append(twoHyphens + boundary).append(end);
            // The filename is the local file's name, for example p.jpg, and
            // guessContentTypeFromName maps its extension to a type such as image/jpeg.
            writer.append("Content-Disposition: form-data; name=\"photo\"; filename=\"" + binaryFile.getName() + "\"").append(end);
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(binaryFile.getName())).append(end);
            writer.append("Content-Transfer-Encoding: binary").append(end);
            // This flush pushes the buffered header text through the OutputStreamWriter into
            // outputStream. The file bytes below go straight to outputStream, so without it the
            // headers could land after the image data.
            writer.append(end).flush();

            try {
                // If the file cannot be opened, the method returns null from inside the outer try.
                // The finally block still closes the writer, but no reply is read.
                binaryInputStream = new FileInputStream(binaryFile);
            } catch (IOException e) {
                Log.d("uploadIncidencePicture", e.getMessage());
                return null;
            }

            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                // read returns -1 at end of file, which ends the loop. Each pass copies up to 1024
                // bytes, so a 2500-byte file takes passes of 1024, 1024 and 452.
                for (int length = 0; (length = binaryInputStream.read(buffer)) > 0;) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush(); // Important before continuing with writer!
            } catch (IOException e) {
                Log.d("uploadIncidencePicture", e.getMessage());
                return null;
            } finally {
                try {
                    // The file stream is closed on both the success path and the failure path. A
                    // close failure is ignored, since by then the bytes have been sent or the
                    // method is already returning null.
                    binaryInputStream.close();
                } catch (IOException e) { /* Do nothing */ }
            }

            writer.append(end).flush(); // CRLF is important! It indicates end of boundary.

            // End of multipart/form-data.
            writer.append(twoHyphens + boundary + twoHyphens).append(end);
        } finally {
            writer.close();
        }

        InputStream inputStream;

        try {
            inputStream = connection.getInputStream();
            Log.d(TAG, "uploadIncidencePicture. Response: " + inputStream);
        } catch (IOException e) {
            // This catch logs the exception itself rather than getMessage, so the log line also
            // shows its class.
            Log.d("uploadIncidencePicture", ""+e);
            return null;
        }

        Log.d(TAG, "uploadIncidencePicture EXIT.");
        if (inputStream != null) return convertStreamToString(inputStream);
        else return null;
    }

    /**
     * Posts an inspection photo with shipment_unit, origin and timestamp, reading the image
     * through the given ContentResolver, so content URIs as well as file URIs can be read. When
     * the photo column is null, the text fields and the closing delimiter are still sent, with no
     * file part.
     */
    public String uploadInspectionPicture(Cursor c, ContentResolver CR) {

        Log.d(TAG, "uploadInspectionPicture ENTER.");

        // Set on both branches below. It stays null when the row has no photo, which skips the
        // copy loop.
        InputStream binaryInputStream;

        final int BUFFER_SIZE = 1024;

        String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.
        URLConnection connection;

        try {
            connection = new URL(mUrl + UPLOAD_INSPECTION_PICTURE).openConnection();
        } catch (IOException e) {
            Log.d("uploadInspectionPicture", e.getMessage());
            return null;
        }

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Charset", charset);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        OutputStream outputStream;
        PrintWriter writer;

        try {
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true); // true = autoFlush, important!
        } catch (IOException e) {
            Log.d("uploadPictureInspection", e.getMessage());
            return null;
        }

        try {

            // Always sent, even when the id is zero.
            Integer shipment_unit_sgt_id = c.getInt(c.getColumnIndexOrThrow("shipment_unit_sgt_id"));
            Log.d(TAG, "INSPECTION_PICTURE_SHIPMENT_UNIT_SGT_ID: " + shipment_unit_sgt_id.toString());
            writer.append(twoHyphens + boundary).append(end).flush();
            writer.append("Content-Disposition: form-data; name=\"shipment_unit\"").append(end);
            writer.flush();
            writer.append(end).append(shipment_unit_sgt_id.toString()).append(end);
            writer.flush();

            Integer operation = c.getInt(c.getColumnIndexOrThrow("operation"));
            if (operation != null) {
                Log.d(TAG, "INSPECTION_OPERATION: " + operation.toString());
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"origin\"").append(end);
                writer.flush();
                writer.append(end).append(operation.toString()).append(end);
                writer.flush();
            }

            String timestamp = c.getString(c.getColumnIndexOrThrow("timestamp"));
            if (timestamp != null) {
                Log.d(TAG, "INSPECTION_TIMESTAMP: " + timestamp);
                Calendar cal = Calendar.getInstance();
                Long timeOffsetMillis = java.sql.Timestamp.valueOf(timestamp).getTime();
                TimeZone timeZone = cal.getTimeZone();
                int offset = timeZone.getOffset(timeOffsetMillis);

                //adding the local time zone offset; result is epoch seconds
                Long uw_timestamp = (timeOffsetMillis + offset) / 1000;

                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"timestamp\"").append(end);
                writer.flush();
                writer.append(end).append(uw_timestamp.toString()).append(end);
                writer.flush();
            }

            String picture = c.getString(c.getColumnIndexOrThrow("photo"));
            if (picture != null) {
                Log.d(TAG, "uploadInspectionPicture. picture: " + picture);
            }
            else {
                Log.d(TAG, "uploadInspectionPicture. picture is NULL!!!!");
            }

            if(picture != null) {
                String PictureFileName = picture.substring(picture.lastIndexOf("/") + 1);
                Uri picture_uri = Uri.parse(picture);
                try {
                    // The stream is opened before the file part's headers are written, so a
                    // failure here leaves no half-written part in the body.
                    binaryInputStream = CR.openInputStream(picture_uri);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Nothing is sent without the photo, so the picture stays pending.
                    return null;
                }

                // Send binary file.
                writer.append(twoHyphens + boundary).append(end);
                writer.append("Content-Disposition: form-data; name=\"photo\"; filename=\"" + PictureFileName + "\"").append(end);
                writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(PictureFileName)).append(end);
                writer.append("Content-Transfer-Encoding: binary").append(end);
                // Flushed before the raw bytes are copied, for the same ordering reason as in
                // uploadIncidencePicture.
                writer.append(end).flush();
            }
            else {
                binaryInputStream = null;
            }


            if (binaryInputStream != null) {
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // Copies the image in 1024-byte chunks straight to the connection's stream,
                    // bypassing the writer's encoder so the bytes are not altered.
                    for (int length = 0; (length = binaryInputStream.read(buffer)) > 0; ) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush(); // Important before continuing with writer!
                } catch (IOException e) {
                    Log.d("uploadInspectionPicture", e.getMessage());
                    return null;
                } finally {
                    try {
                        binaryInputStream.close();
                    } catch (IOException e) { /* Do nothing */ }
                }

                writer.append(end).flush(); // CRLF is important! It indicates end of boundary.
            }

            // End of multipart/form-data.
            writer.append(twoHyphens + boundary + twoHyphens).append(end);
        } finally {
            writer.close();
        }

        InputStream inputStream;

        try {
            inputStream = connection.getInputStream();
            Log.d(TAG, "uploadInspectionPicture. Response: " + inputStream);
        } catch (IOException e) {
            Log.d("uploadInspectionPicture", e.getMessage());
            return null;
        }

        Log.d(TAG, "uploadInspectionPicture EXIT.");
        if (inputStream != null) return convertStreamToString(inputStream);
        else return null;
    }

    /**
     * Posts one incidence row with the fields inspection, shipment_unit, origin, remarks_origin
     * and timestamp, and returns the reply text. inspection_sgt_id comes from the caller rather
     * than the cursor.
     */
    public String uploadIncidence(Cursor c, Integer inspection_sgt_id) {

        Log.d(TAG, "uploadIncidence ENTER.");


        String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.

        URLConnection connection;

        try {
            connection = new URL(mUrl + UPLOAD_INCIDENCE).openConnection();
        } catch (IOException e) {
            Log.d("uploadIncidence", e.getMessage());
            return null;
        }

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Charset", charset);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        OutputStream outputStream;
        PrintWriter writer;
        try {
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true); // true = autoFlush, important!
        } catch (IOException e) {
            Log.d("uploadInspection", e.getMessage());
            return null;
        }

        try {

            // inspection_sgt_id.toString is called here before anything is written, so a null id
            // throws NullPointerException while the body is still empty. The finally block still
            // closes the writer.
            Log.d(TAG, "INCIDENCE_INSPECTION_ID: " + inspection_sgt_id.toString());
            writer.append(twoHyphens + boundary).append(end).flush();
            writer.append("Content-Disposition: form-data; name=\"inspection\"").append(end);
            writer.flush();
            writer.append(end).append(inspection_sgt_id.toString()).append(end);
            writer.flush();

            Integer shipment_unit_sgt_id = c.getInt(c.getColumnIndexOrThrow("shipment_unit_sgt_id"));
            Log.d(TAG, "INCIDENCE_SHIPMENT_UNIT_SGT_ID: " + shipment_unit_sgt_id.toString());
            writer.append(twoHyphens + boundary).append(end).flush();
            writer.append("Content-Disposition: form-data; name=\"shipment_unit\"").append(end);
            writer.flush();
            writer.append(end).append(shipment_unit_sgt_id.toString()).append(end);
            writer.flush();

            Integer operation = c.getInt(c.getColumnIndexOrThrow("operation"));
            if (operation != null) {
                Log.d(TAG, "INCIDENCE_OPERATION: " + operation.toString());
                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"origin\"").append(end);
                writer.flush();
                writer.append(end).append(operation.toString()).append(end);
                writer.flush();
            }

            String remarks = c.getString(c.getColumnIndexOrThrow("remarks"));
            if (remarks != null) {
                Log.d(TAG, "INCIDENCE_REMARKS: " + remarks);
                writer.append(twoHyphens + boundary).append(end).flush();
                // The remarks column goes out as remarks_origin, matching the origin name used for
                // operation.
                writer.append("Content-Disposition: form-data; name=\"remarks_origin\"").append(end);
                writer.flush();
                writer.append(end).append(remarks).append(end);
                writer.flush();
            }

            String timestamp = c.getString(c.getColumnIndexOrThrow("timestamp"));
            if(timestamp != null) {
                Log.d(TAG, "INCIDENCE_TIMESTAMP: " + timestamp);
                Calendar cal = Calendar.getInstance();
                Long timeOffsetMillis = java.sql.Timestamp.valueOf(timestamp).getTime();
                TimeZone timeZone = cal.getTimeZone();
                int offset = timeZone.getOffset(timeOffsetMillis);

                //adding the local time zone offset; result is epoch seconds
                Long uw_timestamp = (timeOffsetMillis + offset)/1000;

                writer.append(twoHyphens + boundary).append(end).flush();
                writer.append("Content-Disposition: form-data; name=\"timestamp\"").append(end);
                writer.flush();
                writer.append(end).append(uw_timestamp.toString()).append(end);
                writer.flush();
            }

            //no photo in this request

            writer.append(twoHyphens + boundary + twoHyphens).append(end);

        } finally {
            writer.close();
        }

        InputStream inputStream;

        try {
            inputStream = connection.getInputStream();
            Log.d(TAG, "uploadIncidence. Response: " + inputStream);
        } catch (IOException e) {
            Log.d("uploadIncidence", e.getMessage());
            return null;
        }

        Log.d(TAG, "uploadIncidence EXIT.");
        if (inputStream != null) return convertStreamToString(inputStream);
        else return null;
    }


    private static OkHttpClient getUnsafeOkHttpClient() {

            X509TrustManager trustAllManager = new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() {

                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {

                }



                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                }


            };

            try {
                // Create a trust manager that does not validate certificate chains
                final TrustManager[] trustAllCerts = new TrustManager[] {trustAllManager};

                // Install the all-trusting trust manager
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());


                // Create an ssl socket factory with our all-trusting manager
                final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.sslSocketFactory(sslSocketFactory);
                builder.hostnameVerifier(new HostnameVerifier() {

                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }

                });

                return builder.build();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

    }


    /**
     * Content type for the PATCH body in updateShipmentUnit. It is public and static, so other
     * classes can reuse it.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Endpoint paths appended to mUrl, each ending in a slash. UPDATE_SHIPMENT_UNIT additionally
     * gets the unit id and another slash appended.
     */
    private final String UPLOAD_TRACK_LOCATION = "/api/mtrack/v1.0/location/create/";
    private final String UPLOAD_MOMENT = "/api/mtrack/v1.0/moment/create/";
    private final String UPLOAD_INSPECTION = "/api/mtrack/v1.0/inspection/create/";
    private final String UPLOAD_INSPECTION_PICTURE = "/api/mtrack/v1.0/inspection_picture/create/";
    private final String UPLOAD_INCIDENCE = "/api/mtrack/v1.0/incidence/create/";
    private final String UPLOAD_INCIDENCE_PICTURE = "/api/mtrack/v1.0/incidence_picture/create/";
    private final String UPDATE_SHIPMENT_UNIT = "/api/mtrack/v1.0/shipment_unit/";


    /**
     * Sends a PATCH to the unit's own URL, with a JSON object holding four status flags and their
     * optional times, and returns the reply body. Unlike the multipart uploads, it returns an
     * empty string rather than null when the request fails.
     */
    public String updateShipmentUnit(Cursor c) {

        JSONObject jsonObject = new JSONObject();
        // Times are formatted to the minute in the device's default time zone, so seconds are
        // dropped and no zone designator is sent.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

        // Declared outside the try because the URL below needs it. It is read first, before any
        // put can throw JSONException.
        Integer sgt_id = null;

        try {

            sgt_id = c.getInt(c.getColumnIndexOrThrow("sgt_id"));

            // The reception column goes out as delivered, while the delivered column goes out as
            // dealer_delivered below.
            Integer delivered_uw = c.getInt(c.getColumnIndexOrThrow("reception"));
            jsonObject.put("delivered", delivered_uw);

            // A stored value of 0 means no time. In that case the timestamp_delivered key is left
            // out of the JSON rather than sent as null.
            Long savedMillis = c.getLong(c.getColumnIndexOrThrow("datetime_reception"));
            if(savedMillis != null) {
                if (savedMillis != 0) {
                    // Timestamp and Date here only wrap the same millisecond value for the
                    // formatter.
                    Timestamp dateSaved = new Timestamp(savedMillis);
                    jsonObject.put("timestamp_delivered", dateFormat.format(new Date(dateSaved.getTime())));
                }
            }

            Integer delivered_dealer = c.getInt(c.getColumnIndexOrThrow("delivered"));
            jsonObject.put("dealer_delivered", delivered_dealer);

            savedMillis = c.getLong(c.getColumnIndexOrThrow("datetime_delivered"));
            if(savedMillis != null) {
                if (savedMillis != 0) {
                    Timestamp dateSaved = new Timestamp(savedMillis);
                    jsonObject.put("dealer_timestamp_delivered", dateFormat.format(new Date(dateSaved.getTime())));
                }
            }

            Integer at_destination = c.getInt(c.getColumnIndexOrThrow("at_destination"));
            jsonObject.put("at_destination", at_destination);

            savedMillis = c.getLong(c.getColumnIndexOrThrow("datetime_at_destination"));
            if(savedMillis != null) {
                if (savedMillis != 0) {
                    Timestamp dateSaved = new Timestamp(savedMillis);
                    jsonObject.put("timestamp_at_destination", dateFormat.format(new Date(dateSaved.getTime())));
                }
            }

            Integer is_tt_code_validated = c.getInt(c.getColumnIndexOrThrow("is_tt_code_validated"));
            jsonObject.put("is_tt_code_validated", is_tt_code_validated);

            // Key names differ here: this time goes out as datetime_tt_code_validated, while the
            // other three use a timestamp_ prefix.
            savedMillis = c.getLong(c.getColumnIndexOrThrow("datetime_tt_code_validated"));
            if(savedMillis != null) {
                if (savedMillis != 0) {
                    Timestamp dateSaved = new Timestamp(savedMillis);
                    jsonObject.put("datetime_tt_code_validated", dateFormat.format(new Date(dateSaved.getTime())));
                }
            }


        } catch (JSONException e) {
            // A JSONException is only printed. The request below is still sent with whatever keys
            // were added before it.
            e.printStackTrace();
        }


        OkHttpClient mOkHttpClient;
        if (mUrl.startsWith("https://pre.")) {
            mOkHttpClient = getUnsafeOkHttpClient();
        } else {
            mOkHttpClient = new OkHttpClient();
        }

        // Example: with sgt_id 17 the URL is mUrl followed by /api/mtrack/v1.0/shipment_unit/17/.
        String url = mUrl + UPDATE_SHIPMENT_UNIT + sgt_id.toString() + "/";

        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(url)
                .patch(body)
                .build();
        try {
            // execute runs synchronously, so this method must not be called on Android's main
            // thread; the same holds for the URLConnection uploads.
            Response response = mOkHttpClient.newCall(request).execute();
            // body().string() reads the whole reply and closes it. The reply is returned whatever
            // the HTTP status, so an error page comes back as text too.
            return response.body().string();
        } catch (IOException e) {
            // Network failures give an empty string, not null, so callers check for a different
            // failure value depending on the method.
            return "";
        }
    }

    /**
     * Always closes the given stream, even after a read error, and in that case returns the text
     * read so far.
     */
    private String convertStreamToString(InputStream is) {
        /*
        * To convert the InputStream to String we use the BufferedReader.readLine()
        * method. We iterate until the BufferedReader return null which means
        * there's no more data to read. Each line will appended to a StringBuilder
        * and returned as String.
        * */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        // InputStreamReader here uses the platform default charset, which is UTF-8 on Android.
        // readLine strips CR and LF and each line gets a single newline, so a reply a CRLF b
        // becomes a, newline, b, newline.
        StringBuilder sb = new StringBuilder();

        String line = null;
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
