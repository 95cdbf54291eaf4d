package com.mivorio.dev455392.app974442;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout; 0 until
 * it has drawn.
 */
public final class MaxTextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
