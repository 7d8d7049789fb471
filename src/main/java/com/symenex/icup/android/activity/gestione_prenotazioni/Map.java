/*
 * Opens a map directions view from a start point to a destination address, using the device
 * position when no start address is given. getInstance stores the start, destination and calling
 * activity in static fields, clears the launch flag and calls getLocation. getLocation registers a
 * GPSLocationListener and opens the map at once if a provider already has a last known fix.
 * Otherwise the listener opens it on the first update. getCurrentLocation is a second path: a
 * timer polls last known fixes every 500 ms and hands one to onLocationReceived, falling back to
 * the network provider after MAX_ATTEMPTS polls. The shared mapActive flag stops each path from
 * opening the map again once it is set.
 */
package com.symenex.icup.android.activity.gestione_prenotazioni;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Map {

	/**
	 * Activity used for system services, geocoding, dialogs, toasts and starting the map; replaced
	 * on every getInstance call.
	 */
	private static Activity contestoMain;
	private static Map instance = null;
	private final static int MAX_TIMEOUT_GPS = 0;
	private static final int MAX_ATTEMPTS = 250;

	LocTimerTask mTimerTask;
	Timer myLocTimer;
	TimerTask mTimertask;

	/**
	 * Poll counter for LocTimerTask; it is compared with MAX_ATTEMPTS to trigger the network
	 * fallback.
	 */
	int i = 0;
	
	public Map() {
	}
	
	/**
	 * Reuses one instance, but the start, destination, activity and mapActive are static and
	 * overwritten on each call, so each call allows one new map launch. getLocation runs before
	 * returning, so the map may already be open when the caller gets the instance.
	 */
	public static Map getInstance(String indPartenza, String indDestinazione, Activity contextMain) {
		if (instance == null) {
			instance = new Map();
		}
		
		numAggiornamentiGPS = 0;
		destAddress =  indDestinazione;
	    mapActive = false;
	    contestoMain = contextMain;
	    Map.indPartenza = indPartenza;
		// Must come after destAddress and indPartenza are set, because getLocation builds the
		// directions URI from them.
		getLocation(indPartenza);
		
		return instance;
	}

	static LocationManager manager;
	static GPSLocationListener mGPSLocationListener;
	/**
	 * Last fix, shared by all paths; getLocation only requests GPS updates while this is still
	 * null, so a fix kept from an earlier call skips GPS registration.
	 */
	static Location location;
	static Uri uri;
	static Intent intent;
	static String destAddress;
	static double lat1 = 0;
	static double longitud1 = 0;
	static double lat2 = 0;
	static double longitud2 = 0;
	static int numAggiornamentiGPS = 0;
	static Boolean isGPS = false;
	int mSattelites;
	 static Boolean isNetwork = false;
	static Boolean canGetLocation = false;
	static Boolean mapActive = false;
	 List<Address> address1;
	 List<Address> address2;
	 /**
	  * Empty means the route starts from the fix coordinates; otherwise this text is the start
	  * address.
	  */
	 static String indPartenza = "";
	 
	/**
	 * Stores the fix as the start coordinates and geocodes the destination text with up to 5
	 * candidates, taking the first. If geocoding throws or finds nothing, lat2 and longitud2 keep
	 * their earlier values.
	 */
	public void onLocationReceived(android.location.Location mLoc){//mLoc hold the Location object
		Geocoder coder = new Geocoder(contestoMain);	
		
		//PRIMO indirizzo
		lat1 = mLoc.getLatitude();
		longitud1 = mLoc.getLongitude();

		//SECONDO indirizzo
		try {  
			address2 = coder.getFromLocationName(destAddress, 5);
		} catch (IOException e) { 
			e.printStackTrace();
		}
		// Destination coordinates only when the geocoder found the address
		if (address2 != null && !address2.isEmpty()) {
		Address location2 = address2.get(0);
		lat2 = location2.getLatitude();
		longitud2 = location2.getLongitude();
		}

		// A negative count only counts up toward zero and skips the launch; at zero or above, the
		// count resets and the map is opened.
		if(numAggiornamentiGPS<0){
		numAggiornamentiGPS++;
		}
		else{
		numAggiornamentiGPS = 0;
		
		// Example: with an empty start and a fix at 45.1, 7.6, saddr becomes "45.1,7.6" and daddr
		// is the destination text unchanged.
		if (indPartenza.isEmpty()){
			uri = Uri.parse("http://maps.google.com/maps?&saddr="+lat1+","+longitud1+"&daddr="+destAddress);
		}
		else
			uri = Uri.parse("http://maps.google.com/maps?&saddr="+indPartenza+"&daddr="+destAddress);
		
		    if (mapActive==false){
		    	Map.intent = new Intent(Intent.ACTION_VIEW, uri);
		        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        contestoMain.startActivity(Map.intent);
		        mapActive = true;
		         }
				}
	}
	/**
	 * Registers the GPS listener and the status listener, then starts polling; the timer is a
	 * daemon, so it does not keep the process alive.
	 */
	public void getCurrentLocation() {        
    	manager = (LocationManager) contestoMain.getSystemService(Context.LOCATION_SERVICE);  
        mGPSLocationListener = new GPSLocationListener();
        manager.addGpsStatusListener(mGPSStatusListener);
        mTimerTask =  new LocTimerTask(LocationManager.GPS_PROVIDER);
        if(manager.isProviderEnabled( LocationManager.GPS_PROVIDER))        {
        	manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000L, 50.0F, mGPSLocationListener);

        }
        else{
        		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000L, 50.0F, mGPSLocationListener);
        		
        }
        
        myLocTimer = new Timer("LocationRunner", true);
        // The first poll runs at once (delay 0), then every 500 ms until a fix cancels the timer.
        myLocTimer.schedule(mTimerTask, 0, 500);
	}

	/**
	 * Runs on the timer thread but only posts r to the main looper, so the location reads and the
	 * map launch happen on the main thread.
	 */
	class LocTimerTask extends TimerTask
	{ 
		final Handler mHandler = new Handler(Looper.getMainLooper());
		String provider;
		public LocTimerTask(String provider){this.provider=provider;}

		Runnable r = new Runnable()
    	{
			public void run() {
                i++;
				// Reads the provider given at construction, which is GPS in getCurrentLocation.
				location = manager.getLastKnownLocation(provider);
					if (location != null){
						isGPS=true;
						onLocationReceived(location);
						// Both the timer and the task are cancelled so that no further poll
						// launches the map again.
						myLocTimer.cancel();
						myLocTimer.purge();
						mTimerTask.cancel();
					}
					else{
						isGPS=false;
						// after MAX_ATTEMPTS polls without a GPS fix, fall back to the network provider
						if (isGPS==false && location == null && i==MAX_ATTEMPTS){
							location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							// With no network fix either, i goes back to 0, so another full round
							// of GPS polls runs before the next fallback.
							if (location!= null)
								{
								onLocationReceived(location);
								myLocTimer.cancel();
								myLocTimer.purge();
								mTimerTask.cancel();
								}
							else
								i=0;
						}
					}	
		}
    };    
		@Override
		public void run(){  mHandler.post(r);   }
	};
	
	
    /**
     * Registered in getCurrentLocation; every case only breaks, so GPS status events change
     * nothing.
     */
    public  GpsStatus.Listener mGPSStatusListener
    = new GpsStatus.Listener()
    {
        public synchronized void onGpsStatusChanged(int event)
        {
         switch (event)
         {
              case GpsStatus.GPS_EVENT_FIRST_FIX:
			      break;
              case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            	  break;
	          case GpsStatus.GPS_EVENT_STARTED:
	        	  break;
	         case GpsStatus.GPS_EVENT_STOPPED:
	        	  break;

           }
          }
    };


	/**
	 * Checks both providers, requests updates from each enabled one into a fresh listener, and
	 * opens the map from the first last known fix found. Returns the stored fix, possibly null;
	 * any exception is printed and the current fix is returned.
	 */
	public static Location getLocation(String indPartenza ) { 
		try{  
		         
			manager = (LocationManager) contestoMain.getSystemService(Context.LOCATION_SERVICE); 
			// The listener of an earlier request is removed before a new one replaces it.
			if (mGPSLocationListener != null) manager.removeUpdates(mGPSLocationListener);
			// The inner listener class needs an enclosing Map, so a new one is made here; the
			// listener only touches static fields.
			mGPSLocationListener = new Map().new GPSLocationListener();
		         
			isGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			    
			if (isGPS || isNetwork) { //If GPS or network is enabled
				canGetLocation = true;
				
		         if (isGPS && location == null) {             
		             manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 50.0F, mGPSLocationListener);
		         
		             if (manager != null) {
		                 location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);                                   
		                 if (location != null) {
		                	 lat1 = location.getLatitude();
		         			 longitud1 = location.getLongitude();
		         				if (indPartenza.isEmpty()){
		         					uri = Uri.parse("http://maps.google.com/maps?&saddr="+lat1+","+longitud1+"&daddr="+destAddress);
		         				}
		         				else
		         					uri = Uri.parse("http://maps.google.com/maps?&saddr="+indPartenza+"&daddr="+destAddress);
		         				 if (mapActive==false){
							    	intent = new Intent(Intent.ACTION_VIEW,uri);
							        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
							        contestoMain.startActivity(intent);
							        mapActive = true;
						         }
		                 }                                                  
		             }
		         }
		         // Network updates are requested even when a GPS fix already opened the map;
		         // mapActive keeps a second launch from happening.
		         if (isNetwork) {
		             manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 50.0F, mGPSLocationListener);
		                                      
		             if (manager != null) {
		                 location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);  
		                 if (location != null) {
		                	 lat1 = location.getLatitude();
			         		 longitud1 = location.getLongitude();
				         		if (indPartenza.isEmpty()){
				         			uri = Uri.parse("http://maps.google.com/maps?&saddr="+lat1+","+longitud1+"&daddr="+destAddress);
				         		}
				         		else
				         			uri = Uri.parse("http://maps.google.com/maps?&saddr="+indPartenza+"&daddr="+destAddress);
				         		if (mapActive==false){
									intent = new Intent(Intent.ACTION_VIEW,uri);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
									contestoMain.startActivity(intent);
									mapActive = true;
								 }  
		                 }       
		             }    
		         } 
		        
		     }     
			// A map opened from a last known fix needs no further updates.
			if (mapActive) manager.removeUpdates(mGPSLocationListener);
		 } 
		 catch (Exception e) {    
			 e.printStackTrace();
		     } 	
		// return the location object     
		return location; 
	}

/**
 * Shows a dialog that cannot be cancelled with two choices. Both buttons close it, and neither one
 * starts a route.
 */
public void askUserGPSPosition() {
	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contestoMain); 
	alertDialogBuilder.setTitle("Indicazioni Stradali"); 	
			alertDialogBuilder
			.setMessage("da dove vuoi partire?")
			.setCancelable(false)
			.setPositiveButton("Posizione GPS",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				}
			  });

	alertDialogBuilder.setNegativeButton("Indirizzo di casa",
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();

					}
				});

		// create alert dialog
		AlertDialog alert = alertDialogBuilder.create();

		// show it
		alert.show();
	}


/**
 * On the first update while mapActive is false, it looks up a locality, sets the start
 * coordinates, opens the map and unregisters itself. Later updates are ignored.
 */
public class GPSLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location loc) {
        String longitude = "Longitude: " +loc.getLongitude();
        String latitude = "Latitude: " +loc.getLatitude();

        /*------- To get city name from coordinates -------- */
        String cityName = null;
        if (mapActive==false){
        Geocoder gcd = new Geocoder(contestoMain, Locale.getDefault());
        List<Address> addresses;
        try {
            // Asks for a single reverse-geocoded address; an IOException is printed and the route
            // is still built.
            addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                cityName = addresses.get(0).getLocality();
            }
        } catch (IOException e) {
		e.printStackTrace();
        }
       
        lat1 = loc.getLatitude();
        longitud1 = loc.getLongitude();
        
        
        if (indPartenza.isEmpty()){
        	uri = Uri.parse("http://maps.google.com/maps?&saddr="+lat1+","+longitud1+"&daddr="+destAddress);
        }
        else
        	uri = Uri.parse("http://maps.google.com/maps?&saddr="+indPartenza+"&daddr="+destAddress);
        if (mapActive==false){
            intent = new Intent(Intent.ACTION_VIEW, uri);
            contestoMain.startActivity(intent);
            mapActive = true;
            // Only this listener is removed, so other registrations made through manager stay
            // active.
            manager.removeUpdates(this);
        }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Shown whenever either provider this listener was registered with is turned off.
        Toast.makeText(contestoMain,"Abilitare il GPS per questa funzionalit\u00e0",Toast.LENGTH_SHORT ).show();
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}

    
    /**
     * Callback with the same signature as Map's onLocationReceived, for callers that receive a
     * location result.
     */
    public interface OnLocationReceivedListener {
        /**
         * Callback method with the received location result
         * @param mLoc location
         */
        void onLocationReceived(Location mLoc);
    }

}
