/*
 * Base renderer for the match scene. It keeps screen metrics in static fields, holds the current
 * canvas, HUD resources and game object, and draws the ball, bungs, spinner and pickup from sprite
 * strips. Its pitch, player and marker hooks are empty here, for a subclass to override. It also
 * reads size-prefixed resource files into byte arrays that can keep free room in front of the
 * data, and copies byte ranges between arrays. The constructor reads GameCanvas.activeCanvas and
 * GameCanvas.hud, so both must be set before any renderer is built, and it stores the newest
 * renderer in instance.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SceneRenderer {
	static int screenWidth;
	static int screenHeight;
	static int halfWidth ;
	static int halfHeight;
	static int rightGap;
	static int bottomGap;
	static SceneRenderer instance;
	GameCanvas game;
	GameRenderer resources;
	SoccerGame actor;
	final int stateIdle = 0;
	final int stateActive = 1;
	final int stateDone = 2;
	final int tileSize = 18;
	final int halfTile = tileSize / 2;
	final int margin = 8;

	SceneRenderer() {
		game = GameCanvas.activeCanvas;
		resources = GameCanvas.hud;
		screenWidth = game.screenWidth;
		screenHeight = game.screenHeight;
		halfWidth = game.screenWidth / 2;
		halfHeight = game.screenHeight / 2;
		rightGap = 240 - screenWidth;
		bottomGap = 456 - screenHeight + 9;
		instance = this;
	}

	int drawPitch(Graphics gc, int camX, int camY) {
		return 0;
	}

	void drawPlayer(Graphics gc, Player2 player, int camX, int camY) {
	}

    /** Returns a value between 0 and 255 */
    public static int toUnsigned(byte b) {
		// The mask drops sign extension, so byte -128 becomes 128.
		return b & 0xff;
    }

    int readInt(byte[]buffer, int pos) {
	int result = 0;	

    // Reads big-endian: bytes 0, 0, 1, 44 give 300. Each byte passes through toUnsigned so that a
    // negative byte cannot set the upper bits of the sum.
    result += toUnsigned(buffer[pos++]) << 24;
    result += toUnsigned(buffer[pos++]) << 16;
    result += toUnsigned(buffer[pos++]) << 8;
    result += toUnsigned(buffer[pos++]);
	return result;
    }
    /** File structure:
     * Bytes 0-3 contain the size of the data (big-endian).
     * Bytes 4+ contain the real data.
     * The returned array keeps extraBufferSize free bytes in front of the data.
     */
  byte[] loadFileAsArray(String fileName, int extraBufferSize) {
	  InputStream is = null;
      byte []outArr = null;
	  try {
		  is = this.getClass().getResourceAsStream(fileName);
		  int dataSize = 4;
		  byte []sizeBuffer = new byte[dataSize];
		  if (is.read(sizeBuffer, 0, dataSize) < dataSize) {
			  GameUtils.logInfo(fileName + ": COULD NOT LOAD SIZE DATA FROM FILE.");
			  return null;
		  }
		  dataSize = readInt(sizeBuffer, 0);
		  // The data goes after extraBufferSize leading bytes, which the caller fills in
		  // afterwards.
		  outArr = new byte[dataSize + extraBufferSize];
		  int result = 0;
		  int count;
		  // read may return fewer bytes than asked. The loop therefore keeps reading at the next
		  // free offset until dataSize bytes arrive or the stream ends.
		  while (result < dataSize && (count = is.read(outArr, extraBufferSize + result, dataSize - result)) > 0) {
			  result += count;
		  }

		  if (result < dataSize) {
			  GameUtils.logInfo("ERROR - only read " + result + " bytes out of: " + dataSize);
			  return null;
		  }
	  }
	  catch (Exception x) {
		  GameUtils.logInfo("LoadFileAsArray: " + fileName + " ERROR (possibly the file doesn't exist)");
		  return null;
	  }
	  finally {
		  try {
			  // This runs on every path, including the early null returns, so the stream is closed
			  // however loading ends.
			  if (is != null) is.close();
		  } catch (Exception x) {
		  }
	  }
	  return outArr;
  }

	/** Copies the bytes at positions destPos .. destPos + copyLength - 1 of srcArr
			into the same positions of destArr.
		*/
	void copyBytes(byte [] srcArr, byte [] destArr, int destPos, int copyLength) {
		// Only the destination is checked. For example, destArr.length 100, destPos 90 and
		// copyLength 20 log an error and copy nothing.
		if (destArr.length - destPos < copyLength) {
			GameUtils.logInfo("Copybytes: Cannot write " + copyLength + " into destination length: " + destArr.length + " offset: " + destPos);
			return;
		}
		for (int i = destPos; i < destPos + copyLength; i++) destArr[i] = srcArr[i];
	}

	void drawBall(Graphics gc, int camX, int camY) {
		// Draw ball.
		Chaser mBall = game.game.ball;
		int frame;
		// Pickup state 2 with type 9 forces frame 28. Otherwise each height level spans four
		// frames, so height 1 with frame 2 gives frame 6 and source x 108.
		if (actor.pickupState == 2 && actor.pickupType == 9) {
			frame = 28;
		}
		else {
			frame = mBall.height * 4 + mBall.frame;
		}
		int imgX = frame * tileSize;
		int imgY = 0;
		int imgWidth = tileSize;
		int imgHeight = tileSize;
		int ballDrawX = mBall.posX - margin;
		int ballDrawY = mBall.posY - margin;
		if (mBall.holder != null) {
			Player2 att = mBall.holder;
			// ballOffsets holds an x, y pair for each holder animation frame, so the ball follows
			// the carrier's pose.
			int ofsX = TabData.ballOffsets[att.animFrame * 2];
			int ofsY = TabData.ballOffsets[att.animFrame * 2 + 1];
			ballDrawX += ofsX;
			ballDrawY += ofsY;
		}
		// Clip the ball to the visible rows.
		if (ballDrawY < 17) {
			imgY += 17 - ballDrawY;
			imgHeight -= 17 - ballDrawY;
			ballDrawY += 17 - ballDrawY;
		}
		// At the bottom, ballDrawY 430 reaches 448, which is 9 past 439, so the height drops to 9.
		if (ballDrawY + tileSize > 439) {
			imgHeight -= (ballDrawY + tileSize) - 439;
		}
		
		GameUtils.drawImageRegion(gc, resources.ballImage, ballDrawX - camX, ballDrawY - camY, imgX, imgY, imgWidth, imgHeight);				
	if (actor.pickupState != 2) {
		return;
		}
		// Extra ball sprites for pickup types 6 and 7.
		int xy;
		int xySet;
		// Type 6 draws one extra sprite and type 7 draws eight, each placed from the ball's discX
		// and discY entries.
		if (actor.pickupType == 6) {
			xySet = 1;
		}
		else if (actor.pickupType == 7) {
			xySet = 8;
		}
		else {
			return;
		}
		Image ballImg = resources.ballImage;
		// frame now holds a pixel offset rather than a frame number: 28 * 18 = 504, the source x
		// of frame 28.
		frame = 28 * tileSize;
		imgX = 0;
		imgY = 0;
		imgWidth = tileSize;
		imgHeight = tileSize;
		for (xy = 0; xy < xySet; xy++) {
			ballDrawX = mBall.discX[xy];			
			ballDrawY = mBall.discY[xy];
			GameUtils.drawImageRegion(gc, ballImg, ballDrawX - camX - margin, ballDrawY - camY - margin, frame, imgY, imgWidth, imgHeight);
		}
	}
	void drawBungs(Graphics gc, int camX, int camY) {
		if (resources.bungImage == null) {
			return;
		}
		// The modulo wraps pitchIndex onto the available position sets.
		short[][] effects = TabData.bungPositions[ game.game.pitchIndex % TabData.bungPositions.length];
		// Earlier draws leave a small clip on gc, so it is widened to the whole screen before the
		// bungs are drawn.
		gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    for (int i = 0; i < effects.length; i++) {
		int x = effects[i][0] - camX;
      	int y = effects[i][1] - camY;
      	gc.drawImage(resources.bungImage, x, y, Graphics.TOP | Graphics.LEFT);
	}
	}
	/** Draws the spinner icon; outside state 2 only a centred band of it is shown. */
	void drawSpinner(Graphics gc, int cameraX, int cameraY) {
		int cx = 108;
		int cy = 216;
		int imgX = actor.spinnerAngle * 24;		
		int drawX = cx - cameraX;
		int drawY = cy - cameraY;
		int dh;
    	if (actor.spinnerState == 2) {
			GameUtils.drawImageRegion(gc, resources.spinnerImage, drawX, drawY, imgX, 0, 24, 24);
			return;
		}
				// In other states only a middle band is drawn. A spinnerTimer of 2 gives dh 6,
				// halved to 3, so rows 3 to 20 show. In state 3, dh becomes 18, halved to 9,
				// leaving 6 rows.
				dh = 24 * actor.spinnerTimer / 8;
				if (actor.spinnerState == 3) {
					dh = 24 - dh;
				}
				dh /= 2;
				GameUtils.drawImageRegion(gc, resources.spinnerImage, drawX, drawY + dh, imgX, dh, 24, 24 - (dh * 2));
	}

/** Draws the pickup icon; for types other than 0 also an animated timer bar. */
void drawPickup(Graphics gc, int cameraX, int cameraY) {
		int pickupsFrame = 12;
		int drawX;
		int spawnTime = game.frameCount % 10;
		int imgX;
        int drawY = actor.pickupY - cameraY;
        drawX = actor.pickupX - cameraX;
        if (actor.pickupType == 0) {
			// Type 0 cycles through four 12-pixel frames with the frame counter. Other types use
			// the fixed frame type + 3, so type 1 reads from x 48.
			imgX = pickupsFrame * (game.frameCount % 4);
			GameUtils.drawImageRegion(gc, resources.pickupsImage, drawX, drawY, imgX, 0, pickupsFrame, pickupsFrame);
        }
        else {
			imgX = pickupsFrame * (actor.pickupType + 3);
			GameUtils.drawImageRegion(gc, resources.pickupsImage, drawX, drawY, imgX, 0, pickupsFrame, pickupsFrame);
			drawY++;
	    // Draw the timer bar.
			int maxBarHeight = 22;
			int offsetX = drawX;
			int offsetY = drawY;
	    	int phase = spawnTime;			
			// phase rises from 0 to 5 and falls back over ten frames. At phase 5, barWidth is 6,
			// so the black bars drawn from both edges of the 12-pixel icon meet.
			if (phase > 5) phase = 10 - phase; 
			int barWidth = 6 * phase / 5;
			gc.setColor(0);
			gc.fillRect(drawX, drawY, barWidth, maxBarHeight);
			drawX += 12;
			gc.fillRect(drawX - barWidth, drawY, barWidth, maxBarHeight);
			// The 3-pixel stripe sits at the inner edge of the left bar in the first half of the
			// cycle, and at the inner edge of the right bar in the second half.
			if (spawnTime < 5) {
				offsetX += barWidth;
			}
			else {
				offsetX += 12 - barWidth;
			}
			// The stripe brightens with phase, from 120, 120, 141 at phase 0 to 210, 210, 252 at
			// phase 5.
			gc.setColor(120 + 90 * phase / 5, 120 + 90 * phase / 5, 141 + 111 * phase / 5);
			gc.fillRect(offsetX, offsetY, 3, maxBarHeight);
        }
}

void drawMarker(Graphics gc, Player2 att) { }
}
