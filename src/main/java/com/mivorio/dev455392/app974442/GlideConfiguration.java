package com.mivorio.dev455392.app974442;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * The glide configuration
 * This can be modified as needed
 */
public class GlideConfiguration implements a {

    /**
     * Apply options to the given {@link GlideBuilder} to change
     * the default configuration.
     *
     * @param builder The builder to configure.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Set bitmap format
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
