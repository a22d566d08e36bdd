/*
 * Entry point that creates the game canvas on first start and makes it the current display each
 * time the MIDlet starts.
 */
package gameengine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet{
    
    /** The startup screen for the game. */
    
    private GameScreen2 screen = null;
    
    public GameMidlet() {
    }

    protected void pauseApp() {
    }

  
    protected void startApp() {
        // The canvas is built only once, so a start after a pause shows the same canvas with its
        // state kept.
        if (this.screen == null)
        {
            this.screen = new GameScreen2(this);
            
        }


            Display.getDisplay(this).setCurrent(this.screen);
       
    }

    protected void destroyApp(boolean unconditional) {
        screen = null;
    }
}
