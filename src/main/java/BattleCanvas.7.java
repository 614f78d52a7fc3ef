import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen battle canvas for a two-sided tactical battle: formation select, battle field with
 * minimap, status, unit info and stratagem menus, all drawn from the state held in game.
 */
public final class BattleCanvas extends GameCanvas implements
		CommandListener {
	public boolean isActive = false;
	private byte phase;
	private Image[] images;
	private Image cursorImage;
	private Image titleImage;
	private Image backgroundImage;
	private Image bgImage;
	private BattleThread game;
	private int screenWidth;
	private int screenHeight;
	private byte menuIndex;
	private boolean confirming;
	private byte hintIndex;
	private String message;
	private boolean closeRequested;
	private boolean cursorVisible;
	private byte attackIndex;
	private byte[] digits;
	private byte cameraX2;
	private byte cameraY;
	private boolean attackMode;
	private boolean battleFlag;
	private boolean busy3;
	boolean cancelled;
	private boolean flashing;
	private byte fieldTick;
	private byte frameDelay;
	private boolean alarmed;
	private byte cursorPos;
	private boolean menuFlag;
	private boolean selectFlag;
	private String statusText;
	public byte mode;
	private short attackerDamage;
	private short bonusB;
	public short attackerIndex2;
	public short armyLevel;
	public boolean finished2;
	private boolean active;
	public byte speed;
	private short arrowFromX;
	private short arrowFromY;
	private short arrowToX;
	private short arrowToY;
	public byte subMode;
	private byte animFrame;
	private int originX;
	private int cursorRow;
	public boolean arrowShown;
	public boolean enabled;
	public boolean active2;
	private byte arrowDir;
	private byte bossPhase;
	private String battleText;
	private byte attackType;
	public boolean busy5;
	public boolean exitRequested;
	private String dateText;
	byte count;
	boolean armed;
	boolean hasShop;
	boolean flagS;
	boolean busy6;

	private void drawFormationSelect(Graphics graphics) {
		if (backgroundImage == null) {
			backgroundImage = loadLibImage(302);
		}
		if (titleImage == null) {
			titleImage = loadLibImage(90);
		}
		if (bgImage == null) {
			bgImage = loadLibImage(49);
		}
		graphics.drawImage(backgroundImage, 0, 0, 20);
		if (cursorImage == null) {
			cursorImage = loadLibImage(109);
		}
		graphics.drawImage(titleImage, screenWidth >> 1, 85, 0x11);
		graphics.drawImage(bgImage, screenWidth >> 1, 105, 0x11);
		drawCenteredText(graphics, GameText.choiceLabels[0][1]);
		graphics.drawRegion(cursorImage, 0, 0, 6, 8, 7,
				50 + animFrame * 43, 218, 0);
		graphics.drawImage(images[5], 35, 103, 0x14);
		graphics.drawImage(images[6], 147, 103, 0x14);
		graphics.setColor(16777215);
		graphics.drawString(game.aiMessages2[attackerIndex2], 115, 107, 17);
		graphics.drawString(game.aiMessages2[armyLevel], 128, 157, 17);
		graphics.setColor(0);
		for (int i = 0; i < 4; ++i) {
			graphics.drawString(String.valueOf(game.bonusTable2[0][i]), 50,
					20 + i * 18, 0);
			graphics.drawString(String.valueOf(game.atkTable[0][i]), 85,
					20 + i * 18, 0);
			graphics.drawString(String.valueOf(game.bonusTable2[1][i]),
					130, 20 + i * 18, 0);
			graphics.drawString(String.valueOf(game.atkTable[1][i]), 165,
					20 + i * 18, 0);
		}
		if (hasShop) {
			if (armed) {
				graphics.setColor(0);
			} else {
				graphics.setColor(16711680);
			}
			graphics.drawString("手动操控", 95, 240, 0);
			if (armed) {
				graphics.setColor(16711680);
			} else {
				graphics.setColor(0);
			}
			graphics.drawString("模拟战斗", 95, 260, 0);
		}
		graphics.setColor(0);
		String title = "阵型选择";
		BattleCanvas self = this;
		message = title;
		drawStatusLine(graphics);
	}

	private void drawBattleField(Graphics graphics) {
		Graphics gfx = graphics;
		BattleCanvas self = this;
		// Background is a 4x5 grid of 64-pixel tiles; bossPhase picks the 64-pixel-wide column of
		// images[0], so bossPhase 2 reads source x 128.
		for (byte row = 0; row < 5; row++) {
			for (byte col = 0; col < 4; col++) {
				gfx.drawRegion(self.images[0], self.bossPhase << 6, 0, 64, 64, 0,
						col << 6, row << 6, 0);
			}
		}
		if (self.active) {
			// Rows y 16 and y 144 are the border strips above and below the 7-row overlay, which
			// starts at y 32 (32 + 6*16 = 128, ending at 144).
			for (byte row = 0; row < 15; row++) {
				gfx.drawRegion(self.images[8], 0, 0, 16, 16, 0,
						row << 4, 16, 20);
				gfx.drawRegion(self.images[8], 0, 0, 16, 16, 0,
						row << 4, 144, 20);
			}
			for (byte tileX = 0; tileX < 15; tileX++) {
				for (byte tileY = 0; tileY < 7; tileY++) {
					byte kind;
					// the masked tile bits pick the frame of the overlay sprite
					byte code = kind = (byte) (self.game.board[tileY][tileX
							+ self.speed] & 0x32);
					int frameIndex = 0;
					switch (code) {
					case 0:
						frameIndex = -1;
						break;

					case 2:
						frameIndex = 1;
						break;

					case 16:
						frameIndex = 2;
						break;

					case 32:
						frameIndex = 0;
						break;
					default:
						break;
					}
					int frameCopy = frameIndex;
					if (frameIndex >= 0) {
						gfx.drawRegion(self.images[8], frameCopy << 4, 0,
								16, 16, 0, tileX << 4,
								(tileY << 4) + 32, 20);
					}
				}
			}
		}
		graphics.drawRegion(images[1], 0, 0, 240, 92, 0,
				screenWidth >> 1, screenHeight, 33);
		graphics.setColor(16275794);
		// The high nibble of each code indexes stratagemGlyphs, so both codes must stay below 16
		// times the table length.
		int leftGlyph = game.actionCode >> 4;
		int rightGlyph = game.pendingMove >> 4;
		graphics.drawString(GameText.stratagemGlyphs[leftGlyph],
				53, screenHeight, 36);
		graphics.drawString(GameText.stratagemGlyphs[rightGlyph],
				screenWidth - 53, screenHeight, 40);
		graphics.drawImage(images[5], 0, 230, 20);
		graphics.drawImage(images[6], screenWidth, 230, 24);
		graphics.setColor(16777215);
		graphics.drawString(game.aiMessages2[attackerIndex2], 24,
				screenHeight - 2, 33);
		graphics.drawString(game.aiMessages2[armyLevel], 216,
				screenHeight - 2, 33);
		// Totals are recomputed every frame before attackSums and bonusDefense are read, so the
		// numbers never lag the board.
		game.refreshTotals();
		for (byte row = 0; row < 4; row++) {
			graphics.drawString(String.valueOf(game.attackSums[row]), 110,
					235 + row * 21, 24);
			graphics.drawString(String.valueOf(game.bonusDefense[row]), 138,
					235 + row * 21, 20);
		}
		// minimap frame; units are drawn into it at 5 pixels per tile
		Graphics gfx2 = graphics;
		BattleCanvas self1 = this;
		gfx2.setColor(0);
		// originX and cursorRow are the minimap origin, one pixel inside the frame drawn just
		// after, which is 2 pixels larger than 5 pixels per tile.
		self1.originX = 81;
		self1.cursorRow = 171;
		gfx2.drawRect(80, 170, self1.game.bitDepth * 5 + 2,
				self1.game.channelCount * 5 + 2);
		// All units are drawn before any HP bar so bars always sit on top of neighbouring sprites.
		for (byte index = 0; index < game.allyCount; index++) {
			drawUnit(graphics, (byte) 0, index);
		}
		for (byte index = 0; index < game.armySizeB; index++) {
			drawUnit(graphics, (byte) 1, index);
		}
		for (byte index = 0; index < game.allyCount; index++) {
			drawHpBar(graphics, (byte) 0, index);
		}
		for (byte index = 0; index < game.armySizeB; index++) {
			drawHpBar(graphics, (byte) 1, index);
		}
		// The arrow advances 8 pixels per frame toward its target and hides itself on arrival.
		// Start and target differ by whole tiles (multiples of 16), so the 8-pixel steps land
		// exactly on the target.
		if (arrowShown) {
			Graphics gfx3 = graphics;
			BattleCanvas self2 = this;
			switch (arrowDir) {
			case 2:
				if (self2.arrowFromY != self2.arrowToY) {
					self2.arrowFromY -= 8;
					break;
				}
				self2.arrowShown = false;
				break;

			case 4:
				if (self2.arrowFromX != self2.arrowToX) {
					self2.arrowFromX -= 8;
					break;
				}

				self2.arrowShown = false;

				break;
			case 6:
				if (self2.arrowFromX != self2.arrowToX) {
					self2.arrowFromX += 8;
					break;
				}

				self2.arrowShown = false;

				break;
			case 8:
				if (self2.arrowFromY != self2.arrowToY) {
					self2.arrowFromY += 8;

					break;
				}

				self2.arrowShown = false;

				break;
			default:
				break;
			}
			if (self2.arrowShown) {
				// The arrow is kept in board pixels; subtracting speed*16 turns it into screen x,
				// and +32 matches the board's top offset.
				int x = self2.arrowFromX - (self2.speed << 4);
				int y = self2.arrowFromY + 32;
				gfx3.drawImage(self2.images[3], x, y, 20);

			}
		}
		if (enabled) {
			Graphics gfx3 = graphics;
			BattleCanvas self2 = this;
			// The marker is drawn one tile ahead of side 0's leader, only while that column stays
			// within the view; its row is clamped at 0 so the first row never yields a negative y.
			if (game.cols[0][0] < 13) {
				int tileCol = self2.game.cols[0][0] + 1;
				int tileRow;
				if ((tileRow = self2.game.rows[0][0] - 1) < 0) {
					tileRow = 0;
				}

				if (self2.images[7] == null) {
					self2.images[7] = self2.loadLibImage(105);
				}

				gfx3.drawImage(self2.images[7], 16 * (tileCol - self2.speed), 20 + tileRow * 16, 20);

			}
		}
		if (active2) {
			Graphics gfx3 = graphics;
			BattleCanvas self2 = this;
			// Mirror of the block above for side 1's leader, one tile to its left. The y base here
			// is 16, not 20.
			if (game.cols[1][0] > 1) {
				int tileCol = self2.game.cols[1][0] - 1;
				int tileRow;
				if ((tileRow = self2.game.rows[1][0] - 1) < 0) {
					tileRow = 0;
				}

				if (self2.images[7] == null) {
					self2.images[7] = self2.loadLibImage(105);
				}

				gfx3.drawImage(self2.images[7], 16 * (tileCol - self2.speed), 16 + tileRow * 16, 20);

			}
		}
	}

	/**
	 * Takes tile coordinates and stores them as pixels (tile * 16). Only straight moves set a
	 * direction; a diagonal or zero move keeps the previous arrowDir and images[3], yet still
	 * shows the arrow.
	 */
	public final void setArrow(byte fromX, byte fromY, byte toX,
			byte toY, boolean flip) {
		arrowFromX = (short) (fromX * 16);
		arrowFromY = (short) (fromY * 16);
		arrowToX = (short) (toX * 16);
		arrowToY = (short) (toY * 16);
		int side = 1;
		// Picks the left or right 16-pixel half of images[4] by whether the side's high-nibble
		// code is 5; flip tells which of the two codes applies.
		if (game.actionCode >> 4 == 5 && flip
				|| game.pendingMove >> 4 == 5 && !flip) {
			side = 0;
		}

		if (arrowFromX == arrowToX && arrowFromY < arrowToY) {
			arrowDir = 8;
			if (side == 0) {
				// The last argument is the sprite transform, turning one arrow graphic to face
				// down, up, right or left.
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 5);
			} else {
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 5);
			}

		} else if (arrowFromX == arrowToX && arrowFromY > arrowToY) {
			arrowDir = 2;

			if (side == 0) {
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 6);
			} else {
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 6);
			}

		} else if (arrowFromX < arrowToX && arrowFromY == arrowToY) {
			arrowDir = 6;

			if (side == 0) {
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 0);
			} else {
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 0);
			}

		} else if (arrowFromX > arrowToX && arrowFromY == arrowToY) {
			arrowDir = 4;

			if (side == 0) {
				images[3] = Image.createImage(images[4], 0, 0, 16, 16, 2);
			} else {
				images[3] = Image.createImage(images[4], 16, 0, 16, 16, 2);
			}

		}

		arrowShown = true;
	}

	private void drawUnit(Graphics graphics, byte side, byte index) {
		if (game.alive[side][index]) {
			int col;
			// The sprite is skipped when the unit is scrolled out of the 15-column view, but its
			// minimap square below is always drawn.
			if ((col = game.cols[side][index] - speed) >= 0
					&& col < 15) {
				int drawCol = col;
				byte unitIndex = index;
				byte unitSide = side;
				Graphics gfx = graphics;
				BattleCanvas self = this;
				// lastMove picks the frame: blockTable offset +4 or +8 in 16-pixel steps for 0 and
				// 1, the base frame mirrored for 2 and unmirrored for 3. Any other value draws no
				// sprite.
				switch (game.lastMove[unitSide][unitIndex]) {
				case 0:

					gfx.drawRegion(self.images[9], self.game.blockTable[unitSide][unitIndex]
							+ 4 << 4, unitSide << 4, 16, 16, 0, drawCol << 4,
							32 + (self.game.rows[unitSide][unitIndex] << 4), 0);

					break;

				case 1:
					gfx.drawRegion(self.images[9], self.game.blockTable[unitSide][unitIndex]
							+ 8 << 4, unitSide << 4, 16, 16, 0, drawCol << 4,
							32 + (self.game.rows[unitSide][unitIndex] << 4), 0);

					break;

				case 2:

					gfx.drawRegion(self.images[9], self.game.blockTable[unitSide][unitIndex] << 4,
							unitSide << 4, 16, 16, 2, drawCol << 4,
							32 + (self.game.rows[unitSide][unitIndex] << 4), 0);

					break;

				case 3:

					gfx.drawRegion(self.images[9], self.game.blockTable[unitSide][unitIndex] << 4,
							unitSide << 4, 16, 16, 0, drawCol << 4,
							32 + (self.game.rows[unitSide][unitIndex] << 4), 0);

					break;
				default:
					break;
				}
				// visited2 is a one-shot flag; it is cleared here, so its overlay shows for one
				// frame only.
				if (game.visited2[side][index]) {
					game.visited2[side][index] = false;
					graphics.drawImage(images[2], col << 4,
							32 + (game.rows[side][index] << 4), 20);
				}
			}
			byte unitIndex = index;
			byte unitSide = side;
			Graphics gfx = graphics;
			BattleCanvas self = this;
			if (unitSide == 0) {
				gfx.setColor(16777215);
			} else {
				gfx.setColor(16275794);
			}

			// the leader is a filled square on the minimap, others are outlined
			if (unitIndex == 0) {
				gfx.fillRect(self.originX + self.game.cols[unitSide][unitIndex] * 5, self.cursorRow
						+ self.game.rows[unitSide][unitIndex] * 5, 5, 5);
				return;
			}
			gfx.drawRect(self.originX + self.game.cols[unitSide][unitIndex] * 5, self.cursorRow
					+ self.game.rows[unitSide][unitIndex] * 5, 4, 4);
		}
	}

	private void drawHpBar(Graphics graphics, byte side, byte index) {
		// Index 0, the leader, never gets an HP bar.
		if (index > 0 && game.alive[side][index]) {
			int barX = game.cols[side][index] - speed << 4;
			graphics.setColor(16711680);
			short value;
			int width;
			// The bar is 15 pixels at a value of 300; any value under 20 would round to 0, so the
			// width is raised to at least 1 to keep a living unit visible. Values above 300
			// overrun the 15-pixel frame.
			if ((width = (value = game.values[side][index]) * 15 / 300) == 0) {
				width = 1;
			}

			graphics.fillRect(barX, 31 + (game.rows[side][index] << 4), width, 2);
			graphics.setColor(0);
			graphics.drawRect(barX, 31 + (game.rows[side][index] << 4), 15, 2);
		}
	}

	private void drawBattleStatus(Graphics graphics) {
		graphics.drawImage(backgroundImage, 0, 0, 20);
		graphics.drawImage(titleImage, screenWidth >> 1, 60, 0x11);
		graphics.drawRegion(images[1], 32, 0, 32, 39, 0, 82, 98, 0x11);
		graphics.drawRegion(images[1], 0, 0, 32, 39, 0, 158, 98, 0x11);
		// The two labels take mirrored rows of images[4]: menuIndex 1 uses row 15 on the left and
		// row 30 on the right.
		graphics.drawRegion(images[4], 0, menuIndex * 15, 27, 15, 0, 63, 158,
				0x11);
		graphics.drawRegion(images[4], 0, 45 - menuIndex * 15, 27, 15, 0, 134,
				158, 0x11);
		graphics.setColor(16777215);
		if (cursorVisible) {
			if (menuIndex == 0) {
				graphics.drawString(String.valueOf(attackerDamage), 170, 158, 0x11);
			} else {
				graphics.drawString(String.valueOf(bonusB), 96, 158, 0x11);
			}
			for (byte slot = 0; slot < 4; ++slot) {
				if (attackIndex == slot) {
					graphics.setColor(16275794);
				} else {
					graphics.setColor(16777215);
				}
				// Digit slot 0 is the rightmost, each further slot 8 pixels left; menuIndex moves
				// the editor 70 pixels to the other side.
				graphics.drawString(String.valueOf(digits[slot]), 75 - slot * 8
						+ 70 * menuIndex + 30, 158, 20);
			}
			graphics.drawImage(images[0], 77 - 8 * attackIndex
					+ 70 * menuIndex + 30, 155, 20);
		} else {
			graphics.drawString(String.valueOf(attackerDamage), 170, 158,
					17);
			graphics.drawString(String.valueOf(bonusB), 96, 158, 17);
		}
		drawStatusLine(graphics);
		if (confirming) {
			drawConfirmButtons(graphics, hintIndex);
		}
		drawCenteredText(graphics, GameText.choiceLabels[0][1]);
		if (closeRequested) {
			drawTitleBanner(graphics, "该城已经无人把守!");
		}
	}

	private void drawTerrain(Graphics graphics) {
		for (byte j = 0; j < 19; ++j) {
			for (byte k = 0; k < 15; ++k) {
				// The low nibble of board2 holds terrain codes from 1 up. A 0 gives tile -1, a
				// negative source x, which drawRegion rejects with an exception.
				int tile = game.board2[j + cameraY][k
						+ cameraX2] & 0xf;
				graphics.drawRegion(images[4], ((--tile) << 4), 0, 16, 16, 0,
						k << 4, j << 4, 20);
			}
		}
	}

	/**
	 * The view is 15 columns by 19 rows starting at (cameraX2, cameraY).
	 */
	private boolean isInMapView(int tileX, int tileY) {
		if ((tileX < cameraX2) || (tileY < cameraY)
				|| (tileX - cameraX2 >= 15)
				|| (tileY - cameraY >= 19)) {
			return false;
		}

		return true;
	}

	/**
	 * Only terrain code 8 blocks movement; every other low-nibble value counts as walkable.
	 */
	private boolean isWalkable(int tileX, int tileY) {

		if ((game.board2[tileY][tileX]
				& 0xF) != 8) {
			return true;
		}
		return false;
	}

	private void drawUnitInfo(Graphics graphics) {
		if (images[3] == null) {
			images[3] = loadLibImage(15);
		}
		graphics.setColor(10656072);
		graphics.fillRect(40, 50, 165, 220);
		graphics.setColor(10053120);
		graphics.drawRect(40, 50, 165, 220);
		// Ten 20-pixel icons in two columns, 75 pixels apart, with rows 25 pixels apart.
		for (byte i = 0; i < 10; ++i) {
			graphics.drawRegion(images[3], i * 20, 0, 20, 20, 0,
					50 + i % 2 * 75, 146 + i / 2 * 25, 0);
		}
		graphics.drawImage(images[9], 55, 68, 20);
		graphics.drawRect(55, 68, images[9].getWidth(),
				images[9].getHeight());
		graphics.setColor(16777215);
		dateText = new StringBuffer(String.valueOf(game.aiMessages2[armyLevel]))
				.append(" LV.").append(
						game.levels2[armyLevel])
				.toString();
		graphics.drawString(dateText, 120, 70, 20);
		graphics.drawString(formatStats(armyLevel), 120, 95, 20);
		dateText = new StringBuffer("Exp：").append(
				game.cardBonuses[armyLevel]).toString();
		graphics.drawString(dateText, 120, 120, 20);
		dateText = null;
		graphics
				.drawString(String.valueOf(game.defense[armyLevel]), 75, 146, 20);
		graphics.drawString(
				String.valueOf(game.cardSlots[armyLevel]), 150, 146, 20);
		graphics.drawString(String.valueOf(game.morale[armyLevel]), 75,
				171, 20);
		graphics.drawString(String
				.valueOf(game.attackBonus[armyLevel]), 150, 171, 20);
		graphics
				.drawString(String.valueOf(game.levels[armyLevel]), 75, 196, 20);
		graphics.drawString(
				String.valueOf(game.agilities[armyLevel]), 150, 196, 20);
		graphics
				.drawString(String.valueOf(game.powers[armyLevel]), 75, 221, 20);
		graphics.drawString(
				String.valueOf(game.cardOwners[armyLevel]), 150, 221, 20);
		graphics.drawString(
				game.strLabels2[game.cardFlags[armyLevel]], 75, 246, 20);
		graphics.drawString(
				game.strLabels2[game.ages[armyLevel]], 150, 246, 20);
		drawBar(graphics, 72, 161, 50, 3, game.cardTags[armyLevel]);
		drawBar(graphics, 147, 161, 50, 3, game.cardKeys[armyLevel]);
		drawBar(graphics, 72, 186, 50, 3, game.bottomBuffer[armyLevel]);
		drawBar(graphics, 147, 186, 50, 3, game.cardLinks[armyLevel]);
		drawBar(graphics, 147, 211, 50, 3, game.cardRefs[armyLevel]);
	}

	private void drawCommandMenu2(Graphics graphics) {
		// fieldTick wraps to 0 once it passes frameDelay, the stratagem count; a value equal to
		// frameDelay still reaches the lookup below.
		if (fieldTick > frameDelay) {
			fieldTick = 0;
		}
		if (images[7] == null) {
			images[7] = loadLibImage(11);
		}
		graphics.setColor(10656072);
		graphics.fillRect(38, 57, 164, 160);
		graphics.setColor(10053120);
		graphics.drawRect(38, 57, 164, 160);
		graphics.drawLine(38, 170, 202, 170);
		graphics.drawImage(images[7], screenWidth >> 1, 50, 17);
		graphics.setColor(16776960);
		graphics.drawString(GameText.stratagemNames[fieldTick],
				screenWidth >> 1, 175, 17);
		graphics.setColor(16777215);
		String text = GameText.unitDescriptions[fieldTick];
		int startY = 70;
		int startX = 40;
		String textCopy = text;
		Graphics gfx = graphics;
		int lines;
		// A text of under 10 characters still gets one pass. The loop runs one line beyond
		// length/10, and the from check stops it past the end; an exact multiple of 10 ends with
		// one empty line.
		if ((lines = textCopy.length() / 10) == 0) {
			lines = 1;
		}

		// the description is wrapped every 10 characters
		for (int line = 0; line <= lines; line++) {
			int from = line * 10;
			int to = line * 10 + 10;
			if (from > textCopy.length()) {
				break;
			}

			if (to > textCopy.length()) {
				to = textCopy.length();
			}

			gfx.drawString(textCopy.substring(from, to), 40, 70
					+ line * 18, 0);
		}

		// Neighbour names with arrows show only where a next or previous stratagem exists.
		if (fieldTick < frameDelay - 1) {
			graphics.drawString(GameText.stratagemNames[fieldTick + 1],
					190, 190, 24);
			graphics.drawImage(cursorImage, 195, 180, 20);
		}
		if (fieldTick > 0) {
			graphics.drawString(GameText.stratagemNames[fieldTick - 1],
					50, 190, 20);
			graphics.drawRegion(cursorImage, 0, 0, 6, 8, 2, 45, 180,
					24);
		}
		String hint = "请选择使用计策";
		BattleCanvas self = this;
		message = hint;
	}

	private void drawFormationGrid(Graphics graphics) {
		if (images[8] == null) {
			images[8] = loadLibImage(11);
		}
		graphics.setColor(10656072);
		graphics.fillRect(38, 57, 164, 120);
		graphics.setColor(10053120);
		graphics.drawRect(38, 57, 164, 120);
		graphics.drawImage(images[8], screenWidth >> 1, 50, 17);
		// The loop runs one slot past the candidates; that last slot is the "下野" entry, shown only
		// when the attacker's cardOwners value is not 100.
		for (byte slot = 0; slot <= game.candidateCount2; slot++) {
			int col = slot % 3;
			int row = slot / 3;
			if (slot == game.candidateCount2) {
				if (game.cardOwners[game.attacker] != 100) {
					graphics.setColor(16275794);
					graphics.drawString("下野", 50 + col * 50, 63
							+ row * 40, 20);
				}

			} else {
				graphics.setColor(0);
				graphics.drawString(
						game.aiMessages[game.candidates[slot]], 50
								+ col * 50, 63 + row * 40, 20);
			}

		}

		// The grid is three columns wide, 50 pixels by 40 per cell, matching the layout above.
		int col = menuIndex % 3;
		int row = menuIndex / 3;
		graphics.drawImage(cursorImage, 42 + col * 50,
				67 + row * 40, 0);
	}

	private byte getTileKind(int tileX, int tileY) {
		int kind = 0;
		byte tile;
		// Terrain codes 1 to 7 give kind 0, 9 gives 1, 10 to 15 give 2; codes 0 and 8 fall through
		// to 0 as well.
		if ((tile = (byte) (game.board2[tileY][tileX] & 0xf)) > 0
				&& tile <= 7) {
			kind = 0;
		} else if (tile == 9) {
			kind = 1;
		} else if (tile >= 10) {
			kind = 2;
		}

		return (byte) kind;
	}

}
