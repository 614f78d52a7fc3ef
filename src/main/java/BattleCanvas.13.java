import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Game-screen canvas: draws the strategy map, record slots, help text and the custom-general
 * creation screen, handles record-menu keys, plays MIDI music, and returns the display to itself
 * after the name form is confirmed.
 */
public final class BattleCanvas extends GameCanvas implements CommandListener{
	
	public boolean init2 = false;
	private Random random;
	private byte stateCode;
	private Image[] images;
	private Image cursorImage;
	private Image dialogImage;
	private Image buttonImage;
	private Image titleImage;
	private Image overlayImage;
	private Image backgroundImage;
	private Image panelImage;
	private Image borderImage;
	private GameState game;
	private int screenWidth, screenHeight;
	private byte menuIndex;
	private boolean messagePending, confirming;
	private byte hintIndex, buttonIndex;
	private byte actionD, actionE;
	private String message, message2;
	private byte[] statusFlags;
	private byte[][] cityGrid;
	private boolean closeRequested;
	private Sango game2;
	private byte subMode, savedMode;
	private String pendingText;
	public boolean enabled;
	private Form createForm;
	private String dateText;
	private short[] layoutCoords;
	private byte createStep;
	private boolean hasNetwork;
	private byte maxStatValue;
	
	   private Command okCommand;
	   private  TextField nameField,     ageField,       passwordField;
	private byte[][] statValues;
	private byte[] assignedPoints;
	boolean busy3, endTurn;
	public byte mode;
	 private byte keyAction;
	 public short attackerIndex2, armyLevel;
	 boolean  flagS, busy4;
	
	 private static final int 
	TITLE_Y = 70, RECORD_START_Y = 120, STATUS_Y = 253, STATUS_CENTER_Y = 105;
	private byte createIndex;
	private boolean editorOpen;
	private String inputName; 
	private boolean debug;
	public byte speed, difficulty;
	public boolean arrowShown, exitRequested;
	private static final int NAME_FIELD_Y = 126, NAME_X = 177; 
	private static final int FRAME_Y = 76, TEAM_ROW_Y = 205, FRAME_H = 20; 
	private int charsPerLine;
    /**
     * Ids above 228 are custom generals: id 229 maps to customAvatarIds[0], 230 to [1], so the
     * array must cover every id findFreeSlot can hand out (229..231).
     */
    private Image loadAvatar(short id){
    	if(id > 228){
    		id = game.customAvatarIds[id-229];
    	}
    	Image img = loadImage(id);
		return img;
	}
    /**
     * Loads "/<id>.png" from the jar; returns null if it is missing or fails to decode, so callers
     * must cope with a null image.
     */
    private Image loadImage(short id){
    	Image b = null;
		String s = "/"+id+".png";
    	try{
    		b =  Image.createImage(s);
    	}catch(Exception e){
    		logDebug("Load avatar2 error - "+id);
    	}
    	return b;
	}
    private void logDebug(String s)
    {
        if(debug)
            System.out.println(s);
    }
    /**
     * Draws a small two-part flag in palette colour gs at y = hmm; the x position is fixed at
     * 55..67 and wdw is not used. gs must be a valid palette index (0..11).
     */
    private void drawColorMark(Graphics g, byte gs, int wdw, int hmm)
    {
        g.setColor(0xfcfcfc);
        g.fillRect(58, hmm, 6, 3);
        g.fillRect(55, hmm+3, 12, 8);
        g.setColor(palette[gs]);
		g.fillRect(59, hmm+1, 4, 2);
		g.fillRect(56, hmm+4, 10, 6);
        g.setColor(0xffffff);
		
    }
    /**
     * Grid cells are 4 pixels apart, so cell (cx, cy) = (10, 5) gives an 8x8 fill at (36, 16),
     * framed by a 9x9 outline and a 5x5 inner outline.
     */
    private void drawCityMarker(Graphics g, byte b, int cx, int cy)
    {
        g.setColor(palette[b]);
        g.fillRect((cx<<2)-4, (cy<<2)-4, 8, 8);
        g.setColor(0);
        g.drawRect((cx<<2)-5, (cy<<2)-5, 9, 9);
        g.drawRect((cx<<2)-3, (cy<<2)-3, 5, 5);
        g.setColor(0xffffff);
    }
    /**
     * The status line shows the active ruler's thinking text whenever it is not the player's turn;
     * otherwise message keeps whatever updateCityInfo last set.
     */
    private void drawStrategyView(Graphics g) {
        if(game.activeRuler != game.playerRuler)
            message = game.generalNames[game.rulerGenerals[game.activeRuler]]+" 战略中.....";


        g.drawImage(images[0], 0, 0, 20);
        if(game.state == 4) {
            drawCenteredText(g, Texts.titles[3][3]);
        } else if(game.state == 111 || game.state == 112) {
            drawCenteredText(g, "选城建都");
        }else {
            drawDate(g);
        }

        // cityGrid is indexed [row][column], so jt is x and it is y when passed to drawCityMarker.
        // A value of 0 means no city in that cell.
        for(byte it=0; it<cityGrid.length; it++) {
            for(byte jt=0; jt<cityGrid[it].length; jt++) {
                if(cityGrid[it][jt]>0) {
                    if(game.cityLords[cityGrid[it][jt]]>0) {
                        // Ruler slots 1..8 are searched for the general who holds the city; a lord
                        // matching no ruler slot draws no marker. Cities without a lord use
                        // palette colour 0.
                        for(byte rt=1; rt<9; rt++) {
                            if(game.cityLords[cityGrid[it][jt]] == game.rulerGenerals[rt])
                                drawCityMarker(g, game.rulerColors[rt], jt, it);
                        }
                    }else {
                        drawCityMarker(g, (byte)0, jt, it);
                    }
                }
            }
        }

        drawStatusLine(g);
        // The cursor is shown only on the player's turn, or in state 112 while choosing a capital;
        // (actionD, actionE) is the cursor cell in grid units.
        if(game.activeRuler == game.playerRuler || game.state == 112)  {
            g.drawImage(images[1], (actionD<<2)-1, (actionE<<2)-1, 20);
        }
    }
    /**
     * Builds the status text for the cell under the cursor. An occupied cell shows city, lord and
     * ally tag; an empty cell shows a hint chosen by game.state.
     */
    private void updateCityInfo() {
        String s;
        if(cityGrid[actionE][actionD]>0) {
            s = "城池: "+game.cityNames[cityGrid[actionE][actionD]];
            if(game.cityLords[cityGrid[actionE][actionD]]>0)
                s = s+" 君主:"+game.generalNames[game.cityLords[cityGrid[actionE][actionD]]];
            if(game.isAlly(game.cityRulers[cityGrid[actionE][actionD]]))
                s = s+"(盟)";
        }else if(game.state ==1 || game.state ==20
                || game.state ==12 || game.state ==21) {
            s = "请选择目的城池";
        }else if(game.state ==22) {
            s = Texts.emptyCellHint;
        }else if(game.state ==3) {
            s = "大王欲攻打何城?";
        }else if(game.state ==4){
            s = "请选择侦查的城池";
        }else if(game.state == 111) {
            s = Texts.capitalCellHint;
      }else  {
            s = "大王,请对臣民们下令";
        }
        message = s;
    }
    private void drawDate(Graphics g) {

        // month%13 keeps the shown month in 0..12 even if the counter has run past 12.
        dateText = game.year+"年"+(game.month%13)+"月";
        drawCenteredText( g,dateText);
        dateText = null;
	  }
    private void drawTitleBanner(Graphics g, String text) {
        if(dialogImage == null)
            dialogImage = loadLibImage(20);

        // Anchor 17 is HCENTER|TOP, so the dialog is centred horizontally with its top at TITLE_Y.
        g.drawImage(dialogImage, screenWidth>>1, TITLE_Y, 17);
        g.setColor(0xffffff);
        drawWrappedText(g, text, 50, 85, 150, 100);

    }
	  /**
	   * Two-button confirm dialog; buttonIndex (0 or 1) moves the cursor 50 pixels between the
	   * buttons at x 65 and 115.
	   */
	  private void drawConfirmDialog(Graphics g, String text){
		  if(dialogImage == null)
	            dialogImage = loadLibImage(20);
		  if(buttonImage == null)
	            buttonImage = loadLibImage(14);
		  g.setColor(0xffffff);
		    g.drawImage(dialogImage, screenWidth>>1, TITLE_Y, 17);

		    drawWrappedText(g, text, 50, 85, 150, 100);
		    g.drawImage(cursorImage, 65+50*buttonIndex, 135, 0);		   
		    g.drawRegion(buttonImage, 0, 0, 29, 17, 0, FRAME_Y, 130, FRAME_H);
		    g.drawRegion(buttonImage, 29, 0, 29, 17, 0, FRAME_Y+50, 130, FRAME_H);
	  }
	  private final void drawCenteredText(Graphics g, String s) {
		  g.setColor(0xf85952);
        g.drawString(s, screenWidth>>1, 1, 17);
	
	}
	    /**
	     * In state 4 the cursor is left alone once it has moved off column 0. The break exits only
	     * the inner loop, so if currentCity occurs more than once the last match wins.
	     */
	    public final void focusCurrentCity() {
	        if(game.state == 4 && actionD != 0)
	            return;

	        for(byte it=0; it<cityGrid.length; it++) {
	            for(byte jt=0; jt<cityGrid[it].length; jt++) {
	                if(cityGrid[it][jt]  == game.currentCity) {
	                    actionD = jt;
	                    actionE = it;
	                    break;
	                }
	            }
	        }
	    }
	    public final void requestClose() {
	        closeRequested = true;
	    }
	    /**
	     * Always sleeps 500 ms; the argument is not used.
	     */
	    private static void pauseHalfSecond(int i)
	    {
	        try
	        {
	            Thread.sleep(500L);
	        }
	        catch(InterruptedException interruptedexception)
	        {
	            interruptedexception.printStackTrace();
	        }
	    }
	    private void setStatus(String str) {
	        message = str;
	    }
	    private boolean hasSelection;
	    private void drawStatusLine(Graphics g)
	    {
	        g.setColor(0);
	        g.drawString(message, screenWidth>>1, screenHeight-2, 33);
	    }
	    private int firstLine;
	      private int lastTick;
	      private int damageTaken;
	    //显示多行字符串
	    private final void drawWrappedText(Graphics g, String text, int startX, int startY, int topX, int topY)
	    {
	    	g.setClip(startX,startY,  topX,  topY);
	      
	    	// Example: a 150-pixel box with 12-pixel characters gives 12 characters per line; a
	    	// 100-pixel box with 14-pixel lines gives 7 visible lines.
	    	charsPerLine = topX/ charWidth;
	    	damageTaken = topY / lineHeight;
	      // Total line count, rounded up: 25 characters at 12 per line gives 3 lines. An empty
	      // string gives 0 lines, and nothing is drawn.
	      lastTick = ((text.length() - 1)/charsPerLine)+1;
	      int end = firstLine + damageTaken;
	      if( end > lastTick)
	          end = lastTick;

	      for(int i1 = firstLine; i1 < end; i1++){
	          int st = i1 * charsPerLine;
	          int end2 = st + charsPerLine;
	          if(end2 > text.length())
	              end2 = text.length();
	          // Lines are centred on the screen, not on the box; the clip set above cuts off
	          // anything outside the box.
	          g.drawString(text.substring(st, end2), screenWidth >> 1, startY+lineHeight*((i1 - firstLine) % damageTaken), 17);
	      }

	      // The clip must be reset here, or the scroll arrows and everything drawn later would be
	      // cut to the text box.
	      g.setClip(0, 0, screenWidth, screenHeight);		
	      // Scroll arrows appear only when the text is longer than the box: an up arrow if lines
	      // are hidden above, a down arrow if lines are hidden below.
	      if(lastTick > damageTaken)
	      {
	        if(cursorImage == null)
	          cursorImage = loadLibImage(109);
	        if(firstLine > 0)
	          g.drawRegion(cursorImage, 0, 0, 6, 8, 6, screenWidth >> 1, 20, 17);
	        if(end < lastTick)
	          g.drawRegion(cursorImage, 0, 0, 6, 8, 5, screenWidth >> 1, screenHeight - 20, 33);
	      }
	      
	    }
	
	    private Player musicPlayer;
        private VolumeControl volumeControl;
        private byte musicId;
        /**
         * Loads "/<id>.mid" and loops it. The player must be realized before setVolume, because
         * setVolume does nothing while the player state is still 0.
         */
        private void playMusic( int i) {       
             musicId = (byte)i;
             String s = "/"+musicId+".mid";
             try {
            	 musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(s),"audio/midi");
                 musicPlayer.realize();
 				 setVolume(pendingAction);
 				 musicPlayer.setLoopCount(10);
 				 musicPlayer.start();	
 				 System.gc(); 
             } catch(Exception e) {
                 logDebug("music error:"+e.toString());
         }  
        }
        private void stopMusic() {
            try {
                // Throws NullPointerException, which is not caught here, if no music was started.
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
                musicId = 0;
            } catch(MediaException e) {
                logDebug("close Music error:"+e.toString());
            }
        }
    private byte pendingAction;
    private void setVolume( byte byte0) {
        if((musicPlayer != null) && (musicPlayer.getState() > 0)) {
            volumeControl = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
            // Level is 10 + 20*n, so n = 0..4 maps to volume 10..90.
            volumeControl.setLevel(10 + byte0 * 20);
        }
    }
    private void loadTextData() {
        // The fixed seed 0x58 must match the one used when the resource was written, since each
        // byte is decoded with the next value of this generator. The decoded bytes are kept in
        // saveData for drawHelpScreen.
        byte abyte0[] = game.readResource("/lib202.jg");
        saveData = new byte[abyte0.length];
        Random random = new Random(0x58L);
        for(int i = 0; i < abyte0.length; i++)
        {
            abyte0[i] = GameState.decryptByte(abyte0[i], random);
            saveData[i] = abyte0[i];
        }

    }
    private void drawHelpScreen(Graphics g) {
        if(backgroundImage == null)
            backgroundImage = loadLibImage(302);
        
        g.drawImage(backgroundImage, 0, 0, 0);
        drawStatusLine(g);
        byte abyte[] = {
	            -27, -123, -77, -28, -70, -114, -26, -72, -72, -26,
	            -120, -113
	        };
        String text = null;
        try
        {
            text = new String(abyte,  "utf-8");
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            unsupportedencodingexception.printStackTrace();
        }
	        drawCenteredText(g,text);
	        g.setColor(0x000000);
	        initFont(g, (byte)0);
	        String htext = null;
	        try
	        {
	        	htext = new String(saveData,  "utf-8");
	        }
	        catch(UnsupportedEncodingException unsupportedencodingexception)
	        {
	            unsupportedencodingexception.printStackTrace();
	        }
		    String offset[] = new String[5];
		    // The help text is split at fixed character offsets (11, 25, 39, 50), so it must be at
		    // least 50 characters long, or substring throws. loadTextData must have run first, or
		    // saveData is null.
		    offset[0] = htext.substring(0, 11);
		    offset[1] = htext.substring(11, 25);
		    offset[2] = htext.substring(25, 39);
		    offset[3] = htext.substring(39, 50);
		    offset[4] = htext.substring(50, htext.length());
	        for(int i = 0; i < offset.length; i++) {
	        	g.drawString(offset[i], 25, 35+i*20, 0);
	        }
	        
	    }
    private byte[] saveData;
    private Font font;/**字体*/
    private int lineHeight;
    private int charWidth;
    private void initFont(Graphics g, byte style){
	    	// The same small system font is always used; the style argument is ignored.
	    	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);		    
		    g.setFont(font);
		    // A CJK glyph is measured so drawWrappedText wraps by full-width character count.
		    charWidth = font.charWidth('爱');
		    lineHeight = font.getHeight();
	    }
    
	public static void printError(Exception _message) {
		_message.toString();
	}
    private byte[] randomStats() {//随机属性 
		Random rand = new Random();
		byte[] attr = new byte[6]; 
		for(byte i = 0; i<6; i++) { 
		// Gives values 1..100, then capped at maxStatValue.
		attr[i] =(byte) ((Math.abs(rand.nextInt()) % 1000) / 10 + 1); 
		if(attr[i]> maxStatValue) attr[i]= maxStatValue; 
		} 
		return attr; 
	   }
    private short[] cachedShorts;
    private short cachedCount;
    private short[] randomSkills() {//随机技能 
		short[] skill = new short[4]; 
		int numSkills=0; 
		for(int i=0; i<4; i++) { 
		numSkills = 0; 
		// Two times out of three a skill is drawn: 2<<(n-1) with n in 1..10 sets one bit from 1 to
		// 10 (values 2..1024). Otherwise the skill is 0. This relies on nextRandom() not being
		// negative, since a negative n would give a bad shift.
		if((nextRandom() % 3) > 0) {//66%
		numSkills = 1+nextRandom() % 10;
		}
		skill[i]=0; 
		if(numSkills > 0) {		
		skill[i]+=2<<(numSkills-1); 
		} 
		} 

		return skill; 
		} 
    private int[] palette ={
	            0xffffff, 0x32cd32, 0x2f2f4f, 0x7fff, 0xffff00, 0x9932cd, 
	       0xff2400, 0xbc1717, 0xe72167, 0x21bce7, 0x8de721, 0x636363
	        };
    public final void commandAction(Command command, Displayable displayable) {
		  if(command == okCommand) {
			  if(displayable == null) {
		    	  ageField.getString(); 
				} else if(displayable == null) {
					passwordField.getString();
				}else if(displayable == createForm){
		    	  inputName = nameField.getString().trim(); 
		    	  // Checks the typed name against every general from id 1 up to the first free
		    	  // custom slot. A duplicate clears the name and queues an error message. When no
		    	  // slot is free (0), nothing is checked.
		    	  for(short m = 1;   m<findFreeSlot(); m++){
		    		  if(inputName.compareTo(game.generalNames[m]) == 0){
								messagePending = true;
                                message2 = "武将名重复!";
                                inputName = "";
                                break;
						}
		    	  }
			  	}			 
	   }
	   // Always switches the display back to this canvas, whichever command was pressed.
	   Display.getDisplay(game2).setCurrent(this);
    }
	   /**
	    * Returns the first unused custom general id among 229..231, or 0 when all three are taken.
	    */
	   private short findFreeSlot() {
			for(short m = 229;m < 229+3; m++){
				if(game.generalStatus[m] == 0){
					return m;
				}
			}
			return 0;
		} 
	   private short randomSkill() {//随机技能 
			int numSkills=0; 
			if((nextRandom() % 3) > 0) {//66%
				numSkills = 1+nextRandom() % 10;
			}
			int skill=0; 
			if(numSkills > 0) {		
			skill+=2<<(numSkills-1); 
			} 
			return (short)skill; 
	  }
	private void drawCreateScreen(Graphics g) {

	        g.drawImage(backgroundImage, 0, 0, 0);
	        g.drawImage(images[0], screenWidth>>1,30,17);
	        drawCenteredText(g,"自建武将");
	        message = "设置自建武将参数";
	        drawStatusLine(g);
	        if(createStep == 0) {
	            g.setColor(0xffff33);
	        }else {
	            g.setColor(0xffffff);
	        }
	        if(createIndex < 2) {
	            g.drawRect(31+createIndex*72, TITLE_Y, 46, 25);
	        }else {
	            g.drawRect(167, TITLE_Y, 46, 25);
	        }
	        g.drawImage(images[1], 34, NAME_FIELD_Y,0);

            g.setColor(0xffff33);
            g.drawString(String.valueOf(statValues[createIndex][6]), 143, STATUS_Y, 17);
	        
	        g.setColor(0xf85952);
	        for(byte it=0; it<4; it++) {
	            // layoutCoords holds rectangles of four entries (x, y, w, h); stats 0..3 are drawn
	            // in rectangles 2..5, and stats 4 and 5 use rectangle 6 (entries 24..27).
	            g.drawString(String.valueOf(statValues[createIndex][it]), layoutCoords[(0+it+2)<<2]+15, layoutCoords[((0+it+2)<<2)+1]+2, 17);
	        }

	        g.drawString(String.valueOf(statValues[createIndex][4]), layoutCoords[24]+15, layoutCoords[25]+3, 17);
	        g.drawString(String.valueOf(statValues[createIndex][5]), layoutCoords[26]+15, layoutCoords[27]+3, 17);
	        g.drawString(inputName, NAME_X, NAME_FIELD_Y-2, 17);

	        if(createStep == 1) {
	            g.setColor(0xffff33);
	            if(editorOpen) {
	                g.setColor(0xf85952);
	            }
	            if(menuIndex<6) {
	                g.drawRect(layoutCoords[(menuIndex<<2)], layoutCoords[(menuIndex<<2)+1], layoutCoords[(menuIndex<<2)+2], layoutCoords[(menuIndex<<2)+3]);
	            }
	            if(menuIndex == 6) g.drawRect(124, 203, 29, 23);
	            if(menuIndex == 7) g.drawRect(124+56, 203, 29, 23);
	            if(hasNetwork) {
	                g.setColor(0xf85952);
	                g.drawRect(121, STATUS_Y, 43, 19);
	            }
	        }
	        if(init2)
	        {	
	        	int x = 30;
	            for(int i = 0; i < 4; i++)
	            {
	                // the first set bit from the top of each skill mask picks the name shown
	                for(byte j = 0; j < 10; j++){
	                	// Bit 10-j is tested for j = 0..9, so bits 10 down to 1 are checked,
	                	// matching the masks built by randomSkill.
	                	if((cachedShorts[i] >> (10 - (j)) & 1) == 1){
	                		g.setColor(0xf85952);
	                		g.drawString(Texts.skillNames[i][j], x, STATUS_CENTER_Y, 0);
	                		x += 36;	
	                		break;
	                	}
	                }
	            }
	            g.setColor(0xf85952);
                g.drawString(String.valueOf(cachedCount), 40, 50, 0);
                for(int i = 0; i < 3; i++){
                	switch(assignedPoints[i]){            	
                		 case 0:g.drawString(Texts.traitNames[0], 40+i*14, TEAM_ROW_Y, 0);break;
                		 case 1:g.drawString(Texts.traitNames[1], 40+i*14, TEAM_ROW_Y, 0);break;
                		 case 2:g.drawString(Texts.traitNames[2], 40+i*14, TEAM_ROW_Y, 0);break;
                		 case 3:g.drawString(Texts.traitNames[3], 40+i*14, TEAM_ROW_Y, 0);break;

                	}
                }
	            
	        }
	        if(createStep == 2) {
	            drawConfirmButtons(g,hintIndex);
	        }
	    }
	    private final void drawRecordScreen(Graphics g) {

	        g.drawImage(backgroundImage, 0, 0, 20);
	        g.drawImage(titleImage, screenWidth>>1, 60, 17);
	        drawStatusLine(g);

	        if(game.state == 22) {
	            drawCenteredText(g, Texts.titles[5][0]);
	        }else  {
	            drawCenteredText(g, Texts.titles[5][1]);
	            if(isRecordsEmpty()) {
	                g.setColor(0xffff00);
	                g.drawString("无存储记录", screenWidth>>1, RECORD_START_Y, 17);
	                return;
	            }
	        }

	        // Three slots, 25 pixels apart. The highlighted slot is red and has the cursor image
	        // beside it.
	        for(byte it=0; it<3; it++) {
	            if(menuIndex == it) {
	                g.setColor(0xf85952);
	                g.drawImage(cursorImage, 45, 95+it*25, 20);
	            }else {
	                g.setColor(0xffffff);
	            }
	            if(game.recordFlags[it] == 0) {
	                g.drawString("空记录", screenWidth>>1, 90+it*25, 17);
	            }else {
	                g.drawString(game.recordTitles[it]+"  "+game.recordYears[it]+"年"+game.recordMonths[it]+"月", screenWidth>>1, 90+it*25, 17);
	            }
	        }
	        if(confirming) {
	            drawConfirmButtons(g,hintIndex);
	        }
	    }
	    private static final int MAX_RECORDS = 3;
	    private final boolean isRecordsEmpty() {
	        for(byte it=0; it<MAX_RECORDS; it++) {
	            if(game.recordFlags[it]  != 0)
	                return false;
	        }
	        return true;
	    }
	    /**
	     * One key press only dismisses a pending message. Otherwise: 1/2 move between the three
	     * slots, 4/8 toggle the yes/no choice, 16 selects, and 32 backs out with selectRecord(5).
	     */
	    private final void handleKey() {
			  if(messagePending) {
	            messagePending = false;
	            return;
	        }

	        switch(keyAction) {
	            case 1:
	                if(!confirming && menuIndex>0)
	                    menuIndex-- ;
	                break;
	            case 2:
	                if(!confirming && menuIndex<MAX_RECORDS-1)
	                    menuIndex++;
	                break;
	            case 4:
	                if(confirming)
	                    hintIndex = (byte)(hintIndex ^ 1);
	                break;
	            case 8:
	                if(confirming)
	                    hintIndex = (byte)(hintIndex ^ 1);
	                break;
	            case 16:
	                // When loading (state 23) and no records exist, fire backs out at once.
	                if(isRecordsEmpty() && game.state == 23)
	                    game.selectRecord(5);
	                if(confirming) {
	                    if(hintIndex == 0) {
	                        if(game.state == 22) {
	                            game.selectRecord(menuIndex);
	                        }else if(game.state == 23 && game.recordFlags[menuIndex] != 0) {
	                            game.selectRecord(menuIndex);
	                        }
	                    }else {
	                        game.selectRecord(5);
	                    }
	                }else {
	                    logDebug(game.state+"-"+game.recordFlags[menuIndex] );
	                        // Saving (state 22) may ask to confirm on any slot; loading asks only
	                        // on a filled slot.
	                        if(game.recordFlags[menuIndex] != 0 || game.state == 22) {
	                            confirming = true;
	                        }
	                }
	                break;
	            case 32:
	                game.selectRecord(5);
	                break;
	        }
	    }
}
