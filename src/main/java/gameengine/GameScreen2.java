/*
 * Drives the game's display: a background thread repaints the canvas about every 90 ms, and each
 * paint either runs the splash countdown or hands the Graphics to the current scene to render. The
 * constructor sizes the screen, loads images, fonts and looping MIDI music, and builds the scenes,
 * layers and sine table before it starts the loop thread. Key presses are remapped to shared
 * negative codes before reaching the scene, while the raw codes also feed a hidden key sequence
 * that opens an information box. Helpers for drawing, text wrapping, a fixed sprite pool, random
 * numbers and record-store flags are shared through this canvas.
 */
package gameengine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ServiceClient;

/**
* Main game canvas: runs the frame loop, shows the splash screen and
* passes input to the current scene.
* */


final class GameScreen2 extends Canvas implements Runnable {

    /**
     * levelScene is compared by identity in showNotify and hideNotify to decide whether its
     * screenState is changed.
     */
    GameScreen levelScene = null;
    Transition transition = null;
    HelpScene helpScene = null;
    
    /**
     * Music is started or stopped only while this is 1; the code here only reads it.
     */
    private static byte midiState = 1;
    
    GameMidlet midlet;
    /**
     * Set only for the length of a paint call so the draw helpers have a target; it is null at
     * other times, and then drawSprite and drawSpriteClipped do nothing.
     */
    public Graphics graphics = null;
    public Scene scene = null;
    
    /**
     * Fixed pool of 25 sprites created in the constructor and reused; acquireSprite fills slots in
     * order and resetSprites empties them.
     */
    private Sprite[ ] sprites;
    
    Layer npcLayer = null;
    Layer gunmanLayer = null;
    Layer playerLayer = null;
    Layer lightLayer = null;
    Layer bossLayer = null;
    Layer effectLayer = null;
    Layer trapLayer = null;
  
    /** The midi player. */
    private MidiPlayer midi;
    
    
    
    /** The splash images. */
    private Image bboxImage, splashImage;

    /**
     * Written by ConnectThread: connectReady turns true once the connector has been queried, and
     * connectStatus then holds its answer.
     */
    static boolean connectReady = false;
	static boolean connectStatus = false;

	ServiceClient connector;

    /** The width of the screen. */
    static int screenWidth,screenHeight;
    
    /** The amount of milliseconds we wait before drawing the next frame. */
    private static int frameDelay = 90;

      public String appId ;
	public String contentId ;
    /** True if the game is currently paused. */
    private boolean paused = false;
    
    
    /** True if the game loop is not running. */
    boolean exiting = true;
    
    /**
     * Order matters here: screen size, sprite pool, images, fonts, scenes, music, layers and
     * tables are set up before the loop thread starts at the end, because the first paint already
     * reads splashImage and transition.
     */
    protected GameScreen2(GameMidlet midlet) {
		this.midlet = midlet;
		// Target handset model; selects the screen size.
		String phoneModel = "N73";
		// With the model fixed to N73 the chain below picks 240 by 320; V300 and E398 keep width
		// 176, and an unlisted model keeps width 176 and takes the height the canvas reports.
		screenWidth = 176;
		if(phoneModel.equals("V300")||phoneModel.equals("E398")){
			screenHeight = 204;
		}else if(phoneModel.equals("K700")){
			screenWidth = 176;
			screenHeight = 208;
		}else if(phoneModel.equals("S60")){
			screenWidth = 176;
			screenHeight = 208;
		}else if(phoneModel.equals("S40")){
			screenWidth = 128;
			screenHeight = 128;
		}else if(phoneModel.equals("N73")){
			screenWidth = 240;
			screenHeight = 320;
		}else{
			
			screenWidth = 176;
			screenHeight = this.getHeight();
		}
	
		this.setFullScreenMode(true);
		this.sprites = new Sprite[25];
		// Each slot gets its own Sprite up front, so acquireSprite and nextSprite never meet a
		// null entry.
		for(int i = sprites.length - 1; i>= 0; i--){
			 sprites[i] = new Sprite();
		}
		
		try{
		// getAppProperty reports a missing attribute as null rather than throwing, so the fallback
		// "0" is used only if the call itself throws.
		appId = this.midlet.getAppProperty("appid");
	
		}catch(Exception e){
		appId="0";
		e.printStackTrace();
		}
		try{
			contentId = this.midlet.getAppProperty("cid");
		}catch(Exception e){
			contentId = "0";
			e.printStackTrace();
		}
		System.out.println("strAppid = "+appId +",  strCid = "+contentId);
		try {
			// If either image fails to load, the error is printed and construction goes on with
			// that field left unset.
			bboxImage = Image.createImage("/image/bbox.png");
			splashImage = Image.createImage("/image/sp.png");
		} catch(Exception e) {
            e.printStackTrace();
		}
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// Only the small font is kept; it gives fontHeight and the widths measured by wrapText and
		// wrapTextBlocks.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();      
		levelScene = new GameScreen(this);
		helpScene = new HelpScene(this);
		transition = new Transition(this);
		this.connector = ServiceClient.getInstance(this.midlet,true);
		 // Builds the MIDI player from the bundled resource, realizes and prefetches it so
		 // startMusic can begin playback at once, and sets the loop count to -1 so the track
		 // repeats without end; IO and media errors are printed and construction continues.
		 if (midi== null) {
	            midi = new MidiPlayer();
	            String path = "/midi/sound.mid";
	            try {
	                InputStream in = midi.getClass().getResourceAsStream(path);
	                if (in == null) {
	                    System.out.println("Error happens: InputStream not found " + path);
	                }
	                if (midi.player == null) {
	                    midi.player = Manager.createPlayer(in, "audio/midi");
	                } else {
	                    midi.player.stop();
	                    midi.player.close();
	                    midi.player = null;
	                    midi.player = Manager.createPlayer(in, "audio/midi");
	                }
	                if (midi.player == null) {
	                    System.out.println("Error handler happens: InputStream " + path);
	                } else {
	                    midi.player.addPlayerListener(midi);
	                    midi.player.realize();
	                    midi.player.prefetch();
	                    midi.player.setLoopCount(-1);
	                    System.out.println("Realized Player: " + path);
	                }
	                midi.player.getControl("VolumeControl");
	            } catch (IOException e) {
	                e.printStackTrace();
	                System.out.println(e);
	            } catch (MediaException e) {
	                e.printStackTrace();
	                System.out.println(e);
	            }
	        }    
	        npcLayer = new Layer(this);
			gunmanLayer = new Layer(this);
			playerLayer = new Layer(this);
			lightLayer = new Layer(this);
			bossLayer = new Layer(this);
			effectLayer = new Layer(this);
			trapLayer = new Layer(this);
		// Phase 0 with the timer at 10 makes the first paint show the splash at once, because
		// paint increments the timer before its range test.
		phase = 0;
        splashTimer = 10;
		buildSinTable();
		resetCheat();

		// exiting starts true, so this clears it and starts run on its own thread as the last
		// step, once the fields that paint reads are set.
		if(exiting){
			this.exiting = false;
			new Thread(this).start();
		}
		
	}
    
    
    
    
    /** Starts the looped music once a level is entered; stopMusic stops it again. */
    final void startMusic() {
        // Starts only if music is enabled, a player exists and it is not already playing, so a
        // call while it plays changes nothing.
        if (midiState == 1 && midi.player != null && midi.player.getState() != Player.STARTED) {
            try {
                midi.player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void stopMusic(){//停止所有音乐播放
        // Counterpart of startMusic: it stops only a player in the STARTED state, and stopping
        // keeps the media time, so a later start resumes from there.
        if (midiState == 1 && midi.player != null && midi.player.getState() == Player.STARTED){ 
		try {
		
			midi.player.stop();
			System.out.println("The Player stoped here:"+midi.player.getMediaTime());
		} catch (MediaException e) {
			e.printStackTrace();
			System.out.println(e);

        }
    }
}

    public final void run() {
		try {
			long tSlice;
			long delay;
			// Each pass repaints, then sleeps the rest of frameDelay: a 30 ms paint is followed by
			// a 60 ms sleep, while a paint of 90 ms or more skips the sleep, so frames come at
			// most about once per 90 ms.
			while (!this.exiting) {
				tSlice = System.currentTimeMillis();
				repaint();
				// serviceRepaints blocks until the pending paint returns, which makes the measured
				// time include the drawing.
				this.serviceRepaints();
				tSlice = System.currentTimeMillis() - tSlice;

				delay = (frameDelay - tSlice);
				if (delay > 0) {
					Thread.sleep(delay);
				}
			}
			// Reached once exiting turns true; the MIDlet is ended from this thread.
			this.midlet.notifyDestroyed();
		} catch (InterruptedException ie) {

		}

	}
    

//	 Draw the background layer relative to the clip
    public final void drawSpriteClipped(Sprite sprite, int x,int y,int width, int height, int clipX, int clipY) {
        // Shows a window of the image: the clip limits drawing to the width by height box at (x,
        // y), and shifting the image by (clipX, clipY) puts that image offset at the box corner;
        // with x 10 and clipX 32 the image is drawn at -22, so its column 32 lands on screen
        // column 10. The clip is then reset to the full screen for later draws.
        if(sprite.image != null && this.graphics != null){
                    this.graphics.setClip(x,y, width, height);
                    this.graphics.drawImage(sprite.image, x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP);
                    this.graphics.setClip(0,0, screenWidth, screenHeight);
        }
    }
	
	//	绘制图片
  public final void drawSprite(Sprite sprite, int x, int y, int anchor) {
        // Skips a sprite that has no image, and any call made outside paint, when graphics is
        // null.
        if(sprite.image != null && this.graphics != null)
                    this.graphics.drawImage(sprite.image, x, y, anchor);
    }
	  /* Draws the top-left width x height region of the image, mirrored
	  * horizontally (transform 2), anchored at its top-right corner.
	  * */   
      public final void drawMirrored(Image image,int x, int y, int width, int height,int curFrm, 
            int transform, int dir,int anchor)
    {
      graphics.drawRegion(image,0,0, width, height,2,x,y, Graphics.TOP|Graphics.RIGHT);
    }
	
    
    /**
     * Draws the text four times shifted by one pixel in blue, then once on top in textColor; outlineColor
     * and outline are not read.
     */
    public final void drawOutlinedString(String str, int x,int y, int textColor, int outlineColor, int outline, int alignment){
            this.graphics.setColor(0x0000ff);
            this.graphics.drawString(str, x, y+1,alignment);
            this.graphics.drawString(str, x, y-1,alignment);
            this.graphics.setColor(0x0000ff);
            this.graphics.drawString(str, x-1, y,alignment);
            this.graphics.drawString(str, x+1, y,alignment);
            this.graphics.setColor(textColor);
            this.graphics.drawString(str, x, y,alignment);
    }
    
  
    public final byte[][] loadByteTable(String fileName)
    {
        // Expected layout: one skipped byte, the row count, the column count, another skipped
        // byte, then rows times columns bytes stored row by row; a 2 by 3 table therefore needs 4
        // + 6 = 10 bytes. The counts are signed bytes, so each can be at most 127.
        byte[][]ret=null;
        try
        {
             InputStream tin=this.getClass().getResourceAsStream(fileName);
            DataInputStream t=new DataInputStream(tin);
 			t.readByte();
            byte n_rows=t.readByte();
            byte col=t.readByte(); 
            t.readByte();  
            // The table is allocated before any cell is read, so an IOException after this point
            // returns it partly filled with zeros, while one in the header returns null.
            ret=new byte[n_rows][col];
            for ( int i_rows = 0; i_rows < n_rows; i_rows++)
            {
                for ( int i_col = 0; i_col < col; i_col++)
                {
                    byte b = t.readByte();
                    ret[i_rows][i_col] = b;
                }
            }
            t.close();
        }
        catch(IOException ioe)
        {
              
        }
        return ret;
    }
	
//	Converts text into multiple lines based on the length in pixels of a line
    public final String[] wrapText(String text, int width) {
            StringBuffer newText = new StringBuffer(text);
            // The slot count is the whole text's width divided by the line width, plus 5 spare;
            // with text 300 px wide and width 100 that gives 8 slots.
            StringBuffer [] lines = new StringBuffer[(font.stringWidth(text) / width) + 5 ];
            int rows = 0;

            lines[0] = new StringBuffer();
            char tempChar;
            for(int i = 0, length =text.length(); i < length; i++){
                    tempChar = newText.charAt(i);
                    lines[rows].append(tempChar);
                    // Each character is added first and the width tested after, so the character
                    // that crosses the limit stays on the current line and the next one opens a
                    // new line; the i < length - 1 test keeps the last character from opening an
                    // empty trailing line.
                    if(font.stringWidth(lines[rows].toString()) > width  && (i < length - 1)){
                            rows++;
                            lines[rows] = new StringBuffer();
                    }
            }
    
            // Only the rows + 1 slots actually used are copied out.
            String [] finalLines = new String[rows + 1];
            for(int i = 0; i < rows + 1; i++){
                    finalLines[i] = lines[i].toString();
            }
            return finalLines;
    
    }
    
	
//	Splits text into blocks at '^' and wraps each block into lines of at most 140 pixels
    public final String[][] wrapTextBlocks(String text, int width) {
            // Room for up to 40 blocks; while scanning, rowCount[b] is the index of the open line
            // in block b, and it becomes that block's line count after the final increments.
            int [] rowCount = new int[40];
            StringBuffer newText = new StringBuffer(text);
            StringBuffer [][] lines = new StringBuffer[40][(font.stringWidth(text) / 140) + 5 ];
            int rows = 0;

            rowCount[rows] = 0;
            lines[rows][rowCount[rows]] = new StringBuffer();
            char tempChar;
            for(int i = 0, length =text.length(); i < length; i++){
                    tempChar = newText.charAt(i);
                    // '^' is never copied into the text; it closes the current line and block and
                    // opens the next block with a fresh empty line.
                    if(tempChar != '^'){
                            lines[rows][rowCount[rows]].append(tempChar);
                    }
                    if(font.stringWidth(lines[rows][rowCount[rows]].toString()) > 140  && (i < length - 1)){
                            rowCount[rows]++;
                            lines[rows][rowCount[rows]] = new StringBuffer();
                    }
                    if(tempChar == '^'){
                            rowCount[rows]++;
                            rows++;
                            rowCount[rows] = 0;
                            lines[rows][rowCount[rows]] = new StringBuffer();
                    }
            }
    
            // Closes the last open line and block; "ab^cd" yields two blocks, {"ab"} and {"cd"},
            // while a trailing '^' leaves a final block that holds one empty line.
            rowCount[rows]++;
            rows++;
            String [][] finalLines = new String[rows][];
            for(int i = 0; i < rows; i++)
            {
                    finalLines[i] = new String[rowCount[i]];
                    for(int j=0; j < rowCount[i]; j++)
                    {
                            finalLines[i][j] = lines[i][j].toString();    
                    }
            }
            return finalLines;
    
    }

      
    /** Returns a random number between 0 and <b>range - 1</b>.
     * 
     * @param range The range of the random number, exclusive.
     */
    public final int nextRandom(int range) {
            // range must be positive; with zero the remainder throws ArithmeticException.
            return Math.abs(random.nextInt()) % range;
    }
 
    /** Resets the sprites after use, deleting them effectively. */
    protected final void resetSprites() {
            Sprite sprite;
            for(int i = sprites.length - 1; i >=0; i--){
                        sprite = sprites[i];
                        // Dropping the image references and calling System.gc lets the images be
                        // reclaimed; index and cursor go back to 0, so the next acquireSprite uses
                        // slot 0 again.
                        sprite.image=null;
                        sprite.originY = 0;
                        sprite.originX = 0;
            }
            spriteIndex = 0;
            spriteCursor = 0;
            System.gc();
    }

    /** Acquires a sprite from the loaded images.
     * 
     * @param imageId Name of the image file.
     */
    protected final Sprite acquireSprite(String imageId) {
            // Takes the next unused slot in order; at most 25 acquisitions fit between calls to
            // resetSprites, after which the index runs past the array.
            sprites[spriteIndex++].load(imageId);
            return sprites[spriteIndex - 1];
    }


    /** Gets the next sprite from the loaded images.
     */
    protected final Sprite nextSprite() {
            // Cycles the cursor from 1 to spriteIndex, so it wraps after the last acquired sprite.
            if(++spriteCursor > spriteIndex){
                    // With three sprites acquired, successive calls return slots 0, 1, 2, 0 and so
                    // on; with none acquired, each call returns slot 0.
                    spriteCursor = 1;
            }
    		return sprites[spriteCursor - 1];
    }

    
    
    /** Occurs when the game is coming out of a pause state.
     */
    protected final void showNotify() {
        // Beyond clearing paused, work is done only when returning from a pause while the level
        // scene is current: the state 20 to 21 move is applied, with the old state saved in
        // previousState, and the music is stopped.
        if (this.paused){
        	if(this.scene == this.levelScene){
        		// Move the menu from state 20 to state 21.
        		if(levelScene.screenState==20){
        			 levelScene.previousState = levelScene.screenState;
        			 levelScene.screenState = 21;
 				}
          	  stopMusic();	
        	}
           
        }
        this.paused = false;
    }
    

    
    /** Occurs when the game is going into a pause state.
     */
    protected final void hideNotify() {
    	// As the canvas is hidden, the level scene moves from state 20 to 21, with 20 saved in
    	// previousState; other scenes and states are left as they are.
    	if(this.scene == this.levelScene && levelScene.screenState==20){
			 levelScene.previousState = levelScene.screenState;
			 levelScene.screenState = 21;
		}
        this.paused = true;
    }
    
   
    
    /** Keeps track of the current screen phase. */
    private byte phase;    
    /**
     * Splash frame counter; the constructor starts it at 10.
     */
    private int splashTimer;

  
    protected final void paint(Graphics g) {
    	// Phase 0 is the splash: each frame clears the screen to black and lets the counter decide
    	// what to show.
    	if (phase == 0) {
			splashTimer++;
            // 先只显示一个闪屏，然后切换场景。
			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Because the counter starts at 10, the image is shown for counter values 11 to 30,
			// which is twenty paints.
			if (splashTimer > 10 && splashTimer <= 30) {
				g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				/*
				 * 闪屏绘图时间也反应在 splashTimmer 上，绘图时间波动所以，这里用范围判定。
				 */
			} else if (splashTimer > 30) {
				// Leaves phase 0 for good: the transition starts into helpScene and both splash
				// images are released, since the code here draws them only in phase 0.
				phase = -1;
				transition.reset();
				transition.start(null, helpScene);
				if (bboxImage != null) {
					bboxImage = null;
				}
				if (splashImage != null) {
					splashImage = null;
				}
			}
			return;
		}else{		    
		// graphics and scene.graphics are valid only during this call, so both are set before
		// render and cleared after it.
		graphics = g;
		scene.graphics = graphics;
		 scene.render();
		 // Drawn over the scene as a centred 140 by 40 box; on a 240 by 320 screen its corner is
		 // at (50, 140).
		 if(showInfo) { 
	            graphics.setColor(0xffffff);
	            graphics.fillRect((screenWidth-140)/2, (screenHeight-40)/2, 140, 40);
	            graphics.setColor(0xff0000);
	            graphics.drawString("Studio Information", (screenWidth-140)/2+5, (screenHeight-40)/2+2, Graphics.TOP | Graphics.LEFT);
	            graphics.drawString("TEL:+000-0000-0000", (screenWidth-140)/2+5, (screenHeight-40)/2+20+2, Graphics.TOP | Graphics.LEFT);
			}
		graphics = null;
		scene.graphics = null;
		}
    }

    
    /**
     * Handles key presses.
     * 
     * @param keyCode The key code for the key that was pressed.
     */
    protected final void keyPressed(int keyCode) {
    	// Keys are ignored during the splash.
    	if (phase == 0) {
			return;
		}
    	// While the information box is open, any key closes it and is not passed to the scene.
    	if(showInfo){
    		resetCheat();
    	}else{
    		scene.handleKeyPressed(mapKey(keyCode));
    	}
    	
        // Hidden key sequence that opens the information box.
		if (keyCode == KEY_STAR && cheatStep == 0) {
			// This step and each later one advance cheatStep and reset cheatTimer to 50; a key
			// that does not fit the next step, even a correct key out of order, sends the sequence
			// back to the start. The raw keyCode is tested, not the mapped one, and the keys still
			// reach the scene as usual.
			cheatStep++;
			cheatTimer = 50;
		} else if ((keyCode == 6 || keyCode == -6 || keyCode == -2)&& cheatStep == 1 && cheatTimer > 0) {
			cheatStep++;
			cheatTimer = 50;
		} else if (keyCode == KEY_NUM9 && cheatStep == 2 && cheatTimer > 0) {
			cheatStep++;
			cheatTimer = 50;
		} else if ((keyCode == 2 || keyCode == -2 || keyCode == -3)
				&& cheatStep == 3 && cheatTimer > 0) {
			cheatStep++;
			cheatTimer = 50;
		} else if (keyCode == KEY_NUM4 && cheatStep == 4 && cheatTimer > 0) {
			cheatStep++;
			cheatTimer = 50;
		} else if ((keyCode == 1 || keyCode == -1)&& cheatStep == 5 && cheatTimer > 0) {
			cheatStep++;
			cheatTimer = 50;
		} else if (keyCode == KEY_NUM2 && cheatStep == 6 && cheatTimer > 0) {
			cheatStep++;
			cheatTimer = 50;
		} else if (keyCode == KEY_POUND && cheatStep == 7 && cheatTimer > 0) {
			// Completing the eighth key opens the box; the next key press closes it through
			// resetCheat.
			showInfo = true;
		} else {
			resetCheat();
		}
	}
    
   

    /*
    * Handles key releases.
    * 
    * @param keyCode The key code for the key that was released.
    */
    protected final void keyReleased(int keyCode) {
    	if (phase == 0) {
			return;
		}
        // Released keys go through the same mapping as presses, so scenes see matching codes for
        // both.
        scene.handleKeyReleased(mapKey(keyCode));
    }

    /** Variables used for cheating. */
    private int cheatStep, cheatTimer;
    
    /** Whether or not we should show the information dialog immediately. */
    private boolean showInfo;
    
    /* The font used in the game. */
    public Font font;
   
    /* The height of the small font */
    static int fontHeight;

    /**
     * spriteIndex counts the acquired pool slots; spriteCursor is the 1-based position that
     * nextSprite last returned.
     */
    private short spriteIndex = 0, spriteCursor = 0;
	
	private Random random = new Random();

 private void resetCheat() {
        // This also hides the information box, so a call both cancels a partial sequence and
        // closes an open box.
        cheatStep = cheatTimer = 0;
        showInfo = false;
    }
    
    private static int mapKey(final int keyCode)  {
        // Folds the Canvas direction constants and the number keys 2, 8, 4, 6 onto up -1, down -2,
        // left -3 and right -4, and maps 5 and -5 to -5; -6, -7, star and pound keep their values,
        // and any code not listed passes through unchanged.
        switch(keyCode)  {
            case -7:					return -7;
            case -6:					return -6;
            case -5:
            case KEY_NUM5: 
					return -5;
            case UP:
            case KEY_NUM2:
					return -1;
            case LEFT:
            case KEY_NUM4:
					return -3;
            case RIGHT:
            case KEY_NUM6: 
					return -4;
            case DOWN:
            case KEY_NUM8: 
					return -2;
				case KEY_POUND:			return KEY_POUND;
				case KEY_STAR:
					return KEY_STAR;
			}
			return keyCode;
		}
    
    
    
    // Fixed-point sine table, one entry per degree, 1024 = 1.0
    private static short[] sinTable = null;
    /**
     * Angles are in whole degrees: 360 entries, with the half and quarter circle (180 and 90)
     * derived in buildSinTable.
     */
    private static int angleCount = 360;
    private static int halfCircle = 0;
    private static int quarterCircle = 0;
    
    private static void buildSinTable() {
        int i;

        halfCircle = angleCount >> 1;
        quarterCircle = halfCircle >> 1;
        sinTable = new short[angleCount];

        int pre, rem;

        // In integer arithmetic pre works out to 360 * 10000 / 2 / 31415 = 57, the divisor used at
        // each step of the recurrence below.
        pre = angleCount * 10000 / 2 / 31415;
        rem = pre * 1024;

        int v = 0;
        int q;

        // v and rem step each other like a sine and cosine pair: each entry is v / pre, rem falls
        // by that entry and v rises by rem / pre. Tracing the start, entry 0 is 0 and v becomes
        // 1024, so entry 1 is 1024 / 57 = 17.
        for (i = 0; i < angleCount; i++) 
        {
            q = v / pre;
            sinTable[i] = (short) q;
            rem -= q;
            v+=(rem/pre);
        }
        // These two entries are set to their exact values whatever rounding the loop left in them:
        // 0 at 180 degrees and -1024 at 270.
        sinTable[halfCircle] = 0;
        sinTable[quarterCircle * 3] = -1024;
    }

    /** Returns true if the record store exists and holds at least one record. */
    public static boolean recordStoreExists(String name) {
        // Opening with create set to true makes an empty store when none exists, so a name never
        // saved returns false and leaves an empty store behind; any record store error also
        // returns false.
        boolean exists = false;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            exists = store.getNumRecords() > 0;
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return exists;
    }

    /** Stores the int 1 as the first record of the record store. */
    public static void saveFlag(String name, int value) {
        // Replaces record 1 when the store already has records and otherwise adds the first
        // record, which in a new store gets id 1, so later calls keep overwriting it; errors are
        // printed, not thrown.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(1);
            out.flush();
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            bytes.close();
            out.close();
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
