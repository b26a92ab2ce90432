// Stand-in for the AMap SDK's AMapLocationClient: the device's last known LocationManager fix (GPS, else network)
// with its Geocoder address, delivered on the main looper once or every interval ms; no fix, no delivery.
// Where the host's Geocoder has no address for the fix (Robolectric's has none), the address is the fix's
// coordinates as text, "latitude,longitude".
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * Gives the device's raw fix in the location provider's own coordinates, whereas the real AMap
 * client reports positions in the GCJ-02 system used by Chinese maps, so the same place can differ
 * by hundreds of metres.
 */
public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::deliver;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stopLocation() {
        handler.removeCallbacks(tick);
    }

    private void deliver() {
        if (!option.isOnceLocation()) {
            handler.postDelayed(tick, option.getInterval());
        }
        Location fix = lastFix();
        if (fix != null && listener != null) {
            listener.onLocationChanged(toAMapLocation(fix));
        }
    }

    private Location lastFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return fix != null ? fix : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private AMapLocation toAMapLocation(Location fix) {
        Address a = null;
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                a = list.get(0);
            }
        } catch (Exception ignored) {
        }
        return new AMapLocation(fix.getLatitude(), fix.getLongitude(),
                a == null ? "" : text(a.getCountryName()), a == null ? "" : text(a.getAdminArea()),
                a == null ? "" : text(a.getLocality()), a == null || a.getAddressLine(0) == null
                        ? fix.getLatitude() + "," + fix.getLongitude() : a.getAddressLine(0));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
