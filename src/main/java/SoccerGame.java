/**
 * Runs one soccer match between two five-player teams, one frame at a time. updateGame is the
 * per-frame entry point and switches on the static gameState. In state 0 players walk to formation
 * and a spinner starts; the spinner moves the game to state 1, where play happens. In state 2
 * players walk into rows, and state 3 ends the match. In each play frame the code updates pickups,
 * then the captains and role-based movement, then ticks the players. It then works out the
 * pairwise distances that checkTackles and resolveContact use to separate or tackle players, and
 * the distances to the ball that pick each team's captain. The constructor only allocates, so
 * resetGame must run before updateGame or the input methods, because initTeams sets the captains
 * they use.
 */
class SoccerGame {


    /**
     * Ball object; its holder field names the carrying player, and the captain, tackle and camera
     * logic all read it.
     */
    Chaser ball;
    Player2[][] players;
    /**
     * Team 0 player that receives key input; initTeams picks it as the player nearest the ball and
     * updateCaptains swaps it.
     */
    Player2 humanCaptain;
    /**
     * Team 1 counterpart of humanCaptain, driven by chooseAction instead of keys.
     */
    Player2 aiCaptain;
    int pitchIndex;
    int[] scores;
    int[] coins;
    int[] aiTimers;
    int[] justGotBallTimers;
    int[] tackleTimers;
    /**
     * A team set to false here is neither steered nor ticked, and does not hold back the
     * all-arrived checks in the idle and finishing phases.
     */
    static boolean[] teamEnabled = {true, true};
    /**
     * When false, that team's captain gets no actOnPlayState or chooseAction call during play,
     * though it is still ticked with its team.
     */
    static boolean[] teamCaptainActive = {true, true};
    /**
     * Pair loops run to playerSlotCount - 3 and - 2, that is 9 and 10, so they cover flat indices
     * 0..9, which are exactly the ten players.
     */
    final int playerSlotCount = 12;
    /**
     * Maps team 0 to 1 and team 1 to 0.
     */
    static final int[] opponentOf = {1, 0};

    /**
     * Vertical distance from the camera centre beyond which players get no AI and no tick during
     * play; resetGame sets it to half the screen height plus 48.
     */
    static int activeRadius;

    public static GameCanvas display;
    public static SoccerGame instance;

    final int kickoffFrames = 39;
    final int goalPauseFrames = 39;
    /**
     * Counts down once per frame in updateGame; scoreGoal sets it to goalPauseFrames, and
     * startSpinner and endRound clear it.
     */
    static int celebrateTimer;
    /**
     * Frames left after a goal before the ball resets and play returns to state 0; while it is
     * nonzero the match clock does not run.
     */
    static int goalPause;
    /**
     * Set to 13 once every enabled player has reached its row spot in state 2; reaching zero moves
     * the game to state 3.
     */
    static int endTimer;

    /**
     * Frames waited in pickup state 0 before a spawn is tried.
     */
    int pickupCooldown = 39;
    int pickupX;
    int pickupY;
    int pickupType;
    /**
     * Shared countdown, used both for the wait before a spawn (state 0) and for the length of a
     * timed effect (state 2).
     */
    int pickupTimer;
    int[] tackleCountdown;
    /**
     * 0 waiting to spawn, 1 pickup lying on the pitch, 2 timed effect running; freeze and
     * win-all-tackles only take effect while this is 2.
     */
    int pickupState;
    final int pickupHoldLong = 130;
    /**
     * Length of the timed effects, pickup types 1, 2, 3, 6, 7 and 9.
     */
    int pickupWaitLong = 130;
    final int pickupFlashFrames = 26;
    /**
     * Set after an instant effect other than coins; lastPickupType records which effect it was.
     */
    int pickupFlashTimer;
    int lastPickupType;
    /**
     * Inclusive hit box used by checkPickupCollision: a 36-pixel square around the pickup's cell
     * centre.
     */
    int pickupLeft;
    int pickupRight;
    int pickupTop;
    int pickupBottom;
    int[] spinAngles;
    final int pickupRangeSmall = 16;
    final int pickupRangeMid = 34;
    /**
     * Team the current timed effect applies to: the opponent for freeze, slow and both disc types,
     * and the collector for win-all-tackles and the ball weapon.
     */
    int pickupTeam;
    final int kickoffSlack = 18;
    /**
     * 0 walk to formation, 1 playing, 2 walk to rows, 3 finished; updateGame switches on this
     * value.
     */
    static int gameState;
    final int pickupRangeLarge = 72;
    final int pickupRangeXL = 132;
    final int pickupRangeXXL = 180;

    int spinnerTimer;
    /**
     * 0 idle, 1 short lead-in, 2 spinning, 3 short tail after the ball respawns.
     */
    int spinnerState;
    int spinnerAngle;
    int[] justGotBallCountdown;
    int autoPlay = 0;
    /**
     * Counted down once per play frame outside goal pauses; reaching zero ends the round. The log
     * divides it by 13 to report seconds.
     */
    int matchTimer;
    /**
     * Frames to wait before the human captain may be swapped again.
     */
    int swapCooldown;
    final int spareSlots = 3;

    final int fieldHeightTiles = 13;
    final int fieldWidthTiles = 13;
    int[][] teamStats = new int[2][]; // per team: energy, speed, skill
    final int pickupRangeMax = 240;
    final int maxSubs = 3;
    final int pickupInset = 4;
    /**
     * Indexed by pickupType, in the same order as the effect switch in checkPickupCollision.
     */
    final String[] pickupNames = {
        "COINS", "Freeze Opponent", "Slow Opponent", "Win All Tackles", "Player Energy UP",
        "Opponent Energy DOWN", "Power Disc Active", "8-Way Power Disc", "Grab Ball", "Ball Weapon Active"
    };

    /**
     * Allocates the per-team arrays, the ten players and the ball, and publishes itself as
     * instance; positions and captains stay unset until resetGame runs initTeams.
     */
    SoccerGame() {
        instance = this;
        display = GameCanvas.activeCanvas;
        teamStats[0] = new int[3];
        teamStats[1] = new int[3];
        tackleCountdown = new int[2];
        justGotBallCountdown = new int[2];
        coins = new int[2];
        scores = new int[2];
        tackleTimers = new int[2];
        aiTimers = new int[2];
        justGotBallTimers = new int[2];
        spinAngles = new int[2];
        createTeams();
        ball = new Chaser();
    }

    void resetGame() {
        activeRadius = SceneRenderer.screenHeight / 2 + 48;
        ball.holder = null;
        // The camera starts at a fixed point before the teams are placed.
        display.hud.updateCamera(120, 228, true);
        // Must come before anything that reads humanCaptain or aiCaptain.
        initTeams();
        display.menuOpen = false;
        tackleCountdown[0] = 0;
        tackleCountdown[1] = 0;
        justGotBallCountdown[0] = 0;
        justGotBallCountdown[1] = 0;
        spinnerTimer = 0;
        spinnerState = 0;
        spinnerAngle = 0;
        ball.resetPosition();
        ball.resetState();
        spinAngles[0] = 0;
        spinAngles[1] = 0;
        // Ends any timed pickup effect and restarts the spawn cooldown.
        resetPickupTimer();
        pickupFlashTimer = 0;
        celebrateTimer = 0;
        goalPause = 0;
        endTimer = 0;
        GameUtils.logInfo(new StringBuffer().append("Scores : ")
                .append(scores[0]).append(" - ").append(scores[1]).toString());
        GameUtils.logInfo(new StringBuffer().append("Coins  : ")
                .append(coins[0]).append(" - ").append(coins[1]).toString());
        GameUtils.logInfo(new StringBuffer().append("Seconds left to play: ")
                .append(matchTimer / 13).toString());
        swapCooldown = 0;
        // State 0 makes updateGame walk players to formation, and that walk starts the kickoff
        // spinner.
        setGameState(0);
    }

    /**
     * Returning to state 0 also ends any timed effect, because freeze and win-all-tackles are only
     * checked while pickupState is 2.
     */
    void resetPickupTimer() {
        pickupState = 0;
        pickupTimer = pickupCooldown;
    }

    /**
     * gameState is only assigned here, so every state change is logged.
     */
    void setGameState(int state) {
        GameUtils.logInfo(new StringBuffer().append("SBGAME state: ").append(state).toString());
        gameState = state;
    }

    /**
     * Allocates five players per team; initPosition gives them positions later.
     */
    void createTeams() {
        players = new Player2[2][];
        for (int team = 0; team < 2; team++) {
            players[team] = new Player2[5];
            for (int slot = 0; slot < 5; slot++) {
                players[team][slot] = new Player2();
            }
        }
        GameUtils.logInfo("teams created.");
    }

    /**
     * Turns a key press into bits of humanCaptain.moveFlags. 0x01 and 0x02 form one pair that
     * exclude each other (actions 1 and 6), and 0x04 and 0x08 form another (actions 2 and 5). Keys
     * 1, 3, 7 and 9 set one bit from each pair to make a diagonal, and 0x80 is set by action 8 or
     * key 5. All other bits are kept. Keys are only looked at when the action matches none of the
     * handled values.
     */
    void setPlayerAction(int key, int action) {
        int flags;
        // In auto play, key input does not steer the captain.
        if (autoPlay == 1) {
            return;
        }
        flags = humanCaptain.moveFlags;
        if ((action == 1)) {
            flags = (flags | 0x01) & ~0x02 & ~0x04 & ~0x08;
        } else if ((action == 6)) {
            flags = (flags | 0x02) & ~0x01 & ~0x04 & ~0x08;
        } else if ((action == 5)) {
            // Pressing the same side while already moving that way drops the 0x01 or 0x02 part,
            // leaving only 0x08; for example, 0x09 becomes 0x08.
            if ((flags & 0x08) != 0) {
                flags = (flags & ~0x01 & ~0x02) | 0x08;
            } else if ((flags & 0x04) != 0) {
                int remaining = flags & ~0x04;
                if ((remaining & 0x01) != 0) {
                    flags = remaining & ~0x04;
                } else if ((remaining & 0x02) != 0) {
                    flags = remaining & ~0x04;
                } else {
                    flags = remaining | 0x08;
                }
            } else {
                flags |= 0x08;
            }
        } else if ((action == 2)) {
            if ((flags & 0x04) != 0) {
                flags = (flags & ~0x01 & ~0x02) | 0x04;
            } else if ((flags & 0x08) != 0) {
                int remaining = flags & ~0x08;
                if ((remaining & 0x01) != 0) {
                    flags = remaining & ~0x08;
                } else if ((remaining & 0x02) != 0) {
                    flags = remaining & ~0x08;
                } else {
                    flags = remaining | 0x04;
                }
            } else {
                flags |= 0x04;
            }
        } else if ((action == 8)) {
            flags |= 0x80;
        } else if ((key == 53)) { // 5
            flags |= 0x80;
        } else if ((key == 49)) { // 1
            flags = (flags | 0x01 | 0x04) & ~0x02 & ~0x08;
        } else if ((key == 51)) { // 3
            flags = (flags | 0x01 | 0x08) & ~0x02 & ~0x04;
        } else if ((key == 55)) { // 7
            flags = (flags | 0x02 | 0x04) & ~0x01 & ~0x08;
        } else if ((key == 57)) { // 9
            flags = (flags | 0x02 | 0x08) & ~0x01 & ~0x04;
        }
        humanCaptain.moveFlags = flags;
    }

    /**
     * Only the 0x80 bit is cleared on release; direction bits stay as they are until the next
     * setPlayerAction changes them.
     */
    void clearPlayerAction(int key, int action) {
        int flags;
        if (autoPlay == 1) {
            return;
        }
        flags = humanCaptain.moveFlags;
        if ((action == 8)) {
            flags &= ~0x80;
        } else if ((key == 53)) { // 5
            flags &= ~0x80;
        }
        humanCaptain.moveFlags = flags;
    }

    /**
     * Calls initPosition for every player, then computes distances to the ball, then runs
     * selectBestPlayer for each team. That hands out roles and returns the nearest player, who has
     * role 4, as captain.
     */
    void initTeams() {
        GameUtils.logInfo("initTeams");
        for (int team = 0; team < 2; team++) {
            for (int slot = 0; slot < 5; slot++) {
                players[team][slot].initPosition(team, slot);
            }
        }
        updateDistancesToBall();
        humanCaptain = selectBestPlayer(players[0]);
        aiCaptain = selectBestPlayer(players[1]);
        GameUtils.logInfo("teams initialised.");
    }

    /**
     * Fills each player's distances array by flat index and counts in nearCount how many other
     * players are within 20; checkTackles relies on both values, so this must run first in the
     * frame.
     */
    void updateDistances() {
        int team;
        int slot;
        for (team = 0; team < 2; team++) {
            for (slot = 0; slot < 5; slot++) {
                players[team][slot].nearCount = 0;
            }
        }
        // i runs 0..8 and j runs from i + 1 to 9, so each of the 45 unordered pairs is visited
        // once; i = 7, for example, maps to team 1, slot 2.
        for (int i = 0; i < playerSlotCount - 3; i++) {
            Player2 sbplayer1 = players[i / 5][i % 5];
            for (int j = i + 1; j < playerSlotCount - 2; j++) {
                Player2 sbplayer2 = players[j / 5][j % 5];
                int dist = approxDistance(sbplayer1.posX, sbplayer1.posY,
                        sbplayer2.posX, sbplayer2.posY);
                // Stored on both players so either one can look up the other by flat index.
                sbplayer1.distances[j] = dist;
                sbplayer2.distances[i] = dist;
                // Each pair within 20 adds one to both players' counts.
                if (dist <= 20) {
                    sbplayer1.nearCount++;
                    sbplayer2.nearCount++;
                }
            }
        }
    }

    /**
     * Called once per frame. The celebration and flash timers count down in every state, and the
     * spinner and camera update even after the match has finished.
     */
    void updateGame() {
        if (celebrateTimer > 0) {
            celebrateTimer--;
        }
        if (pickupFlashTimer > 0) {
            pickupFlashTimer--;
        }
        switch (gameState) {
            case 0:
                updateDistancesToBall();
                updatePlayersIdle();
                break;
            case 1:
                updatePlaying();
                break;
            case 2:
                updateDistancesToBall();
                updateFinishing();
                break;
            case 3:
                break;
            default:
                GameUtils.logInfo(new StringBuffer().append("EEK! Unhandled sbgame state: ").append(gameState).toString());
                break;
        }
        updateSpinner();
        updateCamera();
    }

    /**
     * Starts the kickoff sequence; the starting angle takes the low three bits of the frame
     * counter, so it lies in 0..7.
     */
    void startSpinner() {
        spinnerTimer = 8;
        spinnerState = 1;
        spinnerAngle = display.frameCount & 0x07;
        celebrateTimer = 0;
        SoundManager.instance.queueEffect(SoundManager.instance.buzzerSound);
    }

    /**
     * Moves the kickoff spinner along. State 1 waits 8 frames, then state 2 turns the angle one
     * step per frame, modulo 8, for randomInt(16) + 16 frames. Next the ball respawns and play
     * starts (game state 1), and state 3 waits 8 more frames before the spinner goes idle.
     */
    void updateSpinner() {
        if (spinnerState == 0) {
            return;
        }
        if (spinnerState == 2) {
            spinnerAngle = (spinnerAngle + 1) & 0x07;
        }
        // Each timer is counted down to zero before the change happens, so a timer of 8 holds the
        // state for 8 calls and the change comes on the ninth.
        if (spinnerTimer > 0) {
            spinnerTimer--;
            return;
        }
        switch (spinnerState) {
            case 1:
                spinnerTimer = GameUtils.randomInt(16) + 16;
                spinnerState = 2;
                break;
            case 2:
                // Only the spinner moves the game from formation into play.
                ball.respawn();
                setGameState(1);
                spinnerTimer = 8;
                spinnerState = 3;
                break;
            case 3:
                spinnerState = 0;
                break;
            default:
                GameUtils.logInfo(new StringBuffer().append("EEK! Unhandled spinner state: ").append(spinnerState).toString());
                break;
        }
    }

    /**
     * Steers every enabled player toward its formation spot; active drops to 0 if any steerTo call
     * returns false. The game stays in state 0 while the spinner runs, so the spinnerState check
     * keeps the spinner from restarting every frame.
     */
    void updatePlayersIdle() {
        int active = 1;
        Player2 sbplayer;
        for (int team = 0; team < 2; team++) {
            if (teamEnabled[team]) {
                for (int slot = 0; slot < 5; slot++) {
                    sbplayer = players[team][slot];
                    if (!sbplayer.steerTo(Player2.formationPositions[team][slot][0],
                            Player2.formationPositions[team][slot][1],
                            1)) {
                        active = 0;
                    }
                    sbplayer.tick();
                }
            }
        }
        updateCaptains();
        if (active == 1 && spinnerState == 0) {
            startSpinner();
        }
    }

    /**
     * Once every enabled player's steerTo toward its row spot returns true, endTimer is set to 13.
     * On later calls the players are no longer moved, and when the timer reaches zero the game
     * enters state 3 and the display switches to state 19.
     */
    void updateFinishing() {
        if (endTimer > 0) {
            endTimer--;
            if (endTimer == 0) {
                GameUtils.logInfo("Game finished.");
                setGameState(3);
                display.setState(19, false);
            }
            return;
        }
        int active = 1;
        Player2 sbplayer;
        for (int team = 0; team < 2; team++) {
            if (teamEnabled[team]) {
                for (int slot = 0; slot < 5; slot++) {
                    sbplayer = players[team][slot];
                    if (!sbplayer.steerTo(Player2.rowPositions[team][slot][0],
                            Player2.rowPositions[team][slot][1],
                            1)) {
                        active = 0;
                    }
                    sbplayer.tick();
                }
            }
        }
        updateCaptains();
        if (active == 1) {
            endTimer = 13;
        }
    }

    /**
     * Picks a random 12-pixel cell and gives up for this frame if the cell is in the blocked zone
     * or on a bung. pickupState then stays 0 with the timer at 0, so updatePickup tries again on
     * the next frame.
     */
    void spawnPickup() {
        int cellX = GameUtils.randomInt(16);
        int cellY = GameUtils.randomInt(34);
        // Each cell index is shifted by 2 before scaling; for example, randomInt returning 3 gives
        // cell 5 and pixel 60.
        cellX += 2;
        cellY += 2;
        int px = cellX * 12;
        int py = cellY * 12;
        // bzRight and bzBot act as width and height, so the zone covers x from 72 to 131 and y
        // from 180 to 239.
        int bzLeft = 72;
        int bzTop = 180;
        int bzRight = 60;
        int bzBot = 60;
        // no pickups inside this blocked zone
        if (px >= bzLeft && px < bzLeft + bzRight && py >= bzTop && py < bzTop + bzBot) {
            return;
        }
        // nor on top of one of the pitch's bungs
        short[][] lists = TabData.bungPositions[pitchIndex % TabData.bungPositions.length];
        // Each bung blocks a 24-pixel square centred on it; the pitch index is taken modulo the
        // number of bung layouts.
        for (int i = 0; i < lists.length; i++) {
            int rx = lists[i][0] - 12;
            int ry = lists[i][1] - 12;
            if (px >= rx && px < rx + 24 && py >= ry && py < ry + 24) {
                return;
            }
        }
        pickupX = px;
        pickupY = py;
        // A coin when randomInt(10) is above 5; otherwise a power-up type from randomInt(9) + 1.
        if (GameUtils.randomInt(10) > 5) {
            pickupType = 0;
        } else {
            pickupType = GameUtils.randomInt(9) + 1;
        }
        pickupState = 1;
        // The hit box is 36 pixels wide, centred on the cell centre px + 6; for px 60 it spans 48
        // to 84.
        pickupLeft = pickupX + 6 - 18;
        pickupRight = pickupLeft + 36;
        pickupTop = pickupY + 6 - 18;
        pickupBottom = pickupTop + 36;
    }

    /**
     * Tests the AI captain first, then the human captain, against the hit box; the first one
     * inside wins, so the AI captain takes the pickup when both overlap. The effect is applied,
     * then the pickup either goes back to the spawn cooldown or, for timed effects, moves to state
     * 2 for pickupWaitLong frames.
     */
    void checkPickupCollision() {
        boolean hit = false;
        Player2 collected = null;
        for (int team = 0; team < 2; team++) {
            if (team == 1) {
                collected = humanCaptain;
            } else {
                collected = aiCaptain;
            }
            if (collected.posX >= pickupLeft && collected.posX <= pickupRight
                    && collected.posY >= pickupTop && collected.posY <= pickupBottom) {
                hit = true;
                break;
            }
        }
        if (!hit) {
            return;
        }
        GameUtils.logInfo(new StringBuffer().append("Pickup collided with player: ").append(collected.label).toString());
        // Outside auto play, the AI side can only collect coins.
        if (autoPlay == 0 && collected == aiCaptain) {
            GameUtils.logInfo("AI team got pickup - just doing coin.");
            pickupType = 0;
        }
        // The sound plays only for the human captain's pickups, or for every pickup in auto play.
        if (autoPlay == 1 || collected == humanCaptain) {
            SoundManager.instance.playEffect(SoundManager.instance.powerupSound);
        }
        switch (pickupType) {
            case 0:
                collectCoin(collected);
                break;
            case 1:
                pickupFreeze(collected);
                break;
            case 2:
                pickupSlow(collected);
                break;
            case 3:
                pickupForce(collected);
                break;
            case 4:
                pickupAddEnergy(collected);
                break;
            case 5:
                pickupSubEnergy(collected);
                break;
            case 6:
                pickupDisc(collected);
                break;
            case 7:
                pickupMine(collected);
                break;
            case 8:
                pickupMagnet(collected);
                break;
            case 9:
                pickupWeapon(collected);
                break;
            default:
                GameUtils.logInfo(new StringBuffer().append("EEK! Unhandled pickup type: ").append(pickupType).toString());
                break;
        }
        // Types 1, 2, 3, 6, 7 and 9 stay in force for pickupWaitLong frames in state 2. Types 4, 5
        // and 8 start the flash timer and go straight back to the cooldown, as coins do, but coins
        // skip the flash.
        switch (pickupType) {
            default:
                pickupFlashTimer = pickupFlashFrames;
                lastPickupType = pickupType;
                // instant pickups fall through and restart the cooldown
            case 0:
                pickupTimer = pickupCooldown;
                pickupState = 0;
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 9:
                pickupTimer = pickupWaitLong;
                pickupState = 2;
                break;
        }
    }

    /**
     * Coins are counted per team.
     */
    void collectCoin(Player2 player) {
        coins[player.team]++;
        GameUtils.logInfo(new StringBuffer()
                .append("Team: ").append(player.team)
                .append(" now has: ").append(coins[player.team])
                .append(" coins.")
                .toString());
    }

    /**
     * The freeze itself is applied in updatePlaying while pickupState is 2 and pickupType is 1.
     */
    void pickupFreeze(Player2 player) {
        GameUtils.logInfo("pickupDoFreeze");
        pickupTeam = opponentOf[player.team];
    }

    /**
     * Records the opposing team as the target of the effect.
     */
    void pickupSlow(Player2 player) {
        GameUtils.logInfo("pickupDoSlow");
        pickupTeam = opponentOf[player.team];
    }

    /**
     * Win-all-tackles favours the collector's team; resolveContact and applyTackle check it while
     * the effect runs.
     */
    void pickupForce(Player2 player) {
        GameUtils.logInfo("pickupDoForce");
        pickupTeam = player.team;
    }

    /**
     * Adds 20 to each teammate, capped at the team's energy stat in teamStats[team][0]; for
     * example, 90 with a cap of 100 becomes 100.
     */
    void pickupAddEnergy(Player2 player) {
        GameUtils.logInfo("pickupDoAddEnergy");
        for (int i = 0; i < 5; i++) {
            Player2 sbplayer = players[player.team][i];
            sbplayer.energy += 20;
            if (sbplayer.energy > teamStats[player.team][0]) {
                sbplayer.energy = teamStats[player.team][0];
            }
            GameUtils.logInfo(new StringBuffer().append(sbplayer.label).append(" energy -> ").append(sbplayer.energy).toString());
        }
    }

    /**
     * Takes 20 from each opponent, never below zero; for example, 15 becomes 0.
     */
    void pickupSubEnergy(Player2 player) {
        GameUtils.logInfo("pickupDoSubEnergy");
        for (int i = 0; i < 5; i++) {
            Player2 sbplayer = players[opponentOf[player.team]][i];
            sbplayer.energy -= 20;
            if (sbplayer.energy < 0) {
                sbplayer.energy = 0;
            }
            GameUtils.logInfo(new StringBuffer().append(sbplayer.label).append(" energy -> ").append(sbplayer.energy).toString());
        }
    }

    /**
     * ball.initDisc receives the collector, and the opponent is recorded as the target.
     */
    void pickupDisc(Player2 player) {
        GameUtils.logInfo("pickupDoDisc");
        ball.initDisc(player);
        pickupTeam = opponentOf[player.team];
    }

    /**
     * Works like pickupDisc but calls initAllDiscs.
     */
    void pickupMine(Player2 player) {
        GameUtils.logInfo("pickupDoMine");
        ball.initAllDiscs(player);
        pickupTeam = opponentOf[player.team];
    }

    /**
     * Gives the ball to the collector's own captain, treating team 0 as the human side.
     */
    void pickupMagnet(Player2 player) {
        GameUtils.logInfo("pickupDoMagnet");
        if (player.team == 0) {
            ball.setHolder(humanCaptain);
            GameUtils.logInfo("Magnet gave ball to HUMAN captain");
        } else {
            ball.setHolder(aiCaptain);
            GameUtils.logInfo("Magnet gave ball to AI captain");
        }
    }

    /**
     * If an opponent holds the ball, that holder is made to rest; a loose ball, or one held by the
     * collector's team, is left alone.
     */
    void pickupWeapon(Player2 player) {
        GameUtils.logInfo("pickupDoWeapon");
        pickupTeam = player.team;
        if (ball.holder == null) {
            return;
        }
        if (ball.holder.team == player.team) {
            return;
        }
        ball.holder.rest();
    }

    /**
     * Pickup cycle: state 0 counts down and then tries to spawn, state 1 waits for a captain to
     * touch the pickup, and state 2 counts down a timed effect and then restarts the cooldown.
     */
    void updatePickup() {
        switch (pickupState) {
            case 0:
                if (pickupTimer > 0) {
                    pickupTimer--;
                } else {
                    spawnPickup();
                }
                break;
            case 1:
                checkPickupCollision();
                break;
            case 2:
                if (pickupTimer > 0) {
                    pickupTimer--;
                } else {
                    pickupTimer = pickupCooldown;
                    pickupState = 0;
                }
                break;
            default:
                GameUtils.logInfo(new StringBuffer().append("EEK! Unhandled pickup state: ").append(pickupState).toString());
                break;
        }
    }

    /**
     * Runs one play frame in a fixed order. Pickups go first, so a freeze decided this frame
     * applies at once. Then come captain and role AI, then the ticks, then pair distances before
     * checkTackles, then ball distances before updateCaptains, then the ball. Last comes either
     * the goal pause or the match clock.
     */
    void updatePlaying() {
        updatePickup();
        // -1 means no team is frozen.
        int frozenTeam = -1;
        if (pickupState == 2
                && pickupType == 1) {
            frozenTeam = pickupTeam;
        }
        if (teamCaptainActive[0] && frozenTeam != 0) {
            humanCaptain.actOnPlayState();
        }
        if (teamCaptainActive[1] && frozenTeam != 1) {
            aiCaptain.chooseAction();
        }
        for (int team = 0; team < 2; team++) {
            Player2 captain;
            if (team == 0) {
                captain = humanCaptain;
            } else {
                captain = aiCaptain;
            }
            // Frozen or disabled teams get no AI; each teammate plans from its captain's position
            // and zone.
            if (team != frozenTeam && teamEnabled[team]) {
                int defx = captain.posX;
                int defy = captain.posY;
                int ourZone = captain.getZone(defy);
                for (int slot = 0; slot < 5; slot++) {
                    Player2 sbplayer = players[team][slot];
                    // Locked players, and players further than activeRadius from the camera
                    // centre, get no AI this frame.
                    if (!sbplayer.locked && sbplayer.distFromCamera <= activeRadius) {
                        // Captains hold role 4 (given by selectBestPlayer and passed on by
                        // updateCaptains), so only the four other roles reach this switch.
                        switch (sbplayer.roleIndex) {
                            case 0:
                                sbplayer.chaseBall(defx, defy, ourZone);
                                break;
                            case 1:
                                sbplayer.moveToDefence(defx, defy, ourZone);
                                break;
                            case 2:
                                sbplayer.moveToMidline(defx, defy, ourZone);
                                break;
                            case 3:
                                sbplayer.holdPosition(defx, defy, ourZone);
                                break;
                        }
                    }
                }
            }
        }
        for (int team = 0; team < 2; team++) {
            if (teamEnabled[team]) {
                for (int slot = 0; slot < 5; slot++) {
                    Player2 sbplayer = players[team][slot];
                    // Players far from the camera are not ticked, so they stay where they are.
                    if (sbplayer.distFromCamera > activeRadius) {
                        continue;
                    }
                    // A frozen team's players are still ticked, but with every move bit cleared.
                    if (team == frozenTeam) {
                        sbplayer.moveFlags = 0;
                    }
                    sbplayer.tick();
                }
            }
        }
        // Must come after the ticks so contacts use this frame's positions.
        updateDistances();
        checkTackles();
        // Recomputed after tackles have moved players, so captain selection sees the final
        // positions.
        updateDistancesToBall();
        updateCaptains();
        ball.tick();
        // After a goal the clock is paused; when the pause ends, the ball resets and state 0 walks
        // the teams back to formation for a new kickoff.
        if (goalPause > 0) {
            goalPause--;
            if (goalPause == 0) {
                ball.resetPosition();
                ball.resetState();
                setGameState(0);
            }
            return;
        }
        // At zero, endRound switches to state 2, so updatePlaying stops being called and this
        // branch runs only once.
        if (matchTimer > 0) {
            matchTimer--;
        } else {
            endRound();
        }
    }

    /**
     * Acts only during play: it releases any held ball, resets the ball and the pickups, and
     * starts the walk to the rows.
     */
    void endRound() {
        if (gameState != 1) {
            return;
        }
        GameUtils.logInfo("Round over.");
        setGameState(2);
        if (ball.holder != null) {
            ball.release();
        }
        ball.resetPosition();
        ball.resetState();
        resetPickupTimer();
        celebrateTimer = 0;
        SoundManager.instance.queueEffect(SoundManager.instance.goalSound);
    }

    /**
     * Follows the carrier when there is one, otherwise the loose ball.
     */
    void updateCamera() {
        if (ball.holder != null) {
            display.hud.updateCamera(ball.holder.posX, ball.holder.posY, false);
        } else {
            display.hud.updateCamera(ball.posX, ball.posY, false);
        }
    }

    /**
     * distToBall is an approximate straight-line distance. distFromCamera is only the vertical
     * distance to the middle row of the screen: for example, cameraY 100 and screen height 160
     * give a centre of 180, so a player at y 300 is 120 away.
     */
    void updateDistancesToBall() {
        int ballX = ball.posX;
        int ballY = ball.posY;
        int camCenter = display.hud.cameraY + SceneRenderer.screenHeight / 2;
        for (int team = 0; team < 2; team++) {
            for (int slot = 0; slot < 5; slot++) {
                Player2 sbplayer = players[team][slot];
                sbplayer.distToBall = approxDistance(sbplayer.posX, sbplayer.posY, ballX, ballY);
                int offset = sbplayer.posY - camCenter;
                if (offset < 0) {
                    offset = -offset;
                }
                sbplayer.distFromCamera = offset;
            }
        }
    }

    /**
     * Integer estimate of the straight-line distance. Below a Manhattan distance of 8 it returns
     * the Manhattan value, which also avoids dividing by zero; for example, dx 3 and dy 4 give 7,
     * not 5.
     */
    static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int manhattan = dx + dy;
        if (manhattan < 8) {
            return manhattan;
        }
        // two Newton steps towards sqrt(dx*dx + dy*dy)
        int squared = dx * dx + dy * dy;
        // Newton's square-root iteration starts from dx + dy, which is never below the true
        // length. For dx 30, dy 40: squared is 2500, the first step gives (70 + 35) / 2 = 52, and
        // the second gives (52 + 48) / 2 = 50.
        int result = dx + dy;
        for (int i = 0; i < 2; i++) {
            result = (result + squared / result) / 2;
        }
        return result;
    }

    /**
     * Counts the goal, starts the celebration and a 13-frame pause that updatePlaying counts down,
     * and resets the pickup cycle, which ends any timed effect.
     */
    void scoreGoal(int team1) {
        scores[team1]++;
        GameUtils.logInfo(new StringBuffer().append("GOAL FOR TEAM: ").append(team1).append(" Scores now: ")
                .append(scores[0]).append(" / ").append(scores[1]).toString());
        celebrateTimer = goalPauseFrames;
        goalPause = 13;
        SoundManager.instance.queueEffect(SoundManager.instance.goalSound);
        resetPickupTimer();
    }

    /**
     * Returns one of eight directions: 0 for negative dy, 2 for positive dx, 4 for positive dy, 6
     * for negative dx, and odd values for the diagonals between them. The result is vertical when
     * the absolute dy is at least twice the absolute dx, diagonal when twice the absolute dy
     * reaches the absolute dx, and horizontal otherwise.
     */
    static int directionOf(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Examples: dx 10 and dy 6 give 3; dx 10 and dy -3 give 2; a zero vector gives 4.
        if (dy >= 0) {
            if (dx >= 0) {
                if (dy >= dx + dx) {
                    return 4;
                }
                if (dy + dy >= dx) {
                    return 3;
                }
                return 2;
            }
            int absDx = -dx;
            if (dy >= absDx + absDx) {
                return 4;
            }
            if (dy + dy >= absDx) {
                return 5;
            }
            return 6;
        }
        int absDy = -dy;
        if (dx >= 0) {
            if (absDy >= dx + dx) {
                return 0;
            }
            if (absDy + absDy >= dx) {
                return 1;
            }
            return 2;
        }
        int absDx = -dx;
        if (absDy >= absDx + absDx) {
            return 0;
        }
        if (absDy + absDy >= absDx) {
            return 7;
        }
        return 6;
    }

    /**
     * Bubble-sorts a copy of the five players by distToBall, farthest first, so roles run from 0
     * for the farthest to 4 for the nearest, and the nearest is returned as captain. Equal
     * distances are not swapped, so ties keep slot order. The parameter hides the players field.
     */
    Player2 selectBestPlayer(Player2[] players) {
        Player2[] sorted = new Player2[5];
        for (int i = 0; i < 5; i++) {
            sorted[i] = players[i];
        }
        int swapped = 1;
        while (swapped == 1) {
            swapped = 0;
            for (int j = 0; j < 4; j++) {
                if (sorted[j].distToBall < sorted[j + 1].distToBall) {
                    Player2 tmp = sorted[j];
                    sorted[j] = sorted[j + 1];
                    sorted[j + 1] = tmp;
                    swapped = 1;
                }
            }
        }
        for (int j = 0; j < 5; j++) {
            sorted[j].roleIndex = j;
        }
        return sorted[4];
    }

    /**
     * Each team's captaincy moves to its nearest player not in role 0, unless the current captain
     * holds the ball. The two players swap roleIndex and moveFlags, so held input carries over and
     * whoever is captain keeps role 4. The human swap is limited by swapCooldown, which counts
     * down three more frames, so human swaps are at least four frames apart; the AI swaps whenever
     * a nearer player appears.
     */
    void updateCaptains() {
        if (swapCooldown == 0) {
            if (ball.holder != humanCaptain) {
                Player2 besthuman = findBestFreePlayer(players[0], 0);
                if (besthuman != humanCaptain) {
                    int role = humanCaptain.roleIndex;
                    humanCaptain.roleIndex = besthuman.roleIndex;
                    besthuman.roleIndex = role;
                    int flags = humanCaptain.moveFlags;
                    humanCaptain.moveFlags = besthuman.moveFlags;
                    besthuman.moveFlags = flags;
                    humanCaptain = besthuman;
                    swapCooldown = 3;
                }
            }
        } else {
            swapCooldown--;
        }
        if (ball.holder != aiCaptain) {
            Player2 bestai = findBestFreePlayer(players[1], 0);
            if (bestai != aiCaptain) {
                int role = aiCaptain.roleIndex;
                aiCaptain.roleIndex = bestai.roleIndex;
                bestai.roleIndex = role;
                int flags = aiCaptain.moveFlags;
                aiCaptain.moveFlags = bestai.moveFlags;
                bestai.moveFlags = flags;
                aiCaptain = bestai;
            }
        }
    }

    /**
     * Returns the nearest player whose role is not excludedRole. It starts from 4560 and
     * players[0], which is returned if no eligible player is nearer; the strict comparison keeps
     * the earlier slot on ties.
     */
    Player2 findBestFreePlayer(Player2[] players, int excludedRole) {
        int bestDist = 4560;
        Player2 result = players[0];
        for (int i = 0; i < 5; i++) {
            if (players[i].roleIndex == excludedRole) {
                continue;
            }
            if (players[i].distToBall < bestDist) {
                bestDist = players[i].distToBall;
                result = players[i];
            }
        }
        return result;
    }

    /**
     * Walks the same pairs as updateDistances, skipping a first player with no near neighbour, and
     * handles each pair within 20. Teammates, or anyone already in a contact this frame, are only
     * pushed apart. Otherwise resolveContact decides the outcome and both players are marked, so a
     * player takes part in at most one contested contact per frame.
     */
    void checkTackles() {
        int team;
        int slot;
        for (team = 0; team < 2; team++) {
            for (slot = 0; slot < 5; slot++) {
                players[team][slot].inContact = false;
            }
        }
        for (int i = 0; i < playerSlotCount - 3; i++) {
            Player2 sbplayer1 = players[i / 5][i % 5];
            if (sbplayer1.nearCount == 0) {
                continue;
            }
            for (int j = i + 1; j < playerSlotCount - 2; j++) {
                Player2 sbplayer2 = players[j / 5][j % 5];
                if (sbplayer1.distances[j] <= 20) {
                    if (sbplayer1.team == sbplayer2.team
                            || sbplayer1.inContact
                            || sbplayer2.inContact) {
                        resetPlayerPosition(sbplayer1, sbplayer2);
                    } else if (!sbplayer1.inContact && !sbplayer2.inContact) {
                        resolveContact(sbplayer1, sbplayer2);
                        sbplayer1.inContact = true;
                        sbplayer2.inContact = true;
                    }
                }
            }
        }
    }

    /**
     * Decides who wins a contact between opponents, using the first rule that applies. The contact
     * is ignored if either player is locked and not in state 1 or 4. Win-all-tackles gives the win
     * to pickupTeam. A player in state 1 facing one not in state 1 loses to state 4 and is
     * otherwise separated. State 4 beats a player not in state 4. A role 0 player beats the ball
     * carrier. Otherwise TabData.tackleOutcomes decides.
     */
    void resolveContact(Player2 p1, Player2 p2) {
        if (p1.locked && p1.state != 1 && p1.state != 4) {
            return;
        }
        if (p2.locked && p2.state != 1 && p2.state != 4) {
            return;
        }
        if (pickupState == 2
                && pickupType == 3) {
            if (p1.team == pickupTeam) {
                applyTackle(p1, p2);
            } else {
                applyTackle(p2, p1);
            }
            return;
        }
        if (p2.state == 1 && p1.state != 1) {
            if (p1.state == 4) {
                applyTackle(p1, p2);
            } else {
                resetPlayerPosition(p1, p2);
            }
            return;
        }
        if (p1.state == 1 && p2.state != 1) {
            if (p2.state == 4) {
                applyTackle(p2, p1);
            } else {
                resetPlayerPosition(p2, p1);
            }
            return;
        }
        if (p1.state == 4 && p2.state != 4) {
            applyTackle(p1, p2);
            return;
        }
        if (p2.state == 4 && p1.state != 4) {
            applyTackle(p2, p1);
            return;
        }
        if (p1.roleIndex == 0 && p2 == ball.holder) {
            GameUtils.logInfo("Losing against goalie.");
            applyTackle(p1, p2);
            return;
        }
        if (p2.roleIndex == 0 && p1 == ball.holder) {
            GameUtils.logInfo("Losing against goalie.");
            applyTackle(p2, p1);
            return;
        }
        // outcome table indexed by relative approach direction and combined facing
        int relDir = directionOf(p1.posX, p1.posY,
                p2.posX, p2.posY);
        // relDir is the direction to p2 measured from p1's facing, and facing is the sum of both
        // directions, each in 0..7, giving a table index from 0 to 63. For example, p1 facing 2,
        // with p2 at direction 2 and facing 6, gives relDir 0, facing 0 and index 0.
        relDir = (relDir - p1.direction) & 0x07;
        int facing = (p2.direction + p1.direction) & 0x07;
        int index = relDir + (facing << 3);
        short outcome = TabData.tackleOutcomes[index];
        // 1 means p1 wins, -1 means p2 wins, and 0 separates them.
        if (outcome == 1) {
            applyTackle(p1, p2);
            return;
        } else if (outcome == -1) {
            applyTackle(p2, p1);
            return;
        } else if (outcome == 0) {
            resetPlayerPosition(p1, p2);
            return;
        } else if (outcome == 2) {
            if (p2.state == 2 && p1.state != 2) {
                applyTackle(p1, p2);
                return;
            } else if (p1.state == 2 && p2.state != 2) {
                applyTackle(p2, p1);
                return;
            }
            resetPlayerPosition(p1, p2);
            return;
        }
    }

    /**
     * Undoes an overlap: when p1 has role 4, p2 sidesteps and p1 goes back to its previous
     * position; otherwise p1 sidesteps and p2 goes back.
     */
    void resetPlayerPosition(Player2 p1, Player2 p2) {
        if (p1.roleIndex == 4) {
            p2.sidestep(p1);
            p1.posX = p1.prevX;
            p1.posY = p1.prevY;
        } else {
            p1.sidestep(p2);
            p2.posX = p2.prevX;
            p2.posY = p2.prevY;
        }
    }

    /**
     * p1 beats p2 unless p1 already carries the ball and win-all-tackles is not running, in which
     * case the two are only separated. The loser enters state 5 facing away from the winner and
     * loses 10 energy, never going below 0. The winner goes to state 2 if it was in state 4,
     * otherwise to state 6. The ball changes hands only if the loser held it.
     */
    void applyTackle(Player2 p1, Player2 p2) {
        // && binds tighter than ||, so this reads as (win-all-tackles active) or (p1 is not the
        // carrier).
        if (pickupState == 2
                && pickupType == 3
                || p1 != ball.holder) {
            // A role 0 loser is turned straight along x; a winner to its right, for example, turns
            // it to direction 6.
            if (p2.roleIndex == 0) {
                if (p1.posX > p2.posX) {
                    p2.direction = 6;
                } else {
                    p2.direction = 2;
                }
            } else {
                p2.direction = directionOf(p1.posX, p1.posY,
                        p2.posX, p2.posY);
            }
            p2.setState(5, true);
            p2.energy -= 10;
            if (p2.energy < 0) {
                p2.energy = 0;
            }
            if (p1.state == 4) {
                p1.setState(2, true);
            } else {
                p1.setState(6, true);
            }
            // The tackle sound plays only when the human captain is one of the two players.
            if (p1 == humanCaptain || p2 == humanCaptain) {
                SoundManager.instance.playEffect(SoundManager.instance.tackleSound);
            }
            if (ball.holder != p2) {
                return;
            }
            ball.setHolder(p1);
        } else {
            GameUtils.logInfo("Not winning tackle as we've got the ball.");
            resetPlayerPosition(p1, p2);
        }
    }

    /**
     * Subtracts 24, then splits the result into three bands: values below 88 give 0, values from
     * 88 to 151 give 1, and values of 152 or more give 2.
     */
    int directionBucket(int value) {
        int v = value - 24;
        if (v < 64) {
            return 0;
        }
        if (v < 128) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns the first player in the team with the given role, or logs and returns null when no
     * player has it.
     */
    Player2 findPlayerByType(int team, int role) {
        for (int slot = 0; slot < 5; slot++) {
            if (players[team][slot].roleIndex == role) {
                return players[team][slot];
            }
        }
        GameUtils.logInfo(new StringBuffer().append("EEK! Could not find player type ").append(role).append(" team ").append(team).toString());
        return null;
    }
}
