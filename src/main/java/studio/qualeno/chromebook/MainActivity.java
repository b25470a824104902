package studio.qualeno.chromebook;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Virtual https host answered by the asset loader; anything under ORIGIN + "/assets/" counts
     * as internal, so the address bar shows it as empty and it is never bookmarked, shared or
     * added to history.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    static final String HOME = ORIGIN + "/assets/home.html";
    static final String GAME = ORIGIN + "/assets/pages/snake-run.html";
    /**
     * MAX_TABS caps the tab list in createTab and in onCreateWindow; FILE_PICKER is the request
     * code that onActivityResult matches to hand a picked file back to the waiting page.
     */
    private static final int MAX_TABS = 16, FILE_PICKER = 45;

    /**
     * Tab order here is the order of chips in the strip after reorderTabs, and pinning re-sorts it
     * so pinned tabs come first.
     */
    private final ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * Addresses of closed tabs, newest first and capped at ten by closeTab; reopen takes from the
     * front.
     */
    private final ArrayList<String> closedTabs = new ArrayList<>();
    private LinearLayout top, tabBar, browser, nav, findBar;
    private HorizontalScrollView tabScroller;
    private View compactSpacer;
    private FrameLayout root, content, startupOverlay;
    private ObjectAnimator startupMotion;
    private EditText address, findInput;
    /**
     * Holds a link from a VIEW intent until buildBrowser opens it as the first tab; null means the
     * first tab shows the home page.
     */
    private String launchAddress;
    private TextView brand, matchCount, tabCount;
    private ImageButton backButton, forwardButton, reloadButton, homeButton, starButton, fullButton;
    private Button goButton, exitFullscreen;
    private ProgressBar progress;
    /**
     * The tab the toolbar reflects; null before the first tab exists and between the tear-down in
     * clearWebsiteData and its cookie callback.
     */
    private Tab active;
    private WebViewAssetLoader assets;
    /**
     * Pending file-chooser callback from a page; a new chooser, the activity result and onDestroy
     * each pass it a value so the page is not left waiting.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Full-screen player view handed over by onShowCustomView; while it is non-null, Escape, Back
     * and F11 close it before doing anything else.
     */
    private View video;
    private WebChromeClient.CustomViewCallback videoCallback;
    private BrowserStore store;
    /**
     * Hidden WebView used by migrateLegacyScore; callbacks compare it with their own reference to
     * learn whether the migration already finished.
     */
    private WebView legacyMigration;
    private SharedPreferences prefs;
    /**
     * immersive tracks fullscreen mode and videoWasImmersive saves it so closeVideo can restore
     * it; allowed turns true only in unlockBrowser; migrationTried keeps the migration to one
     * attempt per activity instance.
     */
    private boolean immersive, videoWasImmersive, allowed, migrationTried;

    /**
     * Callback for choices(); it receives the label text of the chosen entry, not its index, so
     * callers map labels to stored values themselves.
     */
    private interface Choice { void selected(String value); }

    /**
     * Order matters here: prefs must be loaded before baseColor and the overlay read the theme,
     * and root must exist before configureWindowInsets attaches its listener. A failing
     * BrowserStore constructor leaves store null, which the rest of the class treats as saved
     * lists being unavailable instead of failing.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("appearance", MODE_PRIVATE);
        // Captured now because the browser views do not exist yet; buildBrowser consumes it when
        // it creates the first tab.
        launchAddress = externalAddress(getIntent());
        try { store = new BrowserStore(this); }
        catch (Exception ignored) { store = null; }
        assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        root = new FrameLayout(this);
        root.setTag("browser-root");
        root.setBackgroundColor(baseColor());
        configureWindowInsets();
        setContentView(root);
        // The overlay is added before the browser so that buildBrowser can insert the browser
        // beneath it at index 0.
        showStartup();
        // Either starts the score migration and returns, or builds the browser at once and removes
        // the overlay.
        unlockBrowser();
    }
    /**
     * resumeTimers is needed as well as onResume because timers are paused together with the view
     * elsewhere; only the active tab is resumed, since select keeps the hidden tabs paused.
     */
    @Override protected void onResume() {
        super.onResume();
        if (active != null && !active.dead) {
            active.web.resumeTimers();
            active.web.onResume();
        }
    }
    /**
     * Returns the intent's data only for an ACTION_VIEW intent whose address UrlTools.isWeb
     * accepts; a null intent, another action or a non-web address all give null, which callers
     * ignore.
     */
    private String externalAddress(Intent intent) {
        String value = intent == null ? null : intent.getDataString();
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && UrlTools.isWeb(value) ? value : null;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String value = externalAddress(intent);
        if (value == null) return;
        // Before the browser exists, a second incoming link replaces the pending launch address,
        // because createTab needs tabBar and content to attach the new tab.
        if (browser == null) launchAddress = value;
        else createTab(value);
    }

    /**
     * The active WebView is paused before the superclass call; hidden tabs were already paused
     * when they lost focus in select.
     */
    @Override protected void onPause() {
        if (active != null && !active.dead) active.web.onPause();
        super.onPause();
    }
    /**
     * Removing handler callbacks cancels the pending migration timeout, shutdownNow stops queued
     * name lookups, and a waiting file chooser receives null. Crashed tabs are skipped because
     * onRenderProcessGone already destroyed their WebView.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        namesExecutor.shutdownNow();
        if (startupMotion != null) startupMotion.cancel();
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        for (Tab tab : tabs) if (!tab.dead) tab.web.destroy();
        if (legacyMigration != null) { legacyMigration.destroy(); legacyMigration = null; }
        super.onDestroy();
    }
    /**
     * A rotation or window resize can cross the compact width threshold and change the insets, so
     * the layout choice and the root padding are both recomputed.
     */
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        responsive();
        for (Tab tab : tabs) if (!tab.dead) tab.web.invalidate();
        root.requestApplyInsets();
    }
    /**
     * Runs from onCreate and again from the migration's done runnable. On the first call without
     * the secureAssetsV2 flag it starts the migration and returns; the second call sees
     * migrationTried set and falls through even when migration failed, so the browser always
     * opens. The early return keeps a late timeout from building views on a finishing activity.
     */
    private void unlockBrowser() {
        if (isDestroyed() || isFinishing()) return;
        if (browser == null && !prefs.getBoolean("secureAssetsV2", false) && !migrationTried) {
            migrationTried = true;
            migrateLegacyScore();
            return;
        }
        // From here on, route acts on qualeno: commands and pop-ups, videos, name results and
        // keyboard shortcuts are accepted.
        allowed = true;
        if (browser == null) buildBrowser();
        if (startupMotion != null) { startupMotion.cancel(); startupMotion = null; }
        if (startupOverlay != null) { root.removeView(startupOverlay); startupOverlay = null; }
        // Covers the case where onResume ran while the migration was still going and no tab
        // existed, so the first tab would otherwise stay paused.
        if (active != null && !active.dead) {
            active.web.resumeTimers();
            active.web.onResume();
        }
    }
    // Reads the best score the game kept under file:// storage and moves it into preferences.
    private void migrateLegacyScore() {
        // The view gets file access for the bundled page but network loads and cross-origin file
        // access are blocked. Whichever comes first, the page-finished callback or the eight
        // second timeout, runs done, and the identity check inside it makes the second arrival do
        // nothing.
        WebView old = new WebView(this);
        legacyMigration = old;
        WebSettings s = old.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setBlockNetworkLoads(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        // Attached at index 0 with a 1 by 1 size so it sits under the startup overlay and is never
        // visible.
        root.addView(old, 0, new FrameLayout.LayoutParams(1, 1));
        // A one-element array lets the same runnable be shared by the WebViewClient callback and
        // the handler timeout, since a lambda cannot refer to itself.
        Runnable[] done = new Runnable[1];
        done[0] = () -> {
            // Returns when the other path already finished, so the view is destroyed and
            // unlockBrowser called only once.
            if (legacyMigration != old) return;
            legacyMigration = null;
            root.removeView(old);
            old.destroy();
            unlockBrowser();
        };
        old.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Keeps the hidden view on bundled asset pages; any other navigation is swallowed
                // rather than loaded.
                return !request.getUrl().toString().startsWith("file:///android_asset/");
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Other finished URLs, such as a blocked redirect, are ignored and leave the
                // timeout to end the migration.
                if (!url.equals("file:///android_asset/pages/snake-run.html")) return;
                // The script floors the stored value and clamps it to the range 0 to 10,000,000,
                // with a missing or non-numeric value giving 0, so the result is always a plain
                // integer string; a stored 123.9 yields 123.
                view.evaluateJavascript("Math.floor(Math.max(0,Math.min(10000000,Number(localStorage.getItem('qualeno-snake-run-best-v1'))||0)))", value -> {
                    if (legacyMigration != old) return;
                    try {
                        int best = Integer.parseInt(value);
                        // secureAssetsV2 is written only after a successful parse, so a timeout or
                        // parse failure leaves the flag unset and the migration runs again on the
                        // next launch.
                        prefs.edit().putInt("legacyBest", best).putBoolean("secureAssetsV2", true).apply();
                    } catch (Exception ignored) { }
                    done[0].run();
                });
            }
        });
        // Without this timeout a page that never finishes would keep the browser locked behind the
        // overlay.
        handler.postDelayed(done[0], 8000);
        old.loadUrl("file:///android_asset/pages/snake-run.html");
    }
    /**
     * Returns "chromebook" when the ARC system feature is present and "android" otherwise; the
     * value goes into the home page data and the setup link.
     */
    private String platform() { return getPackageManager().hasSystemFeature("org.chromium.arc") ? "chromebook" : "android"; }
    /**
     * Stored theme key, defaulting to "crimson"; light() treats only "celestial" as a light theme,
     * and every color helper below branches on that.
     */
    private String theme() { return prefs.getString("theme", "crimson"); }
    private boolean light() { return theme().equals("celestial"); }
    private int baseColor() { return light() ? 0xfff6f3f7 : 0xff0e0c13; }
    private int chromeColor() { return light() ? 0xfffffcff : 0xff17131d; }
    private int panelColor() { return light() ? 0xffeee8f0 : 0xff27202e; }
    private int inkColor() { return light() ? 0xff28202e : 0xfff6eef8; }
    private int mutedColor() { return light() ? 0xff655a70 : 0xffbcaec8; }
    /**
     * Accent per theme key; "crimson" and any unknown key fall to the default color.
     */
    private int accent() {
        switch (theme()) {
            case "midnight": return 0xff8cb9ff;
            case "violet": return 0xffc6a0ff;
            case "mint": return 0xff83e1c3;
            case "celestial": return 0xffa72654;
            default: return 0xffff8aac;
        }
    }
    /**
     * Wraps the activity in the Material alert theme that matches light or dark, so every dialog
     * follows the chosen color theme.
     */
    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(new ContextThemeWrapper(
                this, light() ? android.R.style.Theme_Material_Light_Dialog_Alert
                : android.R.style.Theme_Material_Dialog_Alert));
    }

    /**
     * On API 30 and above the content draws edge to edge and root pads itself: bars and cutouts on
     * the sides and top, and the larger of the bar and keyboard at the bottom, so a 48 px bar with
     * an 800 px keyboard gives 800 px. Returning CONSUMED stops children from padding again. Older
     * versions rely on fitsSystemWindows together with adjustResize.
     */
    private void configureWindowInsets() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right,
                        Math.max(bars.bottom, ime.bottom));
                return WindowInsets.CONSUMED;
            });
        } else root.setFitsSystemWindows(true);
    }

    /**
     * Full-screen overlay with logo, name and an indeterminate bar, added on top of root;
     * unlockBrowser cancels the animation and removes it.
     */
    private void showStartup() {
        startupOverlay = new FrameLayout(this);
        startupOverlay.setBackgroundColor(baseColor());
        LinearLayout column = column(28);
        column.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.qualeno_logo);
        column.addView(logo, new LinearLayout.LayoutParams(dp(76), dp(76)));
        TextView name = label("QUALENO", 24, inkColor());
        name.setTypeface(null, Typeface.BOLD);
        name.setLetterSpacing(0.14f);
        name.setPadding(0, dp(20), 0, dp(8));
        column.addView(name);
        column.addView(label("Opening your orbit…", 14, mutedColor()));
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setIndeterminateTintList(ColorStateList.valueOf(accent()));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(180), dp(3));
        layout.topMargin = dp(24);
        column.addView(bar, layout);
        startupOverlay.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(startupOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The slide only runs when system animations are enabled; the logo then moves between -12
        // dp and 12 dp every 900 ms, reversing forever until canceled.
        if (ValueAnimator.areAnimatorsEnabled()) {
            startupMotion = ObjectAnimator.ofFloat(logo, View.TRANSLATION_X,
                    -dp(12), dp(12));
            startupMotion.setDuration(900);
            startupMotion.setRepeatMode(ValueAnimator.REVERSE);
            startupMotion.setRepeatCount(ValueAnimator.INFINITE);
            startupMotion.start();
        }
    }

    /**
     * Recolors a whole view tree for the current theme: image buttons take the ink tint, text
     * views and buttons take ink text, and edit texts also get muted hints and a rounded panel
     * background. WebView children are not visited because they belong to the page.
     */
    private void tintControls(View view) {
        if (view instanceof ImageButton) {
            // The logo button keeps its own colors.
            if (!"brand-home".equals(view.getTag()))
                ((ImageButton)view).setImageTintList(
                        ColorStateList.valueOf(inkColor()));
        } else if (view instanceof TextView) {
            ((TextView)view).setTextColor(inkColor());
            if (view instanceof EditText) {
                ((EditText)view).setHintTextColor(mutedColor());
                view.setBackground(round(panelColor(), 14));
            }
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup)view;
            for (int i=0;i<group.getChildCount();i++) tintControls(group.getChildAt(i));
        }
    }
    /**
     * Reapplies the theme after it changes and needs buildBrowser to have run, since it
     * dereferences browser, nav, findBar, tabCount and progress. The light bar flags are passed as
     * the mask too, so switching back to a dark theme clears them.
     */
    private void applyAppearance() {
        root.setBackgroundColor(baseColor());
        browser.setBackgroundColor(chromeColor());
        nav.setBackgroundColor(chromeColor());
        tintControls(top); tintControls(nav); tintControls(findBar);
        findBar.setBackgroundColor(panelColor());

        for (Tab tab : tabs) {
            tab.web.setBackgroundColor(baseColor());
            tab.chip.setBackground(round(tab == active
                    ? panelColor() : chromeColor(), 12));
            tab.title.setTextColor(inkColor());
            tab.error.setBackgroundColor(baseColor());
            tintControls(tab.error);
        }
        tabCount.setBackground(round(panelColor(), 12));
        progress.setProgressTintList(ColorStateList.valueOf(accent()));
        getWindow().setStatusBarColor(chromeColor());
        getWindow().setNavigationBarColor(baseColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller =
                    getWindow().getInsetsController();
            if (controller != null)
                controller.setSystemBarsAppearance(light()
                        ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                        : 0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else if (!immersive) {
            getWindow().getDecorView().setSystemUiVisibility(light()
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        }
        updateChrome();
    }
    /**
     * Stacks the toolbar row (logo, brand, scrolling tab strip, spacer, new tab, menu), the
     * navigation row, the progress line, the find bar and the page frame vertically. The browser
     * goes in at index 0 so the overlay stays on top until removed. The first tab is made only
     * after content and tabBar exist, because the Tab constructor attaches its holder and chip to
     * them.
     */
    private void buildBrowser() {
        browser = new LinearLayout(this); browser.setOrientation(LinearLayout.VERTICAL);
        browser.setBackgroundColor(chromeColor());
        browser.setFocusableInTouchMode(true);
        top = new LinearLayout(this); top.setTag("browser-toolbar");
        top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(10), dp(4), dp(6), 0);
        // The brand-home tag keeps tintControls from tinting this button, and clearing the tint
        // below lets the logo show its own colors.
        ImageButton mark = icon(R.drawable.qualeno_logo, "Home", "brand-home", () -> {
            if (active != null) load(active, HOME);
        });
        mark.setImageTintList(null);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setPadding(dp(6), dp(6), dp(6), dp(6));
        top.addView(mark);
        brand = label("qualeno", 19, inkColor()); brand.setTypeface(null, Typeface.BOLD);
        brand.setPadding(dp(4), 0, dp(16), 0); top.addView(brand);
        tabScroller = new HorizontalScrollView(this);
        tabScroller.setTag("tab-strip");
        tabScroller.setHorizontalScrollBarEnabled(false);
        tabBar = new LinearLayout(this); tabBar.setGravity(Gravity.CENTER_VERTICAL);
        tabScroller.addView(tabBar);
        // The tab strip takes the spare width; compactSpacer has the same weight and replaces it
        // in compact mode so the trailing buttons stay right-aligned.
        top.addView(tabScroller, new LinearLayout.LayoutParams(0, dp(48), 1));
        compactSpacer = new View(this);
        compactSpacer.setVisibility(View.GONE);
        top.addView(compactSpacer,
                new LinearLayout.LayoutParams(0, 1, 1));
        top.addView(icon(R.drawable.ic_plus, "New tab", "new-tab", this::newTab));
        top.addView(icon(R.drawable.ic_menu, "Browser menu", "browser-menu", this::menu));
        browser.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        nav = new LinearLayout(this); nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(dp(6), dp(4), dp(6), dp(8));
        backButton = icon(R.drawable.ic_back, "Back", "back", () -> {
            if (active != null && !active.dead && active.web.canGoBack()) active.web.goBack();
        }); nav.addView(backButton);
        forwardButton = icon(R.drawable.ic_forward, "Forward", "forward", () -> {
            if (active != null && !active.dead && active.web.canGoForward()) active.web.goForward();
        }); nav.addView(forwardButton);
        reloadButton = icon(R.drawable.ic_reload, "Reload page", "reload", () -> {
            if (active != null) reloadTab(active);
        }); nav.addView(reloadButton);
        homeButton = icon(R.drawable.ic_home, "Open start page", "home",
                () -> { if (active != null) load(active, HOME); });
        nav.addView(homeButton);
        address = field("Search or enter address"); address.setTextSize(16);
        address.setContentDescription("Search or enter address");
        address.setTag("address");
        address.setSelectAllOnFocus(true); address.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        address.setSingleLine(true); address.setImeOptions(EditorInfo.IME_ACTION_GO);
        // A hardware Enter arrives with a KeyEvent and is consumed on both down and up so the
        // field never reacts to it, but it navigates only on an uncanceled up, so one press
        // navigates once. Soft keyboard actions arrive with a null event and navigate on Go,
        // Search, Done or an unspecified action.
        address.setOnEditorActionListener((view, actionId, event) -> {
            if (event != null) {
                if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                        && event.getKeyCode() != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                    navigate(address.getText().toString());
                return true;
            }
            if (actionId != EditorInfo.IME_ACTION_GO
                    && actionId != EditorInfo.IME_ACTION_UNSPECIFIED
                    && actionId != EditorInfo.IME_ACTION_SEARCH
                    && actionId != EditorInfo.IME_ACTION_DONE) return false;
            navigate(address.getText().toString());
            return true;
        });
        nav.addView(address, new LinearLayout.LayoutParams(0, dp(48), 1));
        goButton = button("Go"); goButton.setTag("go-address");
        goButton.setContentDescription("Go to address");
        goButton.setTextSize(12);
        goButton.setMinWidth(0); goButton.setMinimumWidth(0);
        goButton.setPadding(dp(8), 0, dp(8), 0);
        goButton.setOnClickListener(v -> navigate(address.getText().toString()));
        nav.addView(goButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        starButton = icon(R.drawable.ic_star, "Bookmark this page", "bookmark", this::toggleBookmark);
        nav.addView(starButton);
        tabCount = label("1", 14, inkColor());
        tabCount.setFocusable(true); tabCount.setClickable(true);
        tabCount.setGravity(Gravity.CENTER); tabCount.setTypeface(null, Typeface.BOLD);
        tabCount.setTag("tab-count");
        tabCount.setContentDescription("Tab switcher");
        // This background is a placeholder; applyAppearance replaces it with the theme's panel
        // color.
        tabCount.setBackground(round(0xff31223f, 9)); tabCount.setOnClickListener(v -> tabManager());
        LinearLayout.LayoutParams tabLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
        tabLayout.setMargins(dp(3), 0, dp(5), 0); nav.addView(tabCount, tabLayout);
        fullButton = icon(R.drawable.ic_full, "Toggle fullscreen", "fullscreen", () -> setFullscreenMode(!immersive));
        nav.addView(fullButton);
        browser.addView(nav);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setProgressTintList(ColorStateList.valueOf(accent()));
        progress.setVisibility(View.INVISIBLE);
        browser.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));
        // Must follow the progress bar and precede content so the find bar sits between them in
        // the column.
        buildFindBar();
        content = new FrameLayout(this); content.setTag("page-container"); browser.addView(content,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(browser, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Lives in root above the browser, visible only while immersive; its click also closes a
        // running video before leaving fullscreen.
        exitFullscreen = button("Exit fullscreen · Esc / F11");
        exitFullscreen.setBackground(round(0xee24172f, 12));
        exitFullscreen.setTextSize(12);
        exitFullscreen.setOnClickListener(v -> { closeVideo(); setFullscreenMode(false); });
        exitFullscreen.setVisibility(View.GONE);
        FrameLayout.LayoutParams exitLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(42),
                Gravity.END | Gravity.TOP);
        exitLayout.setMargins(dp(8), dp(8), dp(12), 0);
        root.addView(exitFullscreen, exitLayout);
        // launchAddress is cleared once used, so a later onNewIntent opens a new tab instead.
        if (launchAddress == null) newTab();
        else { createTab(launchAddress); launchAddress = null; }
        // responsive runs first so the controls it moves between rows are in place when
        // applyAppearance tints them.
        responsive(); applyAppearance();
        browser.requestFocus();
        if (store == null) toast("Saved lists are unavailable. Existing data has been kept.");
    }
    /**
     * Moves a control into another row at a fixed 48 dp size; the early return makes repeated
     * responsive calls harmless, and the caller computes the index before the view is removed from
     * its old parent.
     */
    private void moveControl(View view, LinearLayout parent, int index) {
        if (view.getParent() == parent) return;
        ((ViewGroup) view.getParent()).removeView(view);
        parent.addView(view, index, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    /**
     * Returns until buildBrowser has made the controls. In compact mode the tab strip, forward,
     * home and fullscreen are hidden, the brand is hidden below 380 dp or above a 1.15 font scale,
     * and the star and tab count move to the top row. With six top children, childCount - 2 puts
     * the star at index 4, then the count at 5, giving spacer, star, count, new tab, menu; wide
     * mode returns the star after Go and the count before fullscreen.
     */
    private void responsive() {
        if (forwardButton == null) return;
        int width = getResources().getConfiguration().screenWidthDp;
        boolean compact = BrowserLayout.compact(width);
        tabScroller.setVisibility(compact ? View.GONE : View.VISIBLE);
        compactSpacer.setVisibility(compact ? View.VISIBLE : View.GONE);
        brand.setVisibility(compact && (width < 380
                || getResources().getConfiguration().fontScale > 1.15f)
                ? View.GONE : View.VISIBLE);
        forwardButton.setVisibility(compact ? View.GONE : View.VISIBLE);
        homeButton.setVisibility(compact ? View.GONE : View.VISIBLE);
        fullButton.setVisibility(compact ? View.GONE : View.VISIBLE);

        if (compact) {
            moveControl(starButton, top, top.getChildCount() - 2);
            moveControl(tabCount, top, top.getChildCount() - 2);
        } else {
            moveControl(starButton, nav, nav.indexOfChild(goButton) + 1);
            moveControl(tabCount, nav, nav.indexOfChild(fullButton));
        }
    }
    /**
     * UrlTools.navigate turns typed text into a URL for the chosen engine and reports bad input
     * through IllegalArgumentException, shown as a toast. Focus leaves the address field before
     * updateChrome runs, because updateChrome leaves the text alone while the field is focused.
     */
    private void navigate(String value) {
        try { if (active != null) { load(active, UrlTools.navigate(value, engine())); address.clearFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(address.getWindowToken(), 0);
            active.web.requestFocus();
            updateChrome(); } }
        catch (IllegalArgumentException error) { toast(error.getMessage()); }
    }
    private String engine() { return prefs.getString("engine", "DuckDuckGo"); }
    /**
     * Matches HOME exactly or followed by a query or fragment, so home.html?x and home.html#y
     * count while home.html2 does not.
     */
    private boolean isHome(String value) {
        return value != null && value.startsWith(HOME) && (value.length() == HOME.length() || value.charAt(HOME.length()) == '?' || value.charAt(HOME.length()) == '#');
    }
    private boolean internal(String value) { return value != null && value.startsWith(ORIGIN + "/assets/"); }

    /**
     * The one entry point for navigating a tab. A crashed tab is replaced instead of loaded.
     * Otherwise navigationId is bumped, which makes any name lookup in flight for this tab stale,
     * and the retry and error state is cleared. QualenoNames.parse then decides: an exception goes
     * to nameFailed, an alias to resolveName, and null to a plain WebView load.
     */
    private void load(Tab tab, String value) {
        if (tab.dead) {
            replaceCrashed(tab, value);
            return;
        }
        final int token = ++tab.navigationId;
        tab.resolvingName = "";
        tab.retryUrl = null;
        tab.error.setVisibility(View.GONE);
        QualenoNames.Alias alias;
        try { alias = QualenoNames.parse(value); }
        catch (IllegalArgumentException error) {
            nameFailed(tab, value, error.getMessage()); return;
        }
        if (alias != null) { resolveName(tab, value, alias, token); return; }
        // Reapplied before each plain load so zoom, cookie and user agent changes made since the
        // last load take effect.
        applyWebSettings(tab);
        tab.web.loadUrl(value);
    }

    /**
     * Bumps navigationId to drop any pending lookup and stores the source as retryUrl, so Try
     * again and reload re-run it; name() then reads "Name unavailable" and updateChrome shows
     * retryUrl in the address field.
     */
    private void nameFailed(Tab tab, String source, String message) {
        tab.navigationId++; tab.resolvingName = ""; tab.retryUrl = source;
        tab.loading = false;
        tab.error.setVisibility(View.VISIBLE);
        updateTab(tab); toast(message);
    }

    /**
     * The tab shows "Resolving" and the bar stays at 12 until the lookup ends. The token is the
     * navigationId that load just set, and every later navigation bumps that id, so a superseded
     * result is dropped both before the request and when posting back to the UI thread.
     */
    private void resolveName(Tab tab, String retry, QualenoNames.Alias alias, int token) {
        tab.resolvingName = alias.name + ".qualeno";
        tab.retryUrl = retry;
        tab.loading = true;
        updateTab(tab);
        progress.setProgress(12); progress.setVisibility(View.VISIBLE);
        namesExecutor.execute(() -> {
            // Skips the request entirely if the tab navigated elsewhere while this task waited in
            // the queue.
            if (tab.navigationId != token) return;
            String target = null;
            // This message stays unless the registry returns its own error text.
            String message = "The Qualeno registry could not be reached. Try again shortly.";
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://registry.example/api/resolve?name=" + alias.name).openConnection();
                connection.setConnectTimeout(7000); connection.setReadTimeout(7000);
                // Redirects are not followed, so a redirect status goes down the non-200 path
                // instead of leading to another host.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                int status = connection.getResponseCode();
                // A success body comes from the input stream and an error body from the error
                // stream; either one must parse as JSON.
                InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
                if (input == null) throw new IOException("No registry response");
                JSONObject body;
                // Reads 512-byte chunks and aborts once the buffer exceeds 8192 bytes: sixteen
                // full chunks make exactly 8192 and pass, so a 9000-byte reply fails on the
                // seventeenth read at 8704 bytes.
                try (InputStream values = input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[512]; int read;
                    while ((read = values.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                        if (bytes.size() > 8192) throw new IOException("Registry response too large");
                    }
                    body = new JSONObject(bytes.toString("UTF-8"));
                }
                // For a non-200 reply the registry's error text is shown if present, but any text
                // over 200 characters is swapped for a generic sentence. A 200 reply is accepted
                // only with version 1, a name echoing the alias plus .qualeno and enabled true; any
                // exception on the way leaves target null.
                if (status != 200) {
                    message = body.optString("error", message);
                    if (message.length() > 200) message = "This Qualeno name is unavailable.";
                } else if (body.optInt("version") == 1
                        && body.optString("name").equals(alias.name + ".qualeno")
                        && body.optBoolean("enabled")) target = QualenoNames.destination(alias, body.getString("target"));
            } catch (Exception ignored) { }
            finally { if (connection != null) connection.disconnect(); }
            // Final copies for the UI-thread lambda, since target and message were reassigned
            // above.
            final String resolved = target;
            final String error = message;
            runOnUiThread(() -> {
                // Dropped if the activity is gone, still locked, the tab was closed or crashed, or
                // a newer navigation happened. A null result shows the failure state; otherwise
                // load runs again with the resolved target.
                if (isDestroyed() || !allowed || !tabs.contains(tab) || tab.dead || tab.navigationId != token) return;
                if (resolved == null) nameFailed(tab, retry, error);
                else load(tab, resolved);
            });
        });
    }
    /**
     * Three cases: a crashed tab is rebuilt from its retry or last document address, a failed name
     * lookup is re-run through load, and a normal page is reloaded by the WebView.
     */
    private void reloadTab(Tab tab) {
        if (tab.dead) {
            replaceCrashed(tab, tab.retryUrl == null ? tab.documentUrl : tab.retryUrl);
        } else if (tab.retryUrl != null) load(tab, tab.retryUrl);
        else {
            tab.error.setVisibility(View.GONE);
            tab.web.reload();
        }
    }
    /**
     * A crashed WebView is already destroyed, so the tab is closed and a fresh one opened; any
     * target that is neither internal nor web becomes HOME. When it was the only tab, closeTab has
     * already opened a home tab and made it active, so that tab is loaded instead of making a
     * second one.
     */
    private void replaceCrashed(Tab tab, String target) {
        if (!internal(target) && !UrlTools.isWeb(target)) target = HOME;
        int was = tabs.size();
        closeTab(tab);
        if (was == 1) load(active, target);
        else createTab(target);
    }

    private void applyWebSettings(Tab tab) {
        if (tab.dead) return;
        WebSettings settings = tab.web.getSettings();
        settings.setTextZoom(prefs.getInt("textZoom", 100));
        settings.setLoadsImagesAutomatically(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(tab.web,
                prefs.getBoolean("thirdPartyCookies", false));
        String agent = WebSettings.getDefaultUserAgent(this);
        if (tab.desktop) {
            Matcher matcher = Pattern.compile("Chrome/([0-9.]+)").matcher(agent);
            agent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/"
                    + (matcher.find() ? matcher.group(1) : "0.0.0.0") + " Safari/537.36";
        }
        settings.setUserAgentString(agent);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
    }

    /**
     * Backs shouldOverrideUrlLoading, where true means the WebView does not load the request.
     * qualeno: links are always swallowed and acted on only for main-frame requests from the home
     * page after unlock. http and https alias links are taken over by load so they pass through
     * resolution, and the asset origin root and new-tab.html path go to HOME. Other http and https
     * requests return false and load normally; every other scheme is blocked, with mailto opening
     * an email app only on a main-frame user gesture.
     */
    private boolean route(Tab tab, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("qualeno")) {
            if (request.isForMainFrame() && isHome(tab.documentUrl) && allowed) {
                switch (uri.getHost() == null ? "" : uri.getHost()) {
                    case "newtab": newTab(); break;
                    case "account": load(tab, "https://registry.example/account"); break;
                    case "setup": load(tab, "https://registry.example/setup?edition=" + platform()); break;
                    // Hides the setup card and re-renders every open home page so the change shows
                    // at once.
                    case "dismiss-setup": prefs.edit().putBoolean("setupComplete", true).apply(); renderHomes(); break;
                    case "wallpaper": wallpaper(); break;
                    case "snake": load(tab, GAME); break;
                    case "domains": load(tab, "https://registry.example/"); break;
                    case "bookmarks": showSaved("bookmarks"); break;
                    case "history": showSaved("history"); break;
                    case "shortcuts": showSaved("shortcuts"); break;
                    case "settings": settings(); break;
                    // The query goes through the same conversion as the address bar; a missing or
                    // blank q does nothing.
                    case "search": String query = uri.getQueryParameter("q");
                        if (query != null && !query.trim().isEmpty()) {
                            try { load(tab, UrlTools.navigate(query.trim(), engine())); }
                            catch (IllegalArgumentException error) { toast(error.getMessage()); }
                        } break;
                }
            }
            return true;
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            try {
                if (request.isForMainFrame() && QualenoNames.parse(uri.toString()) != null) {
                    load(tab, uri.toString());
                    return true;
                }
            } catch (IllegalArgumentException error) {
                nameFailed(tab, uri.toString(), error.getMessage());
                return true;
            }
            if ("appassets.androidplatform.net".equals(uri.getHost()) && ("/".equals(uri.getPath()) || "/assets/pages/new-tab.html".equals(uri.getPath()))) {
                load(tab, HOME); return true;
            }
            return false;
        }
        if (scheme.equals("mailto") && request.hasGesture() && request.isForMainFrame()) {
            try { startActivity(new Intent(Intent.ACTION_SENDTO, uri)); }
            catch (Exception error) { toast("No email app is available."); }
        }
        return true;
    }

    /**
     * At sixteen tabs it refuses with a toast and returns null, which onCreateWindow checks. The
     * tab is added and selected before it loads so its chip and page appear at once; a null
     * address leaves the WebView empty for a pop-up to fill.
     */
    private Tab createTab(String address) {
        if (tabs.size() >= MAX_TABS) { toast("16 tabs open. Close a tab to keep Qualeno responsive."); return null; }
        Tab tab = new Tab(); tabs.add(tab); select(tab);
        if (address != null) load(tab, address); return tab;
    }
    private void newTab() { createTab(HOME); }
    /**
     * Pauses the previous active WebView only when it differs and is alive, shows only the
     * selected holder, retags the WebViews active-web or web-content, restyles the chips and
     * resumes the selected tab. A home page is re-rendered so it picks up changes made while it
     * was hidden.
     */
    private void select(Tab selected) {
        if (active != null && active != selected && !active.dead) active.web.onPause();
        active = selected;
        for (Tab tab : tabs) {
            tab.holder.setVisibility(tab == selected ? View.VISIBLE : View.GONE);
            tab.web.setTag(tab == selected ? "active-web" : "web-content");
            tab.chip.setBackground(round(tab == selected
                    ? panelColor() : chromeColor(), 12));
            tab.title.setTextColor(inkColor());
        }
        if (!selected.dead) selected.web.onResume();
        if (!selected.dead && isHome(selected.web.getUrl())) renderHome(selected);
        updateChrome();
    }
    /**
     * navigationId is bumped first so any pending lookup for this tab is dropped. A usable address
     * is pushed to closedTabs, keeping the ten newest. The next active tab keeps the same index
     * when possible: closing index 0 of three selects the old second tab, while closing index 2 of
     * three selects the new last tab at index 1. Closing the last tab opens a home tab, and home
     * pages are re-rendered because they show the tab count.
     */
    private void closeTab(Tab tab) {
        tab.navigationId++;
        int index = tabs.indexOf(tab); if (index < 0) return;
        String current = tab.dead ? tab.documentUrl : tab.web.getUrl();
        if (current != null && (internal(current) || UrlTools.isWeb(current))) {
            closedTabs.add(0, current); while (closedTabs.size() > 10) closedTabs.remove(10);
        }
        tabs.remove(tab); tabBar.removeView(tab.chip); content.removeView(tab.holder);
        if (!tab.dead) tab.web.destroy();
        if (tabs.isEmpty()) newTab();
        else if (active == tab) select(tabs.get(Math.min(index, tabs.size()-1)));
        updateChrome();
        renderHomes();
    }
    private void reopen() { if (closedTabs.isEmpty()) toast("No closed tabs to reopen."); else if (createTab(closedTabs.get(0)) != null) closedTabs.remove(0); }
    /**
     * The pinned marker is part of the visible title only; the spoken description uses the bare
     * name.
     */
    private void updateTab(Tab tab) {
        tab.title.setText((tab.pinned ? "◆ " : "") + tab.name());
        tab.title.setContentDescription("Switch to " + tab.name());
        if (active == tab) updateChrome();
    }
    /**
     * Mirrors the active tab in the toolbar. retryUrl wins over the WebView URL so a failed alias
     * stays visible for editing, the text is left alone while the field has focus, and internal
     * pages or about:blank show as empty. The crashed-tab branch disables both arrows and hides
     * the bar. During a name lookup the bar is pinned at 12; while a page loads it is left to
     * onProgressChanged.
     */
    private void updateChrome() {
        if (active == null || address == null) return;
        String current = active.dead ? active.documentUrl
                : (active.retryUrl != null ? active.retryUrl : active.web.getUrl());
        if (active.dead) {
            if (!address.hasFocus()) address.setText(current);
            backButton.setEnabled(false); forwardButton.setEnabled(false);
            progress.setVisibility(View.INVISIBLE);
            tabCount.setText(String.valueOf(tabs.size())); return;
        }
        if (!address.hasFocus())
            address.setText(current == null || internal(current) || current.equals("about:blank") ? "" : current);
        tabCount.setText(String.valueOf(tabs.size()));
        backButton.setEnabled(active.web.canGoBack()); forwardButton.setEnabled(active.web.canGoForward());
        backButton.setAlpha(active.web.canGoBack() ? 1f : .35f);
        forwardButton.setAlpha(active.web.canGoForward() ? 1f : .35f);
        boolean marked = store != null && current != null && store.bookmarked(current);
        starButton.setImageTintList(ColorStateList.valueOf(marked ? accent() : mutedColor()));
        starButton.setContentDescription(marked ? "Remove bookmark" : "Bookmark this page");
        progress.setProgressTintList(ColorStateList.valueOf(accent()));
        if (!active.resolvingName.isEmpty()) {
            progress.setProgress(12); progress.setVisibility(View.VISIBLE);
        } else if (!active.loading) progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Lists tabs with ● for the active one and ◆ for pinned ones; tapping selects, and Tab tools
     * acts on the active tab. The long-press listener is attached in the show listener because the
     * dialog's list view is reached only after the dialog is created and shown.
     */
    private void tabManager() {
        final String[] items = new String[tabs.size()];
        for (int i=0;i<tabs.size();i++)
            items[i] =
                    (tabs.get(i)==active?"● ":"")
                    + (tabs.get(i).pinned?"◆ ":"")
                    + tabs.get(i).name();
        AlertDialog dialog = dialog().setTitle("Your tabs · " + tabs.size() + " / " + MAX_TABS)
                .setItems(items, (source, which) -> select(tabs.get(which)))
                .setPositiveButton("New tab", (source, which) -> newTab())
                .setNeutralButton("Tab tools", (source, which) -> { if (active != null) tabActions(active); }).create();
        dialog.setOnShowListener(source -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setContentDescription("Tab tools");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            dialog.getListView().setOnItemLongClickListener((view, item, position, id)
                    -> { Tab selected = tabs.get(position); dialog.dismiss(); tabActions(selected); return true; });
        });
        dialog.show();
    }
    /**
     * The option positions decide the action below, so reordering the array requires renumbering
     * the which checks.
     */
    private void tabActions(Tab tab) {
        String[] options = {"Rename tab", (tab.pinned ? "Unpin tab" : "Pin tab"), "Duplicate tab",
                "Move left", "Move right", "Close other tabs", "Close tab"};
        dialog().setTitle(tab.name()).setItems(options, (source, which) -> {
            if (which == 0) {
                final EditText title = field("Custom tab name"); title.setText(tab.customName);
                dialog().setTitle("Name this tab").setView(title)
                        .setPositiveButton("Save", (view, item) -> {
                            // The name is trimmed and cut to 40 characters; an empty name makes
                            // name() fall back to the page title.
                            tab.customName = title.getText().toString().trim();
                            if (tab.customName.length() > 40) tab.customName = tab.customName.substring(0, 40);
                            updateTab(tab);
                        }).setNeutralButton("Use page title", (view, item) -> { tab.customName=""; updateTab(tab); })
                        .setNegativeButton("Cancel", null).show();
            }
            // ArrayList sorting is stable, so pinned tabs move to the front while each group keeps
            // its order; the chips are then rebuilt in the new order.
            if (which == 1) { tab.pinned=!tab.pinned; tabs.sort((one, two) -> Boolean.compare(two.pinned,one.pinned)); reorderTabs(); updateTab(tab); }
            // A crashed tab duplicates from its last document address, and a tab with no URL
            // duplicates as the home page.
            if (which == 2) { String current = tab.dead ? tab.documentUrl : tab.web.getUrl(); createTab(current == null ? HOME : current); }
            // Moves only within the same pinned group and never past either end, so an unpinned
            // tab at index 2 cannot move left when index 1 is pinned.
            if (which == 3 || which == 4) { int at=tabs.indexOf(tab), to=at+(which==3?-1:1); if(to>=0&&to<tabs.size()&&tabs.get(to).pinned==tab.pinned){Collections.swap(tabs,at,to); reorderTabs();} }
            // Iterates over a copy because closeTab removes from tabs; pinned tabs survive, and
            // the chosen tab is selected afterward.
            if (which == 5) { for(Tab item:new ArrayList<>(tabs)) if(item!=tab&&!item.pinned) closeTab(item); select(tab); }
            if (which == 6) closeTab(tab);
        }).show();
    }
    /**
     * Rebuilds the strip from scratch so chip order matches list order after a sort or swap.
     */
    private void reorderTabs() { tabBar.removeAllViews(); for(Tab item:tabs) tabBar.addView(item.chip); }
    /**
     * Runs only while the tab shows HOME. The window.QualenoHome guard makes the call do nothing if
     * the page script has not defined it yet, and onPageFinished calls again once it has. Lists
     * are empty arrays when store is missing, and errors while building the JSON or reading the
     * store are swallowed.
     */
    private void renderHome(Tab tab) {
        if (tab.dead) return;
        if (!isHome(tab.web.getUrl())) return;
        try { tab.web.evaluateJavascript("window.QualenoHome && window.QualenoHome.render(" + new JSONObject()
                .put("engine", engine()).put("theme", theme()).put("platform", platform()).put("layout", prefs.getString("homeLayout", "dashboard")).put("wallpaper", prefs.getString("wallpaper", "eclipse"))
                .put("bookmarks", store == null ? new JSONArray() : store.list("bookmarks"))
                .put("history", store == null ? new JSONArray() : store.list("history"))
                .put("shortcuts", store == null ? new JSONArray() : store.list("shortcuts"))
                .put("tabs", tabs.size()).put("showSetup", !prefs.getBoolean("setupComplete", false))
                .put("savedAvailable", store != null)
                .put("legacyBest", prefs.getInt("legacyBest", 0)).toString() + ")", null); }
        catch (Exception ignored) {}
    }
    private void renderHomes() { for (Tab tab : tabs) renderHome(tab); }

    /**
     * A crashed tab has no title, so its host is used as the bookmark title; a stored bookmark is
     * removed instead, and the star and home pages refresh either way.
     */
    private void toggleBookmark() {
        if (store == null) { toast("Saved lists are unavailable."); return; }
        String value = active == null ? null : (active.dead ? active.documentUrl
                : active.web.getUrl());
        if (!UrlTools.isWeb(value) || internal(value)) { toast("Open a website to add a bookmark."); return; }
        try {
            String message;
                if (store.bookmarked(value)) {
                    store.remove("bookmarks",value); message="Bookmark removed.";
                } else {
                    store.add("bookmarks",(active.dead?UrlTools.host(value)
                            :active.web.getTitle()),value,200);
                    message="Bookmarked. Find it on your home page.";
                }
            toast(message); updateChrome(); renderHomes();
        } catch (Exception error) { toast("Bookmark could not be saved."); }
    }

    /**
     * Builds a searchable list dialog for bookmarks, history or shortcuts. The list height clamps
     * screen height minus 240 dp to 80 to 290 dp, so a 480 dp window gives 240 dp and a 900 dp
     * window gives 290. Filtering is a case-insensitive substring match over title and address
     * joined by a space.
     */
    private void showSaved(String kind) {
        if (store == null) { toast("Saved lists are unavailable. Existing data has been kept."); return; }
        String title = kind.equals("bookmarks") ? "Bookmarks" : kind.equals("history") ? "History" : "Quick links";
        LinearLayout wrap = column(16); EditText search = field("Search " + title.toLowerCase(Locale.ROOT));
        wrap.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        ListView list = new ListView(this); list.setDividerHeight(1);
        wrap.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(Math.max(80, Math.min(290, getResources().getConfiguration().screenHeightDp-240)))));
        TextView empty = label("Nothing here yet. Your saved pages will appear here.", 14, 0xffbba6c8);
        wrap.addView(empty); list.setEmptyView(empty);
        ArrayList<JSONObject> rows = new ArrayList<>();
        ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, rows) {
            @Override public View getView(int position, View reusable, ViewGroup parent) {
                View view = super.getView(position, reusable, parent); JSONObject item = getItem(position);
                TextView one = view.findViewById(android.R.id.text1), two = view.findViewById(android.R.id.text2);
                one.setText(item.optString("title")); one.setTextColor(inkColor()); one.setSingleLine(true);
                two.setText(item.optString("url")); two.setTextColor(mutedColor()); two.setSingleLine(true); return view;
            }
        };
        list.setAdapter(adapter);
        // One-element arrays let listeners defined before the dialog exists reach the dialog and
        // the refresh runnable later.
        final Runnable[] refresh = new Runnable[1]; final AlertDialog[] dialog = new AlertDialog[1];
        refresh[0] = () -> {
            rows.clear(); String filter = search.getText().toString().toLowerCase(Locale.ROOT);
            JSONArray source = store.list(kind);
            for (int i=0;i<source.length();i++) { JSONObject item = source.optJSONObject(i);
                if (item != null && (item.optString("title")+" "+item.optString("url")).toLowerCase(Locale.ROOT).contains(filter)) rows.add(item); }
            adapter.notifyDataSetChanged();
        };
        refresh[0].run(); search.addTextChangedListener(watcher(refresh[0]));
        AlertDialog.Builder builder = dialog().setTitle(title).setView(wrap).setNegativeButton("Done", null);
        if (kind.equals("shortcuts")) builder.setNeutralButton("Add quick link", (source, which) -> editShortcut(null));
        if (kind.equals("bookmarks")) builder.setNeutralButton("Bookmark current page", (source, which) -> toggleBookmark());
        if (kind.equals("history")) builder.setNeutralButton("Clear history", (source, which) -> clearHistory());
        dialog[0] = builder.create();
        // Tapping an entry closes the dialog and loads the address in the active tab.
        list.setOnItemClickListener((parent, view, which, id) -> { JSONObject item = rows.get(which); dialog[0].dismiss();
            if (active != null) load(active, item.optString("url")); });
        list.setOnItemLongClickListener((parent, view, which, id) -> {
            JSONObject item = rows.get(which);
            String[] options = kind.equals("shortcuts")
                    ? new String[]{"Open in new tab","Copy address","Edit quick link","Remove"}
                    : new String[]{"Open in new tab","Copy address","Remove"};
            dialog().setTitle(item.optString("title")).setItems(options,(menu,option)->{
                if(option==0) createTab(item.optString("url")); if(option==1) copy(item.optString("url"));
                if(kind.equals("shortcuts")&&option==2){ dialog[0].dismiss(); editShortcut(item); }
                // Remove is always the last option, so options.length - 1 works for both the
                // three- and four-item menus; the list, home pages and star then refresh.
                if(option==options.length-1) {
                    try{ store.remove(kind,item.optString("url")); refresh[0].run(); renderHomes(); updateChrome(); }
                    catch(Exception error){ toast("Could not remove this item."); }
                }
            }).show();
            return true;
        });
        dialog[0].show();
    }


    /**
     * A null current means adding, which is refused once eight quick links exist. The Save
     * listener is installed after show, replacing the default handler that would always dismiss,
     * so a failed check keeps the dialog open with an error on the field.
     */
    private void editShortcut(JSONObject current) {
        if (store == null) return;
        if (current == null && store.list("shortcuts").length() >= 8) {
            toast("Keep up to eight quick links. Remove one to add another."); return;
        }
        LinearLayout layout = column(18); EditText title = field("Name"), url = field("https://example.com");
        layout.addView(title); layout.addView(url);
        if (current != null) { title.setText(current.optString("title")); url.setText(current.optString("url")); }
        final AlertDialog dialog = dialog().setTitle(current == null ? "Add quick link" : "Edit quick link")
                .setView(layout).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(source -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = title.getText().toString().trim(), address = url.getText().toString().trim();
            if (!address.matches("(?i)^https?://.*")) address = "https://" + address;
            if (name.isEmpty() || name.length() > 40) { title.setError("Use a name from 1 to 40 characters."); return; }
            if (address.length() > 2048 || !UrlTools.isWeb(address)) { url.setError("Enter a valid HTTP or HTTPS address."); return; }
            try { store.editShortcut(current == null ? null : current.optString("url"), name, address); renderHomes(); dialog.dismiss(); }
            catch (Exception error) { toast("Quick link could not be saved."); }
        }));
        dialog.show();
    }

    /**
     * Only reached with a store present, since the settings entry and the history dialog are both
     * gated on it.
     */
    private void clearHistory() {
        dialog().setTitle("Clear history?").setMessage("Remove saved browsing history from Qualeno on this device? Your bookmarks stay.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (source, which) -> {
                    try { store.clearHistory(); renderHomes(); toast("History cleared."); }
                    catch (Exception error) { toast("History could not be cleared."); }
                }).show();
    }

    /**
     * Every text change reruns findAllAsync on the active tab, and match counts arrive through the
     * find listener set in the Tab constructor; the bar starts hidden.
     */
    private void buildFindBar() {
        findBar = new LinearLayout(this); findBar.setTag("find-bar"); findBar.setGravity(Gravity.CENTER_VERTICAL);
        findBar.setPadding(dp(12), dp(5), dp(10), dp(5)); findBar.setBackgroundColor(0xff271b34);
        findInput = field("Find in page"); findInput.setTag("find-input");
        findInput.addTextChangedListener(watcher(() -> { if (active != null && !active.dead) active.web.findAllAsync(findInput.getText().toString()); }));
        findBar.addView(findInput, new LinearLayout.LayoutParams(0, dp(42), 1));
        matchCount = label("", 12, 0xffd0badc); matchCount.setTag("find-count");
        matchCount.setPadding(dp(10), 0, dp(10), 0); findBar.addView(matchCount);
        Button previous = button("↑"), next = button("↓");
        previous.setOnClickListener(source -> { if(active!=null&&!active.dead) active.web.findNext(false); });
        next.setOnClickListener(source -> { if(active!=null&&!active.dead) active.web.findNext(true); });
        findBar.addView(previous); findBar.addView(next);
        findBar.addView(icon(R.drawable.ic_close, "Close find", null, this::hideFind));
        findBar.setVisibility(View.GONE); browser.addView(findBar);
    }
    private void find() {
        if(active==null||active.dead) return; findBar.setVisibility(View.VISIBLE); findInput.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(findInput, InputMethodManager.SHOW_IMPLICIT);
    }
    /**
     * clearMatches removes the highlights from the page; the typed search text is kept for next
     * time.
     */
    private void hideFind() {
        if (findBar == null) return;
        findBar.setVisibility(View.GONE);
        if (active != null && !active.dead) active.web.clearMatches();
    }

    /**
     * Builds the overflow menu anchored on the menu button, themed light or dark to match the
     * browser.
     */
    private void menu() {
        if (active == null) return;
        PopupMenu menu = new PopupMenu(new ContextThemeWrapper(this,
                light() ? android.R.style.Theme_Material_Light
                        : android.R.style.Theme_Material), top.findViewWithTag("browser-menu"));
        String[] labels = {"New tab", "Reopen closed tab", "Bookmarks", "History", "Find in page", "Downloads", "Copy page address", "Share page", "Desktop site", "Settings", "About Qualeno", "Qualeno Names", "Qualeno account", "Setup guide", "Chrome Web Store", "Forward", "Reload page", "Bookmark this page", "Fullscreen", "Close current tab"};
        // Item ids index into labels; ids lists them in display order.
        int[] ids = {0,1,18,4,2,3,8,15,14,5,9,17,16,6,7,19,13,11,12,10};
        // The third entry has id 18, so it shows labels[18], Fullscreen, and the switch's case 18
        // toggles fullscreen; cases must follow label positions, not display order.
        for (int i=0;i<labels.length;i++) menu.getMenu().add(0, ids[i], i, labels[ids[i]]);
        // The Desktop site checkmark reflects the active tab only.
        menu.getMenu().findItem(8).setCheckable(true).setChecked(active.desktop);
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 0: newTab(); return true; case 1: reopen(); return true; case 18: setFullscreenMode(!immersive); return true;
                case 2: showSaved("bookmarks"); return true; case 3: showSaved("history"); return true;
                case 4: find(); return true; case 16: reloadTab(active); return true;
                case 5: try { startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); } catch (Exception error){ toast("Android's download manager is unavailable."); } return true;
                // Copies only real web pages; internal pages and crashed tabs without a web
                // address get a toast.
                case 6: String current = active.dead ? active.documentUrl : active.web.getUrl(); if (UrlTools.isWeb(current) && !internal(current)) copy(current); else toast("Open a website first."); return true;
                // Flips desktop mode for the active tab, then reloads it so the new user agent is
                // sent.
                case 7: share(); return true; case 8: active.desktop = !active.desktop; applyWebSettings(active); reloadTab(active); return true;
                case 9: settings(); return true; case 10: about(); return true;
                case 11: load(active, "https://registry.example/"); return true;
                case 12: load(active, "https://registry.example/account"); return true;
                case 13: load(active, "https://registry.example/setup?edition=" + platform()); return true;
                case 14: chromeWebStore(); return true;
                case 15: if (!active.dead && active.web.canGoForward()) active.web.goForward(); return true;
                case 17: toggleBookmark(); return true;
                case 19: closeTab(active); return true;
            }
            return true;
        });
        menu.show();
    }

    /**
     * Confirms before browsing the store in the active tab, since extensions cannot be installed
     * here.
     */
    private void chromeWebStore() {
        dialog().setTitle("Chrome Web Store").setMessage("You can browse the store here. This Android edition cannot install or run Chrome extensions. To use them on your Chromebook, open the store in Chrome.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Browse", (source, which) -> { if (active != null) load(active, "https://chromewebstore.google.com/"); }).show();
    }

    /**
     * The on/off labels are built each time the dialog opens, so they show current values; actions
     * dispatch by position, so the items array and the which checks must stay in step.
     */
    private void settings() {
        String[] items = {"Color theme", "New-tab wallpaper", "Quick links", "Search engine", "Website text size", "Desktop site by default: " + (prefs.getBoolean("desktopDefault", false) ? "on" : "off"), "Save browsing history: " + (prefs.getBoolean("saveHistory", true) ? "on" : "off"), "Third-party cookies: " + (prefs.getBoolean("thirdPartyCookies", false) ? "allowed" : "blocked"), "Clicked pop-ups: " + (prefs.getBoolean("clickedPopups", false) ? "allowed" : "blocked"), "Clear history", "Clear cookies and website data", "Fullscreen", "About & privacy", "New-tab layout"};
        dialog().setTitle("Make Qualeno yours").setItems(items, (source, which) -> {
            // Maps labels to stored keys: the two-word labels become crimson or celestial, and the
            // rest are lowercased, so Violet becomes violet, matching the cases in accent().
            if(which==0) choices("Color theme", new String[]{"Crimson Eclipse", "Celestial White", "Violet", "Mint", "Midnight"}, value -> { prefs.edit().putString("theme", value.startsWith("Crimson") ? "crimson" : value.startsWith("Celestial") ? "celestial" : value.toLowerCase(Locale.ROOT)).apply(); renderHomes(); applyAppearance(); });
            if(which==1) wallpaper();
            if(which==2) showSaved("shortcuts");
            if(which==3) choices("Search engine", UrlTools.ENGINES, value -> { prefs.edit().putString("engine", value).apply(); renderHomes(); });
            // "125%" becomes 125, stored as textZoom and applied to every open tab at once.
            if(which==4) choices("Website text size", new String[]{"80%", "100%", "110%", "125%", "150%"}, value -> { prefs.edit().putInt("textZoom", Integer.parseInt(value.replace("%", ""))).apply(); for (Tab tab : tabs) applyWebSettings(tab); });
            if(which==5) toggle("desktopDefault", false, "New tabs use this setting. Change the current tab in the browser menu.");
            if(which==6) toggle("saveHistory", true, "Controls new history entries. Existing history stays until you clear it.");
            // The new cookie policy is pushed to every tab immediately, but pages only see it
            // after a reload.
            if(which==7) { toggle("thirdPartyCookies", false, "Website compatibility may change. Reload a page to apply."); for(Tab tab:tabs) applyWebSettings(tab); }
            if(which==8) toggle("clickedPopups", false, "Automatic pop-ups stay blocked. Clicked pop-ups can open new tabs when allowed.");
            if(which==9 && store!=null) clearHistory(); if(which==10) clearWebsiteData(); if(which==11) setFullscreenMode(!immersive); if(which==12) about();
            if(which==13) choices("New-tab layout", new String[]{"Dashboard", "Focus"}, value -> { prefs.edit().putString("homeLayout", value.toLowerCase(Locale.ROOT)).apply(); renderHomes(); });
        }).show();
    }
    /**
     * Flips a stored boolean with the same default its reader uses, so the first toggle of
     * saveHistory, default true, stores false.
     */
    private void toggle(String key, boolean fallback, String after) { prefs.edit().putBoolean(key, !prefs.getBoolean(key, fallback)).apply(); toast(after); }

    /**
     * The chosen label is stored lowercased and home pages re-render to show it.
     */
    private void wallpaper() { choices("Wallpaper Studio", new String[]{"Sakura", "Lunar", "Neon", "Eclipse"}, value -> { prefs.edit().putString("wallpaper", value.toLowerCase(Locale.ROOT)).apply(); renderHomes(); }); }

    /**
     * Tears tabs down by hand instead of through closeTab, so closed addresses are not recorded
     * and no home tab appears mid-clear; closedTabs is wiped too. The replacement home tab is
     * created only in the cookie-removal callback after flushing, and the isDestroyed check covers
     * that callback arriving after the activity ended.
     */
    private void clearWebsiteData() {
        dialog().setTitle("Clear website data?").setMessage("This closes all tabs and clears cookies, cache, history inside open pages, and website storage. It signs you out of websites. Your saved bookmarks, Qualeno history list, shortcuts, and settings stay.")
                .setNegativeButton("Cancel", null).setPositiveButton("Clear", (source, which) -> {
                    closeVideo();
                    for(Tab tab : new ArrayList<>(tabs)) {
                        if(!tab.dead) { tab.web.stopLoading(); tab.web.clearCache(true); }
                        content.removeView(tab.holder);
                        if(!tab.dead) tab.web.destroy();
                    }
                    tabs.clear(); tabBar.removeAllViews(); active=null; closedTabs.clear();
                    WebStorage.getInstance().deleteAllData();
                    CookieManager.getInstance().removeAllCookies(done -> {
                        CookieManager.getInstance().flush(); if(!isDestroyed()) newTab();
                    });
                }).show();
    }

    /**
     * The version comes from the package info, with a fixed string when it cannot be read.
     */
    private void about() {
        String version;
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception error) { version = "0.2.0-android"; }
        dialog().setTitle("Qualeno · " + version)
                .setMessage("Android and Chromebook edition using Android System WebView.\n\nBookmarks, history, and quick links stay on this device, encrypted with an Android Keystore key. Anyone using the unlocked app can view them. There is no cloud sync or desktop account login. Uninstalling or clearing Android app data removes saved lists. Tabs and tab names reset when the app closes.\n\nAndroid phones, tablets and supported Chromebooks are welcome. The app opens offline without a device check or IP ban. Websites and online services need a connection.\n\nQualeno Names resolves .qualeno aliases through a central registry to real HTTPS sites. The registry receives name lookups and your IP, not your other browsing addresses. Registry accounts are separate; no Tor anonymity is provided.\n\n© 2026 Example Studio\nWork: contact@studio.example")
                .setPositiveButton("Community", (source, which) -> { if(active!=null) load(active, "https://community.example/"); })
                .setNeutralButton("Donate", (source, which) -> { if(active!=null) load(active, "https://donate.example/"); })
                .setNegativeButton("Done", null).show();
    }
    /**
     * Shares only real web pages through the system chooser as plain text.
     */
    private void share() {
        String current = active == null ? null : (active.dead ? active.documentUrl : active.web.getUrl());
        if (!UrlTools.isWeb(current) || internal(current)) { toast("Open a website first."); return; }
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, current), "Share page"));
    }
    private void copy(String text) { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Qualeno link", text)); toast("Address copied."); }
    /**
     * Only addresses that UrlTools.isWeb accepts can be downloaded. The file name is guessed from
     * the address, content disposition and mime type, and after confirmation the system
     * DownloadManager queues it with a notification on completion.
     */
    private void download(String url, String disposition, String mime) {
        if(!UrlTools.isWeb(url)) { toast("This download type isn't supported yet."); return; }
        String name = URLUtil.guessFileName(url, disposition, mime);
        dialog().setTitle("Download file?").setMessage(name + "\n\nFrom " + UrlTools.host(url))
                .setNegativeButton("Cancel", null).setPositiveButton("Download", (source,which) -> {
                    try { DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url)).setTitle(name).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request); toast("Download started. Open Downloads in the browser menu."); }
                    catch (Exception error) { toast("Could not start this download."); }
                }).show();
    }
    /**
     * Adds link actions only for long presses on a WebView over a web link; image hits also get
     * Save image, which sends the image address through the download dialog.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View source, ContextMenu.ContextMenuInfo data) {
        super.onCreateContextMenu(menu, source, data); if (!(source instanceof WebView)) return;
        WebView.HitTestResult result = ((WebView) source).getHitTestResult();
        String link = result == null ? null : result.getExtra(); if (!UrlTools.isWeb(link)) return;
        menu.setHeaderTitle(UrlTools.host(link));
        menu.add("Open in new tab").setOnMenuItemClickListener(item -> { createTab(link); return true; });
        menu.add("Copy address").setOnMenuItemClickListener(item -> { copy(link); return true; });
        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) menu.add("Save image").setOnMenuItemClickListener(item -> { download(link, null, null); return true; });
    }

    /**
     * Shows a simple list dialog and passes the chosen label to the callback.
     */
    private void choices(String title, String[] values, Choice choice) { dialog().setTitle(title).setItems(values, (source, which) -> choice.selected(values[which])).show(); }

    /**
     * Only onTextChanged runs the callback, so it fires once per edit, including when text is
     * cleared.
     */
    private TextWatcher watcher(Runnable callback) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){ callback.run(); }
            public void afterTextChanged(Editable s){}
        };
    }
    /**
     * Converts dp to pixels with rounding, so 48 dp at density 2.625 is 126 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable round(int color, int radius) { GradientDrawable drawable=new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    private LinearLayout column(int padding) { LinearLayout value=new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); value.setPadding(dp(padding),dp(padding),dp(padding),dp(padding)); return value; }
    private TextView label(String text,int size,int color) { TextView value=new TextView(this); value.setText(text); value.setTextSize(size); value.setTextColor(color); return value; }
    private EditText field(String hint) { EditText value=new EditText(this); value.setSingleLine(true); value.setTextSize(14); value.setTextColor(inkColor()); value.setHintTextColor(mutedColor()); value.setHint(hint); value.setContentDescription(hint); value.setPadding(dp(14),dp(8),dp(14),dp(8)); value.setBackground(round(panelColor(),14)); return value; }
    /**
     * Buttons get a ripple over a transparent rounded shape and no minimum width, so short labels
     * such as arrows stay narrow.
     */
    private Button button(String text) { Button value=new Button(this); value.setText(text); value.setAllCaps(false); value.setTextSize(14); value.setTextColor(inkColor()); value.setMinimumWidth(0); value.setMinWidth(0); value.setPadding(dp(12),0,dp(12),0); value.setBackground(new RippleDrawable(ColorStateList.valueOf(0x448f6bb8),round(Color.TRANSPARENT,10),null)); return value; }
    /**
     * Every icon button is a fixed 48 dp square with a ripple; the tag is optional and is what
     * menu() and tintControls look up.
     */
    private ImageButton icon(int drawable,String description,String tag,Runnable action) { ImageButton value=new ImageButton(this); value.setImageResource(drawable); value.setContentDescription(description); if (tag != null) value.setTag(tag); value.setImageTintList(ColorStateList.valueOf(inkColor())); value.setPadding(dp(10),dp(10),dp(10),dp(10)); value.setBackground(new RippleDrawable(ColorStateList.valueOf(0x448f6bb8),round(Color.TRANSPARENT,10),null)); value.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48))); value.setOnClickListener(source -> action.run()); return value; }
    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Hides both toolbars in fullscreen and closes the find bar on entering. API 30 and above
     * hides the system bars and lets a swipe show them briefly; older versions drop
     * fitsSystemWindows, add FLAG_FULLSCREEN and set sticky immersive flags, restoring the theme's
     * light bar flags on leaving. requestApplyInsets makes root recompute its padding.
     */
    private void setFullscreenMode(boolean enabled) {
        immersive = enabled;
        if (browser != null) {
            top.setVisibility(enabled ? View.GONE : View.VISIBLE);
            nav.setVisibility(enabled ? View.GONE : View.VISIBLE);
            if (enabled) hideFind();
        }
        if (exitFullscreen != null)
            exitFullscreen.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController
                        .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (enabled) controller.hide(WindowInsets.Type.systemBars());
                else controller.show(WindowInsets.Type.systemBars());
            }
        } else {
            root.setFitsSystemWindows(!enabled);
            if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(enabled
                    ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    : (light() ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0));
        }
        root.requestApplyInsets();
    }

    /**
     * The fields are cleared before anything else, so a repeated call returns at the top. The view
     * is removed, the fullscreen mode saved when the video started is restored, and then the
     * WebView is told the view is hidden.
     */
    private void closeVideo() {
        if (video == null) return;
        View player = video; WebChromeClient.CustomViewCallback callback = videoCallback;
        video = null; videoCallback = null; root.removeView(player);
        setFullscreenMode(videoWasImmersive); if (callback != null) callback.onCustomViewHidden();
    }
    /**
     * One open tab: its WebView, the holder that stacks the page over the error panel, and the
     * chip in the tab strip. State is changed on the UI thread, except that name lookups read
     * navigationId from a background thread, which is why it is volatile.
     */
    private final class Tab {
        final WebView web = new WebView(MainActivity.this); final FrameLayout holder; final LinearLayout error,chip; final Button title;
        /**
         * dead is set once the renderer is gone and the WebView destroyed, after which web must
         * not be used; documentUrl is the last started or finished address, which crashed tabs use
         * for reload, copy and share.
         */
        boolean dead, desktop=prefs.getBoolean("desktopDefault", false), pinned, loading; String customName = "", retryUrl, documentUrl = "", resolvingName = ""; volatile int navigationId;
        Tab() {
            // JavaScript and DOM storage are on, file and content access off and mixed content
            // never allowed. Multiple-window support is on so onCreateWindow is consulted, while
            // pages cannot open windows automatically. applyWebSettings runs here because tab
            // settings depend on stored preferences.
            web.setBackgroundColor(0xff100b18); WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false); s.setSafeBrowsingEnabled(true); applyWebSettings(this);
            holder=new FrameLayout(MainActivity.this); holder.addView(web,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            error=column(28); error.setGravity(Gravity.CENTER); error.setBackgroundColor(0xff130d1d); error.addView(label("Couldn't load this page",24,Color.WHITE));
            TextView help=label("Your tab is still here. Check the address or connection, then retry.",15,0xffc5b5ce); help.setPadding(0,dp(14),0,dp(18)); error.addView(help);
            Button retry=button("Try again"); retry.setOnClickListener(source -> reloadTab(Tab.this)); error.addView(retry); error.setVisibility(View.GONE); holder.addView(error,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            web.setWebViewClient(new WebViewClient() {
                // Requests to the asset host are answered from bundled assets, and a path with no
                // asset gets an empty 404 so it never reaches the network; every other host
                // returns null and loads normally.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if ("appassets.androidplatform.net".equals(request.getUrl().getHost())) {
                        WebResourceResponse response = assets.shouldInterceptRequest(request.getUrl());
                        return response != null ? response : new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                    }
                    return null;
                }
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return route(Tab.this, request); }
                // A page starting means any name lookup for this tab is stale, so navigationId is
                // bumped and the retry and resolving state is cleared.
                @Override public void onPageStarted(WebView view, String value, Bitmap icon) {
                    navigationId++; resolvingName = ""; retryUrl = null;
                    documentUrl = value; loading=true; error.setVisibility(View.GONE);
                    if(active==Tab.this) hideFind(); updateChrome(); }
                // Home pages are filled with data; real web pages go into history when saving is
                // on and a store exists.
                @Override public void onPageFinished(WebView view, String value) {
                    documentUrl = value; loading=false; updateTab(Tab.this);
                    if(isHome(value)) renderHome(Tab.this);
                    else if(UrlTools.isWeb(value) && !internal(value) && store != null && prefs.getBoolean("saveHistory", true)) {
                        try { store.add("history", web.getTitle(), value, 300); } catch (Exception error) { toast("History could not be saved."); }
                    }
                    updateChrome(); }
                // Only main-frame failures show the error panel; failed images or scripts leave
                // the page as it is.
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError failure) { if(request.isForMainFrame()) { loading=false; error.setVisibility(View.VISIBLE); updateChrome(); } }
                // Returning true tells the WebView the app handled the lost renderer, so the app
                // process keeps running. The destroyed view is removed and the error panel's Try
                // again goes through reloadTab to replaceCrashed.
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    dead = true; loading = false; holder.removeView(web); web.destroy(); error.setVisibility(View.VISIBLE); updateTab(Tab.this);
                    toast("The page stopped. Use Try again to reopen it."); return true; }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override public void onReceivedTitle(WebView view, String value) { updateTab(Tab.this); }
                // Only the active tab drives the bar, and not during a name lookup, which keeps it
                // at 12.
                @Override public void onProgressChanged(WebView view, int value){ if(active==Tab.this && resolvingName.isEmpty()){progress.setProgress(value); progress.setVisibility(value<100?View.VISIBLE:View.INVISIBLE);} }
                // A pop-up becomes a new tab only after unlock, on a user gesture, with clicked
                // pop-ups allowed and room below the tab limit; the empty tab's WebView is handed
                // back through the transport message.
                @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message){
                    if(allowed && gesture && prefs.getBoolean("clickedPopups", false) && tabs.size()<MAX_TABS) { Tab child=createTab(null); if(child==null) return false; ((WebView.WebViewTransport)message.obj).setWebView(child.web); message.sendToTarget(); return true; }
                    toast("Pop-up blocked. Review pop-up settings if this was expected."); return false; }
                // Refuses a second video or one before unlock. Otherwise it saves the current
                // mode, goes fullscreen and lays the player over root, with the exit button raised
                // above it.
                @Override public void onShowCustomView(View view, CustomViewCallback callback) { if(video!=null||!allowed){callback.onCustomViewHidden();return;} videoWasImmersive=immersive; setFullscreenMode(true); video=view; videoCallback=callback; root.addView(view,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); exitFullscreen.bringToFront(); if(startupOverlay != null) startupOverlay.bringToFront(); }
                @Override public void onHideCustomView(){ closeVideo(); }
                // An earlier pending chooser is answered with null first. If no app handles the
                // picker intent, the new callback also gets null and false is returned.
                @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params){ if(fileCallback!=null) fileCallback.onReceiveValue(null); fileCallback=callback; try { startActivityForResult(params.createIntent(), FILE_PICKER); return true; } catch(Exception error){ fileCallback=null; callback.onReceiveValue(null); return false; } }
            });
            // The active match is zero-based, so value 0 of max 5 shows "1 / 5"; counts update
            // only for the active tab once the search is done.
            web.setFindListener((value,max,done) -> { if(active==this&&done) matchCount.setText(max==0?"No matches":(value+1)+" / "+max); });
            web.setDownloadListener((url,agent,disposition,mime,length) -> download(url,disposition,mime)); registerForContextMenu(web);
            // Each chip is 200 dp wide with a 6 dp gap, so many tabs scroll horizontally in the
            // strip.
            chip=new LinearLayout(MainActivity.this); chip.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(dp(200),dp(48)); layout.setMargins(0,0,dp(6),0); chip.setLayoutParams(layout);
            title=button("New tab"); title.setTextSize(12); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); title.setOnClickListener(source -> select(Tab.this)); title.setOnLongClickListener(source -> { tabActions(Tab.this); return true; }); chip.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
            chip.addView(icon(R.drawable.ic_close,"Close tab",null,()->closeTab(Tab.this)),new LinearLayout.LayoutParams(dp(48),dp(48)));
            tabBar.addView(chip); content.addView(holder,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }
        /**
         * Label priority: custom name, then a running lookup, then a failed lookup, then a crashed
         * page, then the page title; an empty or missing result reads "New tab".
         */
        String name() {
            String label = !customName.isEmpty() ? customName
                    : !resolvingName.isEmpty() ? "Resolving " + resolvingName
                    : retryUrl != null ? "Name unavailable"
                    : dead ? "Page stopped" : web.getTitle();
            return label == null || label.isEmpty() ? "New tab" : label;
        }
    }

    /**
     * Runs up to three name lookups in parallel; onDestroy shuts it down.
     */
    private final ExecutorService namesExecutor = Executors.newFixedThreadPool(3);

    /**
     * Main-thread handler used for the migration timeout; onDestroy clears its pending callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shortcuts are Ctrl or Meta with T, W, L, F, D, H or Tab, plus F11. They are consumed on both
     * down and up but act only on up, so each press fires once, and before unlock they pass
     * through untouched. Tab wraps around: Shift-Tab on index 0 of four tabs gives (-1 + 4) % 4 =
     * 3, the last tab.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        boolean controlOrCommand = event.isCtrlPressed() || event.isMetaPressed();
        int key = event.getKeyCode();
        boolean shortcut = key == KeyEvent.KEYCODE_F11 || (controlOrCommand && (key == KeyEvent.KEYCODE_T
                || key == KeyEvent.KEYCODE_W || key == KeyEvent.KEYCODE_L
                || key == KeyEvent.KEYCODE_F || key == KeyEvent.KEYCODE_D
                || key == KeyEvent.KEYCODE_H || key == KeyEvent.KEYCODE_TAB));
        if (shortcut && allowed) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (key == KeyEvent.KEYCODE_F11) {
                    if (video != null) closeVideo(); else setFullscreenMode(!immersive);
                } else if (key == KeyEvent.KEYCODE_L) {
                    setFullscreenMode(false); address.requestFocus(); address.selectAll();
                } else if (key == KeyEvent.KEYCODE_T) {
                    if (event.isShiftPressed()) reopen(); else newTab();
                } else if (key == KeyEvent.KEYCODE_W) {
                    if (active != null) closeTab(active);
                } else if (key == KeyEvent.KEYCODE_F) find();
                else if (key == KeyEvent.KEYCODE_D) toggleBookmark();
                else if (key == KeyEvent.KEYCODE_H) showSaved("history");
                else if (key == KeyEvent.KEYCODE_TAB && !tabs.isEmpty()) {
                    int value = tabs.indexOf(active) + (event.isShiftPressed() ? -1 : 1);
                    select(tabs.get((value+tabs.size()) % tabs.size()));
                }
            }
            return true;
        }
        // Escape peels one layer per press: video first, then fullscreen, then the find bar; with
        // none open it reaches the page.
        if (key == KeyEvent.KEYCODE_ESCAPE && event.getAction() == KeyEvent.ACTION_UP) {
            if (video != null || immersive || (findBar != null && findBar.getVisibility() == View.VISIBLE)) {
                if (video != null) closeVideo();
                else if (immersive) setFullscreenMode(false);
                else hideFind();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Back closes a video, fullscreen or the find bar first, then goes back in the active page's
     * history, and only then leaves the activity.
     */
    @Override public void onBackPressed(){ if(video!=null) closeVideo(); else if(immersive) setFullscreenMode(false); else if(findBar!=null&&findBar.getVisibility()==View.VISIBLE) hideFind(); else if(allowed&&active!=null&&!active.dead&&active.web.canGoBack()) active.web.goBack(); else super.onBackPressed(); }
    /**
     * Hands the parsed picker result, possibly null when canceled, to the waiting page and clears
     * the callback so it is answered once.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==FILE_PICKER&&fileCallback!=null){fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));fileCallback=null;}}
}
