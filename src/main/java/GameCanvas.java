/*
 * Runs the game's screen, input and frame loop. A background thread requests a repaint about every
 * 76 ms. Each paint that is not skipped draws the screen for the current numeric state, runs that
 * state's logic in updateState, then commits any pending change in applyState. The states move
 * through two logo screens, a staged load that fills a progress bar, a splash screen with a
 * self-running demo, the menu and the match. Keys are routed by state to the menu or the game,
 * with the two soft keys handled first.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    // The owning MIDP context and device screen information.
    Display display;                    // MIDP context.
    /**
     * Both this and activeCanvas are pointed at the newest canvas by the constructor, so creating
     * another canvas replaces them.
     */
    static GameCanvas instance;
    static GameCanvas activeCanvas;
    /**
     * Although static, it is assigned from the constructor. startCanvas also passes it to
     * Display.getDisplay to find the display.
     */
    static SHBase engine; // Used for quitting.
    /**
     * Captured once in the constructor. GameUtils.drawMemoryInfo reads screenHeight directly.
     */
    static int screenWidth;             // Canvas size.
    static int screenHeight;
    static int centerX;
    static int centerY;
    boolean started = false;            // Have we been started?
    /**
     * Set when run starts its loop, so a second call to run returns at once instead of starting a
     * second loop.
     */
    boolean running = false;            // Main loop flag.
    boolean suspended = false;          // Handling stop and start.
    /**
     * While true, run skips repaint and the sound update. Game logic is driven from paint, so it
     * also stops advancing.
     */
    boolean paused = false;             // Handling input and blocking.
    final boolean debugMode = false;
    static final String[] stateNames = {
            "APP_START",                 // 0
            "PUBLISHER_LOGO",            // 1
            "BITMAPS_LOGO",              // 2
            "SPACEHOPPER_LOGO",          // 3
            "LOAD_START",                // 4
            "LOAD_TABS",                 // 5
            "LOAD_ANIMS",                // 6
            "INIT_DRAW",                 // 7
            "INIT_SBGAME",               // 8
            "INIT_DEVICE",               // 9
            "INIT_IMAGE",                // 10
            "INIT_MENU",                 // 11
            "INIT_NOWT",                 // 12
            "PRE_SPLASH",                // 13
            "SPLASH",                    // 14
            "MENU",                      // 15
            "PRE_GAME",                  // 16
            "GAME",                      // 17
            "POST_GAME",                 // 18
    };
    /**
     * Selects both the drawing branch in paint and the logic branch in updateState. It changes
     * only inside applyState.
     */
    int state;
    /**
     * Pending state recorded by setState. It becomes current when applyState next runs, normally
     * at the end of paint.
     */
    int nextState;
    /**
     * Counts paints since the last state change, because applyState resets it to 0. The splash
     * screen uses it to time its animation and prompt.
     */
    int frameCount;
    boolean showLog = false;
    boolean menuOpen = false;
    static GameRenderer hud;
    /**
     * While true, paint returns without drawing. applyState sets it and then clears it again in
     * its switch.
     */
    boolean transitioning;
    SceneRenderer device;
    SoccerGame game;
    SpeedballMenu menu;
    TabData tabData;
    /**
     * Logo hold time in frames. Counting down from 39 to 0 plus the frame that switches gives 40
     * updates, about 3 seconds at the 76 ms frame period.
     */
    final int logoFrames = 39;
    final int loadingFrames = 130;
    int timer = 0;
    /**
     * Percentage from 0 to 100, set step by step by the loading states and drawn by
     * drawLoadingBar.
     */
    int progress;                // Progress bar
    /**
     * Frames left before the splash screen starts the demo. showSplash sets it to 130.
     */
    int splashTimer;
    /**
     * One shared bitmap used by the logo and splash screens. It is replaced or released only
     * through loadImage.
     */
    Image image;
    SoundManager soundManager;
    /**
     * Set by the right soft key on the splash screen. It ends the run loop, which then calls
     * engine.quit.
     */
    boolean quitRequested = false;

    // constants for the progress bar drawing
    final int barWidth = 100;
    final int barHeight = 20;
    final int alpha = 255;

    // colors for the gradient bar
    final int[] gradientColors = new int[]{
            0x424163,
            0x5C5A7D,
            0x7A789B,
            0x9896B9,
            0xB7B4DB,
            0xE1DDE9,
            0xE1DDE9,
            0xB7B4DB,
            0x9896B9,
            0x7A789B,
            0x5C5A7D,
            0x424163,
            0x5C5A7D,
            0x7A789B,
            0x9896B9,
            0xB7B4DB,
            0xE1DDE9,
            0xE1DDE9,
            0xB7B4DB,
            0x9896B9,
            0x7A789B,
            0x5C5A7D,
            0x424163,
    };

    final int[] spriteSizes = {
            45, 39, 83, 39, 19, 19,
    };
    /**
     * Source positions of the five splash animation frames inside the splash image, paired by
     * index with spriteOffsetsY. drawExitScreen indexes them with 0 to 4.
     */
    final int[] spriteOffsetsX = {
            0, 53, 106, 0, 53,
    };
    final int[] spriteOffsetsY = {
            132, 132, 132, 185, 185,
    };
    /**
     * Size of one animation frame. spriteFrameSize, 51 + 11 = 62, is used as the frame's
     * horizontal distance from the header's left edge.
     */
    final int spriteWidth = 51;
    final int spriteHeight = 51;
    final int spriteFrameSize = spriteWidth + 11;
    final int spriteOffsetX = 53;
    /**
     * Height of the header band at the top of the splash image, 132 rows. It is also the y of the
     * first animation frames.
     */
    final int spriteOffsetY = 132;

    // ====================================================================
    // Constructor(s)
    // ====================================================================

    public GameCanvas(Display display, SHBase engine, SoundManager soundManager) {

        // Both static screen sizes must be set before any state draws, because every draw method
        // reads them.
        instance = this;

        this.display = display;
        this.engine = engine;

        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = (screenWidth / 2);
        centerY = (screenHeight / 2);

        GameUtils.logInfo("Canvas: " + screenWidth + " x " + screenHeight);

        activeCanvas = this;
        GameUtils.seedRandom();


        // TabData is only created here; its load runs later in LOAD_TABS. The following
        // setState(0, true) finds state already at its default of 0 and changes nothing, so
        // APP_START's update runs on the first paint.
        tabData = new TabData();
        // initialize the gamestate, applying it immediately
        setState(0, true);
        this.soundManager = soundManager;
    }

    /**
     * Draws the current state, then advances it. Drawing, updating and committing a state change
     * all happen on the thread that calls paint, in that order, so the frame shown is always the
     * one from before the update.
     */
    protected void paint(Graphics buffer) {
        // An early return skips updateState too, so no state advances while suspended or
        // transitioning.
        if (suspended) {
            return;
        }

        if (transitioning) {
            return;
        }
        // ask the gamestate to draw
        switch (state) {
            case 0: // APP_START
                clearScreen(buffer);
                break;
            case 1:
                drawLogoWhite(buffer);
                break;
            case 2:
                drawLogoBlack(buffer);
                break;
            case 3:
                drawLogoDark(buffer);
                break;
            // All nine loading steps share the progress bar; only progress differs between them.
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                drawLoadingBar(buffer);
                break;

            case 13:// PRESPLASH
            case 15:// PREGAME
            case 17: // LOAD_GAME
            case 19: // POST_GAME
                clearScreen(buffer);
                break;
            case 16:// MENU
                menu.paint(buffer);
                break;
            case 14:// SPLASH
                drawExitScreen(buffer);
                break;
            case 18:// GAME
                hud.paint(buffer);
                break;
            default:
                clearScreen(buffer);
                GameUtils.logInfo("Unhandled draw state: " + state + "in SHGame.");
        }

        buffer.setColor(0xFFFFFF);
        // drawImageRegion leaves the clip narrowed to its last region, so it is widened back to
        // the full screen before the log overlay is drawn.
        buffer.setClip(0, 0, screenWidth, screenHeight);
        if (showLog) {
            GameUtils.drawLogLines(buffer);
            GameUtils.drawMemoryInfo(buffer);
        }

        // Order matters: the update may call setState, and applyState commits that change only
        // after this frame's count is taken. The change therefore shows on the next paint, with
        // frameCount restarted at 0.
        updateState();
        // Frames are not counted while the in-game menu is open in state 18, so timing based on
        // frameCount pauses with it.
        if (state != 18 || menuOpen!=true) {
            frameCount++;
        }
        applyState();
    }

    // ====================================================================
//  Input handling
    // ====================================================================
    // Handle common keys, or delegate to states.
    public void keyPressed(int keyCode) {
        // Soft keys are checked by raw key code first. Other keys fall through to the per-state
        // switch using the mapped game action.
        int action = getGameAction(keyCode);
        if (keyCode == -6) // Left soft key
        {
            GameUtils.logInfo("LEFT SOFTKEY");

            // In the menu the left soft key is sent as a FIRE press with key code 0.
            if (state == 16) {
                menu.handleKey(0, Canvas.FIRE);
                return;
            }

            if (state == 18)        // game
            {
                // Outside the demo the left soft key toggles the in-game menu. In the demo it
                // falls through to the state switch below, where it is ignored unless it maps to
                // FIRE.
                if (game.autoPlay != 1) {
                    if (menuOpen) {
                        menuOpen = false;
                    } else {
                        menuOpen = true;
                    }
                    return;
                }
            }
        }
        if (keyCode == -7) // Right soft key
        {
            // States below 14 are logos and loading, where the right soft key is ignored.
            if (state < 14) {
                return;
            }              // before menu load.
            GameUtils.logInfo("RIGHT SOFTKEY");
            if (state == 14)        // splash
            {
                GameUtils.logInfo("SOFT KEY EXIT.");
                quitRequested = true;
                return;
            }

            if (state == 18)        // game
            {
                // The first right soft key press in a normal game only opens the in-game menu. A
                // press while the menu is open, or any press in the demo, backs up and leaves for
                // the menu.
                if (game.autoPlay != 1 && menuOpen == false) {
                    menuOpen = true;
                    return;
                }

                GameUtils.logInfo("SAVING GAME, GOING TO MENU");

                // Runs before goToMenu so the backup is taken from the game still in progress.
                menu.maybeBackup();
                goToMenu();
                menuOpen = false;
                return;

            }

            // Every right soft key path returns here, so the state switch below never sees that
            // key.
            if (state == 16)        // menu
            {
                menu.backupIfNeeded();
                return;
            }
            return;
        }


        switch (state) {

            case 1: // PUBLISHER_LOGO:
            case 2: // BITMAP_LOGO:
            case 3: // SPACEHOPPER
            {
                // Zeroing the timer makes the next update of a logo state move on at once.
                if (action == Canvas.FIRE) {
                    timer = 0;
                }

                break;
            }


            case 14: // splash
            {
                // FIRE or the left soft key leaves the splash screen. Releasing the splash image
                // first frees its memory before the menu loads its own images.
                if ((action == Canvas.FIRE) || (keyCode == -6)) {
                    SoundManager.instance.playEffect(SoundManager.instance.selectSound);
                    loadImage(null);

                    menu.askResume();
                    goToMenu();
                }

                break;
            }

            case 16: // menu
            {
                menu.handleKey(keyCode, action);
                break;
            }

            case 18: // game
            {
                // In the demo only FIRE matters. It jumps to POST_GAME, whose update sends the
                // player back to the splash screen.
                if (game.autoPlay == 1) {
                    if (action == Canvas.FIRE) {
                        setState(19, false);
                    }

                    return;
                }

                // With the menu open, any key just closes it and is not passed to the game.
                if (menuOpen) {
                    menuOpen = false;
                    return;
                }

                // Press and release are paired: keyReleased passes the same key to
                // clearPlayerAction.
                game.setPlayerAction(keyCode, action);
                break;
            }
        }
    }

    /**
     * Only the menu and game states react to releases; every other state ignores them.
     */
    public void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        switch (state) {

            case 16: {
                menu.handleKeyRelease(keyCode, action);                         // menu
                break;
            }
            case 18: {
                game.clearPlayerAction(keyCode, action);                         // game
                break;
            }
        }
    }

    /**
     * Picks the scene renderer by reflection. Class.forName throws if either the vendor renderer
     * class or the DirectGraphics API is absent, which falls through to the generic renderer.
     */
    void initDevice() {
        try {
            Class.forName("Nokia7210");
            Class.forName("com.nokia.mid.ui.DirectGraphics");
            device = (SceneRenderer) Class.forName("Nokia7210").newInstance();
            GameUtils.logInfo("DEVICE: NOKIA");
            return;
        } catch (Exception e) {
        }
        try {
            // If this also fails, only a log line is written and device keeps its earlier value.
            device = (SceneRenderer) Class.forName("PitchRenderer").newInstance();
            GameUtils.logInfo("DEVICE: MIDP");
        } catch (Exception e) {
            GameUtils.logInfo("COULD NOT INSTANTIATE MIDP DEVICE!!");
        }
    }

    public void onStartup() {
    }

    /**
     * Frees the splash image before the menu starts the self-running game, whose end is handled by
     * the autoPlay checks in keyPressed and POST_GAME.
     */
    void startDemo() {
        GameUtils.logInfo("Starting demo game!");
        loadImage(null);
        menu.startDemoGame();
    }

    // ====================================================================
    //  Shared game functions.
    // ====================================================================

    void loadImage(String path) {
        // The old bitmap is dropped and a collection requested before the next one is decoded, so
        // both never have to fit in memory at once. A null path only frees.
        image = null;
        System.gc();
        if (path == null) {
            return;
        }
        image = GameUtils.loadImage(path);
    }

    void clearScreen(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    // ====================================================================
//  Draw methods
    // ====================================================================
    void drawLogoWhite(Graphics graphics) {
        // clear the screen
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // image is null after loadImage(null), so only the background colour is drawn then.
        if (image != null) {
            graphics.drawImage(image, screenWidth / 2, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    void drawLogoBlack(Graphics graphics) {
        // clear the screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (image != null) {
            graphics.drawImage(image, screenWidth / 2, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    void drawLogoDark(Graphics graphics) {
        // clear the screen
        graphics.setColor(0x10205A);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (image != null) {
            graphics.drawImage(image, screenWidth / 2, centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Loading screen.
    void drawLoadingBar(Graphics graphics) {
        // clear the screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // adjusting bar
        final int barWidth = 100;
        // The bar is one row per gradient colour, so with 23 colours it is 23 pixels tall.
        final int barHeight = gradientColors.length;
        // centre the bar on screen
        final int startX = (screenWidth - barWidth) / 2;
        final int startY = (screenHeight - barHeight) / 2;
        // draw the gradient
        int cx = startX;
        int cy = startY;
        // Each row is drawn as a single line in its colour, giving the vertical gradient.
        for (int i = 0; i < barHeight; i++) {
            graphics.setColor(gradientColors[i]);
            graphics.drawLine(cx, cy + i, cx + barWidth, cy + i);
        }
        // draw the frame
        cx += 1;
        // The frame is drawn one pixel inside the bar, in black.
        cy += 1;
        graphics.setColor(0x000000);
        graphics.drawRect(cx, cy, barWidth - 2, barHeight - 3);
        // black out the part not yet loaded
        int progressWidth = (barWidth - 2) - (((barWidth - 2) * progress) / 100);
        // The unloaded part is blacked out from the right. With progress 40: 98 - 98*40/100 = 98 -
        // 39 = 59 pixels are covered, starting 41 pixels from the bar's left edge.
        graphics.fillRect(startX + barWidth - progressWidth, cy, progressWidth, barHeight - 2);
        // draw loading text with margin
        final int margin = 10;
        int textLine = startY + barHeight + margin;
        // The label sits 10 pixels below the bar and reads LOADING: followed by the raw
        // percentage.
        hud.drawTextCentered(graphics, ("LOADING:" + progress), centerX, textLine, 0);
    }

    /**
     * Draws the splash screen. Despite the name, it shows the header, a short intro animation and
     * a blinking start prompt, with EXIT on the right soft button.
     */
    void drawExitScreen(Graphics graphics) {
        int spriteCenterY = 66;
        // clear the screen
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Until the splash image has been loaded by PRESPLASH, only the black screen is drawn.
        if (image == null) {
            return;
        }
        menu.paintButtons(graphics, "", "EXIT");
        // draw the header
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;

        int imageWidth = image.getWidth();
        int cx = centerX - imageWidth / 2;
        int cy = centerY - spriteOffsetY / 2;
        // Copies the top 132 rows of the splash image as the header, centred horizontally and
        // placed 66 rows above the screen centre.
        GameUtils.drawImageRegion(graphics, image, cx, cy, 0, 0, imageWidth, spriteOffsetY);
        // For the first 13 frames only the header is shown.
        if (frameCount < 13) {
            return;
        }
        // the initial frames spent drawing the big header. after which we'll display 2nd layer animations
        int spriteFrame = frameCount - 13;
        // Animation frame 0 is shown on frame 13 and frame 4 from frame 17 on, where it stays,
        // keeping the index inside the five-entry offset tables.
        if (spriteFrame > 4) {
            spriteFrame = 4;
        }
        // The animation frame is placed 62 pixels right of and 53 pixels below the header's
        // top-left corner.
        GameUtils.drawImageRegion(graphics, image,
                cx + spriteFrameSize, cy + spriteOffsetX, spriteOffsetsX[spriteFrame], spriteOffsetsY[spriteFrame],
                spriteWidth, spriteHeight);
        // blinking prompt
        if (frameCount < 19) {
            return;
        }
        // The prompt sits at centerY + 66 - 15, that is 51 pixels below centre.
        cy = centerY + spriteCenterY;
        cy -= 15;
        // Hidden on every frame that is a multiple of 13, so the prompt blinks off for one frame
        // in thirteen.
        if (frameCount % 13 > 0) {
            hud.drawTextCentered(graphics, "HIT FIRE TO START", screenWidth / 2, cy, 0);
        }
    }

    //****************************************************************
//                 Engine aka  Gamestate
//****************************************************************

    void updateState() {

        // One step of the current state's logic per paint. Most steps end by calling setState with
        // block false, so the new state starts on the next frame.
        switch (state) {

            // The renderer is created here rather than in the constructor; later states and the
            // loading bar draw through it.
            case 0:
                // Entry point immediately after constructor.
                hud = new GameRenderer(this);
                timer = logoFrames;
                loadImage("/publisher_logo.png");
                setState(1, false);
                break;

            // Each logo is held by counting the timer down, then the next image is loaded before
            // the state changes so it is ready to draw.
            case 1: // PUBLISHER_LOGO
                if (timer > 0) {
                    timer--;
                } else {
                    timer = logoFrames;
                    loadImage("/bitmaps_logo.png");
                    setState(2, false);
                }
                break;

            // The second logo goes straight to LOAD_START, so SPACEHOPPER_LOGO, with its identical
            // logic, is never entered from here.
            case 2: // BITMAPS_LOGO
                if (timer > 0) {
                    timer--;
                } else {
                    loadImage(null);
                    setState(4, false);
                }
                break;
            case 3: // SPACEHOPPER_LOGO
                if (timer > 0) {
                    timer--;
                } else {
                    loadImage(null);
                    setState(4, false);
                }
                break;
            // The loading steps run one per frame, so the progress bar is repainted between each
            // piece of work.
            case 4: // LOAD_START
            {
                // set the progress bar to 0
                progress = 0;
                setState(5, false);
                break;
            }
            case 5: // LOAD_TABS
            {
                // load the tabs
                progress = 10;
                // The table data is loaded before the animations and the game object that follow.
                tabData.load();
                setState(6, false);
                break;
            }
            case 6: // LOAD_ANIMS
            {
                progress = 20;
                Player2.loadAnimations();
                setState(7, false);
                break;
            }
            case 7: // INIT_DRAW
            {
                progress = 30;
                setState(8, false);
                break;
            }
            case 8: // INIT_SBGAME
            {
                progress = 40;
                // The game is created before INIT_DEVICE, because that state hands it to the
                // renderer.
                game = new SoccerGame();
                // point the hud at it
                hud.state = game;
                setState(9, false);
                break;
            }
            case 9: // INIT_DEVICE
            {
                progress = 60;
                // The renderer is chosen here and pointed at the game object created one state
                // earlier.
                initDevice();
                // point the device at the game
                device.actor = game;
                setState(10, false);
                break;
            }
            case 10: // INIT_IMAGE
            {
                progress = 80;
                setState(11, false);
                break;
            }
            case 11: // INIT_MENU
            {
                progress = 90;
                // The menu is created only after the game and renderer exist.
                menu = new SpeedballMenu();
                setState(12, false);
                break;
            }
            case 12: // INIT_NOWT
            {
                progress = 100;
                // showSplash leaves state at 12 until applyState commits PRESPLASH at the end of
                // this paint.
                showSplash();                             // Loading done, show the splash.
                break;
            }
            case 13: // PRESPLASH
                // The HUD's images are released before the splash image is loaded, which frees
                // memory for it.
                hud.unloadImages();
                loadImage("/speedball_logo.png");
                setState(14, false);
                break;
            case 14: // SPLASH
                // frameCount starts at 0 on entering SPLASH, so the intro sound starts on the
                // third update of the splash.
                if (frameCount == 2) {
                    soundManager.playIntro();
                }

                // After 130 frames without a key press the demo starts.
                if (splashTimer > 0) {
                    splashTimer--;
                } else {
                    startDemo();
                }
                break;
            case 15: // PREGAME
                // The splash image is freed and the HUD images loaded before the menu is entered.
                loadImage(null);
                hud.loadHudImages();
                setState(16, false);
                break;
            case 16: // MENU
                menu.update();
                break;
            case 17: // LOAD_GAME
                // load the game images
                hud.loadGameImages();
                // reset the game
                GameUtils.logInfo("Starting game from SBGame.");
                // After resetting, the state is applied at once and control falls through into the
                // GAME case, so the first game update runs in this same frame.
                game.resetGame();
                setState(18, true);
            case 18: // GAME
            {
                // While the in-game menu is open the game logic is frozen.
                if (menuOpen) {
                } else {
                    game.updateGame();
                }

                break;
            }
            case 19: // POST_GAME
            {
                // A finished demo returns to the splash screen without telling the menu. A real
                // game goes to the menu and reports the finished game to it.
                if (game.autoPlay == 1) {
                    showSplash();
                    break;
                } else {
                    goToMenu();
                }
                menu.onGameFinished();
                break;
            }
        }
    }

    /**
     * The splash timer is set here, and frameCount zeroed; applyState will zero frameCount again
     * when the new state is committed.
     */
    void showSplash() {
        GameUtils.logInfo("STATE SPLASH.");
        setState(13, false);                         // presplash
        splashTimer = 130;
        frameCount = 0;
    }

    /**
     * PREGAME loads the HUD images and then enters the menu state.
     */
    void goToMenu() {
        setState(15, false);
    }

    /**
     * With block false only the pending state is recorded, and paint commits it after drawing.
     * With block true it is committed immediately.
     */
    void setState(int newState, boolean block) {
        nextState = newState;
        if (block) {
            applyState();
        }
    }

    /**
     * Re-requesting the current state does nothing, so its frameCount keeps running.
     */
    void applyState() {
        if (nextState == state) {
            return;
        }

        frameCount = 0;
        transitioning = true;
        state = nextState;

        // The switch has only a default branch, so transitioning is cleared on every change and
        // paint is never skipped for it.
        switch (state) {
            default:
                transitioning = false;
        }
    }

    // ====================================================================
//  Thread control and game loop.
    // ====================================================================
    void startThread() {
        // Each call starts a new thread; startCanvas guards with started so this happens once.
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * The frame loop. Each pass requests a repaint, whose paint does the drawing and game logic,
     * and updates the sound. It then sleeps so that one pass takes at least 76 ms, about 13 frames
     * per second.
     */
    public void run() {
        if (running) {
            return;
        }
        running = true;

        
        while (!quitRequested) {
            long startTime = System.currentTimeMillis();
            // When paused, the loop keeps ticking but does no work, so resumeGame takes effect
            // within one frame.
            if (!paused) {
                repaint();
                // quitRequested is checked right after the repaint request so engine.quit is
                // called from this thread.
                if (quitRequested) {
                    engine.quit();
                }

                if (soundManager != null) {
                    soundManager.update();
                }
            }
            long elapsedTime = System.currentTimeMillis() - startTime;
            try {
                // A pass that already took 76 ms or more does not sleep at all.
                if (elapsedTime < 76) {
                    Thread.sleep(76 - elapsedTime);
                }
            } catch (Exception oops) {
                ;
            }
        }
        running = false;
        GameUtils.logInfo("Exited main program loop, shutting down.");
        engine.quit();
    }

    // ====================================================================
//  Suspend / resume methods.
    // ====================================================================

    void destroyCanvas() {
        // Backs up through the menu singleton, if it exists, before releasing the sound manager.
        GameUtils.logInfo("*** Canvas destroy ***");
        if (SpeedballMenu.instance != null) {
            SpeedballMenu.instance.maybeBackup();
        }
        if (soundManager != null) {
            soundManager.destroy();
        }
        GameUtils.logInfo("*** ~Canvas destroy ***");
    }

    /**
     * Called when the canvas is hidden; pauseGame also opens the in-game menu.
     */
    protected void hideNotify() {
        GameUtils.logInfo("*** HIDENOTIFY() ***");
        pauseGame();
    }

    /**
     * Called when the canvas is shown again; paused is cleared, but the in-game menu opened by
     * pauseGame stays open until a key closes it.
     */
    protected void showNotify() {
        onStartup();
        GameUtils.logInfo("*** SHOWNOTIFY() ***");
        resumeGame();
    }

    /**
     * Makes this canvas current, starts the frame thread on the first call only, and unpauses.
     * Calling it again is allowed.
     */
    void startCanvas() {
        GameUtils.logInfo("Canvas STARTING");
        try {
            // Failures while setting the display are ignored so that the thread still starts.
            if (Display.getDisplay(engine).getCurrent() != this) {
                Display.getDisplay(engine).setCurrent(this);
            }
        } catch (Exception oops) {
            ;
        }
        if (!started) {
            GameUtils.logInfo("... for the first time.");
            startThread();
            started = true;
        } else {
            GameUtils.logInfo("was already started.");
        }
        resumeGame();
    }

    /**
     * Stops run from requesting repaints and, through menuOpen, freezes game updates.
     */
    void pauseGame() {
        GameUtils.logInfo("Pausing.");
        paused = true;
        menuOpen = true;                // Exit from any frills when we go to resume.
    }

    void resumeGame() {
        GameUtils.logInfo("UNpausing.");
        paused = false;
    }

}
