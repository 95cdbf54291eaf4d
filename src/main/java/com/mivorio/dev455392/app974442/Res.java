package com.mivorio.dev455392.app974442;

/**
 * Styleable arrays read by index by the custom views, as declared in res/values/attrs.xml.
 */
public final class Res {

    public static final class styleable {
        /** 0: adjustMode flags, 1: heightRatio, 2: ratioAnchor, 3: widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
