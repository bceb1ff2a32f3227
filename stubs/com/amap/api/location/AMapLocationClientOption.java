// Stand-in for the AMap location SDK's options: the AMap service can't be had here.
// The stand-in client always gives a single fix, so only the address switch changes what it does.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    private boolean needAddress = true;

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    // Only one mode exists here.
    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        return this;
    }

    // No periodic updates are made, so there is no interval to keep.
    public AMapLocationClientOption setInterval(long interval) {
        return this;
    }

    // Every startLocation() gives exactly one fix: once-location is what the client always does.
    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        return this;
    }

    boolean isNeedAddress() {
        return needAddress;
    }
}
