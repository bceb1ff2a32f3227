// Stand-in for the AMap location SDK's client: the AMap service can't be had here.
// It answers from Android's own LocationManager (last known fix) and Geocoder, one fix per startLocation().
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener = null;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    // Only single fixes are offered (the option's once-location mode), on the main thread.
    public void startLocation() {
        mainHandler.post(() -> listener.onLocationChanged(locate()));
    }

    private AMapLocation locate() {
        Location fix = null;
        try {
            fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (fix == null) {
            AMapLocation none = new AMapLocation("none");
            none.setErrorCode(AMapLocation.ERROR_NO_FIX);
            return none;
        }
        AMapLocation loc = new AMapLocation(fix);
        if (option.isNeedAddress()) {
            try {
                List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    // Android's geocoder has no city code: the postal code stands in for it.
                    loc.setAddress(a.getCountryName(), a.getAdminArea(), a.getLocality(), a.getPostalCode(),
                            a.getSubLocality(), a.getThoroughfare(), a.getSubThoroughfare(), a.getFeatureName());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return loc;
    }
}
