/*
 * A manual run that starts the registry stub, launches the app through Browser with either a MAIN
 * intent or a VIEW intent, and waits for background lookups. It then prints the visible state to
 * stdout and renders the window to target/screen.png. The system properties qualifiers and address
 * set the screen configuration and the opening link.
 */
package studio.qualeno.chromebook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import registry.RegistryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): launches Qualeno as Android does, with Robolectric as the phone,
 * optionally opening -Daddress=... as a link from another app, then prints what the screen shows
 * and writes target/screen.png. Not run by a plain test run; run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        // The registry is up before launch so that a .qualeno link can resolve. The finally block
        // stops it even when the run fails, which frees port 443 for the next run.
        HttpsServer registry = RegistryServer.start(443);
        try {
            String qualifiers = System.getProperty("qualifiers", "");
            // This takes Robolectric qualifiers such as "w900dp-land". An empty value keeps the
            // default screen.
            if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
            String address = System.getProperty("address", "");
            // An empty address means a plain launcher start. Any other address arrives as a VIEW
            // intent, the way a link from another app would.
            Intent intent = address.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            Browser browser = Browser.start(intent);
            // A .qualeno link is looked up on a background thread; give the answer time to arrive.
            browser.settle(null);
            print(browser);
        } finally { registry.stop(0); }
    }

    /**
     * Lists the tagged controls, the tab count, the address text, each tab's title and last loaded
     * URL, and the latest toast, then draws the whole window into a PNG.
     */
    private static void print(Browser browser) throws Exception {
        View root = browser.activity.getWindow().getDecorView();
        System.out.println("== Qualeno (" + root.getResources().getConfiguration().screenWidthDp + " dp wide) ==");
        controls(root, "");
        System.out.println("Tab count: " + browser.text("tab-count"));
        System.out.println("Address field: \"" + browser.text("address") + "\"");
        int i = 0;
        for (WebView web : browser.webs())
            System.out.println("Tab " + (i + 1) + ": " + browser.titles().get(i++) + " -> " + shadowOf(web).getLastLoadedUrl()
                    + (web.getVisibility() == View.VISIBLE && web.getTag().equals("active-web") ? " (active)" : ""));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // Measures again at the window's current size with EXACTLY, so draw() uses the laid-out
        // dimensions. NATIVE graphics mode makes the draw produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream output = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /** The toolbar's controls by tag, hidden ones marked. */
    private static void controls(View view, String indent) {
        // Only views with a String tag are printed, and a TextView also shows its text.
        if (view.getTag() instanceof String && !(view instanceof WebView)) {
            String label = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getTag() + label
                    + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        // Recursion stops at a WebView so that page content stays out of the list, and the indent
        // is passed on unchanged, so the output is flat.
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                controls(((ViewGroup) view).getChildAt(i), indent);
    }
}
