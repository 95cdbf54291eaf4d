/*
 * Shows a web page in a WebView inside a toolbar activity. onCreate sets up the view and installs
 * two clients. The chrome client answers geolocation prompts and storage quota requests. The view
 * client decides, for each navigation, whether the page loads in the view or is handed to another
 * app through an intent. The start URL is a bundled asset page named by an intent extra, else the
 * saved WebView state, else a default URL from resources. The view client keeps currentUrl and
 * pageLoading up to date; the refresh menu item, the progress indicator and the retry dialog on
 * load errors all read them. Location permission requests use request code 1 and are answered
 * through the stored geoCallback/geoOrigin pair.
 */
package com.mivorio.dev455392.app974442;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Custom page activity that displays its content in a WebView.
 */
public class Custompage870955 extends MivorioActivity {

    WebView webView;
    MenuItem refreshItem;
    /**
     * Fine and coarse location are requested together, because the prompt handler grants access
     * only when both are held.
     */
    private static String[] locationPermissions =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by every instance of this activity, since the field is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    int labelResId = -1;
    /**
     * Last URL whose load started, with about:blank left out. Refresh and the retry dialog reload
     * this URL rather than the blank page shown after an error.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. It stops the retry dialog from being built while the
     * activity is not in the foreground.
     */
    private boolean pageResumed;
    private int lastRequest = -1;
    private boolean externalLinks = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so a menu
     * created in the middle of a load still shows the progress indicator.
     */
    private boolean pageLoading = false;
    private boolean geoEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation prompt, held until the permission result or the rationale dialog answers
     * it. onRequestPermissionsResult handles code 1 only while both this and geoOrigin are
     * non-null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks the id as not yet read, so it is fetched once per instance.
        if (labelResId == -1) {
            labelResId = AppLabels.getLabelResId(this);
        }

        setToolbarTitle(R.string.Custompage870955_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // The chrome client checks the same flag and denies every prompt when it is false, so this
        // setting and that check must stay in step.
        if (geoEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept in the databases directory under this package's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode and third-party cookie control exist only from API 21, so older
            // devices keep the WebView defaults.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag controls zoom support, zoom controls, overview mode and wide viewport together.
        // The on-screen zoom buttons stay hidden, so only pinch zoom is offered.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView. An app that can view the URL with its MIME type
        // is started instead, and IntentHelper.openUrl is the fallback when no such app exists.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimetype, final long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Starts as "" so a missing intent falls through to the restore/default branch.
        // getStringExtra can return null, which the check below also covers.
        String page = "";
        final Intent intent = getIntent();
        if (intent != null)
            page = intent.getStringExtra("com.mivorio.dev455392.app974442.NAVIGATION_PAGE");

        if (page != null && !page.equals("")) {
            String androidPage = "file:///android_asset/Custompage870955" + page;
            webView.loadUrl(androidPage);

        } else {
            // Saved WebView state is used only when no page extra is present, so an extra always
            // wins when the activity is recreated.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(this.getString(R.string.Custompage870955_webview_content));
            }
        }

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    /**
     * Calls the public no-argument WebView method with the given name through reflection. Any
     * reflection failure is ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null)
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list so restoreState in onCreate can bring it back.
        webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing. pageResumed is cleared last so that later
        // load errors skip the retry dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        pageResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        pageResumed = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches both requestPermissions calls in the chrome client. Other codes, and a
        // code-1 result with no prompt pending, go to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean permissionGranted = false;
            // Access counts as granted only when at least one result arrived and every result is
            // PERMISSION_GRANTED. For example, [GRANTED, DENIED] gives false, and an empty array,
            // as for an interrupted request, also gives false.
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }

            // The final false asks the WebView not to remember the decision. Both fields are then
            // cleared so a later result cannot answer this prompt a second time.
            geoCallback.invoke(geoOrigin, permissionGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap this item's action view while a load runs.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with the progress layout. onPageFinished sets the action view back
     * to null to bring the icon back.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload() because after a load error the view
                    // shows about:blank. Reloading the view would only reload the blank page.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fixed type label used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage870955_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Only delegates. Back navigation through WebView history is handled in onKeyDown.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is checked through the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate filled.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    /**
     * Answers geolocation permission prompts from pages and grows the web database quota when a
     * page exceeds it.
     */
    private final class PageChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When the flag is off, every origin is denied without asking the user.
            if (!geoEnabled) {
                callback.invoke(origin, false, false);
            } else {
                // Both permissions must already be granted for the page to get access at once. If
                // either is missing, a request is made.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage870955.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage870955.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request so that onRequestPermissionsResult, or the dialog
                    // buttons below, can answer the WebView later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // A rationale dialog comes first when the system reports that one should be
                    // shown for either permission. OK then requests both permissions, while Cancel
                    // or dismissing the dialog denies the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage870955.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage870955.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage870955.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage870955.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Custompage870955.this, locationPermissions, 1);
                    }
                }
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Sets the quota to twice the page's estimate. For example, an estimate of 5 MB gives
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Chooses, for each navigation, between loading in the view and starting an intent. lastUrl
     * holds the last URL it handled, so an about:blank navigation can replay it.
     */
    private final class PageViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Reacts only when the failing URL is the main page in currentUrl, so failed subresources
         * are ignored. The error page is replaced with about:blank, and the dialog appears only
         * while the activity is resumed and not finishing. Retry reloads currentUrl, which
         * onPageStarted did not overwrite with the blank page.
         */
        private void showRetryDialog(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (pageResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage870955.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI in lastUrl before trying. Any exception from building or starting the
         * intent shows a toast and returns false.
         */
        private boolean launchExternal(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * The return value is passed back from shouldOverrideUrlLoading: true means the view does
         * not load the URL. The checks run in a fixed order: direct-open URIs, then tel, sms,
         * mailto, geo, market and vnd.youtube, then the general branch, so moving a check changes
         * which handler claims a URI.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.shouldOpenDirectly(uri)) {
                if (!IntentHelper.openUri(Custompage870955.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // SMS links are handled here only when externalLinks is false. Otherwise they reach
            // the externalLinks branch below.
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternal(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // With externalLinks on, URIs that UriUtils assigns to the WebView load in place. Any
            // other URI is rewritten and opened outside the app.
            if (externalLinks) {
                String newVideoUrl = null;
                Uri newVideoUri = null;
                try {
                    // Let the WebView load URLs that should not be opened externally
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    newVideoUri = IntentFactory.rewriteUri(uri);
                    newVideoUrl = newVideoUri.toString();

                    try {
                        // Attempt to open the rewritten URL externally
                        IntentHelper.openUrl(view.getContext(), newVideoUrl);

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newVideoUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (newVideoUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newVideoUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newVideoUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }
            else {
                // The bundled webkit asset page always loads in the view.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // An about:blank navigation replays lastUrl. If its scheme is one of those listed
                // below, it goes through handleUrl again; otherwise it is loaded in the view. For
                // example, after a mailto link, a following about:blank reopens the mail intent
                // instead of showing a blank page.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        boolean specialUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                        if (specialUrl) {
                            handleUrl(view, lastUri);
                            return true;
                        } else {
                            view.loadUrl(lastUrl);
                            return true;
                        }
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }
                // Any other URL loads in the view and is recorded as the last URL handled.
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is set before the attempt, so a failed launch is still recorded. An errorMessage
         * of 0 suppresses the toast.
         */
        private boolean startIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception ex) {
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the progress indicator and flushes cookies to storage. On about:blank, the
            // history is cleared so the back key does not return past the blank page shown after
            // an error.
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps the page that failed and can be
            // retried.
            if (!url.equals("about:blank"))
                currentUrl = url;
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Variant with an error code and a failing URL string. Both variants share the same
            // filtering in showRetryDialog.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This variant is called for subresource failures too; showRetryDialog's comparison
            // with currentUrl filters them out.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request-based variant; its URI goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the view loads nothing, and it
            // is stored as the last URL handled.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }
}
