package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;

/** J6 rooms nearby, J8 the room screen and J7 sign-out, against the eWEB stand-in. */
public class RoomsJobTest extends EwebTestBase {

    static final String BEACON_R101 = "C0:11:22:33:44:01";
    static final String BEACON_R102 = "C0:11:22:33:44:03";

    /** A scan result as the radio hands it to the app's scan callback. */
    static void beacon(ApplicationData app, String mac, int rssi) {
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                null, rssi, SystemClock.elapsedRealtimeNanos());
        app.getBLEScanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private RoomListActivity openRoomList() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        list.findViewById(R.id.got_it_button).performClick();
        return list;
    }

    @Test
    public void nearbyRoomsAreListedNearestFirstAndOpen() throws Exception {
        RoomListActivity list = openRoomList();
        beacon(app, BEACON_R101, -80);
        beacon(app, BEACON_R102, -55);
        beacon(app, "C0:11:22:33:44:99", -40);
        RecyclerView rooms = list.findViewById(R.id.room_list_recyclerView);
        Ui.until(() -> DemoJobTest.rowTexts(rooms, R.id.id).size() == 2, 5000);
        assertEquals(Arrays.asList("Open Office 102", "Meeting Room 101"), DemoJobTest.rowTexts(rooms, R.id.id));
        assertTrue(server.requestLog().stream().anyMatch(r -> r.contains("beacon[]={\"id\":\"" + BEACON_R102)));

        Ui.tapRow(rooms, 0);
        DemoJobTest.next(list, MainActivity.class);
        assertEquals("R102", app.getCurrentRoomId());
    }

    @Test
    public void aBeaconOfNoRoomListsNothing() throws Exception {
        RoomListActivity list = openRoomList();
        beacon(app, "C0:11:22:33:44:99", -40);
        Ui.until(() -> server.requestLog().stream().anyMatch(r -> r.contains("44:99")), 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.room_list_recyclerView)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.empty_list), DemoJobTest.text(list, R.id.empty_list_text));
    }

    @Test
    public void roomScreenShowsAndSetsTheActivity() throws Exception {
        RoomListActivity list = openRoomList();
        beacon(app, BEACON_R102, -55);
        RecyclerView rooms = list.findViewById(R.id.room_list_recyclerView);
        Ui.until(() -> rooms.getAdapter().getItemCount() == 1, 5000);
        Ui.tapRow(rooms, 0);
        MainActivity room = (MainActivity) DemoJobTest.next(list, MainActivity.class);
        assertEquals("Desk Work", DemoJobTest.text(room, R.id.current_activity_name));
        assertTrue(DemoJobTest.text(room, R.id.room_stat1_value).contains("23.1"));

        Ui.tapRow(room.findViewById(R.id.activitylist_recyclerView), 1);
        Ui.until(() -> DemoJobTest.text(room, R.id.current_activity_name).equals("Focus"), 5000);
        assertEquals("A22", server.getRoom("R102").getJSONObject("currentActivity").getString("value"));
    }

    @Test
    public void signOutEndsTheSessionAndReturnsToLogin() throws Exception {
        RoomListActivity list = openRoomList();
        String session = app.getSessionToken();
        shadowOf(list).clickMenuItem(R.id.action_logout);
        DemoJobTest.confirm();
        DemoJobTest.next(list, LoginActivity.class);
        Ui.until(() -> !server.isSignedIn(session), 5000);
        assertFalse(app.getSignInStatus());
        assertFalse(app.getSharedPref().getBoolean(ApplicationData.SIGNIN_STATUS_PREF, true));
    }
}
