package com.mivorio.dev455392.app974442;

import android.net.Uri;

/**
 * Link rules for the page screen: which links stay in the WebView, which go straight to an app,
 * and how a link is shown in a toast.
 */
public final class UriUtils {

    /** Links of the app's own scheme are handed to an app as they are. */
    public static final String APP_SCHEME = "mivorio";

    /** Longest link text a toast shows before it is cut. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    public static boolean shouldOpenDirectly(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Local pages, blank pages, inline data and scripts stay in the WebView; every other link is
     * opened outside.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme);
    }

    /**
     * A tel: link may be written tel://number; the dialer wants tel:number.
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        if (number == null || !number.startsWith("/"))
            return uri;
        while (number.startsWith("/"))
            number = number.substring(1);
        return Uri.parse("tel:" + number);
    }

    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String trimForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH)
            return text;
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
