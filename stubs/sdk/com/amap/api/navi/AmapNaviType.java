// Stand-in for the AMap navigation SDK's AmapNaviType: the kind of navigation (only driving is used).
package com.amap.api.navi;

public enum AmapNaviType {
    DRIVER
}
