/*
 * Keeps all its state in static fields, so one location session serves the whole app. turnOn
 * registers a single LocationListener with every enabled provider. getMyCurrentLocation first uses
 * the newest cached fix; otherwise it parks the listener in pending for that LocationListener to
 * answer with its next fix. findCountry turns a fix into a country code on a worker thread.
 * turnOff drops both the updates and any request still waiting, which then never hears.
 */
package com.seltaren.officespin.mapScreeen;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.seltaren.officespin.interfaces.GetLocationListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds the ISO country code (e.g. "RO") of where the phone is: a fix from LocationManager,
 * turned into a country by Geocoder.
 */
public class GPSHelper {

	/**
	 * Passed to requestLocationUpdates as minTime in milliseconds (one minute) and minDistance in
	 * metres.
	 */
	private static final long MIN_TIME = 60000;
	private static final float MIN_DISTANCE = 1000;

	/**
	 * Non-null exactly while updates are registered; turnOn and turnOff test it.
	 */
	private static LocationListener updates;
	/**
	 * A request made before any fix existed; the first fix answers it.
	 */
	private static GetLocationListener pending;
	/**
	 * An application context, not the activity, kept for findCountry.
	 */
	private static Context pendingContext;

	/**
	 * Starts location updates from every enabled provider, until turnOff.
	 */
	public static void turnOn(Activity activity) {
		// A second turnOn does nothing, so the listener is never registered twice.
		if (updates != null)
			return;
		updates = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Only the first fix after a request is used; later fixes do nothing until a new
				// request waits.
				if (pending != null) {
					findCountry(pendingContext, location, pending);
					pending = null;
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Only providers enabled now are asked; one enabled later is not added.
		for (String provider : manager.getProviders(true))
			manager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, updates);
	}

	public static void turnOff(Activity activity) {
		// Calling turnOff without turnOn, or twice, does nothing.
		if (updates != null) {
			((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
			updates = null;
			pending = null;
		}
	}

	/**
	 * Gives the listener the country code on the main thread, from the newest known fix or else
	 * the next one turnOn's updates bring. When no location or country can be had it gives "".
	 */
	public static void getMyCurrentLocation(Activity activity, GetLocationListener listener) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = manager.getProviders(true);
		Location newest = null;
		// Example: a GPS fix at time 100 and a network fix at 250 give the network one, the larger
		// getTime.
		for (String provider : providers) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		if (newest != null) {
			findCountry(activity.getApplicationContext(), newest, listener);
		} else if (updates != null && !providers.isEmpty()) {
			// A newer request replaces one already waiting, which then never hears.
			pending = listener;
			pendingContext = activity.getApplicationContext();
		} else {
			// Answered synchronously here, unlike the other two paths.
			listener.onFinish("");
		}
	}

	/**
	 * Geocoder may ask a server, so it runs off the main thread.
	 */
	private static void findCountry(final Context context, final Location location,
			final GetLocationListener listener) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					List<Address> addresses = new Geocoder(context, Locale.getDefault())
							.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null)
						return addresses.get(0).getCountryCode();
				} catch (IOException e) {
					Log.e("OFFICE SPIN", "Geocoder failed: " + e.getMessage());
				}
				// No address, no country code and an IOException all end as "".
				return "";
			}

			@Override
			protected void onPostExecute(String countryCode) {
				// onPostExecute runs on the main thread, so listeners may touch views.
				listener.onFinish(countryCode);
			}
		}.execute();
	}
}
