package utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import database.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import mTrack.R;

public class Utils {
		
	private static String TAG= "Utils";
	public static AlertDialog mAlertDialog;
	public static AlertDialog.Builder mBuilder;
	
    //Redimensión de fotos a subir al servidor
    public static Integer IMAGE_WIDTH= 1024;
    public static Integer IMAGE_HEIGHT= 768;
    public static Integer IMAGE_QUALITY= 75;
	
	
	/**
	 * Determines whether or not the Internet is connected AND determines if the device is connected via WiFi or mobile network (Cornoa, GPRS, EDGE, 3G, 4G)
	 * @return Integer -1: Not connnected 0: Mobile conenctio(2G, 3G) 1: Wifi conenction
	 */
	public static Integer getInternetConnectionType(Context context) {
		
		Log.d(TAG, "getInternetConnectionType: ENTER");
		
		ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		
		if (activeNetwork != null && activeNetwork.isConnected()) {
			// The raw getType() value is returned, so the -1 for no connection relies on no
			// network type using that number.
			Integer connectionType= activeNetwork.getType(); // 1 Wifi, 0 Mobile Network
			Log.d(TAG, "getInternetConnectionType: Connected. Connection type (0->MOBILE, 1->WIFI): " + connectionType);
			return connectionType;
		}
		else {
			//No connection(Wifi nor Mobile) or Device in flight mode
			Log.d(TAG, "getInternetConnectionType: EXIT");
			return -1; 
		}
	}
	
	
	/**
	 * Determines whether the gps is present & activated
	 * @return Integer 1 (Present & Activated) 0: Not Present -1: Present but not Activated
	 */
	public static Integer checkGPS(Context context) {
		//Retornamos si el gps esta activo
		Boolean isGPSPresent= false;
		
		PackageManager pm= context.getPackageManager();
	    isGPSPresent= pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	    	    
	    //En el caso en que el dispositivo NO tiene gps
	    if (!isGPSPresent) {
	    	
	    	return 0;	    	
	    }
	    
	    //En el caso en que el dispositvo SI tiene gps
	    LocationManager lm= (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        
	    //CASO: gps encendido... retornamos el "servicio"
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return 1;
		
			//CASO gps NO esta activado => display AlertDialog
			//Si el AlertDialog ha sido creado por 1a vez...
			if (mAlertDialog == null) {
				mBuilder= new AlertDialog.Builder(context);
		        
				// With cancelable off, the only way out is the OK button, which opens the location
				// settings screen.
				mBuilder.setCancelable(false);
				
				//Chain together various setter methods to set the dialog characteristics
				mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				mBuilder.setTitle(context.getString(R.string.gps_is_off));
				mBuilder.setMessage(context.getString(R.string.turn_gps_on));
				
				mBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						//abrimos activity de configuracion
						((Dialog) dialog).getContext().startActivity(new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				
		        //Show the dialog to the user
		        mAlertDialog= mBuilder.show();
		        return -1;
		    }
		    		    
			//Si el AlertDialog ya ha sido creado pero NO esta en pantalla... hay que volver a mostrarlo
			else if (!mAlertDialog.isShowing()) {
				// A new builder is made on every reshow so the title, message and button are set
				// against the context passed in this call.
				mBuilder= new AlertDialog.Builder(context); //Si el AlertDialog NO esta en pantalla y siempre hay que volver a mostrarlo... entonces tengo que volver a istanciar el mBuilder e inicializar su contenido
				
				mBuilder.setCancelable(false);
				
				//Chain together various setter methods to set the dialog characteristics
				mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				mBuilder.setTitle(context.getString(R.string.gps_is_off));
				mBuilder.setMessage(context.getString(R.string.turn_gps_on));
				
				mBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						//abrimos activity de configuracion
						((Dialog) dialog).getContext().startActivity(new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				
				
				mAlertDialog= mBuilder.show();
				return -1;
			}
		
	    //El AlertDialog sigue en pantalla: el gps sigue apagado
	    return -1;
	}
	
	
	
	/**
	* Getting unique id from android device
	* android.provider.Settings.Secure.ANDROID_ID
	*/
	public static String getHandsetId(Context context) {
		
		Log.d(TAG, "getHandsetId: ENTER");		
			    
		String handsetID= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		
		// ANDROID_ID is read a second time if the first read is null. The result can still be
		// null, and callers receive it unchanged.
		if (handsetID==null) {
			Log.d(TAG, "getHandsetId: handsetID is NULL (Primera vez)");
			handsetID= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); //Trying again
			if (handsetID==null) {
				Log.d(TAG, "getHandsetId: handsetID is NULL (Segunda vez)");		
			}    		
		}
		
		Log.d(TAG, "getHandsetId: EXIT");
		
		return handsetID;
	}
	
	
	public static String getMockURL(String url) {
		
		String remoteURL= url;
		
		if (url.startsWith("http://")) remoteURL= url.replace("http://", "");
		if (url.startsWith("https://")) remoteURL= url.replace("https://", "");
		
		if (remoteURL.startsWith("pre.")) remoteURL= remoteURL.replace("pre.", "");
		
		
		return remoteURL;
	}
	
	
	
	public static void updateCoordinates(Context context, LocationManager locationManager, LocationListener locationListener){
		Boolean isNetworkProviderOnline= false; //network (wifi/redes moviles por cercania a antenas tel) ... o si estamos conectados a wifi... forzamos update a traves de la network
		Integer internetConnectionType= -1; //-1: Not connected 0:mobile 1:wifi
		
	
		Integer isGPSPresent= checkGPS(context);
		
		//Caso GPS no esta.. no esta activado o no esta presente en el dispositivo...
		if (isGPSPresent<=0) {
			//Si estamos conectados a Wifi
			isNetworkProviderOnline= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); // Si wifi conectado => tb pone el NETWORK_PROVIDER a ON
			
			if (isNetworkProviderOnline) {
				internetConnectionType= getInternetConnectionType(context);
				
				//Caso hay conexion wifi... actualizamos coordenadas por la Network
				if (internetConnectionType==ConnectivityManager.TYPE_WIFI) {
					// A minimum time of 0 and a minimum distance of 0 ask for updates as often as
					// the provider can deliver them.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				}
			}
		}
		
		else if (isGPSPresent==1) {
			//En el caso en que el dispositvo SI tiene gps
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}	
	}
	
	
	
	/**
	 * Reproducir sonido positivo
	 */
	public static void playOKSound(Context context, int position) {
		
		Log.d(TAG, "playOKSound: ENTER");
		
		//Reproducimos un beep
		MediaPlayer mp= MediaPlayer.create(context, R.raw.beep);
		// start() on a player that is already playing does not queue another play, so a loop count
		// above 1 still gives one beep. With position 0 the player is never started and is released
		// at once.
		for (int i= 0; i<position; i++) mp.start();//Play the audio
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        @Override
	        public void onCompletion(MediaPlayer mp) {
	            mp.release();
	        }
		});
		if (position <= 0) mp.release();
		
		Log.d(TAG, "playOKSound: EXIT");
	}
	
	
	/**
	 * Reproducir sonido negativo
	 */
	public static void playKOSound(Context context, int position, boolean vibration) {
		
		Log.d(TAG, "playKOSound: ENTER");
		
		Vibrator v;
		
		//Reproducimos un buzzer
		MediaPlayer mp= MediaPlayer.create(context, R.raw.buzzer);
        v= (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        
        // Vibration runs once per iteration, each time for 600 ms. As with the sound, position 0
        // releases the player at once.
        for (int i= 0; i<position; i++) {
        	mp.start();//Play the audio
        	//args= A long: The number of milliseconds to vibrate
        	if (vibration) v.vibrate(600);
        }
		
		//Releases the MediaPlayer audio when finished
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        @Override
	        public void onCompletion(MediaPlayer mp) {
	            mp.release();
	        }
		});
        if (position <= 0) mp.release();
        
        Log.d(TAG, "playKOSound: EXIT");
	}
	
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
		final int height= options.outHeight; //original height
		final int width= options.outWidth; //original width
		
		int alturaSample = 1;
		int anchuraSample = 1;		
				
		int inSampleSize = 1; //sample final (el menor de los 2 calculados)
		
		
		//CASO foto no es mayor que el reqWidth o que reqHeight => no se redimensiona
		if (height <= reqHeight && width <= reqWidth) return inSampleSize;
		
		
		//Calculate the ratio of the original height and width to the required height and width
		alturaSample= Math.round((float)height / (float)reqHeight);
		anchuraSample= Math.round((float)width / (float)reqWidth);
		
		//Choose min sample instead of larger sample
		inSampleSize= (alturaSample < anchuraSample) ? alturaSample : anchuraSample;
		
		
		
		return inSampleSize;
	}
		
		
	
	public static void resizeImage(String currentFilePath) {
		
		Log.d(TAG, "resizeImage: ENTER");
		
		URI currentURI= null;
		
		//Pongo esto para poder hacer el decodeFile del currentFilePath
    	try {
    		currentURI= new URI(currentFilePath);
		} catch (URISyntaxException ux) {
    		Log.d("resizeImage", ux.getMessage());
			return;
		}
		
		
		BitmapFactory.Options options= new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns no
		// pixels. The flag is cleared before the real decode below.
		options.inJustDecodeBounds= true;
		Bitmap revisedBitmap= null;
		int sampleSize= 1;
	    
	    // Decode dimensions of bitmap based in options
		Bitmap bitmap= BitmapFactory.decodeFile(currentURI.getPath(), options);
	    
	    // options have the original dimensions of the file
	    //      (because of parameter inJustDecodeBounds)
	    int width= options.outWidth;
	    int height= options.outHeight;
	    
	    Log.d(TAG, "resizeImage. Width: " + width + ". Height: " + height);
	    
	    //modo apaisado
	    if (width > height && width > IMAGE_WIDTH) {
	    	
	    	Log.d(TAG, "resizeImage. Foto apaisada");
	    	
	    	sampleSize= calculateInSampleSize(options, IMAGE_WIDTH, IMAGE_HEIGHT);
	    	
	    	options.inSampleSize = sampleSize;
	    	options.inJustDecodeBounds= false;
	    	
	    	revisedBitmap= BitmapFactory.decodeFile(currentURI.getPath(), options);
	    }
		
	    //modo vertical
	    else if (width < height && height > IMAGE_WIDTH) {	    	
	    	
	    	Log.d(TAG, "resizeImage. Foto vertical");
	    	
	    	// Width and height limits are swapped for portrait photos, so the long side is
	    	// compared against IMAGE_WIDTH in both orientations.
	    	sampleSize= calculateInSampleSize(options, IMAGE_HEIGHT, IMAGE_WIDTH);
	    	
	    	options.inSampleSize = sampleSize;
	    	options.inJustDecodeBounds= false;
	    	
	    	revisedBitmap= BitmapFactory.decodeFile(currentURI.getPath(), options);
	    }		    
		    
	    
	    if (revisedBitmap!= null) {
	    	Log.d(TAG, "resizeImage. Intentamos guardar foto escalada");
	    	ByteArrayOutputStream oScaledImageStream= new ByteArrayOutputStream();
	    	revisedBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, oScaledImageStream);    			    
	    	
	    	// The scaled JPEG overwrites the original file at the same path. createNewFile does
	    	// nothing when the file already exists.
	    	File oScaledImageFile= new File(currentURI.getPath());
	    	FileOutputStream oScaledFileOutStream= null;
		    try {
		    	oScaledImageFile.createNewFile();
		    	oScaledFileOutStream= new FileOutputStream(oScaledImageFile);
		    	
		    	oScaledImageStream.writeTo(oScaledFileOutStream);
			    
			    Log.d(TAG, "resizeImage. Foto escalada guardada con exito");
		    }
		    catch (IOException iox) {
				Log.d("resizeImage", iox.getMessage());
			}
		    
		    finally {
		    	Log.d(TAG, "resizeImage. finally: cierro outstream");
		    	try {
		    		if (oScaledFileOutStream != null) oScaledFileOutStream.close();
					oScaledImageStream.close();
				} catch (IOException iox) {
					Log.d("resizeImage", iox.getMessage());
				}
		    }
	    }
	}
	
	
	
	public static ArrayList<String> getStringListByField(Cursor c, String pFieldName) {
		ArrayList<String> values= new ArrayList<String>();
		
		// A null cursor gives an empty list. The cursor is moved to its first row but is not
		// closed here.
		if (c != null) {
			//LEEMOS: creo el iterador, situandolo en la 1a posicion del cursor
			c.moveToFirst();
			
			//MENTRAS haya elementos en el cursor (hasta llegar el ultimo) ... 
			while (!c.isAfterLast()) {
				// Throws IllegalArgumentException if pFieldName is not a column of the cursor.
				values.add(c.getString(c.getColumnIndexOrThrow(pFieldName)));
				c.moveToNext();
			}
		}
		
		
		return values;
	}
	
	
	
	
	public static boolean isPendingSynchronize(DatabaseHelper mDatabaseHelper) {
		
		// Each list counts as pending only when the helper returns a non-null cursor. The checks
		// stop at the first non-null cursor, so later queries are not run.
		Cursor locations= mDatabaseHelper.getListDirtyLocation();
		
		//Si hay localizaciones dirty... hay sincronizacion pendiente
		if (locations != null) {													
			locations.close();
			return true;
		}
		
		
		Cursor moments= mDatabaseHelper.getListMoment(1, null);
		
		//Si hay moments dirty... hay sincronizacion pendiente
		if (moments != null) {													
			moments.close();
			return true;
		}
				
		
		
		Cursor incidences= mDatabaseHelper.getListIncidence(null, 1);
		
		//Si hay incidencias dirty... hay sincronizacion pendiente
		if (incidences != null) {													
			incidences.close();
			return true;
		}
				
		
		Cursor incidencePictures= mDatabaseHelper.getListIncidencePicture(1, null);
		
		//Si hay incidencePictures dirty... hay sincronizacion pendiente
		if (incidencePictures != null) {
			incidencePictures.close();
			return true;
		}
		
	
		Cursor inspections= mDatabaseHelper.getListInspection(1, null, null, null);
		
		//Si hay inspections dirty... hay sincronizacion pendiente
		if (inspections != null) {
			inspections.close();
			return true;
		}		
		
		
		Cursor inspectionPictures= mDatabaseHelper.getListInspectionPicture(1, null, null);
		
		//Si hay inspectionPictures dirty... hay sincronizacion pendiente
		if (inspectionPictures != null) {
			inspectionPictures.close();
			return true;
		}
		
		return false;
	}
	
	
	
	public static String getVersionName(Context context) {
	    try {
	        PackageInfo pInfo= context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Returned when the package manager cannot find this app's own package.
	        return "N/A";
	    }
	}
	
	
	public static String mySubstring(String pString, Integer pTo) {
	    
	    // Keeps at most pTo characters: "abcdef" with pTo 4 gives "abcd".
	    if (pString.length() > pTo) {
	        return pString.substring(0, pTo);
	    }
	    else {
	        return pString;
	    }
	}
	
	
	public static String myJoin(String pSep, List<String> pStrings) {
		String strList= "";
		
		//caso lista no esta vacia
		if (pStrings.size()>0) {
			// Every element but the last is followed by pSep, and the last is appended alone
			// below, so ["a","b"] with "," gives "a,b". An empty list gives "".
			for (String s : pStrings.subList(0, (pStrings.size()-1))) {
				strList+= s + pSep;
			
			}
			
			//Agregamos el ultimo elemento
			strList+= pStrings.get(pStrings.size()-1);
		}
		
		return strList;
	}
	
	
	public static boolean checkAllUnitsHaveInspectionPhoto(Integer pShipmentId, DatabaseHelper pDatabaseHelper) {
		boolean unidadLevantada= true;
		
		List<Integer> pListShipmentId= new ArrayList<Integer>();
		pListShipmentId.add(pShipmentId);
		Cursor u= pDatabaseHelper.getListUnit(pListShipmentId, null, null, null, null, null, null);
		
		if (u != null) {
			
			//MIENTRAS haya elementos en el cursor (hasta llegar el ultimo) ... 
			u.moveToFirst();
			while (!u.isAfterLast()) {
				//Cargamos el listado de inspection_pictures de la entrega para la unidad
				Cursor p= pDatabaseHelper.getListInspectionPicture(null, u.getInt(u.getColumnIndexOrThrow("sgt_id")), DatabaseHelper.ORIGIN_DELIVERY_CARRIER_TO_DEALER);
									
				//Si una unidad NO tiene ninguna foto, cancelamos la comprobacion
				if (p== null) {
					unidadLevantada= false;
					break;
				}
				p.close();
				
				//Avanzamos para la siguiente unidad
				u.moveToNext();
			}
			
			u.close();
			
		}
		
		return unidadLevantada;
	}
	
	
	
	
	
	public static boolean checkAllUnitsByDestinationHaveInspectionPhoto(List<Integer> pListShipmentId, Long pDestinationId, DatabaseHelper pDatabaseHelper) {
		boolean unidadLevantada= true;
		
		Cursor u= pDatabaseHelper.getListUnit(pListShipmentId, pDestinationId, null, 1, null, null, null);
		
		if (u != null) {
			
			//MIENTRAS haya elementos en el cursor (hasta llegar el ultimo) ... 
			u.moveToFirst();
			while (!u.isAfterLast()) {
				//Cargamos el listado de inspection_pictures de la entrega para la unidad
				Cursor p= pDatabaseHelper.getListInspectionPicture(null, u.getInt(u.getColumnIndexOrThrow("sgt_id")), DatabaseHelper.ORIGIN_DELIVERY_CARRIER_TO_DEALER);
									
				//Si una unidad NO tiene ninguna foto, cancelamos la comprobacion
				if (p== null) {
					unidadLevantada= false;
					break;
				}
				p.close();
				
				//Avanzamos para la siguiente unidad
				u.moveToNext();
			}
			
			u.close();
			
		}
		
		return unidadLevantada;
	}
	

}
