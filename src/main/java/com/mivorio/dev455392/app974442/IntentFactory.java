package com.mivorio.dev455392.app974442;

import android.net.Uri;

/**
 * Prepares the data of the intents the page screen starts for its links.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The code names the kind of link the caller handles; no kind needs a change to its link,
     * so the uri is returned as it is.
     */
    public static Uri prepareUri(Uri uri, int code) {
        return uri;
    }

    /**
     * Rewrites a link before it is opened in another app. Intent filters match schemes
     * case-sensitively, so the scheme is put in lower case (HTTP://host becomes http://host).
     */
    public static Uri rewriteUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
