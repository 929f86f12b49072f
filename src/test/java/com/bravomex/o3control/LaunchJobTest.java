/*
 * Starts the app from the launcher intent that the package manager derives from the manifest, as a
 * home screen would, and follows it from the splash screen to the login screen. The launcher class
 * is loaded by name from that intent, so the test checks the manifest's choice rather than a fixed
 * class. The splash screen must show its video and finish within eight seconds. The activity it
 * started is then built from that same intent and must show the server address field.
 */
package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it, from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {

    @Test
    public void freshInstallShowsSplashThenServerAddressScreen() throws Exception {
        // Other tests cast the application to ApplicationData, so the manifest must name that
        // class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationData);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Class.forName returns Class<?>, and the component of a launcher intent is an activity,
        // so the cast is unchecked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Prints the screen on show to the test output.
        System.out.println("showing: " + splash.getClass().getSimpleName());
        assertEquals(LaunchScreenActivity.class, splash.getClass());
        assertTrue(splash.findViewById(R.id.o3_video_view).isShown());

        // The splash screen finishes on its own; up to 8000 ms are allowed.
        Ui.until(() -> splash.isFinishing(), 8000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Built from the splash screen's own intent, so any extras it set reach the login screen.
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        System.out.println("showing: " + login.getClass().getSimpleName());
        assertTrue(login.findViewById(R.id.url).isShown());
    }
}
