// Stand-in for the AMap navigation SDK's AMapNavi: holds the path last calculated by AmapNaviPage.
package com.amap.api.navi;

import android.content.Context;

import com.amap.api.navi.model.AMapNaviPath;

public class AMapNavi {
    private static AMapNavi instance;
    private AMapNaviPath naviPath;

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public AMapNaviPath getNaviPath() {
        return naviPath;
    }

    void setNaviPath(AMapNaviPath naviPath) {
        this.naviPath = naviPath;
    }
}
