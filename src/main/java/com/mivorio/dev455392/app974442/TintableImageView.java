/*
 * An ImageView that tints its drawable with a color filter built from a ColorStateList and a
 * PorterDuff mode (SRC_IN by default). Either constructor reads the tint from XML through
 * initTint, and setImageTintList can replace it at runtime. Whenever the drawable state changes
 * and the list is stateful, the color for the new state is applied again, so states such as
 * pressed get their own color.
 */
package com.mivorio.dev455392.app974442;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;


    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initTint(context, attrs, defStyleAttr);
    }

    private void applyTint()
    {
        if (this.tintList != null)
        {
            // If the list has no color for the current state, the fallback is transparent, which
            // under SRC_IN makes the image fully invisible.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), this.tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr)
    {
        if (context == null)
            return;

        try
        {
            TintTypedArray attrsArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

            // A resource id is resolved through AppCompatResources so that color-state-list
            // resources also work on older platforms; a literal color value falls back to
            // getColorStateList.
            int resId = attrsArray.getResourceId(R.styleable.TintableImageView_tint, 0);

            if (resId != 0)
                this.tintList = AppCompatResources.getColorStateList(context, resId);
            else
                this.tintList = attrsArray.getColorStateList(R.styleable.TintableImageView_tint);

            attrsArray.recycle();

            applyTint();
        }
        catch (Resources.NotFoundException e) {
        }
    }

    public final void setImageTintList(ColorStateList tintColors, PorterDuff.Mode tintMode)
    {
        this.tintList = tintColors;
        this.tintMode = tintMode;

        // With a null list the filter is removed, but the mode passed in is still stored and used
        // by later tint updates.
        if (tintColors != null)
        {
            super.setColorFilter(tintColors.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can change color when the state changes, so a non-stateful list
        // skips the recompute.
        if (this.tintList != null && this.tintList.isStateful())
        {
            applyTint();
        }
    }
}
