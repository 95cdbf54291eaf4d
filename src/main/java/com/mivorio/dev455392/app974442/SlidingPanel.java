/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is built. Its animation listener hides the panel once any animation it is
 * attached to finishes. SavedState carries a single visibility value through a Parcel alongside
 * the base view state.
 */
package com.mivorio.dev455392.app974442;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The duration must be copied into the field before recycle() below, because a TypedArray
        // cannot be read once it has been recycled.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the duration attribute is absent, matching the field default.
        this.duration = attributes.getInt(R.styleable.SlidingPanel_android_duration, 300);

        attributes.recycle();

        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    private int duration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;


    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(Animation animation)
        {
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // GONE rather than INVISIBLE, so the panel also stops taking layout space once the
            // animation ends.
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };


    /**
     * The field order in the Parcel is fixed: writeToParcel writes the superclass state first and
     * then visibility, and the Parcel constructor reads them back in that same order, so the two
     * must always change together.
     */
    static class SavedState extends BaseSavedState
    {
        int visibility;

        private SavedState(Parcel in)
        {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR	= new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
