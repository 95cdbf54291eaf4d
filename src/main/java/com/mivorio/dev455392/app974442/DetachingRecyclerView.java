/*
 * A RecyclerView that drops its adapter every time it is detached from its window, so a detached
 * list no longer holds one.
 */
package com.mivorio.dev455392.app974442;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views already shown; this runs after the
        // superclass has finished detaching.
        swapAdapter(null, true);
    }
}
