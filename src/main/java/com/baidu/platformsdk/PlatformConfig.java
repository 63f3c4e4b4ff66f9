package com.baidu.platformsdk;

/** Settings the server config hands out to the web pages. */
public class PlatformConfig {
    private static PlatformConfig instance;
    /** '#'-separated URL starts that a web page may open another app with (server config "allowedSchemes"). */
    static String allowedSchemes;

    public static synchronized PlatformConfig getInstance() {
        if (instance == null) {
            instance = new PlatformConfig();
        }
        return instance;
    }

    public static String getAllowedSchemes() {
        return allowedSchemes;
    }

    public static void setAllowedSchemes(String schemes) {
        allowedSchemes = schemes;
    }
}
