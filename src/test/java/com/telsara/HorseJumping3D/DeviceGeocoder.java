package com.telsara.HorseJumping3D;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoder for every Geocoder that the code makes. Robolectric's own shadow keeps its
 * addresses per instance, and GeoInfo makes its own instance.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }

    @Resetter
    public static void reset() {
        addresses = new ArrayList<>();
    }
}
