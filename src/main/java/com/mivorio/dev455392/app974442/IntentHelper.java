package com.mivorio.dev455392.app974442;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * Views the URL in another app.
     *
     * @throws ActivityNotFoundException when no app can take it
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(viewIntent(context, Uri.parse(url)));
    }

    /**
     * Returns false when no app can take the uri.
     */
    public static boolean openUri(Context context, Uri uri) {
        try {
            context.startActivity(viewIntent(context, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * sms and smsto links open a new message to their number; other links are viewed.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    private static Intent viewIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
