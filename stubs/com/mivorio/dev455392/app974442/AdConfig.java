// Stand-in for an ad service, which is not part of this build: it shows no ads.
package com.mivorio.dev455392.app974442;

public final class AdConfig {

    /** Where on a screen an ad goes. */
    public enum AdPosition {
        CONTENT
    }
}
