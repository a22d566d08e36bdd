package gameengine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every scene the canvas shows: the title menu, the level and the loading transition.
 * GameScreen2 paints the current scene through render() and hands it the mapped key codes.
 */
abstract class Scene {
    /** Screen size, fixed once when the class loads, after GameScreen2 chose the handset size. */
    static int screenWidth = GameScreen2.screenWidth;
    static int screenHeight = GameScreen2.screenHeight;
    /**
     * Derived once as well. A 240 by 320 screen gives centerX 120 and textY 160.
     */
    static int centerX = screenWidth / 2;
    static int textY = screenHeight / 2;

    GameScreen2 game;
    /** Set by GameScreen2.paint around render(), null otherwise. */
    Graphics graphics;
    /** Screen state of the scene; GameScreen uses 20 play, 21 pause, 22 help, 24 continue, 25 ending, 100 leaving. */
    int screenState;
    /**
     * The screenState to return to after a pause or help screen; 20 when paused from play.
     */
    int previousState;
    int state;
    int tickCount;
    /** Images the transition acquires, in order, before loadResources takes them with nextSprite. */
    Vector imagePaths;

    /**
     * Called only while graphics is set. For Transition, each call also runs one loading step.
     */
    abstract void render();

    abstract void handleKeyPressed(int keyCode);

    abstract void handleKeyReleased(int keyCode);

    abstract void loadResources();

    abstract void releaseResources();
}
