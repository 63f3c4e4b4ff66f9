/*
 * Runs the example app under Robolectric as a single JUnit test. It starts a local server and runs
 * the splash until it finishes. It then builds the game activity from the intent the splash
 * started, grants any permissions that were asked for, and waits for the server to record an init.
 * Finally it clicks Login and builds the login activity that the click started. After each screen
 * it prints the visible texts and the latest toast. Posted work runs only when the main looper is
 * idled, which the test does by hand, and the server is stopped in finally even when a step
 * throws.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.platform.ui.BDContainerActivity;
import com.baidu.platformsdk.autologin.SsoLoginHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testsupport.Servers;

/**
 * The start: runs the example game on Robolectric against the stand-in server and prints what each screen shows.
 * Run it with: mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        StandInServer server = Servers.start();
        // This device has no Baidu app, so its SSO service can't be bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(SsoLoginHelper.SSO_ACTION);
        try {
            ExampleSplashActivity splash = Robolectric.buildActivity(ExampleSplashActivity.class).setup().get();
            waitFor(splash::isFinishing);
            print("Splash", splash);

            // The splash's onSplashFinish started the game activity, and that recorded intent is
            // used to build it. If nothing was started, the intent is null.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, next).setup().get();
            // One second of looper time lets work the SDKs posted with delays run before the
            // permission check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Robolectric records a permission request instead of showing a dialog. When one
            // exists, every requested permission is answered as granted with request code 235.
            String[] asked = shadowOf(game).getLastRequestedPermission() == null ? null
                    : shadowOf(game).getLastRequestedPermission().requestedPermissions;
            if (asked != null) {
                System.out.println("Permissions asked: " + Arrays.toString(asked) + " -> granted");
                int[] granted = new int[asked.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                game.onRequestPermissionsResult(235, asked, granted);
            }
            // Waits until the server has recorded at least one entry in gdInits.
            waitFor(() -> !server.gdInits.isEmpty());
            print("Game", game);

            clickText(game.getWindow().getDecorView(), "Login");
            Intent loginIntent = null;
            // Idles the looper in 200 ms steps, looking for the activity the click started, until
            // 10 s of uptime pass. If none appears, loginIntent stays null.
            for (long end = SystemClock.uptimeMillis() + 10_000; loginIntent == null && SystemClock.uptimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                loginIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            BDContainerActivity login = Robolectric.buildActivity(BDContainerActivity.class, loginIntent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            print("Baidu login", login);
        } finally {
            server.stop();
        }
    }

    /**
     * Checks the condition up to 100 times, sleeping 50 ms and idling the main looper between
     * checks. It gives up after about 5 s without throwing, so the caller goes on and prints
     * whatever state was reached.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Prints a header with the class name and whether the activity is finishing, and skips the
     * views of a finishing activity. The latest toast is printed every time, so a toast from an
     * earlier screen appears again.
     */
    private static void print(String screen, Activity activity) {
        System.out.println("== " + screen + " (" + activity.getClass().getSimpleName() + ")"
                + (activity.isFinishing() ? " finished" : ""));
        if (!activity.isFinishing()) {
            printTexts(activity.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Walks the tree depth first and skips any non-VISIBLE view together with all its children. A
     * TextView, Buttons included, prints its text, or its hint in brackets when the text is empty
     * (an empty field with hint Phone prints [Phone]). A view with neither prints nothing. The
     * indent is passed unchanged, so every line shares it.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly. It returns
     * performClick's result. If that click returns false, the parent keeps searching later
     * children, so a second match can be clicked too. Hidden views are not skipped.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
