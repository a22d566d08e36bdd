package gameengine;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void splashThenTitleMenu() throws Exception {
        startGame();
        assertTrue(GameScreen2.connectReady);
        int t = screen.helpScene.tickCount;
        frames(5);
        assertTrue(screen.helpScene.tickCount >= t + 5);
    }
}
