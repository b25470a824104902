package studio.qualeno.chromebook;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Turns what is typed in the address bar into an address to load, and answers the web-address
 * questions MainActivity asks before loading, bookmarking, sharing or downloading.
 */
final class UrlTools {
    private UrlTools() { }

    /** Search engines offered in settings; each index matches its entry in SEARCH. */
    static final String[] ENGINES = {"DuckDuckGo", "Google", "Bing", "Brave Search", "Startpage"};
    private static final String[] SEARCH = {
            "https://duckduckgo.com/?q=", "https://www.google.com/search?q=",
            "https://www.bing.com/search?q=", "https://search.brave.com/search?q=",
            "https://www.startpage.com/do/search?q="};

    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    private static final Pattern HOST_PORT = Pattern.compile("^[^\\s/?#:]+:\\d{1,5}([/?#].*)?$");
    private static final Pattern HOST = Pattern.compile(
            "^(localhost|([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z][a-z0-9-]*|\\d{1,3}(\\.\\d{1,3}){3})(:\\d{1,5})?$");

    /** True for an http or https address with a host; anything else, null included, is false. */
    static boolean isWeb(String value) {
        if (value == null || value.trim().isEmpty()) return false;
        try {
            URL url = new URL(value.trim());
            String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https")) && url.getHost().matches("\\S+");
        } catch (Exception error) { return false; }
    }

    /**
     * An http(s) address is kept, text that reads as an address gets https://, and anything else
     * becomes a search with the chosen engine. The messages of the exceptions are shown to the
     * user as they are.
     */
    static String navigate(String typed, String engine) {
        String value = typed == null ? "" : typed.trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Type an address or some search words.");
        boolean words = value.matches(".*\\s.*");
        if (!words && SCHEME.matcher(value).matches() && !HOST_PORT.matcher(value).matches()) {
            String scheme = value.substring(0, value.indexOf(':')).toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https"))
                throw new IllegalArgumentException("Qualeno opens web addresses only (http and https).");
            if (!isWeb(value)) throw new IllegalArgumentException("This address is not valid.");
            return value;
        }
        if (!words) {
            String host = value.split("[/?#]", 2)[0].toLowerCase(Locale.ROOT);
            if (HOST.matcher(host).matches()) {
                String address = "https://" + value;
                if (isWeb(address)) return address;
            }
        }
        int index = 0;
        for (int i = 0; i < ENGINES.length; i++) if (ENGINES[i].equals(engine)) index = i;
        try { return SEARCH[index] + URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException error) { throw new IllegalStateException(error); }
    }

    /** The host of an address, or the address itself when it has none. */
    static String host(String url) {
        try {
            String host = new URL(url).getHost();
            if (!host.isEmpty()) return host;
        } catch (Exception ignored) { }
        return url;
    }
}
