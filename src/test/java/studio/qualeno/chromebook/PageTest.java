package studio.qualeno.chromebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 to 21 and 25: what the menu, the settings and the page engine ask of the browser. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Test public void findShowsTheMatchCountAndEscapeClosesIt() {
        Browser browser = Browser.start();
        browser.menu("Find in page");
        ((EditText) browser.view("find-input")).setText("qualeno");
        WebView.FindListener engine = ReflectionHelpers.getField(browser.web(), "mFindListener");
        engine.onFindResultReceived(0, 5, true);
        assertEquals("1 / 5", browser.text("find-count"));
        browser.key(KeyEvent.KEYCODE_ESCAPE, 0);
        assertEquals(View.GONE, browser.view("find-bar").getVisibility());
    }

    @Test public void fullscreenAndAPageVideo() {
        Browser browser = Browser.start();
        browser.key(KeyEvent.KEYCODE_F11, 0);
        assertEquals(View.GONE, browser.view("browser-toolbar").getVisibility());
        browser.key(KeyEvent.KEYCODE_ESCAPE, 0);
        assertEquals(View.VISIBLE, browser.view("browser-toolbar").getVisibility());
        View player = new View(browser.activity);
        boolean[] hidden = {false};
        browser.chrome().onShowCustomView(player, () -> hidden[0] = true);
        assertEquals(View.GONE, browser.view("browser-toolbar").getVisibility());
        browser.activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(player.getParent());
        browser.menu("Fullscreen");
        assertEquals(View.GONE, browser.view("browser-toolbar").getVisibility());
    }

    @Test public void aDownloadIsQueuedAfterItIsConfirmed() {
        Browser browser = Browser.start();
        shadowOf(browser.web()).getDownloadListener().onDownloadStart("https://files.example/report.pdf", "agent", null, "application/pdf", 10);
        Browser.idle();
        DownloadManager downloads = (DownloadManager) browser.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        Browser.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://files.example/report.pdf"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test public void theLinkMenuOpensANewTab() {
        Browser browser = Browser.start();
        shadowOf(browser.web()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/a"));
        ContextMenuBuilder menu = new ContextMenuBuilder(browser.activity);
        browser.activity.onCreateContextMenu(menu, browser.web(), null);
        assertEquals("link.example", menu.getHeaderTitle().toString());
        menu.performItemAction(menu.getItem(0), 0);
        assertEquals("2", browser.text("tab-count"));
        assertEquals("https://link.example/a", browser.url());
    }

    @Test public void copyAndShareTakeOnlyWebsites() {
        Browser browser = Browser.start();
        browser.menu("Copy page address");
        assertEquals("Open a website first.", ShadowToast.getTextOfLatestToast());
        browser.finish("https://example.com/");
        browser.menu("Copy page address");
        ClipboardManager clipboard = (ClipboardManager) browser.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        browser.menu("Share page");
        Intent chooser = shadowOf(browser.activity).getNextStartedActivity();
        assertEquals("https://example.com/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void desktopSiteChangesTheUserAgent() {
        Browser browser = Browser.start();
        browser.menu("Desktop site");
        assertTrue(browser.web().getSettings().getUserAgentString().contains("(X11; Linux x86_64)"));
        assertEquals(1, shadowOf(browser.web()).getReloadInvocations());
    }

    @Test public void settingsStoreTheThemeAndTextSize() {
        Browser browser = Browser.start();
        browser.menu("Settings");
        Browser.choose("Color theme");
        Browser.choose("Celestial White");
        assertEquals(0xfffffcff, ((ColorDrawable) ((View) browser.view("browser-toolbar").getParent()).getBackground()).getColor());
        browser.menu("Settings");
        Browser.choose("Website text size");
        Browser.choose("125%");
        assertEquals(125, browser.web().getSettings().getTextZoom());
    }

    @Test public void aboutShowsTheManifestVersion() {
        Browser browser = Browser.start();
        browser.menu("About Qualeno");
        assertEquals("Qualeno · 0.2.0", shadowOf(Browser.dialog()).getTitle().toString());
    }

    private static boolean popUp(Browser browser) {
        WebView.WebViewTransport transport = browser.web().new WebViewTransport();
        return browser.chrome().onCreateWindow(browser.web(), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
    }

    @Test public void aClickedPopUpOpensATabOnlyWhenAllowed() {
        Browser browser = Browser.start();
        assertFalse(popUp(browser));
        assertEquals("Pop-up blocked. Review pop-up settings if this was expected.", ShadowToast.getTextOfLatestToast());
        browser.menu("Settings");
        Browser.choose("Clicked pop-ups");
        assertTrue(popUp(browser));
        assertEquals("2", browser.text("tab-count"));
    }

    @Test public void theFileChooserGetsThePickedFile() {
        Browser browser = Browser.start();
        Uri[][] picked = {null};
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        browser.chrome().onShowFileChooser(browser.web(), value -> picked[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return picker; }
        });
        // The engine's parseResult reads the picker's answer; the test plays that part.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> new Uri[]{((Intent) args[1]).getData()});
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        Uri file = Uri.parse("content://files/photo.jpg");
        try {
            shadowOf(browser.activity).receiveResult(shadowOf(browser.activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
        } finally { ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null); }
        assertArrayEquals(new Uri[]{file}, picked[0]);
    }

    @Test public void mailtoStartsAnEmailAndJavascriptIsBlocked() {
        Browser browser = Browser.start();
        assertTrue(browser.follow("javascript:alert(1)", true));
        assertNull(shadowOf(browser.activity).getNextStartedActivity());
        assertTrue(browser.follow("mailto:team@studio.example", true));
        Intent email = shadowOf(browser.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:team@studio.example", email.getDataString());
    }
}
