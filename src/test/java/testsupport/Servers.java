package testsupport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        info.metaData.putString("MASTER_SERVER", server.url());
        return server;
    }

    /** Clears a static field, so that a singleton is made anew for the next test. */
    public static void clearStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until background work makes the condition true (at most about 5 s). */
    public static void waitFor(BooleanSupplier done) {
        waitFor(done, Duration.ZERO);
    }

    /** The same, letting the main looper's clock run on by step each round (for delayed posts). */
    public static void waitFor(BooleanSupplier done, Duration step) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
