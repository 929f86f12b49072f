/*
 * Turns a completed single tap on a RecyclerView row into a ClickListener callback that carries
 * the row's view and its adapter position. The GestureDetector built in the constructor is fed
 * from onInterceptTouchEvent and recognises only the up event of a tap. The listener then reports
 * the child found under the touch point. Because interception always returns false, onTouchEvent
 * is never called for these gestures and stays empty.
 */
package com.bravomex.o3control;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a RecyclerView item as onClick(item view, adapter position). Touches are
 * never consumed, so the list still scrolls.
 */
public class CustomRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector mGestureDetector;
    private ClickListener mClickListener;

    public CustomRecyclerViewTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        mClickListener = clickListener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes the detector's onTouchEvent report the up event of a
                // tap; scrolls, flings and long presses keep the default false.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The && order feeds the detector only when a child lies under the touch and a listener is
        // set, so touches over empty space never reach it.
        if (child != null && mClickListener != null && mGestureDetector.onTouchEvent(e)) {
            // The position can be RecyclerView.NO_POSITION (-1) for a row that is being removed,
            // and the callback receives it as is.
            mClickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface ClickListener {
        void onClick(View view, int position);
    }
}
