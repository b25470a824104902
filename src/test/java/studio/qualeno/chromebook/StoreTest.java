/*
 * Exercises BrowserStore directly and through the running activity. Each check builds a new
 * BrowserStore(context) to prove that earlier writes reached disk. The file saved-lists.bin is
 * encrypted under the key alias qualeno-saved-lists, which the in-memory AndroidKeyStore stub
 * holds. The UI tests drive menus and dialogs through Browser helpers and then read the store
 * back.
 */
package studio.qualeno.chromebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** BrowserStore's rules, and jobs 6, 7 and 8 (bookmarks, history, quick links) through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String urls(JSONArray list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.length(); i++) all.append(list.optJSONObject(i).optString("title")).append('=').append(list.optJSONObject(i).optString("url")).append(' ');
        return all.toString().trim();
    }

    @Test public void listsComeBackEncryptedAndFollowTheirRules() throws Exception {
        BrowserStore store = new BrowserStore(context);
        store.add("bookmarks", "Secret", "https://a.example/secret-page", 200);
        // With a cap of 2, the list goes [One], then [Two, One], then [One again, Two]: the
        // repeated URL is removed and re-added at the front with its new title. The blank-titled
        // entry then gives [three, One again]. Two is dropped as the oldest, and the blank title
        // falls back to the URL.
        store.add("history", "One", "https://one.example/", 2);
        store.add("history", "Two", "https://two.example/", 2);
        store.add("history", "One again", "https://one.example/", 2);
        store.add("history", " ", "https://three.example/", 2);
        // A null old URL adds a shortcut, and an existing URL replaces that entry, so Mail becomes
        // Post. The expected result lists News before Post.
        store.editShortcut(null, "Mail", "https://mail.example/");
        store.editShortcut(null, "News", "https://news.example/");
        store.editShortcut("https://mail.example/", "Post", "https://post.example/");
        BrowserStore again = new BrowserStore(context);
        assertEquals("https://three.example/=https://three.example/ One again=https://one.example/", urls(again.list("history")));
        assertEquals("News=https://news.example/ Post=https://post.example/", urls(again.list("shortcuts")));
        assertTrue(again.bookmarked("https://a.example/secret-page"));
        // ISO-8859-1 maps every byte to exactly one char, so a substring search works on binary
        // data.
        String saved = new String(Files.readAllBytes(new File(context.getFilesDir(), "saved-lists.bin").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(saved.contains("secret-page"));
        again.remove("bookmarks", "https://a.example/secret-page");
        again.clearHistory();
        assertFalse(again.bookmarked("https://a.example/secret-page"));
        assertEquals(0, new BrowserStore(context).list("history").length());
    }

    /**
     * Flipping one bit must make loading throw, and the file must stay byte for byte, so a failed
     * read never overwrites saved data. Losing the key must behave the same way.
     */
    @Test public void unreadableDataThrowsAndIsKept() throws Exception {
        new BrowserStore(context).add("bookmarks", "A", "https://a.example/", 200);
        File file = new File(context.getFilesDir(), "saved-lists.bin");
        byte[] damaged = Files.readAllBytes(file.toPath());
        // Flips the lowest bit of the last byte.
        damaged[damaged.length - 1] ^= 1;
        Files.write(file.toPath(), damaged);
        assertThrows(Exception.class, () -> new BrowserStore(context));
        assertArrayEquals(damaged, Files.readAllBytes(file.toPath()));
        // load(null) is the usual way to open the Android keystore, and deleting the alias leaves
        // the file with no key to decrypt it.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry("qualeno-saved-lists");
        assertThrows(Exception.class, () -> new BrowserStore(context));
        assertArrayEquals(damaged, Files.readAllBytes(file.toPath()));
    }

    @Test public void theStarTogglesABookmark() throws Exception {
        Browser browser = Browser.start();
        // finish() simulates a completed page load, which gives the star a page to bookmark.
        browser.finish("https://example.com/");
        browser.click("bookmark");
        assertTrue(new BrowserStore(context).bookmarked("https://example.com/"));
        browser.click("bookmark");
        assertEquals("Bookmark removed.", ShadowToast.getTextOfLatestToast());
        assertFalse(new BrowserStore(context).bookmarked("https://example.com/"));
    }

    /**
     * History is saved at first. The setting toggles saving off, so two.example is not stored, and
     * clearing takes effect only after the positive button confirms it.
     */
    @Test public void historyIsSavedOnlyWhileOnAndClears() throws Exception {
        Browser browser = Browser.start();
        browser.finish("https://one.example/");
        browser.menu("Settings");
        Browser.choose("Save browsing history");
        browser.finish("https://two.example/");
        assertEquals("https://one.example/=https://one.example/", urls(new BrowserStore(context).list("history")));
        browser.menu("Settings");
        Browser.choose("Clear history");
        Browser.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, new BrowserStore(context).list("history").length());
    }

    @Test public void aQuickLinkNeedsANameAndIsSaved() throws Exception {
        Browser browser = Browser.start();
        browser.menu("Settings");
        Browser.choose("Quick links");
        // In the Quick links dialog, the neutral button opens the add form, whose fields are name
        // first and URL second.
        Browser.press(AlertDialog.BUTTON_NEUTRAL);
        ViewGroup fields = (ViewGroup) shadowOf(Browser.dialog()).getView();
        EditText name = (EditText) fields.getChildAt(0), url = (EditText) fields.getChildAt(1);
        url.setText("mail.example");
        Browser.press(AlertDialog.BUTTON_POSITIVE);
        // An empty name is refused with an error on the name field, and nothing is saved.
        assertEquals("Use a name from 1 to 40 characters.", name.getError().toString());
        name.setText("Mail");
        Browser.press(AlertDialog.BUTTON_POSITIVE);
        assertNull(url.getError());
        assertEquals("Mail=https://mail.example", urls(new BrowserStore(context).list("shortcuts")));
    }

    /**
     * In the bookmarks dialog, the search field is child 0 and the list is child 1. "RAIL" matches
     * rail.example, so the filter ignores case and looks at URLs as well as titles.
     */
    @Test public void theBookmarksSearchFiltersTheList() throws Exception {
        BrowserStore store = new BrowserStore(context);
        store.add("bookmarks", "Recipes", "https://food.example/", 200);
        store.add("bookmarks", "Trains", "https://rail.example/", 200);
        Browser browser = Browser.start();
        browser.menu("Bookmarks");
        ViewGroup wrap = (ViewGroup) shadowOf(Browser.dialog()).getView();
        ListView list = (ListView) wrap.getChildAt(1);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) wrap.getChildAt(0)).setText("RAIL");
        assertEquals(1, list.getAdapter().getCount());
    }
}
