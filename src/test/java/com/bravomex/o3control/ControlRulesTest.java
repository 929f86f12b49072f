/*
 * Tests what each control screen sends and shows. On rooms served by the test server, a light
 * sends on/off or dimmer according to its switch type, and a blind sends position or angle
 * according to its blind type. An offset setpoint is checked to show its sign and send the offset.
 * On the demo room the plus, minus and slider controls are checked against their limits using only
 * the local control point. The server tests open a room by its beacon and a control by its grid
 * position, wait until the server has stored the value, and check the path of the PUT.
 */
package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the control screens rest on: what each type sends, the offset's sign, the +/- steps and clamps. */
public class ControlRulesTest extends EwebTestBase {

    private boolean sent(String pathEnd) {
        // The "?" after pathEnd anchors the match at the end of the path, so ".../controlpoints"
        // does not match ".../controlpoints/position".
        return server.requestLog().stream().anyMatch(r -> r.startsWith("PUT ") && r.contains(pathEnd + "?"));
    }

    @Test
    public void lightSendsOnOffOrDimmerBySwitchType() throws Exception {
        MainActivity room = openRoom(BEACON_R101);
        // Ceiling Lights: on/off only (switch type 1), on
        LightControlActivity onOff = openControl(room, 0, LightControlActivity.class).get();
        ((Switch) onOff.findViewById(R.id.light_control_on_off_switch)).setChecked(false);
        // Turning the switch off stores inactive under both state and on.
        awaitStored("R101", "L101", "state", "inactive");
        assertEquals("inactive", stored("R101", "L101", "on"));
        assertEquals(app.getString(R.string.lightOff), Ui.text(onOff, R.id.light_control_value));
        onOff.onBackPressed();

        // Front Lights: dimmer only (switch type 3), at 60
        LightControlActivity dimmer = openControl(room, 1, LightControlActivity.class).get();
        dimmer.findViewById(R.id.light_control_dimmer_decrement_button).performClick();
        // One decrement from 60 stores 59, and the request goes to the whole controlpoints
        // collection rather than to a single point.
        awaitStored("R101", "L102", "dimmer", "59");
        assertTrue(sent("/components/L102/controlpoints"));
    }

    @Test
    public void positionOnlyBlindSendsItsPosition() throws Exception {
        // Window Blind: position only (blind type 1)
        BlindControlActivity blind = openControl(openRoom(BEACON_R101), 2, BlindControlActivity.class).get();
        blind.findViewById(R.id.blind_position_only_view).findViewById(R.id.blind_position_control_half_close).performClick();
        // The half-close button stores a position of 50.
        awaitStored("R101", "B101", "position", "50");
        assertTrue(sent("/components/B101/controlpoints/position"));
    }

    @Test
    public void slatOnlyBlindSendsItsAngle() throws Exception {
        // Slat Blind: angle only (blind type 2), at 30
        BlindControlActivity slat = openControl(openRoom(BEACON_R102), 1, BlindControlActivity.class).get();
        slat.findViewById(R.id.blind_slat_only_view).findViewById(R.id.blind_slat_control_angle_180).performClick();
        // On a slat-only blind the 180 button stores an angle of 50, which the screen shows as a
        // percentage.
        awaitStored("R102", "B201", "angle", "50");
        assertTrue(sent("/components/B201/controlpoints/angle"));
        assertEquals("50 %", Ui.text(slat, R.id.blind_control_value));
    }

    @Test
    public void aSingleValueIsTheAngleOfASlatBlindOnly() {
        ControlPointBlind positionWithAngle = new ControlPointBlind("B", ControlPointBlind.POSITION_WITH_ANGLE_BLIND, 40, "%", "Blind");
        // The context is needed only for formatting; a combined blind formats its single value as
        // a position.
        positionWithAngle.setContext(app);
        assertEquals("40 %", positionWithAngle.getFormattedDisplayState());
        ControlPointBlind slat = new ControlPointBlind("B", ControlPointBlind.SLAT_BLIND, 40, "%", "Blind");
        // For a slat blind the single value becomes the angle, and the position stays 0.
        assertEquals(40, slat.getBlindAnglePosition());
        assertEquals(0, slat.getBlindPosition());
    }

    @Test
    public void offsetShowsItsSignAndSendsTheOffset() throws Exception {
        // Comfort Offset: +0.5 on a base of 21, from -3 to +3
        TempSetpointControlActivity offset = openControl(openRoom(BEACON_R102), 3, TempSetpointControlActivity.class).get();
        assertEquals("+0.5 °C", Ui.text(offset, R.id.temp_setpoint_control_value));
        ((SeekBar) offset.findViewById(R.id.temp_setpoint_control_slider)).setProgress(0);
        // Progress 0 is the low end of the -3 to +3 range, and the value is sent with one decimal.
        awaitStored("R102", "OF201", "offset", "-3.0");
        assertEquals("-3.0 °C", Ui.text(offset, R.id.temp_setpoint_control_value));
        assertTrue(sent("/components/OF201/controlpoints/offset"));
    }

    /** A demo room's control screen: its buttons work on the local value alone. */
    private <T extends Activity> T demoControl(int position, Class<T> screen) {
        // In demo mode the first room is made current, and the POSITION extra picks the entry in
        // the control grid.
        app.setDemoMode(true);
        app.setCurrentRoomContent(app.getRoomList().get(0));
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("POSITION", position)).setup().get();
    }

    @Test
    public void plusAndMinusStepWithinTheirLimits() {
        LightControlActivity light = demoControl(1, LightControlActivity.class);
        SeekBar dimmer = light.findViewById(R.id.light_control_on_off_dimmer_slider);
        dimmer.setProgress(100);
        light.findViewById(R.id.light_control_on_off_dimmer_increment_button).performClick();
        // Plus at 100 and minus at 0 leave the slider where it is.
        assertEquals(100, dimmer.getProgress());
        dimmer.setProgress(0);
        light.findViewById(R.id.light_control_on_off_dimmer_decrement_button).performClick();
        assertEquals(0, dimmer.getProgress());
        light.findViewById(R.id.light_control_on_off_dimmer_increment_button).performClick();
        // Plus from 0 leaves getDimmerSwitch returning 1.
        assertEquals(1, ((ControlPointLight) app.getCurrentRoomContent().getControlPoint(1)).getDimmerSwitch());

        FanControlActivity fan = demoControl(6, FanControlActivity.class);
        fan.findViewById(R.id.fan_increment_button).performClick();
        fan.findViewById(R.id.fan_increment_button).performClick();
        // Two steps up end at High, and the screen shows that state by its string resource.
        assertEquals(app.getString(R.string.fanHigh), Ui.text(fan, R.id.fan_control_value));
        ((SeekBar) fan.findViewById(R.id.fan_control_slider)).setProgress(0);
        fan.findViewById(R.id.fan_decrement_button).performClick();
        // Minus with the slider at 0 stays at Off.
        assertEquals(app.getString(R.string.fanOff), Ui.text(fan, R.id.fan_control_value));
    }

    @Test
    public void setpointStepsHalfADegreeWithinItsRange() {
        // Demo setpoint: 23.5 °C, from 20 to 24.5
        TempSetpointControlActivity screen = demoControl(0, TempSetpointControlActivity.class);
        ControlPointTemperatureSetpoint setpoint = (ControlPointTemperatureSetpoint) app.getCurrentRoomContent().getControlPoint(0);
        screen.findViewById(R.id.hot_temp_button).performClick();
        screen.findViewById(R.id.hot_temp_button).performClick();
        screen.findViewById(R.id.hot_temp_button).performClick();
        // Three steps of 0.5 from 23.5 reach the upper limit of 24.5.
        assertEquals(24.5f, setpoint.getTemperatureSetpoint(), 0.01);
        screen.findViewById(R.id.feel_cold_button).performClick();
        // feel_cold cannot move the setpoint past the upper limit, while feel_hot lowers it by
        // 0.5.
        assertEquals(24.5f, setpoint.getTemperatureSetpoint(), 0.01);
        screen.findViewById(R.id.feel_hot_button).performClick();
        assertEquals(24.0f, setpoint.getTemperatureSetpoint(), 0.01);
        ((SeekBar) screen.findViewById(R.id.temp_setpoint_control_slider)).setProgress(0);
        screen.findViewById(R.id.cold_temp_button).performClick();
        screen.findViewById(R.id.feel_hot_button).performClick();
        // With the slider at 0 the setpoint sits at the 20 floor, where cold_temp and feel_hot
        // cannot lower it further.
        assertEquals(20.0f, setpoint.getTemperatureSetpoint(), 0.01);
        screen.findViewById(R.id.feel_cold_button).performClick();
        // feel_cold then raises it by one step, to 20.5.
        assertEquals(20.5f, setpoint.getTemperatureSetpoint(), 0.01);
    }
}
