/*
 * Holds what a game passes to BDGameSDK.init: app id and key, which init requires to be positive
 * and non-empty, plus mode, ads flag, domain and orientation. The defaults are ONLINE, RELEASE and
 * PORTRAIT with ads off and no id or key, so a fresh setting fails init's check.
 */
package com.baidu.gamesdk;

public class BDGameSDKSetting {
    /**
     * With WEAK_LINE, init reports 0 even when the server config can't be read. With ONLINE it
     * reports -11.
     */
    public enum SDKMode { ONLINE, WEAK_LINE }

    public enum Domain { RELEASE, DEBUG }

    /**
     * init sets PlatformState.landscape from this value.
     */
    public enum Orientation { LANDSCAPE, PORTRAIT }

    private long appID;
    private String appKey;
    private SDKMode mode = SDKMode.ONLINE;
    private boolean enableAds;
    private Domain domain = Domain.RELEASE;
    private Orientation orientation = Orientation.PORTRAIT;

    public long getAppID() {
        return appID;
    }

    public void setAppID(long appID) {
        this.appID = appID;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public SDKMode getMode() {
        return mode;
    }

    public void setMode(SDKMode mode) {
        this.mode = mode;
    }

    public boolean isEnableAds() {
        return enableAds;
    }

    public void setEnableAds(boolean enableAds) {
        this.enableAds = enableAds;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }
}
