/**
 * Moves the ball once per frame through tick: it saves the previous position, advances any disc
 * pickup effect, cycles the animation frame, counts down cooldowns and steps the lob height. It
 * then either snaps the ball to its holder or looks for a player close enough to take it. A free
 * ball slows by friction, glances off bungs and bounces off walls, passes through side gates or
 * scores in goals. release and respawn set the launch velocity, and setHolder clears all motion.
 * All game state is read through the SoccerGame instance taken at construction.
 */
class Chaser {                         // the ball: flies free or is held by a player
    int posX, posY;
    int velX, velY;
    int prevX, prevY;                  // position in the last frame

    final int maxX = 212;              // right edge
    final int gateMaxY = 242;           // lower edge of the side gates

    int frame;                          // animation frame (0-3)

    // height in the air
    final int gateHeight = 2;           // below it the ball goes through a goal or side gate
    final int maxHeight = 6;
    int height;                          // 0-6
    int heightTimer;                     // frames to the next height step
    int heightStep;                      // +1 rising, -1 falling

    final int sizeCount = 4;
    final int minCoord = 28;

    int bounceCooldown;                 // frames before a bung bounces it again
    int moveTimer;                      // frames before it slows down
    final int maxCount = 7;
    final int resetDelay = 3;
    final int moveSteps = 8;
    final int stepCount = 10;
    final int hitCooldown = 4;

    Player2 holder;                   // the player with the ball
    Player2 lastHolder;               // the player who had it last
    int releaseCooldown;               // frames before the last holder may take it again
    int lobCounter;                   // frames fire is held after a throw; at 6 the ball rises
    final int maxAge = 5;
    final int minAge = 2;

    SoccerGame game;

    Chaser() { game = SoccerGame.instance; resetPosition(); }

    /**
     * Eight discs, each with its own position and velocity, used by the disc pickup effects.
     */
    int[] discX=new int[8], discY=new int[8];
    int[] discDx=new int[8], discDy=new int[8];

    void initDisc(Player2 p) {
        discX[0]=p.posX; discY[0]=p.posY;
        // The offsets table holds an x,y pair per direction, and each offset is scaled by 10 to
        // give the disc speed.
        discDx[0]=TabData.directionOffsets[p.direction*2]*10;
        discDy[0]=TabData.directionOffsets[p.direction*2+1]*10;
    }
    void initAllDiscs(Player2 p) {
        for(int i=0;i<8;i++){ discX[i]=p.posX; discY[i]=p.posY;
            discDx[i]=TabData.directionOffsets[i*2]*10;
            discDy[i]=TabData.directionOffsets[i*2+1]*10;
        }
    }

    void updateDiscs() {
        // Pickup type 6 runs only disc 0, as set up by initDisc; other types run all eight.
        int cnt = (game.pickupType == 6) ? 1 : 8;
        for (int i=0; i<cnt; i++) {
            discX[i]+=discDx[i]; discY[i]+=discDy[i];
            // Each disc is clamped to the 28..212 by 28..428 field and reverses on the axis it
            // crossed.
            if (discX[i]<28){discX[i]=28;discDx[i]=-discDx[i];}
            else if(discX[i]>212){discX[i]=212;discDx[i]=-discDx[i];}
            if (discY[i]<28){discY[i]=28;discDy[i]=-discDy[i];}
            else if(discY[i]>428){discY[i]=428;discDy[i]=-discDy[i];}
            for (int p=0;p<5;p++){Player2 pl=game.players[game.pickupTeam][p];
                int dx=discX[i]-pl.posX, dy=discY[i]-pl.posY;
                // 121 is 11 squared, so any pickupTeam player within 11 units of a disc is rested
                // again on every frame it stays in range.
                if(dx*dx+dy*dy<=121)pl.rest();}
        }
    }

    void tick() {
        // The position is saved before any movement, so checkPath can replay this frame's travel.
        prevX = posX; prevY = posY;

        if (game.pickupState == 2) {
            if (game.pickupType == 6 || game.pickupType == 7) {
                updateDiscs(); }
        }

        frame++;
        if (frame >= sizeCount) frame = 0;
        if (bounceCooldown > 0) bounceCooldown--;

        updateLob();
        updateHeight();
        if (releaseCooldown > 0) releaseCooldown--;

        if (holder == null) findHolder();
        if (holder != null) followHolder();
        else {
            prevX = posX; prevY = posY;
            move();
            // After a bung bounce the cooldown of 4 frames keeps the ball from hitting the same
            // bung again while it leaves the box.
            if (bounceCooldown == 0) checkBungs();
            bounceWalls();
        }
    }

    void checkBungs() {
        short[][] rect = TabData.bungPositions[game.pitchIndex % TabData.bungPositions.length];
        // Only a ball on the ground that is moving can hit a bung.
        if (height > 0) return;
        if (velX == 0 && velY == 0) return;

        for (int ri = 0; ri < rect.length; ri++) {
            short rx = rect[ri][0], ry = rect[ri][1];
            // The hit box runs from rx+3 to rx+21 inclusive; for rx=100 that is 103..121.
            int l = rx + 3, r = l + 18;
            if (posX < l || posX > r) continue;
            int t = ry + 3, b = t + 18;
            if (posY < t || posY > b) continue;

            checkPath(rx, ry, l, t, r, b);
            SoundManager.instance.playEffect(SoundManager.instance.impactSound);
            return;
        }
    }

    void checkPath(int prevX2, int prevY2, int l, int t, int r, int b) {
        int s = stepCount;
        int dx = posX - prevX; int dy = posY - prevY;
        // Samples the segment from the previous position in tenths and stops at the first point
        // inside the box. From (100,50) to (110,60), the first sample is (101,51).
        for (int i = 1; i <= s; i++) {
            int px = prevX + dx * i/s;
            int py = prevY + dy * i/s;
            if (px >= l && px <= r && py >= t && py <= b) {
                turnTowards(prevX2, prevY2, px, py);
                return;
            }
        }
    }

    void turnTowards(int tx, int ty, int cx, int cy) {
        // Takes the direction from the bung centre at +12 to the contact point; opposite
        // directions share a case.
        int dir = SoccerGame.directionOf(tx+12, ty+12, cx, cy);
        int newVx = velX, newVy = velY;
        switch (dir) {
            case 0: case 4:
                newVx = velX; newVy = -velY; break;
            case 1: case 5:
                // For diagonal contacts the ball reflects across a diagonal by swapping its
                // components.
                newVx = velY; newVy = velX; break;
            case 2: case 6:
                newVx = -velX; newVy = velY; break;
            case 3: case 7:
                newVx = -velY; newVy = -velX; break;
        }
        velX = newVx; velY = newVy;
        posX = cx; posY = cy;
        // Each nonzero component is forced to a magnitude of 10, so a bounce restores full speed;
        // a zero component stays zero.
        if (velX<0) velX=-10; else if(velX>0) velX=10;
        if (velY<0) velY=-10; else if(velY>0) velY=10;
        bounceCooldown = hitCooldown;
    }

    void respawn() {
        SoundManager.instance.playEffect(SoundManager.instance.tackleSound);
        resetState();
        // The speed is 2 more than randomInt(5), and the spinner angle gives the direction.
        int st = GameUtils.randomInt(5) + 2;
        velX = TabData.directionOffsets[game.spinnerAngle*2] * st;
        velY = TabData.directionOffsets[game.spinnerAngle*2+1] * st;
        // Friction first applies moveSteps frames after the respawn.
        holder = null; releaseCooldown = 0; moveTimer = moveSteps;
    }

    void updateLob() {
        if (holder != null) return;
        if (lastHolder == null) return;
        if (lobCounter == 0) return;
        // The lob only builds while the last holder keeps bit 0x80 set in moveFlags. From the 1
        // set by release, it reaches 6 after five frames and then starts rising.
        if ((lastHolder.moveFlags & 0x80) == 0) { lobCounter = 0; return; }
        lobCounter++;
        if (lobCounter >= 6) startLob();
    }

    void move() {
        if (moveTimer > 0) moveTimer--;
        // Every 8 frames each velocity component moves one step toward zero, so a speed of 10
        // stops after 80 frames.
        if (moveTimer == 0) {
            moveTimer = moveSteps;
            if (velX > 0) velX--; else if(velX < 0) velX++;
            if (velY > 0) velY--; else if(velY < 0) velY++;
        }
        posX += velX; posY += velY;
    }

    void bounceWalls() {
        // Walls, gates and goals are ignored while a goal pause runs.
        if (SoccerGame.goalPause > 0) return;
        boolean bounced = false;
        if (posX < 28) {
            // A low ball (height under 2) with y in 212..242 passes through the side gate and
            // wraps to the far edge.
            if (height>=gateHeight || posY<212 || posY>242) { posX=28; velX=-velX; bounced=true;}
            else posX=212;
        }
        if (posX > 212) {
            if (height>=gateHeight || posY<212 || posY>242) { posX=212; velX=-velX; bounced=true;}
            else posX=28;
        }
        if (posY < 28) {
            // A low ball between x 74 and 166 scores, and the return skips the bounce sound.
            if (height>=gateHeight || posX<74 || posX>166) { posY=28; velY=-velY; bounced=true;}
            else { game.scoreGoal(0); return; }
        }
        if (posY > 428) {
            if (height>=gateHeight || posX<74 || posX>166) { posY=428; velY=-velY; bounced=true;}
            else { game.scoreGoal(1); return; }
        }
        if (bounced) SoundManager.instance.playEffect(SoundManager.instance.impactSound);
    }

    void followHolder() {
        posX = holder.posX; posY = holder.posY;
    }

    void findHolder() {
        for (int t=0;t<2;t++)
            for (int i=0;i<5;i++) {
                Player2 p = game.players[t][i];
                if (p.state==5 || p.distToBall>11) continue;
                if (p == lastHolder && releaseCooldown>0) continue;
                // An airborne ball can only be caught by players in state 1 at animation steps 1
                // to 6.
                if (height>0 && (p.state!=1||p.animStep<1||p.animStep>6)) continue;
                setHolder(p); return;
            }
    }

    void setHolder(Player2 p) {
        // While pickup type 9 is active, opposing players who touch the ball are rested instead of
        // taking it.
        if (game.pickupState==2 && game.pickupType==9 && game.pickupTeam!=p.team)
            { p.rest(); return; }
        lobCounter = 0;
        holder = p; lastHolder = p;
        game.justGotBallCountdown[holder.team] = game.justGotBallTimers[holder.team];
        // Velocity and height are cleared so that the held ball carries no motion.
        holder.thinkTimer = 0; resetState();
        game.spinAngles[holder.team] = game.directionBucket(posX);
    }

    void resetState() {
        velX=0; velY=0; moveTimer=0; lobCounter=0;
        height=0; heightTimer=0; heightStep=0;
    }

    void startLob() {
        heightStep=1; heightTimer=resetDelay; lobCounter=0;
    }

    void release() {
        int sp=stepCount;
        // The throw leaves at 10 times the offsets of the holder's facing direction.
        velX = TabData.directionOffsets[holder.direction*2]*sp;
        velY = TabData.directionOffsets[holder.direction*2+1]*sp;
        moveTimer = moveSteps;
        SoundManager.instance.playEffect(SoundManager.instance.throwSound);
        if (holder == game.humanCaptain) {
            // Only a throw by the human captain can turn into a lob.
            game.swapCooldown=0; lobCounter=1;
        } else { lobCounter=0; }
        holder = null;
        // The thrower cannot take the ball back for 7 frames.
        releaseCooldown=7;
    }

    void updateHeight() {
        if (height==0 && heightStep<0) return;
        if (heightTimer>0){heightTimer--;return;}
        // A height step happens once every 4 frames. When rising, height clamps at 6 and starts
        // falling. It stops once it reaches 0.
        heightTimer=resetDelay; height+=heightStep;
        if (heightStep>0){if(height>maxHeight){height=maxHeight;heightStep=-1;}}
        else if(height<0){height=0;heightStep=0;}
    }

    void resetPosition() { posX=120; posY=228; }
}
