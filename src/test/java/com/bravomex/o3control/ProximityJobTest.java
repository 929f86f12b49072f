/*
 * Tests what a control screen does when its room's beacon goes unseen. Before each test, room R102
 * is opened by its beacon and the fan control at grid position 2 is started. No warning shows at
 * first; after 125 s of main-looper time, the room-not-in-proximity snackbar must show. One test
 * follows the snackbar's action back to the room list. The other reports the beacon again and
 * expects the warning gone and the screen still open.
 */
package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

/** On a control screen, the room's beacons expire: a warning, and a way back to the room list. */
public class ProximityJobTest extends EwebTestBase {

    /**
     * The fan screen opened in the setup method; each test starts from it with the warning
     * showing.
     */
    private FanControlActivity fan;

    @Before
    public void fanScreenWhileTheRoomsBeaconsExpire() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        fan = openControl(openRoom(BEACON_R102), 2, FanControlActivity.class).get();
        assertNull(warning());
        // a beacon expires two minutes after it was last seen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        // 125 s is five seconds past the two-minute expiry, so by then the snackbar must carry the
        // proximity help text.
        assertEquals(app.getString(R.string.room_not_in_proximity_help), warning().getText().toString());
    }

    private TextView warning() {
        // Found by the Material library's snackbar id; null while no snackbar is attached to the
        // screen.
        return fan.findViewById(com.google.android.material.R.id.snackbar_text);
    }

    @Test
    public void warningTakesTheUserBackToTheRoomList() {
        fan.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The room list is looked for among the activities started through the application.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RoomListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(fan.isFinishing());
    }

    @Test
    public void beaconSeenAgainRemovesTheWarning() {
        // A fresh scan of the same beacon at -50, then one second of looper time for the warning
        // to go.
        beacon(BEACON_R102, -50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Passes whether the snackbar has been removed from the views or is still attached but
        // hidden.
        assertTrue(warning() == null || !warning().isShown());
        assertFalse(fan.isFinishing());
    }
}
