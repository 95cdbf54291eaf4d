package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screens' frame: toolbar, title, Up, menus, the list and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {

    private static <T extends AppCompatActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void eachScreenOpensWithItsToolbarTitleAndUp() {
        Class<?>[] screens = {Audio533522.class, Audio533909.class, Custompage870955.class};
        int[] titles = {R.string.Audio533522_activity_title, R.string.Audio533909_activity_title,
                R.string.Custompage870955_activity_title};
        for (int i = 0; i < screens.length; i++) {
            @SuppressWarnings("unchecked")
            AppCompatActivity activity = open((Class<AppCompatActivity>) screens[i]);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertEquals(activity.getString(titles[i]), toolbar.getTitle().toString());
            ActionBar bar = activity.getSupportActionBar();
            assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        Audio533909 activity = open(Audio533909.class);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menusInflateIntoTheToolbar() {
        Menu audio = ((Toolbar) open(Audio533522.class).findViewById(R.id.toolbar)).getMenu();
        assertNotNull(audio.findItem(R.id.shuffle_mode_on));
        assertNotNull(audio.findItem(R.id.repeat_mode_all));
        assertNotNull(audio.findItem(R.id.stop));
        Menu page = ((Toolbar) open(Custompage870955.class).findViewById(R.id.toolbar)).getMenu();
        assertNotNull(page.findItem(R.id.refresh));
    }

    @Test
    public void listShowsTitlesAndATapReachesTheScreen() {
        Audio533522 activity = open(Audio533522.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        String[] titles = activity.getResources().getStringArray(R.array.Audio533522_track_titles);
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals(titles[1], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        // A tap makes the row's track the current one, which the menu's Share then names.
        row.performClick();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(titles[1]));

        // A long press builds the screen's context menu for the row's position.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        assertTrue(menu.size() > 0);
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(1, menu.getItem(i).getItemId());
        }
    }

    @Test
    public void confirmDialogAsksBeforeOpeningTheSettings() {
        Audio533909 activity = open(Audio533909.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getLayoutManager().findViewByPosition(0).createContextMenu(menu);
        MenuItem notification = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 2) {
                notification = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(notification);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void trackInfoDialogShowsItsView() {
        Audio533522 activity = open(Audio533522.class);
        activity.showDialog(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.title_text));
        assertEquals(activity.getString(android.R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
