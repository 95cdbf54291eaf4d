/*
 * Takes one request per intent: onHandleIntent reads the item, asset folder and ringtone type,
 * storeTrack opens the source through openTrack and writes it into the shared folder and the media
 * store, and the returned content uri becomes the default sound. The reply starts as ERROR and
 * changes to RINGTONE_SET only after the default is set, so a missing item, a null uri or a thrown
 * failure all reply ERROR.
 */
package com.mivorio.dev455392.app974442;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset of the playlist's audio folder, or its cached file) to the shared
 * ringtones, notifications or alarms folder, adds it to the media store and makes it the
 * default sound of RINGTONE_TYPE. Replies RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extra keys and reply actions; senders and receivers must build the same
     * strings from it.
     */
    private static final String PREFIX = "com.mivorio.dev455392.app974442.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone; the type also picks the folder and
        // the media flags.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step below succeeds.
        String reply = PREFIX + "ERROR";
        try {
            if (item != null) {
                Uri uri = storeTrack(item, folder, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    reply = PREFIX + "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            // The reply below is still sent after a failure, so a waiting screen always hears
            // back.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(reply);
        // Receivers whose filter lacks CATEGORY_DEFAULT will not match this intent, since every
        // category of an intent must be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * From Android 10 the media store writes the file into the shared folder; before, the file
     * is copied there and then added to the media store.
     */
    private Uri storeTrack(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM goes to alarms and TYPE_NOTIFICATION to notifications; any other value,
        // TYPE_RINGTONE included, goes to ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file keeps only the url's last segment, e.g. "sounds/a.wav" is stored as "a.wav".
        String fileName = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Opened once for both branches and closed in the finally block whichever branch returns
        // or throws.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert returns null with nothing written, which makes the caller reply
                // ERROR.
                if (uri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        Playlist.copy(in, out);
                    }
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder cannot be made, opening the output file below throws and the caller
            // replies ERROR.
            dir.mkdirs();
            // A file of the same name already in the folder is overwritten.
            File file = new File(dir, fileName);
            try (OutputStream out = new FileOutputStream(file)) {
                Playlist.copy(in, out);
            }
            // Before Android 10 the media store learns where the copied file is through this
            // column.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            in.close();
        }
    }

    /** An asset of the playlist's audio folder, or the track's file in the audio cache. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The folder is joined with "/", so folder "f" and url "a.wav" open asset "f/a.wav"; a
            // null or empty folder opens the url from the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // A missing cache map and an uncached track both end as an IOException, which the caller
        // turns into ERROR.
        if (cacheMap == null || !cacheMap.isItemCached(item.url)) {
            throw new IOException("Not cached: " + item.url);
        }
        return new FileInputStream(cacheMap.getItemPath(item.url));
    }
}
