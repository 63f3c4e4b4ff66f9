package com.baidu.platformsdk.config;

/** Settings from the server's config (filled at init) and the last logged-in user name. */
public class GlobalConfig {
    public volatile boolean grayMode;
    public volatile boolean realNameAuthOpen;
    public volatile boolean realNameAuthForce;
    /** Guests may no longer play: a guest's login binds a phone first. */
    public volatile boolean guestForbid;

    public static final Settings settings = new Settings();

    public static class Settings {
        /** Name of the last account that logged in (a phone number for phone logins). */
        public volatile String lastUsername;
    }

    public static final class Holder {
        public static final GlobalConfig INSTANCE = new GlobalConfig();
    }
}
