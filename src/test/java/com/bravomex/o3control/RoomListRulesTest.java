/*
 * Tests two rules of the room list in demo mode, with no server. The first creates beacons at set
 * points of Robolectric's main-looper clock, so they differ in age, and checks the order
 * sortByAgeAndRssi returns. The second rebinds a row to a beacon whose MAC matches no room and
 * checks that the row falls back to a plain colour drawable.
 */
package com.bravomex.o3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How the room list orders the rooms it has seen: recent and strong first, silent ones left out. */
@RunWith(RobolectricTestRunner.class)
public class RoomListRulesTest {

    @Test
    public void roomsAreSortedByAgeAndSignal() {
        ((ApplicationData) RuntimeEnvironment.getApplication()).setDemoMode(true);
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        // The looper advances between creations, so by the sort C is 45 s old, B, D and F are 20 s
        // old, and A and A2 are 10 s old.
        BeaconData c = new BeaconData("C", "C", -95, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        BeaconData b = new BeaconData("B", "B", -85, 0);
        BeaconData d = new BeaconData("D", "D", 0, 0);
        BeaconData far = new BeaconData("F", "F", -100, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        BeaconData a = new BeaconData("A", "A", -70, 0);
        BeaconData a2 = new BeaconData("A2", "A2", -60, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        List<String> order = new ArrayList<>();
        // Given in an order unlike the expected one, as a mutable ArrayList.
        for (BeaconData beacon : list.sortByAgeAndRssi(new ArrayList<>(Arrays.asList(d, c, far, b, a, a2)))) {
            order.add(beacon.getMAC());
        }
        // The youngest come first, with A2 (-60) before A (-70), then B at 20 s and C at 45 s; D,
        // with RSSI 0, and F, at -100, are left out.
        assertEquals(Arrays.asList("A2", "A", "B", "C"), order);
    }

    @Test
    public void aRowBoundToABeaconOfNoRoomShowsNoRoomImage() throws Exception {
        ((ApplicationData) RuntimeEnvironment.getApplication()).setDemoMode(true);
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        list.findViewById(R.id.got_it_button).performClick();
        RecyclerView rooms = list.findViewById(R.id.room_list_recyclerView);
        // Waits until row 0 is laid out and bound.
        Ui.until(() -> rooms.findViewHolderForAdapterPosition(0) != null, 15000);
        CustomRecyclerViewAdapter.ViewHolder row = (CustomRecyclerViewAdapter.ViewHolder) rooms.findViewHolderForAdapterPosition(0);
        // Waits for the room image to load, so the row holds a real image before it is rebound.
        Ui.until(() -> row.mImage.getDrawable() != null && !(row.mImage.getDrawable() instanceof ColorDrawable), 15000);

        CustomRecyclerViewAdapter adapter = (CustomRecyclerViewAdapter) rooms.getAdapter();
        // Replaces the adapter's item directly with a MAC of no demo room, with no change notice,
        // and then rebinds the same holder by hand.
        adapter.getList().set(0, new BeaconData("C0:00:00:00:00:99", "Nowhere", -50, 0));
        adapter.onBindViewHolder(row, 0);
        // the placeholder colour, not the room image of the row before
        assertTrue(row.mImage.getDrawable() instanceof ColorDrawable);
    }
}
