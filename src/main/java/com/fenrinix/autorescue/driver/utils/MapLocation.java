/*
 * Wraps an AMap location client. init builds the client and installs a forwarding listener that
 * passes each fix to whatever listener is set at that moment. start turns the stored once flag
 * into client options and begins locating, and stop halts it. The once flag is read only inside
 * start, so it must be set before start, and init must run before start or stop.
 */
package com.fenrinix.autorescue.driver.utils;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 高德定位封装：init 后 start 开始定位，setIsOne(true) 只定位一次，否则每 2 秒一次。
 */
public class MapLocation {
    private AMapLocationClient client;
    private AMapLocationListener listener;
    private boolean isOne;

    public void init(Context context) {
        this.client = new AMapLocationClient(context);
        // The listener is read when a fix arrives, so it may be set after start().
        this.client.setLocationListener(location -> {
            if (this.listener != null) {
                this.listener.onLocationChanged(location);
            }
        });
    }

    public void setIsOne(boolean isOne) {
        this.isOne = isOne;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void start() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(this.isOne);
        // The 2000 ms interval only applies in continuous mode; with the once flag set, the client
        // stops after its first fix.
        option.setInterval(2000);
        this.client.setLocationOption(option);
        this.client.startLocation();
    }

    public void stop() {
        this.client.stopLocation();
    }
}
