/*
 * Reads demo settings from application properties and builds the demo message. Mode 1 reads
 * ms-demoMode into demoEnabled, and modes 3 and 4 read ms-demoURL once and store the text that
 * getDemoText returns, so mode 1 must come first for demoEnabled to matter there.
 */
package common;

public final class Platform {

    private static int mode;

    private static String demoUrl;

    private static UrlRequest demoRequest;

    private static String demoText;

    private static int demoEnabled;

    public static void setMode(int newMode) {
        mode = newMode;
        if (mode == 1) {
            String value;
            if ((value = Text.getProperty("ms-demoMode")) != null) {
                demoEnabled = Integer.valueOf(value).intValue();
            }
        } else if (mode == 3 || mode == 4) {
            if (demoUrl == null) {
                demoUrl = Text.getProperty("ms-demoURL");
            }
            // A request is built only when an earlier mode-1 call set demoEnabled to 2 and a URL
            // exists.
            if (demoEnabled == 2 && demoUrl != null) {
                String[] prefixes = { Text.texts[2], Text.texts[3] };
                demoRequest = new UrlRequest(Text.texts[162], prefixes, 0);
            }
            String text = "";
            if (demoUrl != null) {
                // The URL replaces the first %U in text 160; without a URL, text 161 is used as it
                // stands.
                text = Text.formatText(160, new String[] { demoUrl });
            } else {
                text = Text.texts[161];
            }
            demoText = text;
        }
    }

    public static String getDemoText() {
        return demoText;
    }

    public static boolean isDemo() {
        if (demoEnabled != 0) {
            return true;
        }
        return false;
    }
}
