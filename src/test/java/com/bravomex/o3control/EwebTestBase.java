package com.bravomex.o3control;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;

import ewebstub.EwebServer;

/** Starts the eWEB stand-in on a free port of 127.0.0.1, with a fresh copy of its state, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class EwebTestBase {

    static final String BEACON_R101 = "C0:11:22:33:44:01";
    static final String BEACON_R102 = "C0:11:22:33:44:03";
    static final String BEACON_R103 = "C0:11:22:33:44:04";
    static final String USER = "operator";
    static final String PASSWORD = "secret1";

    protected final ApplicationData app = (ApplicationData) RuntimeEnvironment.getApplication();
    protected EwebServer server;

    @Before
    public void startServer() throws Exception {
        server = startStandIn(System.getProperty("eweb.keyStore"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static EwebServer startStandIn(String keyStore) throws Exception {
        try (InputStream in = EwebTestBase.class.getResourceAsStream("/ewebstub/eweb-state.json")) {
            EwebServer standIn = new EwebServer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            standIn.start(0, keyStore, System.getProperty("eweb.password"));
            return standIn;
        }
    }

    /** A scan result as the radio hands it to the app's scan callback. */
    void beacon(String mac, int rssi) {
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                null, rssi, SystemClock.elapsedRealtimeNanos());
        app.getBLEScanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    RoomListActivity openRoomList() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        list.findViewById(R.id.got_it_button).performClick();
        return list;
    }

    /** Signs in, lets the room's beacon be seen and taps the room in the list: the room screen. */
    MainActivity openRoom(String beaconMac) throws Exception {
        return openRoomScreen(beaconMac).get();
    }

    /** As openRoom, with the screen's controller, to take it through its life. */
    ActivityController<MainActivity> openRoomScreen(String beaconMac) throws Exception {
        RoomListActivity list = openRoomList();
        beacon(beaconMac, -55);
        RecyclerView rooms = list.findViewById(R.id.room_list_recyclerView);
        Ui.until(() -> rooms.getAdapter().getItemCount() == 1, 15000);
        Ui.tapRow(rooms, 0);
        return Ui.started(list, MainActivity.class);
    }

    /** Taps the control at the given grid position of the room screen; its screen opens after the zoom. */
    <T extends Activity> ActivityController<T> openControl(MainActivity room, int position, Class<T> screen)
            throws Exception {
        GridView grid = room.findViewById(R.id.control_grid_view);
        grid.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Ui.started(room, screen);
    }

    /** The stored value of a control point of a component on the stand-in. */
    String stored(String roomId, String componentId, String point) throws Exception {
        JSONObject components = server.getRoom(roomId).getJSONObject("components");
        for (Iterator<String> keys = components.keys(); keys.hasNext(); ) {
            Object component = components.get(keys.next());
            if (component instanceof JSONObject
                    && ((JSONObject) component).getJSONObject("id").getString("value").equals(componentId)) {
                return ((JSONObject) component).getJSONObject("controlPoints").getJSONObject(point).getString("value");
            }
        }
        throw new AssertionError("no component " + componentId);
    }

    /** Lets the screen's debounce run out, then waits until the stand-in holds the value. */
    void awaitStored(String roomId, String componentId, String point, String value) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Ui.until(() -> {
            try {
                return stored(roomId, componentId, point).equals(value);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 15000);
    }

    /** The address a user types for the stand-in. */
    String address() {
        return "localhost:" + server.getPort();
    }

    /** Signs in with server credentials through the app's own re-authentication request. */
    void signIn() throws Exception {
        app.setURL(address());
        app.setEWEBCredentialType(true);
        app.setUsername(USER);
        app.setUserPassword(PASSWORD);
        app.setSignInState(true);
        app.buildReauthenticateReq(null, null);
        Ui.until(() -> server.isSignedIn(app.getSessionToken()) && !app.getCSRFToken().isEmpty(), 15000);
        assertFalse(app.isAuthReq());
    }
}
