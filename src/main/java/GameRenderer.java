/*
 * Draws one frame of the match onto a MIDP Graphics from the shared SoccerGame state, which must
 * be assigned before paint because the constructor leaves it unset. paint draws the pitch, the
 * pickup, the spinner and the bungs through the device calls, then the players and ball, then the
 * overlays, the status bar and the pause box; each later draw covers the earlier ones.
 * updateCamera keeps cameraX and cameraY, and paint passes them to every device call.
 * loadGameImages and loadHudImages swap two image sets, dropping one set and calling System.gc
 * before loading the other.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameRenderer
{
	final int barHeight = 14;
	
	GameCanvas game;
	SoccerGame state;

	/**
	 * cameraX and cameraY are the pitch offsets passed to every device draw; centerX and centerY
	 * are half the screen size.
	 */
	int cameraX, cameraY, screenWidth, screenHeight, centerX, centerY;
	String message = "";
	
	Image bungImage, infobarImage, pickupsImage, hudImage, widgetsImage, ballImage, spinnerImage, cursorsImage, goalImage;
	/**
	 * frameTimes is a ring of the last 10 draw timings, and frameIndex is the next slot to
	 * overwrite.
	 */
	int frameTimes[] = new int[10], frameIndex = 0;
	final int barColors[] = {0x00ff00, 0xff0000};
	final int pauseBoxWidth = 60, pauseBoxHeight = 30;
	/**
	 * Font indices select both the image in fonts and its glyph width in charWidths; every glyph
	 * cell is charHeight (8) pixels tall.
	 */
	final int fontWhite = 0, fontGold = 1, fontSilver = 2;
	final int charWidths[] = {5, 5, 6}, charHeight = 8;
	Image fonts[] = new Image[3];

	/**
	 * Only the white font and the pickup icons load here; the remaining images come from
	 * loadGameImages or loadHudImages.
	 */
	GameRenderer(GameCanvas g)
	{
		this.game = g;
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		
		fonts[fontWhite] = GameUtils.loadImage("/microfont_white.png");
		pickupsImage = GameUtils.loadImage("/pickups.png");
	}
	
	/**
	 * The white font and pickupsImage stay loaded, so drawText with font 0, including '~' icons,
	 * still works afterwards.
	 */
	void unloadImages()
	{
		hudImage = null;
		widgetsImage = null;
		bungImage = null;
		infobarImage = null;
		ballImage = null;
		spinnerImage = null;
		cursorsImage = null;
		goalImage = null;
		
		fonts[fontGold] = null;
		fonts[fontSilver] = null;
		
		System.gc();
	}	
	
	/**
	 * The HUD images and menu portraits are released before loading, so the two sets are never
	 * held together. With the gold and silver fonts null, drawText with those fonts draws nothing.
	 */
	void loadGameImages()
	{
		hudImage = null;
		widgetsImage = null;
		
		fonts[fontGold] = null;
		fonts[fontSilver] = null;
		
		SpeedballMenu.portraits[0] = null;
		SpeedballMenu.portraits[1] = null;
		
		System.gc();
		
		bungImage = GameUtils.loadImage("/bung.png");
		infobarImage = GameUtils.loadImage("/infobar.png");
		ballImage = GameUtils.loadImage("/ball_12.png");
		spinnerImage = GameUtils.loadImage("/spinner.png");
		cursorsImage = GameUtils.loadImage("/cursors.png");
		goalImage = GameUtils.loadImage("/goal.png");
		
		System.gc();
	}

	/**
	 * The reverse swap leaves infobarImage null, so paint needs loadGameImages first, because
	 * drawStatusBar reads its width.
	 */
	void loadHudImages()
	{
		bungImage = null;
		infobarImage = null;
		ballImage = null;
		spinnerImage = null;
		cursorsImage = null;
		goalImage = null;
		
		System.gc();
		
		widgetsImage = GameUtils.loadImage("/widgets.png");
		fonts[fontGold] = GameUtils.loadImage("/microfont_gold.png");
		fonts[fontSilver] = GameUtils.loadImage("/microfont_silver.png");
		
		System.gc();
	}

	void paint(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		int start = GameUtils.currentTimeMillis();
		
		// DRAW EVERYTHING OUTSIDE OF THE HUD/MENUS
		game.device.drawPitch(g, cameraX, cameraY);
		
		if (state.pickupState == 1)
			game.device.drawPickup(g, cameraX, cameraY);
		
		if (state.spinnerState != 0)
			game.device.drawSpinner(g, cameraX, cameraY);
		
		game.device.drawBungs(g, cameraX, cameraY);
		
		// rolling average of the time spent on the draws above
		int timeTaken = GameUtils.currentTimeMillis() - start;
		frameTimes[frameIndex] = timeTaken;
		// The index wraps 9 -> 0, so the 11th timing overwrites the first.
		frameIndex = (frameIndex + 1) % frameTimes.length;
		int total = 0;
		for (int i = 0; i < frameTimes.length; ++i)
			total += frameTimes[i];
		int averageFrameTime = total / frameTimes.length;
		
		drawPlayerLayers(g);
		
		// The demo label wins over the goal marker when both apply.
		if (state.autoPlay == 1)
			drawDemoLabel(g);
		
		else if (state.celebrateTimer > 0)
			drawGoalMarker(g);
		
		if (state.pickupState == 2)
			drawPickupTimer(g);
		
		else if (state.pickupFlashTimer > 0)
			drawPickupName(g);
		
		drawStatusBar(g);
		
		// Helper draws leave the clip narrowed to a glyph or an icon, so it is reset before the
		// 1-pixel border.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.drawRect(0, 0, screenWidth-1, screenHeight-1);
		
		// Drawn last so the dimming covers the whole frame.
		if (game.menuOpen)
			drawPauseScreen(g);
	}

	/**
	 * The 9-pixel black strip at the bottom is cleared, then the left label is drawn at x=2 and
	 * the right label ends at screenWidth-2, both in the white font.
	 */
	void drawSoftKeys(Graphics g, String left, String right)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, GameCanvas.screenHeight - 9, GameCanvas.screenWidth, 9);
		
		int y = screenHeight - 9;
		drawText(g, left, 2, y, 0);
		drawTextRight(g, right, screenWidth - 2, y, 0);
	}

	/**
	 * On a 128x128 screen the box sits at (34,49), size 60x30. "PAUSED" is 35 pixels wide, and it
	 * is raised 4 pixels so its 8-pixel height centres vertically.
	 */
	void drawPauseScreen(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		fillTranslucentRect(g, 0, 0, screenWidth, screenHeight);
		
		if (state.autoPlay == 1)
			drawSoftKeys(g, " ", "QUIT");
		
		else
			drawSoftKeys(g, "Continue", "QUIT");
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		fillTranslucentRect(g, (screenWidth - pauseBoxWidth)/2, (screenHeight - pauseBoxHeight)/2, pauseBoxWidth, pauseBoxHeight);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x636184);
		g.drawRect((screenWidth - pauseBoxWidth)/2, (screenHeight - pauseBoxHeight)/2, pauseBoxWidth, pauseBoxHeight);
		
		drawTextCentered(g, "PAUSED", centerX, centerY - 4, 0);
	}

	void drawDemoLabel(Graphics g)
	{
		// Blinks: drawn when frameCount%6 is 0..3 and hidden on 4 and 5, so it shows 4 frames in
		// 6.
		if (game.frameCount % 6 > 3) return;
		
		drawTextCentered(g, "DEMO GAME", centerX, centerY - 4, 0);
	}

	void drawGoalMarker(Graphics g)
	{
		if (game.frameCount % 6 > 3) return;
		
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(goalImage, centerX, centerY - 7, Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawPickupTimer(Graphics g)
	{
		// Scales the timer to a single digit: pickupTimer 75 of pickupWaitLong 100 gives 750/100 =
		// 7. The cap keeps a full timer at 9 rather than 10.
		int remainingTime = (10 * state.pickupTimer) / state.pickupWaitLong;
		if (remainingTime > 9)
			remainingTime = 9;
		
		String text = state.pickupNames[state.pickupType] + ": " + remainingTime;
		
		int x = 2, y = 3;
		// 6 pixels per character plus 3; an 11-character text gives a 69-pixel backing strip from
		// y=2, 9 pixels tall.
		int width = (5+1) * text.length() + 3;
		g.setColor(0x000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		fillTranslucentRect(g, 0, y - 1, width, 9);
		drawText(g, text, 2, y, 0);
	}

	void drawPickupName(Graphics g)
	{
		String text = state.pickupNames[state.lastPickupType];
		
		int x = 2, y = 3;
		int width = (5+1) * text.length() + 3;
		g.setColor(0x000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		fillTranslucentRect(g, 0, y - 1, width, 9);
		drawText(g, text, x, y, 0);
	}

	/**
	 * The polygon is filled with ARGB 0x88000000, black at alpha 0x88. If an Exception is thrown,
	 * the same bounds are filled with opaque black instead.
	 */
	void fillTranslucentRect(Graphics g, int x, int y, int width, int height)
	{
		try{
			int xPoints[] = new int[4], yPoints[] = new int[4];
			xPoints[0] = x;
			yPoints[0] = y;
			xPoints[1] = x + width;
			yPoints[1] = y;
			xPoints[2] = x + width;
			yPoints[2] = y + height;
			xPoints[3] = x;
			yPoints[3] = y + height;
	
			DirectGraphics DG = DirectUtils.getDirectGraphics(g);
			
			DG.fillPolygon(xPoints, 0, yPoints, 0, 4, 0x88000000);
		}
		catch (Exception e)
		{
			g.setColor(0x000000);
			g.fillRect(x,y,width,height);
		}
	}

	void drawPlayerLayers(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		
		if (state.gameState == 1)
		{
			// A captain holding the ball blinks (hidden when frameCount%4 is 0); otherwise his
			// marker is drawn every frame. Markers and the ball appear only while gameState is 1.
			if (state.ball.holder != state.humanCaptain || game.frameCount % 4 > 0)
				game.device.drawMarker(g, state.humanCaptain);

			if (state.ball.holder != state.aiCaptain || game.frameCount % 4 > 0)
				game.device.drawMarker(g, state.aiCaptain);
		}

		if (state.ball.holder == null)
		{
			// Draw order decides overlap: a ball at height 0 goes under the players, and a raised
			// ball goes over them.
			if (state.ball.height == 0)
			{
				if (state.gameState == 1)
					game.device.drawBall(g, cameraX, cameraY);

				drawEntities(g);
			}
			else
			{
				drawEntities(g);

				if (state.gameState == 1)
					game.device.drawBall(g, cameraX, cameraY);
			}
		}
		else
		{
			// For holder directions 2, 3 and 4 the ball is drawn over the players; for any other
			// direction it is drawn beneath them.
			switch (state.ball.holder.direction)
			{
			case 2:
			case 3:
			case 4:
				drawEntities(g);

				if (state.gameState == 1)
					game.device.drawBall(g, cameraX, cameraY);

				break;
			default:
				if (state.gameState == 1)
					game.device.drawBall(g, cameraX, cameraY);

				drawEntities(g);

				break;
			}
		}
	}

	void drawEntities(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);

		// Assumes each team row has at least 5 players; players farther than activeRadius from the
		// camera are skipped.
		for (int team = 0; team < 2; ++team)
		{
			for (int i = 0; i < 5; ++i)
			{
				Player2 p = state.players[team][i];
				if (p.distFromCamera > state.activeRadius) continue;
				game.device.drawPlayer(g, p, cameraX, cameraY);
			}
		}
	}

	void updateCamera(int targetX, int targetY, boolean ignoreFilter)
	{
		// A screen 240 pixels or wider pins the camera so the content is centred: width 320 gives
		// -(160-120) = -40. The target equals the camera, so the easing below moves it by 0.
		if (SceneRenderer.screenWidth >= 240)
		{
			cameraX = targetX = -(SceneRenderer.screenWidth / 2 - 120);
		}
		else
		{
			// Narrower screens centre the target and clamp it to 0..rightGap.
			targetX -= SceneRenderer.halfWidth;
			if (targetX < 0)
			{
				targetX = 0;
			}
			if (targetX >= SceneRenderer.rightGap)
			{
				targetX = SceneRenderer.rightGap;
			}
		}
		// Same rule vertically, with 456 and 228 in place of 240 and 120.
		if (SceneRenderer.screenHeight >= 456)
		{
			cameraY = targetY = -(SceneRenderer.screenHeight / 2 - 228);
		}
		else
		{
			targetY -= SceneRenderer.halfHeight;
			if (targetY < 0)
			{
				targetY = 0;
			}
			if (targetY >= SceneRenderer.bottomGap)
			{
				targetY = SceneRenderer.bottomGap;
			}
		}
		if (ignoreFilter)
		{
			cameraX = targetX;
			cameraY = targetY;
			return;
		}
		// Eases toward the target: a delta of 37 steps 9, and -37 steps -9, because the division
		// truncates toward zero. A delta under 4 steps by 1, so the camera lands exactly on the
		// target.
		int deltaX = targetX - cameraX;
		int deltaY = targetY - cameraY;
		int divisor = 4;
		int fixDeltaX = deltaX;
		int fixDeltaY = deltaY;
		if (fixDeltaX < 0)
			fixDeltaX = -fixDeltaX;
		if (fixDeltaY < 0)
			fixDeltaY = -fixDeltaY;
		// move a quarter of the distance, at least one pixel
		int stepX;
		if (fixDeltaX < divisor)
			stepX = (deltaX > 0) ? 1 : ((deltaX < 0) ? -1 : 0);
		else
			stepX = deltaX / divisor;
		int stepY;
		if (fixDeltaY < divisor)
			stepY = (deltaY > 0) ? 1 : ((deltaY < 0) ? -1 : 0);
		else
			stepY = deltaY / divisor;
		cameraX += stepX;
		cameraY += stepY;
	}

	/**
	 * infobarImage holds 7-pixel digit cells at digit*7, the colon at 70, and a 37-pixel gauge
	 * frame at its right edge.
	 */
	void drawStatusBar(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, GameCanvas.screenHeight - 9, GameCanvas.screenWidth, 9);
		
		// DRAW THE FIRST DIGIT OF THE HOME SCORE
		int score = state.scores[0];
		int digit;
		// The home score is left-aligned: 23 draws '2' at x=1 and '3' at x=8.
		if (score < 10)
			digit = score;
		else
			digit = score/10;
		
		int srcX = digit * 7;
		int dstX = 1;
		int dstY = GameCanvas.screenHeight - (7+1);
		GameUtils.drawImageRegion(g, infobarImage, dstX, dstY, srcX, 0, 7, 7);
		if (score >= 10)
		{
			// DRAW THE UNITS DIGIT OF THE HOME SCORE
			dstX += 6+1;
			digit = score % 10;
			srcX = digit * 7;
			GameUtils.drawImageRegion(g, infobarImage, dstX, dstY, srcX, 0, 7, 7);
		}
		
		// DRAW THE UNITS DIGIT OF THE AWAY SCORE
		score = state.scores[1];
		// The away score is right-aligned: its units digit goes at screenWidth-7 and its tens
		// digit 7 pixels to the left.
		if (score < 10)
			digit = score;
		else
			digit = score%10;
		srcX = digit * 7;
		dstX = GameCanvas.screenWidth - 7;
		GameUtils.drawImageRegion(g, infobarImage, dstX, dstY, srcX, 0, 7, 7);
		if (score >= 10)
		{
			//DRAW THE TENS DIGIT OF THE AWAY SCORE
			dstX -= 6+1;
			digit = score/10;
			srcX = digit * 7;
			GameUtils.drawImageRegion(g, infobarImage, dstX, dstY, srcX, 0, 7, 7);
		}
		
		//DRAW THE CLOCK MINUTES
		int time = (state.matchTimer/13);
		int minutes = (time/60);
		srcX = minutes*7;
		dstX = (GameCanvas.screenWidth/2 - 14);
		GameUtils.drawImageRegion(g, infobarImage, dstX, dstY, srcX, 0, 7, 7);
		
		//DRAW THE CLOCK COLON
		srcX = 70;
		dstX += 7;
		GameUtils.drawImageRegion(g, infobarImage, dstX, dstY, srcX, 0, 7, 7);
		
		//DRAW CLOCK SECONDS TENS DIGIT
		int seconds = (time%60);
		digit = seconds/10;
		srcX = digit*7;
		dstX += 7;
		GameUtils.drawImageRegion(g, infobarImage, dstX, dstY, srcX, 0, 7, 7);
		
		//DRAW CLOCK SECONDS UNITS DIGIT
		digit = seconds%10;
		srcX = digit*7;
		dstX += 7;
		GameUtils.drawImageRegion(g, infobarImage, dstX, dstY, srcX, 0, 7, 7);
		
		// DRAW THE HOME PLAYER AGGREGATE ENERGY BAR
		int barWidth = 37;
		int barSrcX = infobarImage.getWidth() - barWidth;
		// Centres each gauge in its half beside the clock: width 128 gives x=10 for home and x=81
		// for away. The fill line sits 3 pixels inside, up to 31 pixels long.
		dstX = (GameCanvas.screenWidth/2 - 7*3)/2 + 7 - barWidth/2;
		dstY = GameCanvas.screenHeight - (7+1);
		GameUtils.drawImageRegion(g, infobarImage, dstX, dstY, barSrcX, 0, barWidth, 7);
		
		int color = barColors[0];
		g.setColor(color);
		g.fillRect(dstX + 3, dstY + 3, getBarWidth(0, barWidth-6), 1);
		
		dstX = (GameCanvas.screenWidth/2 - 7*3)/2 + 2*7 + GameCanvas.screenWidth/2 - barWidth/2;
		dstY = GameCanvas.screenHeight - (7+1);
		GameUtils.drawImageRegion(g, infobarImage, dstX, dstY, barSrcX, 0, barWidth, 7);
		int awayColor = barColors[1];
		color = awayColor;
		g.setColor(color);
		g.fillRect(dstX + 3, dstY + 3, getBarWidth(1, barWidth-6), 1);
	}
	
	/**
	 * Total energy over the five players' maximum (five times teamStats[team][0]). A sum of 300 of
	 * 500 on a 31-pixel gauge gives 9300/500 = 18. The multiply comes before the divide to keep
	 * precision, and teamStats[team][0] must be non-zero because the sum is the divisor.
	 */
	int getBarWidth(int team, int gaugeWidth)
	{
		int energy = 0, maxEnergy = 0;
		for (int i = 0; i < 5; ++i)
		{
			energy += state.players[team][i].energy;
			maxEnergy += state.teamStats[team][0];
		}
		return (energy * gaugeWidth) / maxEnergy;
	}

	/**
	 * Each glyph is shown by clipping to its cell and shifting the font strip left by index*width.
	 * Letters of either case map to 0..25, digits to 26..35, punctuation to 36..42 and further
	 * characters to 43..53. The pen then advances width+1. If the font image isn't loaded, nothing
	 * is drawn.
	 */
	void drawText(Graphics g, String text, int x, int y, int font)
	{
		Image image = fonts[font];
		if (image == null) return;
		int width = charWidths[font];
		int height = charHeight;
		for (int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);
			int index;
			if (c >= 'A' && c <= 'Z')
				index = c - 'A';
			else if (c >= 'a' && c <= 'z')
				index = c - 'a';
			else if (c >= '0' && c <= '9')
				index = 26 + (c - '0');
			else if (c == '.')
				index = 36;
			else if (c == ',')
				index = 37;
			else if (c == '!')
				index = 38;
			else if (c == '?')
				index = 39;
			else if (c == '*')
				index = 40;
			else if (c == '-')
				index = 41;
			else if (c == ':')
				index = 42;
			
			else if (c == '\ufffd' || c == '\ufffd')
				index = 43;
			else if (c == '\ufffd' || c == '\ufffd')
				index = 44;
			else if (c == '\ufffd' || c == '\ufffd')
				index = 45;
			else if (c == '\ufffd' || c == '\ufffd')
				index = 46;
			else if (c == '\ufffd' || c == '\ufffd')
				index = 47;
			else if (c == '\ufffd')
				index = 48;
			else if (c == '\ufffd' || c == '\ufffd')
				index = 49;
			else if (c == '\ufffd' || c == '\ufffd')
				index = 50;
			else if (c == '\ufffd' || c == '\ufffd')
				index = 51;
			else if (c == '\ufffd' || c == '\ufffd')
				index = 52;
			else if (c == '\ufffd' || c == '\ufffd')
				index = 53;
			
			else if (c == '~')
			{
				// draw the pickup icon chosen by the next character
				c = text.charAt(++i);
				// The character after '~' selects a 12-pixel icon from pickupsImage ('A' is the
				// first), so '~' must not end the string. The icon is raised one pixel and the pen
				// advances 13+width.
				int count = c - 'A';
				
				y--;
				
				int srcSpacing = 12;
				int dstSpacing = 12+1;
				
				g.setClip(x, y, srcSpacing, srcSpacing);
				g.drawImage(pickupsImage, x - count*srcSpacing, y, 0);
				x += dstSpacing + width;
				y++;
				continue;
			}
			else if (c == '_')
			{
				// wide space
				x += width + 3;
				continue;
			}
			else
			{
				// no glyph: leave a blank
				x += width + 1;
				continue;
			}
			
			// The clip stays narrowed after return, which is why callers reset it before drawing
			// more.
			g.setClip(x, y, width, height);
			g.drawImage(image, x - index*width, y, 0);
			x += width + 1;
		}
	}

	/**
	 * Width is n glyphs plus n-1 gaps: "DEMO GAME" in font 0 gives 45+8 = 53, so drawing starts 26
	 * pixels left of x. The extra width of '~' and '_' is not counted.
	 */
	int drawTextCentered(Graphics g, String text, int x, int y, int font)
	{
		int totalWidth = charWidths[font];
		int length = text.length();
		totalWidth = length*totalWidth + (length-1);
		drawText(g, text, x - totalWidth/2, y, font);
		return totalWidth;
	}

	/**
	 * Uses the same width rule, so the last glyph's right edge lands at right.
	 */
	int drawTextRight(Graphics g, String text, int right, int y, int font)
	{
		int totalWidth = charWidths[font];
		int length = text.length();
		totalWidth = length*totalWidth + (length-1);
		drawText(g, text, right - totalWidth, y, font);
		return totalWidth;
	}
}
