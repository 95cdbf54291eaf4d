/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The constructor reads XML
 * attributes into final fields: adjust-mode flags, an optional ancestor id and two ratios. On each
 * measure pass, onMeasure first shrinks the padding-free area to a fraction of the matching
 * ancestor's size. It then uses the flags to derive one or both dimensions from the drawable's
 * intrinsic size, and hands ImageView EXACTLY specs for those dimensions.
 */
package com.mivorio.dev455392.app974442;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView  {
  private final boolean useWidthForHeight;
  private final boolean useHeightForWidth;
  private final int anchorViewId;
  private final double widthRatio;
  private final double heightRatio;


  /**
   * Two-argument constructor used by layout inflation; passes defStyle 0.
   */
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,defStyle, 0);
    int flags = attributes.getInt(R.styleable.AspectRatioImageView_adjustMode, 0);
    // Bit 0x1 derives height from width and bit 0x2 derives width from height. A value of 3 sets
    // both, which fits the drawable inside the area instead.
    useWidthForHeight = ((flags & 0x1) == 0x1);
    useHeightForWidth = ((flags & 0x2) == 0x2);
    // NO_ID means no anchor. Both ratios default to 1.0.
    anchorViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, View.NO_ID);
    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    // Recycle comes only after every attribute is read. The fields are final, so these values hold
    // for the view's lifetime.
    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int padH = getPaddingLeft() + getPaddingRight();
    int padV = getPaddingTop() + getPaddingBottom();
    // The spec size is used whatever the spec mode is.
    double drawImageWidth = MeasureSpec.getSize(widthMeasureSpec) - padH;
    double drawImageHeight = MeasureSpec.getSize(heightMeasureSpec) - padV;
    // The ancestor walk is skipped when both ratios are 1.0, even if an anchor id is set.
    if (anchorViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View anchorView;
      ViewParent parent = getParent();
      while (true) {
        // the topmost parent is not a View, so the walk stops there
        if (!(parent instanceof View)) {
          break;
        }
        anchorView = (View)parent;
        if (anchorView.getId() == anchorViewId) {
          ViewGroup.LayoutParams params = anchorView.getLayoutParams();
          if (params != null) {
            // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are negative
            // and fall back to the last measured width. Example: fixed width 400, ratio 0.5,
            // horizontal padding 20 gives 400*0.5-20 = 180.
            double anchorWidth = ((params.width > 0) ? params.width : anchorView.getMeasuredWidth()) * widthRatio - padH;
            double anchorHeight = ((params.height > 0) ? params.height : anchorView.getMeasuredHeight()) * heightRatio - padV;
            // The anchor can only shrink the area, never grow it, and a non-positive anchor result
            // is ignored.
            if (anchorWidth > 0.0 && drawImageWidth > anchorWidth) {
              drawImageWidth = anchorWidth;
            }
            if (anchorHeight > 0.0 && drawImageHeight > anchorHeight) {
              drawImageHeight = anchorHeight;
            }
          }
          // The walk stops at the first ancestor with the id, even when its layout params are
          // null.
          break;
        }
        parent = anchorView.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null) {
      double intrinsicWidth;
      double intrinsicHeight;
      if (useWidthForHeight && useHeightForWidth) {
        intrinsicWidth = drawable.getIntrinsicWidth();
        intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
          double scaleX = Math.abs(drawImageWidth / intrinsicWidth);
          double scaleY = Math.abs(drawImageHeight / intrinsicHeight);
          // Example: a 200x100 drawable in a 300x300 area gives scaleX 1.5 and scaleY 3. The
          // smaller scale, 1.5, yields 300x150 plus padding, and +0.5 rounds to the nearest pixel.
          double scale = Math.min(scaleX, scaleY);
          super.onMeasure(MeasureSpec.makeMeasureSpec(padH + (int)(scale * intrinsicWidth + 0.5), MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec(padV + (int)(scale * intrinsicHeight + 0.5), MeasureSpec.EXACTLY));
          return;
        }
        // Drawables with no intrinsic size (non-positive values) get plain ImageView measuring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (useWidthForHeight) {
        intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0.0) {
          // Example: area width 300 and a 200x100 drawable give height 300*100/200 = 150; the
          // width spec passes through unchanged.
          intrinsicHeight = drawImageWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(padV + (int)(0.5 + intrinsicHeight), MeasureSpec.EXACTLY));
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (useHeightForWidth) {
        intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0.0) {
          // Mirror of the width case: height is fixed by the spec and width follows the drawable's
          // ratio.
          intrinsicWidth = drawImageHeight * drawable.getIntrinsicWidth() / intrinsicHeight;
          super.onMeasure(MeasureSpec.makeMeasureSpec(padH + (int)(0.5 + intrinsicWidth), MeasureSpec.EXACTLY), heightMeasureSpec);
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // With neither flag set, the drawable does not affect the size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
