/*
 * Tests the room list and the room screen against the local eWEB server that EwebTestBase starts
 * for each test. Beacons are fed to the app's scan callback, the app sends them to the server, and
 * the list shows the rooms that match, nearest first. Other tests check the empty-list text for an
 * unknown beacon and that a full refresh sends only the 15 strongest of 20 beacons. They also
 * check that a chosen activity is stored even when the screen is destroyed before the answers
 * arrive. The last checks that sign-out ends both the server session and the stored sign-in state.
 */
package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** Rooms nearby, the room screen and sign-out, against the eWEB stand-in. */
public class RoomsJobTest extends EwebTestBase {

    @Test
    public void nearbyRoomsAreListedNearestFirstAndOpen() throws Exception {
        RoomListActivity list = openRoomList();
        // R101 at -80 and R102 at -55, then a beacon of no room at -40, the strongest of the
        // three.
        beacon(BEACON_R101, -80);
        beacon(BEACON_R102, -55);
        beacon("C0:11:22:33:44:99", -40);
        RecyclerView rooms = list.findViewById(R.id.room_list_recyclerView);
        // Only two rows are expected, because the unknown beacon adds none despite being
        // strongest.
        Ui.until(() -> Ui.rowTexts(rooms, R.id.id).size() == 2, 15000);
        // R102's room comes first, being the stronger at -55.
        assertEquals(Arrays.asList("Open Office 102", "Meeting Room 101"), Ui.rowTexts(rooms, R.id.id));
        // Each beacon is sent as a JSON object under the beacon[] parameter.
        assertTrue(server.requestLog().stream().anyMatch(r -> r.contains("beacon[]={\"id\":\"" + BEACON_R102)));

        Ui.tapRow(rooms, 0);
        Ui.next(list, MainActivity.class);
        assertEquals("R102", app.getCurrentRoomId());
    }

    @Test
    public void aBeaconOfNoRoomListsNothing() throws Exception {
        RoomListActivity list = openRoomList();
        beacon("C0:11:22:33:44:99", -40);
        // Waits until the unknown beacon has been sent, then lets 6 s of looper time pass before
        // checking that the list is still empty.
        Ui.until(() -> server.requestLog().stream().anyMatch(r -> r.contains("44:99")), 15000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.room_list_recyclerView)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.empty_list), Ui.text(list, R.id.empty_list_text));
    }

    private static int beacons(String request) {
        // Limit -1 keeps trailing empty parts, so a request ending in the marker still counts; for
        // example, "x beacon[]=a beacon[]=b" splits into 3 parts and gives 2.
        return request.split("beacon\\[\\]=", -1).length - 1;
    }

    @Test
    public void aFullRefreshAsksForTheFifteenStrongestBeacons() throws Exception {
        RoomListActivity list = openRoomList();
        // Twenty beacons, 55:10 to 55:29, at RSSI -50 down to -69, so a lower suffix means a
        // stronger signal.
        for (int i = 10; i < 30; i++) {
            beacon("C0:11:22:33:55:" + i, -40 - i);
        }
        Ui.until(() -> server.requestLog().stream().anyMatch(r -> r.contains("55:29")), 15000);
        // Calls the list's refresh listener, read from SwipeRefreshLayout's private field, to
        // start a full refresh.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                list.findViewById(R.id.room_list_swipe_refresh_layout), "mListener").onRefresh();
        Ui.until(() -> server.requestLog().stream().anyMatch(r -> beacons(r) >= 15), 15000);
        String refresh = server.requestLog().stream().filter(r -> beacons(r) >= 15).findFirst().get();
        assertEquals(15, beacons(refresh));
        // 55:10 (-50) and 55:24 (-64) are in and 55:25 (-65) is out, so exactly the 15 strongest
        // were chosen.
        assertTrue(refresh.contains("55:10") && refresh.contains("55:24") && !refresh.contains("55:25"));
    }

    @Test
    public void roomScreenShowsAndSetsTheActivity() throws Exception {
        MainActivity room = openRoom(BEACON_R102);
        // Values the server holds for R102: current activity Desk Work, first stat 23.1.
        assertEquals("Desk Work", Ui.text(room, R.id.current_activity_name));
        assertTrue(Ui.text(room, R.id.room_stat1_value).contains("23.1"));

        // Row 1 is Focus; the name changes only once the server has answered, and the server
        // stores its id A22.
        Ui.tapRow(room.findViewById(R.id.activitylist_recyclerView), 1);
        Ui.until(() -> Ui.text(room, R.id.current_activity_name).equals("Focus"), 15000);
        assertEquals("A22", server.getRoom("R102").getJSONObject("currentActivity").getString("value"));

        // with no server address the activity can't be asked for: the loading dialog goes away
        app.setURL("");
        Ui.tapRow(room.findViewById(R.id.activitylist_recyclerView), 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingTheRoomScreenBeforeTheAnswersArriveIsHarmless() throws Exception {
        ActivityController<MainActivity> room = openRoomScreen(BEACON_R102);
        Ui.touchRow(room.get().findViewById(R.id.activitylist_recyclerView), 1);
        // The screen is destroyed right after the touch, before any answer can arrive.
        room.pause().stop().destroy();
        // the set activity's answer, then the room's reload and its answer
        Ui.until(() -> String.join("\n", server.requestLog()).matches("(?s).*PUT [^\n]*\nGET /enteliweb/api/rooms/R102.*"), 15000);
        // Lets the late answers reach the destroyed screen; the test fails if handling them
        // throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("A22", server.getRoom("R102").getJSONObject("currentActivity").getString("value"));
    }

    @Test
    public void signOutEndsTheSessionAndReturnsToLogin() throws Exception {
        RoomListActivity list = openRoomList();
        // Kept before sign-out so the server can later be asked about this session.
        String session = app.getSessionToken();
        shadowOf(list).clickMenuItem(R.id.action_logout);
        Ui.confirm();
        Ui.next(list, LoginActivity.class);
        Ui.until(() -> !server.isSignedIn(session), 15000);
        assertFalse(app.getSignInStatus());
        // The default of true makes a missing key fail the check, so the preference must be stored
        // as false.
        assertFalse(app.getSharedPref().getBoolean(ApplicationData.SIGNIN_STATUS_PREF, true));
    }
}
