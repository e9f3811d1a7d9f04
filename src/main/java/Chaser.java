class Chaser {                         // 追逐者 - 随机移动或锁定球员
    int posX, posY;
    int velX, velY;
    int prevX, prevY;                  // 上一帧位置 (用于穿过球门检测)

    final int maxX = 212;              // 右边界
    final int gateMaxY = 242;           // 球门内侧Y上限

    int frame;                          // 动画帧 (0-3)

    // 阶段变化
    final int phaseLimit = 2;           // < 2 时可穿过球门
    final int phaseTop = 6;
    int phase;                          // 当前阶段 (0-6)
    int phaseTimer;                     // 阶段计时器
    int phaseStep;                      // 阶段变化方向 (+1上升, -1下降)

    final int sizeCount = 4;
    final int minCoord = 28;

    int bounceCooldown;                 // 反弹冷却
    int moveTimer;                      // 移动减速计时器
    final int maxCount = 7;
    final int resetDelay = 3;
    final int noneIndex = -1;
    final int unitStep = 1;
    final int zeroIndex = 0;
    final int moveSteps = 8;
    final int stepCount = 10;
    final int lastPhase = 7;
    final int hitCooldown = 4;

    Player2 target;                   // 锁定目标
    Player2 lastTarget;               // 上一个锁定目标
    int releaseCooldown;               // 释放后重新锁定的冷却
    int grabCounter;                   // 释放后计数, 达到 6 时开始阶段变化
    final int maxAge = 5;
    final int minAge = 2;

    SoccerGame game;

    Chaser() { game = SoccerGame.instance; resetPosition(); }

    // ========== initSlot ==========
    int[] slotX=new int[8], slotY=new int[8];
    int[] slotDx=new int[8], slotDy=new int[8];

    void initSlot(Player2 p) {
        slotX[0]=p.posX; slotY[0]=p.posY;
        slotDx[0]=TabData.directionOffsets[p.direction*2]*10;
        slotDy[0]=TabData.directionOffsets[p.direction*2+1]*10;
    }
    void initAllSlots(Player2 p) {
        for(int i=0;i<8;i++){ slotX[i]=p.posX; slotY[i]=p.posY;
            slotDx[i]=TabData.directionOffsets[i*2]*10;
            slotDy[i]=TabData.directionOffsets[i*2+1]*10;
        }
    }

    // ========== updateSprites ==========
    void updateSprites() {
        int cnt = (game.pickupType == 6) ? 1 : 8;
        for (int i=0; i<cnt; i++) {
            slotX[i]+=slotDx[i]; slotY[i]+=slotDy[i];
            if (slotX[i]<28){slotX[i]=28;slotDx[i]=-slotDx[i];}
            else if(slotX[i]>212){slotX[i]=212;slotDx[i]=-slotDx[i];}
            if (slotY[i]<28){slotY[i]=28;slotDy[i]=-slotDy[i];}
            else if(slotY[i]>428){slotY[i]=428;slotDy[i]=-slotDy[i];}
            for (int p=0;p<5;p++){Player2 pl=game.players[game.pickupTeam][p];
                int dx=slotX[i]-pl.posX, dy=slotY[i]-pl.posY;
                if(dx*dx+dy*dy<=121)pl.rest();}
        }
    }

    // ========== tick ==========
    void tick() {
        prevX = posX; prevY = posY;

        if (game.pickupState == 2) {
            if (game.pickupType == 6 || game.pickupType == 7) {
                updateSprites(); }
        }

        frame++;
        if (frame >= sizeCount) frame = 0;
        if (bounceCooldown > 0) bounceCooldown--;

        updateGrab();
        updatePhase();
        if (releaseCooldown > 0) releaseCooldown--;

        if (target == null) findTarget();
        if (target != null) followTarget();
        else {
            prevX = posX; prevY = posY;
            move();
            if (bounceCooldown == 0) checkGate();
            bounceWalls();
        }
    }

    // ========== checkGate ==========
    void checkGate() {
        short[][] rect = TabData.regions[game.pitchIndex % TabData.regions.length];
        if (phase > 0) return;
        if (velX == 0 && velY == 0) return;

        for (int ri = 0; ri < rect.length; ri++) {
            short rx = rect[ri][0], ry = rect[ri][1];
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
        int dir = SoccerGame.directionOf(tx+12, ty+12, cx, cy);
        int newVx = velX, newVy = velY;
        switch (dir) {
            case 0: case 4:
                newVx = velX; newVy = -velY; break;
            case 1: case 5:
                newVx = velY; newVy = velX; break;
            case 2: case 6:
                newVx = -velX; newVy = velY; break;
            case 3: case 7:
                newVx = -velY; newVy = -velX; break;
        }
        velX = newVx; velY = newVy;
        posX = cx; posY = cy;
        if (velX<0) velX=-10; else if(velX>0) velX=10;
        if (velY<0) velY=-10; else if(velY>0) velY=10;
        bounceCooldown = hitCooldown;
    }

    // ========== respawn ==========
    void respawn() {
        SoundManager.instance.playEffect(SoundManager.instance.tackleSound);
        resetState();
        int st = GameUtils.randomInt(5) + 2;
        velX = TabData.directionOffsets[game.spinnerAngle*2] * st;
        velY = TabData.directionOffsets[game.spinnerAngle*2+1] * st;
        target = null; releaseCooldown = 0; moveTimer = moveSteps;
    }

    // ========== updateGrab ==========
    void updateGrab() {
        if (target != null) return;
        if (lastTarget == null) return;
        if (grabCounter == 0) return;
        if ((lastTarget.moveFlags & 0x80) == 0) { grabCounter = 0; return; }
        grabCounter++;
        if (grabCounter >= 6) startGrab();
    }

    // ========== move ==========
    void move() {
        if (moveTimer > 0) moveTimer--;
        if (moveTimer == 0) {
            moveTimer = moveSteps;
            if (velX > 0) velX--; else if(velX < 0) velX++;
            if (velY > 0) velY--; else if(velY < 0) velY++;
        }
        posX += velX; posY += velY;
    }

    // ========== bounceWalls ==========
    void bounceWalls() {
        if (SoccerGame.goalPause > 0) return;
        boolean bounced = false;
        if (posX < 28) {
            if (phase>=phaseLimit || posY<212 || posY>242) { posX=28; velX=-velX; bounced=true;}
            else posX=212;
        }
        if (posX > 212) {
            if (phase>=phaseLimit || posY<212 || posY>242) { posX=212; velX=-velX; bounced=true;}
            else posX=28;
        }
        if (posY < 28) {
            if (phase>=phaseLimit || posX<74 || posX>166) { posY=28; velY=-velY; bounced=true;}
            else { game.scoreGoal(0); return; }
        }
        if (posY > 428) {
            if (phase>=phaseLimit || posX<74 || posX>166) { posY=428; velY=-velY; bounced=true;}
            else { game.scoreGoal(1); return; }
        }
        if (bounced) SoundManager.instance.playEffect(SoundManager.instance.impactSound);
    }

    // ========== followTarget ==========
    void followTarget() {
        posX = target.posX; posY = target.posY;
    }

    // ========== findTarget ==========
    void findTarget() {
        for (int t=0;t<2;t++)
            for (int i=0;i<5;i++) {
                Player2 p = game.players[t][i];
                if (p.state==5 || p.distToBall>11) continue;
                if (p == lastTarget && releaseCooldown>0) continue;
                if (phase>0 && (p.state!=1||p.animStep<1||p.animStep>6)) continue;
                setTarget(p); return;
            }
    }

    // ========== setTarget ==========
    void setTarget(Player2 p) {
        if (game.pickupState==2 && game.pickupType==9 && game.pickupTeam!=p.team)
            { p.rest(); return; }
        grabCounter = 0;
        target = p; lastTarget = p;
        game.lastActionType[target.team] = game.fouls[target.team];
        target.thinkTimer = 0; resetState();
        game.spinAngles[target.team] = game.directionBucket(posX);
    }

    // ========== resetState ==========
    void resetState() {
        velX=0; velY=0; moveTimer=0; grabCounter=0;
        phase=0; phaseTimer=0; phaseStep=0;
    }

    // ========== startGrab ==========
    void startGrab() {
        phaseStep=1; phaseTimer=resetDelay; grabCounter=0;
    }

    // ========== release ==========
    void release() {
        int sp=stepCount;
        velX = TabData.directionOffsets[target.direction*2]*sp;
        velY = TabData.directionOffsets[target.direction*2+1]*sp;
        moveTimer = moveSteps;
        SoundManager.instance.playEffect(SoundManager.instance.throwSound);
        if (target == game.humanCaptain) {
            game.swapCooldown=zeroIndex; grabCounter=unitStep;
        } else { grabCounter=zeroIndex; }
        target = null;
        releaseCooldown=lastPhase;
    }

    // ========== updatePhase ==========
    void updatePhase() {
        if (phase==zeroIndex && phaseStep<0) return;
        if (phaseTimer>0){phaseTimer--;return;}
        phaseTimer=resetDelay; phase+=phaseStep;
        if (phaseStep>0){if(phase>=lastPhase){phase=6;phaseStep=-1;}}
        else if(phase<0){phase=zeroIndex;phaseStep=zeroIndex;}
    }

    // ========== resetPosition ==========
    void resetPosition() { posX=120; posY=228; }
}
