/*
 * Draws a scrolling pitch from a fixed grid of tile indices, along with player sprites and team
 * cursors, using the drawing helpers it inherits. The constructor loads a tile sheet and two team
 * sprite images. Both team images come from one pixel buffer, whose leading header bytes are
 * replaced per team before each image is decoded. drawPitch turns the camera position into a
 * clamped range of visible grid cells and draws each cell through a clip. drawPlayer and
 * drawMarker each place one sprite frame per call, relative to the camera.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PitchRenderer extends SceneRenderer {	
	/**
	 * Each row here is a pitch row and each column a pitch column. A value picks a cell on the
	 * tile sheet: index % 5 gives the sheet column and index / 5 gives the sheet row.
	 */
	public static final int tileMap[][] = {			
	{0, 1,  2,  3, 4 },
	{5, 20, 22, 20, 14},
	{5, 20, 22, 20, 14},
	{5, 20, 22, 20, 14},
	{7, 24, 18, 23, 16},
	{8, 25, 19, 26, 17},
	{6, 20, 22, 20, 15},
	{6, 20, 22, 20, 15},
	{21, 20, 22, 20, 15},
	{9, 10, 11, 12, 13}		
	};

	int tileCols = 5;	
	int tileRows = 9;
	Image tileSheet;
	Image[] playerImages; // 24 x 24
	PitchRenderer() {
        // Brings tileRows to 10, the row count of tileMap, so the clamp in drawPitch lets the last
        // row be drawn.
        tileRows += 1;
		GameUtils.logInfo("Pitch Max: " + tileCols + ":" + tileRows);
		loadImages();
	}
	void loadImages() {
		playerImages = new Image[2];
		byte [] headerData = loadFileAsArray("player_green_header.dat", 0);
		// Reserves headerData.length bytes in front of the pixel data, so the header can be copied
		// into that gap.
		byte []pData = loadFileAsArray("player24image.dat", headerData.length);
		copyBytes(headerData, pData, 0, headerData.length);		
		GameUtils.logInfo("Creating Green player1");
		try {
			playerImages[0] = Image.createImage(pData, 0, pData.length);
			GameUtils.logInfo("Created Green player1");
		}
		catch (Exception e) {
			GameUtils.logInfo("Could not create GREEN image1.");
		}
		// The red header is written over the same leading bytes. The green image was already
		// decoded from the buffer, so only the red image picks up the new header.
		headerData = loadFileAsArray("player_red_header.dat", 0);		
		copyBytes(headerData, pData, 0, headerData.length);		
		GameUtils.logInfo("Creating red player1");
		try {
			playerImages[1] = Image.createImage(pData, 0, pData.length);
			GameUtils.logInfo("Created RED player1");
		}
		catch (Exception e) {
			GameUtils.logInfo("Could not create RED image1.");
		}
		tileSheet = GameUtils.loadImage("/pitch_tiles_24_big_scott2.png");		
	}

	int drawPitch(Graphics gc, int camX, int camY) {
		int i = 0;
		int j = 0;
		int tilesDrawn = 0;
		int tileSize = 48;
		int mCols[][] = tileMap;
		// Example: camX 30 on a 240-wide screen gives startX 0 and endX 270. Since 270 is not a
		// multiple of 48, endX becomes 270 / 48 + 1 = 6, which is then clamped to 5.
		int startX = camX / tileSize;
		int startY = camY / tileSize;
		int endX = camX + SceneRenderer.screenWidth;
		int endY = camY + SceneRenderer.screenHeight;
		if (endX % tileSize != 0) endX = endX / tileSize + 1;
		else											endX /= tileSize;
		if (endY % tileSize != 0) endY = endY / tileSize + 1;
		else											endY /= tileSize;
		if (startX < 0) startX = 0;
		if (startY < 0) startY = 0;		
		if (endX > tileCols) endX = tileCols;
		if (endY > tileRows) endY = tileRows;

		Image tileset = tileSheet;
		gc.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		gc.setColor(255, 255, 255);
		try {
		for (i = startY; i < endY; i++) {
		for (j = startX; j < endX; j++) {

			int drawX = j * tileSize - camX;
			int drawY = i * tileSize - camY;

			// The tile sheet has 5 tiles per row.
			int imgX = (mCols[i][j] % 5) * tileSize;
			int imgY = (mCols[i][j] / 5) * tileSize;
			int imgWidth = tileSize;
			int imgHeight = tileSize;
			// A cell that sits partly left of the screen is trimmed. With drawX -30 the width
			// drops to 18, the source moves 30 pixels right and drawing starts at 0.
			if (drawX < 0) {
				imgWidth += drawX;
				imgX -= drawX;
				drawX = 0;
			}
			if (drawY < 0) {
				imgHeight += drawY;
				imgY -= drawY;
				drawY = 0;
			}
			gc.setClip(drawX, drawY, imgWidth, imgHeight);
			if (tileset != null) {
				// The whole sheet is drawn offset so the chosen cell lands at drawX, drawY. The
				// clip set just above hides everything else.
				gc.drawImage(tileset, drawX - imgX, drawY - imgY, 0);				
			}
			tilesDrawn++;
		}
		}
		}
		catch (Exception e) {
			GameUtils.logInfo("Exception: " + e);
			GameUtils.logInfo("Pos: " + i + ":" + j);
			GameUtils.logInfo("Max: " + tileCols +":" + tileRows);
		}
		return tilesDrawn;
	}

	void drawPlayer(Graphics gc, Player2 att, int camX, int camY) {
		// Frames sit ten per row on the 24-pixel player sheet. Frame 23 gives column 3 and row 2,
		// so the source is 72, 48.
		int base = att.animFrame;
		int drawX = att.posX - camX;
		int drawY = att.posY - camY;
		// Shifts by half a frame so that posX, posY is the centre of the sprite.
		drawX += -12;
		drawY += -12;
    
		int tcol = base % 10;
		int green = base / 10;
		int imgX = tcol * 24;
		int imgY = green * 24;
		int imgW = 24;
		int imgH = 24;
		gc.setClip(drawX, drawY, imgW, imgH);
		if (playerImages[att.team] != null) {
			gc.drawImage(playerImages[att.team], drawX - imgX, drawY - imgY, 0);
		}
	}

	void drawMarker(Graphics gc, Player2 att) {
		// A team 1 player holding the ball gives cursor 3, so the source x is 3 times the cursor
		// height.
		int cursorsOfs = att.team * 2;
		if (att == actor.ball.holder) {
			cursorsOfs++;
		}
		// Two cursors per team; the second one marks the player holding the ball.
		int size = resources.cursorsImage.getHeight();
		int cx = cursorsOfs * size;
		int cy = 0;
		int drawX = att.posX - size / 2;
		int drawY = att.posY - size / 2;
		drawX -= resources.cameraX;
		drawY -= resources.cameraY;
		GameUtils.drawImageRegion(gc, resources.cursorsImage, drawX, drawY, cx, cy, size, size);			

	}
}
