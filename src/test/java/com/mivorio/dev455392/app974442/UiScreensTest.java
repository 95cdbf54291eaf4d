/*
 * Checks the shared frame of the app's screens: the toolbar title, the Up arrow and its return to
 * the launcher, the toolbar menus and the refresh spinner, the list rows with their taps and
 * context menus, the storage-permission confirm dialog and the track-info dialog. Before every
 * test, bindRealServices registers real AudioService and AudioCacheService binders, so the
 * screens' bindService calls succeed. open() builds a screen and idles the main looper. row() lays
 * out the list at a fixed size, and contextMenu() builds the menu a long press would produce.
 */
package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The screens' frame: toolbar, title, Up, menus, the list and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {
    /**
     * The same permission name scripts the rationale answer and checks the requested permission.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Before
    public void bindServices() {
        // Runs before each test, so every screen opened afterwards gets the real binders.
        // TrackInfoTest calls the same method.
        bindRealServices(RuntimeEnvironment.getApplication());
    }

    /**
     * Robolectric runs no service for bindService: hands the screens the real services' binders.
     * Returns the AudioService that they bind to.
     */
    static AudioService bindRealServices(Application app) {
        // setupService creates the service and runs its onCreate, so its binder comes from a
        // started instance.
        AudioService service = Robolectric.setupService(AudioService.class);
        Intent audio = new Intent(app, AudioService.class);
        // The audio binder is registered for the component, so any bind intent naming AudioService
        // receives it. The cache binder is registered for this exact intent.
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), service.onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.setupService(AudioCacheService.class).onBind(cache));
        // Callers get the same service instance the screens bind to.
        return service;
    }

    private static <T extends AppCompatActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Runs the service connections and other work posted during setup before the caller
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void eachScreenOpensWithItsToolbarTitleAndUp() {
        // The two arrays are parallel: titles[i] is the expected title of screens[i].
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
            ImageView play = activity.findViewById(R.id.play);
            // Only screens that have a play control check its tint; for the others findViewById
            // gives null.
            if (play != null) {
                // The player's controls take the text colour of the toolbar's dark theme.
                assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), play.getColorFilter());
            }
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        Audio533909 activity = open(Audio533909.class);
        // clickMenuItem returns true only when the screen handled the home item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing launcher instance is reused and the activities
        // above it are finished.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menusInflateIntoTheToolbar() {
        // The menus are read from the toolbar itself, so the test shows the screens inflate them
        // there.
        Menu audio = ((Toolbar) open(Audio533522.class).findViewById(R.id.toolbar)).getMenu();
        assertNotNull(audio.findItem(R.id.shuffle_mode_on));
        assertNotNull(audio.findItem(R.id.repeat_mode_all));
        assertNotNull(audio.findItem(R.id.stop));
        Menu page = ((Toolbar) open(Custompage870955.class).findViewById(R.id.toolbar)).getMenu();
        assertNotNull(page.findItem(R.id.refresh));

        // Refreshing a fetched list spins on the refresh item until the list arrives.
        Audio533909 fetched = open(Audio533909.class);
        MenuItem refresh = ((Toolbar) fetched.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Calling the handler directly starts a refresh, which replaces the item's action view
        // with a progress bar.
        fetched.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // The action must equal the one the screen registers for, otherwise the spinner stays.
        LocalBroadcastManager.getInstance(fetched).sendBroadcast(new Intent(
                "com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        // LocalBroadcastManager delivers through a main-thread handler, so the receiver runs only
        // when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
    }

    /** The list's row at position, laid out. */
    private static View row(Audio533522 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Exact 480×800 pixel specs make the layout manager create the visible rows.
        // findViewByPosition gives null for a row outside that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The context menu that a long press on row builds. */
    private static ContextMenuBuilder contextMenu(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        // createContextMenu calls the row's own menu creation and then its parents', as a long
        // press would.
        row.createContextMenu(menu);
        return menu;
    }

    @Test
    public void listShowsTitlesAndATapReachesTheScreen() {
        Audio533522 activity = open(Audio533522.class);
        String[] titles = activity.getResources().getStringArray(R.array.Audio533522_track_titles);
        View row = row(activity, 1);
        assertEquals(titles[1], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        // A tap makes the row's track the current one, which the menu's Share then names.
        row.performClick();
        // Share starts an activity whose EXTRA_TEXT must name the row tapped just before.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(titles[1]));

        // A long press builds the screen's context menu for the row's position.
        ContextMenuBuilder menu = contextMenu(row);
        assertTrue(menu.size() > 0);
        for (int i = 0; i < menu.size(); i++) {
            // Every item carries id 1, so the items are told apart by group, as findGroupIndex
            // does in the next test.
            assertEquals(1, menu.getItem(i).getItemId());
        }
    }

    @Test
    public void confirmDialogExplainsBeforeAskingForStorage() {
        Audio533522 activity = open(Audio533522.class);
        // With the rationale requested, the screen must show its explanation dialog before it asks
        // for the permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Group 2 sets the track as the notification sound.
        ContextMenuBuilder menu = contextMenu(row(activity, 0));
        // findGroupIndex gives the index of the first item in group 2.
        activity.onContextItemSelected(menu.getItem(menu.findGroupIndex(2)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request follows the positive button's click through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // The request code 2 lets the screen match the permission result to this request.
        assertEquals(2, request.requestCode);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void trackInfoDialogShowsItsView() {
        Audio533522 activity = open(Audio533522.class);
        // showDialog(2) opens the dialog directly, without a context-menu pick, so its view and OK
        // button are checked with no track data.
        activity.showDialog(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.title_text));
        assertEquals(activity.getString(android.R.string.ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
