package studio.qualeno.chromebook;

/**
 * Chooses between the wide toolbar and the compact one that responsive() lays out for narrow
 * windows.
 */
final class BrowserLayout {
    private BrowserLayout() { }

    /** Windows narrower than 600 dp, phones in portrait and small split screens, are compact. */
    static boolean compact(int widthDp) { return widthDp < 600; }
}
