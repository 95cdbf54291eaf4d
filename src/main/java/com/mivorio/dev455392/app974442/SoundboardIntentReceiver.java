/*
 * A broadcast receiver whose onReceive does nothing with any intent it is handed, so delivering a
 * broadcast to it has no effect.
 */
package com.mivorio.dev455392.app974442;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
