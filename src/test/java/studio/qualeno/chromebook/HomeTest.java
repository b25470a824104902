package studio.qualeno.chromebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 9 and 10: the home page served from assets, rendered with saved lists, and its game link. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void assetsAreServedAndAMissingOneIs404() throws Exception {
        Browser browser = Browser.start();
        WebResourceResponse home = browser.client().shouldInterceptRequest(browser.web(), Browser.request(MainActivity.HOME, false));
        byte[] expected;
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("home.html")) { expected = asset.readAllBytes(); }
        assertArrayEquals(expected, home.getData().readAllBytes());
        // A missing asset comes back without data, which the engine serves as an empty 404 ...
        assertNull(browser.client().shouldInterceptRequest(browser.web(), Browser.request(MainActivity.ORIGIN + "/assets/nothing.html", false)).getData());
        // ... and a path outside /assets/ on the asset host gets the browser's own empty 404.
        WebResourceResponse outside = browser.client().shouldInterceptRequest(browser.web(), Browser.request(MainActivity.ORIGIN + "/nothing.html", false));
        assertEquals(404, outside.getStatusCode());
        assertEquals(-1, outside.getData().read());
    }

    @Test public void aFinishedHomePageIsRenderedWithSavedBookmarks() throws Exception {
        new BrowserStore(RuntimeEnvironment.getApplication()).add("bookmarks", "Trains", "https://rail.example/", 200);
        Browser browser = Browser.start();
        browser.finish(MainActivity.HOME);
        String script = shadowOf(browser.web()).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.QualenoHome && window.QualenoHome.render(") && script.contains("https:\\/\\/rail.example\\/"));
    }

    @Test public void theSnakeLinkWorksOnlyFromTheHomePage() {
        Browser browser = Browser.start();
        browser.finish(MainActivity.HOME);
        assertTrue(browser.follow("qualeno://snake", true));
        assertEquals(MainActivity.GAME, browser.url());
        browser.finish("https://example.com/");
        assertTrue(browser.follow("qualeno://snake", true));
        assertEquals("https://example.com/", browser.url());
    }
}
