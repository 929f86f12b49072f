/*
 * Tests background work on top of EwebTestBase's server, sign-in and beacon helpers. A dropped
 * session is signed in again from the room list, and the scheduled RoomListScheduleService reports
 * scanned beacons, signing in again after a 401. The job is checked to finish when no network is
 * active, and the significant-motion trigger to restart the BLE scan. The main looper is advanced
 * explicitly so that posted scan steps run, and Ui.until polls for replies that arrive from the
 * server.
 */
package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.hardware.TriggerEvent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** Session refresh, the background report and the motion wake. */
public class BackgroundJobTest extends EwebTestBase {

    private long reportsOf(String mac) {
        // Reports are the room-list GETs whose query carries the beacon's MAC.
        return server.requestLog().stream().filter(r -> r.startsWith("GET /enteliweb/api/rooms?") && r.contains(mac)).count();
    }

    /** Bluetooth is on, as the user has it. */
    @Before
    public void bluetoothOn() {
        // The scanning checks below need an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The parameters the job scheduler hands the app's job. */
    private static JobParameters jobParameters() {
        // JobParameters has no public constructor, so it is built by reflection. The argument list
        // must match the platform level the tests run on, or the call fails.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    /** Signs in, then starts one run of the job as the scheduler does. */
    private RoomListScheduleService signedInJobStarted() throws Exception {
        signIn();
        RoomListScheduleService job = Robolectric.setupService(RoomListScheduleService.class);
        // True tells the scheduler that work goes on after onStartJob returns, so the job must end
        // itself later through jobFinished.
        assertTrue(job.onStartJob(jobParameters()));
        shadowOf(Looper.getMainLooper()).idle();
        return job;
    }

    private boolean scanning() {
        // Scanning counts only when the app's own callback is registered with the shadow scanner.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().contains(app.getBLEScanCallback());
    }

    @Test
    public void aDroppedSessionIsSignedInAgainAndLaterRequestsCarryTheNewCookie() throws Exception {
        signIn();
        String oldSession = app.getSessionToken();
        // The server forgets every session, so the next request that carries the old cookie is
        // answered 401.
        server.dropSessions();

        // the room list's first request is answered 401
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        // Sign-in has run again once there is a new token that the server accepts and the
        // auth-required flag is cleared.
        Ui.until(() -> !app.getSessionToken().equals(oldSession) && server.isSignedIn(app.getSessionToken())
                && !app.isAuthReq(), 15000);

        beacon(BEACON_R101, -60);
        RecyclerView rooms = list.findViewById(R.id.room_list_recyclerView);
        Ui.until(() -> rooms.getAdapter().getItemCount() == 1, 15000);
    }

    @Test
    public void jobReportsScannedBeaconsAndSignsInAgainAfter401() throws Exception {
        RoomListScheduleService job = signedInJobStarted();
        assertTrue(scanning());
        beacon(BEACON_R101, -60);
        // Five seconds of looper time let the posted scan steps run and the report go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // the run ends on the report's reply: a reply still on its way would end the next run instead
        Ui.until(() -> reportsOf(BEACON_R101) == 1 && shadowOf(job).getIsJobFinished(), 15000);

        // the next run's report is refused: the run after it signs in first, then reports
        server.dropSessions();
        assertTrue(job.onStartJob(jobParameters()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Ui.until(() -> app.isAuthReq(), 15000);
        // A refused report ends the run with a reschedule request instead of retrying within the
        // run.
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        String oldSession = app.getSessionToken();
        assertTrue(job.onStartJob(jobParameters()));
        Ui.until(() -> !app.isAuthReq() && server.isSignedIn(app.getSessionToken()), 15000);
        assertNotEquals(oldSession, app.getSessionToken());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The count reaches three: the first run's report, the refused one, and the one sent after
        // the new sign-in.
        Ui.until(() -> reportsOf(BEACON_R101) == 3, 15000);
    }

    @Test
    public void jobWithBeaconsButNoNetworkEndsAfterTheScan() throws Exception {
        RoomListScheduleService job = signedInJobStarted();
        beacon(BEACON_R101, -60);
        // A null active network means no connectivity, so the job must still finish even though
        // beacons were found.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void significantMotionRestartsTheScanOnlyWhenNoScreenIsInFront() {
        // The listener is private and is read by reflection.
        MotionTriggerEventListener motion = ReflectionHelpers.getField(app, "mMotionListener");
        // TriggerEvent has no public constructor. A values array of length 1 is made, and it is
        // set to 1.0 as a fired trigger reports.
        TriggerEvent event = ReflectionHelpers.callConstructor(TriggerEvent.class, ClassParameter.from(int.class, 1));
        event.values[0] = 1.0f;

        app.setActivityRunning(true);
        motion.onTrigger(event);
        shadowOf(Looper.getMainLooper()).idle();
        // While a screen is in front the trigger is ignored entirely, so the counter stays at zero
        // and no scan starts.
        assertEquals(0, app.mCountMotionTrigger);
        assertFalse(scanning());

        app.setActivityRunning(false);
        motion.onTrigger(event);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.mCountMotionTrigger);
        assertTrue(scanning());
    }
}
