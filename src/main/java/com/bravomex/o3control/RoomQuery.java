/*
 * Holds the outcome of a room lookup as a room and an index, which stay null and 255 until set.
 */
package com.bravomex.o3control;

public class RoomQuery {

    private RoomContent mRoomContent;  //return result
    private int mIndex;

    public RoomQuery()
    {
        this.mRoomContent = null;
        this.mIndex = 255;
    }

    public RoomContent getRoom()
    {
        return this.mRoomContent;
    }

    public int getIndex()
    {
        return this.mIndex;
    }

    public void setIndex(int index)
    {
        this.mIndex = index;
    }

    public void setRoomContent(RoomContent room)
    {
        this.mRoomContent = room;
    }



}
