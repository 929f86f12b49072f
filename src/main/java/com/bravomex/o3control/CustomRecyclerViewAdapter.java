/*
 * Shows a list of beacons in a RecyclerView, one row per BeaconData, with name, RSSI and age text
 * and a room image loaded through Glide. Each bind reads the held list by position and asks the
 * application data for the room content matched to that beacon. That room content supplies a
 * drawable resource in demo mode or an image URL otherwise. updateRoomList refills the held list
 * in place and lets DiffUtil report only the changed rows, so the adapter keeps reading the same
 * list object throughout.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

// RecyclerView item configuration and view holder
public class CustomRecyclerViewAdapter extends RecyclerView.Adapter<CustomRecyclerViewAdapter.ViewHolder>
{
    /**
     * The list read by every bind and count; it is final, so updateRoomList only clears and
     * refills it and never replaces it.
     */
    private final ArrayList<BeaconData> mBeaconList;
    private ApplicationData mAppData;
    private Context mCxt;

    /**
     * A null list becomes an empty one so getItemCount returns 0; a non-null list is kept by
     * reference, so the caller, getList and the adapter all share one object.
     */
    public CustomRecyclerViewAdapter(ArrayList<BeaconData> items, ApplicationData appData, Context cxt)
    {
        if (items == null) {
            mBeaconList = new ArrayList<>();
        }
        else {
            mBeaconList = items;
        }
        mAppData = appData;
        mCxt = cxt;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_room_list_content, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // Every view in the row is set again here because holders are reused for other positions
        // and would otherwise keep the previous beacon's values.
        BeaconData bData = mBeaconList.get(position);
        holder.mBeaconData = bData;
        holder.mIdView.setText(bData.getDeviceName());
        holder.mRssiView.setText(Integer.toString(bData.getRSSI()));
        holder.mAgeView.setText(Integer.toString(bData.getAge()));

        // Toggle the beacon data view based on whether the RSSI and Age textviews are enabled
        if (mAppData.isRssiNAgeViewEnable()) {
            holder.mBeaconDataView.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the space of the RSSI and age block, so the rest of
            // the row does not shift when the setting changes.
            holder.mBeaconDataView.setVisibility(View.INVISIBLE);
        }
        // A beacon with no matching room content takes the else branch, which clears any image
        // this recycled row still holds.
        final RoomContent roomContent = mAppData.getRoomContent(bData);
        if (roomContent != null) {
            // One colour stands in while loading, when the model is null and when loading fails,
            // so a row never shows an empty image area.
            RequestOptions options = new RequestOptions()
                                         .placeholder(R.color.colorPreloadImage)
                                         .fallback(R.color.colorPreloadImage)
                                         .error(R.color.colorPreloadImage);
            String imgUrl = roomContent.getRoomImage();
            if (mAppData.isDemoModeOn()) {
                // Demo mode loads a bundled drawable by resource id in place of the room's image
                // URL.
                int imageId = roomContent.getBackgroundDisplayImage();
                // Load image for demo mode
                Glide.with(mAppData)
                    .load(imageId)
                    .apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                    boolean isFirstResource) {

                            // *If there is an error in loading the image:
                            // Invalid the image so that a new connection to get the image is made for the next time
                            roomContent.invalidateRoomImage();
                            // Returning false lets Glide go on to put the error colour into the
                            // target; returning true would leave the target untouched.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {

                            // Image loading is successful
                            return false;
                        }
                    })
                    .into(holder.mImage);
            }
            else {
                // Load images from link
                Glide.with(mAppData)
                        .load(imgUrl)
                        .thumbnail(0.1f)                // Reduced resolution thumbnail
                        .apply(options)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                        boolean isFirstResource) {

                                // *If there is an error in loading the image:
                                // Invalid the image so that a new connection to get the image is made for the next time
                                roomContent.invalidateRoomImage();
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                           DataSource dataSource, boolean isFirstResource) {

                                // Image loading is successful
                                return false;
                            }
                        })
                        .into(holder.mImage);
            }
        }
        else {
            // A recycled row keeps no image of the beacon it showed before.
            Glide.with(mAppData).clear(holder.mImage);
        }
    }

    @Override
    public int getItemCount()
    {
        return mBeaconList.size();
    }

    /**
     * Looks up the row's child views once when the holder is created, so binding a reused row
     * needs no further view searches.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final View mView;
        public final TextView mIdView;
        public final TextView mRssiView;
        public final TextView mAgeView;
        public final ImageView mImage;
        public final LinearLayout mBeaconDataView;
        /**
         * Holds the beacon last bound into this row; it is the only field of the holder that
         * changes after creation.
         */
        public BeaconData mBeaconData;

        public ViewHolder(View view)
        {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.id);
            mRssiView = view.findViewById(R.id.rssi);
            mAgeView = view.findViewById(R.id.age);
            mImage = view.findViewById(R.id.room_image_icon);
            mBeaconDataView = view.findViewById(R.id.beacon_data_view);
        }
    }
    /**
     * Returns the live list, not a copy, so changes made through it are not reported to
     * RecyclerView the way updateRoomList reports them.
     */
    public ArrayList<BeaconData> getList()
    {
        return mBeaconList;
    }
    public void updateRoomList(ArrayList<BeaconData> newList)
    {
        // The diff is worked out before the list is cleared because the callback is given
        // mBeaconList itself and must still see the old rows while comparing.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new RoomDiffCallback(mBeaconList, newList));
        mBeaconList.clear();
        mBeaconList.addAll(newList);
        // Dispatching only after the list holds the new rows means the binds triggered by these
        // updates read the new data at the positions DiffUtil reports.
        diffResult.dispatchUpdatesTo(this);
    }
}
