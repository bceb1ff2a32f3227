// Stand-in for the AMap location SDK's listener: the AMap service can't be had here.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
