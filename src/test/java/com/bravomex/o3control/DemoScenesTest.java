/*
 * Applies each demo scene to the demo room list and checks the value of every named control, so
 * each call to check pins down what one scene sets. check builds the three rooms, runs the scene
 * on each and compares the setpoint in all three. It then looks controls up by their display name
 * through the application's getControlByName. Rooms 1 and 2 share two dimmer names, room 3 has its
 * own lights, and one blind name exists in both rooms 2 and 3, so some arguments are checked in
 * more than one room.
 */
package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.Consumer;

/** The demo's activity scenes, each applied to each of the three demo rooms. */
@RunWith(RobolectricTestRunner.class)
public class DemoScenesTest {

    /**
     * Supplies the demo room builder, the scene setters and the name lookup under test.
     */
    private final ApplicationData app = (ApplicationData) RuntimeEnvironment.getApplication();

    /**
     * Expected after the scene: setpoint; the two dimmer lights' states in rooms 1-2 and in room 3;
     * room 3's on/off light; room 1's first blind (position, angle) and position-only blind;
     * the shared blind of rooms 2-3 (position, angle); room 1's fan speed index.
     */
    private void check(Consumer<RoomContent> scene, float setpoint, int dimmer1, int dimmer2, int dimmer3, int dimmer4,
                       int onOffLight, int blind1Pos, int blind1Angle, int blind3Pos, int blind4Pos, int blind4Angle, int fan) {
        // The list's order matters: entries 0, 1 and 2 are taken below as rooms 1, 2 and 3.
        ArrayList<RoomContent> rooms = app.buildDemoRoomList();
        for (RoomContent room : rooms) {
            scene.accept(room);
            // Every room must reach the same setpoint, compared with a 0.01 tolerance because it
            // is a float.
            assertEquals(setpoint, ((ControlPointTemperatureSetpoint) control(room, R.string.setpointName)).getTemperatureSetpoint(), 0.01);
        }
        RoomContent room1 = rooms.get(0), room2 = rooms.get(1), room3 = rooms.get(2);
        assertEquals(dimmer1, light(room1, R.string.light1Name));
        assertEquals(dimmer2, light(room1, R.string.light2Name));
        // Rooms 1 and 2 must hold the same value for each of the two shared light names.
        assertEquals(dimmer1, light(room2, R.string.light1Name));
        assertEquals(dimmer2, light(room2, R.string.light2Name));
        assertEquals(dimmer3, light(room3, R.string.light3Name));
        assertEquals(dimmer4, light(room3, R.string.light4Name));
        assertEquals(onOffLight, light(room3, R.string.light5Name));
        assertEquals(blind1Pos, blind(room1, R.string.blind1Name).getBlindPosition());
        assertEquals(blind1Angle, blind(room1, R.string.blind1Name).getBlindAnglePosition());
        // blind2 has a position only and is expected at the same position as blind1.
        assertEquals(blind1Pos, blind(room1, R.string.blind2Name).getBlindPosition());
        assertEquals(blind3Pos, blind(room1, R.string.blind3Name).getBlindPosition());
        // blind4Name exists in both rooms, and each copy must match the expected position and
        // angle.
        for (RoomContent room : new RoomContent[] {room2, room3}) {
            assertEquals(blind4Pos, blind(room, R.string.blind4Name).getBlindPosition());
            assertEquals(blind4Angle, blind(room, R.string.blind4Name).getBlindAnglePosition());
        }
        assertEquals(fan, ((ControlPointFan) control(room1, R.string.fan1Name)).getFanValue());
    }

    @Test
    public void workScenesLightTheRoom() {
        // Example: Desk Work sets all four dimmers to 80, leaves the on/off light at 0, puts room
        // 1's first blind at position 0 and angle 50, and sets fan index 1; Detailed Work raises
        // all lights and positions to 100.
        check(app::setDeskWorkActivity, 21f, 80, 80, 80, 80, 0, 0, 50, 100, 0, 50, 1);
        check(app::setDetailedWorkActivity, 21f, 100, 100, 100, 100, 100, 100, 50, 100, 100, 50, 1);
    }

    @Test
    public void blackoutAndPresentationDarkenTheRoom() {
        // Blackout closes room 1's position-only blind to 0, while Presentation keeps it at 100,
        // leaves one dimmer of rooms 1-2 at 50, and lowers the setpoint to 19 with fan index 2.
        check(app::setBlackoutActivity, 21f, 0, 0, 0, 0, 0, 0, 100, 0, 0, 100, 1);
        check(app::setPresentationActivity, 19f, 0, 50, 0, 0, 0, 0, 100, 100, 0, 100, 2);
    }

    @Test
    public void meetingPrivacyAndYogaCloseTheSlats() {
        // All three scenes set the slat angles to 0; only Yoga turns room 3's on/off light on and
        // raises the setpoint to 24.
        check(app::setMeetingActivity, 19f, 80, 80, 80, 80, 0, 0, 0, 100, 0, 0, 2);
        check(app::setPrivacyActivity, 21f, 80, 80, 80, 80, 0, 0, 0, 100, 0, 0, 1);
        check(app::setYogaActivity, 24f, 50, 50, 50, 50, 100, 0, 0, 100, 0, 0, 1);
    }

    /**
     * Looks a control up by the string resource's text, so the names matched are the ones shown to
     * the user.
     */
    private ControlPoint control(RoomContent room, int name) {
        return app.getControlByName(room.getControlList(), app.getString(name));
    }

    private int light(RoomContent room, int name) {
        ControlPoint light = control(room, name);
        // A missing light yields -1, so an absent control fails the comparison with a value
        // instead of a null cast.
        return light == null ? -1 : ((ControlPointLight) light).getLightState();
    }

    private ControlPointBlind blind(RoomContent room, int name) {
        // Throws ClassCastException if the named control is not a blind.
        return (ControlPointBlind) control(room, name);
    }
}
