import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class SpeedballMenu {

    /**
     * The settings are the sound and music flags in the order readSettings and writeSettings store
     * them.
     */
    public int[] settings = SoundDefaults.values;
    private boolean compactRows = false;

    public static final Font menuFont;
    static int maxTextWidth;
    static int[] lineColors;
    static String[] introLines;
    static String[] helpLines;
    static String[] modeHelpLines;
    static String[] pickupLines;
    static String[] statsLines;

    final String[][] allTextLines;

    final int ITEM_ANY;
    final int ITEM_SPEED;
    final int ITEM_SKILL;
    final int MAX_ENERGY;
    final int MENU_ROWS;
    final int MENU_PAD;
    final int SCREEN_NONE;
    final int SCREEN_RESTORE;
    final int SCREEN_MAIN_MENU;
    final int SCREEN_TEAM_SELECT;
    final int SCREEN_PREVIEW;
    final int SCREEN_SHOP;
    final int SCREEN_BRIBE;
    final int SCREEN_TABLE;

    /**
     * All team tables share one index. Slot 0 is the human team's working copy, filled by
     * setHumanTeam or loadGame. Slots 1–10 are the league opponents, matching the 11-entry league
     * arrays. Slots 11–13 are the three selectable teams. Every table must keep 14 entries in this
     * order.
     */
    static final String[] teamNames = new String[]{"", "MIRA", "AURIGA", "CASTOR", "VOLANS", "DORADO", "VELA", "TUCANA",
            "ANTLIA", "PAVO", "PERSEUS", "VERNA", "LACERTA", "DRACO"};
    static final String[] captainNames = new String[]{"", "XENON", "SIMION", "SOHO", "ARIECH", "ROONEY", "TYCHO", "BROD",
            "ZEIT", "RUBYCON", "KEPLER", "KEF", "CONROY", "VERIK"};
    static final int[] teamPortraitIds = new int[]{0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    static final int[] teamDefence = new int[]{0, 4, 9, 1, 3, 7, 8, 1, 4, 2, 10, 6, 5, 6};
    static final int[] teamPower = new int[]{0, 3, 8, 7, 1, 3, 9, 3, 1, 6, 10, 4, 5, 2};
    static final int[] teamEnergy = new int[]{0, 100, 100, 100, 100, 100, 200, 200, 200, 200, 200, 100, 200, 100};
    static final int[] teamSpeed = new int[]{0, -4, -4, -2, 0, 0, 0, 2, 2, 4, 4, 4, 0, 0};
    static final int[] teamSkill = new int[]{0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 7, 7, 8};
    static final int[] tackleTimers = new int[]{0, 19, 16, 14, 13, 11, 10, 9, 8, 7, 6, 7, 7, 6};
    static final int[] justGotBallTimers = new int[]{0, 19, 16, 14, 13, 11, 10, 9, 8, 7, 6, 7, 7, 6};
    static final int[] aiTimers = new int[]{0, 19, 16, 14, 13, 11, 10, 9, 8, 7, 6, 7, 7, 6};
    final String[] shopItemNames;
    final String[][] shopItemHelp;
    final String[][] shopItemMaxHelp;
    final int[] shopItemCosts;
    final int BRIBE_NONE;
    final int BRIBE_SCORE;
    final int BRIBE_TIME;
    final int BRIBE_GOAL;
    final String[] bribeNames;
    final String[][] bribeHelp;
    final int[] bribeCosts;

    final int MODE_LEAGUE;
    final int MODE_KNOCKOUT;
    final int MODE_EXHIBITION;
    final int MODE_PRACTICE;
    final int CHOICE_YES;
    final int CHOICE_NO;

    final String GAME_VERSION;
    final String[] yesNoLabels;
    final int MENU_EXHIBITION;
    final int MENU_KNOCKOUT;
    final int MENU_LEAGUE;
    final String[] mainMenuLabels;
    final int SECTION_STORY;
    final int SECTION_CONTROLS;
    final int SECTION_TOURNAMENT;
    final int SECTION_PICKUPS;
    final int SECTION_STATS;
    final int OPT_SFX;
    final int OPT_MUSIC;
    final int OPT_ABOUT;
    final int OPT_EXIT;
    final String[] difficultyNames;
    final int DIFF_EASY;
    final int DIFF_MEDIUM;
    final int DIFF_HARD;
    final int DIFF_COUNT;
    final String[] saveNames;
    final String[] leagueModeNames;
    final int SHOP_SPEED;
    final int SHOP_SKILL;
    final int SHOP_REDUCE_SPEED;
    final int SHOP_ENERGY;
    final int SHOP_REDUCE_ENERGY;
    final int SHOP_REDUCE_SKILL;
    final String[] sectionNames;
    final String[] sfxLabels;
    final String[] musicLabels;
    final int ENDLESS_NONE;
    final int ENDLESS_A;
    final int ENDLESS_B;
    final int[] menuRowCounts;

    /**
     * This is static, so the cached portraits outlive any one SpeedballMenu.
     */
    static Image[] portraits = new Image[2];
    int[] portraitIds;
    Image aboutLogo;
    SoccerGame gameState;
    GameCanvas gameCanvas;
    static SpeedballMenu instance;
    GameRenderer textRenderer;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int visibleRows;
    int selectedItem;
    int scrollOffset;
    int sectionIndex;
    int panelCenterY;
    static boolean sfxOn;
    static boolean musicOn;
    boolean[] teamPicked;
    int exhibitionDifficulty;
    boolean midGameFlag;
    int leagueMode;
    int menuState;
    int savedMenuState;
    int savedGameState;
    int aiSpeedMod;
    int aiEnergyMod;
    int aiSkillMod;
    int[] playOrder;
    int[] playoffOrder;
    int[] rankOrder;
    int roundIndex;
    /**
     * Entry 0 is the human team's table slot and entry 1 is the current opponent. Only entry 1 is
     * changed, by setupLeague, advanceRound and loadGame.
     */
    int[] humanAndAiTeams;
    int[] goalsFor;
    int[] goalsAgainst;
    int[] wins;
    int[] losses;
    int[] gamesPlayed;
    int[] draws;
    int[] leaguePoints;
    int[] lastPosition;
    int[] previousPosition;
    final String[] creditsLines;
    final int[] logoRect;
    final int PORTRAIT_SIZE;
    final int PORTRAIT_X;
    final int PORTRAIT_Y;
    final int LINE_GAP;
    final int TEXT_GAP;
    final int PANEL_HEIGHT;
    final int PANEL_WIDTH;
    final String[] statLabels;
    final int STAT_COUNT;
    final int[] statColorLight;
    final int[] statColorDark;
    final int[] speedBarRect;
    final int[] energyBarRect;
    final String[] ratingNames;
    final int RATING_MAX;
    final int RATING_SCALE;
    final int RATING_DIV;
    final int ratingStep;
    final int[] titleLeftRect;
    final int[] titleRightRect;

    /**
     * The result has one more entry than there are separators. Consecutive or trailing separators
     * give empty strings, for example "a\n\nb" becomes {"a", "", "b"}. A text without the
     * separator comes back as a one-entry array, and null gives null.
     */
    public static String[] split(String text, char separator) {
        int from = 0;
        int count = 1;

        if (text == null) {
            return null;
        }

        while ((from = text.indexOf(separator, from)) != -1) {
            from++;
            count++;
        }

        String[] lines = new String[count];
        int start = 0;
        int line = 0;
        int indexOf;


        for (; (indexOf = text.indexOf(separator, start)) != -1; start = indexOf + 1, line++) {
            lines[line] = text.substring(start, indexOf);
        }

        lines[line] = text.substring(start);
        return lines;
    }

    /**
     * Each help section is word-wrapped to maxTextWidth in menuFont and stored in its own static
     * array. Paragraphs are separated by lines holding a single space, which survive wrapping as
     * blank rows.
     */
    protected static final void loadTexts() { //load textLines
        int section = 0;

        while (section < 5) {
            String text = "";
            switch (section) {
                case 0: { //Back story
                    text =
                            "2095 AD. The passing of a law outlawing public meetings and the continuing decline of traditional" +
                                    " sports contribute to the appearance of a brutal and violent" +
                                    " new street sport called Speedball.";

                    break;
                }
                case 1: { //Help Text
                    text =
                            "Use the direction keys or joystick to guide the" +
                                    " team player around the pitch.\n \n" +
                                    "Pick up the ball by running over it, throw by hitting fire rapidly. Holding down fire causes the" +
                                    " ball to be thrown high, over the heads of other players.\n \n" +
                                    "When you do not have the ball fire triggers a sliding tackle to knock over enemy players or makes your" +
                                    " player jump to catch the ball mid-air.\n \n" +
                                    "Dribble and tackle your way around and through the other team and shoot past their" +
                                    " goalie to score.\n \n" +
                                    "Coins may be obtained in-game to spend at the shop, or to use as bribes" +
                                    " if your team is not successful.\n \n" +
                                    "Once the timer runs out, the team with the most" +
                                    " goals wins - unless someone pays off the referee!";

                    break;
                }
                case 2: { //Tourn. Modes
                    text = "Exhibition\n----------\n" +
                            "This is a single game, played against a random team of" +
                            " the selected difficulty.\n \n" +

                            "Knockout\n" +
                            "--------\nYour team plays against every other team in the" +
                            " league and must win or draw to continue. Opposing teams" +
                            " start off easy and get progressively harder.\n \n" +
                            "Get to the end by beating every team!\n \n" +

                            "League\n" +
                            "------\n" +
                            "You play against all other teams in the league" +
                            " in a random order.\n \n" +

                            "After each game, your position in the league reflects" +
                            " your total goals scored against the other teams.\n \n" +

                            "Can you be top of the league after 10 games?\n \n" +


                            "Practice\n" +
                            "--------\n" +
                            "Hone your skills on the pitch without another team to" +
                            " get in your way.\n \n" +

                            "Practice all in-game moves until you are ready to take" +
                            " on the league.";

                    break;
                }
                case 3: { //Pickups
                    text = "As you play, pickups will appear on the pitch.\n \n" +
                            "~B Coin: Use in the shop or to bribe officials.\n \n"
                            + "~E Freeze: Stops opponent in his tracks.\n \n"
                            + "~F Slow Down: Reduces opponent speed.\n \n"
                            + "~G Win Tackles: Win all tackles while active.\n \n"
                            + "~H Energy UP: Increase your energy level.\n \n"
                            + "~I Energy DOWN: Decrease opponent energy.\n \n"
                            + "~J Extra Disc: A ball that knocks down players from" +
                            " the other team.\n \n"
                            + "~K 8-Way Disc: A cluster of Extra Discs.\n \n"
                            + "~L Grab Ball: Instantly get the ball.\n \n"
                            + "~MWeapon: The ball knocks down your opponent.";

                    break;
                }
                case 4: { //Stats
                    text = "The performance of each team is governed by team statistics.\n \n" +
                            "Stats are displayed in the team selection screen and can be improved by buying items in the shop or " +
                            " getting pickups during the game.\n \n" +
                            "Height: Average height of players.\n \n" +
                            "Weight: Average weight of players.\n \n" +
                            "Speed: How fast your team is. Faster teams can more easily evade tackles.\n \n" +
                            "Energy: When your energy is low, your players will take a speed penalty." +
                            " Every time a player loses a tackle, their energy is reduced.\n \n" +
                            "Skill: Affects how the rest of your team plays.";


                    break;
                }
            }

            Vector finalLines = new Vector();
            Vector colorValues = new Vector();
            String[] lines = split(text, '\n');

            for (int line = 0; line < lines.length; ) {
                int color;
                // A leading '^' marks a line for the gold colour and is stripped before measuring.
                // All other lines are white.
                if (lines[line].length() > 0 && lines[line].charAt(0) == '^') {
                    color = 0xffcc00;
                    lines[line] = lines[line].substring(1);
                } else {
                    color = 0xffffff;
                }

                // Only lines wider than maxTextWidth are split on spaces. Words are added to the
                // current line until the next one would overflow it, and then the line is emitted.
                if (menuFont.stringWidth(lines[line]) > maxTextWidth) {
                    String[] words = split(lines[line], ' ');
                    int splitWidth = 0;
                    int wordIndex = 0;
                    StringBuffer current = new StringBuffer(words[wordIndex]);


                    for (int wordCounter = 0; wordCounter < words.length - 1; ) {
                        int width;
                        if (current.length() == 0) {
                            width = menuFont.stringWidth(words[wordCounter + 1]);
                        } else {
                            width = menuFont.stringWidth(current.toString()
                                    + " " + words[wordCounter + 1]);
                        }

                        if (width > maxTextWidth) {
                            // Only the first word of a line can be too wide on its own. Letters
                            // are trimmed until the prefix fits, and the remainder carries on as
                            // the start of the next line. Later overlong words are emitted whole.
                            if (wordCounter == 0) {
                                int letters;
                                for (letters = current.length(); menuFont.stringWidth(current.toString().substring(0, letters))
                                        > maxTextWidth; letters--) {
                                }
                                finalLines.addElement(current.toString().substring(0, letters));
                                colorValues.addElement(new Integer(color));
                                current = new StringBuffer(current.toString().substring(letters));
                            } else {
                                finalLines.addElement(current.toString());
                                colorValues.addElement(new Integer(color));
                                current = new StringBuffer();
                            }
                            splitWidth = 0;
                        }
                        if (current.length() == 0) {
                            current.append(words[wordCounter + 1]);
                        } else {
                            current.append(" " + words[wordCounter + 1]);
                        }
                        wordCounter++;
                        splitWidth++;
                    }

                    finalLines.addElement(current.toString());
                    colorValues.addElement(new Integer(color));
                    current = new StringBuffer();
                } else {
                    finalLines.addElement(lines[line]);
                    colorValues.addElement(new Integer(color));
                }
                line++;
            }
            switch (section) {
                case 0: {
                    introLines = new String[finalLines.size()];
                    break;
                }
                case 1: {
                    helpLines = new String[finalLines.size()];
                    break;
                }
                case 2: {
                    modeHelpLines = new String[finalLines.size()];
                    break;
                }
                case 3: {
                    pickupLines = new String[finalLines.size()];
                    break;
                }
                case 4: {
                    statsLines = new String[finalLines.size()];
                    break;
                }
            }
            lineColors = new int[colorValues.size()];

            for (int i = 0; i < finalLines.size(); i++) {
                switch (section) {
                    case 0: {
                        introLines[i] = (String) finalLines.elementAt(i);
                        break;
                    }
                    case 1: {
                        helpLines[i] = (String) finalLines.elementAt(i);
                        break;
                    }
                    case 2: {
                        modeHelpLines[i] = (String) finalLines.elementAt(i);
                        System.out.println(modeHelpLines[i]);
                        break;
                    }
                    case 3: {
                        pickupLines[i] = (String) finalLines.elementAt(i);
                        break;
                    }
                    case 4: {
                        statsLines[i] = (String) finalLines.elementAt(i);
                        break;
                    }
                }
                lineColors[i] = ((Integer) colorValues.elementAt(i)).intValue();
            }
            section++;
        }
    }

    SpeedballMenu() {
        ITEM_ANY = 0;
        ITEM_SPEED = 1;
        ITEM_SKILL = 2;
        MAX_ENERGY = 100;
        MENU_ROWS = 20;
        MENU_PAD = 5;
        SCREEN_NONE = 0;
        SCREEN_RESTORE = 1;
        SCREEN_MAIN_MENU = 2;
        SCREEN_TEAM_SELECT = 3;
        SCREEN_PREVIEW = 4;
        SCREEN_SHOP = 5;
        SCREEN_BRIBE = 6;
        SCREEN_TABLE = 7;
        // The number after the colon is the price shown to the player, and it must match
        // shopItemCosts at the same index. Entry 0 costs nothing and starts the match.
        shopItemNames = new String[]{
                "DONE!",
                "EXTRA SPEED:2",
                "EXTRA SKILL:2",
                "REDUCE SPEED:3",
                "EXTRA ENERGY:3",
                "Reduce the energy:4",
                "Reduce the skill:4"
        };
        // There is one more help entry than there are items. The last one is shown whenever the
        // selected item costs more than the coins held. bribeHelp follows the same layout.
        shopItemHelp = new String[][]
                {
                        {"Leave this menu."},
                        {
                                "Increase the speed", "of your team."
                        },
                        {
                                "Increase the speed", "of your team."
                        },
                        {
                                "Reduce the speed", "of the other team."
                        },
                        {
                                "Boost the energy", "of your team."
                        },
                        {
                                "Reduce the energy", "of the other team."
                        },
                        {
                                "Reduce the skill", "of the other team."
                        },
                        {
                                "Insufficient credit", "for this item."
                        }
                };
        shopItemMaxHelp = new String[][]
                {
                        {"Leave this menu."},
                        {"Your speed is at", "maximum."},
                        {"Your skill is at", "maximum."},
                        {"Opponent skill is at", "minimum."},
                        {"Your Energy is at", "maximum."},
                        {"Opponent Energy is at", "minimum."},
                        {"Opponent skill is at", "minimum."},
                        {"Insufficient credit", "for this item."}
                };
        shopItemCosts = new int[]{0, 2, 2, 3, 3, 4, 4};
        BRIBE_NONE = 0;
        BRIBE_SCORE = 1;
        BRIBE_TIME = 2;
        BRIBE_GOAL = 3;
        bribeNames = new String[]{
                "DONE!",
                "BUY MORE TIME:3",
                "BRIBE SCORE:5"
        };
        bribeHelp = new String[][]
                {
                        {"Leave this menu."},
                        {"Buy an extra", "minute of time."},
                        {"Buy a goal", "for your team."},
                        {
                                "Insufficient credit", "for this item."
                        }
                };
        bribeCosts = new int[]{0, 3, 5};
        MODE_LEAGUE = 0;
        MODE_KNOCKOUT = 1;
        MODE_EXHIBITION = 2;
        MODE_PRACTICE = 3;
        CHOICE_YES = 0;
        CHOICE_NO = 1;
        GAME_VERSION = "Jordan SB V 1.6";
        yesNoLabels = new String[]{
                "Yes",
                "No"
        };
        MENU_EXHIBITION = 0;
        MENU_KNOCKOUT = 1;
        MENU_LEAGUE = 2;
        mainMenuLabels = new String[]{
                "EXHIBITION",
                "KNOCKOUT",
                "LEAGUE",
                "PRACTICE",
                "INSTRUCTIONS",
                "SFX",
                "MUSIC",
                "ABOUT"
        };
        SECTION_STORY = 0;
        SECTION_CONTROLS = 1;
        SECTION_TOURNAMENT = 2;
        SECTION_PICKUPS = 3;
        SECTION_STATS = 4;
        OPT_SFX = 5;
        OPT_MUSIC = 6;
        OPT_ABOUT = 7;
        OPT_EXIT = 8;
        difficultyNames = new String[]{
                "Easy",
                "MEDIUM",
                "HARD"
        };
        DIFF_EASY = 0;
        DIFF_MEDIUM = 1;
        DIFF_HARD = 2;
        DIFF_COUNT = 3;
        saveNames = new String[]{
                "LEAGUE",
                "KNOCKOUT"
        };
        leagueModeNames = new String[]{
                "LEAGUE",
                "KNOCKOUT",
                "EXHIBITION",
                "PRACTICE"
        };
        SHOP_SPEED = 0;
        SHOP_SKILL = 1;
        SHOP_REDUCE_SPEED = 2;
        SHOP_ENERGY = 3;
        SHOP_REDUCE_ENERGY = 4;
        SHOP_REDUCE_SKILL = 5;
        sectionNames = new String[]{
                "Back story",
                "Controls",
                "Tournament",
                "Pickups",
                "Stats"
        };
        sfxLabels = new String[]{
                "SFX is on",
                "SFX is off"
        };
        musicLabels = new String[]{
                "MUSIC IS ON",
                "MUSIC IS OFF"
        };
        ENDLESS_NONE = 0;
        ENDLESS_A = 1;
        ENDLESS_B = 2;
        // These are the selectable row counts indexed by menuState. They must equal the lengths of
        // the label arrays the matching screen paints: 2 yes/no, 8 main menu, 3 teams, 7 shop, 3
        // bribe, 3 difficulties, 5 sections. Screens without a list have 0.
        menuRowCounts = new int[]{0, 2, 8, 3, 0, 7, 3, 0, 0, 3, 5, 0, 0};
        // This captures the references the static text arrays hold at this moment. loadTexts must
        // run before any SpeedballMenu is built, or every entry here stays null and the
        // instructions screens fail on first use.
        allTextLines = new String[][] {introLines, helpLines, modeHelpLines, pickupLines, statsLines};
        portraitIds = new int[]{-1, -1};
        teamPicked = new boolean[11];
        playOrder = new int[11];
        playoffOrder = new int[11];
        rankOrder = new int[11];
        humanAndAiTeams = new int[]{0, 1};
        goalsFor = new int[11];
        goalsAgainst = new int[11];
        wins = new int[11];
        losses = new int[11];
        draws = new int[11];
        gamesPlayed = new int[11];
        leaguePoints = new int[11];
        lastPosition = new int[11];
        previousPosition = new int[11];
        creditsLines = new String[]{
                "Developed By",
                "Lantern Works",
                "for",
                "RIVERSIDE SOFTWARE",
                "2004"
        };
        // Sprite regions are {x, y, width, height} within the widgets image, as drawSprite reads
        // them.
        logoRect = new int[]{26, 0, 20, 10};
        PORTRAIT_SIZE = 64;
        PORTRAIT_X = 23;
        PORTRAIT_Y = 36;
        LINE_GAP = 5;
        TEXT_GAP = 42;
        PANEL_HEIGHT = 80;
        PANEL_WIDTH = 33;
        statLabels = new String[]{
                "HEIGHT",
                "WEIGHT",
                "SPEED",
                "ENERGY",
                "SKILL"
        };
        STAT_COUNT = 5;
        statColorLight = new int[]{6841995, 9144493, 13684210, 9144493, 6841995};
        statColorDark = new int[]{4078683, 5986688, 8420523, 5986688, 4078683};
        speedBarRect = new int[]{46, 0, 9, 11};
        energyBarRect = new int[]{55, 0, 9, 11};
        ratingNames = new String[]{
                "OK",
                "GOOD",
                "HARDCORE",
                "THE DON.",
                "BRUTAL!"
        };
        RATING_MAX = 1000;
        RATING_SCALE = 2000;
        RATING_DIV = 1000;
        ratingStep = 1000 / ratingNames.length;
        titleLeftRect = new int[]{0, 0, 13, 19};
        titleRightRect = new int[]{13, 0, 13, 19};

        instance = this;
        gameState = SoccerGame.instance;
        gameCanvas = GameCanvas.activeCanvas;
        textRenderer = GameCanvas.hud;

        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        int panelHeight = screenHeight - (titleLeftRect[3] + 10);
        panelCenterY = titleLeftRect[3] + panelHeight / 2;

        // This is the largest row count n whose rows, one text line plus one blank line each, fit
        // the panel: (2n - 1) * charHeight <= panelHeight. For example, with a 208 px screen and 8
        // px characters, panelHeight is 179 and the result is ((179 - 8) / 8 + 1) / 2 = 11.
        visibleRows = ((panelHeight - textRenderer.charHeight) / textRenderer.charHeight + 1) / 2;

        GameUtils.logInfo("Panel Height: " + panelHeight);
        GameUtils.logInfo("MENU LENGTH: " + visibleRows);

        setScreen(0);

        // A failed read leaves settings at the defaults it was initialised with.
        try {
            readSettings("SFX_MUSIC_Options", settings);
        } catch (Exception e) {
        }

        // settings[0] holds music and settings[1] holds SFX, where 1 means on. Each setter also
        // writes the store, so startup rewrites the settings record once per setter.
        if (settings[1] == 1) {
            setSfx(true);
        } else {
            setSfx(false);
        }

        if (settings[0] == 1) {
            setMusic(true);
        } else {
            setMusic(false);
        }
        GameUtils.logInfo("MENU created.");
    }

    void setSfx(boolean bool) {
        sfxOn = bool;

        if (bool) {
            mainMenuLabels[5] = sfxLabels[0];
            settings[1] = 1;
        } else {
            mainMenuLabels[5] = sfxLabels[1];
            settings[1] = 0;
        }
        try {
            writeSettings("SFX_MUSIC_Options", settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setMusic(boolean bool) {
        musicOn = bool;

        if (musicOn) {
            settings[0] = 1;
            mainMenuLabels[OPT_MUSIC] = musicLabels[0];
        } else {
            settings[0] = 0;
            mainMenuLabels[OPT_MUSIC] = musicLabels[1];
        }
        try {
            writeSettings("SFX_MUSIC_Options", settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows 11–13 of the team tables are the selectable teams. The chosen row is copied into slot
     * 0, and shop upgrades then change slot 0 only, leaving rows 11–13 unchanged for later
     * selections. index must be 0–2.
     */
    void setHumanTeam(int index) {
        index += 11;

        GameUtils.logInfo("Setting HUMAN PORTRAIT: " + teamPortraitIds[index]);
        teamNames[0] = teamNames[index];
        captainNames[0] = captainNames[index];
        teamPortraitIds[0] = teamPortraitIds[index];
        teamDefence[0] = teamDefence[index];
        teamPower[0] = teamPower[index];
        teamEnergy[0] = teamEnergy[index];
        teamSpeed[0] = teamSpeed[index];
        teamSkill[0] = teamSkill[index];
        tackleTimers[0] = tackleTimers[index];
        justGotBallTimers[0] = justGotBallTimers[index];
        aiTimers[0] = aiTimers[index];
        GameUtils.logInfo("Set human team from team: " + (index - 11));
    }

    void startNormalGame() {
        gameState.autoPlay = 0; //clear demo game
        gameState.pitchIndex = roundIndex;
        initialiseTeams();
        // Judging by the divide by 13 in onGameFinished's seconds report, 1560 ticks is a 120
        // second match. The demo's 390 is 30 seconds.
        gameState.matchTimer = 1560;
        gameCanvas.setState(17, false);
        GameUtils.logInfo("Starting Normal Game.");
    }

    void startDemoGame() {
        // autoPlay 1 marks a demo. maybeBackup never saves during one, and the human's coins are
        // zeroed so none carry in.
        gameState.autoPlay = 1;

        gameState.pitchIndex = GameUtils.randomInt(TabData.bungPositions.length);
        setHumanTeam(GameUtils.randomInt(3));
        leagueMode = MODE_LEAGUE;
        gameState.coins[0] = 0;
        initialiseTeams();
        gameState.matchTimer = 390;
        gameCanvas.setState(17, false);
        GameUtils.logInfo("Starting Demo Game.");
    }

    void initialiseTeams() {
        int team;
        GameUtils.logInfo(">>initialiseTeamsFromLeague");
        // Practice runs with the second team switched off.
        if (leagueMode == MODE_PRACTICE) {
            gameState.teamCaptainActive[1] = false;
            gameState.teamEnabled[1] = false;
        } else {
            gameState.teamCaptainActive[1] = true;
            gameState.teamEnabled[1] = true;
        }
        GameUtils.logInfo("Generated team stats: ---------");

        for (team = 0; team < 2; ++team) {
            int tableIndex = humanAndAiTeams[team];
            GameUtils.logInfo("Team: " + tableIndex + " - " + teamNames[tableIndex]);
            int[] stats = gameState.teamStats[team];
            stats[1] = teamSpeed[tableIndex];
            stats[0] = teamEnergy[tableIndex];
            stats[2] = teamSkill[tableIndex];
            // The timer row is the table index shifted by aiSkillMod and never below 1. For
            // example, team 7 with aiSkillMod -2 reads row 5. The human's index 0 always lands on
            // row 1 while aiSkillMod is zero or negative.
            int diff = tableIndex + aiSkillMod;
            if (diff < 1) {
                diff = 1;
            }
            gameState.tackleTimers[team] = tackleTimers[diff];
            gameState.aiTimers[team] = aiTimers[diff];
            gameState.justGotBallTimers[team] = justGotBallTimers[diff];
            GameUtils.logInfo("Speed: " + stats[1]);
            GameUtils.logInfo("Energy: " + stats[0]);
            GameUtils.logInfo("Skill: " + stats[2]);
            GameUtils.logInfo("Tackle Timer: " + gameState.tackleTimers[team]);
            GameUtils.logInfo("ai Timer: " + gameState.aiTimers[team]);
            GameUtils.logInfo("just got ball Timer: " + gameState.justGotBallTimers[team]);
            gameState.scores[team] = 0;

            for (int player = 0; player < 5; ++player) {
                gameState.players[team][player].energy = gameState.teamStats[team][0];
            }

            GameUtils.logInfo("");
        }

        // Shop purchases take effect here, on the computer team only, after the base stats are
        // copied. Speed drops 4 per purchase with a floor of -4, skill drops 3 with a floor of 2,
        // and energy drops 60 with a floor of 50. For example, energy 200 with aiEnergyMod -2
        // gives 80, and energy 100 with -1 gives 50, not 40.
        int[] aiStats = gameState.teamStats[1];
        aiStats[1] += 4 * aiSpeedMod;
        if (aiStats[1] < -4) {
            aiStats[1] = -4;
        }

        aiStats[2] += 3 * aiSkillMod;
        if (aiStats[2] < 2) {
            aiStats[2] = 2;
        }

        aiStats[0] += 60 * aiEnergyMod;
        if (aiStats[0] < 50) {
            aiStats[0] = 50;
        }

        gameState.coins[1] = 0;
        GameUtils.logInfo("------------------");
    }

    void checkBackup() {
        GameUtils.logInfo("Checking for a backup, mode: " + leagueMode);
        gameState.coins[0] = 0;

        if (!loadGame()) {
            GameUtils.logInfo("No backup stored.");
            setScreen(SCREEN_TEAM_SELECT);
        } else {
            GameUtils.logInfo("Backup located, moving to ask resume.");
            gameState.autoPlay = 0;
            setScreen(SCREEN_RESTORE);
        }
    }

    void askResume() {
        setScreen(SCREEN_MAIN_MENU);
    }

    void handleLeagueChoice() {
        // selectedItem indexes mainMenuLabels, so the cases must follow that array's order.
        switch (selectedItem) {
            case 0:
                leagueMode = MODE_EXHIBITION;
                setScreen(SCREEN_TEAM_SELECT + 6);
                break;
            case 1:
                leagueMode = MODE_KNOCKOUT;
                GameUtils.logInfo("League mode set to: " + leagueMode + " - checking for backup.");
                checkBackup();
                break;
            case 2:
                leagueMode = MODE_LEAGUE;
                GameUtils.logInfo("League mode set to: " + leagueMode + " - checking for backup.");
                checkBackup();
                break;
            case 3:
                leagueMode = MODE_PRACTICE;
                // DIFF_EASY is 0 here, so practice uses the first selectable team, row 11.
                setHumanTeam(DIFF_EASY);
                setupLeague();
                startNormalGame();
                break;
            case 4:
                setScreen(10);
                break;
            case 5:
                setSfx(!sfxOn);
                break;
            case 6:
                setMusic(!musicOn);
                break;
            case 7:
                showAbout();
                break;
        }
    }

    void showAbout() {
        aboutLogo = GameUtils.loadImage("/spacehopper_logo.png");
        setScreen(13);
    }

    void resumeFromSave() {
        GameUtils.logInfo("resume from save: restoring menu state: " + savedMenuState);
        setScreen(savedMenuState);
        GameUtils.logInfo("Game state was: " + savedGameState);
        if (savedGameState == 18) {
            GameUtils.logInfo("Was midgame, so restoring game state.");
            gameCanvas.setState(17, false);
            // setScreen above clears midGameFlag, so the flag must be set after it. While set,
            // paint draws only the background.
            midGameFlag = true;
        }
    }

    /**
     * An item that is unaffordable or at its limit does nothing, and no coins are taken.
     */
    void applyShopItem() {
        if (shopItemCosts[selectedItem] > gameState.coins[0] || isAtLimit(selectedItem)) {
            GameUtils.logInfo("NOT ENOUGH CASH");
        } else {
            gameState.coins[0] -= shopItemCosts[selectedItem];
            switch (selectedItem) {
                case 0:
                    startNormalGame();
                    break;
                case 1:
                    teamSpeed[0] += 2;
                    if (teamSpeed[0] > 4) {
                        teamSpeed[0] = 4;
                    }

                    GameUtils.logInfo("Human speed now: " + teamSpeed[0]);
                    break;
                case 2:
                    teamSkill[0] += 2;
                    if (teamSkill[0] > 9) {
                        teamSkill[0] = 9;
                    }

                    GameUtils.logInfo("Human skill now: " + teamSkill[0]);
                    break;
                case 3:
                    --aiSpeedMod;
                    GameUtils.logInfo("AI speed modify: " + aiSpeedMod);
                    break;
                case 4:
                    teamEnergy[0] += 30;
                    if (teamEnergy[0] > 300) {
                        teamEnergy[0] = 300;
                    }

                    GameUtils.logInfo("Human energy now: " + teamEnergy[0]);
                    break;
                case 5:
                    --aiEnergyMod;
                    GameUtils.logInfo("AI energy modify: " + aiEnergyMod);
                    break;
                case 6:
                    --aiSkillMod;
                    GameUtils.logInfo("AI skill modify: " + aiSkillMod);
            }
        }
    }

    // true when the shop item's stat is already at its limit
    boolean isAtLimit(int item) {
        // Each limit mirrors a cap or floor: the caps in applyShopItem (speed 4, skill 9, energy
        // 300) and the computer-team floors in initialiseTeams. This keeps coins from being spent
        // on a stat that cannot move. It reads teamStats[1] as it stands when the shop is shown.
        int[] aiStats = gameState.teamStats[1];
        boolean atLimit = false;
        switch (item) {
            case 1:
                if (teamSpeed[0] >= 4) {
                    atLimit = true;
                }
                break;
            case 2:
                if (teamSkill[0] >= 9) {
                    atLimit = true;
                }
                break;
            case 3:
                if (aiStats[1] + 4 * aiSpeedMod <= -4) {
                    atLimit = true;
                }
                break;
            case 4:
                if (teamEnergy[0] >= 300) {
                    atLimit = true;
                }
                break;
            case 5:
                if (aiStats[0] + 60 * aiEnergyMod <= 50) {
                    atLimit = true;
                }
                break;
            case 6:
                if (aiStats[2] + 3 * aiSkillMod < 2) {
                    atLimit = true;
                }
        }
        return atLimit;
    }

    /**
     * Entry 0 costs nothing and moves on. Only league results are entered into the table, through
     * finishLeagueGame. Other modes go straight to the round result.
     */
    void applyBribe() {
        if (bribeCosts[selectedItem] > gameState.coins[0]) {
            GameUtils.logInfo("NOT ENOUGH CASH");
        } else {
            gameState.coins[0] -= bribeCosts[selectedItem];
            switch (selectedItem) {
                case 0:
                    if (leagueMode == MODE_LEAGUE) {
                        finishLeagueGame();
                    } else {
                        goToTable();
                    }
                    break;
                case 1:
                    // This sets the clock to 780 ticks (60 seconds at 13 per second) rather than
                    // adding to it, then resumes play. A goal bribe stays on this screen, so
                    // several can be bought while coins last.
                    gameState.matchTimer = 780;
                    gameCanvas.setState(17, false);
                    break;
                case 2:
                    ++gameState.scores[0];
            }
        }
    }

    void loadBackupAndResume() {
        if (selectedItem == CHOICE_YES) {
            GameUtils.logInfo("Backup loaded... resuming.");
            resumeFromSave();
        } else {
            gameState.coins[0] = 0; // the backup's coins were read with it
            setScreen(SCREEN_TEAM_SELECT);
        }

        // The backup is deleted whichever answer is given, so a saved league or knockout can be
        // resumed only once.
        deleteBackup();
    }

    void buyAndContinue() {
        setHumanTeam(selectedItem);
        setupLeague();
        setScreen(SCREEN_PREVIEW);
    }

    void backupIfNeeded() {
        switch (menuState) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // This deliberately falls through: leaving screens 4–8 first saves league or
                // knockout progress, then returns to the main menu like the screens below.
                maybeBackup();
            case 1:
            case 3:
            case 9:
            case 10:
            case 13:
                setScreen(SCREEN_MAIN_MENU);
                break;
            case 2:
                gameCanvas.showSplash();
                break;
            case 11:
                setScreen(SCREEN_TABLE + 3);
        }

    }

    void handleSelect() {
        // The sound plays for every FIRE press, including presses on screens that ignore it.
        SoundManager.instance.playEffect(SoundManager.instance.selectSound);
        switch (menuState) {
            case 1:
                loadBackupAndResume();
                break;
            case 2:
                handleLeagueChoice();
                break;
            case 3:
                buyAndContinue();
                break;
            case 4:
                enterShop();
                break;
            case 5:
                applyShopItem();
                break;
            case 6:
                applyBribe();
                break;
            case 7:
                onLeagueEnd();
                break;
            case 8:
                handleLeagueSelect();
                break;
            case 9:
                selectFromMenu();
                break;
            case 10:
                // The section must be copied before setScreen, because setScreen zeroes
                // selectedItem. Reused as the page number on screen 11, selectedItem then starts
                // at page 0.
                sectionIndex = selectedItem;
                setScreen(SCREEN_TABLE + 4);
                break;
            case 12:
                showAbout();
                break;
            case 13:
                aboutLogo = null;
                gameCanvas.showSplash();
                break;
        }

    }

    void handleLeagueSelect() {
        switch (leagueMode) {
            case 0:
                setScreen(SCREEN_TABLE);
                break;
            case 1:
                onKnockoutEnd();
                break;
            case 2:
                gameCanvas.showSplash();
                break;
            case 3:
                gameCanvas.showSplash();
        }
    }

    void selectFromMenu() {
        exhibitionDifficulty = selectedItem;
        setScreen(SCREEN_TEAM_SELECT);
    }

    void handleKey(int keyCode, int gameAction) {
        // On the instructions screen, selectedItem is the page number, and FIRE pages forward like
        // DOWN.
        if (menuState == SCREEN_TABLE + 4) {
            // Two of visibleRows are taken by the page title and rule, so each page shows
            // visibleRows - 2 lines. For example, 30 lines with 11 rows gives 9 per page and
            // lastPage 3, four pages in all. Stepping before page 0 or after lastPage returns to
            // the section menu.
            int lastPage = allTextLines[sectionIndex].length / (visibleRows - 2);
            if (gameAction == Canvas.UP) {
                --selectedItem;
                if (selectedItem < 0) {
                    setScreen(SCREEN_TABLE + 3);
                }
            } else if (gameAction == Canvas.DOWN || gameAction == Canvas.FIRE) {
                ++selectedItem;
                if (selectedItem > lastPage) {
                    setScreen(SCREEN_TABLE + 3);
                }
            }
        } else if (gameAction == Canvas.FIRE) {
            handleSelect();
        } else {

            // The About screen has no selectable list and no entry in menuRowCounts, so it must
            // return before the lookup below.
            if (menuState == SCREEN_TABLE + 6) {
                return;
            }

            // Selection wraps at both ends. When the list is taller than visibleRows, scrollOffset
            // moves just enough to keep selectedItem on screen. Wrapping jumps the scroll to the
            // first or last page.
            int total = menuRowCounts[menuState];
            if (gameAction == Canvas.UP || (menuState == SCREEN_TEAM_SELECT && gameAction == Canvas.LEFT)) {
                --selectedItem;
                if (selectedItem < 0) {
                    selectedItem = total - 1;
                    if (visibleRows < total) {
                        scrollOffset = total - visibleRows;
                    }
                } else {
                    if (visibleRows < total && scrollOffset > selectedItem) {
                        scrollOffset = selectedItem;
                    }
                }
            }

            if (gameAction == Canvas.DOWN || (menuState == SCREEN_TEAM_SELECT && gameAction == Canvas.RIGHT)) {
                ++selectedItem;
                if (selectedItem >= total) {
                    selectedItem = 0;
                    if (visibleRows < total) {
                        scrollOffset = 0;
                    }
                } else if (visibleRows < total && selectedItem >= scrollOffset + visibleRows) {
                    ++scrollOffset;
                }
            }

        }
    }

    /**
     * The computer-team modifiers start at zero for every shop visit. The first round skips the
     * shop and starts the match.
     */
    void enterShop() {
        GameUtils.logInfo("State shop.");
        aiEnergyMod = 0;
        aiSkillMod = 0;
        aiSpeedMod = 0;
        if (roundIndex == 0) {
            startNormalGame();
        } else {
            setScreen(SCREEN_SHOP);
        }
    }

    /**
     * Every screen change starts its list at the top and clears midGameFlag.
     */
    void setScreen(int screen) {
        menuState = screen;
        selectedItem = 0;
        scrollOffset = 0;
        midGameFlag = false;
    }

    void handleKeyRelease(int keyCode, int gameAction) {
    }

    /**
     * While midGameFlag is set, only the black background is painted.
     */
    void paint(Graphics g) {
        paintBackground(g);
        if (!midGameFlag) {
            switch (menuState) {
                case 1:
                    paintRestore(g);
                    break;
                case 2:
                    paintMainMenu(g);
                    break;
                case 3:
                    paintTeamSelect(g);
                    break;
                case 4:
                    paintPreview(g);
                    break;
                case 5:
                    paintShop(g);
                    break;
                case 6:
                    paintBribe(g);
                    break;
                case 7:
                    paintLeagueTable(g);
                    break;
                case 8:
                    paintRoundResult(g);
                    break;
                case 9:
                    paintExhibitionMenu(g);
                    break;
                case 10:
                    paintSectionMenu(g);
                    break;
                case 11:
                    paintInstructions(g);
                    break;
                case 12:
                    paintCongratulations(g);
                    break;
                case 13:
                    paintAbout(g);
            }

        }
    }

    void paintAbout(Graphics g) {
        if (aboutLogo == null) {
            return;
        }

        g.setColor(1056858);
        g.fillRect(0, titleLeftRect[3], screenWidth, screenHeight - 10 - titleLeftRect[3]);
        paintHeader(g, "ABOUT");
        paintFooter(g);
        paintButtons(g, "OK", "BACK");
        int middleY = panelCenterY;
        int logoHeight = aboutLogo.getHeight();
        int lineStep = 2 * textRenderer.charHeight;
        int lineCount = 2 * creditsLines.length - 1;
        // The credits take one line per entry with a blank line between, so 5 entries need 9 line
        // heights. The logo, a 10 px gap and the credits are centred as one block on panelCenterY.
        int textHeight = lineCount * textRenderer.charHeight;
        int halfHeight = (logoHeight + 10 + textHeight) / 2;
        int y = middleY - halfHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(aboutLogo, centerX, y, Graphics.HCENTER | Graphics.TOP);
        y += logoHeight + 10;

        for (int line = 0; line < creditsLines.length; ++line) {
            textRenderer.drawTextCentered(g, creditsLines[line], centerX, y, textRenderer.fontWhite);
            y += lineStep;
        }

    }

    void paintShop(Graphics g) {
        int y = 33;
        String text = "COINS - " + gameState.coins[0];
        textRenderer.drawTextCentered(g, text, centerX, y, textRenderer.fontWhite);
        y += 22;
        int labelHeight = textRenderer.charHeight;
        // compactRows is an instance flag read inside paintMenuList, so it is switched on only
        // around the shop list and reset straight after.
        compactRows = true;
        paintMenuList(g, shopItemNames, null, visibleRows - 1, y, false, false);
        compactRows = false;
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);


        for (int i = 0; i < shopItemNames.length; ++i) {
            // Items the player cannot buy or raise are still listed. The help text below reports
            // the reason.
            if (shopItemCosts[i] > gameState.coins[0] || isAtLimit(i)) {
            }

            y += labelHeight;
        }

        int helpY = 164;
        int helpIndex = selectedItem;
        if (shopItemCosts[selectedItem] > gameState.coins[0]) {
            helpIndex = shopItemHelp.length - 1;
        }

        String[] helpText;
        // The at-limit text takes precedence over the insufficient-credit text when both apply.
        if (isAtLimit(selectedItem)) {
            helpText = shopItemMaxHelp[selectedItem];
        } else {
            helpText = shopItemHelp[helpIndex];
        }

        for (int i = 0; i < helpText.length; ++i) {
            String helpLine = helpText[i];
            textRenderer.drawTextCentered(g, helpLine, centerX, helpY, 0);
            helpY += labelHeight;
        }

        g.setColor(6513028);
        g.setClip(0, 0, screenWidth, screenHeight);
        int rectW = 126;
        int rectX = (screenWidth - rectW) / 2;
        g.drawRect(rectX, 48, rectW, 98);
        g.drawRect(rectX, 157, rectW, 31);
        paintHeader(g, "SHOP");
        paintFooter(g);
        paintButtons(g, "SELECT", "QUIT");
    }

    void paintBribe(Graphics g) {
        int y = 33;
        String text = "COINS - " + gameState.coins[0];
        textRenderer.drawTextCentered(g, text, centerX, y, textRenderer.fontWhite);
        y += 26;
        int spacing = textRenderer.charHeight;
        text = teamNames[humanAndAiTeams[0]] + " " + gameState.scores[0] + " - " + gameState.scores[1] + " " +
                teamNames[humanAndAiTeams[1]];
        textRenderer.drawTextCentered(g, text, centerX, y, textRenderer.fontGold);
        y += spacing * 2;
        text = "BRIBE OFFICIAL?";
        textRenderer.drawTextCentered(g, text, centerX, y, textRenderer.fontGold);
        y += spacing * 3;
        paintMenuList(g, bribeNames, null, visibleRows - 1, y, false, false);
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);


        for (int i = 0; i < bribeNames.length; ++i) {
            if (bribeCosts[i] > gameState.coins[0]) {
            }

            y += spacing * 2;
        }

        y = 160;
        int helpIndex = selectedItem;
        if (bribeCosts[selectedItem] > gameState.coins[0]) {
            helpIndex = bribeHelp.length - 1;
        }

        for (int i = 0; i < bribeHelp[helpIndex].length; ++i) {
            String helpLine = bribeHelp[helpIndex][i];
            textRenderer.drawTextCentered(g, helpLine, centerX, y, 0);
            y += spacing * 2;
        }

        g.setColor(6513028);
        g.setClip(0, 0, screenWidth, screenHeight);
        int rectW = 126;
        int rectX = (screenWidth - rectW) / 2;
        g.drawRect(rectX, 48, rectW, 98);
        g.drawRect(rectX, 157, rectW, 31);
        paintHeader(g, "BRIBE");
        paintFooter(g);
        paintButtons(g, "SELECT", "QUIT");
    }

    void paintInstructions(Graphics g) {
        String[] lines = allTextLines[sectionIndex];
        // This is the index of the last page, so the title shows it plus one as the page count.
        int totalPages = lines.length / (visibleRows - 2);
        paintHeader(g, "INSTRUCTIONS");
        if (totalPages > 1) {
            paintButtons(g, "NEXT", "BACK");
        } else {
            paintButtons(g, "OK", "BACK");
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        int lineStep = 2 * textRenderer.charHeight;
        int rows = visibleRows;
        int listHeight = rows * textRenderer.charHeight + (rows - 1) * textRenderer.charHeight;
        int top = panelCenterY - listHeight / 2;
        int titleY = top + textRenderer.charHeight / 2;
        textRenderer.drawTextCentered(g, sectionNames[sectionIndex] + " " + (selectedItem + 1) + ":" + (totalPages + 1),
                centerX, titleY, textRenderer.fontWhite);
        int ruleY = titleY - textRenderer.charHeight / 2 + lineStep;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawRule(g, 0, ruleY, screenWidth);

        if (rows > lines.length + 2) {
            rows = lines.length + 2;
            listHeight = rows * textRenderer.charHeight + (rows - 1) * textRenderer.charHeight;
        }

        int textY = panelCenterY - listHeight / 2 + lineStep * 2;
        rows -= 2;
        int textX = 8;
        int startLine = selectedItem * (visibleRows - 2);

        for (int lineIndex = 0; lineIndex < rows && startLine + lineIndex < lines.length; ++lineIndex) {
            textRenderer.drawText(g, lines[lineIndex + startLine], textX, textY, textRenderer.fontWhite);
            textY += lineStep;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        paintFooter(g);
    }

    void paintBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    void paintMainMenu(Graphics g) {
        String title = "MAIN MENU";
        paintHeader(g, title);
        paintFooter(g);
        paintButtons(g, "SELECT", "QUIT");
        g.setClip(0, 0, screenWidth, screenHeight);
        paintMenuList(g, mainMenuLabels, "PLEASE SELECT", visibleRows, panelCenterY, true, true);
    }

    void paintSectionMenu(Graphics g) {
        paintHeader(g, "INSTRUCTIONS");
        paintFooter(g);
        paintButtons(g, "SELECT", "BACK");
        g.setClip(0, 0, screenWidth, screenHeight);
        paintMenuList(g, sectionNames, "CHOOSE SECTION", visibleRows, panelCenterY, true, true);
    }

    void paintExhibitionMenu(Graphics g) {
        paintHeader(g, "EXHIBITION");
        paintFooter(g);
        paintButtons(g, "SELECT", "BACK");
        g.setClip(0, 0, screenWidth, screenHeight);
        paintMenuList(g, difficultyNames, "DIFFICULTY:", visibleRows, panelCenterY, true, false);
    }

    void paintMenuList(Graphics g, String[] items, String title, int maxRows, int centerY, boolean centered,
            boolean mainStyle) {
        int visibleCount = items.length < maxRows ? items.length : maxRows;
        int textStyle;
        int rowHeight;
        if (mainStyle) {
            rowHeight = textRenderer.charHeight;
            textStyle = textRenderer.fontSilver;
        } else {
            rowHeight = textRenderer.charHeight;
            textStyle = textRenderer.fontGold;
        }

        int rowStep;
        if (compactRows) {
            // Compact rows step one line plus LINE_GAP instead of two lines. For example, an 8 px
            // font steps 13 px instead of 16.
            rowStep = rowHeight + LINE_GAP;
        } else {
            rowStep = rowHeight * 2;
        }

        int listHeight;
        if (centered) {
            // A centred list of n rows spans (2n - 1) line heights, plus two row steps for a
            // title. For example, 8 items of 8 px with a title span 120 + 32 = 152 px, starting 76
            // px above centerY.
            listHeight = visibleCount * rowHeight + (visibleCount - 1) * rowHeight;
            if (title != null) {
                listHeight += rowStep * 2;
            }

            centerY -= listHeight / 2;
        }

        if (title != null) {
            textRenderer.drawTextCentered(g, title, centerX, centerY, textStyle);
            centerY += rowStep * 2;
        }

        for (int index = scrollOffset; index < scrollOffset + visibleCount; ++index) {
            int itemWidth = textRenderer.drawTextCentered(g, items[index], centerX, centerY, textStyle);
            if (index == selectedItem) {
                // corner brackets around the selected item
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(11974362);
                int left = centerX - itemWidth / 2 - 4;
                int top = centerY - 4;
                g.drawLine(left, top, left + 4, top);
                g.drawLine(left, top, left, top + 4);
                int right = left + (itemWidth + 6);
                g.drawLine(right - 4, top, right, top);
                g.drawLine(right, top, right, top + 4);
                int bottom = top + 12;
                g.drawLine(left, bottom, left + 4, bottom);
                g.drawLine(left, bottom - 4, left, bottom);
                g.drawLine(right - 4, bottom, right, bottom);
                g.drawLine(right, bottom - 4, right, bottom);
            }

            centerY += rowStep;
        }

    }

    void paintRestore(Graphics g) {
        String title = "RESTORE?";
        paintHeader(g, title);
        paintFooter(g);
        paintButtons(g, "SELECT", "BACK");
        g.setClip(0, 0, screenWidth, screenHeight);
        paintMenuList(g, yesNoLabels, "LOAD SAVED GAME?", visibleRows, panelCenterY, true, false);
    }

    void paintPreview(Graphics g) {
        int panelHeight = screenHeight - 10;
        int dividerY = panelHeight / 2;
        drawRule(g, 0, dividerY, screenWidth);
        drawPanel(g, 0, 0, screenWidth, panelHeight);
        int logoWidth = logoRect[2];
        int logoHeight = logoRect[3];
        int logoX = centerX - logoWidth / 2;
        int logoY = dividerY - logoHeight / 2;
        drawSprite(g, textRenderer.widgetsImage, logoX, logoY, logoRect);
        // A portrait (64) plus a 9 px gap plus the stats column (80) are centred as one block.
        int blockWidth = 64 + 9 + 80;
        int statsX = centerX - blockWidth / 2;
        int portraitY = panelHeight / 4 - PORTRAIT_SIZE / 2;
        paintPortrait(g, statsX, portraitY, 0, teamPortraitIds[humanAndAiTeams[0]]);

        statsX += 64 + 9;

        int statsY = panelHeight / 4 - PANEL_HEIGHT / 4;
        textRenderer.drawTextCentered(g, teamNames[humanAndAiTeams[0]], statsX + 40, statsY, textRenderer.fontGold);
        statsY += textRenderer.charHeight;
        // PORTRAIT_Y (36) is passed as the full bar length for every stat.
        paintStats(g, statsX, statsY, 0, PORTRAIT_Y);

        statsX = centerX - blockWidth / 2;
        statsY = 3 * panelHeight / 4 - PANEL_HEIGHT / 4;
        textRenderer.drawTextCentered(g, teamNames[humanAndAiTeams[1]], statsX + 40, statsY, textRenderer.fontGold);
        statsY += textRenderer.charHeight;
        paintStats(g, statsX, statsY, humanAndAiTeams[1], PORTRAIT_Y);
        statsX += 80 + 9;
        portraitY = 3 * panelHeight / 4 - PORTRAIT_SIZE / 2;
        paintPortrait(g, statsX, portraitY, 1, teamPortraitIds[humanAndAiTeams[1]]);
        paintButtons(g, "CONTINUE", "QUIT");
    }

    void paintPortrait(Graphics g, int x, int y, int targetIndex, int portraitId) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(13026279);
        // This is a two-slot image cache, slot 0 for the human and slot 1 for the opponent, shared
        // by all screens. An image reloads only when the slot's portrait ID changes. If loading
        // gives null, just the frame is drawn.
        if (portraits[targetIndex] == null || portraitIds[targetIndex] != portraitId) {
            portraits[targetIndex] = GameUtils.loadImage("/portrait" + portraitId + ".png");
            portraitIds[targetIndex] = portraitId;
        }

        if (portraits[targetIndex] != null) {
            g.drawImage(portraits[targetIndex], x, y, 0);
        }

        g.drawRect(x, y, PORTRAIT_SIZE, PORTRAIT_SIZE);
    }

    void paintStats(Graphics g, int labelX, int y, int teamIndex, int width) {
        int labelY = y;
        int labelHeight = 7;

        for (int stat = 0; stat < STAT_COUNT; ++stat) {
            textRenderer.drawText(g, statLabels[stat], labelX, y, textRenderer.fontGold);
            y += labelHeight;
        }

        int barY = labelY;
        int barX = labelX + 44;
        g.setClip(0, 0, screenWidth, screenHeight);

        for (int stat = 0; stat < STAT_COUNT; ++stat) {
            int value = statValue(teamIndex, stat, width);
            paintStatBar(g, barX, barY, value, width);
            barY += labelHeight;
        }

    }

    int statValue(int teamIndex, int statIndex, int width) {
        if (statIndex == 0) {
            // With the 36 pixel width used by the callers, defence 9 gives 32. Energy is scaled
            // against the 300 cap, so 200 gives 24.
            return teamDefence[teamIndex] * width / 10;
        } else if (statIndex == 1) {
            return teamPower[teamIndex] * width / 10;
        } else if (statIndex == 2) {
            // Speed from -4 to 4 fills the upper half of the bar, so the bar never drops below
            // half. With width 36, speed -4 gives 18, speed 0 gives 27 and speed 4 gives 36.
            return (teamSpeed[teamIndex] + 4) * width / 8 / 2 + width / 2;
        } else if (statIndex == 3) {
            return teamEnergy[teamIndex] * width / 300;
        } else {
            int skillTier = teamSkill[teamIndex];
            if (skillTier < 1) {
                skillTier = 1;
            }
            return skillTier * width / 10;
        }
    }

    void paintStatBar(Graphics g, int barX, int barY, int width, int maxWidth) {
        // Each stat bar is one pixel row per colour entry, 5 rows deep. The dark colour spans
        // maxWidth and the light colour is drawn over it up to width.
        for (int row = 0; row < statColorLight.length; ++row) {
            g.setColor(statColorDark[row]);
            g.drawLine(barX, barY + row, barX + maxWidth, barY + row);
            g.setColor(statColorLight[row]);
            g.drawLine(barX, barY + row, barX + width, barY + row);
        }

    }

    void paintTeamSelect(Graphics g) {
        int teamIndex = 11 + selectedItem;
        String title = "SELECT TEAM";
        paintHeader(g, title);
        paintFooter(g);
        paintButtons(g, "SELECT", "QUIT");
        int blockWidth = 64 + 9 + 80;
        int blockHeight = 78;
        int panelX = centerX - blockWidth / 2;
        int panelY = panelCenterY - blockHeight / 2;
        paintPortrait(g, panelX, panelY, 0, teamPortraitIds[teamIndex]);

        int barX = panelX + 32;
        int barY = panelY + 64 + 4;
        drawSprite(g, textRenderer.widgetsImage, barX - (4 + speedBarRect[2]), barY, speedBarRect);
        drawSprite(g, textRenderer.widgetsImage, barX + 4, barY, energyBarRect);
        panelX += 64 + 9;
        panelY += 6;
        textRenderer.drawText(g, "TEAM:", panelX, panelY, textRenderer.fontGold);
        panelY += 7;
        textRenderer.drawText(g, teamNames[teamIndex], panelX, panelY, textRenderer.fontGold);
        panelY += 11;
        textRenderer.drawText(g, "CAPTAIN:", panelX, panelY, textRenderer.fontGold);
        panelY += 7;
        textRenderer.drawText(g, captainNames[teamIndex], panelX, panelY, textRenderer.fontGold);
        panelY += 14;
        paintStats(g, panelX, panelY, teamIndex, PORTRAIT_Y);
    }

    void paintCongratulations(Graphics g) {
        int team = humanAndAiTeams[0];
        String title = "CONGRATULATIONS!!";
        paintHeader(g, title);
        paintFooter(g);
        paintButtons(g, "CONTINUE", "QUIT");
        int lineHeight = textRenderer.charHeight;
        int viewHeight = 69 + lineHeight * 2 + 5 + lineHeight * 4 + lineHeight * 4;
        int portraitX = centerX - 32;
        int rowY = panelCenterY - viewHeight / 2;
        paintPortrait(g, portraitX, rowY, 0, teamPortraitIds[team]);
        rowY += 64;
        rowY += 5;
        textRenderer.drawTextCentered(g, teamNames[team], centerX, rowY, textRenderer.fontWhite);
        rowY += lineHeight * 2;
        rowY += 5;
        textRenderer.drawTextCentered(g, "2095 SPEEDBALL CHAMPIONS!", centerX, rowY, textRenderer.fontGold);
        rowY += lineHeight * 2;
        textRenderer.drawTextCentered(g, "LEAGUE POINTS: " + leaguePoints[team], centerX, rowY, textRenderer.fontGold);
        rowY += lineHeight * 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        int score_x = centerX - 18;
        int rating = ratingIndex();
        paintStatBar(g, score_x, rowY, 36 * rating / ratingNames.length, 36);
        rowY += lineHeight * 2;
        textRenderer.drawTextCentered(g, "YOUR RATING:", centerX, rowY, textRenderer.fontGold);
        textRenderer.drawTextCentered(g, ratingNames[rating], centerX, rowY + lineHeight * 2, textRenderer.fontGold);
    }

    /**
     * Points from 1000 to 1999 map onto the five ratings in steps of 200 (ratingStep = 1000 / 5).
     * Below 1000 gives 0 ("OK") and 2000 or more gives 4. For example, 1650 points gives 650 / 200
     * = 3.
     */
    int ratingIndex() {
        int team = humanAndAiTeams[0];
        int points = leaguePoints[team] - RATING_MAX;
        if (points < 0) {
            points = 0;
        }

        if (points >= RATING_MAX) {
            points = RATING_MAX - 1;
        }

        return points / ratingStep;
    }

    void paintRoundResult(Graphics g) {
        int panelHeight = screenHeight - 10;
        paintHeader(g, "RESULTS");
        drawPanel(g, 0, 0, screenWidth, panelHeight);
        paintButtons(g, "SELECT", "QUIT");
        int lineHeight = textRenderer.charHeight;
        int middleY = panelHeight / 2;
        middleY += 10;
        int y = middleY - (lineHeight + 10 + 64 + lineHeight * 3) / 2;
        String roundText = leagueModeNames[leagueMode] + " ROUND " + (roundIndex + 1);
        textRenderer.drawTextCentered(g, roundText, centerX, y, textRenderer.fontGold);
        y += 10;
        // A portrait, a 2 px gap after a 64 px slot, the logo sprite and the second portrait are
        // centred as one row.
        int x = centerX - (66 + logoRect[2] + 2 + 64) / 2;
        paintPortrait(g, x, y, 0, teamPortraitIds[humanAndAiTeams[0]]);
        x += 66;
        int logoY = y + (64 - logoRect[3]) / 2;
        drawSprite(g, textRenderer.widgetsImage, x, logoY, logoRect);
        int portraitY = logoY - (64 - logoRect[3]) / 2;
        paintPortrait(g, x + (logoRect[2] + 2), portraitY, 1, teamPortraitIds[humanAndAiTeams[1]]);
        portraitY += 64;
        int scoreY = portraitY + lineHeight;
        String scoreText = teamNames[humanAndAiTeams[0]] + " " + gameState.scores[0] + " - " + gameState.scores[1]
                + " " + teamNames[humanAndAiTeams[1]];
        textRenderer.drawTextCentered(g, scoreText, centerX, scoreY, textRenderer.fontGold);
        int outcomeY = scoreY + lineHeight * 2;
        String outcome;
        if (gameState.scores[0] > gameState.scores[1]) {
            outcome = "YOU WON!";
        } else if (gameState.scores[0] < gameState.scores[1]) {
            outcome = "YOU LOST!";
        } else {
            outcome = "DRAW!";
        }
        textRenderer.drawTextCentered(g, outcome, centerX, outcomeY, textRenderer.fontGold);
    }

    void paintLeagueTable(Graphics g) {
        paintHeader(g, "LEAGUE TABLE");
        paintButtons(g, "CONTINUE", "QUIT");
        int viewY = panelCenterY - 54 - 4;
        int rowHeight = 8;
        String roundText = "ROUND " + (roundIndex + 1);
        textRenderer.drawTextCentered(g, roundText, centerX, viewY, textRenderer.fontGold);
        int headerY = viewY + rowHeight + rowHeight;
        int teamX = (screenWidth - 159) / 2;
        int statsX = teamX + 50 + 2;
        int lineY = headerY;
        g.setColor(6513028);
        lineY -= 3;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawLine(0, lineY, screenWidth, lineY);
        lineY += 3;
        textRenderer.drawText(g, "TEAM", teamX, lineY, textRenderer.fontGold);
        textRenderer.drawText(g, "GF_GA_W_L_D_ PTS", statsX, lineY, textRenderer.fontGold);
        int rowY = lineY + rowHeight;
        rowY--;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawLine(0, rowY, screenWidth, rowY);
        rowY += 3;

        for (int rank = 0; rank < 11; ++rank) {
            int teamIndex = rankOrder[rank];
            // the human team's name blinks
            if (gameCanvas.frameCount % 4 != 0 || rankOrder[rank] != humanAndAiTeams[0]) {
                String name = teamNames[rankOrder[rank]];
                textRenderer.drawText(g, name, teamX, rowY, textRenderer.fontGold);
            }

            String row = "";
            // Columns have fixed widths so the row lines up under the header. Goals are padded to
            // 2 characters, wins, losses and draws show one digit capped at 9, and points are
            // right-aligned in 4, for example "   7", "  45", " 120".
            if (goalsFor[teamIndex] < 10) {
                row = row + " " + goalsFor[teamIndex];
            } else {
                row = row + "" + goalsFor[teamIndex];
            }

            row = row + "_";
            if (goalsAgainst[teamIndex] < 10) {
                row = row + " " + goalsAgainst[teamIndex];
            } else {
                row = row + "" + goalsAgainst[teamIndex];
            }

            row = row + "_";
            if (wins[teamIndex] < 10) {
                row = row + "" + wins[teamIndex];
            } else {
                row = row + "9";
            }

            row = row + "_";
            if (losses[teamIndex] < 10) {
                row = row + "" + losses[teamIndex];
            } else {
                row = row + "9";
            }

            row = row + "_";
            if (draws[teamIndex] < 10) {
                row = row + "" + draws[teamIndex];
            } else {
                row = row + "9";
            }

            int points = leaguePoints[teamIndex];
            row = row + "_";
            if (points < 10) {
                row = row + "   " + points;
            } else if (points < 100) {
                row = row + "  " + points;
            } else if (points < 1000) {
                row = row + " " + points;
            } else {
                row = row + "" + points;
            }

            textRenderer.drawText(g, row, statsX, rowY, textRenderer.fontGold);
            rowY += rowHeight;
        }

        rowY--;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawLine(0, rowY, screenWidth, rowY);
        paintFooter(g);
    }

    void update() {
    }

    void maybeBackup() {
        // A backup is written only while the canvas is in state 16 or 18, in league or knockout
        // mode, and not during a demo. In state 16, menu screens 0–3 and 9 are also excluded.
        if (gameCanvas.state != 18 && gameCanvas.state != 16) {
            GameUtils.logInfo("Not in game or menu - not backing up.");
        } else if (leagueMode != MODE_LEAGUE && leagueMode != MODE_KNOCKOUT) {
            GameUtils.logInfo("League mode is not league or knockout - not backing up.");
        } else if (gameCanvas.state == 18 && gameState.autoPlay == 1) {
            GameUtils.logInfo("SBGame is in demo mode - not backing up.");
        } else {
            if (gameCanvas.state == 16) {
                switch (menuState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 9:
                        GameUtils.logInfo("Menu: Not in league/knockout. Not saving.");
                        return;
                }
            }

            GameUtils.logInfo("Application exiting during game - backing up.");
            saveGame();
        }
    }

    /**
     * League and knockout matches go to the bribe screen, exhibitions straight to the round
     * result, and practice back to the main menu and splash.
     */
    void onGameFinished() {
        GameUtils.logInfo("Game finished.");
        GameUtils.logInfo("Human : Energy Init: " + gameState.teamStats[0][0] + " Speed: " + gameState.teamStats[0][1] +
                " Skill: " + gameState.teamStats[0][2]);
        GameUtils.logInfo("AI    : Energy Init: " + gameState.teamStats[1][0] + " Speed: " + gameState.teamStats[1][1] +
                " Skill: " + gameState.teamStats[1][2]);
        GameUtils.logInfo("Scores : " + gameState.scores[0] + " - " + gameState.scores[1]);
        GameUtils.logInfo("Coins  : " + gameState.coins[0] + " - " + gameState.coins[1]);
        GameUtils.logInfo("Seconds left to play: " + gameState.matchTimer / 13);
        switch (leagueMode) {
            case 0:
            case 1:
                setScreen(SCREEN_BRIBE);
                break;
            case 2:
                setScreen(SCREEN_TABLE + 1);
                break;
            case 3:
                setScreen(SCREEN_MAIN_MENU);
                gameCanvas.showSplash();
        }

    }

    void goToTable() {
        setScreen(SCREEN_TABLE + 1);
    }

    void finishLeagueGame() {
        int homeGoals = 0;
        int maxGoals = 0;
        int awayGoals = 0;
        GameUtils.logInfo("gameFinishedLeague");
        this.setupPlayoff();
        // setupPlayoff fills all 11 slots with the human and current opponent in slots 0 and 1.
        // The loop pairs slots 0–1, 2–3 … 8–9 into five fixtures, so the team in slot 10 plays no
        // game this round.
        int[] fixtures = playoffOrder;

        // fixtures without the human team get random scores
        for (int i = 0; i < 9; i += 2) {
            int home = fixtures[i];
            int away = fixtures[i + 1];

            if (home == humanAndAiTeams[0]) {
                homeGoals = gameState.scores[0];
            } else {
                // Computer teams' goals scale with team index. For example, team 3 gets
                // randomInt(2) and team 10 gets randomInt(6). Only the first fixture uses the real
                // match score, because only it holds humanAndAiTeams.
                maxGoals = home / 2 + 1;
                homeGoals = GameUtils.randomInt(maxGoals);
                GameUtils.logInfo(teamNames[home] + ":" + home + " = " + homeGoals + " / " + maxGoals);
            }

            if (away == humanAndAiTeams[1]) {
                awayGoals = gameState.scores[1];
            } else {
                maxGoals = away / 2 + 1;
                awayGoals = GameUtils.randomInt(maxGoals);
                GameUtils.logInfo(teamNames[away] + ":" + away + " = " + awayGoals + " / " + maxGoals);
            }

            ++gamesPlayed[home];
            ++gamesPlayed[away];
            goalsFor[home] += homeGoals;
            goalsAgainst[home] += awayGoals;
            goalsFor[away] += awayGoals;
            goalsAgainst[away] += homeGoals;
            // Points are 5 per goal scored, using LINE_GAP as the multiplier, plus 100 for a win
            // or 20 each for a draw. For example, a 3–1 win gives the winner 115 and the loser 5.
            leaguePoints[home] += homeGoals * LINE_GAP;
            leaguePoints[away] += awayGoals * LINE_GAP;
            if (homeGoals > awayGoals) {
                ++wins[home];
                ++losses[away];
                leaguePoints[home] += 100;
            } else if (awayGoals > homeGoals) {
                ++wins[away];
                ++losses[home];
                leaguePoints[away] += 100;
            } else {
                ++draws[away];
                ++draws[home];
                leaguePoints[home] += 20;
                leaguePoints[away] += 20;
            }

            GameUtils.logInfo(teamNames[fixtures[i]] + ": " + homeGoals + " - " + teamNames[fixtures[i + 1]] + ": "
                    + awayGoals);
        }

        sortLeague();
        setScreen(SCREEN_TABLE + 1);
    }

    void onLeagueEnd() {
        // advanceRound reports true once round index 9 has been played, ending the league after 10
        // games. The human wins only when first in rankOrder.
        if (advanceRound()) {
            if (rankOrder[0] != humanAndAiTeams[0]) {
                GameUtils.logInfo("Did not win the league.");
                gameCanvas.showSplash();
            } else {
                GameUtils.logInfo("Won the league!!");
                setScreen(SCREEN_TABLE + 5);
            }

        } else {
            setScreen(SCREEN_PREVIEW);
        }
    }

    /**
     * A loss ends the knockout and a draw or win goes on to the next opponent. The check uses the
     * scores of the match just played, which advanceRound leaves unchanged.
     */
    void onKnockoutEnd() {
        if (advanceRound()) {
            gameCanvas.showSplash();
        } else if (roundIndex >= 0 && gameState.scores[0] < gameState.scores[1]) {
            gameCanvas.showSplash();
        } else {
            setScreen(SCREEN_PREVIEW);
        }
    }

    /**
     * The write order here is the record format. loadGame reads the same fields in the same order
     * with the same types. Adding, removing or reordering a field on one side only shifts every
     * later value, so change both methods together and change GAME_VERSION as well.
     */
    void saveGame() {
        GameUtils.logInfo("SAVING ------------");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(GAME_VERSION);
            GameUtils.writeIntArray(dos, gameState.teamStats[0]);
            GameUtils.writeIntArray(dos, gameState.teamStats[1]);
            GameUtils.writeIntArray(dos, gameState.tackleTimers);
            GameUtils.writeIntArray(dos, gameState.aiTimers);
            GameUtils.writeIntArray(dos, gameState.justGotBallTimers);
            dos.writeInt(gameState.matchTimer);
            GameUtils.writeIntArray(dos, gameState.scores);
            GameUtils.writeIntArray(dos, gameState.coins);

            for (int team = 0; team < 2; ++team) {
                for (int player = 0; player < 5; ++player) {
                    dos.writeInt(gameState.players[team][player].energy);
                }
            }

            GameUtils.logInfo("league mode: " + leagueMode);
            dos.writeInt(leagueMode);
            GameUtils.logInfo("menu state: " + menuState);
            dos.writeInt(menuState);
            GameUtils.logInfo("shGame state: " + gameCanvas.state);
            dos.writeInt(gameCanvas.state);
            GameUtils.writeIntArray(dos, playOrder);
            GameUtils.writeIntArray(dos, playoffOrder);
            GameUtils.writeIntArray(dos, rankOrder);
            dos.writeInt(roundIndex);
            GameUtils.writeIntArray(dos, humanAndAiTeams);
            GameUtils.writeIntArray(dos, goalsFor);
            GameUtils.writeIntArray(dos, goalsAgainst);
            GameUtils.writeIntArray(dos, wins);
            GameUtils.writeIntArray(dos, losses);
            GameUtils.writeIntArray(dos, draws);
            GameUtils.writeIntArray(dos, gamesPlayed);
            GameUtils.writeIntArray(dos, leaguePoints);
            GameUtils.writeIntArray(dos, lastPosition);
            GameUtils.writeIntArray(dos, previousPosition);
            dos.writeUTF(teamNames[0]);
            dos.writeUTF(captainNames[0]);
            dos.writeInt(teamPortraitIds[0]);
            dos.writeInt(teamDefence[0]);
            dos.writeInt(teamPower[0]);
            dos.writeInt(teamEnergy[0]);
            dos.writeInt(teamSpeed[0]);
            dos.writeInt(teamSkill[0]);
            dos.writeInt(tackleTimers[0]);
            dos.writeInt(justGotBallTimers[0]);
            dos.writeInt(aiTimers[0]);
            dos.writeInt(aiSkillMod);
            dos.writeInt(aiSpeedMod);
            dos.writeInt(aiEnergyMod);
            // saveNames has entries only for MODE_LEAGUE (0) and MODE_KNOCKOUT (1). maybeBackup
            // keeps the other modes from reaching this index.
            GameUtils.saveRecord(saveNames[leagueMode], baos);
            dos.close();
            dos = null;
            baos.close();
            baos = null;
        } catch (Exception e) {
            GameUtils.logInfo("ERROR SAVING: " + e);
            return;
        }

        GameUtils.logInfo("~SAVING ------------");
    }

    void deleteBackup() {
        GameUtils.deleteRecord(saveNames[leagueMode]);
    }

    boolean loadGame() {
        String logLabel = "";
        GameUtils.logInfo("Looking for backup called: " + saveNames[leagueMode]);
        ByteArrayInputStream record = GameUtils.loadRecord(saveNames[leagueMode]);
        if (record == null) {
            GameUtils.logInfo("Load game: Couldn't create bais.");
            return false;
        }
        DataInputStream in = new DataInputStream(record);
        if (in == null) {
            GameUtils.logInfo("Load game: Couldn't create is.");
            return false;
        }
        GameUtils.logInfo("Load game: opened BAIS and IS.");

        try {
            logLabel = in.readUTF();
            // A record whose first field is not this GAME_VERSION is rejected before anything else
            // is read, and it is treated as no backup.
            if (logLabel.compareTo(GAME_VERSION) != 0) {
                GameUtils.logInfo("Version mismatch in game backup: " + logLabel + " != " + GAME_VERSION + " - deleting.");
                record.close();
                record = null;
                return false;
            }

            // The reads below assign straight into live fields. An exception partway leaves the
            // fields read so far replaced and the rest unchanged, even though false is returned.
            gameState.teamStats[0] = GameUtils.readIntArray(in);
            gameState.teamStats[1] = GameUtils.readIntArray(in);
            gameState.tackleTimers = GameUtils.readIntArray(in);
            gameState.aiTimers = GameUtils.readIntArray(in);
            gameState.justGotBallTimers = GameUtils.readIntArray(in);
            gameState.matchTimer = in.readInt();
            gameState.scores = GameUtils.readIntArray(in);
            gameState.coins = GameUtils.readIntArray(in);

            for (int team = 0; team < 2; ++team) {
                for (int player = 0; player < 5; ++player) {
                    gameState.players[team][player].energy = in.readInt();
                }
            }

            leagueMode = in.readInt();
            GameUtils.logInfo("League mode: " + leagueMode);
            savedMenuState = in.readInt();
            GameUtils.logInfo("Menu state: " + savedMenuState);
            savedGameState = in.readInt();
            GameUtils.logInfo("Game state: " + savedGameState);
            playOrder = GameUtils.readIntArray(in);
            playoffOrder = GameUtils.readIntArray(in);
            rankOrder = GameUtils.readIntArray(in);
            roundIndex = in.readInt();
            // This mirrors startNormalGame, which also picks the pitch from the round index.
            gameState.pitchIndex = roundIndex;
            humanAndAiTeams = GameUtils.readIntArray(in);
            goalsFor = GameUtils.readIntArray(in);
            goalsAgainst = GameUtils.readIntArray(in);
            wins = GameUtils.readIntArray(in);
            losses = GameUtils.readIntArray(in);
            draws = GameUtils.readIntArray(in);
            gamesPlayed = GameUtils.readIntArray(in);
            leaguePoints = GameUtils.readIntArray(in);
            lastPosition = GameUtils.readIntArray(in);
            previousPosition = GameUtils.readIntArray(in);
            teamNames[0] = in.readUTF();
            captainNames[0] = in.readUTF();
            teamPortraitIds[0] = in.readInt();
            teamDefence[0] = in.readInt();
            teamPower[0] = in.readInt();
            teamEnergy[0] = in.readInt();
            teamSpeed[0] = in.readInt();
            teamSkill[0] = in.readInt();
            tackleTimers[0] = in.readInt();
            justGotBallTimers[0] = in.readInt();
            aiTimers[0] = in.readInt();
            aiSkillMod = in.readInt();
            aiSpeedMod = in.readInt();
            aiEnergyMod = in.readInt();
            in.close();
            in = null;
            record.close();
            record = null;
            GameUtils.logInfo("Successfully loaded and closed backup.");
            return true;
        } catch (Exception e) {
            GameUtils.logInfo("*************************** ERROR LOADING: *****************************");
            GameUtils.logException(e);
            return false;
        }
    }

    /**
     * The ranking is rebuilt from 0..10 on every call, and the bubble sort only swaps on strictly
     * fewer points. Teams level on points therefore keep lower indices first. lastPosition and
     * previousPosition shift once per call, so call it exactly once per round.
     */
    void sortLeague() {
        for (int i = 0; i < 11; ++i) {
            rankOrder[i] = i;
        }

        boolean swapped = true;

        while (swapped) {
            swapped = false;

            for (int i1 = 0; i1 < 10; ++i1) {
                if (leaguePoints[rankOrder[i1]] < leaguePoints[rankOrder[i1 + 1]]) {
                    int i2 = rankOrder[i1];
                    rankOrder[i1] = rankOrder[i1 + 1];
                    rankOrder[i1 + 1] = i2;
                    swapped = true;
                }
            }
        }
        GameUtils.logInfo("Sorted league:");

        for (int i = 0; i < 11; ++i) {
            int team = rankOrder[i];
            previousPosition[team] = lastPosition[team];
            lastPosition[team] = i;
            GameUtils.logInfo("Pos: " + i + " Team: " + teamNames[team] + " For: " + goalsFor[team] +
                    " Against: " + goalsAgainst[team] + " Total points: " + leaguePoints[team]);
        }
    }

    void clearPicked() {
        for (int i = 0; i < 11; ++i) {
            teamPicked[i] = false;
        }
    }

    void resetPlayOrder() {
        for (int i = 0; i < 11; ++i) {
            playOrder[i] = i;
        }
    }

    /**
     * Only playOrder[1] is used for an exhibition. It is one team from the tier for the chosen
     * difficulty: 1–3, 4–6 or 7–10.
     */
    void setupExhibitionOrder() {
        GameUtils.logInfo("setupPlayOrderExhibition");
        resetPlayOrder();
        clearPicked();
        switch (exhibitionDifficulty) {
            case 0:
                playOrder[1] = pickUnpicked(1, 3);
                break;
            case 1:
                playOrder[1] = pickUnpicked(4, 6);
                break;
            case 2:
                playOrder[1] = pickUnpicked(7, 10);
        }

    }

    /**
     * This builds a tiered order for rounds 1 to 10. Teams 1–3 are picked at slots 1, 4 and 7,
     * teams 4–6 at slots 2, 5 and 8, and teams 7–10 at slots 3, 6, 9 and 10. Each tier is asked
     * exactly as often as it has teams, so every team 1–10 appears once and pickUnpicked always
     * finds a free one. Slot 0 is the human team.
     */
    void setupKnockoutOrder() {
        clearPicked();
        playOrder[0] = 0;
        playOrder[1] = pickUnpicked(1, 3);
        playOrder[2] = pickUnpicked(4, 6);
        playOrder[3] = pickUnpicked(7, 10);
        playOrder[4] = pickUnpicked(1, 3);
        playOrder[5] = pickUnpicked(4, 6);
        playOrder[6] = pickUnpicked(7, 10);
        playOrder[7] = pickUnpicked(1, 3);
        playOrder[8] = pickUnpicked(4, 6);
        playOrder[9] = pickUnpicked(7, 10);
        playOrder[10] = pickUnpicked(7, 10);
    }

    void setupLeague() {
        roundIndex = 0;

        for (int i = 0; i < 11; ++i) {
            goalsFor[i] = 0;
            goalsAgainst[i] = 0;
            wins[i] = 0;
            losses[i] = 0;
            draws[i] = 0;
            gamesPlayed[i] = 0;
            leaguePoints[i] = 0;
            lastPosition[i] = 0;
            previousPosition[i] = 0;
        }

        // League mode uses the tiered random order from setupKnockoutOrder. Knockout plays teams 1
        // to 10 in index order, so opponents grow in index each round. Round 0's opponent is
        // always playOrder[1].
        if (leagueMode == MODE_LEAGUE) {
            setupKnockoutOrder();
        } else if (leagueMode == MODE_KNOCKOUT) {
            resetPlayOrder();
        } else if (leagueMode == MODE_EXHIBITION) {
            setupExhibitionOrder();
        } else if (leagueMode == MODE_PRACTICE) {
            resetPlayOrder();
        }

        humanAndAiTeams[1] = playOrder[1];
        logTable(playOrder, "League Play Order");
    }

    // picks a random team in [low, high] that is not taken yet, wrapping around
    int pickUnpicked(int low, int high) {
        int i = GameUtils.randomInt(high - low + 1) + low;
        // At least one team in [low, high] must still be unpicked, or this loop never ends.
        // Callers must not ask a range for more teams than it holds, counting any already marked
        // in teamPicked.
        while (teamPicked[i]) {
            if (++i > high) {
                i = low;
            }
        }

        teamPicked[i] = true;
        return i;
    }

    /**
     * Both teams already in play are marked first, so the 9 remaining slots draw exactly the 9
     * other teams from 0–10.
     */
    void setupPlayoff() {

        playoffOrder[0] = humanAndAiTeams[0];
        playoffOrder[1] = humanAndAiTeams[1];
        clearPicked();
        teamPicked[humanAndAiTeams[0]] = true;
        teamPicked[humanAndAiTeams[1]] = true;

        for (int seed = 2; seed < 11; ++seed) {
            playoffOrder[seed] = pickUnpicked(0, 10);
        }

        logTable(playoffOrder, "AI playoff order");
    }

    boolean advanceRound() {
        // The opponent for round r is playOrder[r + 1]. With roundIndex capped at 9, the index
        // stays within the 11 entries.
        if (roundIndex >= 9) {
            return true;
        } else {
            ++roundIndex;
            GameUtils.logInfo("NEXT GAME! GAME NOW: " + roundIndex);
            humanAndAiTeams[1] = playOrder[roundIndex + 1];
            return false;
        }
    }

    void logTable(int[] table, String label) {
        GameUtils.logInfo(label + ": ------------");

        for (int index = 0; index < table.length; ++index) {
            GameUtils.logInfo(index + ": " + teamNames[table[index]] + " (" + table[index] + ")");
        }

        GameUtils.logInfo("------------------");
    }

    void paintFooter(Graphics g) {
        int top = titleLeftRect[3];
        // The panel runs from the bottom of the title sprite to 10 px above the screen bottom,
        // leaving the strip that paintButtons writes into.
        int bottom = screenHeight - 10;
        int containerHeight = bottom - top;
        drawPanel(g, 0, top, screenWidth, containerHeight);
    }

    void drawPanel(Graphics g, int x, int y, int width, int height) {
        // In MIDP, drawRect covers width + 1 by height + 1 pixels, so one is taken off to keep the
        // outer frame inside the given area. The three nested outlines are 1 pixel apart.
        --width;
        --height;
        g.setColor(6513028);
        g.drawRect(x, y, width, height);
        g.setColor(8684197);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(6513028);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    void drawRule(Graphics g, int x, int y, int width) {
        g.setColor(6513028);
        g.drawRect(x, y - 1, width, 1);
        g.setColor(8684197);
        g.drawRect(x, y, width, 1);
        g.setColor(6513028);
        g.drawRect(x, y + 1, width, 1);
    }

    void paintHeader(Graphics g, String title) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int layerY = 0;
        g.setColor(4342115);
        g.drawLine(0, layerY, screenWidth, layerY);
        layerY++;
        g.setColor(6513028);
        g.drawLine(0, layerY, screenWidth, layerY);
        layerY = layerY + 1;
        g.setColor(4342115);
        g.drawLine(0, layerY, screenWidth, layerY);
        layerY = layerY + 14;
        g.setColor(8684197);
        g.drawLine(0, layerY, screenWidth, layerY);
        layerY = layerY + 1;
        g.setColor(13026279);
        g.drawLine(0, layerY, screenWidth, layerY);
        layerY = layerY + 1;
        g.setColor(4342115);
        g.drawLine(0, layerY, screenWidth, layerY);
        drawSprite(g, textRenderer.widgetsImage, 0, 0, titleLeftRect);
        drawSprite(g, textRenderer.widgetsImage, screenWidth + 1 - titleRightRect[2], 0, titleRightRect);
        textRenderer.drawTextCentered(g, title, centerX, 6, textRenderer.fontSilver);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    void paintButtons(Graphics g, String leftLabel, String rightLabel) {
        // The soft-key labels sit in the 10 px strip below the footer panel.
        int buttonY = this.screenHeight - 9;
        this.textRenderer.drawText(g, leftLabel, 2, buttonY, textRenderer.fontWhite);
        this.textRenderer.drawTextRight(g, rightLabel, this.screenWidth - 2, buttonY, textRenderer.fontWhite);
    }

    /**
     * The clip is narrowed to the destination rectangle and the whole sheet is drawn shifted by
     * the region's origin, so only the region {x, y, width, height} shows. The clip is left
     * narrowed, which is why callers reset it afterwards.
     */
    void drawSprite(Graphics g, Image image, int x, int y, int[] region) {
        if (image == null) {
            GameUtils.logInfo("Image is null.");
        } else {
            g.setClip(x, y, region[2], region[3]);
            g.drawImage(image, x - region[0], y - region[1], 0);
        }
    }

    private void readSettings(String storeName, int[] values) {
        try {
            // Opening with create set to true leaves an empty store behind when none exists, which
            // writeSettings relies on. Settings come from record ID 1 only. A record too short for
            // every value stops at the IOException, keeping the values read so far and the
            // defaults for the rest.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() != 0) {
                byte[] data = store.getRecord(1);
                if (data != null) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream in = new DataInputStream(bais);

                        for (int i = 0; i < values.length; ++i) {
                            values[i] = in.readInt();
                        }
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            store.closeRecordStore();
            store = null;
        } catch (RecordStoreException e) {
        }
    }

    private void writeSettings(String storeName, int[] values) {
        try {
            // The store is deleted and recreated so the one settings record is always record ID 1,
            // which is where readSettings looks. deleteRecordStore throws
            // RecordStoreNotFoundException for a missing store, and the catch below would then
            // skip the write. This works only because the constructor's readSettings has already
            // opened the store with create set to true.
            RecordStore.deleteRecordStore(storeName);
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            byte[] data;
            try {
                for (int i = 0; i < values.length; ++i) {
                    out.writeInt(values[i]);
                }
                data = baos.toByteArray();
                out.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            store = null;
        } catch (RecordStoreException e) {
        }
    }

    static {
        // In MIDP these are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL. The wrap width of 110
        // pixels is measured in this font.
        menuFont = Font.getFont(64, 0, 8);
        maxTextWidth = 110;
    }
}
