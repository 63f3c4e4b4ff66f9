package com.baidu.platform.util;

/** What init learnt: the game's orientation and the server config's addresses. */
public final class PlatformState {
    /** The game runs in landscape (BDGameSDKSetting.Orientation.LANDSCAPE). */
    public static boolean landscape;
    /** The exit dialog's hot-game page; null hides the hot-game button. */
    public static String hotGameUrl;
    /** The float view's user-centre page. */
    public static String userCenterUrl;

    private PlatformState() {
    }
}
