package com.mivorio.dev455392.app974442;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * The glide configuration
 * This can be modified as needed
 */
public class GlideConfiguration implements GlideModule {

    /**
     * Apply options to the given {@link GlideBuilder} to change
     * the default configuration.
     *
     * @param context The application context.
     * @param builder The builder to configure.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Set bitmap format
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
