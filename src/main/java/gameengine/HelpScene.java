/*
 * Runs the help and main-menu scene as a small state machine driven by the field state.
 * handleKeyPressed and handleKeyReleased change state and its companion fields, and render, called
 * once per frame, draws the screen for the current state. State 0 is a five-entry menu with a
 * sliding label, 1 the scrollable help pages, 2 the credits, 3 a profile with auto-scrolling
 * backstory, 4 a closing screen that sets game.exiting, and 5 a message screen. loadResources must
 * run before the first render, because render and paintHelpPage use the sprites, images and
 * wrapped intro lines it prepares. The preload and boss methods are separate staged loaders that
 * fill layers owned by the game object.
 */
package gameengine;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏帮助场景
final class HelpScene extends Scene {
    /**
     * Selected menu entry, kept between 0 and 4 by the wrap-around in handleKeyPressed, so the
     * menu has five entries.
     */
    private byte menuIndex;
    byte subMode;      //0-版本，1-帮助说明
    /**
     * True until loadResources has wrapped introText into introLines, so the wrapping happens once
     * even if loadResources runs again.
     */
    private boolean introPending = true;
    /**
     * Source text for the help page in subMode 0. It is set to null after wrapping, so it must not
     * be read after the first loadResources.
     */
    private String introText = "\u041c\u0435\u0440\u044b \u043f\u0440\u043e\u0439\u0442\u0438 \u043f\u043e \u0438\u0433\u0440\u0435. \u0418\u0433\u0440\u043e\u043a\u0438 \u0434\u043e\u043b\u0436\u043d\u044b \u0434\u0435\u0439\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u0432 \u0440\u0430\u043c\u043a\u0430\u0445 \u0444\u043e\u0440\u043c\u0430\u0442\u0430 \u0438\u0433\u0440\u044b \u0432\u0435\u0434\u0443\u0449\u0443\u044e \u0440\u043e\u043b\u044c \u0432 \u0443\u043d\u0438\u0447\u0442\u043e\u0436\u0435\u043d\u0438\u0438 \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u0430, \u0432 \u043e\u0431\u0449\u0435\u0439 \u0441\u043b\u043e\u0436\u043d\u043e\u0441\u0442\u0438 \u0447\u0435\u0442\u044b\u0440\u0435 \u0438\u0433\u0440\u044b \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u0435, \u0442\u0430\u043c\u043e\u0436\u0435\u043d\u043d\u043e\u0435 \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u0435 \u0432 \u043a\u043e\u043d\u0446\u0435 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u0431\u0443\u0434\u0435\u0442 \u043b\u0438\u0434\u0435\u0440\u043e\u043c, \u0430 \u0437\u0430\u0442\u0435\u043c \u0440\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u0435\u043c \u043b\u0438\u043a\u0432\u0438\u0434\u0430\u0446\u0438\u0438 \u043e\u0447\u0438\u0441\u0442\u043a\u0438. \u0412\u0435\u0434\u0443\u0449\u0430\u044f \u0440\u043e\u043b\u044c \u0432 \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0438 \u0436\u0438\u0437\u043d\u0438 \u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0435, \u0432 \u0441\u043b\u0443\u0447\u0430\u0435 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u044f \u0431\u0443\u0434\u0443\u0442 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u043d\u044b\u0435 \u043f\u043e\u0442\u0435\u0440\u0438 \u0432 \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0438 \u0436\u0438\u0437\u043d\u0438, \u0446\u0435\u043d\u043d\u043e\u0441\u0442\u0438 \u0436\u0438\u0437\u043d\u0438 \u0438 \u0441\u043c\u0435\u0440\u0442\u0438 \u0433\u043b\u0430\u0432\u043d\u044b\u0445 \u0433\u0435\u0440\u043e\u0435\u0432 \u0441\u0432\u0435\u0434\u0435\u043d\u0430 \u043a \u043d\u0443\u043b\u044e. \u041b\u044e\u0434\u0438 \u0438\u043c\u0435\u044e\u0442 \u0441\u0442\u0430\u0442\u0443\u0441 \u0431\u0430\u0440\u0430 \u0434\u0432\u0435 \u0441\u0442\u0440\u043e\u043a\u0438 \u044d\u043d\u0435\u0440\u0433\u0438\u0438 \u0444\u0443\u0442\u0431\u043e\u043b\u043a\u0430, \u0436\u0435\u043b\u0442\u0430\u044f \u0434\u043b\u044f \u0444\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u0438\u0445 \u0441\u043b\u043e\u0442\u0430, \u0442\u043e \u0435\u0441\u0442\u044c \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u0436\u0438\u0437\u043d\u0438 \u0438\u0433\u0440\u043e\u043a\u043e\u0432; \u043d\u0438\u0436\u0435 \u0436\u0435\u043b\u043e\u0431 \u0434\u043b\u044f Bisha, \u0432 \u0438\u0433\u0440\u0435 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438 \u0421\u044e\u0439 \u0427\u0435\u043b\u043e\u0432\u0435\u043a, \u0434\u0435\u043b\u0438\u0442\u0441\u044f \u043d\u0430 \u0442\u0440\u0438 \u044d\u0442\u0430\u043f\u0430, \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e, \u043e\u0431 \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u0438\u0438 \u0442\u0440\u0435\u0445 \u043d\u0438\u0440\u0432\u0430\u043d\u0443, \u041f\u043e\u0441\u0442\u0435\u043f\u0435\u043d\u043d\u043e\u0435 \u0443\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u0438\u0435 \u0432\u043b\u0430\u0441\u0442\u0438. \u0421\u043e\u0433\u043b\u0430\u0441\u043d\u043e \u043d\u044b\u043d\u0435\u0448\u043d\u0438\u043c \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435\u043c \u0432\u043e\u0441\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435 \u0432 \u043e\u0431\u0440\u0430\u0442\u043d\u043e\u043c \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0438 \u044d\u0442\u043e\u0442 \u043f\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u044c \u043d\u0430\u043a\u043b\u043e\u043d\u043d\u043e\u0439 \u0441\u0442\u0440\u0435\u043b\u043a\u0438 (\u0442\u043e \u0435\u0441\u0442\u044c, \u0447\u0438\u0441\u043b\u043e \u043a\u043b\u0430\u0432\u0438\u0448 1 \u0438\u043b\u0438 3), \u0432\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u0431\u043e\u043c\u0431\u0443 \u0441\u0442\u0435\u043d\u044b \u043f\u0440\u044b\u0433\u0430\u0442\u044c. \u0411\u044b\u043b\u043e \u0442\u0430\u043a\u0436\u0435 \u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435 2 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442, \u0432 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0438\u0438 \u0441 \u0437\u0432\u0435\u0437\u0434\u043e\u0447\u043a\u0430 \u043a\u043b\u044e\u0447\u0435\u0432\u044b\u0445 \u043d\u0435\u043c\u0435\u0434\u043b\u0435\u043d\u043d\u043e \u0437\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u044c Bisha \u0441\u043b\u043e\u0442, \u0432 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0438\u0438 \u0441 \u043a\u043b\u0430\u0432\u0438\u0448\u0443 #, \u0441\u0440\u0430\u0437\u0443 \u0436\u0435 \u0437\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0438 \u0436\u0438\u0437\u043d\u0438.";

    /**
     * Drawn one entry per row in help subMode 1, at x 40, starting at y 35 with 16 pixels between
     * rows.
     */
    private String[] controlsHelp = {"\u0414\u0436\u043e\u0439\u0441\u0442\u0438\u043a / \u043a\u043d\u043e\u043f\u043a\u0430 \u2116 2: \u043f\u0440\u044b\u0436\u043e\u043a",
        "\u0432\u043d\u0438\u0437 /  8: \u0441\u0438\u0434\u0435\u043d\u0438\u0435 \u043d\u0430 \u043a\u043e\u0440\u0442\u043e\u0447\u043a\u0430\u0445",
        " \u041d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 / 4, 6 \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435",
        "\u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0433\u0435\u0440\u043e\u044f",
        "5:\u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435",
        "\u043a\u043b\u0430\u0432\u0438\u0448\u0430 7: Bisha",
        "\u041b\u0435\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0430: \u0432\u044b\u0431\u043e\u0440",
        "\u041f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0430: \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f",
        "\u0426\u0438\u0444\u0440\u043e\u0432\u044b\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 1, 3: \u043f\u0440\u044b\u0436\u043e\u043a",
        "* : Bisha ", "# : \u043a\u043e\u043b-\u0432\u043e \u0436\u0438\u0437\u043d\u0438"};
    /**
     * Credits for state 2. Each line is centred on its own measured width, 25 pixels apart,
     * starting at y 40.
     */
    private String[] creditLines = {"", "", "\u0438\u0433\u0440\u0430", "\u54a8\u8be2\u4e0e\u5408\u4f5c\u8bf7\u8054\u7cfb",
        "QQ:12345678", ""};
    /**
     * Fixed profile rows drawn at the top of state 3, 17 pixels apart starting at y 5.
     */
    private String[] profileLines = {"\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435: Ker (\u041a\u042d\u0420)",
        "\u041f\u043e\u043b: \u0416\u0435\u043d\u0441\u043a\u0438\u0439", "\u0420\u043e\u0441\u0442: 168cm",
        "\u0413\u0440\u0443\u043f\u043f\u0430 \u043a\u0440\u043e\u0432\u0438: B",
        "\u041f\u0440\u043e\u0444\u0435\u0441\u0441\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u043e: X-men , \u0440\u0430\u0431\u043e\u0442\u0430\u044e\u0449\u0438\u0445 \u0432 \u0413\u0435\u0440\u043c\u0430\u043d\u0438\u0438 \"",
        "Bouira \"\u0432\u043e\u0435\u043d\u043d\u043e\u0439 \u0440\u0430\u0437\u0432\u0435\u0434\u043a\u0438 \u0438 \u043a\u043e\u043d\u0442\u0440\u0440\u0430\u0437\u0432\u0435\u0434\u043a\u0438 \u043d\u0430\u0431\u043b\u044e\u0434\u0435\u043d\u0438\u044f \u0431\u044e\u0440\u043e.",
        ":"};
    /**
     * Backstory text for state 3. It is wrapped into backstoryLines only when menu entry 0 is
     * first chosen, then set to null.
     */
    private String backstoryText = "\u041a\u0430\u0439\u043b \u0440\u043e\u0434\u0438\u043b\u0441\u044f \u0432 \u0431\u043e\u043b\u044c\u043d\u0438\u0446\u0435 \u0432 \u041c\u044e\u043d\u0445\u0435\u043d\u0435, \u0413\u0435\u0440\u043c\u0430\u043d\u0438\u044f. \u0420\u043e\u0434\u0438\u043b\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0442\u0435\u043c\u043f\u0435\u0440\u0430\u0442\u0443\u0440\u0430 \u0442\u0435\u043b\u0430 \u043b\u0438\u0448\u044c 32 \u0433\u0440\u0430\u0434\u0443\u0441\u043e\u0432 \u0426\u0435\u043b\u044c\u0441\u0438\u044f, \u043d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u0430\u044f \u0442\u0435\u043c\u043f\u0435\u0440\u0430\u0442\u0443\u0440\u0430 \u0442\u0435\u043b\u0430 \u043c\u0435\u043d\u0435\u0435 \u0447\u0435\u043c \u043d\u0430 5 \u0433\u0440\u0430\u0434\u0443\u0441\u043e\u0432. \u041e\u0442 \u0440\u043e\u0434\u0438\u0442\u0435\u043b\u0435\u0439 \u043f\u043e \u0438\u043c\u0435\u043d\u0438 Celaino (Selayinuo). \u0412\u043f\u043e\u0441\u043b\u0435\u0434\u0441\u0442\u0432\u0438\u0438, \u043f\u043e\u0441\u043b\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439, \u0441\u0442\u0430\u0432\u0448\u0438\u0445 \u0441\u0438\u0440\u043e\u0442\u0430\u043c\u0438. Celaino (Sailayinuo) \u0432 \u0434\u0435\u0442\u0441\u043a\u043e\u043c \u0434\u043e\u043c\u0435, \u0431\u044b\u043b\u0430 \u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0430 \u0432 \u043f\u0440\u0438\u043d\u044f\u0442\u0438\u0438 SUN \u0434-\u0440 \u041a\u0435\u0440 (\u041a\u0430\u0439\u043b). \u041a\u0435\u0440 (\u0421\u041c\u041e) \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0433\u0440\u0435\u0447\u0435\u0441\u043a\u0430\u044f \u043c\u0438\u0444\u043e\u043b\u043e\u0433\u0438\u044f, \u043d\u0435\u0441\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u044c \u0437\u0430 \u0441\u0443\u0434\u044c\u0431\u0443 \u0431\u043e\u0433\u0438\u043d\u0438 \u043e\u0431\u0432\u0438\u043d\u0435\u043d\u0438\u044e \u0432 \u0441\u043c\u0435\u0440\u0442\u0438. \u041b\u0435\u0433\u0435\u043d\u0434\u0430\u0440\u043d\u0430\u044f \u0433\u0440\u0435\u0447\u0435\u0441\u043a\u043e\u0439 \u0431\u043e\u0433\u0438\u043d\u0438 \u041a\u0430\u0439\u043b \u0440\u043e\u0434\u0438\u043b\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0442\u0435\u043c\u043f\u0435\u0440\u0430\u0442\u0443\u0440\u0430 \u0441\u043e\u0441\u0442\u0430\u0432\u043b\u044f\u0435\u0442 32 \u0433\u0440\u0430\u0434\u0443\u0441\u043e\u0432";
    /**
     * Null until loadResources wraps introText, and paintHelpPage reads its length without a
     * check.
     */
    private String[] introLines;
    /**
     * Null until menu entry 0 is chosen, which must happen before state 3 is rendered.
     */
    private String[] backstoryLines;
    /**
     * Menu label strip. Each entry is a 21-pixel-high row of its image, and its width sets both
     * the clip window and the slide distance.
     */
    private Sprite frame = null;
    private Sprite iconSheet = null;
    /**
     * An image holding two arrow glyphs side by side. paintHelpPage shows one half at a time by
     * clipping to half its width.
     */
    private Image scrollArrow = null;
    private Image background = null;
    /**
     * Static, so it is computed once when the class initialises from the screenWidth value at that
     * moment. Intro text is drawn at x 20, leaving 20 pixels on each side.
     */
    private static int textWidth = Scene.screenWidth - 40;
    /**
     * Stays true until loadGunmanAssets reaches state 3, after which that method does nothing.
     */
    private boolean gunmanPending = true;
    private boolean preloadPending = true;
    /**
     * Slide progress in pixels, from 0 (animation just started) to frame.width (finished).
     * loadResources sets it to frame.width so the menu appears without sliding.
     */
    private int slideX;
    /**
     * 1 means the menu slides as after a right key, 0 as after a left key. It picks which way the
     * two frames move in render.
     */
    private byte slideDirection;
    /**
     * Entry shown before the last left or right key, drawn as the label sliding out.
     */
    private int prevIndex;
    /**
     * Lines shown in state 5, centred and 25 pixels apart starting at y 80.
     */
    private String[] errorMessages = {"\u0420\u0435\u0441\u0443\u0440\u0441\u044b \u043d\u0435 \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u044b \u0432 \u0438\u0433\u0440\u0443! \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430",
        "\u542f\u6e38\u620f\u5e76\u9009\u62e9cmwap\u6216\u79fb",
        "\u52a8\u68a6\u7f51\u8fde\u63a5\uff0c\u6b64\u8054\u7f51\u4e0d\u4f1a",
        "\u4ea7\u751f\u5176\u4ed6\u989d\u5916\u8d39\u7528\u3002"};
    private boolean backstoryPending = true;
    /**
     * Y of the first backstory line in state 3. It starts near the bottom of the screen and
     * decreases by 2 each frame while the text scrolls.
     */
    private int textStartY;
    /**
     * Y of the last backstory line drawn in the most recent frame, used to decide whether to keep
     * scrolling.
     */
    private int lineY;

    public HelpScene(GameScreen2 game) {
        this.game = game;
        // The three paths are consumed in this order by the nextSprite calls in loadResources, so
        // adding or reordering entries shifts which sprite each field gets.
        this.imagePaths = new Vector();
        this.imagePaths.addElement("/image/story.png");
        this.imagePaths.addElement("/image/menu.png");
        this.imagePaths.addElement("/image/arr.png");
    }

    /**
     * The order of the nextSprite calls must match the order in imagePaths. The first sprite is
     * skipped, the second becomes the menu frame and the third the arrow icons. Intro text is
     * wrapped only once, and the source string is then dropped to free memory. Images that fail to
     * load stay null, and paintHelpPage or render would then fail on them.
     */
    public final void loadResources() {
        // Consumes the first sprite so the next two calls line up with the frame and icon entries.
        game.nextSprite();
        this.frame = game.nextSprite();
        this.iconSheet = game.nextSprite();
        if (this.introPending) {
            introLines = this.game.wrapText(introText, textWidth);
            introText = null;
            this.introPending = false;
        }
        this.resetState();
        // The two images are loaded only once. If one createImage throws, the exception is
        // swallowed and scrollArrow can stay set while background stays null.
        if (this.scrollArrow == null) {
            try {
                this.scrollArrow = Image.createImage("/image/updown.png");
                this.background = Image.createImage("/image/bg.png");
            } catch (IOException e) {
            }
        }
        // Starts with the slide already finished, so the first frame shows the current entry in
        // place.
        this.slideX = this.frame.width;
    }

    /**
     * Meant to be called with increasing state values across loading steps. Each state loads one
     * resource group. State 12 loads the last group and clears preloadPending, so later calls do
     * nothing. Load errors are printed and that step is skipped.
     */
    public final void preloadAssets(int state) {
        if (this.preloadPending) {
            try {
                switch (state) {
                    case 3:
                        this.game.npcLayer.loadFrames("/image/npcright1.rar");
                        break;
                    case 6:
                        this.game.gunmanLayer.loadData("/image/gunmandata.rar");
                        break;
                    case 9:
                        this.game.playerLayer.loadFrames("/image/pright.rar");
                        break;
                    case 11:
                        this.game.effectLayer.loadFrames("/image/bomb.rar");
                        this.game.effectLayer.loadData("/image/bombdata.rar");
                        break;
                    case 12:
                        this.game.lightLayer.loadFrames("/image/lightright.rar");
                        this.preloadPending = false;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Staged loader for the gunman frames, following the same pattern as preloadAssets. State 1
     * does nothing, state 2 loads the left-facing frames, and state 3 marks the work done so later
     * calls skip everything. Other state values do nothing. Exceptions are printed and the flag is
     * left unchanged, so a failed step can be retried with the same state.
     */
    public final void loadGunmanAssets(int state) {
        if (this.gunmanPending) {
            try {
                switch (state) {
                    case 1:
                        return;
                    case 2:
                        this.game.gunmanLayer.loadFrames("/image/gunmanleft.rar");
                        break;
                    case 3:
                        this.gunmanPending = false;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns to the menu (state 0) and restarts tickCount. It is also used by every back key.
     */
    private void resetState() {
        this.state = 0;
        this.tickCount = 0;
    }
    /**
     * Last bossId passed to loadBossAssets, used to build its file names.
     */
    private int bossIndex;

    /**
     * State 13 clears bossLayer, and state 15 loads the boss frame and data files. For example,
     * bossId 2 gives "/image/boss20.rar" and "/image/boss2.rar". Failures are ignored, so the
     * layer can be left empty.
     */
    final void loadBossAssets(int bossId, int state) {
        // Stored on every call, even for states that load nothing.
        this.bossIndex = bossId;
        try {
            switch (state) {
                case 13:
                    this.game.bossLayer.clear();
                    break;
                // State 14 and any other value do nothing, so only 13 and 15 have an effect.
                case 14:
                    break;
                case 15:
                    this.game.bossLayer.loadFrames("/image/boss" + this.bossIndex + "0.rar");
                    this.game.bossLayer.loadData("/image/boss" + this.bossIndex + ".rar");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hands sprite cleanup to the game object. Without a game reference it does nothing.
     */
    public final void releaseResources() {
        if (this.game != null) {
            this.game.resetSprites();
        }
    }
    /**
     * Set while the up or down key is held in state 1. handleKeyReleased clears them.
     */
    boolean scrollUp;
    boolean scrollDown;
    /**
     * Vertical scroll of the intro text in pixels. It is always 0 or negative, and its lowest
     * value is -16 × (lineCount - 10).
     */
    private int scrollOffset;
    /**
     * Only a temporary y for each intro line while drawing. It is not read outside paintHelpPage.
     */
    private int introLineY;

    /**
     * Draws state 1 on a black screen. It first updates the scroll from the held-key flags, then
     * draws either the intro (subMode 0) or the control list (subMode 1), then the soft-key labels
     * at the bottom corners. Scrolling is applied in both subModes, so the offset carries over
     * when switching back to subMode 0.
     */
    public final void paintHelpPage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
        // The visible window holds 10 lines, because it is 160 pixels high and each line is 16
        // pixels, so scrolling is only allowed when there are more than 10 lines.
        int lineCount = introLines.length;

        // 处理滚动偏移量
        if (this.scrollDown && lineCount > 10) {
            // Moves 6 pixels per frame while the key is held. For example, with 15 lines the limit
            // is -16 × 5 = -80, so the offset goes 0, -6, … -78, then -84, which is clamped to
            // -80.
            this.scrollOffset -= 6;
            if (this.scrollOffset < -16 * (lineCount - 10)) {
                this.scrollOffset = -16 * (lineCount - 10);
            }
        } else if (this.scrollUp) {
            // Scrolling up is clamped at 0, so the first line can never move below y 28.
            this.scrollOffset += 6;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
        }
        g.setFont(game.font);

        // 子模式：版本说明
        if (this.subMode == 0) {
            g.setColor(16777215);
            g.drawString("==\u0432\u0435\u0440\u0441\u0438\u044f==", Scene.centerX, 8, Graphics.TOP | Graphics.HCENTER);
            // Limits text to the 10-line window from y 28 to y 188, so lines scrolled out of it
            // are not drawn.
            g.setClip(0, 28, Scene.screenWidth, 160);
            for (int i = 0; i < lineCount; i++) {
                this.introLineY = this.scrollOffset + (28 + i * 16);
                g.drawString(introLines[i], 20, this.introLineY, Graphics.TOP | Graphics.LEFT);
            }

            // 绘制滚动箭头
            if (this.scrollOffset < 0) {
                // Shown only when the text has been scrolled. It is centred on half the image
                // width, and drawing the image half a width to the left exposes the image's right
                // half through the clip.
                int arrowX = (Scene.screenWidth - this.scrollArrow.getWidth() / 2) / 2;
                g.setClip(arrowX, Scene.screenHeight - 7, this.scrollArrow.getWidth() / 2, this.scrollArrow.getHeight());
                g.drawImage(this.scrollArrow, arrowX - this.scrollArrow.getWidth() / 2, Scene.screenHeight - 7, Graphics.TOP | Graphics.LEFT);
            }
            // Shown while more lines remain below. With 10 or fewer lines the limit is positive (8
            // lines give 32), so 0 is never above it and no arrow appears. This draw exposes the
            // left half of the image, 6 pixels higher than the other arrow.
            if (this.scrollOffset > -16 * (introLines.length - 10)) {
                g.setClip((Scene.screenWidth - this.scrollArrow.getWidth() / 2) / 2, Scene.screenHeight - 13, this.scrollArrow.getWidth() / 2, this.scrollArrow.getHeight());
                g.drawImage(this.scrollArrow, (Scene.screenWidth - this.scrollArrow.getWidth() / 2) / 2, Scene.screenHeight - 13, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the full-screen clip so the control list and bottom labels are not cut to the
        // intro window.
        g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);

        // 子模式：操作说明
        if (this.subMode == 1) {
            g.setColor(16777215);
            g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
            g.drawString("==\u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u044f==", Scene.centerX, 8, Graphics.TOP | Graphics.HCENTER);
            // Rows are not scrolled, so the list has to fit on the screen from y 35 down.
            int helpLineCount = controlsHelp.length;
            for (int i = 0; i < helpLineCount; i++) {
                g.drawString(controlsHelp[i], 40, 35 + i * 16, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 绘制底部提示
        if ("Nokia".equals("Motorola")) {
            // These labels sit at the bottom-left and bottom-right corners, one font height plus 2
            // pixels above the bottom edge, with the right one measured so it ends 2 pixels from
            // the right edge.
            g.drawString("\u043e\u0442\u043c\u0435\u043d\u0430", 2, Scene.screenHeight - game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("\u0441\u0442\u0440.", Scene.screenWidth - game.font.stringWidth("\u0441\u0442\u0440.") - 2, Scene.screenHeight - game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        } else if ("Nokia".equals("Nokia") || "Nokia".equals("SonyErisson")) {
            g.drawString("\u0441\u0442\u0440.", 2, Scene.screenHeight - game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("\u043e\u0442\u043c\u0435\u043d\u0430", Scene.screenWidth - game.font.stringWidth("\u043e\u0442\u043c\u0435\u043d\u0430") - 2, Scene.screenHeight - game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Key handling depends on state. In the menu, the left and right keys change the entry and -5
     * or -6 select it. On the sub-screens, -7 returns to the menu through resetState. Keys not
     * handled in the current state are ignored, and states 4 and above, apart from 5, take no
     * keys.
     */
    public final void handleKeyPressed(int keyCode) {
        switch (this.state) {
            case 0:
                switch (keyCode) {
                    case -4:
                        // Remembered so render can slide the old label out while the new one
                        // slides in.
                        this.prevIndex = this.menuIndex;
                        // Wraps from the last entry (4) to the first. The left key below wraps 0
                        // back to 4.
                        if (this.menuIndex == 4) {
                            this.menuIndex = 0;
                        } else {
                            ++this.menuIndex;
                        }

                        // Restart the slide animation. render moves slideX back up to
                        // frame.width.
                        this.slideX = 0;
                        // Direction 1 makes the labels move rightward in render. The left key sets
                        // 0 for the opposite direction.
                        this.slideDirection = 1;
                        return;
                    case -3:
                        this.prevIndex = this.menuIndex;
                        if (this.menuIndex == 0) {
                            this.menuIndex = 4;
                        } else {
                            --this.menuIndex;
                        }

                        this.slideX = 0;
                        this.slideDirection = 0;
                        return;
                    // Both key codes select the current menu entry in the same way.
                    case -6:
                    case -5:
                        switch (this.menuIndex) {
                            case 0:
                                // Wraps the backstory only the first time, because backstoryText
                                // is set to null right after.
                                if (this.backstoryPending) {
                                    this.backstoryLines = this.game.wrapText(this.backstoryText, textWidth);
                                    this.backstoryText = null;
                                    this.backstoryPending = false;
                                }

                                this.state = 3;
                                // Starts the backstory just above the bottom of the screen, so
                                // render scrolls it up into the clip window that begins at y 150.
                                this.textStartY = Scene.screenHeight - 10;
                                break;
                            case 1:
                                // Each entry into help starts on the intro page, scrolled to the
                                // top and with no key considered held. Otherwise a key released on
                                // another screen could leave scrolling stuck.
                                this.introLineY = 0;
                                this.scrollOffset = 0;
                                this.subMode = 0;
                                this.scrollUp = false;
                                this.scrollDown = false;
                                this.state = 1;
                                break;
                            case 2:
                                // Asks the MIDlet platform to open a web address built from appId
                                // and contentId. Failures are printed and the scene stays on the
                                // menu.
                                try {
                                    this.game.midlet.platformRequest("http://203.0.113.10/ota/aa.jsp?appid=" + this.game.appId + "&cid=" + this.game.contentId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 3:
                                this.state = 2;
                                break;
                            case 4:
                                // The closing screen counts frames from here and sets game.exiting
                                // once the count passes 30.
                                this.tickCount = 0;
                                this.state = 4;
                                break;
                        }

                }
                return;
            // Help screen keys: -7 goes back, -6 switches between the two help pages, and the up
            // and down keys set the scroll flags that paintHelpPage reads each frame.
            case 1:
                switch (keyCode) {
                    case -7:
                        this.resetState();
                        return;
                    case -6:
                        // The two ifs toggle subMode between 0 and 1. The break after them is
                        // reached only if subMode holds another value.
                        if (this.subMode == 0) {
                            this.subMode = 1;
                            return;
                        }

                        if (this.subMode == 1) {
                            this.subMode = 0;
                            return;
                        }
                        break;
                    case -2:
                        this.scrollDown = true;
                        break;
                    case -1:
                        this.scrollUp = true;
                        return;
                }
                return;
            case 2:
                switch (keyCode) {
                    case -7:
                        this.resetState();
                }
                return;
            // Profile screen: -7 goes back to the menu, and -6 starts a transition from this scene
            // into levelScene at level index 0.
            case 3:
                switch (keyCode) {
                    case -7:
                        this.resetState();
                        return;
                    case -6:
                        this.game.levelScene.levelIndex = 0;
                        this.tickCount = 0;
                        // Resetting the transition before start so it begins from its own initial
                        // state and not from a previous run.
                        this.game.transition.reset();
                        this.game.transition.start(this, this.game.levelScene);
                }
                return;
            // Any key on the message screen moves to the closing screen, which then exits after
            // its frame count.
            case 5:
                this.tickCount = 0;
                this.state = 4;
                return;
            default:
        }
    }

    /**
     * Clears the scroll flags when their keys are released. This only happens in state 1, since
     * other states never read the flags.
     */
    public final void handleKeyReleased(int keyCode) {
        if (this.state == 1) {
            switch (keyCode) {
                case -2:
                    this.scrollDown = false;
                    break;
                case -1:
                    this.scrollUp = false;
            }

        }
    }

    /**
     * Called once per frame. It advances tickCount, which the closing screen uses as its timer,
     * and draws the current state to the scene's graphics. Only states 0 and 3 also animate,
     * through slideX and textStartY.
     */
    public final void render() {
        ++this.tickCount;
        switch (this.state) {
            case 0:
                // Advances the slide by 17 pixels per frame and clamps it at frame.width. For
                // example, with an 80-pixel frame, slideX goes 0, 17, 34, 51, 68, 80, so the slide
                // takes five frames.
                this.slideX += 17;
                if (this.slideX > this.frame.width) {
                    this.slideX = this.frame.width;
                }

                this.graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The menu window is one label high (21 pixels) at y 280, starting 15 pixels right
                // of the screen centre.
                this.graphics.setClip(Scene.screenWidth / 2 + 15, 280, this.frame.width, 21);
                if (this.frame.image != null) {
                    if (this.slideDirection == 1) {
                        // Drawing the strip at 280 - index × 21 places row index of the image
                        // inside the window. For example, entry 3 is drawn at y 217. The new label
                        // comes in from the left, reaching the window origin when slideX equals
                        // frame.width, while the old label moves out to the right.
                        this.graphics.drawImage(this.frame.image, Scene.screenWidth / 2 + 15 - this.frame.width + this.slideX, 280 - this.menuIndex * 21, Graphics.TOP | Graphics.LEFT);
                        this.graphics.drawImage(this.frame.image, Scene.screenWidth / 2 + 15 + this.slideX, 280 - this.prevIndex * 21, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // For direction 0, the new label enters from the right edge and the old
                        // one leaves to the left. For example, with width 80 and slideX 34, the
                        // new label is at +46 and the old one at -34.
                        this.graphics.drawImage(this.frame.image, Scene.screenWidth / 2 + 15 + this.frame.width - this.slideX, 280 - this.menuIndex * 21, Graphics.TOP | Graphics.LEFT);
                        this.graphics.drawImage(this.frame.image, Scene.screenWidth / 2 + 15 - this.slideX, 280 - this.prevIndex * 21, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Draws two 9 by 14 pieces of iconSheet on either side of the menu window: one 3
                // pixels right of the centre and one 4 pixels past the window's right end. The two
                // calls differ only in x and in the fifth argument, 0 versus 10.
                this.game.drawSpriteClipped(this.iconSheet, Scene.screenWidth / 2 + 3, 284, 9, 14, 0, 0);
                this.game.drawSpriteClipped(this.iconSheet, Scene.screenWidth / 2 + 15 + this.frame.width + 4, 284, 9, 14, 10, 0);
                break;
            case 1:
                this.paintHelpPage(this.graphics);
                break;
            case 2:
                this.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
                this.graphics.setColor(16777215);
                this.graphics.setFont(this.game.font);
                // Each credit line is centred by subtracting half its measured width from the
                // screen centre, so empty strings just leave blank rows.
                int creditCount = this.creditLines.length;

                for (int i = 0; i < creditCount; ++i) {
                    this.graphics.drawString(this.creditLines[i], Scene.screenWidth / 2 - this.game.font.stringWidth(this.creditLines[i]) / 2, 40 + i * 25, Graphics.TOP | Graphics.LEFT);
                }

                if ("Nokia".equals("Motorola")) {
                    this.graphics.drawString("\u043e\u0442\u043c\u0435\u043d\u0430", 2, Scene.screenHeight - this.game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                } else if ("Nokia".equals("Nokia") || "Nokia".equals("SonyErisson")) {
                    this.graphics.drawString("\u043e\u0442\u043c\u0435\u043d\u0430", Scene.screenWidth - this.game.font.stringWidth("\u043e\u0442\u043c\u0435\u043d\u0430") - 2, Scene.screenHeight - this.game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 3:
                this.graphics.setFont(this.game.font);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
                this.graphics.setColor(16777215);

                int i;
                // Profile rows are drawn with the full-screen clip, above the backstory window.
                for (i = 0; i < this.profileLines.length; ++i) {
                    this.game.drawOutlinedString(this.profileLines[i], 8, 5 + i * 17, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
                }

                // Backstory lines are visible only between y 150 and y 280. Lines still below or
                // already above that band are drawn but clipped away.
                this.graphics.setClip(0, 150, Scene.screenWidth, 130);

                // lineY ends up holding the y of the last line, which decides whether scrolling
                // continues.
                for (i = 0; i < this.backstoryLines.length; ++i) {
                    this.lineY = this.textStartY + i * 16;
                    this.game.drawOutlinedString(this.backstoryLines[i], 10, this.lineY, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
                }

                // Scrolls up 2 pixels per frame until the last line reaches y 175 or above. For
                // example, with 20 lines and a 320-pixel screen, the last line starts at 310 + 304
                // = 614, so scrolling continues for about 220 frames and then stops.
                if (this.lineY > 175) {
                    this.textStartY -= 2;
                }

                // Restores the full clip so the bottom labels outside the backstory band are
                // visible.
                this.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                if ("Nokia".equals("Motorola")) {
                    this.graphics.drawString("\u043e\u0442\u043c\u0435\u043d\u0430", 2, Scene.screenHeight - this.game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    this.graphics.drawString("\u0432\u044b\u0445\u043e\u0434", Scene.screenWidth - this.game.font.stringWidth("\u0432\u044b\u0445\u043e\u0434") - 2, Scene.screenHeight - this.game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                } else if ("Nokia".equals("Nokia") || "Nokia".equals("SonyErisson")) {
                    this.graphics.drawString("\u0432\u044b\u0445\u043e\u0434", 2, Scene.screenHeight - this.game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    this.graphics.drawString("\u043e\u0442\u043c\u0435\u043d\u0430", Scene.screenWidth - this.game.font.stringWidth("\u043e\u0442\u043c\u0435\u043d\u0430") - 2, Scene.screenHeight - this.game.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 4:
                this.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                this.graphics.setFont(this.game.font);
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
                this.graphics.setColor(16744448);
                this.graphics.drawString("\u0411\u043b\u0430\u0433\u043e\u0434\u0430\u0440\u044e \u0437\u0430 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0435 \u044d\u0442\u043e\u0433\u043e \u043f\u0440\u043e\u0434\u0443\u043a\u0442\u0430!", Scene.screenWidth / 2, Scene.textY, Graphics.TOP | Graphics.HCENTER);
                // tickCount is reset to 0 on entry and increased before this check, so exiting is
                // set on the 31st frame drawn in this state.
                if (this.tickCount > 30) {
                    this.game.exiting = true;
                }
                break;
            case 5:
                this.graphics.setFont(this.game.font);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
                this.graphics.setColor(16777215);
                this.graphics.setFont(this.game.font);
                // Reuses the loop variable declared under case 3, which is in scope because all
                // cases share one switch block.
                int errorCount = errorMessages.length;
                for (i = 0; i < errorCount; i++) {
                    this.game.drawOutlinedString(errorMessages[i], Scene.screenWidth / 2 - this.game.font.stringWidth(this.errorMessages[i]) / 2, 80 + i * 25, 16777215, 255, 255, Graphics.TOP | Graphics.LEFT);
                }
                // The prompt is centred by measured width and placed 20 pixels above the bottom
                // edge, with anchor 0.
                this.graphics.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443", Scene.screenWidth / 2 - this.game.font.stringWidth("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443") / 2, Scene.screenHeight - 20, 0);
        }

    }
}
