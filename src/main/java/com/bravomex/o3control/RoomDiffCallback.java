/*
 * Tells DiffUtil how two snapshots of the beacon list differ. Entries with the same MAC count as
 * the same beacon, and a beacon is rebound only when its RSSI or device name has changed. Both
 * lists are read by position on every call, so neither may change while a diff runs.
 */
package com.bravomex.o3control;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

public class RoomDiffCallback extends DiffUtil.Callback {

    private final ArrayList<BeaconData> mOldRoomList;
    private final ArrayList<BeaconData> mNewRoomList;


    public RoomDiffCallback(ArrayList<BeaconData> oldRoomList, ArrayList<BeaconData> newRoomList)
    {

        this.mOldRoomList = oldRoomList;
        this.mNewRoomList = newRoomList;
    }

    @Override
    public int getOldListSize() {
        return mOldRoomList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewRoomList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        BeaconData oldRoomData = mOldRoomList.get(oldItemPosition);
        BeaconData newRoomData = mNewRoomList.get(newItemPosition);

        // contentEquals compares the text rather than the object, so equal MACs held in separate
        // strings still match.
        return oldRoomData.getMAC().contentEquals(newRoomData.getMAC());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        BeaconData oldRoomData = mOldRoomList.get(oldItemPosition);
        BeaconData newRoomData = mNewRoomList.get(newItemPosition);

        return (oldRoomData.getRSSI() == newRoomData.getRSSI() &&
                oldRoomData.getDeviceName().contentEquals(newRoomData.getDeviceName()));
    }
}
