/*
 * Robolectric checks of the first moments after launch. A plain start must end with one tab on
 * HOME and the start overlay removed, while a VIEW intent's address becomes that single tab
 * instead of the home page.
 */
package studio.qualeno.chromebook;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startupEndsInOneHomeTab() {
        Browser browser = Browser.start();
        ViewGroup root = browser.view("browser-root");
        // Once start-up is done, browser-root holds exactly two children.
        assertEquals("the overlay is gone: the browser and the exit button remain", 2, root.getChildCount());
        assertEquals(1, browser.webs().size());
        assertEquals("1", browser.text("tab-count"));
        assertEquals(MainActivity.HOME, browser.url());
    }

    @Test public void viewIntentOpensItsAddressFirst() {
        Browser browser = Browser.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page")));
        assertEquals(1, browser.webs().size());
        assertEquals("https://example.com/page", browser.url());
    }
}
