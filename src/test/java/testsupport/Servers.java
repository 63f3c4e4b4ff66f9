package testsupport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Shadows;

import standin.StandInServer;

/** Starts the stand-in server and points the app's server settings at it. */
public final class Servers {
    private Servers() {
    }

    public static StandInServer start() throws Exception {
        StandInServer server = new StandInServer().start();
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo info = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("BDP_SERVER", server.url());
        info.metaData.putString("GD_SERVER", server.url());
        return server;
    }

    /** Clears a static field, so that a singleton is made anew for the next test. */
    public static void clearStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
