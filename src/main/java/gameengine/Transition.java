package gameengine;

/**
 * The loading scene shown between two scenes. Each frame runs one loading step: it releases the
 * scene left behind, steps the HelpScene and GameScreen loaders, then acquires the next scene's
 * images in imagePaths order, lets it take them and makes it current.
 */
final class Transition extends Scene {
    /**
     * The loaders get steps 0 to 16, so a transition lasts at least seventeen frames.
     */
    private static final int LAST_STEP = 16;
    private Scene from;
    private Scene to;

    Transition(GameScreen2 game) {
        this.game = game;
    }

    final void reset() {
        // start does not reset state. Without this, the next transition begins at the last step,
        // skipping the release and the loaders.
        state = 0;
    }

    final void start(Scene from, Scene to) {
        this.from = from;
        this.to = to;
        game.scene = this;
    }

    final void render() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (state == 0) {
            // A null from marks the first transition after launch. It starts the connection
            // instead of releasing a scene.
            if (from == null) {
                new ConnectThread(this).start();
            } else {
                from.releaseResources();
                if (from == game.levelScene) {
                    game.levelScene.releaseImages();
                }
            }
        }
        game.helpScene.loadGunmanAssets(state);
        game.helpScene.preloadAssets(state);
        if (to == game.levelScene) {
            game.helpScene.loadBossAssets(game.levelScene.levelIndex, state);
            if (state == 14) {
                game.levelScene.loadStage(game.levelScene.levelIndex);
            }
        }
        // One step per frame, so the black screen is repainted between steps.
        if (state < LAST_STEP) {
            state++;
            return;
        }
        // The first transition stays on the last step until the connection thread reports back.
        // The loaders are called with step 16 again on every waiting frame.
        if (from == null && !GameScreen2.connectReady) {
            return;
        }
        // Acquired before loadResources, because the scene takes its images with nextSprite in
        // this same order.
        for (int i = 0; i < to.imagePaths.size(); i++) {
            game.acquireSprite((String) to.imagePaths.elementAt(i));
        }
        to.loadResources();
        // A failed connection opens the title scene on its error page, state 5.
        if (from == null && !GameScreen2.connectStatus) {
            game.helpScene.state = 5;
        }
        if (to == game.levelScene) {
            game.startMusic();
        }
        // The transition ends here with state left at 16 until reset.
        game.scene = to;
    }

    final void handleKeyPressed(int keyCode) {
    }

    final void handleKeyReleased(int keyCode) {
    }

    final void loadResources() {
    }

    final void releaseResources() {
    }
}
