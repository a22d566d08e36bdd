package gameengine;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.ServiceClient;

/** Job 8 (issue 4): the connector answers "not enabled" (its singleton is static: own JVM, own class). */
public class ConnectorErrorTest extends GameTestBase {

    @Test
    public void serviceNotEnabledShowsErrorPageThenAnyKeyGoesToExitScreen() throws Exception {
        // Set before start, so the first transition's connection attempt already sees the service
        // disabled.
        ServiceClient.setEnabled(false);
        startGame();
        assertTrue(GameScreen2.connectReady);
        assertFalse(GameScreen2.connectStatus);
        assertEquals(5, screen.helpScene.state);
        // Any key leaves error page 5 for state 4.
        key(Canvas.KEY_NUM1);
        assertEquals(4, screen.helpScene.state);
    }
}
