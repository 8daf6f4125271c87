/*
 * Turns coordinates into display text through the platform Geocoder, and parses degree, minute and
 * second rational strings into signed decimal degrees.
 */
package com.privono.lib.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.List;

public final class LocationHelper {

	/**
	 * Latitude and longitude both 0 mean no location and return null. A geocoder match gives
	 * address line, locality and country code; otherwise both coordinates are written in decimal
	 * degrees. Any exception is logged and returns null.
	 */
	public static String formatAddress(Context context, double geoLocationLat, double geoLocationLong) {
		if (geoLocationLat == 0 && geoLocationLong == 0)
			return null;
		StringBuffer sb = new StringBuffer();
		try {
			Geocoder gcd = new Geocoder(context);
			List<Address> addresses = gcd.getFromLocation(geoLocationLat, geoLocationLong, 1);
			Address address = null;
			if (addresses != null && addresses.size() > 0) {
				address = addresses.get(0);
			}
			if (address != null) {
				sb.append(address.getAddressLine(0)).append(", ");
				sb.append(address.getLocality()).append(", ");
				sb.append(address.getCountryCode());
			}
			else {
				sb.append(Location.convert(geoLocationLat, Location.FORMAT_DEGREES)).append(", ");
				sb.append(Location.convert(geoLocationLong, Location.FORMAT_DEGREES));
			}
			return sb.toString();
		} catch (Exception e) {
			AppLog.logError("GpsLocationUtil", e, null);
		}
		return null;
	}
	
	/**
	 * Expects three num/den parts for degrees, minutes and seconds. "40/1,30/1,3600/100" with ref
	 * "W" gives 40 + 30/60 + 36/3600 = 40.51, negated to -40.51. Null input or any parse failure
	 * returns 0.
	 */
	public static double parseGpsCoordinate(String s, String ref) {
		double ret = 0;
		if (s != null) {
			try {
				String[] sp = s.trim().split(",", 3);
				String[] dms = sp[0].split("/", 2);
				double value = Double.parseDouble(dms[0]) / Double.parseDouble(dms[1]);

				dms = sp[1].split("/", 2);
				value += (double) Double.parseDouble(dms[0])
						/ (double) Double.parseDouble(dms[1]) / 60.0;

				dms = sp[2].split("/", 2);
				value += Double.parseDouble(dms[0]) / Double.parseDouble(dms[1])
						/ 3600.0;
				if (ref != null
						&& (ref.trim().equals("S") || ref.trim().equals("W"))) {
					value = 0 - value;
				}
				ret = value;
			} catch (Exception ex) {
				// ignore
			}
		}
		return ret;
	}
}
