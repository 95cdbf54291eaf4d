/*
 * Tests the web page screen by calling the callbacks it installs on its WebView directly: the
 * WebViewClient, WebChromeClient and download listener that Robolectric's shadow captured. The
 * shadow application records every activity a link starts, so each test can inspect the resulting
 * intent. The last test checks the UriUtils rules those callbacks depend on.
 */
package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

/** The web page screen: its page, its links, errors, menu, Back and location. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * setUp's screen loads this page. The navigation extra "/about.html" resolves to ABOUT, within
     * the same asset directory.
     */
    private static final String PAGE = "file:///android_asset/Custompage870955/index.html";
    private static final String ABOUT = "file:///android_asset/Custompage870955/about.html";

    private Custompage870955 activity;
    private WebView webView;
    private WebViewClient client;
    private ShadowApplication app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Custompage870955.class).setup().get();
        webView = activity.webView;
        // Taken from the shadow, so tests can simulate page events without any real loading.
        client = shadowOf(webView).getWebViewClient();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * True means the client handled the link itself, by starting an activity or showing a toast.
     * False leaves the load to the WebView.
     */
    private boolean tap(String url) {
        return client.shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void loadsItsPageOrTheNavigationPage() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = activity.getAssets().open("Custompage870955/index.html")) {
            // The \A delimiter makes the whole stream one token, so the page must contain at least
            // one tel link.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("href=\"tel:"));
        }

        Intent intent = new Intent(activity, Custompage870955.class)
                .putExtra("com.mivorio.dev455392.app974442.NAVIGATION_PAGE", "/about.html");
        Custompage870955 other = Robolectric.buildActivity(Custompage870955.class, intent).setup().get();
        assertEquals(ABOUT, shadowOf(other.webView).getLastLoadedUrl());
    }

    @Test
    public void linksStartTheMatchingApp() {
        // Each row pairs a link with the action its intent must carry: only tel uses DIAL, and the
        // rest use VIEW.
        String[][] links = {
                {"tel:+15555550100", Intent.ACTION_DIAL},
                {"mailto:info@example.com", Intent.ACTION_VIEW},
                {"geo:0,0?q=Main+Street+1", Intent.ACTION_VIEW},
                {"market://details?id=com.mivorio.dev455392.app974442", Intent.ACTION_VIEW},
                {"vnd.youtube:example", Intent.ACTION_VIEW},
                {"sms:+15555550100", Intent.ACTION_VIEW},
                {"http://localhost:8080/", Intent.ACTION_VIEW},
        };
        for (String[] link : links) {
            // The link is the assertion message, so a failure names the link that broke.
            assertTrue(link[0], tap(link[0]));
            Intent started = app.getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // The "//" form is normalised to a plain tel: URI, and an upper-case scheme is lowered,
        // before the intent is started.
        assertTrue(tap("tel://5550100"));
        assertEquals("tel:5550100", app.getNextStartedActivity().getDataString());
        assertTrue(tap("HTTP://localhost:8080/a"));
        assertEquals("http://localhost:8080/a", app.getNextStartedActivity().getDataString());

        // Local pages stay in the view.
        assertFalse(tap(ABOUT));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void linkNoAppCanTakeShowsItsToast() {
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves, so each link falls through to its toast.
        app.checkActivities(true);
        tap("geo:0,0?q=Main+Street+1");
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        tap("http://localhost:8080/");
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        tap("mivorio:play");
        // A scheme with no dedicated message gets the general toast, which includes the link text.
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio:play"), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void downloadIsHandedToAViewer() {
        String url = "http://localhost:8080/contact.vcf";
        // The arguments are URL, user agent, content disposition, MIME type and length. Only the
        // URL and MIME type reach the intent.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "text/x-vcard", 120);
        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
        assertEquals("text/x-vcard", started.getType());
    }

    @Test
    public void failedLoadShowsRetryAndRetryReloads() {
        // Marks PAGE as the page being loaded. An error reported for another URL, here an image,
        // shows no dialog.
        client.onPageStarted(webView, PAGE, null);
        // A failing image of the page is no reason for the dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://localhost:8080/a.png");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", PAGE);
        // A failure of the page itself replaces the view with about:blank and shows the retry
        // dialog.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsProgressAndReloads() {
        assertNotNull(activity.refreshItem);
        client.onPageStarted(webView, PAGE, null);
        // While a page loads, the refresh item carries a progress action view. It is cleared when
        // loading finishes.
        assertNotNull(activity.refreshItem.getActionView());
        client.onPageFinished(webView, PAGE);
        assertNull(activity.refreshItem.getActionView());

        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Refresh loads the screen's own page even after the view has moved to about:blank.
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Sends a full down and up pair through the window's dispatcher state, so handlers that act on
     * key up or track the press see a complete one.
     */
    private void pressBack() {
        KeyEvent.DispatcherState state = activity.getWindow().getDecorView().getKeyDispatcherState();
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
    }

    @Test
    public void backWalksPageHistoryBeforeLeaving() {
        ShadowWebView shadow = shadowOf(webView);
        // Two history entries let the first Back go back one page. The second Back has no history
        // left and finishes the activity.
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory(ABOUT);
        pressBack();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(PAGE, webView.getUrl());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationRequestIsRefused() {
        // A lambda can only assign to effectively final locals, so the array carries out both
        // answers.
        final Object[] answer = new Object[2];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                (origin, allow, retain) -> {
                    answer[0] = allow;
                    answer[1] = retain;
                });
        // The prompt is refused and the refusal is not remembered, and no runtime permission is
        // asked for.
        assertEquals(Boolean.FALSE, answer[0]);
        assertEquals(Boolean.FALSE, answer[1]);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void linkRules() {
        // Asset, about and data URIs load in the view. https and sms go to other apps.
        assertTrue(UriUtils.shouldLoadInWebView(Uri.parse(PAGE)));
        assertTrue(UriUtils.shouldLoadInWebView(Uri.parse("about:blank")));
        assertTrue(UriUtils.shouldLoadInWebView(Uri.parse("data:text/html,hi")));
        assertFalse(UriUtils.shouldLoadInWebView(Uri.parse("https://localhost/")));
        assertFalse(UriUtils.shouldLoadInWebView(Uri.parse("sms:5550100")));

        assertTrue(UriUtils.shouldOpenDirectly(Uri.parse("mivorio:play")));
        assertFalse(UriUtils.shouldOpenDirectly(Uri.parse("http://localhost/")));

        // Encoded characters stay encoded, and the "//" after tel: is dropped.
        assertEquals("tel:+1%20555", UriUtils.toDialUri(Uri.parse("tel:+1%20555")).toString());
        assertEquals("tel:*123%23", UriUtils.toDialUri(Uri.parse("tel://*123%23")).toString());

        // Percent escapes are decoded for display.
        assertEquals("http://localhost/a b", UriUtils.toDisplayString(Uri.parse("http://localhost/a%20b")));
        // Builds a string of 100 'x' characters by replacing the nul characters of a fresh array.
        // Trimmed, it comes out at 60 characters, ending in an ellipsis, while short text is
        // unchanged.
        String longText = new String(new char[100]).replace('\0', 'x');
        assertEquals(60, UriUtils.trimForDisplay(longText).length());
        assertTrue(UriUtils.trimForDisplay(longText).endsWith("\u2026"));
        assertEquals("short", UriUtils.trimForDisplay("short"));
    }
}
