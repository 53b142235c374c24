/*
 * A RecyclerView that forwards each of its three constructors unchanged to the parent. It adds one
 * step on window detach: after the parent finishes its own detach handling, the adapter is swapped
 * for null.
 */
package com.zenroZo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes swapAdapter remove and recycle the views it holds, so no item views
        // stay attached without an adapter.
        swapAdapter(null, true);
    }

}
