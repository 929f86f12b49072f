/*
 * Calls ApplicationData directly under Robolectric to check several of its rules. constructURL
 * normalises the server address, and buildRoom turns a JSON room into a RoomContent.
 * handleResponseError and handleCredentialResponseError sort Volley failures into status codes,
 * and a few more tests cover session storage, the BLE scan filter, and beacon averaging and
 * expiry. The JSON is written in the server's typed form, in which each value is an object holding
 * $base and value, and it is built by small string helpers.
 */
package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLHandshakeException;

/** The rules under the server jobs: server address, room parsing, error answers, beacons and proximity. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationDataRulesTest {

    /**
     * The cast succeeds only because the Robolectric application is the app's ApplicationData.
     */
    private final ApplicationData app = (ApplicationData) RuntimeEnvironment.getApplication();

    @Test
    public void serverAddressBecomesTheHttpsEnteliwebRoot() {
        // Surrounding spaces are trimmed and the host is lower-cased, and an address without a
        // scheme gets https and the /enteliweb root. An http address or an empty one yields null.
        app.setURL(" Building.Example:8443 ");
        assertEquals("https://building.example:8443/enteliweb", app.constructURL());
        app.setURL("https://building.example/enteliweb");
        assertEquals("https://building.example/enteliweb", app.constructURL());
        app.setURL("http://building.example");
        assertNull(app.constructURL());
        app.setURL("");
        assertNull(app.constructURL());
    }

    private static String value(String v) {
        // v is spliced in without escaping, so test values must not contain quotes or backslashes.
        return "{\"$base\":\"String\",\"value\":\"" + v + "\"}";
    }

    private static String component(String id, String type, String controlType, String points) {
        // The name is derived as the id plus " name". The points string goes unquoted into the
        // controlPoints Struct, so it must already be a comma-separated list of encoded members.
        return "{\"id\":" + value(id) + ",\"name\":" + value(id + " name") + ",\"type\":" + value(type)
                + ",\"controlType\":" + value(controlType) + ",\"controlPoints\":{\"$base\":\"Struct\"," + points + "}}";
    }

    private RoomContent room(String... components) throws Exception {
        StringBuilder list = new StringBuilder("{\"$base\":\"List\"");
        for (int i = 0; i < components.length; i++) {
            // List members are keyed by their index as a string, "0", "1" and so on, after the
            // $base entry.
            list.append(",\"").append(i).append("\":").append(components[i]);
        }
        // Every room built here has R1 as its id, A2 as its current activity and one device hub.
        // It also has three activities: A1 with an app label, A2 with an empty one, and A3 with
        // none.
        return app.buildRoom(new JSONObject("{\"id\":" + value("R1") + ",\"name\":" + value("Room 1")
                + ",\"currentActivity\":" + value("A2")
                + ",\"deviceHubs\":{\"$base\":\"List\",\"0\":{\"id\":" + value("H1") + ",\"beacondId\":" + value("C0:00:00:00:00:01") + "}}"
                + ",\"activities\":{\"$base\":\"List\""
                + ",\"0\":{\"id\":" + value("A1") + ",\"name\":" + value("meeting-mode") + ",\"appLabel\":" + value("Meeting") + ",\"color\":" + value("#ff0000") + "}"
                + ",\"1\":{\"id\":" + value("A2") + ",\"name\":" + value("Quiet") + ",\"appLabel\":" + value("") + ",\"color\":" + value("#00ff00") + "}"
                + ",\"2\":{\"id\":" + value("A3") + ",\"name\":" + value("Lunch") + ",\"color\":" + value("#0000ff") + "}}"
                + ",\"components\":" + list.append("}") + "}"));
    }

    @Test
    public void roomParsingKeepsWhatTheScreensCanShow() throws Exception {
        String setpoint = component("SP", "temp sp", "", "\"temp sp\":" + value("21.5") + ",\"minRef\":" + value("18") + ",\"maxRef\":" + value("26"));
        String sensor = component("T", "temp", "", "\"temp\":" + value("22.3") + ",\"units\":" + value("°C"));
        String fan = component("F", "fan", "", "\"fan\":" + value("Low") + ",\"stateTexts\":{\"$base\":\"List\",\"0\":" + value("Off") + ",\"1\":" + value("Low") + "}");
        String unknownFanState = component("F2", "fan", "", "\"fan\":" + value("Turbo") + ",\"stateTexts\":{\"$base\":\"List\",\"0\":" + value("Off") + "}");

        // Of the four components, T is a sensor and should go to the display list, and F2 should
        // be dropped because its value Turbo is not among its states.
        RoomContent full = room(setpoint, sensor, fan, unknownFanState);
        assertEquals("R1", full.getId());
        assertEquals(1, full.getBeaconCount());
        // the app label is shown when it is set; the current activity is marked
        assertEquals("Meeting", full.getActivityPoint(0).getActivityName());
        assertEquals("Quiet", full.getActivityPoint(1).getActivityName());
        // an activity without an app label keeps its name
        assertEquals("Lunch", full.getActivityPoint(2).getActivityName());
        // A2, the current activity, sits at index 1.
        assertEquals(ApplicationData.POINT_ENABLED, full.getActivityPoint(1).getActivityState());
        // controls and sensors are kept apart; a fan whose value is none of its states is left out
        assertEquals(Arrays.asList("SP", "F"), Arrays.asList(full.getControlPoint(0).getId(), full.getControlPoint(1).getId()));
        assertEquals(2, full.getControlCount());
        assertEquals(1, full.getDisplayPointList().size());
        // The fan value 1 is the index of Low in its stateTexts.
        assertEquals(1, ((ControlPointFan) full.getControlPoint(1)).getFanValue());

        // without a temperature sensor the setpoint is left out
        assertEquals(1, room(setpoint, fan).getControlCount());
        // a room without an id is no room
        assertNull(app.buildRoom(new JSONObject("{\"name\":" + value("Room") + "}")));
    }

    private static VolleyError answer(int status, String body, Header... headers) {
        // Every status used here, 302 and 401 included, is delivered as a ServerError wrapped
        // around a NetworkResponse.
        return new ServerError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, Arrays.asList(headers)));
    }

    @Test
    public void errorAnswersAreSortedForTheScreens() {
        assertEquals(ApplicationData.NETWORK_RESP_TIMEOUT, app.handleResponseError(new TimeoutError()));
        // Connection failures are told apart by their cause: an SSL handshake cause gives the SSL
        // code, and a ConnectException gives the no-connection code.
        assertEquals(ApplicationData.NETWORK_RESP_SSL_ERR,
                app.handleResponseError(new NoConnectionError(new SSLHandshakeException("untrusted"))));
        assertEquals(ApplicationData.NETWORK_RESP_NO_CONNECTION_ERR,
                app.handleResponseError(new NoConnectionError(new ConnectException("Network is unreachable"))));
        // For these 400 and 401 answers, the value text in the body decides between the licence
        // code and the lockout code.
        assertEquals(ApplicationData.NETWORK_RESP_NO_API_LICENSE,
                app.handleResponseError(answer(400, "{\"error\":\"1\",\"value\":\"no APPS license\"}")));
        assertEquals(ApplicationData.NETWORK_RESP_ACCOUNT_LOCKOUT, app.handleResponseError(
                answer(401, "{\"error\":\"1\",\"value\":\"QERR_CLASS_SECURITY::QERR_CODE_ACCOUNT_LOCKED_OUT\"}")));
        // A redirect to an https Location both returns FOUND and switches the SSL flag on.
        assertEquals(ApplicationData.NETWORK_RESP_FOUND,
                app.handleResponseError(answer(302, "", new Header("Location", "https://other.example/enteliweb/api"))));
        assertTrue(app.isSSLEnable());

        // In the credential variant an unknown host is reported with the SSL code.
        assertEquals(ApplicationData.NETWORK_RESP_SSL_ERR,
                app.handleCredentialResponseError(new NoConnectionError(new UnknownHostException("nowhere"))));
        assertEquals(ApplicationData.NETWORK_RESP_UNAUTHORIZED, app.handleCredentialResponseError(
                answer(401, "{\"error\":\"1\",\"value\":\"QERR_CLASS_SECURITY::QERR_CODE_INVALID_CREDENTIALS\"}")));
    }

    @Test
    public void unauthorizedAnswerStartsOneSignInAgain() {
        // Port 1 on localhost gives the sign-in started by the 401 nowhere to reach, so the test
        // checks only the flag.
        app.setURL("localhost:1");
        app.setAuthReq(false);
        // An empty JSON body carries no error text, so only the 401 status decides here.
        app.handleResponseError(answer(401, "{}"));
        assertTrue(app.isAuthReq());
    }

    @Test
    public void newSessionIsKeptAndStored() {
        app.setAuthReq(true);
        // Storing a token clears the auth-required flag and saves the token to preferences, where
        // getSessionIDPref reads it back.
        app.setSessionToken("session-2");
        assertFalse(app.isAuthReq());
        assertEquals("session-2", app.getSessionIDPref());
    }

    /** An Eddystone-UID advertisement of the given namespace. */
    private static ScanResult advertisement(byte... namespace) {
        byte[] record = new byte[] {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE,
                0x17, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) 0xEE,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 0, 0};
        // The given namespace bytes overwrite the record starting at index 13, and every other
        // byte stays fixed.
        System.arraycopy(namespace, 0, record, 13, namespace.length);
        // parseFromBytes is not public, so it is reached by reflection.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        // Every advertisement comes from the same device address, with RSSI -60 and timestamp 0.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:01"),
                scanRecord, -60, 0);
    }

    @Test
    public void scanFilterPassesOnlyTheBuildingsBeaconNamespace() {
        // Only the first filter is checked. Changing just the first namespace byte is enough for
        // it to reject the record.
        ScanFilter filter = app.getScanFilter().get(0);
        byte[] namespace = {(byte) 0x85, (byte) 0xA2, (byte) 0xE6, 0x4E, (byte) 0xBD, (byte) 0xCC, 0x11,
                (byte) 0xE7, (byte) 0xAC, (byte) 0xB7};
        assertTrue(filter.matches(advertisement(namespace)));
        namespace[0] = (byte) 0xFF;
        assertFalse(filter.matches(advertisement(namespace)));
    }

    @Test
    public void repeatedBeaconAveragesItsSignalAndExpiryEndsProximity() {
        // Demo mode is switched on only to get a ready-made room that has beacons. It is then
        // switched off so that the beacon rules run as they would for a real scan.
        app.setDemoMode(true);
        RoomContent demoRoom = app.getRoomList().get(0);
        app.setDemoMode(false);
        app.clearRoomBeaconList();
        app.getRoomList().add(demoRoom);
        app.setCurrentRoomContent(demoRoom);
        String mac = demoRoom.getBeaconList().get(0).getMAC();

        assertEquals(ApplicationData.NEW_BEACON, app.addBeaconToList(new BeaconData(mac, "", -60, 0)));
        // A second sighting of the same MAC updates the beacon instead of adding one, and the
        // stored RSSI becomes the average: (-60 + -80) / 2 = -70.
        assertEquals(ApplicationData.UPDATE_BEACON, app.addBeaconToList(new BeaconData(mac, "", -80, 0)));
        assertEquals(-70, app.getBeaconByMAC(mac).getRSSI());
        // The allowed list names each entry after the room whose beacon was seen.
        assertEquals(demoRoom.getRoomName(), app.getRoomListAllowed().get(0).getDeviceName());
        assertTrue(app.isCurrentRoomWithinProximity());

        // 121 seconds of main-looper time is past the expiry, so proximity ends before
        // cleanStaleBeacon runs, and that call then empties both lists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(app.isCurrentRoomWithinProximity());
        app.cleanStaleBeacon();
        assertTrue(app.getRoomBeaconList().isEmpty());
        assertTrue(app.getRoomListAllowed().isEmpty());
    }
}
