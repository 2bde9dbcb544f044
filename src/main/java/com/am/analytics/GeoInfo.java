/*
 * Looks up the device's last known network location and reverse-geocodes it into country and
 * address fields, then reports selected fields as JSON. One shared instance is created on first
 * request, and it caches the result after a full success so later requests answer at once.
 * getLastLocation fills the fields on a background thread and always calls its listener
 * afterwards; getJSON wraps that call and builds the JSON from the getters.
 */
package com.am.analytics;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoInfo {

    private Context context;

    /**
     * Created by the first getGeoInfo call, which keeps that call's context; later contexts are
     * ignored.
     */
    private static GeoInfo geoInfo;
    /**
     * Set only after coordinates and geocoding both succeed, so a failed lookup is retried on the
     * next request.
     */
    private boolean haveLastLocation;

    private double latitude;
    private double longitude;
    private float accuracy;
    private Address address;
    private String adminArea;
    private String countryCode;
    private String countryName;
    private String locality;
    private String postalCode;
    private String fullAddress;

    public interface GeoListener {
        void onGotLastLocation();
    }

    public interface JSONListener {
        void onGotJSON(JSONObject jsonObject);
    }

    public static GeoInfo getGeoInfo(Context context) {
        if(geoInfo == null) {
            geoInfo = new GeoInfo(context);
        }

        return geoInfo;
    }

    private GeoInfo(Context context) {
        this.context = context;
    }

    private void getGeoData() throws IOException {
        Geocoder geocoder;
        geocoder = new Geocoder(context, Locale.US);

        // Asks for at most one address; an empty list makes get(0) throw, which the thread's catch
        // logs. The coordinates are already stored by then, so the JSON has latitude and longitude
        // but empty country fields.
        address = geocoder.getFromLocation(latitude, longitude, 1).get(0);
        adminArea = address.getAdminArea();
        countryCode = address.getCountryCode();
        countryName = address.getCountryName();
        locality = address.getLocality();
        postalCode = address.getPostalCode();

        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex() returns the last valid index, so it is inclusive
        for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            // Every line is followed by a space, so fullAddress ends with a trailing space.
            sb.append(address.getAddressLine(i)).append(" ");
        }

        fullAddress = sb.toString();
    }

    public void getLastLocation(final GeoListener geoListener) {

        // On a cached result the listener runs synchronously on the caller's thread instead of a
        // new thread.
        if (haveLastLocation) {
            geoListener.onGotLastLocation();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {


                    try {
                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        // Only the network provider is asked; a null result leaves every field
                        // unchanged, so the JSON reports "0.0" coordinates and empty strings.
                        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null ) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                            accuracy = lastLocation.getAccuracy();
                            getGeoData();
                            haveLastLocation = true;
                        }
                    } catch (Exception e) {
                        ANLog.instance.err(e);
                    }


                // Called whether or not the lookup succeeded, so getJSON always delivers a JSON
                // object.
                geoListener.onGotLastLocation();
            }
        }, "GetLastLocationThread").start();
    }

    /**
     * Before any successful fix the primitive default gives "0.0"; the same holds for accuracy.
     */
    public String getLatitude() {
        return String.valueOf(latitude);
    }

    public String getLongitude() {
        return String.valueOf(longitude);
    }

    public String getAccuracy() {
        return String.valueOf(accuracy);
    }

    public String getAdminArea() {
        return adminArea != null ? adminArea : "";
    }

    public String getCountryCode() {
        // Upper-cases with the address's locale when one exists, otherwise the default locale; for
        // example "us" becomes "US", and a null code becomes "".
        return address == null ? countryCode != null ? countryCode.toUpperCase(Locale.getDefault()) : "" : countryCode != null ? countryCode.toUpperCase(address.getLocale()) : "";
    }

    public String getCountryName() {
        return countryName != null ? countryName : "";
    }

    public String getFullAddress() {
        return fullAddress != null ? fullAddress : "";
    }

    public String getLocality() {
        return locality != null ? locality : "";
    }

    public String getPostalCode() {
        return postalCode != null ? postalCode : "";
    }

    /**
     * Only coordinates, accuracy, country code and country name go into the JSON, all as strings.
     */
    public void getJSON(final JSONListener jsonListener) {

        GeoListener geoListener = new GeoListener() {
            @Override
            public void onGotLastLocation() {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("latitude", getLatitude());
                    jsonObject.put("longitude", getLongitude());
                    jsonObject.put("accuracy", getAccuracy());
                    jsonObject.put("country_code", getCountryCode());
                    jsonObject.put("country_name", getCountryName());
                } catch (JSONException e) {
                    ANLog.instance.err("Error", e);
                }

                jsonListener.onGotJSON(jsonObject);
            }
        };

        getLastLocation(geoListener);
    }

}
