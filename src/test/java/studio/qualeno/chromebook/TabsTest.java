/*
 * Robolectric checks of the activity's tab and navigation behaviour: the one-time migration of the
 * old game's best score, links that arrive while the app runs, the 16-tab limit, reopening closed
 * tabs, tab tools, the toolbar and back key, and recovery from a crashed renderer. Browser helpers
 * simulate page loads, clicks and keys, and Browser.idle() lets posted work run before each
 * assertion.
 */
package studio.qualeno.chromebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 4, 5, 22 and 23: start-up migration, incoming links, tabs, navigation, keys, crashes. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * The first launch loads the bundled snake-run page. When it finishes, the page's JavaScript
     * answer "123" is taken as the best score, after which the browser UI (tab-count) appears. The
     * second launch goes straight to a tab, and on HOME it injects {"legacyBest":123}.
     */
    @Test public void aMigratedBestScoreSkipsTheMigrationNextTime() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        WebView old = (WebView) ((ViewGroup) first.get().getWindow().getDecorView().findViewWithTag("browser-root")).getChildAt(0);
        shadowOf(old).getWebViewClient().onPageFinished(old, "file:///android_asset/pages/snake-run.html");
        shadowOf(old).getLastEvaluatedJavascriptCallback().onReceiveValue("123");
        Browser.idle();
        assertNotNull(first.get().getWindow().getDecorView().findViewWithTag("tab-count"));
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        Browser.idle();
        WebView home = second.get().getWindow().getDecorView().findViewWithTag("active-web");
        shadowOf(home).getWebViewClient().onPageFinished(home, MainActivity.HOME);
        assertTrue(shadowOf(home).getLastEvaluatedJavascript().contains("\"legacyBest\":123"));
    }

    /**
     * A VIEW intent sent to the running activity adds a new tab, and a | in the URL is accepted.
     */
    @Test public void aLaterLinkOpensInANewTab() {
        Browser browser = Browser.start();
        browser.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/")));
        assertEquals("2", browser.text("tab-count"));
        assertEquals("https://news.example/", browser.url());
        browser.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fonts.example/css?family=Roboto|Lato")));
        assertEquals("3", browser.text("tab-count"));
    }

    /**
     * Child 1 of a chip is its close button. Ctrl+Shift+T brings back the closed tab. Fourteen
     * Ctrl+T presses raise the count from 2 to 16, after which a new tab is refused with a toast.
     */
    @Test public void tabsOpenCloseReopenAndStopAtSixteen() {
        Browser browser = Browser.start();
        browser.finish("https://one.example/");
        browser.click("new-tab");
        assertEquals("2", browser.text("tab-count"));
        browser.chips().get(0).getChildAt(1).performClick();
        Browser.idle();
        assertEquals(Arrays.asList("New tab"), browser.titles());
        browser.key(KeyEvent.KEYCODE_T, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals("https://one.example/", browser.url());
        for (int i = 0; i < 14; i++) browser.key(KeyEvent.KEYCODE_T, KeyEvent.META_CTRL_ON);
        assertEquals("16", browser.text("tab-count"));
        browser.click("new-tab");
        assertEquals("16 tabs open. Close a tab to keep Qualeno responsive.", ShadowToast.getTextOfLatestToast());
        browser.finish("https://x.example/");
        browser.key(KeyEvent.KEYCODE_W, KeyEvent.META_CTRL_ON);
        browser.click("new-tab");
        // The expected end state shows that x.example is still reopenable after this reopen at the
        // limit and after an about:blank tab is closed.
        browser.key(KeyEvent.KEYCODE_T, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        browser.finish("about:blank");
        browser.key(KeyEvent.KEYCODE_W, KeyEvent.META_CTRL_ON);
        browser.key(KeyEvent.KEYCODE_T, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals("https://x.example/", browser.url());
    }

    /**
     * Selects a tab through its chip (child 0), opens the tab list, and uses the neutral button to
     * reach the tool list for that tab.
     */
    private static void tool(Browser browser, int tab, String action) {
        browser.chips().get(tab).getChildAt(0).performClick();
        browser.click("tab-count");
        Browser.press(AlertDialog.BUTTON_NEUTRAL);
        Browser.choose(action);
    }

    /**
     * Pinning c moves it to the front with a ◆ mark. Moving a left from index 1 leaves it in place
     * because it cannot pass the pinned tab. Moving b left puts it before a. "Close other tabs"
     * from b keeps the pinned c.
     */
    @Test public void tabToolsPinMoveAndCloseOthers() {
        Browser browser = Browser.start();
        browser.finish("https://a.example/");
        for (String page : new String[]{"https://b.example/", "https://c.example/"}) { browser.click("new-tab"); browser.finish(page); }
        tool(browser, 2, "Pin tab");
        assertEquals(Arrays.asList("◆ https://c.example/", "https://a.example/", "https://b.example/"), browser.titles());
        tool(browser, 1, "Move left");
        assertEquals("https://a.example/", browser.titles().get(1));
        tool(browser, 2, "Move left");
        assertEquals(Arrays.asList("◆ https://c.example/", "https://b.example/", "https://a.example/"), browser.titles());
        tool(browser, 1, "Close other tabs");
        assertEquals(Arrays.asList("◆ https://c.example/", "https://b.example/"), browser.titles());
    }

    @Test public void backForwardReloadHomeAndTheBackKey() {
        Browser browser = Browser.start();
        browser.finish("https://a.example/");
        shadowOf(browser.web()).pushEntryToHistory("https://a.example/");
        shadowOf(browser.web()).pushEntryToHistory("https://b.example/");
        browser.click("back");
        browser.click("forward");
        browser.activity.onBackPressed();
        browser.click("reload");
        // The toolbar's back button and the system back key each call goBack once, giving two in
        // total.
        assertEquals(2, shadowOf(browser.web()).getGoBackInvocations());
        assertEquals(1, shadowOf(browser.web()).getGoForwardInvocations());
        assertEquals(1, shadowOf(browser.web()).getReloadInvocations());
        browser.click("home");
        assertEquals(MainActivity.HOME, browser.url());
    }

    @Test public void aCrashedTabIsReopenedByTryAgain() {
        Browser browser = Browser.start();
        browser.finish("https://heavy.example/");
        WebView crashed = browser.web();
        // Reports a renderer crash with priority 0, as the system would.
        browser.client().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        // The crashed WebView is replaced by an error view titled "Page stopped", and child 2 of
        // its first child is the try-again button.
        assertEquals(Arrays.asList("Page stopped"), browser.titles());
        ViewGroup error = (ViewGroup) ((ViewGroup) browser.view("page-container")).getChildAt(0);
        ((ViewGroup) error.getChildAt(0)).getChildAt(2).performClick();
        Browser.idle();
        // Trying again rebuilds a single WebView on the same URL.
        assertEquals(1, browser.webs().size());
        assertEquals("https://heavy.example/", browser.url());
    }
}
