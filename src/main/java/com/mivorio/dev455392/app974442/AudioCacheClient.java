package com.mivorio.dev455392.app974442;

/**
 * A client of the audio cache. The screens only hold a field of this type.
 */
public interface AudioCacheClient {
}
