package studio.qualeno.chromebook;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads https://NAME.qualeno/... addresses and builds the real address to load from the target
 * that the Qualeno registry returns for NAME.
 */
final class QualenoNames {
    private QualenoNames() { }

    /** A typed .qualeno address: the lower-case name and the rest after the host. */
    static final class Alias {
        final String name, rest;
        Alias(String name, String rest) { this.name = name; this.rest = rest; }
    }

    private static final Pattern ADDRESS = Pattern.compile("(?i)^https?://([^/?#]*)(.*)$", Pattern.DOTALL);
    private static final Pattern LABEL = Pattern.compile("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$");

    /**
     * Null for anything that is not an http(s) address on a .qualeno host, an Alias for a valid
     * name, and IllegalArgumentException with a message for the user for a malformed one.
     */
    static Alias parse(String value) {
        if (value == null) return null;
        Matcher matcher = ADDRESS.matcher(value.trim());
        if (!matcher.matches()) return null;
        String host = matcher.group(1).toLowerCase(Locale.ROOT).replaceFirst(":\\d*$", "");
        if (!host.equals("qualeno") && !host.endsWith(".qualeno")) return null;
        String name = host.equals("qualeno") ? "" : host.substring(0, host.length() - ".qualeno".length());
        if (name.isEmpty()) throw new IllegalArgumentException("Type a name before .qualeno.");
        if (name.contains(".")) throw new IllegalArgumentException("Qualeno Names have no sub-names. Use NAME.qualeno.");
        if (!LABEL.matcher(name).matches())
            throw new IllegalArgumentException("A Qualeno name uses letters, digits and inner hyphens, up to 63 characters.");
        return new Alias(name, matcher.group(2));
    }

    /**
     * The registry's target with the typed path, query and fragment carried over; a target that
     * is not an https address on a real site is refused.
     */
    static String destination(Alias alias, String target) {
        URI uri = URI.create(target);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !host.contains(".")
                || host.endsWith(".qualeno") || host.endsWith("."))
            throw new IllegalArgumentException("The registry gave no usable address for " + alias.name + ".qualeno.");
        if (alias.rest.isEmpty() || alias.rest.equals("/")) return target;
        String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceFirst("/+$", "");
        return "https://" + uri.getRawAuthority() + path + alias.rest;
    }
}
