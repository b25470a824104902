/*
 * Checks the pure address rules in UrlTools and QualenoNames with plain JUnit and no Android
 * runner. It covers how typed text becomes a URL or a search, which strings count as web
 * addresses, how a .qualeno host splits into an alias name and the rest, and how an alias plus a
 * registry target gives the final address. Each refusal is expected as an IllegalArgumentException
 * that carries a non-empty message.
 */
package studio.qualeno.chromebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The address and name rules that the address bar, links and Qualeno Names rest on. */
public class RulesTest {
    @Test public void navigateKeepsCompletesSearchesOrRefuses() {
        assertEquals("http://example.com/a?b", UrlTools.navigate(" http://example.com/a?b ", "Google"));
        assertEquals("https://example.com/path", UrlTools.navigate("example.com/path", "Google"));
        assertEquals("https://localhost:8080/x", UrlTools.navigate("localhost:8080/x", "Google"));
        assertEquals("https://docs.qualeno/intro", UrlTools.navigate("docs.qualeno/intro", "Google"));
        assertEquals("https://www.google.com/search?q=cats+%26+dogs", UrlTools.navigate("cats & dogs", "Google"));
        assertEquals("https://duckduckgo.com/?q=3.14", UrlTools.navigate("3.14", "No such engine"));
        // Blank input, the javascript:, file: and intent: schemes, and an http URL with no host
        // are all refused.
        for (String refused : new String[]{"  ", "javascript:alert(1)", "file:///etc/passwd", "intent://x#Intent;end", "http://"})
            assertFalse(assertThrows(IllegalArgumentException.class, () -> UrlTools.navigate(refused, "Google")).getMessage().isEmpty());
    }

    /**
     * The scheme is matched without regard to case, and a | in the query or an _ in the host is
     * accepted. A null value, other schemes, a missing host and a space in the host give false
     * rather than an exception.
     */
    @Test public void isWebNeedsHttpAndAHost() {
        for (String value : new String[]{"HTTPS://Example.com", "https://fonts.example/css?family=Roboto|Lato", "https://my_blog.example.net/"})
            assertTrue(value, UrlTools.isWeb(value));
        for (String value : new String[]{null, "", "ftp://example.com", "https://", "mailto:a@b.c", "http://exa mple.com"})
            assertFalse(value, UrlTools.isWeb(value));
        // host() drops the port, the path and the query, even a query that holds braces.
        assertEquals("example.com", UrlTools.host("https://example.com:8443/a"));
        assertEquals("my_blog.example.net", UrlTools.host("https://my_blog.example.net/a?b={c}"));
    }

    /**
     * Anything that is not an http(s) address whose top-level label is qualeno gives null, meaning
     * "not a Qualeno name", rather than an exception.
     */
    @Test public void parseFindsAliasesAndRefusesMalformedNames() {
        for (String other : new String[]{null, MainActivity.HOME, "about:blank", "https://qualeno.example.com/", "ftp://a.qualeno/"})
            assertNull(other, QualenoNames.parse(other));
        // The name is lowercased, while the rest keeps the path, query and fragment exactly as
        // typed.
        QualenoNames.Alias alias = QualenoNames.parse("https://My-Site.QUALENO/a/b?c=1#d");
        assertEquals("my-site", alias.name);
        assertEquals("/a/b?c=1#d", alias.rest);
        // These are refused: an empty label, a bare "qualeno", a nested label, a leading hyphen,
        // an underscore, and a 64-character label, one more than the registry stub's name pattern
        // allows.
        for (String bad : new String[]{"https://.qualeno/", "https://qualeno/", "https://a.b.qualeno/", "https://-a.qualeno/",
                "https://a_b.qualeno/", "https://" + "a".repeat(64) + ".qualeno/"})
            assertFalse(assertThrows(bad, IllegalArgumentException.class, () -> QualenoNames.parse(bad)).getMessage().isEmpty());
    }

    /**
     * The alias rest is appended to the target's path, so base/ plus /guide?x=1#top gives
     * base/guide?x=1#top. A bare "/" rest adds nothing. A target must be an https URL whose host
     * is neither .qualeno nor localhost.
     */
    @Test public void destinationCarriesThePathAndRefusesBadTargets() {
        QualenoNames.Alias alias = QualenoNames.parse("https://docs.qualeno/guide?x=1#top");
        assertEquals("https://site.example/base/guide?x=1#top", QualenoNames.destination(alias, "https://site.example/base/"));
        assertEquals("https://site.example/base", QualenoNames.destination(QualenoNames.parse("http://docs.qualeno/"), "https://site.example/base"));
        for (String target : new String[]{"http://site.example/", "https://other.qualeno/", "https://localhost/", "javascript:alert(1)", "nonsense"})
            assertThrows(target, IllegalArgumentException.class, () -> QualenoNames.destination(alias, target));
    }
}
