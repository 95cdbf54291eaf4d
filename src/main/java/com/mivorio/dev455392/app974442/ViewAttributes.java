package com.mivorio.dev455392.app974442;

/**
 * Styleable arrays read by index by the custom views, as declared in res/values/attrs.xml.
 */
public final class ViewAttributes {

    public static final class Styleable {
        /** 0: android:duration. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** 0: tint, a colour or a colour state list. */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
