/*
 * Simulates one soccer player, combining an animation state machine, per-tick movement and AI
 * decision making. Each tick, tick() saves the old position, move() turns moveFlags into a facing
 * and a step, advanceFrame() steps the animation and chains to a follow-up state, and
 * clampPosition() keeps the player on the pitch. AI entry is actOnPlayState(), which calls either
 * reactToBall() or chooseAction(); the chooser then branches on who holds the ball and ends in
 * steerTo(), a slide, a jump, a release or a lob. The shared game reference is captured by the
 * constructor, and animFrames must be filled by loadAnimations() before initPosition() or any
 * setState(), because selectFrame() indexes it. Team 1 mirrors team 0 vertically using 456 - y.
 */
import java.io.DataInputStream;
import java.io.InputStream;

class Player2 {

    /**
     * Vertical band per team used by holdPosition, which takes min and max of the pair, so team 0
     * gets 32..144 and team 1 gets 312..424.
     */
    public static final int[] zoneMinY   = {32, 424};
    public static final int[] zoneMaxY   = {144, 312};
    public static final int[] defenceY   = {321, 135};
    /**
     * Indexed [team][slot] as {x, y}; the slot 0 y is the goal line that selectFrame, move and
     * chaseBall compare against (420 for team 0, 36 for team 1).
     */
    public static final int[][][] formationPositions  = {
        {{120, 420}, {168, 336}, {72, 336}, {72, 180}, {168, 264}},
        { {120, 36},  {168, 96},  {72, 96},  {72, 276}, {168, 192}}
    };
    /**
     * Two rows of five points spaced 24 apart in x, at y 279 for team 0 and y 183 for team 1.
     */
    public static final int[][][] rowPositions = {
        {{72, 279}, {96, 279}, {120, 279}, {144, 279}, {168, 279}},
        { {72, 183}, {96, 183}, {120, 183}, {144, 183}, {168, 183}}
    };
    /**
     * Facing per team when idle or arriving with arrivalMode 1: team 0 faces 0 and team 1 faces 4.
     */
    static final int[] restDirection = {0, 4};
    static final String[] roleCodes = {"g", "D", "M", "A", "C"};
    /**
     * Indexed by roleIndex, which initPosition sets equal to the slot, so slot 0 is labelled
     * Goalie.
     */
    static final String[] roleNames = {"Goalie", "Defence", "Midfield", "Attacker", "Captain"};

    /**
     * Index into stateTable and into the first dimension of animFrames.
     */
    int state;
    short[] stateParams;
    int animFrame;
    /**
     * Current frame within the state; it runs from 0 up to animCycles - 1 and then wraps.
     */
    int animStep;
    int animCycles;
    /**
     * Counts down from frameDuration; the frame advances only when it drops below zero, so each
     * frame lasts frameDuration + 1 ticks.
     */
    int frameTimer;
    int frameDuration;
    /**
     * Stored as target state + 1, so 0 means the animation loops instead of chaining.
     */
    int nextState;
    /**
     * Set from flag 0x10; it blocks non-forced setState calls, all of chooseAction, and the edge
     * reset in clampPosition.
     */
    boolean locked;
    int distFromCamera;
    int thinkTimer;
    int energy;
    int team;
    int slot;
    int roleIndex;
    int posX;
    int posY;
    int prevX;
    int prevY;
    int direction;
    /**
     * Low four bits are direction bits (see steerTo) mapped through maskToDirection; bit 0x80 is
     * the action request tested by reactToBall.
     */
    int moveFlags;
    int speed;
    /**
     * Ten entries, read by hasOpenLane at this player's slot, or at slot + 5 for team 1.
     */
    int[] distances;
    int nearCount;
    int distToBall;
    String label;
    /**
     * Set from flag 0x40; move then keeps the current facing and keeps stepping even without
     * direction bits.
     */
    boolean stationary;
    boolean inContact;
    /**
     * While positive, steerTo replays sidestepFlags instead of computing a path, counting down
     * once per call.
     */
    int sidestepTimer;
    int sidestepFlags;
    int kickTimer;
    int targetX;
    int targetY;

    static SoccerGame game;
    // Each row: frame count, flags (0x10 locked, 0x40 stationary), next state + 1, frame duration, speed, unused
    static final short[] animRun            = {8, 32, 0, 1, 16, 0};
    /**
     * Jump plays 6 frames of 2 ticks each, then its next-state value 3 chains to state 2, Stand;
     * Run's 0 makes it loop.
     */
    static final short[] animJump           = {6, 80, 3, 2, 16, 0};
    static final short[] animStand          = {1, 0, 0, 1, 0, 0};
    static final short[] animThrow          = {4, 0, 3, 2, 16, 0};
    static final short[] animSlide          = {1, 80, 3, 6, 26, 0};
    /**
     * Flags 208 contain both 0x10 and 0x40, so a knocked-down player is locked and stationary for
     * 14 frames before standing.
     */
    static final short[] animKnockedDown    = {14, 208, 3, 1, 10, 0};
    static final short[] animTackle         = {3, 16, 3, 2, 16, 0};
    static final short[] animDive           = {3, 80, 3, 3, 32, 0};
    static final short[] animKeeperRun      = {2, 32, 0, 2, 26, 0};
    static final short[] animKeeperStand    = {1, 0, 0, 1, 0, 0};
    static final short[] animDiveAlt        = {3, 80, 3, 3, 32, 0};
    static final short[] animKeeperRunAlt   = {2, 32, 0, 2, 26, 0};
    static final short[] animKeeperStandAlt = {1, 0, 0, 1, 0, 0};
    /**
     * Row order fixes the state numbers: 0 Run, 1 Jump, 2 Stand, 3 Throw, 4 Slide, 5 KnockedDown,
     * 6 Tackle, 7 Dive, and 8 to 12 the keeper sets that selectFrame picks by number.
     */
    static final short[][] stateTable = {animRun, animJump, animStand, animThrow, animSlide, animKnockedDown, animTackle, animDive, animKeeperRun, animKeeperStand, animDiveAlt, animKeeperRunAlt, animKeeperStandAlt};
    /**
     * Indexed [state][direction][step] to give the frame id; it is filled by loadAnimations in
     * stateTable order.
     */
    static short[][][] animFrames;

    final int stateRun;
    final int stateJump;
    final int stateStand;

    Player2() {
        stateRun   = 0;
        stateJump  = 1;
        stateStand = 2;
        distances = new int[10];
        // One game reference is shared by every player and is taken from the first construction
        // onwards.
        if (game == null) game = SoccerGame.instance;
    }

    void initPosition(int teamIdx, int slotIdx) {
        // Forced, so the stand state applies even if a previous state left the player locked.
        setState(stateStand, true);
        team = teamIdx;
        slot = slotIdx;
        roleIndex = slotIdx;
        if (teamIdx == 0) {
            direction = 0;
        } else {
            direction = 4;
        }
        if (SoccerGame.teamEnabled[teamIdx]) {
            posX = formationPositions[teamIdx][slotIdx][0];
        } else {
            // An x of 2000 lies far outside the 36..204 range; steerTo also returns early for
            // disabled teams, so these players are never steered back.
            posX = 2000;
        }
        posY  = formationPositions[teamIdx][slotIdx][1];
        prevX = posX;
        prevY = posY;
        label = (teamIdx == 0 ? "Human " : "AI ") + roleNames[roleIndex];
    }

    /**
     * The force flag bypasses the lock, and state 4 (Slide) plays its sound on entry.
     * frameDuration is the table value minus one, floored at 0, so Slide's 6 gives a timer of 5
     * and six ticks per frame. Speed is the table base plus teamStats[team][1]. selectFrame runs
     * last so the new frame shows at once.
     */
    void setState(int newState, boolean force) {
        if (!force && locked) return;
        if (newState == 4) {
            SoundManager.instance.playEffect(SoundManager.instance.slideSound);
        }
        state = newState;
        stateParams = stateTable[newState];
        animStep    = 0;
        animCycles  = stateParams[0];
        locked      = (stateParams[1] & 0x10) != 0;
        stationary  = (stateParams[1] & 0x40) != 0;
        nextState   = stateParams[2];
        frameDuration = stateParams[3] - 1;
        if (frameDuration < 0) frameDuration = 0;
        frameTimer  = frameDuration;
        speed       = stateParams[4] + game.teamStats[team][1];
        selectFrame();
    }

    /**
     * Example: Jump has 6 frames with a timer of 1, so animStep reaches 6 after 12 ticks, wraps to
     * 0, and setState(2) switches to Stand. selectFrame runs after any chaining, so it reads the
     * new state.
     */
    void advanceFrame() {
        frameTimer--;
        if (frameTimer < 0) {
            frameTimer = frameDuration;
            animStep++;
            if (animStep == animCycles) {
                animStep = 0;
                if (nextState != 0) {
                    setState(nextState - 1, true);
                }
            }
            selectFrame();
        }
    }

    void selectFrame() {
        // Goalkeeper standing on the goal line uses dedicated animations
        if (roleIndex == 0 && posY == formationPositions[team][0][1]) {
            if (state == stateStand) {
                if (team == 0)
                    animFrame = animFrames[9][direction][animStep % animFrames[9][direction].length];
                else
                    animFrame = animFrames[12][direction][animStep % animFrames[12][direction].length];
                return;
            }
            if (state == stateRun) {
                if (team == 0)
                    animFrame = animFrames[8][direction][animStep % animFrames[8][direction].length];
                else
                    animFrame = animFrames[11][direction][animStep % animFrames[11][direction].length];
                return;
            }
        }
        // Here animStep is used without wrapping, so animFrames[state][direction] must hold at
        // least animCycles entries.
        animFrame = animFrames[state][direction][animStep];
    }

    /**
     * Pitch bounds are x 36..204 and y 36..420. Touching an edge while unlocked clears movement,
     * the kick timer and the AI think timer, and forces Stand.
     */
    void clampPosition() {
        int i = 0;
        if (posX < 36) { posX = 36; i = 1; }
        if (posX > 204) { posX = 204; i = 1; }
        if (posY < 36) { posY = 36; i = 1; }
        if (posY > 420) { posY = 420; i = 1; }
        if (i == 1 && !locked) {
            moveFlags  = 0;
            kickTimer  = 0;
            thinkTimer = 0;
            setState(stateStand, true);
        }
    }

    void tick() {
        // The previous position is saved before move, so prevX and prevY always hold the position
        // from the last tick.
        prevX = posX;
        prevY = posY;
        move();
        advanceFrame();
        clampPosition();
    }

    void onTurnEnd() {}

    void move() {
        int dir;
        if (!stationary) {
            // A negative map result means the direction bits give no direction, and the facing is
            // kept.
            dir = TabData.maskToDirection[moveFlags & 0xf];
            if (dir >= 0) direction = dir;
        } else {
            dir = direction;
        }
        // With no direction and a movable state the player stands; the call is non-forced, so a
        // locked state keeps running.
        if (!stationary && dir < 0) {
            setState(stateStand, false);
            return;
        }
        int spd = speed;
        // Speed drops by 6 while a type 2 pickup belonging to this team is active, and by 1 when
        // energy is below a third of teamStats[team][0]; it never goes below zero.
        if (game.pickupState == 2) {
            if (game.pickupType == 2 && game.pickupTeam == team) {
                spd -= 6;
            }
        }
        if (energy < game.teamStats[team][0] / 3) {
            spd--;
        }
        if (spd < 0) spd = 0;
        // Speed is measured in quarter pixels. Example: spd 18 gives steps 4 and rem 2, and one
        // extra step when frameCount % 4 is 0 or 1, so the steps cycle through 5, 5, 4, 4, an
        // average of 18/4.
        int rem      = spd % 4;
        int steps    = spd / 4;
        if (rem > SoccerGame.display.frameCount % 4)
            steps++;
        int dx = TabData.directionOffsets[direction * 2]     * steps;
        int dy = TabData.directionOffsets[direction * 2 + 1] * steps;
        posX += dx;
        posY += dy;
        // A keeper heading for its goal line has its y pinned to that line, so only x changes
        // along it.
        if (roleIndex == 0 && targetY == formationPositions[team][0][1]) {
            posY = targetY;
        }
        // Non-forced, so locked states such as Slide, Dive, Tackle and KnockedDown keep running
        // while they move.
        if (state != 0) {
            setState(0, false);
        }
    }

    void actOnPlayState() {
        // autoPlay 1 hands control to the AI; any other value reacts only to the 0x80 action bit.
        if (game.autoPlay == 1) {
            chooseAction();
        } else {
            kickTimer = 0;
            reactToBall();
        }
    }

    void lobBall() {
        game.ball.release();
        // Throw (state 3) is forced, so the animation plays even over a lock and returns to Stand
        // after 4 frames.
        game.ball.startLob();
        setState(3, true);
    }

    void releaseBall() {
        game.ball.release();
        setState(3, true);
    }

    /**
     * Checked in order: a holder releases the ball; else an airborne ball within 48 triggers a
     * jump; else the player slides, except when this player was the last holder and
     * releaseCooldown is still positive.
     */
    void reactToBall() {
        if ((moveFlags & 0x80) == 0) return;
        if (game.ball.holder == this) {
            releaseBall();
        } else if (game.ball.height > 0 && distToBall <= 48) {
            setState(1, false);
            onTurnEnd();
        } else if (this != game.ball.lastHolder || game.ball.releaseCooldown <= 0) {
            setState(4, false);
            onTurnEnd();
        }
    }

    /**
     * Returns true once the player has arrived (within 12), and always for a disabled team. A new
     * target cancels any sidestep in progress. In gameState 2, a distance of 5 or less snaps
     * exactly onto the target; anything else is forced to 12, so arrival only comes through the
     * snap.
     */
    boolean steerTo(int x, int y, int arrivalMode) {
        if (!SoccerGame.teamEnabled[team]) return true;
        if (x != targetX || y != targetY) {
            sidestepTimer = 0;
        }
        targetX = x;
        targetY = y;
        if (sidestepTimer > 0) {
            moveFlags = sidestepFlags;
            sidestepTimer--;
            return false;
        }
        int dist = SoccerGame.approxDistance(posX, posY, targetX, targetY);
        if (SoccerGame.gameState == 2) {
            if (dist <= 5) {
                posX = targetX;
                posY = targetY;
            } else {
                dist = 12;
            }
        }
        if (dist < 12) {
            // arrivalMode 1 faces the team's rest direction, 2 faces the target, and 0 keeps the
            // current facing.
            if (arrivalMode == 1) {
                direction = restDirection[team];
            } else if (arrivalMode == 2) {
                direction = SoccerGame.directionOf(posX, posY, targetX, targetY);
            }
            moveFlags = 0;
            return true;
        }
        int dx    = targetX - posX;
        int dy    = targetY - posY;
        int absDx = dx > 0 ? dx : -dx;
        int absDy = dy > 0 ? dy : -dy;
        int diff  = absDx - absDy;
        if (diff < 0) diff = -diff;
        // Direction bits: 8 right, 4 left, 2 down, 1 up
        int flags = 0;
        // The move is diagonal when |dx| and |dy| differ by less than 12; otherwise it follows the
        // larger axis. Example: dx 30, dy -25 gives diff 5 and flags 8+1; dx 40, dy 10 gives diff
        // 30 and flags 8 only.
        if (diff < 12) {
            if      (dx > 0) flags += 8;
            else if (dx < 0) flags += 4;
            if      (dy > 0) flags += 2;
            else if (dy < 0) flags += 1;
        } else if (absDx > absDy) {
            if      (dx > 0) flags += 8;
            else if (dx < 0) flags += 4;
        } else if (absDx < absDy) {
            if      (dy > 0) flags += 2;
            else if (dy < 0) flags += 1;
        }
        moveFlags = flags;
        return false;
    }

    /**
     * Ignored while a sidestep runs; flags come from a table keyed by own facing and the direction
     * toward the other player, and are replayed by steerTo for 5 calls.
     */
    void sidestep(Player2 target) {
        if (sidestepTimer != 0) return;
        int dir = SoccerGame.directionOf(posX, posY, target.posX, target.posY);
        sidestepFlags = TabData.sidestepFlags[direction][dir];
        sidestepTimer = 5;
    }

    void holdPosition(int mode, int randRoll, int targetMode) {
        // With targetMode 2, randRoll serves as the y input to the attacker grid.
        if (targetMode == 2) {
            moveOnGrid(mode, randRoll, TabData.attackerGrid);
            return;
        }
        // Outside the team band the player heads to slot 3's formation x at zoneMinY. Inside it,
        // steering to the current spot arrives at once and clears moveFlags.
        if (posY < Math.min(zoneMinY[team], zoneMaxY[team]) || posY >= Math.max(zoneMinY[team], zoneMaxY[team])) {
            steerTo(formationPositions[team][3][0], zoneMinY[team], 1);
        } else {
            steerTo(posX, posY, 0);
        }
    }

    /**
     * The mode argument acts as the x input and fieldX as the y input. Team 1 mirrors y, then y is
     * folded by subtracting 296 or 160. Each 16-short row holds eight x,y pairs. Example for team
     * 0: mode 72, fieldX 100 gives cellX 2 and (50 & 0xfff0) = 48, so the offset is 52. spinAngles
     * then selects a 128-short block. Grid cells map to pitch coordinates as cell * 12 + 12,
     * mirrored back for team 1.
     */
    void moveOnGrid(int mode, int fieldX, short[] grid) {
        int fieldY = fieldX;
        if (team == 1) {
            fieldY = 456 - fieldY;
        }
        if (fieldY >= 296) {
            fieldY -= 296;
        } else if (fieldY >= 160) {
            fieldY -= 160;
        }
        int cellX = mode / 24;
        cellX--;
        int cellOffset = cellX + cellX + ((fieldY / 2) & 0xfff0);

        cellOffset += game.spinAngles[team] * 128;
        int gridX = grid[cellOffset];
        int gridY = grid[cellOffset + 1];
        int targetFieldX = gridX * 12;
        int targetFieldY = gridY * 12;
        targetFieldX += 12;
        targetFieldY += 12;
        int fieldYResult = team == 1
            ? 456 - targetFieldY
            : targetFieldY;
        steerTo(targetFieldX, fieldYResult, 1);
    }

    /**
     * Same lookup as moveOnGrid, but with no spinAngles block offset, so only the first block of
     * the grid is read.
     */
    void snapToGrid(int mode, int fieldX, short[] grid) {
        int fieldY = fieldX;
        if (team == 1) {
            fieldY = 456 - fieldY;
        }
        if (fieldY >= 296) {
            fieldY -= 296;
        } else if (fieldY >= 160) {
            fieldY -= 160;
        }
        int cellX = mode / 24;
        cellX--;
        int cellOffset2    = cellX + cellX + ((fieldY / 2) & 0xfff0);
        int gridX2         = grid[cellOffset2];
        int gridY2         = grid[cellOffset2 + 1];
        int dx2 = gridX2 * 12;
        int dy2 = gridY2 * 12;
        dx2 += 12;
        dy2 += 12;
        if (team == 1) {
            dy2 = 456 - dy2;
        }
        steerTo(dx2, dy2, 1);
    }

    void moveToDefence(int mode, int randValue, int variant) {
        // Variant 0 uses the defender grid. Otherwise the player stays put inside zone 0 or heads
        // to slot 1's formation x on the team's defence line.
        if (variant == 0) {
            snapToGrid(mode, randValue, TabData.defenderGrid);
            return;
        }
        if (getZone(posY) == 0) {
            steerTo(posX, posY, 0);
        } else {
            int lineY = defenceY[team];
            steerTo(formationPositions[team][1][0], lineY, 1);
        }
    }

    void moveToMidline(int mode, int randValue, int variant) {
        if (variant == 1) {
            moveOnGrid(mode, randValue, TabData.midfieldGrid);
            return;
        }
        int zone = getZone(posY);
        // 228 is half of 456, the vertical mirror span. A value above it aims at y 180 unless the
        // player already sits in zone 1 above 228; otherwise the aim is y 276 unless the player is
        // in zone 1 below 228.
        if (randValue > 228) {
            if (zone == 1 && posY < 228) {
                steerTo(posX, posY, 0);
                return;
            }
            steerTo(formationPositions[team][2][0], 180, 1);
            return;
        }
        if (zone == 1 && posY > 228) {
            steerTo(posX, posY, 0);
            return;
        }
        steerTo(formationPositions[team][2][0], 276, 1);
    }

    void chaseBall(int mode, int randValue, int variant) {
        int ballTargetX = game.ball.posX;
        int ballTargetY = game.ball.posY;
        int diveTargetX = ballTargetX;
        int diveTargetY = ballTargetY;

            // Goalkeeper behaviour. A locked keeper does nothing, and a keeper holding the ball
            // lobs it facing the rest direction.
            if (locked) return;
            if (game.ball.holder == this) {
                direction = restDirection[team];
                lobBall();
                return;
            }

            // The zone test uses the ball's current y, before any shift; outside zone 0 the keeper
            // returns to its formation spot.
            int zone = getZone(diveTargetY);
            if (zone != 0) {
                steerTo(formationPositions[team][0][0], formationPositions[team][0][1], 1);
                return;
            }
            int dx = 40;
            int dy = 80;
            Player2 ballCarrier = game.ball.holder;
            if (ballCarrier != null) {
                // A teammate carrier within 24 keeps the keeper on its goal line at its current x.
                if (ballCarrier.team == team && SoccerGame.approxDistance(posX, posY, ballCarrier.posX, ballCarrier.posY) < 24) {
                    steerTo(posX, formationPositions[team][0][1], 1);
                    return;
                }
                // The guess shifts 40 in x and 80 in y along the carrier's facing: directions 5, 3
                // and 4 for team 0, and 7, 1 and 0 for team 1.
                if (team == 0) {
                    if (ballCarrier.direction == 5) {
                        diveTargetX -= dx;
                        diveTargetY += dy;
                    } else if (ballCarrier.direction == 3) {
                        diveTargetX += dx;
                        diveTargetY += dy;
                    } else if (ballCarrier.direction == 4) {
                        diveTargetY += dy;
                    }
                } else if (ballCarrier.direction == 7) {
                    diveTargetX -= dx;
                    diveTargetY -= dy;
                } else if (ballCarrier.direction == 1) {
                    diveTargetX += dx;
                    diveTargetY -= dy;
                } else if (ballCarrier.direction == 0) {
                    diveTargetY -= dy;
                }
            } else {
                // With no carrier, the guess uses the loose ball's velocity, times 4 in x and
                // times 8 in y.
                diveTargetX += game.ball.velX * 4;
                diveTargetY += game.ball.velY * 8;
            }

            int flying = 0;
            // A target x strictly inside 74..166 allows a dive; outside it, x is clamped to 74 or
            // 166 and no dive happens.
            if (diveTargetX > 74) {
                if (diveTargetX < 166) {
                    flying = 1;
                } else {
                    diveTargetX = 166;
                }
            } else {
                diveTargetX = 74;
            }
            // The dive is cancelled when a roll exceeds teamStats[team][2], and also when the
            // target y is short of 428 for team 0 or above 28 for team 1.
            if (flying == 1 && GameUtils.randomInt(18) > game.teamStats[team][2]) {
                flying = 0;
            }
            if (flying == 1) {
                if (team == 0) {
                    if (diveTargetY < 428) {
                        flying = 0;
                    }
                } else if (diveTargetY > 28) {
                    flying = 0;
                }
            }
            int horizDist = diveTargetX - posX;
            int absHoriz = horizDist;
            if (absHoriz < 0) {
                absHoriz = -absHoriz;
            }
            // Example for team 0: keeper at x 120, loose ball at (150, 400) with velocity (2, 5)
            // gives target (158, 440). That passes both the x and y checks, and horizDist 38 > 32,
            // so the keeper dives with direction 2, given the roll allows it.
            if (flying == 1 && absHoriz > 32) {
                if (horizDist > 0) {
                    direction = 2;
                    setState(7, false);
                    GameUtils.logInfo("Diving right!");
                } else {
                    direction = 6;
                    setState(7, false);
                    GameUtils.logInfo("Diving left!");
                }
            } else {
                // Without a dive the keeper slides along the goal line toward the target x, and
                // holds still when within 11.
                if (absHoriz < 11) {
                    steerTo(posX, formationPositions[team][0][1], 1);
                } else {
                    steerTo(diveTargetX, formationPositions[team][0][1], 1);
                }
            }
    }

    void chooseAction() {
        // Locked players keep their current action; the branch follows ball possession.
        if (locked) return;
        if (game.ball.holder == null) {
            chaseLooseBall();
        } else if (game.ball.holder.team != team) {
            chaseHolder();
        } else {
            chooseOffenceAction();
        }
    }

    void chaseLooseBall() {
        Chaser ball = game.ball;
        // An airborne ball within 24 triggers a jump only if the player is not already jumping and
        // both random rolls pass.
        if (game.ball.height > 0 && distToBall <= 24
                && state != 1
                && GameUtils.randomInt(9) < game.teamStats[team][2]
                && GameUtils.randomInt(10) > 6) {
            setState(1, false);
            onTurnEnd();
        } else {
            // Aims four ticks ahead along the ball's velocity, clamped to the same bounds as
            // clampPosition.
            int offX = ball.velX * 4;
            int offY = ball.velY * 4;
            int px   = ball.posX + offX;
            int py   = ball.posY + offY;
            if (px < 36)  px = 36;
            if (px > 204) px = 204;
            if (py < 36)  py = 36;
            if (py > 420) py = 420;

            // tackleCountdown is shared by the whole team. When it is zero and the ball is within
            // 72, one roll decides whether to slide, and the countdown resets either way, which
            // limits team-wide attempts.
            if (game.tackleCountdown[team] == 0) {
                if (SoccerGame.approxDistance(posX, posY, ball.posX, ball.posY) < 72) {
                    if (GameUtils.randomInt(36) < game.teamStats[team][2]) {
                        direction = SoccerGame.directionOf(posX, posY, ball.posX, ball.posY);
                        setState(4, false);
                        game.tackleCountdown[team] = game.tackleTimers[team];
                        return;
                    }
                    game.tackleCountdown[team] = game.tackleTimers[team];
                }
            } else {
                game.tackleCountdown[team]--;
            }

            steerTo(px, py, 2);
        }
    }

    /**
     * chooseAction only calls this when the holder is non-null. The same tackle gate as
     * chaseLooseBall applies, but with randomInt(9) in place of randomInt(36), so a slide at the
     * carrier passes the roll more readily.
     */
    void chaseHolder() {
        Player2 holder = game.ball.holder;

        if (game.tackleCountdown[team] == 0) {
            if (SoccerGame.approxDistance(posX, posY, holder.posX, holder.posY) < 72) {
                if (GameUtils.randomInt(9) < game.teamStats[team][2]) {
                    direction = SoccerGame.directionOf(posX, posY, holder.posX, holder.posY);
                    setState(4, false);
                    game.tackleCountdown[team] = game.tackleTimers[team];
                    return;
                }
                game.tackleCountdown[team] = game.tackleTimers[team];
            }
        } else {
            game.tackleCountdown[team]--;
        }

        steerTo(holder.posX, holder.posY, 0);
    }

    void chooseOffenceAction() {
        // While the just-got-ball countdown runs with autoPlay 0, the player only faces the rest
        // direction and stops.
        if (game.autoPlay == 0 && game.justGotBallCountdown[team] > 0) {
            game.justGotBallCountdown[team]--;
            resetDirection();
        } else if (thinkTimer > 0) {
            steerTo(targetX, targetY, 1);
            thinkTimer--;
        } else {
            int zone = getZone(posY);
            if (zone == 2) {
                if (team == 0) {
                    advanceDown();
                } else {
                    advanceUp();
                }
            } else if (zone == 1) {
                chooseReceiver();
            } else {
                chooseReceiverFallback();
            }
            // Adding the slot staggers teammates, so they do not all decide on the same tick.
            thinkTimer = game.aiTimers[team] + slot;
        }
    }

    void resetDirection() {
        moveFlags = 0;
        direction = restDirection[team];
    }

    /**
     * Team 1's attacking routine toward y 428. Below y 272 the player wanders. Otherwise dist is
     * the vertical gap, and each candidate shot (4 straight, 5 with posX - dist, 3 with posX +
     * dist) counts as free when that x lies within 74..166.
     */
    void advanceUp() {
        if (posY < 272) {
            moveRandomly();
        } else {
            int dist = 428 - posY;
            if (dist < 0) dist = -dist;

            boolean freeAhead = posX >= 74 && posX <= 166;
            boolean freeDiag  = posX - dist >= 74 && posX - dist <= 166;
            boolean freeAlt   = posX + dist >= 74 && posX + dist <= 166;

            // Up to ten random picks, stopping at the first free one; if none is free, the last
            // pick remains the facing.
            for (int tries = 0; tries < 10; tries++) {
                int diceRoll = GameUtils.randomInt(3);
                if (diceRoll == 0) {
                    direction = 5;
                    if (freeDiag) break;
                } else if (diceRoll == 1) {
                    direction = 4;
                    if (freeAhead) break;
                } else if (diceRoll == 2) {
                    direction = 3;
                    if (freeAlt) break;
                }
            }

            // Something in that direction within 120 turns the shot into a lob facing the rest
            // direction; otherwise the ball is released along the chosen direction.
            if (bungInLine(posX, posY, direction, 120)) {
                direction = restDirection[team];
                lobBall();
            } else {
                releaseBall();
            }
        }
    }

    /**
     * Mirror of advanceUp for team 0 toward y 28: it wanders above y 136 and picks among
     * directions 7, 0 and 1.
     */
    void advanceDown() {
        if (posY > 136) {
            moveRandomly();
        } else {
            int dist = 28 - posY;
            if (dist < 0) dist = -dist;

            boolean freeAhead = posX >= 74 && posX <= 166;
            boolean freeDiag  = posX - dist >= 74 && posX - dist <= 166;
            boolean freeAlt   = posX + dist >= 74 && posX + dist <= 166;

            for (int tries = 0; tries < 10; tries++) {
                int diceRoll = GameUtils.randomInt(3);
                if (diceRoll == 0) {
                    direction = 7;
                    if (freeDiag) break;
                } else if (diceRoll == 1) {
                    direction = 0;
                    if (freeAhead) break;
                } else if (diceRoll == 2) {
                    direction = 1;
                    if (freeAlt) break;
                }
            }

            if (bungInLine(posX, posY, direction, 120)) {
                direction = restDirection[team];
                lobBall();
            } else {
                releaseBall();
            }
        }
    }

    void moveRandomly() {
        // These locals shadow the fields; steerTo writes the chosen point into targetX and
        // targetY, which chooseOffenceAction keeps steering to while thinkTimer runs.
        int targetX = GameUtils.randomInt(192);
        targetX += 24;
        // Example: a roll of 9 gives 9 * 58 / 9 + 340 = 398, mirrored to 58 for team 0; a higher
        // stat allows larger rolls.
        int targetY = GameUtils.randomInt(game.teamStats[team][2]) * 58 / 9 + 340;
        if (team == 0) {
            targetY = 456 - targetY;
        }
        steerTo(targetX, targetY, 1);
    }

    /**
     * When hasOpenLane is false the player wanders. Otherwise it faces the type 3 teammate; clear
     * becomes true when an opponent or bung lies that way within 120. In that case it tries the
     * type 2 teammate, and if that path also reports true it lobs facing the rest direction;
     * otherwise it releases toward the last direction tested.
     */
    void chooseReceiver() {
        resetDirection();
        if (!hasOpenLane()) {
            moveRandomly();
        } else {
            Player2 receiver = game.findPlayerByType(team, 3);
            direction = SoccerGame.directionOf(posX, posY, receiver.posX, receiver.posY);
            boolean clear = hasOpponentNear(posX, posY, direction, 120);
            if (!clear) {
                clear = bungInLine(posX, posY, direction, 120);
            }
            if (clear) {
                Player2 backup = game.findPlayerByType(team, 2);
                direction = SoccerGame.directionOf(posX, posY, backup.posX, backup.posY);
                clear = hasOpponentNear(posX, posY, direction, 120);
                if (!clear) {
                    clear = bungInLine(posX, posY, direction, 120);
                }
                if (!clear) {
                    releaseBall();
                } else {
                    direction = restDirection[team];
                    lobBall();
                }
            } else {
                releaseBall();
            }
        }
    }

    /**
     * Like chooseReceiver without the lane check or lob: it always releases, facing the type 2
     * teammate when the type 3 direction reports an obstacle.
     */
    void chooseReceiverFallback() {
        resetDirection();
        Player2 receiver = game.findPlayerByType(team, 3);
        direction = SoccerGame.directionOf(posX, posY, receiver.posX, receiver.posY);
        boolean clear = hasOpponentNear(posX, posY, direction, 120);
        if (!clear) {
            clear = bungInLine(posX, posY, direction, 120);
        }
        if (clear) {
            Player2 backup = game.findPlayerByType(team, 2);
            direction = SoccerGame.directionOf(posX, posY, backup.posX, backup.posY);
        }
        releaseBall();
    }

    /**
     * Returns true when any of the opponent's five players has a distances entry below 48 at this
     * player's index; the loop ends when i reaches 5.
     */
    boolean hasOpenLane() {
        int opponent = SoccerGame.opponentOf[team];
        int teammateSlot = slot;
        if (team == 1) {
            teammateSlot += 5;
        }
        boolean blocked = false;
        for (int i = 0; ; i++) {
            if (i >= 5) return blocked;
            int maxDist = game.players[opponent][i].distances[teammateSlot];
            if (maxDist < 48) {
                blocked = true;
            }
        }
    }

    /**
     * Requires an exact match with one of the eight directions plus an approximate distance within
     * maxDist.
     */
    boolean hasOpponentNear(int px, int py, int dir, int maxDist) {
        int opponent = SoccerGame.opponentOf[team];
        for (int i = 0; i < 5; i++) {
            Player2 other = game.players[opponent][i];
            if (SoccerGame.directionOf(px, py, other.posX, other.posY) == dir) {
                if (SoccerGame.approxDistance(px, py, other.posX, other.posY) <= maxDist) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean bungInLine(int px, int py, int dir, int maxDist) {
        // The bung table is chosen by pitchIndex modulo its count, and each stored position is
        // shifted by 12 on both axes before testing.
        short[][] zones = TabData.bungPositions[game.pitchIndex % TabData.bungPositions.length];
        for (int z = 0; z < zones.length; z++) {
            int zoneX = zones[z][0] + 12;
            int zoneY = zones[z][1] + 12;
            if (SoccerGame.directionOf(px, py, zoneX, zoneY) == dir) {
                if (SoccerGame.approxDistance(px, py, zoneX, zoneY) <= maxDist) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * y is shifted by 24 and split into bands of 136. Zone 0 is the third holding the team's own
     * goal line and zone 2 is the far third. Example for team 0: y 300 becomes 276, which is not
     * below 272, so the result is zone 0.
     */
    int getZone(int posY) {
        posY -= 24;
        if (team == 0) {
            if (posY < 136) return 2;
            if (posY < 272) return 1;
            return 0;
        } else {
            if (posY < 136) return 0;
            if (posY < 272) return 1;
            return 2;
        }
    }

    void rest() {
        // Forced KnockedDown, which locks the player for 14 frames. Energy falls by 10, floored at
        // 0, and a holder also drops the ball and resets its state.
        setState(5, true);
        energy -= 10;
        if (energy < 0) energy = 0;
        if (game.ball.holder != this) return;
        game.ball.release();
        game.ball.resetState();
    }

    /**
     * Reads 13 short-array groups from the anim.dat resource, in stateTable order. On any
     * exception the error is logged, and groups not yet read stay null.
     */
    static void loadAnimations() {
        animFrames = new short[13][][];
        try {
            InputStream inputStream = GameCanvas.activeCanvas.getClass().getResourceAsStream("anim.dat");
            DataInputStream dataIn  = new DataInputStream(inputStream);
            for (int i = 0; i < 13; i++) {
                animFrames[i] = GameUtils.readShortArrays(dataIn);
            }
            inputStream.close();
            GameUtils.logInfo("Player anims loaded.");
        } catch (Exception ex) {
            GameUtils.logInfo("ERROR LOADING: " + ex);
        }
    }
}
