/*
 * Finds the device's position and starts an external map view through an ACTION_VIEW intent, with
 * the current position as saddr and the destination as daddr. getInstance hands out one shared
 * fragment, sets the static destination and clears the static mapActive flag. Every launch path
 * checks mapActive and sets it once it starts the activity, so only the first successful path
 * opens the map. onCreate calls getLocation, which tries each provider's last known fix and
 * registers GPSLocationListener for new fixes. getCurrentLocation instead polls through
 * LocTimerTask on the UI thread and reaches onLocationReceived, which also geocodes the
 * destination. onDestroy unregisters the location and GPS-status listeners.
 */
package com.symenex.icup.android.activity.gestione_prenotazioni;

import android.content.Context;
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

import com.actionbarsherlock.app.SherlockFragment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CopyOfMap extends SherlockFragment{

	GPSLocationListener mGPSLocationListener;
	LocationManager manager;
	
	Intent intent;
	Uri uri;
	TimerTask mTimertask;
    Timer myLocTimer;
    LocTimerTask mTimerTask;
	
	Location location;
	
	/**
	 * Shared across every getInstance call, so fields such as the coordinates and counters keep
	 * their values between uses.
	 */
	private static CopyOfMap instance = null;
	List<Address> address1, address2;
	double lat1 = 0,longitud1 = 0,lat2 = 0,longitud2 = 0;
	/**
	 * Static, so a later getInstance call changes the destination seen by every path that builds a
	 * map link.
	 */
	static String destAddress;
	/**
	 * onLocationReceived adds one only while the value is negative; at zero or above it goes on to
	 * open the map and sets the value back to 0.
	 */
	int numAggiornamentiGPS = 0;
	Boolean isGPS = false;
	Boolean isNetwork = false;
	Boolean canGetLocation = false;
	static Boolean mapActive = false;
	
	private static final int MAX_TIMEOUT_GPS = 0;
	/**
	 * With the timer's 500 ms period, 250 polls come to about 125 seconds of GPS polling before
	 * the network provider is tried.
	 */
	private static final int MAX_ATTEMPTS = 250;
	
	int mSattelites;
	
	/**
	 * The poll counter shared with LocTimerTask; it is reset to 0 when the network try also fails,
	 * which starts a new cycle of GPS polls.
	 */
	int i = 0;
	
    /**
     * Creates the instance on the first call only. Every call resets mapActive, so the next fix
     * may open the map again.
     */
    public static CopyOfMap getInstance(String destination, Context ctx) {
        if (instance == null) {
            instance = new CopyOfMap();
        }
        mapActive = false;
        destAddress = destination;
        return instance;
    }

    public interface OnLocationReceivedListener {
        public void onLocationReceived(Location mLoc);
    }
  
    /**
     * Takes the origin from mLoc and the destination from the first of up to five geocoder results
     * for destAddress. If geocoding fails or finds nothing, lat2 and longitud2 keep their earlier
     * values, which are 0 on first use. The address is appended in parentheses after the
     * coordinates.
     */
    public void onLocationReceived(Location mLoc) {
   	    	
        Geocoder coder = new Geocoder(getActivity());  
    	 
    	lat1 = mLoc.getLatitude();
    	longitud1 = mLoc.getLongitude();
    	
    	
    	try {
			address2 = coder.getFromLocationName(destAddress, 5);
		} catch (IOException e) {
			
			// An IOException leaves address2 as it was, so the emptiness check below decides
			// whether to use it.
			e.printStackTrace();
		}
    	// Destination coordinates only when the geocoder found the address
    	if (address2 != null && !address2.isEmpty()) {
    	Address location2=address2.get(0);
	       lat2=location2.getLatitude();
	       longitud2=location2.getLongitude();
    	}
    	
    	if(numAggiornamentiGPS<0){
    		numAggiornamentiGPS++;
    	}else{
    	
    		numAggiornamentiGPS = 0;
    		
    		
    		uri = Uri.parse("http://maps.google.com/maps?&saddr="+ lat1 + "," + longitud1+"&daddr="+ lat2 + "," + longitud2+"(" + destAddress + ")");
    		
         	if(!mapActive){
         		
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         		
         		// startActivity on a fragment needs the fragment to be attached to an activity.
         		startActivity(intent);
                	
                     mapActive = true;
         			}
    	
    	
    }
    	
    	
    	
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		
		numAggiornamentiGPS = 0;
		// Runs in onCreate, after the fragment is attached, so getSherlockActivity is available to
		// getLocation.
		getLocation();
		
    }
    
	@Override
    public void onResume() {
            super.onResume();
            
        }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the updates and the GPS status events registered for this fragment.
		if (manager != null) {
			// Unregisters the listener registered for both providers, so no further fix can start
			// the map after the fragment is gone.
			manager.removeUpdates(mGPSLocationListener);
			manager.removeGpsStatusListener(mGPSStatusListener);
		}
	}
	
	
	/**
	 * Registers the GPS status listener and asks for GPS updates at most every second or 50
	 * metres. It then starts the polling timer, which runs its first poll at once and repeats
	 * every 500 ms.
	 */
	public void getCurrentLocation () {	
		
		
		manager = (LocationManager) getSherlockActivity().
				getSystemService(Context.LOCATION_SERVICE);
		 mGPSLocationListener = new GPSLocationListener();
		 manager.addGpsStatusListener(mGPSStatusListener);
		 
		 mTimerTask = new LocTimerTask(LocationManager.GPS_PROVIDER);
		 
		 if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			 manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				        1000,      // 1 second
				        50f, // 50 meters  
				        mGPSLocationListener);

	        } else {
	        	
	            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
		        1000,      // 1 second
		        50f, // 50 meters  
		        mGPSLocationListener);
	            
	        }
		 
		 
		 // A daemon timer, so its thread does not keep the process alive.
		 myLocTimer = new Timer("LocationRunner",true);
		 // Start locating...
		 myLocTimer.schedule(mTimerTask,0,500);
		 
	}


	 /**
	  * Registers the listener with each enabled provider and opens the map at once, to the
	  * destination address, if that provider has a last known fix. The network step runs after GPS
	  * and overwrites location. Any exception is printed and swallowed. Returns the last location
	  * read, or null.
	  */
	 public Location getLocation() {
	        try {
	        	
	        	
	            manager = (LocationManager) getSherlockActivity()
	                    .getSystemService(Context.LOCATION_SERVICE);
	           
	            mGPSLocationListener = new GPSLocationListener();
	            // getting GPS status
	            isGPS = manager
	                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
	 
	            // getting network status
	            isNetwork = manager
	                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	 
	            if (isGPS || isNetwork) {
	               canGetLocation = true;
	            	
	                if (isGPS) {
	                    // The GPS listener is registered only while no location is held yet. The
	                    // network step below registers the same listener whenever that provider is
	                    // enabled.
	                    if (location == null) {
	                        manager.requestLocationUpdates(
	                                LocationManager.GPS_PROVIDER,
	                                 1000,      // 1 second
	         				        50f, // 50 meters  
	                                mGPSLocationListener);
	                        if (manager != null) {
	                            location = manager
	                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
	                            if (location != null) {
	                               lat1=location.getLatitude();
		                   	       longitud1=location.getLongitude();
		                   	       
		                   	       uri = Uri.parse("http://maps.google.com/maps?&saddr="+ lat1 + "," + longitud1+"&daddr="+ destAddress);
		                   	       
		                   	    if(!mapActive){
		                   	    	intent = new Intent(Intent.ACTION_VIEW, uri);
		                   	    	// The map is started in a new task that replaces any existing
		                   	    	// task.
		                   	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		          		    	    startActivity(intent);           
		          		    	    mapActive = true;
		          				}
	                            }
	                        }
	                    }
	                }
	 
	                // Get location from Network Provider
	                if (isNetwork) {
	                	manager.requestLocationUpdates(
	                                LocationManager.NETWORK_PROVIDER,
	                                 1000,      // 1 second
	         				        50f, // 50 meters  
	                                mGPSLocationListener);
	                        if (manager != null) {
	                            location = manager
	                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                            if (location != null) {
	                               lat1=location.getLatitude();
		                   	       longitud1=location.getLongitude();
		                   	       
		                   	       uri = Uri.parse("http://maps.google.com/maps?&saddr="+ lat1 + "," + longitud1+"&daddr="+ destAddress);
		                   	       
		                   	    if(!mapActive){
		                   	    	intent = new Intent(Intent.ACTION_VIEW, uri);
		                   	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		          		    	    startActivity(intent);           
		          		    	    mapActive = true;
		          				}
	                            }
	                        }
	                    
	                }
	            }
	 
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	 
	        return location;
	    }
	
	  /**
	   * Registered by getCurrentLocation and removed in onDestroy. Each event case only breaks out
	   * of the switch.
	   */
	  public GpsStatus.Listener mGPSStatusListener = new GpsStatus.Listener() {
	        public synchronized void onGpsStatusChanged(int event) {
	            switch (event) {
	                case GpsStatus.GPS_EVENT_STARTED:
	                   
	                    break;

	                case GpsStatus.GPS_EVENT_STOPPED:
	                	
	                     break;

	                case GpsStatus.GPS_EVENT_FIRST_FIX:

	                    break;

	                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	                
	                    break;
	            }
	        }
	    };
		
		/**
		 * Each fix opens the map only while mapActive is false. The destination is passed as the
		 * address, since it has not been geocoded here.
		 */
		public class GPSLocationListener implements LocationListener
		{
	    	
			public void onLocationChanged(Location loc)
	    	{
				
				String longitude = "Longitude: " + loc.getLongitude();
				String latitude = "Latitude: " + loc.getLatitude();
				String cityName = null;
				if(!mapActive){
			     /*--------- to get City-Name from coordinates -------- */
				
				Geocoder gcd = new Geocoder(getSherlockActivity(), Locale.getDefault());
				
				List<Address> addresses;
				try {
					// Reverse geocoding asks for at most one address, and its locality is kept in
					// cityName.
					addresses = gcd.getFromLocation(loc.getLatitude(),loc.getLongitude(), 1);
					if (addresses.size() > 0) 
						cityName = addresses.get(0).getLocality();
				} catch (IOException e) {
			
					e.printStackTrace();
				}
				
				lat1=loc.getLatitude();
	        	longitud1=loc.getLongitude();
	        	
	        	uri = Uri.parse("http://maps.google.com/maps?&saddr="+ lat1 + "," + longitud1+"&daddr="+ destAddress);

	        	if(!mapActive){
	    			intent = new Intent(Intent.ACTION_VIEW, uri);
	    			startActivity(intent);
	    			mapActive = true;
	    		}
	        	
			}//if(!mapActive)
	    	
	    }//onLocationChanged

	 
	        public void onProviderDisabled(String provider)
	        {
	        	// The listener is registered for both GPS and network, so this toast appears when
	        	// either of those providers is disabled.
	        	Toast.makeText(getSherlockActivity(), "Abilitare il GPS per questa funzionalità", Toast.LENGTH_SHORT).show();
	         }
	        public void onProviderEnabled(String provider)
	        {
	           
	        }
	        public void onStatusChanged(String provider, int status, Bundle extras)
	        {
	        }
	    }  // Geolocation Listining class

	/**
	 * LocTimerTask per rilevamento GPS periodico
	 * 
	 *
	 */
	class LocTimerTask extends TimerTask {
		/**
		 * Handler per gestione UI
		 * 
		 */
		final Handler mHandler = new Handler(Looper.getMainLooper()); // Esegue
																		// codice
																		// nel
																		// thread
																		// della
																		// UI
		/**
		 * Provider posizione
		 * 
		 *values: network  or gps 
		 */
		String provider;

		/**
		 * Costruttore
		 * 
		 
		 * @param provider
		 */
		public LocTimerTask(String provider) {
			this.provider = provider;
		}

		/**
		 * Timer di rilevamento posizione
		 * 
		 * Dopo MAX_ATTEMPTS tentativi prova il provider network, altrimenti continua
		 * 
		 */
		Runnable r = new Runnable() {
			// Runs on the main thread. It polls the provider's last known fix and sends the first
			// non-null one to onLocationReceived.
			public void run() {
				
				i++;

				// Cerca locazione
				location = manager.getLastKnownLocation(provider);

				// Trovata
				if (location != null) {

					// Overwrites the enabled flag set in getLocation with whether the latest poll
					// found a fix.
					isGPS = true;

				}
				// Non trovata
				else {

					isGPS = false;
				}

				if (location != null) {

					onLocationReceived(location);

					// Cancelling the timer and the task stops further scheduled polls once a fix
					// has been handled.
					myLocTimer.cancel();
					myLocTimer.purge();
					mTimerTask.cancel();
				} else if (location == null && i == MAX_ATTEMPTS) {
					location = manager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					// Trovata
					if (location != null) {
						
						onLocationReceived(location);

						myLocTimer.cancel();
						myLocTimer.purge();
						mTimerTask.cancel();
						
					} else {
						
						// Resetting the counter gives another 250 GPS polls before the network
						// provider is tried again.
						i = 0;
					}
				}
			}
		};

		@Override
		public void run() {

			// The timer thread only posts; the provider query and the fragment calls run on the UI
			// thread through the handler.
			mHandler.post(r); // Chiama su thread UI
		}
	}

	
	
}
