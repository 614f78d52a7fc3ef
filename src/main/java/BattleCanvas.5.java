import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game canvas: renders the game screens.
 * <p>
 * {@code paint()} dispatches on the current screen id stored in {@code phase}
 * and calls the helper draw methods of the class.
 */
public final class BattleCanvas extends GameCanvas implements CommandListener {
   // =====================================================================================
   // Field declarations
   // =====================================================================================

   public boolean isActive = false;
   private Random random;
   private byte phase; // current screen id

   // --- image resources ---
   private Image[] images;
   private Image cursorImage;   // menu cursor
   private Image buttonImage;   // menu background
   private Image frameImage;
   private Image titleImage;
   private Image headerImage;
   private Image backgroundImage;
   private Image bgImage;
   private Image auxImage;

   private byte subPhase;
   private BattleThread game;

   // --- screen dimensions ---
   private int screenWidth;
   private int screenHeight;

   private byte menuIndex; // highlighted menu item
   private byte cursorIndex;
   private byte column;
   private boolean messagePending;
   private boolean confirming;
   private boolean busy;
   private byte hintIndex;
   private byte optionIndex;
   private String message;
   private String message2;

   // --- format cache ---
   private int lineHeight;
   private int charWidth;

   private byte pendingAction;
   private byte[] animTable;
   private byte cityIndex;
   private byte[][] mapTable;
   private boolean attacking;
   private short lastTick;
   private byte amount;
   private byte[][] cellValues;
   private short[] attackPower;
   boolean ready;
   public byte mode;
   private short amount2;
   public short attackerIndex2;
   public short defenderIndex;
   public boolean mode2;
   public byte dataType;
   private short bonusValue;
   public byte difficulty;
   private byte animFrame;
   boolean busy4;
   public boolean exitRequested;
   public boolean finished2;
   public boolean armed;

   // --- battle state ---
   private byte battlePhase;
   private byte animStep;
   private byte turnStep;
   private byte avatarMap;
   private byte counterType;
   private boolean awaitingInput;
   private byte battleSubStep;
   private boolean attackGain;
   private byte battleAnim;
   private byte animFrame3;
   private byte animSlot;
   private boolean counterAttack;
   private String battleText;
   private byte attackType;
   public boolean keyLocked;
   private int battleY;
   private boolean finished;
   private int elapsed;
   private int offsetX;
   private int offsetY;
   private int enemyCount;
   private boolean locked;
   public boolean menuOpen;
   private String dateText; // scratch text for status lines
   private int createCount;
   private boolean creating;
   private String lastError;
   private boolean menuVisible;
   byte count; // simulation progress (0..100)
   boolean busy3;
   boolean flagS;
   boolean simulating;
   boolean endTurn;

   public final void paint(Graphics graphics) {
      // tryAcquire is not shown; a true result makes paint return at once and draw nothing this
      // frame. The normal path ends by clearing locked, but that early return skips it.
      if (this.tryAcquire()) return;
      try {
         // Font and line metrics are set up before any screen is drawn, so every branch below can
         // rely on lineHeight and charWidth.
         this.initFont(graphics, (byte) 0);
         // Each case draws one screen id. Unknown ids fall to default and draw nothing, though the
         // message banner below may still be drawn.
         switch (phase) {
            case -1: { // loading screen
               Graphics gr = graphics;
               BattleCanvas me = this;
               // The loading screen asks for garbage collection on every repaint, before images
               // are drawn, so memory from the previous screen can be freed while loading.
               System.gc();
               gr.drawImage(me.images[0], 0, 0, 0);
               gr.drawString("载入中...", me.screenWidth >> 1, 40, 17);

               gr.setColor(16776960);
               // The progress marker moves right by one pixel per enemyCount. With enemyCount = 10
               // the 5x5 square is drawn at x = 63.
               gr.fillRect(53 + me.enemyCount, 89, 5, 5);
               break;
            }
            case 0: {
               Graphics gr = graphics;
               BattleCanvas me = this;
               gr.setColor(16777215);
               gr.fillRect(0, 0, me.screenWidth, me.screenHeight);
               gr.drawImage(me.images[0], me.screenWidth >> 1, me.screenHeight >> 1, 3);


               gr.setColor(0);
               // Anchor RIGHT|BOTTOM pins the version string's bottom-right corner to the
               // bottom-right corner of the screen.
               gr.drawString("v1.6.9", me.screenWidth, me.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
               break;
            }
            case 1: {
             Graphics gr = graphics;
               BattleCanvas me = this;

               switch (cityIndex)
               {
                  case 0: {
                      
                     gr.drawImage(me.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

                     // images[1] is a strip of 80x19 frames, one per menu item. menuIndex picks
                     // the frame, so menuIndex = 2 reads from x = 160.
                     gr.drawRegion(me.images[1], 80 * me.menuIndex, 0, 80, 19, Sprite.TRANS_NONE,
                           (me.screenWidth >> 1), me.screenHeight - 8, Graphics.HCENTER | Graphics.BOTTOM);

                     // The create/delete sub-menu overlay is drawn only while creating is set.
                     // createCount then picks the highlighted row.
                     if (me.creating == true) // 是否显示菜单按钮
                     {
                        gr.drawImage(me.buttonImage, me.screenWidth >> 1, 70, 17);
                        gr.setColor(0xFFFFFF);
                        gr.drawString("创建武将", me.screenWidth >> 1, 90, 17);
                        gr.drawString("删除武将", me.screenWidth >> 1, 90 + me.lineHeight, 17);

                        // 显示菜单光标
                        gr.drawImage(me.cursorImage,
                              ((me.screenWidth >> 1) - 2 * me.charWidth - 10),
                              95 + me.createCount * me.lineHeight, Graphics.TOP | Graphics.LEFT);
                     }
                     break;
                  }
                  case 1: {
                    // 是否显示菜单按钮
                     if (me.menuVisible == true) {
                        Graphics gr2 = gr;
                        BattleCanvas me2 = me;
                        gr2.drawImage(me2.buttonImage, me2.screenWidth >> 1, 70, 17);

                        // The main menu always draws exactly 3 entries, so
                        // GameStrings.mainMenuItems must hold at least 3 strings. menuIndex
                        // outside 0..2 highlights nothing.
                        for (byte idx = 0; idx < 3; idx++) // 循环显示按钮菜单
                        {
                           if (idx == me2.menuIndex) // 如果选择的是活动菜单
                           {
                              gr2.setColor(0xF85952);
                           } else {
                              gr2.setColor(0xFFFFFF);
                           }
                           gr2.drawString(
                                 GameStrings.mainMenuItems[idx], me2.screenWidth >> 1, 90 + idx * 20, 17);
                        }

                        // 显示菜单光标
                        gr2.drawImage(me2.cursorImage, 65, 95 + me2.menuIndex * 20, Graphics.TOP | Graphics.LEFT);
                     }
                     break;
                  }
                  case 2: { // 选择君主
                    // 显示背景
                    Graphics gr2 = gr;
                    BattleCanvas me2 = me;
                    gr2.drawImage(me2.backgroundImage, 0, 0, 0);

                    gr2.drawImage(me2.images[2], 90, 40, Graphics.TOP | Graphics.LEFT);

                    // Icons are laid out in two columns 51 px apart and rows 28 px apart: idx = 5
                    // lands at (160, 181).
                    for (byte idx = 0; idx < 10; idx++) {
                        // Slot 7 takes its icon from x = 220 rather than idx * 20 = 140, so that
                        // slot shows a different frame.
                        if (idx == 7) {
                            gr2.drawRegion(me2.images[4], 220, 0, 20, 20, Sprite.TRANS_NONE, 9 + 100 + (idx % 2) * 51, (idx / 2 * 28 + 125), 0);
                        } else {
                            gr2.drawRegion(me2.images[4], idx * 20, 0, 20, 20, Sprite.TRANS_NONE, 9 + 100 + (idx % 2) * 51, (idx / 2 * 28 + 125), 0);
                        }
                    }
                    // list of rulers with their city counts
                    gr2.setColor(0xbc956c);
                    // The highlight bar uses 25 px row spacing, the same as the ruler list below.
                    // Rows start at idx = 1, so for menuIndex = 1 the bar sits at y = 45, the same
                    // height as list row 1.
                    gr2.fillRect(18, 25 * me2.menuIndex + 20, 72, me2.lineHeight);
                    // Rows 1..7 come from game data. Row 8 is the fixed self-created entry, which
                    // always shows a count of 0.
                    for (byte idx = 1; idx < 9; idx++) {
                        gr2.setColor(0x000000);
                        if (idx == 8) {
                            gr2.setColor(0x000000);
                            gr2.drawString("自建", 20, 20 + idx * 25, Graphics.TOP | Graphics.LEFT);
                            gr2.drawString("=0", 70, 21 + idx * 25, Graphics.TOP | Graphics.LEFT);
                            me2.drawColorMark(gr2, idx, 55, 22 + idx * 25);
                        } else {
                            gr2.setColor(0x000000);
                            gr2.drawString(me2.game.labels3[me2.game.baseStats[idx]], 20, 20 + idx * 25, Graphics.TOP | Graphics.LEFT);
                            gr2.drawString("=" + String.valueOf(me2.game.groupCounts2[idx]), 70, 21 + idx * 25, Graphics.TOP | Graphics.LEFT);
                            me2.drawColorMark(gr2, idx, 55, 22 + idx * 25);
                        }
                    }
                    gr2.drawImage(me2.images[3], 100, 48, Graphics.TOP | Graphics.LEFT);
                    gr2.setColor(0x000000);
                    gr2.drawRect(100, 48, me2.images[3].getWidth(), me2.images[3].getHeight());
                    gr2.setColor(0xffffff);
                    // Stats are shown only for a real ruler (menuIndex < 8). Any higher index
                    // shows the self-created placeholder name instead.
                    if (me2.menuIndex < 8) {
                        gr2.setColor(0xffffff);
                        // The index goes through two levels, menuIndex to baseStats to alive2, and
                        // the result id indexes every stat array below. All of those arrays must
                        // be at least as long as the largest id.
                        short id = me2.game.alive2[me2.game.baseStats[me2.menuIndex]];
                        gr2.drawString(me2.game.labels3[id], 172, 63, Graphics.TOP | Graphics.LEFT);
                        gr2.setColor(0xf85952);
                        gr2.drawString("LV. " + String.valueOf(me2.game.armyLevel[id]), 177, 90, Graphics.TOP | Graphics.LEFT);
                        gr2.drawString(String.valueOf(me2.game.defense[id]), 130, 125, Graphics.TOP | Graphics.LEFT);
                        gr2.drawString(String.valueOf(me2.game.cardSlots[id]), 180, 125, Graphics.TOP | Graphics.LEFT);
                        gr2.drawString(String.valueOf(me2.game.morale[id]), 130, 155, Graphics.TOP | Graphics.LEFT);
                        gr2.drawString(String.valueOf(me2.game.attackBonus[id]), 180, 155, Graphics.TOP | Graphics.LEFT);
                        gr2.drawString(String.valueOf(me2.game.levels[id]), 130, 183, Graphics.TOP | Graphics.LEFT);
                        gr2.drawString(String.valueOf(me2.game.agilities[id]), 180, 183, Graphics.TOP | Graphics.LEFT);
                        gr2.drawString(String.valueOf(me2.game.powers[id]), 130, 210, Graphics.TOP | Graphics.LEFT);
                        // cardBonuses is shown divided by 100 with integer division, so 1250
                        // displays as 12.
                        gr2.drawString(String.valueOf((me2.game.cardBonuses[id] / 100)), 180, 210, Graphics.TOP | Graphics.LEFT);
                        gr2.drawString(me2.game.labels[me2.game.cardFlags[id]], 130, 238, Graphics.TOP | Graphics.LEFT);
                        gr2.drawString(me2.game.labels[me2.game.ages[id]], 180, 238, Graphics.TOP | Graphics.LEFT);
                    } else {
                        gr2.setColor(0xffffff);
                        gr2.drawString("自建", 172, 63, Graphics.TOP | Graphics.LEFT);
                    }
                    gr2.drawImage(me2.cursorImage, 110 + me2.hintIndex * 47, 274, 0);

                    // frameImage is loaded lazily the first time this screen is painted and kept
                    // afterwards. Screen 13 draws from frameImage without this check, so it relies
                    // on the image already being loaded.
                    if (me2.frameImage == null) {
                        me2.frameImage = me2.loadLibImage(14);
                    }
                    gr2.drawRegion(me2.frameImage, 0, 0, 29, 17, Sprite.TRANS_NONE, 118, 270, Graphics.TOP | Graphics.LEFT);
                    gr2.drawRegion(me2.frameImage, 29, 0, 29, 17, Sprite.TRANS_NONE, 165, 270, Graphics.TOP | Graphics.LEFT);

                    me2.drawCenteredText(gr2, "选择君主");
                    me2.drawStatusLine(gr2);
                    break;
                }
               }
               break;
            }
            case 4:
               drawStrategyView(graphics);
               break;
            case 5:
               drawCityPanel(graphics);
               break;
            case 6: {
              // 绘制背景
               Graphics gr = graphics;
               BattleCanvas me = this;
               gr.drawImage(me.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

               gr.drawImage(me.headerImage, me.screenWidth >> 1, 35, Graphics.TOP | Graphics.HCENTER);

               // 高亮显示当前选中项
               gr.setColor(0xFFFF00);
               // The selected-tab highlight steps 38 px per cursorIndex. cursorIndex = 2 fills
               // from x = 87.
               gr.fillRect(11 + 38 * me.cursorIndex, 303, 29, 15);

               gr.drawImage(me.images[1],
                     me.screenWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
               gr.drawRegion(me.images[4], 200, 0, 20, 20, 0, 150, 46, 0);

               gr.drawImage(me.images[2],
                     me.screenWidth >> 1, me.screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
               gr.drawImage(me.images[0], 138, 82, Graphics.TOP | Graphics.LEFT);
               gr.setColor(0x000000);
               gr.drawRect(138, 82, me.images[0].getWidth(), me.images[0].getHeight());
               // city figures
               Graphics g2 = gr;
               BattleCanvas me2 = me;
               // Experience and power are scaled down for display with integer division. unitExp
               // 12345 shows as 12 and totalPower 987 shows as 9.
               int expDisplay = (me.game.unitExp[me.game.current2] / 1000);
               int powerDisplay = (me.game.totalPower[me.game.current2] / 100);
               me2.drawDate(g2);
               g2.setColor(0xf85952);
               g2.drawString(String.valueOf(me.game.aiLevel), 180, 47, Graphics.TOP | Graphics.HCENTER);
               g2.setColor(0xffffff);
               g2.drawString(me.game.labels2[me.game.current2], 100, 47, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(me.game.labels3[(me.game.baseStats[me.game.activeSide])], 100, 82, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(me.game.labels3[(me.game.targets[me.game.current2])], 100, 109, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(String.valueOf(me.game.kinds[me.game.current2]), 100, 135, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(String.valueOf(expDisplay), 80, 165, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(String.valueOf(me.game.sizes[me.game.current2]), 128, 165, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(String.valueOf(powerDisplay), 180, 165, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(String.valueOf(me.game.attack[me.game.current2]), 80, 192, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(String.valueOf(me.game.bonus[me.game.current2]), 128, 192, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(String.valueOf(me.game.levels2[me.game.current2]), 180, 192, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(String.valueOf(me.game.attackPower2[me.game.current2]), 100, 220, Graphics.TOP | Graphics.HCENTER);
               g2.drawString(String.valueOf(me.game.alphaTable[me.game.current2]), 170, 220, Graphics.TOP | Graphics.HCENTER);


               // While busy, a sub-menu overlays the bottom. Row 0 of images[3] is the frame, and
               // row cursorIndex + 1 (24 px each) is the highlighted option strip.
               if (me.busy == true) {
                  Graphics gr3 = gr;
                  BattleCanvas me3 = me;
                  gr3.drawRegion(me3.images[3], 0, 0, 188, 24, Sprite.TRANS_NONE, me3.screenWidth >> 1, 298, Graphics.BOTTOM | Graphics.HCENTER);
                  gr3.drawRegion(me3.images[3], 0, (me3.cursorIndex + 1) * 24, 188, 24, 0, me3.screenWidth >> 1, 298, Graphics.BOTTOM | Graphics.HCENTER);

                  // 显示菜单光标
                  gr3.setColor(0xFFFF00);
                  // The sub-menu cursor steps 42 px per column. column = 1 draws at x = 82.
                  gr3.drawRect(40 + 42 * me3.column, 278, 34, 15);
               }
               break;
            }
            case 7:
               paintUnitList(graphics);
               break;
            case 8:
               paintRecruit(graphics);
               break;
            case 9:
               paintTransfer(graphics);
               break;
            case 10:
               paintExecuteCommand(graphics);
               break;
            case 11: {
              // 绘制背景
                Graphics gr = graphics;

               BattleCanvas me = this;
               gr.drawImage(me.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

               gr.drawImage(me.headerImage, me.screenWidth >> 1, 35, Graphics.TOP | Graphics.HCENTER);
               gr.drawImage(me.images[0], me.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
               gr.setColor(0);
               gr.drawRect(93, 60, me.images[0].getWidth(), me.images[0].getHeight());

               me.drawCenteredText(gr, GameStrings.screenTitles[1][0]);
               me.drawStatusLine(gr);
               // 指令结果
               gr.setColor(0xffffff);
               // Only action types 1 and 2 append actionValue to their result text. Other types
               // show the text alone.
               if (me.game.actionType == 1 || me.game.actionType == 2) {
                  gr.drawString(GameStrings.actionResults[me.game.actionType] + me.game.actionValue,
                        me.screenWidth >> 1, 180, Graphics.TOP | Graphics.HCENTER);
               } else {
                  gr.drawString(GameStrings.actionResults[me.game.actionType],
                        me.screenWidth >> 1, 180, Graphics.TOP | Graphics.HCENTER);
               }
               break;
            }
            case 12:
               paintCityDialog(graphics);
               break;
            case 13: {
               Graphics gr = graphics;
               BattleCanvas me = this;
               gr.drawImage(me.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               gr.drawImage(me.titleImage, me.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
               gr.drawImage(me.images[1], 137, 97, Graphics.TOP | Graphics.LEFT);
               gr.setColor(0x000000);
               gr.drawRect(137, 97, me.images[1].getWidth(), me.images[1].getHeight());

               gr.setColor(0xffffff);
               gr.drawRegion(me.frameImage, 58, 0, 29, 17, Sprite.TRANS_NONE, 70, 100, Graphics.TOP | Graphics.HCENTER);
               gr.drawString(me.game.labels3[me.game.attacker], 113, 100, Graphics.TOP | Graphics.HCENTER);
               // city figures affected by the chosen action
               switch (me.game.actionType) {
                  case 0:
                     // dateText is scratch space. It is overwritten for each line and nulled after
                     // the switch, so no string outlives the frame. Case 0 draws its second line
                     // directly instead of from dateText.
                     me.dateText = "粮食: " + me.game.alphaTable[me.game.current2];
                     gr.drawString(me.dateText, 60, 120, Graphics.TOP | Graphics.LEFT);
                     me.dateText = "农业: " + me.game.attack[me.game.current2];
                     gr.drawString("农业: " + me.game.attack[me.game.current2], 60, 140, Graphics.TOP | Graphics.LEFT);
                     break;
                  case 1:
                     me.dateText = "金子: " + me.game.attackPower2[me.game.current2];
                     gr.drawString(me.dateText, 60, 120, Graphics.TOP | Graphics.LEFT);
                     me.dateText = "商业: " + me.game.bonus[me.game.current2];
                     gr.drawString(me.dateText, 60, 140, Graphics.TOP | Graphics.LEFT);
                     break;
                  case 2:
                     me.dateText = "统治: " + me.game.kinds[me.game.current2];
                     gr.drawString(me.dateText, 60, 120, Graphics.TOP | Graphics.LEFT);
                     me.dateText = "防灾: " + me.game.levels2[me.game.current2];
                     gr.drawString(me.dateText, 60, 140, Graphics.TOP | Graphics.LEFT);
                     break;
                  case 3:
                     me.dateText = "统治: " + me.game.kinds[me.game.current2];
                     gr.drawString(me.dateText, 60, 120, Graphics.TOP | Graphics.LEFT);
                     me.dateText = "人口: " + me.game.unitExp[me.game.current2];
                     gr.drawString(me.dateText, 60, 140, Graphics.TOP | Graphics.LEFT);
                     break;
               }
               // Action types outside 0..3 fall through the switch and draw no figures, but the
               // title lookup below still indexes with actionType.
               me.dateText = null;
               me.drawCenteredText(gr, GameStrings.screenTitles[2][me.game.actionType]);
               me.drawStatusLine(gr);

               me.drawConfirmButtons(gr, me.hintIndex);
               break;
            }
            case 14:
               drawBattleStatus(graphics);
               break;
            case 15: {
               Graphics gr = graphics;
               BattleCanvas me = this;
               // 绘制背景
               gr.drawImage(me.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

               gr.drawImage(me.titleImage,
                     me.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);

               // 上下箭头
               if (me.menuIndex > 0)
                  gr.drawRegion(me.cursorImage,
                        0, 0, 6, 8, 6,
                        me.screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
               // The down arrow appears only when another cell follows. At the last index
               // (cellCount - 1) it is hidden, as the up arrow is at index 0.
               if (me.menuIndex < me.game.cellCount - 1)
                  gr.drawRegion(me.cursorImage,
                        0, 0, 6, 8, 5,
                        me.screenWidth >> 1, 192, Graphics.BOTTOM | Graphics.HCENTER);

               gr.drawImage(me.images[0], 137, 97, Graphics.TOP | Graphics.LEFT);
               gr.setColor(0x000000);
               gr.drawRect(137, 97, me.images[0].getWidth(), me.images[0].getHeight());

               gr.setColor(0xffffff);
               // menuIndex goes through cellValues to reach a faction, so it must stay below
               // cellCount.
               me.dateText = "势力: " + me.game.labels3[me.game.baseStats[me.game.cellValues[me.menuIndex]]];
               gr.drawString(me.dateText, 50, 110, Graphics.TOP | Graphics.LEFT);
               me.dateText = "城池数: " + me.game.groupCounts2[me.game.cellValues[me.menuIndex]];
               gr.drawString(me.dateText, 50, 140, Graphics.TOP | Graphics.LEFT);
               me.dateText = null;
               me.drawCenteredText(gr, GameStrings.screenTitles[3][0]);
               me.drawStatusLine(gr);

               // 显示确认按钮
               if (me.confirming == true) {
                  me.drawConfirmButtons(gr, me.hintIndex);
               }
               break;
            }
            case 16:
               drawShop(graphics);
               break;

            case 17:
               drawStatsDetail(graphics);
               break;
            case 18:
               drawRecordScreen(graphics);
               break;
            case 19: {
               Graphics gr = graphics;
               BattleCanvas me = this;
               // Values of actionValue below 14 get the portrait-and-text layout. From 14 up only
               // the banner is shown.
               if (game.actionValue < 14) {
                  gr.setColor(0);
                  gr.fillRect(0, 0, me.screenWidth, me.screenHeight);
                  gr.drawImage(me.images[0], me.screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
                  gr.setColor(0x996600);
                  gr.drawRect(38, 50, me.images[0].getWidth(), me.images[0].getHeight());

                  gr.drawImage(me.images[1], me.screenWidth >> 1, 41, Graphics.TOP | Graphics.HCENTER);

                  gr.setColor(0xffffff);
                  me.drawWrappedText(gr, me.message2, 40, 180, 170, 140);
               } else {
                  me.drawTitleBanner(gr, me.message2);
               }
               break;
            }
            case 20: {
               Graphics gr = graphics;
               BattleCanvas me = this;
               drawTerrain(gr);
               me.drawMap(gr);
               me.drawMinimap(gr);
               break;
            }
            case 21: {
               Graphics gr = graphics;
               BattleCanvas me = this;
               switch (this.difficulty) {
                  case 1: {
                    if (me.endTurn) {
                        Graphics gr2 = gr;
                        BattleCanvas me2 = me;
                        if (me.backgroundImage == null)
                        me2.backgroundImage = me2.loadLibImage(302);
                        if (me2.titleImage == null)
                        me2.titleImage = me2.loadLibImage(90);
                        if (me2.bgImage == null)
                        me2.bgImage = me2.loadLibImage(49);
                        // 显示背景
                        gr2.drawImage(me2.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        if (me2.cursorImage == null)
                        me2.cursorImage =
                              me2.loadLibImage(109);
                        gr2.drawImage(me2.titleImage,
                              me2.screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
                        gr2.drawImage(me2.bgImage,
                              me2.screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
                        me2.drawCenteredText(gr2, GameStrings.screenTitles[0][1]);

                        // attacker and defender names
                        gr2.drawImage(me2.images[5], 35, 78, Graphics.TOP | Graphics.LEFT);
                        gr2.drawImage(me2.images[6], 147, 78, Graphics.TOP | Graphics.LEFT);
                        gr2.setColor(0xffffff);
                        gr2.drawString((me2.game.labels3[me2.attackerIndex2]), 115, 82, Graphics.TOP | Graphics.HCENTER);
                        gr2.drawString((me2.game.labels3[me2.defenderIndex]), 128, 132, Graphics.TOP | Graphics.HCENTER);

                        // simulation progress bar
                        gr2.setColor(0);
                        // The simulation advances one step per repaint, so its speed follows the
                        // frame rate. Formation is initialised at step 40 and combat is resolved
                        // exactly once, at step 100. Because count stops at 100, resolveCombat
                        // cannot run twice.
                        if (me2.count < 100) {
                            me2.count++;
                            if (me2.count == 40) {
                                me2.game.initFormation(me2.animFrame);
                            }
                            if (me2.count == 100) {
                                me2.simulating = false;
                                me2.flagS = true;
                                me2.game.resolveCombat();
                            }
                        }
                        gr2.setColor(0xff0000);
                        // The bar is twice the progress count, so at 100 it fills the full 200 px
                        // outline drawn next.
                        gr2.fillRect(20, 290, me2.count << 1, 5);
                        gr2.setColor(0);
                        gr2.drawRect(20, 290, 200, 5);

                        // simulation result
                        if (me2.count == 100) {
                            gr2.drawString("模拟完成", 95, 220, 0);
                            String text1 = (String.valueOf((me2.game.labels3[me2.attackerIndex2])) + "：" + String.valueOf(me2.game.damageTaken) + "->" + String.valueOf(me2.game.powers[me2.attackerIndex2]));
                            String text2 = (String.valueOf((me2.game.labels3[me2.defenderIndex])) + "：" + String.valueOf(me2.game.lastTick) + "->" + String.valueOf(me2.game.powers[me2.defenderIndex]));
                            gr2.drawString(text1, 45, 245, 0);
                            gr2.drawString(text2, 45, 270, 0);
                            me2.setStatus("请按任意键继续");
                        } else {
                            me2.setStatus("模拟战斗中...");
                        }

                        // 显示状态行
                        me2.drawStatusLine(gr2);
                    } else {
                        me.handleInput(gr);
                        }
                     break;
                  }
                  case 2:
                     // A positive bonusB means a battle event is pending. Its message is built
                     // first, then the losing side's power is recomputed.
                     if (me.game.bonusB > 0) {
                        if (me.game.bonusB == 5 && me.game.arrowFromY > 0) {

                           me.message2 = GameStrings.battleMessages[me.game.bonusB] + " 体力减少" + String.valueOf(me.game.arrowFromY);
                        } else if (me.game.bonusB == 6 && me.game.arrowFromY > 0) {

                           me.message2 = GameStrings.battleMessages[me.game.bonusB] + " 体力减少" +
                                 String.valueOf(me.game.arrowFromY) +
                                 "  撤退中有士兵投降了！";
                        } else {
                           me.message2 = GameStrings.battleMessages[me.game.bonusB];
                        }
                        // The banner is raised only from the second pass onward. The first pass
                        // just sets busy4.
                        if (me.busy4) me.messagePending = true;
                        me.busy4 = true;
                        // If the attacker's level is 0, the defender's power is recomputed;
                        // otherwise the attacker's is. The flag passed to sumStats picks the side.
                        if (me.game.levels[me.attackerIndex2] == 0) {
                           me.game.powers[me.defenderIndex] = me.game.sumStats(false);
                        } else {
                           me.game.powers[me.attackerIndex2] = me.game.sumStats(true);
                        }
                     }
                     else {
                        // gamma steps the battle: 0 sets up the formation once and moves to 1, 1
                        // draws the fight, 2 draws the result.
                        switch (me.game.gamma)
                        {
                           case 0:
                              me.game.gamma = 1;
                              me.game.initFormation(me.animFrame);
                              me.game.phase = 1;
                              break;

                           case 1:
                              me.drawCombat(gr);
                              break;

                           case 2:
                              me.drawCombatResult(gr);
                              break;
                        }
                     }

                     break;
               }
               break;
            }
            case 22:
            {
              Graphics gr = graphics;
              BattleCanvas me = this;
              try {
                  switch (me.battlePhase) {
                      case 0:
                      {
                          // A non-zero battleAnim means an outcome is being shown: 1 is a fall, 2
                          // a hit, 3 a win by odds. Any other value, such as the 100 used for a
                          // miss, draws both units standing.
                          if (me.battleAnim > 0) {
                              Graphics gr2 = gr;
                              BattleCanvas me2 = me;
                              me.drawStatusBars(gr2);
                              if (me2.battleAnim == 1) { // one side falls
                                  if (!me2.attackGain) {
                                      me2.battleText = new StringBuffer(String.valueOf(me2.game.labels3[me2.defenderIndex])).append("战亡沙场.").toString();
                                      // When attackGain is false, the fall frames count up to 3
                                      // and then stay at the last pose.
                                      if (me2.animFrame3 < 3) {
                                          gr2.drawRegion(me2.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  (5 + 124 * me2.animSlot), me2.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                          gr2.drawRegion(me2.images[2],
                                                  780, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  (51 + 128 * me2.animSlot), (me2.battleY + 10),
                                                  Graphics.TOP | Graphics.LEFT);
                                          me2.animFrame3 = 3;
                                      } else {
                                          gr2.drawRegion(me2.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  (5 + 124 * me2.animSlot), me2.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                          gr2.drawRegion(me2.images[2],
                                                  780, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  (51 + 128 * me2.animSlot), (me2.battleY + 10),
                                                  Graphics.TOP | Graphics.LEFT);

                                      }
                                  } else {
                                      me2.battleText = new StringBuffer(String.valueOf(me2.game.labels3[me2.attackerIndex2])).append("战亡沙场.").toString();
                                      if (me2.animFrame3 < 3) {
                                          gr2.drawRegion(me2.images[2],
                                                  780, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  (5 + 124 * me2.animSlot), (me2.battleY + 10),
                                                  Graphics.TOP | Graphics.LEFT);
                                          gr2.drawRegion(me2.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  (51 + 128 * me2.animSlot), me2.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                          me2.animFrame3++;
                                      } else {
                                          gr2.drawRegion(me2.images[2],
                                                  780, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  (5 + 124 * me2.animSlot), (me2.battleY + 10),
                                                  Graphics.TOP | Graphics.LEFT);
                                          gr2.drawRegion(me2.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  (51 + 128 * me2.animSlot), me2.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                      }
                                  }

                              } else if (me2.battleAnim == 2) {
                                  if (me2.counterAttack) {
                                      gr2.drawRegion(me2.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_MIRROR,
                                              me2.screenWidth - 5, me2.battleY,
                                              Graphics.TOP | Graphics.RIGHT);
                                      gr2.drawRegion(me2.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_NONE,
                                              5, me2.battleY,
                                              Graphics.TOP | Graphics.LEFT);
                                      // A counter-attack frame is shown once and then hands
                                      // control back to the player: animation cleared, cursor on
                                      // option 3, input re-enabled.
                                      me2.counterAttack = false;
                                      me2.battleAnim = 0;
                                      me2.avatarMap = 3;
                                      me2.awaitingInput = false;
                                  } else {
                                      if (!me2.attackGain) {
                                          gr2.drawRegion(me2.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  5, me2.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                          gr2.drawRegion(me2.images[2],
                                                  720, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  me2.screenWidth - 5, me2.battleY,
                                                  Graphics.TOP | Graphics.RIGHT);
                                      } else {
                                          gr2.drawRegion(me2.images[2],
                                                  720, 0, 60, 60,
                                                  Sprite.TRANS_NONE,
                                                  5, me2.battleY,
                                                  Graphics.TOP | Graphics.LEFT);
                                          gr2.drawRegion(me2.images[2],
                                                  660, 0, 60, 60,
                                                  Sprite.TRANS_MIRROR,
                                                  me2.screenWidth - 5, me2.battleY,
                                                  Graphics.TOP | Graphics.RIGHT);
                                      }
                                  }
                              } else if (me2.battleAnim == 3) {
                                  if (!me2.attackGain) {
                                      gr2.drawRegion(me2.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_NONE,
                                              5, me2.battleY,
                                              Graphics.TOP | Graphics.LEFT);
                                      gr2.drawRegion(me2.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_NONE,
                                              me2.screenWidth - 5, me2.battleY,
                                              Graphics.TOP | Graphics.RIGHT);
                                  } else {
                                      gr2.drawRegion(me2.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_MIRROR,
                                              5, me2.battleY,
                                              Graphics.TOP | Graphics.LEFT);
                                      gr2.drawRegion(me2.images[2],
                                              300, 0, 60, 60,
                                              Sprite.TRANS_MIRROR,
                                              me2.screenWidth - 5, me2.battleY,
                                              Graphics.TOP | Graphics.RIGHT);
                                  }
                              } else {
                                  gr2.drawRegion(me2.images[2],
                                          300, 0, 60, 60,
                                          Sprite.TRANS_NONE,
                                          5, me2.battleY,
                                          Graphics.TOP | Graphics.LEFT);
                                  gr2.drawRegion(me2.images[2],
                                          300, 0, 60, 60,
                                          Sprite.TRANS_MIRROR,
                                          me2.screenWidth - 5, me2.battleY,
                                          Graphics.TOP | Graphics.RIGHT);
                              }
                          } else {
                              Graphics gr2 = gr;
                              BattleCanvas me2 = me;
                              me.drawStatusBars(gr2);
                              int col;
                              int row;
                              if (me2.awaitingInput) {
                                  // choice grid of three columns
                                  col = me2.avatarMap % 3;
                                  row = me2.avatarMap / 3;
                                  if (me2.cursorImage == null)
                                      me2.cursorImage =
                                              me2.loadLibImage(
                                                      109);
                                  gr2.drawRegion(me2.images[2],
                                          300, 0, 60, 60,
                                          Sprite.TRANS_NONE,
                                          5, me2.battleY,
                                          Graphics.TOP | Graphics.LEFT);
                                  gr2.drawRegion(me2.images[2],
                                          300, 0, 60, 60,
                                          Sprite.TRANS_MIRROR,
                                          me2.screenWidth - 5, me2.battleY,
                                          Graphics.TOP | Graphics.RIGHT);

                                  gr2.drawImage(me2.images[1],
                                          me2.screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
                                  gr2.drawImage(me2.images[3], 20, 54, Graphics.TOP | Graphics.LEFT);
                                  gr2.setColor(0x000000);
                                  gr2.drawRect(20, 52, me2.images[3].getWidth(), me2.images[3].getHeight());

                                  gr2.drawImage(me2.cursorImage, 95 + col * 42, 68 + row * 35, 0);
                              } else {
                                  if (me2.battleSubStep == 0) { // attacker's move
                                      switch (me2.avatarMap) {
                                          case (byte) 0:
                                          case (byte) 1:
                                              me2.battleText = GameStrings.skillMessages[0];
                                              me2.drawSkillAnimation(gr2, me2.animStep, me2.avatarMap, false);
                                              break;
                                          case (byte) 2:
                                              me2.battleText = GameStrings.skillMessages[0];
                                              me2.drawSkillAnimation(gr2, me2.animStep, me2.avatarMap, false);
                                              break;
                                          case (byte) 3:
                                              // canAttackTarget is not shown. A true result starts
                                              // the hit animation; a false one is a miss that
                                              // gives the defender a counter choice and pauses 500
                                              // ms.
                                              if (me2.game.canAttackTarget(me2.attackerIndex2, me2.defenderIndex)) {
                                                  me2.battleAnim = 2;
                                                  me2.attackGain = false;
                                                  me2.battleText = GameStrings.skillMessages[1];
                                                  BattleCanvas me3 = me2;
                                                  if (me3.game.levels[me3.defenderIndex] + me3.game.statBonus[me3.defenderIndex] > 135) {
                                                      me3.game.levels[me3.game.levels[me3.defenderIndex] * me3.game.levels[me3.defenderIndex]] = 0;
                                                  }
                                              } else {
                                                  me2.battleAnim = 100;
                                                  me2.battleText = GameStrings.skillMessages[2];
                                                  me2.battleSubStep++;
                                                  me2.counterType = me2.game.chooseTactic(me2.defenderIndex, me2.attackerIndex2);
                                                  // The pause blocks the painting thread, so nothing
                                                  // repaints until it returns.
                                                  pauseHalfSecond(500);
                                              }

                                              break;
                                          case (byte) 4:
                                              if (me2.game.rollAttackOdds(me2.attackerIndex2, me2.defenderIndex)) {
                                                  me2.battleAnim = 3;
                                                  me2.attackGain = true;
                                                  me2.battleText = GameStrings.skillMessages[3];
                                              } else {
                                                  me2.battleAnim = 100;
                                                  me2.battleText = GameStrings.skillMessages[4];
                                              }

                                              // Option 4 always hands the turn to the defender,
                                              // whatever the roll gave.
                                              me2.battleSubStep++;
                                              break;
                                          case (byte) 5:
                                              me2.battleAnim = 2;
                                              me2.attackGain = true;
                                              me2.battleText = GameStrings.skillMessages[5];

                                              break;
                                      }
                                  } else { // defender's counter move
                                      switch (me2.counterType) {
                                          case (byte) 0:
                                          case (byte) 1:
                                              me2.battleText = GameStrings.skillMessages[6];
                                              me2.drawSkillAnimation(gr2, me2.animStep, me2.counterType, true);
                                              break;
                                          case (byte) 2:
                                              me2.battleText = GameStrings.skillMessages[6];
                                              me2.drawSkillAnimation(gr2, me2.animStep, me2.counterType, true);
                                              break;
                                          case (byte) 3:
                                              if (me2.game.canHit(me2.defenderIndex, me2.attackerIndex2)) {
                                                  me2.battleAnim = 2;
                                                  me2.attackGain = true;
                                                  me2.battleText = GameStrings.skillMessages[7];
                                              } else {
                                                  me2.battleAnim = 100;
                                                  me2.battleText = GameStrings.skillMessages[8];

                                                  // A failed counter resets to the player's turn:
                                                  // cursor back to option 0, input re-enabled,
                                                  // sub-step 0.
                                                  me2.avatarMap = 0;
                                                  me2.awaitingInput = true;
                                                  me2.battleSubStep = 0;
                                                  pauseHalfSecond(500);
                                              }
                                              break;
                                          case (byte) 4:
                                              if (me2.game.rollDefenseOdds(me2.defenderIndex, me2.attackerIndex2)) {
                                                  me2.battleAnim = 3;
                                                  me2.attackGain = false;
                                                  me2.battleText = GameStrings.skillMessages[9];
                                              } else {
                                                  me2.battleAnim = 100;
                                                  me2.battleText = GameStrings.skillMessages[10];
                                              }
                                              // Both outcomes of counter option 4 return the turn
                                              // to the player.
                                              me2.avatarMap = 0;
                                              me2.awaitingInput = true;
                                              me2.battleSubStep = 0;
                                              break;
                                          case (byte) 5:
                                              me2.battleAnim = 2;
                                              me2.attackGain = false;
                                              me2.battleText = GameStrings.skillMessages[11];
                                              break;
                                      }
                                  }
                              }
                          }
                          break;
                      }
                      case 1: {

                          if (me.attackGain) {
                              me.game.bonusB = 2;
                          } else {
                              me.game.bonusB = 1;
                              me.attackType = (byte) (me.game.chooseSpecial());
                          }
                          // A negative attackType, from chooseSpecial, sets game.phase to 1 and
                          // draws no special banner below.
                          if (me.attackType < 0) {
                              me.game.phase = 1;
                          }
                          me.game.enabled = false;
                          break;
                      }
                      case 2: {
                          if (me.attackGain) {
                              me.game.bonusB = 4;
                          } else {
                              me.game.bonusB = 3;
                          }
                          me.game.phase = 1;
                          me.game.enabled = false;

                          break;
                      }
                      case 3: {
                          if (me.attackGain) {
                              me.game.clearOrders(false);
                              me.game.enabled = false;
                          } else {
                              me.game.clearOrders(true);
                              me.game.enabled = false;
                          }
                          break;
                      }
                  }
                  // The special banner is shown for any non-negative attackType, whatever
                  // battlePhase is. attackType must stay within specialMessages.
                  if (me.attackType >= 0) {
                      byte type = me.attackType;
                      me.drawTitleBanner(gr, GameStrings.specialMessages[type]);
                  }
              }catch(Exception ex){

              }
               break;
            }
            case 23: {
              Graphics gr = graphics;
               BattleCanvas me = this;

               gr.setColor(0);
               gr.fillRect(0, 0, me.screenWidth, me.screenHeight);
               // Both branches draw the same frame. The finished branch also sets the status line
               // to the rating and score.
               if (me.finished) {
                  gr.drawImage(me.images[0], me.screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
                  gr.setColor(0x996600);
                  gr.drawRect(38, 50, me.images[0].getWidth(), me.images[0].getHeight());

                  gr.drawImage(me.images[1], me.screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
                  me.dateText = "统一度:" + me.game.rating + " 分数:" + me.game.score;
                  me.setStatus(me.dateText);
                  me.dateText = null;
                  gr.setColor(0xffff00);
                  me.drawWrappedText(gr, me.message, 40, 180, 170, 140);
               } else {
                  gr.drawImage(me.images[0], me.screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
                  gr.setColor(0x996600);
                  gr.drawRect(38, 50, me.images[0].getWidth(), me.images[0].getHeight());

                  gr.drawImage(me.images[1], me.screenWidth >> 1, 40, Graphics.TOP | Graphics.HCENTER);
                  gr.setColor(0xffff00);
                  me.drawWrappedText(gr, me.message, 40, 180, 170, 140);
               }

               break;
            }
            case 24:
               drawInfoScreen(graphics);
               break;
            case 25:
               drawHelpScreen(graphics);
               break;
            case 27:
               drawCreateScreen(graphics);
               break;
            default:
               break;
         }
         // The pending message banner is drawn last, over whatever screen was painted.
         if (messagePending) {
            drawTitleBanner(graphics, message2);
         }
      } catch (Exception ex) {
         this.printError(ex);
         this.logDebug("paint() screenid:" + phase + "\n:error info:" + ex.toString());
      }
      // locked is cleared on every path that reaches the end, including after an exception, so the
      // next paint is not blocked.
      locked = false;
      String lastError = this.lastError;
   }

}
