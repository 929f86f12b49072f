/*
 * Drives the demo end to end through real activities under Robolectric, with no server. The login
 * screen's demo button loads built-in rooms, the room list and room screen show them, and scenes
 * and controls change values held in the shared ApplicationData. Exiting the demo then clears the
 * mode and the room list. Each screen is taken with Ui.next from the activity that started it, so
 * the steps must run in this order. A second test checks that backing out of a demo room list asks
 * for confirmation before returning to login.
 */
package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The demo, from the login screen's demo button to exiting the demo, with no server. */
@RunWith(RobolectricTestRunner.class)
public class DemoJobTest {

    /**
     * The application Robolectric creates for the test; the assertions read demo mode, rooms and
     * control values from it rather than from the screens.
     */
    private final ApplicationData app = (ApplicationData) RuntimeEnvironment.getApplication();

    @Test
    public void demoListsRoomsAppliesScenesChangesControlsAndExits() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.demo_button).performClick();
        // Checked right after the click, while the login screen still shows the demo's loading
        // message.
        assertEquals(app.getString(R.string.loadingDemo), Ui.text(login, R.id.progress_text));
        // Demo mode must already be on by the time the login screen has started the room list.
        RoomListActivity list = Ui.next(login, RoomListActivity.class);
        assertTrue(app.isDemoModeOn());

        // the three demo rooms are listed by name
        list.findViewById(R.id.got_it_button).performClick();
        RecyclerView rooms = list.findViewById(R.id.room_list_recyclerView);
        // Only membership is asserted, so the three demo room names may appear in any order.
        List<String> names = Ui.rowTexts(rooms, R.id.id);
        assertEquals(3, names.size());
        assertTrue(names.contains(app.getString(R.string.room1Name)));
        assertTrue(names.contains(app.getString(R.string.room2Name)));
        assertTrue(names.contains(app.getString(R.string.room3Name)));

        // a room opens the room screen
        Ui.tapRow(rooms, names.indexOf(app.getString(R.string.room1Name)));
        // Room 1 is tapped at whatever position it holds in the list.
        MainActivity room = Ui.next(list, MainActivity.class);
        RecyclerView activities = room.findViewById(R.id.activitylist_recyclerView);
        // Room 1 has five activities, a first stat containing 23.5 and seven grid controls; the
        // control at grid position 1 starts at 0 %.
        assertEquals(5, activities.getAdapter().getItemCount());
        assertTrue(Ui.text(room, R.id.room_stat1_value).contains("23.5"));
        GridView grid = room.findViewById(R.id.control_grid_view);
        assertEquals(7, grid.getAdapter().getCount());
        assertEquals("0 %", Ui.gridValue(grid, 1));

        // the Desk Work scene changes the room's controls locally
        Ui.tapRow(activities, 2);
        // Row 2 is the third activity, so its name is activity3Name; grid position 1 then reads 80
        // %, the dimmer value DemoScenesTest expects for Desk Work.
        assertEquals(app.getString(R.string.activity3Name), Ui.text(room, R.id.current_activity_name));
        assertEquals("80 %", Ui.gridValue(grid, 1));

        // pull to refresh stops at once
        SwipeRefreshLayout pull = room.findViewById(R.id.activity_list_swipe_refresh_layout);
        // Refreshing is switched on first, so the assertion shows that onRefresh cleared it rather
        // than that it was never on.
        pull.setRefreshing(true);
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, because no swipe gesture is simulated.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        assertFalse(pull.isRefreshing());

        // a control opens from the grid and changes its value locally
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // One second of main-looper time lets the grid's zoom end before the control screen is
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LightControlActivity light = Ui.next(room, LightControlActivity.class);
        ((Switch) light.findViewById(R.id.light_control_on_off_dimmer_switch)).setChecked(false);
        // The switch change needs looper time to reach the control point, whose state is then read
        // from the application's current room, not from the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ((ControlPointLight) app.getCurrentRoomContent().getControlPoint(1)).getLightState());
        // Back finishes only the control screen; the room screen stays open for its own back press
        // below.
        light.onBackPressed();
        assertTrue(light.isFinishing());

        // back from the room returns to the room list; exit demo from its menu
        room.onBackPressed();
        // Back from the room screen starts a new RoomListActivity, which replaces the earlier one
        // held in the variable.
        list = Ui.next(room, RoomListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_exit_demo);
        Ui.confirm();
        Ui.next(list, LoginActivity.class);
        assertFalse(app.isDemoModeOn());
        // Leaving the demo also empties the application's room list.
        assertTrue(app.getRoomList().isEmpty());
    }

    @Test
    public void backFromDemoRoomListAsksThenReturnsToLogin() throws Exception {
        // Demo mode is set directly instead of through the login screen, so the room list starts
        // as a demo list.
        app.setDemoMode(true);
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        // The login screen starts and demo mode goes off only after the confirmation dialog is
        // answered.
        list.onBackPressed();
        Ui.confirm();
        Ui.next(list, LoginActivity.class);
        assertFalse(app.isDemoModeOn());
    }
}
