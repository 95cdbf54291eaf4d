/*
 * Checks that the launcher lists the three screens with their titles, that tapping a row starts
 * the matching screen, and that each screen's Up starts the launcher again.
 */
package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher lists the screens, a tap opens one, and its Up leads back. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensEachScreenAndUpReturns() {
        UiScreensTest.bindRealServices(RuntimeEnvironment.getApplication());
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The list is the launcher's only content view, taken as the first child of the content
        // frame.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        Class<?>[] screens = { Audio533522.class, Audio533909.class, Custompage870955.class };
        int[] titles = { R.string.Audio533522_activity_title, R.string.Audio533909_activity_title,
                R.string.Custompage870955_activity_title };
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(launcher.getString(titles[i]), list.getItemAtPosition(i));
            // Passing no view is enough, because the click is identified by position and id.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());

            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], started).setup().get();
            // Up is the home menu item. Selecting it must start the launcher again.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(Activity000.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
