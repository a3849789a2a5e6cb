/*
 * Drives the game's front end on a 128x160 canvas: language choice, a sound prompt, an intro
 * slideshow, the title screen, the menu tree, character selection, the high-score table and the
 * saved options. The state number set through setState decides what runLoop does on each fixed 41
 * ms step and what paint draws. On the title screen, paint also starts the timed attract match.
 * Most screens share one static Menu whose numbered pages are built in loadMainMenu, and whose
 * option values are loaded from and saved back to numbered records of one record store. The usual
 * order is the constructor, begin, the language and sound screens, startIntro, the slides,
 * promptHighScore to the title, loadMainMenu on a key, showCharacterSelect, and finally
 * startMatch, which hands control to Engine.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import common.Platform;
import common.Resources;
import common.Text;

public final class GameScreen implements CommandListener
{

    /**
     * Set true on every runLoop call; nothing shown here clears it.
     */
    private boolean running;
    /**
     * Requests a full redraw on the next paint: setState and markRepaint set it, and paint clears
     * it at the end of every call. Many states redraw only the changing parts while it is false.
     */
    private static boolean dirty = false;
    /**
     * Deadline in milliseconds, whose meaning depends on the state. In the slides it is -1 while a
     * slide is still being revealed and then marks when it may advance. On the title screen it is
     * when the attract match starts (20 s). In the menus it is the 45 s idle timeout.
     */
    private long timer;
    /**
     * Screen state: 0 idle (runLoop and paint do nothing), 1 language list, 2 sound prompt,
     * 3/5/6/7 intro slides, 8 title, 9 a background-only blink screen drawn by paint, 10 menus, 11
     * character select.
     */
    private int state;

    /**
     * Name/value rows shown in the character panel; rebuilt from characterInfo on each full redraw
     * of state 11.
     */
    private String[][] infoRows = null;

    /**
     * Forces a full redraw from outside. repaintRequested is also set because state 10 turns it
     * into dirty at the start of its paint branch.
     */
    public static void markRepaint()
    {
        // Takes effect on the next paint in any state.
        dirty = true;
        repaintRequested = true;
    }

    private static Menu menu;
    /**
     * Reopened by each record helper and closed again after every operation, so no handle stays
     * open between calls.
     */
    private static RecordStore recordStore;
    /**
     * Blink phase on the title screen: toggled every 750 ms to show or hide the prompt text.
     */
    private boolean showMenu;
    /**
     * When true, the next paint only fills the screen and returns. nextSlide and startIntro set it
     * so that a skipped or new slide starts on a cleared screen.
     */
    private boolean visible;
    /**
     * Set by markRepaint and consumed only by paint in state 10.
     */
    private static boolean repaintRequested = false;
    private static Random random;
    /**
     * Time of the next blink toggle on the title and state-9 screens.
     */
    private long blinkTime;
    private Image slideImage;
    /**
     * Image whose reveal is in progress. When drawSlide sees a different image, it restarts the
     * reveal counters.
     */
    private Image lastSlide;
    private Image background;
    private Image titleImage;
    private Image charactersImage;
    /**
     * Time of the next fixed step in runLoop; it advances by tickInterval per step, and setState
     * resets it to the current time.
     */
    private long nextTick;
    private int tickInterval;
    /**
     * Frame counter for the slide reveal, advanced once per runLoop step in states 3, 5, 6 and 7.
     */
    private int slideFrame;
    /**
     * Value of slideFrame when drawSlide last drew, so each call draws only the strips revealed
     * since then.
     */
    private int slideDrawn;

    /**
     * Resets the key queue, initialises Engine, and takes Engine's shared menu. It then builds a
     * second, separate Menu used as the character info panel, adds the language list as page 0 of
     * the shared menu, and sets a 41 ms step (about 24 steps a second). firstRun is not read here.
     */
    public GameScreen(boolean firstRun)
    {
        // Head and tail are zeroed before setState also zeroes them, so no queued key is read
        // during Engine.init.
        Engine.keyHead = 0;
        Engine.keyTail = 0;
        setState(0);
        random = new Random();
        Engine.init();
        menu = Engine.getMenu();
        menu.setFramed(true);

        selectionPanel = new Menu();
        selectionPanel.setLooping(true);
        // Configures selectionPanel's looping, colours, padding and frame; it is only drawn in
        // state 11.
        selectionPanel.clearWrapFlag(false);
        selectionPanel.setNormalColor(16777215);
        selectionPanel.setItemColor(12632256);
        selectionPanel.setSelectedColor(16776960);
        selectionPanel.setDisabledColor(3158064);
        selectionPanel.setLayoutPadding(8, 0);
        selectionPanel.setFramed(true);

        String[] languages = new String[6];
        languages[0] = "English";
        languages[1] = "Fran\u00e7ais";
        languages[2] = "Italiano";
        languages[3] = "Deutsch";
        languages[4] = "Espa\u00f1ol";
        languages[5] = "Portugu\u00eas";
        // Page 0 has a null title because the text files are not loaded yet. The language names
        // are written in their own languages so they read correctly before any text is loaded.
        menu.addEntry(null, languages);
        // Step length in milliseconds used by runLoop to pace its fixed steps.
        tickInterval = 41;
    }

    /**
     * Starts the front end. With several languages it opens page 0 and waits in state 1 for a
     * choice. Otherwise it loads the English texts and goes straight to the sound prompt in state
     * 2.
     */
    public final void begin()
    {
        if (Engine.multiLanguage)
        {
            menu.openMenu(0, true);
            setState(1);
            return;
        }
        Text.loadTexts("/texts_en.dat");
        setState(2);
    }

    /**
     * Enters the intro. visible makes the next paint clear the screen. timer = 0 makes the
     * nextSlide call pass its "now >= timer" test at once, so the first slide image is loaded and
     * state 3 begins immediately.
     */
    public final void startIntro()
    {
        visible = true;
        timer = 0L;
        loadOptionStates();
        nextSlide(3, 65544);

        // The DevCredit property decides whether runLoop inserts states 5 and 6 (two extra slides)
        // after state 3 or jumps straight to state 7.
        String devCred = Text.getProperty("DevCredit");
        if (devCred != null && devCred.equals("1"))
        {
            showDevCredit = true;
        }

        // Background and title are preloaded here so the title screen does not have to load them
        // after the slides.
        background = ensureImage(65555, background);
        titleImage = ensureImage(65550, titleImage);

    }

    /**
     * Called when play ends; returns to the title or menus through the same path as the idle
     * timeout, but with music on.
     */
    public final void endGame()
    {
        promptHighScore(true);
    }

    /**
     * Chooses where to go after play or a timeout. There are three cases. In mode 1 with a round
     * count above the lowest stored score, a name-entry Form is shown. In mode 0 with round 8 or
     * more, the menu page 12 message is shown. Otherwise the title screen (state 8) is shown. In
     * every case it then frees the slide images, clears the mode, and arms the 20 s attract timer.
     */
    private void promptHighScore(boolean playMusic)
    {
        // Reloading the saved options first makes menu values and sound settings match the record
        // store before any music is started.
        loadOptionStates();
        Engine.resetAudio();
        if (playMusic)
        {
            Engine.playSound(0);
        }
        // getField(39) is the score of the 20th and lowest entry, because the table holds
        // name/score pairs at slots 0 to 39. With a fresh table every score is "0", so any round
        // count of 1 or more qualifies.
        if (Engine.getMode() == 1
                && Engine.getRound() > Integer.parseInt(getField(39, new String(readRecord(5)))))
        {
            // State 0 makes runLoop and paint idle while the LCDUI Form covers the canvas.
            // commandAction takes over from here.
            setState(0);
            okCommand = new Command(Text.getString(36), 8, 0);
            cancelCommand = new Command(Text.getString(37), 8, 0);
            Form form = new Form(Text.getString(35));
            // Accepts at most 5 characters. The constraint 524288 is TextField.NON_PREDICTIVE with
            // ANY input.
            nameField = new TextField(Text.getString(35),
                                      "", 5, 524288);
            form.append(nameField);
            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
            // The listener is set after the Form is shown, and both commands are ITEM type (8).
            // commandAction compares by reference against these exact Command objects.
            Display.getDisplay(Engine.midlet).setCurrent(form);
            form.setCommandListener(this);
        }
        else if (Engine.getMode() == 0 && Engine.getRound() >= 8)
        {
            loadMainMenu(true);
            menu.openMenu(12, true);
        }
        else
        {
            if (background == null)
            {
                background = ensureImage(65555, background);
            }
            if (titleImage == null)
            {
                titleImage = ensureImage(65550, titleImage);
            }
            setState(8);
        }

        // lastSlide is cleared as well, so a later drawSlide treats any image as new.
        lastSlide = null;
        slideImage = null;
        System.gc();

        // -1 is passed so no game mode stays selected while on the front end.
        Engine.selectMode(-1);

        blinkTime = System.currentTimeMillis();
        // The title screen starts the attract match from paint once this deadline passes, unless a
        // key loads the menu first.
        timer = System.currentTimeMillis() + 20000L;
    }

    /**
     * Shown at the end of a demo. It loads the main menu with music and opens page 22, which holds
     * the device info text, then arms the same 20 s timer as promptHighScore.
     */
    public final void showDemoEnd()
    {
        loadOptionStates();
        Engine.playSound(0);

        loadMainMenu(true);
        menu.openMenu(22, true);

        lastSlide = null;
        slideImage = null;

        System.gc();

        Engine.selectMode(-1);
        background = ensureImage(65555, background);
        blinkTime = System.currentTimeMillis();
        timer = System.currentTimeMillis() + 20000L;
    }

    public final void showMainMenu()
    {
        loadMainMenu(true);
    }

    /**
     * Rebuilds the whole shared menu from the current language texts. It resets the upsell mode,
     * builds every page in a fixed order, links pages, and applies demo restrictions. It then
     * loads saved option values, generates the menu backdrop, and opens page 1 in state 10. It
     * must be called again after the language changes, because every label is copied in here.
     */
    private void loadMainMenu(boolean playMusic)
    {
        // The title image is not needed in the menus; dropping it before gc frees memory for the
        // pages and the generated backdrop.
        titleImage = null;
        System.gc();

        // Coming from the title (state 8), the title stays on screen, so the loading screen is
        // drawn only from other states.
        if (state != 8)
        {
            Engine.drawLoading(Text.getBufferGraphics());
            Engine.canvas.flushGraphics();
        }

        setState(10);

        upsellMode = 0;
        String rv = Text.getProperty("");
        if (rv != null)
        {
            // upsellMode 0 shows no update item. 1 adds an item that opens a text page. 2 adds an
            // item that opens a URL and exits.
            upsellMode = Integer.valueOf(rv);
        }

        if (upsellMode != 0)
        {
            String url = Text.getProperty("ms-upSellURL");

            // Mode 2 is dropped to 0 without a URL, because its menu item would have nothing to
            // open.
            if (upsellMode == 2 && url == null)
            {
                upsellMode = 0;
            }
            else if (upsellMode == 1)
            {
                // With a URL, text 168 is formatted with it; without one, fixed text 169 is used
                // instead.
                if (url != null)
                    updateText = Text.formatText(168, new String[]
                    {
                        url
                    });
                else
                {
                    updateText = Text.texts[169];
                }

            }
        }

        try
        {
            // A NullPointerException from Platform.setMode is ignored so menu building continues.
            Platform.setMode(3);
        }
        catch (NullPointerException e)
        {

        }

        deviceInfo = Platform.getDemoText();
        menu.clearEntries();

        Text.getString(0).equals("1");

        // Indexed by selectedIndex 0 to 7 on the character select screen; painted as the panel
        // title.
        characterNames = new String[]
        {
            "AKIRA", "JEFFRY", "KAGE", "", "", "WOLF", "JACKY", "SARAH"
        };
        // One row per character, in the same order as characterNames. The first three columns are
        // shown in the panel as name, text 76 and text 77, the third being the number stored as a
        // string.
        characterInfo = new String[][]
        {
            {
                "", Text.getString(91), "25", Text.getString(89), Text.getString(92), Text.getString(85), Text.getString(93)
            },
            {
                "Jeffry McWild", Text.getString(94), "36", Text.getString(89), Text.getString(95), Text.getString(86), Text.getString(96)
            },
            {
                "Kage Maru", Text.getString(91), "21", Text.getString(89), Text.getString(97), Text.getString(87), Text.getString(98)
            },
            {
                "", Text.getString(99), "18", Text.getString(90), Text.getString(100), Text.getString(85), Text.getString(101)
            },
            {
                "", Text.getString(102), "53", Text.getString(89), Text.getString(103), Text.getString(87), Text.getString(104)
            },
            {
                "Wolf Hawkfield", Text.getString(105), "27", Text.getString(89), Text.getString(106), Text.getString(85), Text.getString(107)
            },
            {
                "Jacky Bryant", Text.getString(108), "22", Text.getString(89), Text.getString(109), Text.getString(86), Text.getString(110)
            },
            {
                "Sarah Bryant", Text.getString(108), "20", Text.getString(90), Text.getString(111), Text.getString(88), Text.getString(112)
            },
        };

        String[] languages = new String[6];
        languages[0] = "English";
        languages[1] = "Fran\u00e7ais";
        languages[2] = "Italiano";
        languages[3] = "Deutsch";
        languages[4] = "Espa\u00f1ol";
        languages[5] = "Portugu\u00eas";

        String[] mainItems;
        // Four layouts for the main page. With upsell, text 167 is inserted as the third item. In
        // demo mode "2", text 163 is prepended. The link setup below counts on exactly these
        // positions.
        if (upsellMode != 0 && Platform.isDemo())
        {
            if (Text.getProperty("ms-demoMode") != null && Text.getProperty("ms-demoMode").equals("2"))
            {
                mainItems = new String[]
                {
                    Text.getString(163), Text.getString(24), Text.getString(25), Text.getString(167),
                    Text.getString(26), Text.getString(27), Text.getString(28), Text.getString(29)
                };
            }
            else
            {
                mainItems = new String[]
                {
                    Text.getString(24), Text.getString(25), Text.getString(167), Text.getString(26),
                    Text.getString(27), Text.getString(28), Text.getString(29)
                };
            }
        }
        else if (upsellMode != 0)
        {
            mainItems = new String[]
            {
                Text.getString(24), Text.getString(25), Text.getString(167), Text.getString(26),
                Text.getString(27), Text.getString(28), Text.getString(29)
            };
        }
        else if (Platform.isDemo())
        {
            if (Text.getProperty("ms-demoMode") != null && Text.getProperty("ms-demoMode").equals("2"))
            {
                mainItems = new String[]
                {
                    Text.getString(163), Text.getString(24), Text.getString(25), Text.getString(26),
                    Text.getString(27), Text.getString(28), Text.getString(29)
                };
            }
            else
            {
                mainItems = new String[]
                {
                    Text.getString(24), Text.getString(25), Text.getString(26), Text.getString(27),
                    Text.getString(28), Text.getString(29)
                };
            }
        }
        else
        {
            mainItems = new String[]
            {
                Text.getString(24), Text.getString(25), Text.getString(26), Text.getString(27),
                Text.getString(28), Text.getString(29)
            };
        }
        // In demo builds the play label is replaced by text 164. It sits at index 1 when item 163
        // was prepended and at index 0 otherwise.
        if (Platform.isDemo())
        {
            if (Text.getProperty("ms-demoMode") != null && Text.getProperty("ms-demoMode").equals("2"))
            {
                mainItems[1] = Text.getString(164);
            }
            else
            {
                mainItems[0] = Text.getString(164);
            }
        }

        String[] modeItems = new String[]
        {
            Text.getString(30),
            Text.getString(31),
            Text.getString(32),
            Text.getString(33)
        };
        String[] scoreItems = new String[]
        {
            Text.getString(115)
        };
        String[] settingsItems = new String[]
        {
            Text.getString(38),
            Text.getString(39)
        };
        // Three option rows for page 5, whose first string is the row label. Each row's position
        // among its values is the byte saved in record 1 and mapped through optionValueTable rows
        // 0 to 2. For example, saved byte 2 in timeRow is "30" and maps to 30.
        String[][] gameSettingGroups = new String[3][];
        String[] countRow = new String[6];
        countRow[0] = Text.getString(40);
        countRow[1] = "1";
        countRow[2] = "2";
        countRow[3] = "3";
        countRow[4] = "4";
        countRow[5] = "5";
        gameSettingGroups[0] = countRow;
        String[] timeRow = new String[8];
        timeRow[0] = Text.getString(41);
        timeRow[1] = "10" + Text.getString(42);
        timeRow[2] = "20" + Text.getString(42);
        timeRow[3] = "30" + Text.getString(42);
        timeRow[4] = "40" + Text.getString(42);
        timeRow[5] = "50" + Text.getString(42);
        timeRow[6] = "60" + Text.getString(42);
        // Timed entries are the count followed by the unit from text 42; the last value (text 43)
        // pairs with -1 in optionValueTable.
        timeRow[7] = Text.getString(43);
        gameSettingGroups[1] = timeRow;
        String[] levelRow = new String[5];
        levelRow[0] = Text.getString(44);
        levelRow[1] = Text.getString(45);
        levelRow[2] = Text.getString(46);
        levelRow[3] = Text.getString(47);
        levelRow[4] = Text.getString(48);
        gameSettingGroups[2] = levelRow;

        // Two on/off rows for page 6, saved as the first two bytes of record 2. Value 1 is on,
        // which applySoundOption tests for.
        String[][] soundGroups = new String[2][];
        String[] soundRow = new String[3];
        soundRow[0] = Text.getString(80);
        soundRow[1] = Text.getString(52);
        soundRow[2] = Text.getString(51);
        soundGroups[0] = soundRow;
        String[] vibrationRow = new String[3];
        vibrationRow[0] = Text.getString(50);
        vibrationRow[1] = Text.getString(52);
        vibrationRow[2] = Text.getString(51);
        soundGroups[1] = vibrationRow;
        String[] helpItems = new String[]
        {
            Text.getString(54),
            Text.getString(56),
            Text.getString(55)
        };
        String version = Engine.midlet.getAppProperty("MIDlet-Version");
        String helpText1 = Text.getString(60);
        String helpText2 = Text.getString(61);
        String helpText3 = Text.getString(63);
        String demoText = Text.getString(155);
        String aboutText = null;
        String devCred = Text.getProperty("DevCredit");
        if (devCred != null && devCred.equals("1"))
        {
            // The about text differs only in its closing text, chosen by DevCredit just like the
            // intro credit slides.
            aboutText = Text.getString(64) + version + Text.getString(65);
        }
        else
        {
            aboutText = Text.getString(64) + version + Text.getString(66);
        }

        String[] yesNoItems = new String[]
        {
            Text.getString(2),
            Text.getString(3)
        };

        String[] pauseItems = new String[]
        {
            Text.getString(67),
            Text.getString(39),
            Text.getString(68)
        };

        // Pages are numbered in the order added here: 0 languages, 1 main, 2 modes, 3 scores, 4
        // settings, 5 and 6 the option groups, 7 help, 8 about, 9 and 10 yes/no pages, 14 the
        // score table, 17 pause, 20 the update text, 21 a yes/no, 22 device info, 23 to 25 the
        // help texts, 26 the demo text. setLink, openMenu and the runLoop switch all use these
        // numbers.
        menu.addEntry(Text.getString(113), languages);
        // The page-1 and page-2 titles are changed for demo builds.
        if (Platform.isDemo())
        {
            menu.addEntry(Text.getString(164), mainItems);
            menu.addEntry(Text.getString(164), modeItems);
        }
        else
        {
            menu.addEntry(Text.getString(70), mainItems);
            menu.addEntry(Text.getString(24), modeItems);
        }
        menu.addEntry(Text.getString(25), scoreItems);
        menu.addEntry(Text.getString(26), settingsItems);
        menu.addGroupEntry(Text.getString(38), gameSettingGroups);
        menu.addGroupEntry(Text.getString(39), soundGroups);
        menu.addEntry(Text.getString(27), helpItems);
        menu.addTextEntry(Text.getString(28), aboutText);
        menu.addEntry(Text.getString(71), yesNoItems);
        menu.addEntry(Text.getString(72), yesNoItems);
        menu.addTextEntry(Text.getString(53), Text.getString(59));
        menu.addTextEntry(Text.getString(57), Text.getString(58));
        menu.addTextEntry(null, "");
        menu.addTextEntry(Text.getString(25), "");
        menu.addTextEntry("", "");
        menu.addTextEntry("", "");
        menu.addEntry(Text.getString(73), pauseItems);
        menu.addEntry(Text.getString(74), yesNoItems);
        menu.addTextEntry("", "");
        menu.addTextEntry(Text.getString(167), updateText);
        menu.addEntry(Text.getString(162), yesNoItems);
        menu.addTextEntry(Text.getString(165), deviceInfo);
        menu.addTextEntry(Text.getString(54), helpText1);
        menu.addTextEntry(Text.getString(56), helpText2);
        menu.addTextEntry(Text.getString(55), helpText3);
        menu.addTextEntry(Text.getString(164), demoText);

        // i walks the main page's item positions to attach links. Play and High Scores have no
        // link and are handled in runLoop. For example, with no upsell and no demo, i reaches 2,
        // giving item 2 to page 4 (settings), item 3 to 7 (help), item 4 to 8 (about) and item 5
        // to 9 (quit confirm).
        int i = 1;
        if (Platform.isDemo() && Text.getProperty("ms-demoMode")
                != null && Text.getProperty("ms-demoMode").equals("2"))
        {
            menu.setLink(1, 1, -1);
            i++;
        }
        i++;
        if (upsellMode == 2)
        {
            // A -1 link leaves the upsell item to runLoop, which opens the URL.
            menu.setLink(1, i, -1);
            i++;
        }
        else if (upsellMode == 1)
        {
            // In mode 1 this link is set, but runLoop skips followLink for item 2 and opens page
            // 20 instead.
            menu.setLink(1, i, 4);
            i++;
        }
        menu.setLink(1, i, 4);
        i++;
        menu.setLink(1, i, 7);
        i++;
        menu.setLink(1, i, 8);
        i++;
        menu.setLink(1, i, 9);
        // Settings items open the two option groups. Pause item 1 opens the sound options and item
        // 2 opens yes/no page 10.
        menu.setLink(4, 0, 5);
        menu.setLink(4, 1, 6);
        menu.setLink(17, 1, 6);
        menu.setLink(17, 2, 10);

        // Demo builds link play to the demo text page 26, which links back to the mode list. They
        // reset the sound option and disable the items not allowed in a demo.
        if (Platform.isDemo())
        {
            menu.setLink(1, 1, 26);
            menu.setLink(26, 0, 2);
            menu.setValue(6, 0, 0);
            menu.disableItem(2, 1, false);
            menu.disableItem(2, 3, false);
            menu.disableItem(4, 0, false);
            // ms-demoMode is read without a null check here, unlike the earlier tests.
            if (Text.getProperty("ms-demoMode").equals("2"))
            {
                menu.disableItem(1, 2, false);
            }
            else
            {
                menu.disableItem(1, 1, false);
            }

        }

        // The three help items each open one help text page.
        menu.setLink(7, 0, 23);
        menu.setLink(7, 1, 24);
        menu.setLink(7, 2, 25);

        // Saved option bytes are loaded after all pages exist, because setValues writes into pages
        // 5, 6 and 19.
        loadOptionStates();
        Engine.resetAudio();
        if (playMusic)
        {
            Engine.playSound(0);
        }

        if (background == null)
        {
            background = ensureImage(65555, background);
        }

        System.gc();
        // Generates a 120x130 backdrop with one int per pixel. Each row has a base colour that is
        // lowest-offset at row 53 and darker with distance from it. For example, row 0 gives
        // (53*53 = 2809) >> 8 = 10 steps and row 129 gives (76*76 = 5776) >> 8 = 22 steps.
        int[] pixelData = new int[15600];

        for (int row = 0; row < 130; row++)
        {
            int rowStart = row * 120;
            int rowColor = -3615771 - ((row - 53) * (row - 53) >> 8) * 131585;
            for (int col = 0; col < 120; col++)
            {
                int index = col + rowStart;
                // pattern is a 4x4 cell index. After masking with 0x15 only bit 0 (column parity)
                // and bit 2 (row parity) can survive, since pattern is at most 15. So the three
                // cases shade three corners of every 2x2 block and leave the fourth unchanged.
                int pattern = (col & 3) + ((row & 3) << 2);
                int color = rowColor;

                switch (pattern & 0x15)
                {
                    case 0:
                        color -= 392454;
                        break;
                    case 4:
                        color += 261636;
                        break;
                    case 5:
                        color -= 196355;
                        break;
                    default:
                        break;
                }

                // The mask clears the top byte and the lowest 3, 2 and 3 bits of red, green and
                // blue, so neighbouring rows fall onto the same coarse levels.
                pixelData[index] = color & 0xf8fcf8;
            }
        }

        Image logoImage = loadImage(65548);

        Image[] images = new Image[9];
        // Only slot 4 of the nine menu images is filled, with the generated backdrop; the others
        // stay null.
        images[4] = Image.createRGBImage(pixelData, 120, 130, false);
        menu.setImages(images);

        System.gc();
        menu.setScrollUpImage(loadImage(65549));
        menu.setScrollDownImage(loadImage(65546));
        menu.setLooping(true);
        setupMenuSize();
        menu.openMenu(1, true);

        // Arms the 45 s idle timeout; runLoop returns to the title when it passes on pages 1, 2 or
        // 4.
        timer = System.currentTimeMillis() + 45000L;
        // Clearing the key state stops the key that opened the menu from also acting on page 1.
        Engine.gameAction = 0;
        Engine.keyCode = 0;
        dirty = true;

        Text.refresh();
    }

    /**
     * Enters character select in state 11. It loads the portrait sheet and, in demo builds, a
     * separate demo sheet; if that load fails, the demo image stays null. It opens the empty page
     * 13 as the frame under the portraits.
     */
    public final void showCharacterSelect()
    {
        setState(11);
        charactersImage = ensureImage(65552, charactersImage);

        if (Platform.isDemo())
        {
            pixels = new int[550];
            for (int i = 0; i < pixels.length; i++)
            {
                pixels[i] = -858993460;
            }
            try
            {
                demoCharactersImage = Image.createImage("/vfm_demo_characters.png");
            }
            catch (Exception e)
            {

            }
        }

        menu.openMenu(13, false);
    }

    /**
     * Leaves the front end. State 0 stops this class from acting, the chosen character is passed
     * to Engine, and all large images are dropped before gc so the match has memory. It then
     * switches Engine to screen 10.
     */
    private void startMatch()
    {
        setState(0);
        Text.state = 100;

        Engine.applyCharacter(selectedIndex);

        charactersImage = null;
        slideImage = null;
        background = null;
        titleImage = null;
        lastSlide = null;

        System.gc();
        Engine.setScreen(10);
    }


    /**
     * Draws the current state. When dirty is false, most states draw only what changed. In state
     * 8, paint also starts the attract match when the title timer runs out. dirty is cleared on
     * every pass that gets past the visible check.
     */
    public final void paint(Graphics g)
    {
        // One frame of plain fill after startIntro or a skipped slide; the actual state is drawn
        // on the next paint.
        if (visible)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 160);
            visible = false;
            return;
        }

        int i, j;

        switch (state)
        {
            // The language list is drawn only when the menu reports something to repaint. It is
            // centred horizontally and placed 16 px below vertical centre.
            case 1:

                if (menu.getPaintFlags() != 0)
                {
                    g.setColor(12634064);
                    g.fillRect(0, 0, 128, 160);
                    menu.setPosition(64 - (menu.getWidth() >> 1),
                                     80 - (menu.getHeight() >> 1) + 16);
                    menu.draw(g);
                    Engine.drawSoftKeys(g, 0, -1);
                }

                break;

            // The sound prompt is drawn once per dirty: a shape, message text 78, and yes/no
            // labels at the two bottom corners.
            case 2:

                if (dirty)
                {
                    g.setColor(12634064);
                    g.fillRect(0, 0, 128, 160);

                    g.setColor(10528688);
                    g.fillTriangle(39, 80, 79, 40, 79, 120);

                    g.fillRect(39, 60, 40, 40);

                    g.setFont(Font.getFont(0, 1, 0));

                    Menu.drawText(g, Text.getString(78), 64, 80 + g.getFont().getHeight() / 5, 65, 16777215, 0);

                    String leftLabel = Text.getString(2);
                    String rightLabel = Text.getString(3);
                    // When Engine reports swapped soft keys, the labels trade corners so each
                    // still sits over its key.
                    if (Engine.swapSoftKeys)
                    {
                        String swap = leftLabel;
                        leftLabel = rightLabel;
                        rightLabel = swap;
                    }
                    Menu.drawText(g, leftLabel, 4, 154, 68, 16777215, 0);
                    Menu.drawText(g, rightLabel, 124, 154, 72, 16777215, 0);

                }
                break;

            // Slides 3 and 6 are centred and revealed with direction 1 (from the right); slide 5
            // uses direction 0; slide 7 is the full-screen background at 0,0.
            case 3:

                i = 64 - (slideImage.getWidth() >> 1);
                j = 80 - (slideImage.getHeight() >> 1);
                drawSlide(g, slideImage, i, j, 1, 20, 3);
                break;

            case 5:

                i = 64 - (slideImage.getWidth() >> 1);
                j = 80 - (slideImage.getHeight() >> 1);
                drawSlide(g, slideImage, i, j, 0, 20, 3);
                break;

            case 6:

                i = 64 - (slideImage.getWidth() >> 1);
                j = 80 - (slideImage.getHeight() >> 1);
                drawSlide(g, slideImage, i, j, 1, 20, 3);
                break;

            case 7:

                drawSlide(g, slideImage, 0, 0, 0, 20, 3);
                break;

            // Title screen. A dirty frame draws background and title in full. After the 20 s timer
            // it starts an attract match with a random character. Otherwise every 750 ms it
            // redraws and toggles the prompt text.
            case 8:

                if (dirty)
                {
                    g.drawImage(background, 0, 0, 20);
                    g.drawImage(titleImage, 0, 0, 20);
                }
                else if (System.currentTimeMillis() >= timer)
                {

                    Engine.selectMode(4);
                    // nextInt() & 7 keeps the low three bits, giving a character index from 0 to 7
                    // even when nextInt is negative.
                    selectedIndex = random.nextInt() & 7;
                    startMatch();

                }
                else if (System.currentTimeMillis() >= blinkTime)
                {
                    showMenu = !showMenu;
                    blinkTime = System.currentTimeMillis() + 750L;

                    drawBackground(g);

                    if (titleImage != null)
                    {
                        g.drawImage(titleImage, 0, 0, 20);
                    }

                    if (showMenu)
                    {
                        g.setFont(Font.getFont(0, 1, 0));
                        Menu.drawText(g,
                                      Text.getString(147),
                                      64,
                                      120,
                                      65,
                                      16776960,
                                      0);
                    }

                    if (Platform.isDemo())
                    {
                        g.setFont(Font.getFont(0, 1, 0));
                        Menu.drawText(g,
                                      Text.getString(164),
                                      64,
                                      140,
                                      65,
                                      16776960,
                                      0);
                    }
                }

                break;
            // Background only, with a 750 ms blink timer; nothing shown here sets state 9.
            case 9:

                if (dirty)
                {
                    g.drawImage(background, 0, 0, 20);
                }
                else
                {
                    if (System.currentTimeMillis() >= blinkTime)
                    {
                        showMenu = !showMenu;
                        blinkTime = System.currentTimeMillis() + 750L;
                        drawBackground(g);
                    }
                }

                break;

            // Menu screens. A full redraw repaints background and soft-key labels and re-centres
            // the menu. It happens when dirty was requested or the menu reports -1 for its paint
            // flags. The menu itself is drawn every time, so it can update just its own area.
            case 10:

                if (repaintRequested)
                {
                    dirty = true;
                    repaintRequested = false;
                }

                if (dirty || menu.getPaintFlags() == -1)
                {
                    drawBackground(g);
                    menu.setRedraw(true);
                    // Because of operator precedence the y value is (160 - height) >> 1, which
                    // centres the menu vertically.
                    menu.setPosition(64 - (menu.getWidth() >> 1),
                                     160 - menu.getHeight() >> 1);
                    int curMenu = menu.getCurrentMenu();

                    // Pages 26 and 22 get their own bottom labels and swap sides with
                    // Text.swapSoftKeys. On page 22 the text 158 label appears only in demo mode
                    // "2".
                    if (curMenu == 26)
                    {
                        g.setFont(Font.getFont(0, 1, 8));
                        if (Text.swapSoftKeys)
                        {

                            Menu.drawText(g, Text.getString(157), 5, 159, 36, 16776960, 0);

                            Menu.drawText(g, Text.getString(156), 125, 159, 40, 16776960, 0);

                        }
                        else
                        {

                            Menu.drawText(g, Text.getString(156), 5, 159, 36, 16776960, 0);

                            Menu.drawText(g, Text.getString(157), 125, 159, 40, 16776960, 0);
                        }
                    }
                    else if (curMenu == 22)
                    {
                        g.setFont(Font.getFont(0, 1, 8));

                        if (Text.swapSoftKeys)
                        {
                            if (Text.getProperty("ms-demoMode").equals("2"))
                            {
                                Menu.drawText(g, Text.getString(158), 125, 159, 40, 16776960, 0);

                            }

                            Menu.drawText(g, Text.getString(159), 5, 159, 36, 16776960, 0);

                        }
                        else
                        {
                            if (Text.getProperty("ms-demoMode").equals("2"))
                            {
                                Menu.drawText(g, Text.getString(158), 5, 159, 36, 16776960, 0);

                            }

                            Menu.drawText(g, Text.getString(159), 125, 159, 40, 16776960, 0);

                        }
                    }
                    else if (curMenu == 8
                             || curMenu == 14
                             || curMenu == 23
                             || curMenu == 24
                             || curMenu == 25)
                    {
                        // These pages pass -1 instead of 0 as the first soft-key argument; the
                        // rest use 0 and 1.
                        Engine.drawSoftKeys(g, -1, 1);
                    }
                    else
                    {
                        Engine.drawSoftKeys(g, 0, 1);
                    }

                }

                // In upsell or demo builds the menu is forced to redraw in full every paint.
                if (upsellMode != 0 || Platform.isDemo())
                {
                    menu.setRedraw(true);
                }
                menu.draw(g);

                break;

            // Character select. Without dirty, only the info panel is redrawn. A full redraw
            // rebuilds the panel rows for the selected character, resets the per-row arrays when
            // the selection changed, draws the portrait frame from page 13 near the bottom, and
            // outlines the selected portrait.
            case 11:

                if (!dirty)
                {
                    selectionPanel.setRedraw(true);
                    selectionPanel.showTable = true;
                    drawingSelection = true;
                    selectionPanel.draw(g);
                    drawingSelection = false;
                }
                else
                {
                    drawBackground(g);

                    selectionPanel.setLooping(true);
                    selectionPanel.setSize(120, 130);

                    selectionPanel.setPosition(64 - (selectionPanel.getWidth() >> 1), 3);
                    selectionPanel.setTitle(characterNames[selectedIndex]);
                    infoRows = new String[][]
                               {
                                      new String[]
                                      {
                                          Text.getString(75), characterInfo[selectedIndex][0]
                                      },
                                      new String[]
                                      {
                                          Text.getString(76), characterInfo[selectedIndex][1]
                                      },
                                      new String[]
                                      {
                                          Text.getString(77), characterInfo[selectedIndex][2]
                                      }
                    };
                    selectionPanel.setOptionValues(infoRows);
                    selectionPanel.setRedraw(true);
                    selectionPanel.showTable = true;

                    // lastSelected starts at -1, so the first full redraw always goes through
                    // here. Nulling selectionScores makes the block below allocate new per-row
                    // arrays sized to infoRows.
                    if (lastSelected != selectedIndex)
                    {
                        lastSelected = selectedIndex;
                        if (selectionScores != null)
                        {
                            selectionLevels =
                            selectionScores =
                            selectionBonus = selectionTimes = null;
                            selectionLocked = null;
                            selectionTimers = null;
                        }
                    }

                    if (selectionScores == null)
                    {
                        selectionTimers = new long[infoRows.length];
                        selectionLocked = new boolean[infoRows.length];
                        selectionLevels = new int[infoRows.length];
                        selectionScores = new int[infoRows.length];
                        selectionBonus = new int[infoRows.length];
                        selectionTimes = new int[infoRows.length];

                        for (i = 0; i < selectionScores.length; i++)
                        {
                            selectionTimers[i] = 0L;
                            // Each row starts at score -2000 with zero level, bonus and time, not
                            // locked.
                            selectionScores[i] = -2000;
                            selectionLevels[i] = 0;
                            selectionBonus[i] = 0;
                            selectionTimes[i] = 0;
                            selectionLocked[i] = false;
                        }
                    }

                    // drawingSelection is true only while selectionPanel draws.
                    drawingSelection = true;
                    selectionPanel.draw(g);
                    drawingSelection = false;

                    menu.showTable = false;

                    menu.setLooping(false);
                    menu.setTitle((String) null);
                    menu.setWrappedText("");
                    // The frame is 18 px taller than the portrait sheet and sits 10 px above the
                    // bottom edge, centred horizontally.
                    menu.setSize(120, charactersImage.getHeight() + 18);
                    menu.setPosition(64 - (menu.getWidth() >> 1),
                                     160 - menu.getHeight() - 10);
                    menu.setRedraw(true);
                    menu.draw(g);

                    // Anchor 3 is HCENTER | VCENTER, so the sheet is centred 4 px above the
                    // frame's middle. Demo builds draw the demo sheet here, but the highlight
                    // below still measures charactersImage.
                    g.drawImage((!Platform.isDemo() ? charactersImage : demoCharactersImage),
                                64,
                                (menu.getTop() + (menu.getHeight() >> 1) - 4),
                                3);

                    // Portraits form a 4-wide, 2-row grid with a 28 px column step and 25 px row
                    // step. For example, index 6 gives row 1 and column 2, so ix = 64 - width/2 +
                    // 56 and iy is 25 px below row 0.
                    i = selectedIndex >> 2;
                    j = selectedIndex - (i << 2);
                    int ix = 64 - (charactersImage.getWidth() >> 1) + j * 28;
                    int iy = 9 + menu.getTop() + i * 25 + (menu.getHeight() >> 1) - 37;
                    // Two nested rectangles form the highlight box, the inner one 1 px inside the
                    // outer.
                    g.setColor(10066329);
                    g.drawRect(ix, iy, 25, 22);
                    g.setColor(16777215);
                    g.drawRect(ix + 1, iy + 1, 23, 20);
                }

                if (dirty)
                {
                    Engine.drawSoftKeys(g, 0, 1);
                }
                break;

            default:
                break;
        }
        dirty = false;
    }

    // Returns the field at position slot of a NUL-separated string.
    private static String getField(int slot, String data)
    {
        // Fields end in a NUL character. Each loop pass jumps past one NUL, and the field ends at
        // the next one. For example, a fresh table "\0" + "0" + "\0" repeated gives slot 0 = ""
        // (the empty name) and slot 1 = "0". Asking for a slot past the last NUL makes indexOf
        // return -1 and substring throw.
        int start = 0;
        int delimAt = data.indexOf(0);

        for (int i = 0; i < slot; i++)
        {
            start = delimAt + 1;
            delimAt = data.indexOf(0, start);
        }

        return data.substring(start, delimAt);
    }

    /**
     * Builds a 20-row table from record 5, with entry i's name at slot 2i and score at slot 2i +
     * 1, opens page 14, and installs the rows as its table. Ranks 1 to 9 get a leading space so
     * they line up with 10 to 20, for example " 3. name".
     */
    private static void showScores()
    {
        byte[] score = readRecord(5);
        String scoreStr = new String(score);

        String[][] arr = new String[20][];

        for (int i = 0; i < arr.length; i++)
        {
            arr[i] = new String[2];
            if (i < 9)
            {
                arr[i][0] = new StringBuffer().append(" ").append(i + 1).append(".").append(" ").append(getField(i << 1, scoreStr)).toString();
            }
            else
            {
                arr[i][0] = new StringBuffer().append(i + 1).append(".").append(" ").append(getField(i << 1, scoreStr)).toString();
            }

            arr[i][1] = getField((i << 1) + 1, scoreStr);

            // A score of exactly 1 gets text 22 as suffix; any other value gets text 23.
            if (Integer.parseInt(arr[i][1]) == 1)
            {
                arr[i][1] = new StringBuffer().append(arr[i][1]).append(Text.getString(22)).toString();
            }
            else
            {
                arr[i][1] = new StringBuffer().append(arr[i][1]).append(Text.getString(23)).toString();
            }
        }

        menu.openMenu(14, true);
        menu.showTable = true;
        menu.setOptionValues(arr);
    }

    /**
     * Left changes the selected option value. applySoundOption runs only when the menu reports a
     * change, so sound and vibration follow the new value at once.
     */
    private static void cycleOptionBack()
    {
        if (menu.moveLeft())
        {
            applySoundOption();
        }
    }

    private static void cycleOptionForward()
    {
        if (menu.moveRight())
        {
            applySoundOption();
        }
    }

    /**
     * Applies page 6 choices immediately. Row 1 sets vibration and gives a 250 ms pulse when
     * switched on. Row 0 sets sound and starts music or stops audio. It returns false for rows 0
     * and -1 on page 6, and true otherwise, including on any other page.
     */
    private static boolean applySoundOption()
    {
        if (menu.getCurrentMenu() == 6)
        {
            if (menu.getSelection() == 1)
            {
                Settings.vibrationOn = menu.getSelectedValue() == 1;
                System.out.println(new StringBuffer().append("vibration toggled: ").append(Settings.vibrationOn).toString());
            }

            if (menu.getSelection() == 1 && menu.getSelectedValue() != 0)
            {
                Engine.vibrate(250);
            }
            if (menu.getSelection() == -1)
            {
                return false;
            }

            if (menu.getSelection() == 0)
            {
                Settings.soundOn = menu.getSelectedValue() == 1;
                if (menu.getSelectedValue() != 0)
                {
                    Engine.playSound(0);
                }
                else
                {
                    Engine.resetAudio();
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Page 6 handler. After applying the current row, row 3 saves every value of page 6 into
     * record 2, sized to the stored record so its length stays the same, then leaves the page.
     */
    private static void handleSoundMenu()
    {
        applySoundOption();
        if (menu.getSelection() == 3)
        {
            int recordSize = recordSize(2);
            byte[] buffer = new byte[recordSize];
            for (int k = 0; k < buffer.length; k++)
            {
                buffer[k] = (byte)menu.getValue(6, k);
            }

            writeRecord(2, buffer);
            menu.goBack();
        }
    }

    /**
     * Draws the background image, or a plain fill when it has been released (as after startMatch).
     */
    private void drawBackground(Graphics g)
    {
        if (background != null)
        {
            g.drawImage(background, 0, 0, 20);
        }
        else
        {
            g.setColor(10190404);
            g.fillRect(0, 0, 128, 160);
        }
    }

    private static void setupMenuSize()
    {
        menu.setSize(120, 130);
    }

    // Moves on to the next intro screen once the current one has timed out or fire was pressed.
    private void nextSlide(int nextState, int resourceId)
    {
        if (timer != -1L && System.currentTimeMillis() >= timer ||
                Engine.gameAction == 8)
        {
            if (Engine.gameAction == 8)
            {
                visible = true;
            }

            setState(nextState);

            // State 7 reuses the already loaded background instead of loading its resource again.
            if (state != 7)
            {
                slideImage = loadImage(resourceId);
            }
            else
            {
                slideImage = background;
            }
            timer = -1L;
        }
    }

    // Reveals the image column by column, slideWidth pixels wide, each column starting slideSpeed frames after the previous one.
    private void drawSlide(Graphics g, Image image, int x, int y, int slideDirection, int slideWidth, int slideSpeed)
    {
        // Once the reveal has finished, timer is set and later calls draw nothing, so the fully
        // shown slide stays on screen.
        if (timer != -1L)
        {
            return;
        }

        if (image != lastSlide)
        {
            slideDrawn = 0;
            slideFrame = 1;
            lastSlide = image;
        }

        if (slideDrawn < slideFrame)
        {
            final int imageWidth = image.getWidth();

            for (int k = imageWidth / slideWidth; k >= 0; --k)
            {
                final int offset = k * slideWidth;

                // from is how much of strip k was already shown at slideDrawn and to is how much
                // is shown at slideFrame; only the range between them is drawn.
                int from = slideDrawn - k * slideSpeed;
                int to = from + slideFrame - slideDrawn;

                if (from < 0)
                {
                    from = 0;
                }
                if (to > slideWidth)
                {
                    to = slideWidth;
                }
                if (offset + to > imageWidth)
                {
                    to = imageWidth - offset;
                }
                if (to > from)
                {
                    if (slideDirection == 0)
                    {
                        int srcX = offset + from;
                        Engine.drawRegionAligned(g, image, srcX, 0, to - from, image.getHeight(), 0, x + srcX, y, 20);
                    }
                    else
                    {
                        // Direction 1 mirrors the strip positions from the right edge, so the
                        // reveal runs right to left while copying the same source columns to the
                        // same screen columns.
                        int srcX = offset + to;
                        Engine.drawRegionAligned(g, image, image.getWidth() - srcX, 0, to - from, image.getHeight(), 0, x + image.getWidth() - srcX, y, 20);
                    }
                }
            }
            if (slideFrame > slideWidth + slideSpeed * (imageWidth / slideWidth))
            {
                timer = System.currentTimeMillis() + 1000L;
            }
        }

        // Recorded even when nothing was drawn, so the next call only draws frames added after
        // this one.
        slideDrawn = slideFrame;
    }

    /**
     * Returns the image already held, otherwise loads resourceId; the caller must store the result
     * for it to be reused.
     */
    private Image ensureImage(int resourceId, Image image)
    {
        if (image != null)
        {
            return image;
        }
        return loadImage(resourceId);
    }

    private static Image loadImage(int resourceId)
    {
        byte[] data = Resources.getResource(resourceId);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Loads saved options into the menu. Page 5 takes record 1. Page 6 takes only the first two
     * bytes of record 2, padded with two zeros. Page 19 takes record 3. The result is then mapped
     * through buildSettings.
     */
    public static void loadOptionStates()
    {
        menu.setValues(5, readRecord(1));
        byte buffer[] = readRecord(2);
        menu.setValues(6, new byte[]
        {
            buffer[0], buffer[1], 0, 0
        });
        menu.setValues(19, readRecord(3));
        buildSettings();
    }

    /**
     * Maps each saved option state to its value through optionValueTable, concatenating pages 5, 6
     * and 19 in that order. For example, with the defaults, record 1 {1, 2, 0} gives 2 rounds, 30
     * s and level 4 as values 0 to 2. A byte outside its row's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] buildSettings()
    {
        byte[] page5 = menu.getValues(5);
        byte[] page6 = menu.getValues(6);
        byte[] page19 = menu.getValues(19);
        int[] values = new int[page5.length + page6.length + page19.length];

        for (int i = 0; i < page5.length; i++)
        {
            values[i] = optionValueTable[i][page5[i]];
        }
        for (int i = 0; i < page6.length; i++)
        {
            values[i + page5.length] = optionValueTable[i + page5.length][page6[i]];
        }
        for (int i = 0; i < page19.length; i++)
        {
            values[i + page5.length + page6.length] = optionValueTable[i + page5.length + page6.length][page19[i]];
        }

        return values;
    }


    /**
     * Static handler for menu input sent from elsewhere (pause and confirm pages). It uses the
     * same action numbers as runLoop. It returns -1 when nothing is for the caller, 3 for yes on
     * page 10, the selected item on pages 17 and 18, and 0 when action 12345 is used on page 17.
     */
    public static int handleCommand(int cmd)
    {
        // Any non-zero command is dropped with -1 when Engine.canAcceptInput(120, 2) returns
        // false; command 0 bypasses the check.
        if (cmd != 0 && !Engine.canAcceptInput(120, 2))
        {
            return -1;
        }

        final int curMenu = menu.getCurrentMenu();
        switch (cmd)
        {
            case 1:
                menu.moveUp();
                break;
            case 2:
                cycleOptionBack();
                break;
            case 5:
                cycleOptionForward();
                break;
            case 6:
                menu.moveDown();
                break;

            case 8:
                // Fire first cycles the current option forward, so fire on an option row changes
                // its value just like right.
                cycleOptionForward();
                if (menu.getLink(menu.getCurrentMenu(), menu.getSelection()) == -1)
                {
                    switch (curMenu)
                    {
                        case 1:
                        case 2:
                            menu.goBack();
                            break;

                        case 6:
                            handleSoundMenu();
                            break;

                        case 10:
                            if (menu.getSelection() == 0)
                            {
                                return 3;
                            }
                            menu.goBack();
                            break;

                        case 17:
                            if (menu.getSelection() == 0)
                            {
                                // Choosing item 0 of the pause page clears the menu history before
                                // returning it to the caller.
                                menu.resetHistory();
                            }
                            return menu.getSelection();

                        case 18:
                            return menu.getSelection();

                        // Row 4 of page 19 saves the page's values to record 3 and leaves the
                        // page.
                        case 19:
                            if (menu.getSelection() == 4)
                            {
                                int recordSize = recordSize(3);
                                byte[] buffer = new byte[recordSize];
                                for (int k = 0; k < buffer.length; k++)
                                {
                                    buffer[k] = (byte)menu.getValue(19, k);
                                }

                                writeRecord(3, buffer);
                                menu.goBack();
                            }
                            break;

                        default:
                            break;
                    }
                }
                else
                {
                    menu.followLink();
                }
                break;

            case 12345:
                // Action 12345 does nothing on page 18. On page 17 it clears the history and
                // returns 0. Elsewhere it steps back one page.
                if (menu.getCurrentMenu() != 18)
                {
                    if (menu.getCurrentMenu() == 17)
                    {
                        menu.resetHistory();
                        return 0;
                    }
                    menu.goBack();
                }
                break;

            default:
                break;
        }

        return -1;
    }

    /**
     * Every state change forces a full redraw and empties the key queue, so a key from the
     * previous screen is not acted on by the new one. nextTick is reset to now, so runLoop does
     * not replay missed steps.
     */
    private final void setState(int newState)
    {
        this.state = newState;
        dirty = true;
        Engine.keyCode = 0;
        Engine.gameAction = 0;
        Engine.keyHead = 0;
        Engine.keyTail = 0;
        for (int i = 0; i < Engine.keyQueue.length; i++)
        {
            Engine.keyQueue[i] = 0;
        }
        nextTick = System.currentTimeMillis();
    }

    /**
     * Runs zero or more fixed 41 ms steps, one per nextTick not later than the time read on entry.
     * For example, a call arriving 100 ms after nextTick runs three steps. Each step polls input
     * and then acts on the current state.
     */
    public final void runLoop()
    {
        running = true;
        long now = System.currentTimeMillis();

        // now is read once, so a long step cannot make this call loop forever; the remaining time
        // is handled on the next call.
        while (running && nextTick <= now)
        {
            Engine.pollInput();

            dispatch:
            switch (state)
            {
                // State 0 consumes steps without acting, as after startMatch or while the name
                // Form is shown.
                case 0:
                    break;

                case 10:
                {
                    // Input arriving faster than Engine.canAcceptInput(120, 2) allows is dropped
                    // for this step, along with the idle timeout check.
                    if (Engine.gameAction != 0 && !Engine.canAcceptInput(120, 2))
                    {
                        break;
                    }

                    final int curMenu = menu.getCurrentMenu();

                    // Any input restarts the 45 s idle window. Without input, a timeout on pages
                    // 1, 2 or 4 leaves the menus through promptHighScore with no music.
                    if (Engine.gameAction != 0)
                    {
                        timer = System.currentTimeMillis() + 45000L;
                    }
                    else if (System.currentTimeMillis() >= timer)
                    {
                        if (curMenu == 1 || curMenu == 2 || curMenu == 4)
                        {
                            promptHighScore(false);
                        }
                    }

                    // The action values match the Canvas game actions UP (1), LEFT (2), RIGHT (5),
                    // DOWN (6) and FIRE (8).
                    switch (Engine.gameAction)
                    {
                        case 1:
                            menu.moveUp();
                            break;
                        case 2:
                            cycleOptionBack();
                            break;
                        case 5:
                            cycleOptionForward();
                            break;
                        case 6:
                            menu.moveDown();
                            break;

                        case 8:
                            // The action is cleared first so the fire press cannot be handled
                            // again on the page opened below.
                            Engine.gameAction = 0;
                            cycleOptionForward();
                            // A linked item simply opens its page. The exception is main item 2 in
                            // upsell mode 1, which falls through to the per-page handling below. A
                            // plain break from the page switch leads to menu.goBack(); break
                            // dispatch ends this step without it.
                            if (menu.getLink(menu.getCurrentMenu(), menu.getSelection()) != -1
                                    && (menu.getSelection() != 2 || upsellMode != 1))
                            {
                                menu.followLink();
                                break;
                            }

                            switch (curMenu)
                            {
                                case 0:
                                    if (menu.getSelection() == 6)
                                    {
                                        break;
                                    }
                                    break dispatch;

                                case 1:
                                {
                                    // In demo mode "2" the first main item asks the yes/no on page
                                    // 21 before leaving for the demo URL.
                                    if (Platform.isDemo() && Text.getProperty("ms-demoMode").equals("2")
                                            && menu.getSelection() == 0)
                                    {
                                        menu.openMenu(21, true);
                                        break dispatch;
                                    }
                                    // With upsellMode 2, items 2 and 3 fall to the URL code below.
                                    // Otherwise item 2 in mode 1 opens the update text on page 20,
                                    // item 1 shows the scores, and any other unlinked item opens
                                    // the mode list.
                                    if (menu.getSelection() != 2 && menu.getSelection() != 3 || upsellMode != 2)
                                    {
                                        if (menu.getSelection() == 2 && upsellMode == 1)
                                        {
                                            menu.openMenu(20, true);
                                            break dispatch;
                                        }
                                        if (menu.getSelection() == 1)
                                        {
                                            showScores();
                                            break dispatch;
                                        }
                                        menu.openMenu(2, true);
                                        break dispatch;
                                    }
                                    String url = Text.getProperty("ms-upSellURL");
                                    if (url != null)
                                    {
                                        try
                                        {
                                            // A failure to open the URL is ignored; the
                                            // application is stopped either way once a URL exists.
                                            Text.openUrl(0, url);
                                        }
                                        catch (Exception e)
                                        {

                                        }
                                        Text.stopRunning();
                                    }
                                    break dispatch;
                                }

                                case 2:
                                    // Item positions 0 to 3 select game modes 0 to 3; character
                                    // selection follows for every item.
                                    switch (menu.getSelection())
                                    {
                                        case 0:
                                            Engine.selectMode(0);
                                            break;

                                        case 1:
                                            Engine.selectMode(1);
                                            break;

                                        case 2:
                                            Engine.selectMode(2);
                                            break;

                                        case 3:
                                            Engine.selectMode(3);
                                            break;

                                        default:
                                            break;
                                    }
                                    showCharacterSelect();
                                    break dispatch;

                                case 5:
                                    // Row 3 saves all page 5 values into record 1 and leaves the
                                    // page.
                                    if (menu.getSelection() == 3)
                                    {
                                        int recordSize = recordSize(1);
                                        byte[] buffer = new byte[recordSize];
                                        for (int k = 0; k < buffer.length; k++)
                                        {
                                            buffer[k] = (byte)menu.getValue(5, k);
                                        }

                                        writeRecord(1, buffer);
                                        menu.goBack();
                                    }
                                case 6:
                                    handleSoundMenu();
                                    break dispatch;

                                // Item 0 shows the score table; item 1 steps back one page.
                                case 3:
                                    if (menu.getSelection() == 0)
                                    {
                                        showScores();
                                    }
                                    if (menu.getSelection() == 1)
                                    {
                                        break;
                                    }
                                    break dispatch;

                                case 4:
                                    break;

                                // Quit confirm: yes stops the application, no returns to the
                                // previous page.
                                case 9:
                                    if (menu.getSelection() == 0)
                                    {
                                        Text.stopRunning();
                                        break dispatch;
                                    }
                                    menu.goBack();
                                    break dispatch;

                                // Page 11 goes to the mode list without remembering history, with
                                // the cursor on item 2.
                                case 11:
                                    menu.openMenu(2, false);
                                    menu.setCursor(2);
                                    break dispatch;

                                case 12:
                                    promptHighScore(true);
                                    break dispatch;

                                // Row 4 saves page 19 into record 3 and then steps back through
                                // the goBack after this switch.
                                case 19:
                                    if (menu.getSelection() == 4)
                                    {
                                        int recordSize = recordSize(3);
                                        byte[] buffer = new byte[recordSize];
                                        for (int k = 0; k < buffer.length; k++)
                                        {
                                            buffer[k] = (byte)menu.getValue(19, k);
                                        }

                                        writeRecord(3, buffer);
                                        break;
                                    }
                                    break dispatch;

                                case 21:
                                {
                                    // Yes opens the demo URL and stops the application; no returns
                                    // to the main page.
                                    if (menu.getSelection() == 0)
                                    {
                                        String url = Text.getProperty("ms-demoURL");
                                        if (url != null)
                                        {
                                            try
                                            {
                                                Text.openUrl(0, url);
                                            }
                                            catch (Exception e)
                                            {

                                            }
                                            Text.stopRunning();
                                        }
                                        break dispatch;
                                    }
                                    menu.openMenu(1, true);
                                    break dispatch;
                                }

                                // Any item on page 22 opens the demo URL and stops the
                                // application, if the URL exists.
                                case 22:
                                {
                                    String url = Text.getProperty("ms-demoURL");
                                    if (url != null)
                                    {
                                        try
                                        {
                                            Text.openUrl(0, url);
                                        }
                                        catch (Exception e)
                                        {

                                        }
                                        Text.stopRunning();
                                    }
                                    break dispatch;
                                }

                                default:
                                    break dispatch;
                            }
                            menu.goBack();
                            break;

                        case 12345:
                        {
                            // Leaving an option page saves it first, so options are kept even
                            // without choosing the save row.
                            Engine.gameAction = 0;
                            switch (curMenu)
                            {
                                case 5:
                                {
                                    int recordSize = recordSize(1);
                                    byte[] buffer = new byte[recordSize];
                                    for (int k = 0; k < buffer.length; k++)
                                    {
                                        buffer[k] = (byte)menu.getValue(5, k);
                                    }

                                    writeRecord(1, buffer);
                                    break;
                                }

                                case 6:
                                {
                                    int recordSize = recordSize(2);
                                    byte[] buffer = new byte[recordSize];
                                    for (int k = 0; k < buffer.length; k++)
                                    {
                                        buffer[k] = (byte)menu.getValue(6, k);
                                    }

                                    writeRecord(2, buffer);
                                    break;
                                }

                                default:
                                    break;
                            }

                            // Backing out from the main page or the demo page opens the quit
                            // confirm instead of leaving the menu.
                            if (menu.getCurrentMenu() != 1 && menu.getCurrentMenu() != 26)
                            {
                                menu.showTable = false;
                                menu.goBack();
                                break;
                            }
                            menu.openMenu(9, true);
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }

                // Character select input. Any handled action sets dirty so paint redraws the grid.
                // Up and down switch between the two rows of four. Left and right wrap through 0
                // to 7. Demo builds ignore movement.
                case 11:
                {
                    if (Engine.gameAction != 0 && !Engine.canAcceptInput(120, 2))
                    {
                        break;
                    }

                    if (Engine.gameAction != 0)
                    {
                        dirty = true;
                    }
                    switch (Engine.gameAction)
                    {
                        case 1:
                            if (!Platform.isDemo())
                            {
                                // Up swaps rows: index 1 becomes 5 and index 6 becomes 2.
                                selectedIndex =
                                    selectedIndex < 4 ? selectedIndex + 4 : selectedIndex - 4;
                            }
                            break;

                        case 2:
                            if (selectedIndex > -1)
                            {
                                if (!Platform.isDemo())
                                {
                                    selectedIndex =
                                        selectedIndex == 0 ? 7 : selectedIndex -
                                        1;
                                }
                            }
                            break;

                        case 5:
                            if (selectedIndex > -1)
                            {
                                if (!Platform.isDemo())
                                {
                                    selectedIndex =
                                        selectedIndex == 7 ? 0 : selectedIndex +
                                        1;
                                }
                            }
                            break;

                        case 6:
                            if (!Platform.isDemo())
                            {
                                selectedIndex =
                                    selectedIndex > 3 ? selectedIndex - 4 : selectedIndex + 4;
                            }
                            break;

                        case 8:
                            Engine.gameAction = 0;
                            menu.setLooping(true);
                            startMatch();
                            break;

                        case 12345:
                            // Back returns to the mode list in state 10, restores the menu size
                            // changed for the portrait frame, restarts the idle timer, and resets
                            // the choice to the first character.
                            Engine.gameAction = 0;
                            setupMenuSize();
                            menu.setLooping(true);
                            menu.openMenu(2, false);
                            setState(10);
                            timer = System.currentTimeMillis() + 45000L;
                            selectedIndex = 0;
                            break;

                        default:
                            break;
                    }
                    break;
                }

                default:
                {
                    switch (state)
                    {
                        // Language list: up and down move. Fire saves the choice to record 7,
                        // loads that language's texts, and moves on to the sound prompt.
                        case 1:
                            if (Engine.gameAction != 0 && !Engine.canAcceptInput(120, 2))
                            {
                                break;
                            }
                            if (Engine.gameAction == 1)
                            {
                                menu.moveUp();
                            }
                            else if (Engine.gameAction == 6)
                            {
                                menu.moveDown();
                            }
                            else if (Engine.gameAction == 8)
                            {
                                writeRecord(7, new byte[]
                                {
                                    (byte)menu.getSelection()
                                });

                                switch (menu.getSelection())
                                {
                                    case 1:
                                        Text.loadTexts("/texts_fr.dat");
                                        break;
                                    case 2:
                                        Text.loadTexts("/texts_it.dat");
                                        break;
                                    case 3:
                                        Text.loadTexts("/texts_de.dat");
                                        break;
                                    case 4:
                                        Text.loadTexts("/texts_es.dat");
                                        break;
                                    case 5:
                                        Text.loadTexts("/texts_pt.dat");
                                        break;
                                    case 0:
                                        Text.loadTexts("/texts_en.dat");
                                        break;
                                    default:
                                        break;
                                }

                                setState(2);
                            }
                            break;

                        // Sound prompt: fire turns sound on and action 12345 turns it off. Only
                        // byte 0 of record 2 changes before it is written back. Any other action
                        // leaves the prompt waiting.
                        case 2:
                        {
                            byte[] buffer;
                            if (Engine.gameAction == 8)
                            {
                                buffer = readRecord(2);

                                Settings.soundOn = true;
                                buffer[0] = 1;
                            }
                            else
                            {
                                if (Engine.gameAction != 12345)
                                {
                                    break;
                                }
                                buffer = readRecord(2);

                                Settings.soundOn = false;
                                buffer[0] = 0;
                            }

                            writeRecord(2, buffer);
                            startIntro();
                            break;
                        }

                        // Slide states advance slideFrame for drawSlide and then try nextSlide.
                        // With DevCredit the chain is 3, 5, 6, 7; without it, 3 goes straight to
                        // 7.
                        case 3:
                            slideFrame++;
                            if (showDevCredit)
                            {
                                nextSlide(5, 65543);
                                break;
                            }
                            nextSlide(7, 65555);
                            break;

                        case 5:
                            slideFrame++;
                            nextSlide(6, 65545);
                            break;

                        case 6:
                            slideFrame++;
                            nextSlide(7, 65555);
                            break;

                        // The last slide leaves for promptHighScore after its timeout or on fire.
                        case 7:
                            slideFrame++;
                            if (timer != -1L && System.currentTimeMillis() >= timer)
                            {
                                promptHighScore(true);
                                break;
                            }
                            if (Engine.gameAction == 8)
                            {
                                promptHighScore(true);
                            }
                            break;

                        // Any key on the title opens the menus without restarting the music.
                        case 8:
                            if (Engine.keyCode != 0)
                            {
                                loadMainMenu(false);
                            }
                            break;

                        default:
                            break;
                    }
                    break;
                }
            }
            // Advancing by a fixed amount keeps the step rate at one per 41 ms on average, even
            // when calls arrive late.
            nextTick += (long) tickInterval;
        }
    }

    /**
     * Creates and fills the record store on first run. It returns true when the store already had
     * records or any exception occurred, and false when it has just written the seven default
     * records. New records get IDs 1 to 7 in order, which are the record numbers used by the other
     * helpers.
     */
    public static boolean createRecordStore()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("", true);
            if (recordStore.getNumRecords() != 0)
            {
                recordStore.closeRecordStore();
                return true;
            }

            int offset = 0;
            byte[][] records = new byte[7][];

            // Record 1: page 5 defaults, state 1, 2 and 0, meaning 2 rounds, 30 s and the first
            // level in optionValueTable.
            records[0] = new byte[3];
            records[0][0] = 1;
            records[0][1] = 2;
            records[0][2] = 0;
            offset += records[0].length;

            records[1] = new byte[4];
            // offset is 3 here, so indices 3 - offset to 6 - offset are 0 to 3. Record 2 holds
            // page 6 values (sound, vibration) and two further bytes.
            records[1][3 - offset] = 0;
            records[1][4 - offset] = 0;
            records[1][5 - offset] = 1;
            records[1][6 - offset] = 1;
            offset += records[1].length;

            records[2] = new byte[4];
            // offset is 7 here, so indices run 0 to 3. Record 3 holds four zero bytes for page 19.
            records[2][7 - offset] = 0;
            records[2][8 - offset] = 0;
            records[2][9 - offset] = 0;
            records[2][10 - offset] = 0;

            // Record 4 is added empty so the later records keep IDs 5, 6 and 7.
            records[3] = new byte[0];

            // record 5: high score table, twenty blank names with score 0, each field ending in NUL
            String table = "";
            for (int i = 0; i < 20; i++)
            {
                table += "\0" + "0" + "\0";
            }
            records[4] = table.getBytes();

            // record 6: set when a new top score is entered
            records[5] = new byte[1];
            records[5][0] = 0;

            // record 7: chosen language
            records[6] = new byte[1];
            records[6][0] = 0;

            // Records are added in array order, and that order decides each record's ID.
            for (int i = 0; i < records.length; i++)
            {
                recordStore.addRecord(records[i], 0, records[i].length);
            }
            recordStore.closeRecordStore();
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Reads one record from the already created store, opening it without creating it. Any
     * failure, such as a missing record, returns null.
     */
    private static byte[] readRecord(int record)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("", false);
            byte[] result = recordStore.getRecord(record);
            recordStore.closeRecordStore();
            return result;
        }
        catch (Exception e) {}

        return null;
    }

    /**
     * Replaces one record's contents; any failure is silently ignored, so the old contents remain.
     */
    private static void writeRecord(int slot, byte[] buffer)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("", false);
            recordStore.setRecord(slot, buffer, 0, buffer.length);
            recordStore.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Returns the stored length of a record, or -1 on any failure. The option-saving code sizes
     * its buffers from this value.
     */
    private static int recordSize(int slot)
    {
        try
        {
            recordStore = RecordStore.openRecordStore("", false);
            int len = recordStore.getRecordSize(slot);
            recordStore.closeRecordStore();
            return len;
        }
        catch (Exception e) {}

        return -1;
    }

    /**
     * Handles the name Form. OK with a non-empty name inserts the score into the table if it beats
     * the lowest entry. OK with an empty name does nothing and leaves the Form up. Cancel and any
     * completed OK return to the canvas, rebuild the menus, and show the scores.
     */
    public final void commandAction(Command c, Displayable disp)
    {
        if (c == okCommand)
        {
            if (!nameField.getString().equals(""))
            {
                String name = nameField.getString();
                int score = Engine.getRound();

                String table = new String(readRecord(5));

                int highScore = Integer.parseInt(getField(39, table));
                if (score > highScore)
                {
                    String newTable = "";
                    boolean inserted = false;

                    // The new entry goes before the first entry it strictly beats, so it ranks
                    // below any equal score. When that first entry is entry 19, the loop stops and
                    // the old last entry is dropped. When the new entry goes earlier, all 20 old
                    // entries are copied after it, but showScores and the checks read only the
                    // first 20 pairs.
                    for (int o = 0; o < 20; o++)
                    {
                        if (!inserted && score > Integer.parseInt(getField((o << 1) + 1, table)))
                        {
                            newTable = new StringBuffer().append(newTable).append(name).append('\0').append(String.valueOf(score)).append('\0').toString();
                            inserted = true;
                            if (o == 19)
                            {
                                break;
                            }
                            // Beating entry 0 also sets record 6 to 1.
                            if (o == 0)
                            {
                                writeRecord(6, new byte[]
                                {
                                    1
                                });
                            }
                        }
                        newTable = new StringBuffer().append(newTable).append(getField(o << 1, table)).append('\0').append(getField((o << 1) + 1, table)).append('\0').toString();
                    }
                    writeRecord(5, newTable.getBytes());
                }
                Display.getDisplay(Engine.midlet).setCurrent(Engine.canvas);
                loadMainMenu(true);
                showScores();
                return;
            }
        }
        else if (c == cancelCommand)
        {
            Display.getDisplay(Engine.midlet).setCurrent(Engine.canvas);
            loadMainMenu(true);
            showScores();
        }
    }

    // One row per saved option byte (records 1, 2 and 3): the value each option state stands for.
    private static int[][] optionValueTable = {
        { 1, 2, 3, 4, 5 },                      // rounds to win
        { 10, 20, 30, 40, 50, 60, -1 },         // seconds a round, -1 for no limit
        { 4, 8, 12, 16 },                       // computer level step: easy to expert
        { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, // sound, vibration and the rest of record 2
        { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }  // record 3
    };
    /**
     * Created in promptHighScore and read in commandAction.
     */
    private TextField nameField;
    private Command okCommand;
    private Command cancelCommand;
    private String updateText;
    /**
     * 0 none, 1 update text page, 2 update URL; set in loadMainMenu and used by the menu input and
     * paint code.
     */
    private int upsellMode;
    /**
     * Set in startIntro from DevCredit; adds slides 5 and 6 to the intro.
     */
    private boolean showDevCredit;
    private String deviceInfo;
    private static String[] characterNames;
    private String[][] characterInfo;
    public static boolean drawingSelection = false;
    /**
     * Per-row arrays for the character panel rows, allocated in paint and reset whenever the
     * selected character changes.
     */
    public static int[] selectionScores = null;
    public static int[] selectionLevels = null;
    public static int[] selectionBonus = null;
    public static int[] selectionTimes = null;
    /**
     * Last character whose arrays were built; -1 so the first full draw always builds them.
     */
    private static int lastSelected = -1;
    /**
     * Separate from the shared menu and used only in state 11 for the character info rows.
     */
    private static Menu selectionPanel;
    public static long[] selectionTimers = null;
    public static boolean[] selectionLocked = null;
    private Image demoCharactersImage;
    /**
     * Character index 0 to 7, arranged as two rows of four in the grid.
     */
    private int selectedIndex;
    /**
     * 550 entries set in showCharacterSelect for demo builds.
     */
    private static int[] pixels = null;

}
