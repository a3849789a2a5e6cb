package unnamed;

/**
 * Settings shared by the menus, the match and the music player. GameScreen.buildSettings turns
 * the saved option states into these values.
 */
public final class Settings {
    /**
     * The sound prompt at the start sets this; record 2 keeps the choice as 1 for on and 0 for
     * off.
     */
    public static boolean soundOn;
    public static boolean vibrationOn;
    /** Rounds a fighter must win to take the match. */
    public static int winScore;
    /** Seconds per round, -1 for no limit. */
    public static int timeLimit;
    /** Computer level step of mode 0. */
    public static int levelStep;
    public static boolean retryOffered;
    public static boolean lockA;
    public static boolean lockB;
    public static boolean unlimitedTime;
    public static boolean autoRun;
}
