package studio.qualeno.chromebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpsServer;

import registry.RegistryServer;

/** Jobs 3, 11 and 24: the address bar, Qualeno Names through the registry, the compact layout. */
@RunWith(RobolectricTestRunner.class)
public class AddressBarTest {
    private static HttpsServer registry;

    @BeforeClass public static void startRegistry() throws Exception { registry = RegistryServer.start(443); }
    @AfterClass public static void stopRegistry() { registry.stop(0); }

    private static void type(Browser browser, String text) {
        ((EditText) browser.view("address")).setText(text);
        browser.click("go-address");
    }

    @Test public void goSearchesWithTheEngineAndRefusesAnEmptyField() {
        Browser browser = Browser.start();
        type(browser, "snake run tips");
        assertEquals("https://duckduckgo.com/?q=snake+run+tips", browser.url());
        type(browser, " ");
        assertEquals("Type an address or some search words.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://duckduckgo.com/?q=snake+run+tips", browser.url());
    }

    @Test public void aNameResolvesToItsTargetWithThePath() throws Exception {
        Browser browser = Browser.start();
        String home = browser.url();
        type(browser, "example.qualeno/some/path");
        assertEquals("Resolving example.qualeno", browser.titles().get(0));
        browser.settle(home);
        assertEquals("https://www.example.com/some/path", browser.url());
    }

    @Test public void anUnknownNameFailsAndTryAgainAsksAgain() throws Exception {
        Browser browser = Browser.start();
        type(browser, "https://nobody.qualeno/");
        browser.settle(browser.url());
        assertEquals("Name unavailable", browser.titles().get(0));
        assertEquals("nobody.qualeno is not registered.", ShadowToast.getTextOfLatestToast());
        View error = ((ViewGroup) browser.web().getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, error.getVisibility());
        ShadowToast.reset();
        ((ViewGroup) error).getChildAt(2).performClick();
        assertEquals("Resolving nobody.qualeno", browser.titles().get(0));
        browser.settle(browser.url());
        assertEquals("nobody.qualeno is not registered.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aNarrowWindowIsCompactAWideOneIsNotAndAKeyboardKeepsTheTabs() {
        Browser browser = Browser.start();
        assertEquals(View.GONE, browser.view("tab-strip").getVisibility());
        assertSame(browser.view("browser-toolbar"), browser.view("bookmark").getParent());
        RuntimeEnvironment.setQualifiers("w800dp");
        browser.controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(View.VISIBLE, browser.view("tab-strip").getVisibility());
        assertSame(browser.view("go-address").getParent(), browser.view("bookmark").getParent());
        browser.click("new-tab");
        Configuration keyboard = new Configuration(browser.activity.getResources().getConfiguration());
        keyboard.keyboard = Configuration.KEYBOARD_QWERTY;
        keyboard.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
        browser.controller.configurationChange(keyboard);
        assertSame("a keyboard must not restart the browser and lose its tabs", browser.activity, browser.controller.get());
        assertEquals("2", browser.text("tab-count"));
    }
}
