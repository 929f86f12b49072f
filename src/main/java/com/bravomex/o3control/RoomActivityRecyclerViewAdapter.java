/*
 * Binds a room's activities to list rows, each showing the activity name and a swatch of its color
 * at full opacity. The adapter works on the list object its caller passes in; updateList refills
 * that object in place and redraws every row, so the caller and the adapter see the same items.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays the activities of a room.
 */
public class RoomActivityRecyclerViewAdapter extends RecyclerView.Adapter<RoomActivityRecyclerViewAdapter.ViewHolder> {

    /**
     * This list is shared with the caller. The fragment passes its own list, and updateList
     * changes it in place.
     */
    private final List<ActivityPoint> mActivityList;
    private Context mCxt;
    private ApplicationData mAppData;
    /**
     * items must not be null, since getItemCount and updateList use it directly.
     */
    public RoomActivityRecyclerViewAdapter(List<ActivityPoint> items, ApplicationData appData, Context cxt) {
        mActivityList = items;
        mAppData = appData;
        mCxt = cxt;
    }

    @Override
    public RoomActivityRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_room_activity_list_item, parent, false);
        return new RoomActivityRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RoomActivityRecyclerViewAdapter.ViewHolder holder, int position) {
        holder.mActivity = mActivityList.get(position);
        holder.mActivityName.setText(mActivityList.get(position).getActivityName());
        // Alpha is forced to 255 here while the fragment's banner uses 60%, so a color stored with
        // alpha 0 still shows as a solid swatch.
        int activityColor = mActivityList.get(position).getActivityColor();
        // show the activity color fully opaque
        activityColor = Color.argb(255,
                Color.red(activityColor), Color.green(activityColor), Color.blue(activityColor));
        holder.mActivityImage.setBackgroundColor(activityColor);
    }

    @Override
    public int getItemCount() {
        return mActivityList.size();
    }

    /**
     * The adapter's list is cleared before the new items are copied in, so passing the adapter's
     * own list would leave it empty; list must not be null.
     */
    public void updateList(final ArrayList<ActivityPoint> list) {
        mActivityList.clear();
        mActivityList.addAll(list);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mActivityName;
        public final ImageView mActivityImage;
        public ActivityPoint mActivity;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mActivityName = view.findViewById(R.id.activity_name);
            mActivityImage = view.findViewById(R.id.activity_image_icon);
        }
    }
}
