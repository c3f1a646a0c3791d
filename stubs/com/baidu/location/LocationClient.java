/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a device service no package
 * registry serves: after start() it reports, every scan span until stop(), the device's last
 * known position from Android's LocationManager with its Geocoder address. Inside China
 * (country codes CN, HK, MO, TW) the location-where is 1, elsewhere 0, and 2 when no address is
 * known. Nothing is reported while the device has no fix.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationClient {
    private static final List<String> CHINA = Arrays.asList("CN", "HK", "MO", "TW");
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = locate();
            if (location != null) {
                for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
            if (started && option.scanSpan > 0) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(scan);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            for (String provider : manager.getProviders(false)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) {
                    fix = last;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        // With no fix this stub calls no listener, whereas the Baidu SDK still calls
        // onReceiveLocation, with a location type that marks the failure.
        if (fix == null) {
            return null;
        }
        Address address = null;
        if (option.isNeedAddress) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                address = found == null || found.isEmpty() ? null : found.get(0);
            } catch (Exception e) {
                address = null;
            }
        }
        if (address == null || address.getCountryCode() == null) {
            return new BDLocation(BDLocation.LOCATION_WHERE_UNKNOW, null, null, null);
        }
        int where = CHINA.contains(address.getCountryCode().toUpperCase()) ? BDLocation.LOCATION_WHERE_IN_CN : BDLocation.LOCATION_WHERE_OUT_CN;
        return new BDLocation(where, address.getCountryName(),
                address.getAdminArea() == null ? "" : address.getAdminArea(), address.getLocality());
    }
}
