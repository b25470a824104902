package studio.qualeno.chromebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Starts MainActivity as Android does and plays the page engine for the tests. */
final class Browser {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private Browser(ActivityController<MainActivity> controller) { this.controller = controller; activity = controller.get(); }

    /** Launches, then lets the startup (and the migration's 8 s timeout) run on the main looper. */
    static Browser start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        return new Browser(controller);
    }
    static Browser start() { return start(new Intent(Intent.ACTION_MAIN)); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Waits for the registry's answer to reach the main thread: the active tab leaves the address
     * it held before the lookup (before), or the first tab stops reading "Resolving".
     */
    void settle(String before) throws InterruptedException {
        for (int i = 0; i < 100 && Objects.equals(before, url()) && titles().get(0).startsWith("Resolving"); i++) { Thread.sleep(50); idle(); }
    }

    <T extends View> T view(String tag) { return activity.getWindow().getDecorView().findViewWithTag(tag); }
    WebView web() { return view("active-web"); }
    String url() { return shadowOf(web()).getLastLoadedUrl(); }
    WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    WebChromeClient chrome() { return shadowOf(web()).getWebChromeClient(); }
    void key(int code, int meta) {
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
        idle();
    }
    String text(String tag) { return ((TextView) view(tag)).getText().toString(); }
    void click(String tag) { view(tag).performClick(); idle(); }

    /** The chips of the tab strip, in tab order: each a title button and a close button. */
    List<ViewGroup> chips() {
        List<ViewGroup> all = new ArrayList<>();
        ViewGroup strip = (ViewGroup) ((ViewGroup) view("tab-strip")).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) all.add((ViewGroup) strip.getChildAt(i));
        return all;
    }
    List<String> titles() {
        List<String> all = new ArrayList<>();
        for (ViewGroup chip : chips()) all.add(((TextView) chip.getChildAt(0)).getText().toString());
        return all;
    }

    /** Every tab's WebView, in the order the page container holds them. */
    List<WebView> webs() {
        List<WebView> all = new ArrayList<>();
        ViewGroup content = view("page-container");
        for (int i = 0; i < content.getChildCount(); i++) {
            View page = ((ViewGroup) content.getChildAt(i)).getChildAt(0);
            if (page instanceof WebView) all.add((WebView) page);
        }
        return all;
    }

    /** Plays the engine loading and finishing a page in the active tab (its title is its address). */
    void finish(String url) {
        WebView web = web();
        web.loadUrl(url);
        client().onPageStarted(web, url, null);
        client().onPageFinished(web, url);
        idle();
    }

    /** Hands the active tab a main-frame link click, as the engine does. */
    boolean follow(String url, boolean gesture) { return client().shouldOverrideUrlLoading(web(), request(url, gesture)); }

    static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Picks an entry of the browser menu by its label. */
    void menu(String label) {
        click("browser-menu");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).getTitle().toString().equals(label))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
        idle();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Chooses an entry of the latest list dialog by its label. */
    static void choose(String label) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(label)) { shadowOf(dialog()).clickOnItem(i); break; }
        idle();
    }
    static void press(int button) { dialog().getButton(button).performClick(); idle(); }
}
