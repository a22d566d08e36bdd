package gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * The level scene: entering each level, the controls, enemies, the boss, the HUD, the next level
 * and losing, played from the title menu with the keys.
 */
public class LevelTest extends GameTestBase {

    @Before
    public void fastFrames() {
        // The game counts frames, not time, so a short delay only shortens the run.
        setFrameDelay(10);
    }

    /** The enemies of the level's first wave. */
    private Enemy[] firstWave() {
        // Row 0 of layerSprites is the first wave.
        return ((Enemy[][]) get(g, "layerSprites"))[0];
    }

    private void stopFirstWave() {
        for (Enemy e : firstWave()) {
            set(e, "visible", false);
            set(e, "running", false); // a hidden enemy still walks up and strikes
        }
    }

    private int worldX() {
        // World x is the screen position plus the camera offset.
        return g.posX + g.offsetX;
    }

    private void hold(int key, int frames) {
        press(key);
        frames(frames);
        release(key);
    }

    /** Moves the player onto the top floor of level 0, next to the sleeping boss. */
    private void standBesideBoss() {
        // Positions are moved only while the hero stands, so no running action carries him off.
        waitFor("the hero to stand", () -> g.actionState == 0, 10000);
        onEventThread(() -> {
            // World x 1160 on floor 3, with the camera at the top (scrollY 0).
            g.offsetX = 1100;
            g.scrollY = 0;
            g.posX = 60;
            g.posY = 144;
            set(g, "currentFloor", 3);
            set(g, "animIndex", 3);
        });
    }

    /** Fills the power with * and casts the special with 7 beside the boss, as often as it takes. */
    private void castStrongestSpecial(Condition done) {
        for (int i = 0; i < 20; i++) {
            // Health is refilled to 80 before each try, so the boss cannot end the test first.
            waitFor("the hero to stand", () -> g.actionState == 0 && g.health > 0, 10000);
            onEventThread(() -> g.health = 80);
            // A scrollY other than 0 means the hero left the top floor.
            if (g.scrollY != 0) {
                standBesideBoss(); // knocked off the boss's floor
            }
            // * fills the charge to 128, so 7 casts the strongest special.
            key(STAR);
            key(Canvas.KEY_NUM7);
            // Twenty frames give the special time to land.
            frames(20);
            final boolean[] hit = new boolean[1];
            onEventThread(() -> hit[0] = done.holds());
            if (hit[0]) {
                return;
            }
        }
        throw new AssertionError("the special never hit");
    }

    /** Fights whatever is nearest: turns to it and attacks when close, walks to it otherwise. */
    private void fight(int targetX) {
        int d = targetX - g.posX;
        // Within 45 px, turn and strike; otherwise walk three frames toward the target.
        if (Math.abs(d) < 45) {
            key(d < 0 ? LEFT : RIGHT);
            key(FIRE);
            frames(2);
        } else {
            hold(d < 0 ? LEFT : RIGHT, 3);
        }
    }

    @Test
    public void everyLevelOpensThroughTheTransition() {
        startGame();
        enterFirstLevel();
        byte[] stageRows = (byte[]) get(GameScreen.class, "stageRows");
        for (int level = 0; level < 4; level++) {
            if (level > 0) {
                enterMap(level);
            }
            // Each level's map has stageRows[level] rows.
            assertEquals("map rows of level " + level, stageRows[level], g.tileData.length);
            assertNotNull(get(g, "frameImages"));
            // The boss phase equals the level index.
            assertEquals("boss of the level", level, ((EnemyAi) get(g, "enemy")).phase);
            assertNotNull("boss frames loaded", screen.bossLayer.frameBounds);
            assertNotNull("HUD sprite taken in imagePaths order", ((Sprite) get(g, "healthBarFrame")).image);
            int tick = g.tickCount;
            frames(20);
            // More than ten ticks in twenty frames shows the level loop runs.
            assertTrue("level " + level + " runs", g.tickCount > tick + 10);
        }
    }

    @Test
    public void controlsMoveJumpCrouchAttackAndSpecial() {
        startGame();
        enterFirstLevel();
        playPastIntro();
        onEventThread(this::stopFirstWave);
        final int x = worldX();
        press(RIGHT);
        waitFor("right to walk right", () -> worldX() > x + 20, 5000);
        release(RIGHT);
        // facingLeft is true after walking right and false after walking left.
        assertTrue("and face right", g.facingLeft);
        final int x2 = worldX();
        // 4 walks left as LEFT does.
        press(Canvas.KEY_NUM4);
        waitFor("4 to walk left", () -> worldX() < x2 - 20, 5000);
        release(Canvas.KEY_NUM4);
        assertFalse(g.facingLeft);
        waitFor("standing", () -> g.actionState == 0, 5000);

        final int floor = g.posY;
        final int[] top = {floor};
        // The lowest posY over twenty frames of holding up gives the jump height; it must exceed
        // 20 px.
        press(UP);
        for (int i = 0; i < 20; i++) {
            frames(1);
            top[0] = Math.min(top[0], g.posY);
        }
        release(UP);
        waitFor("landing", () -> g.actionState == 0, 5000);
        assertTrue("2 jumps", top[0] < floor - 20);
        assertEquals("and lands on the floor", floor, g.posY);

        press(DOWN);
        frames(3);
        // actionState codes used here: 0 stand, 2 attack, 6 special, 13 side jump, 14 crouch, 27
        // run onto the lift.
        assertEquals("down crouches", 14, g.actionState);
        release(DOWN);
        key(UP);
        waitFor("up to stand up", () -> g.actionState == 0, 5000);

        key(Canvas.KEY_NUM3);
        frames(1);
        assertEquals("3 jumps sideways", 13, g.actionState);
        waitFor("landing", () -> g.actionState == 0, 5000);

        key(Canvas.KEY_NUM5);
        frames(1);
        assertEquals("5 attacks", 2, g.actionState);
        waitFor("attack over", () -> g.actionState == 0, 5000);

        key(STAR);
        assertEquals(128, getInt(g, "charge"));
        key(Canvas.KEY_NUM7);
        frames(1);
        assertEquals("7 casts the special", 6, g.actionState);
        // Casting from 128 must leave less than 120.
        assertTrue("which spends the power", getInt(g, "charge") < 120);
        waitFor("special over", () -> g.actionState == 0, 5000);

        final int offset = g.offsetX;
        press(RIGHT);
        // Walking right past the edge moves the camera: offsetX grows.
        waitFor("the camera to follow", () -> g.offsetX > offset, 5000);
        release(RIGHT);
    }

    @Test
    public void enemiesWalkHurtTheHeroTakeHitsAndDie() {
        startGame();
        enterFirstLevel();
        playPastIntro();
        final Enemy first = firstWave()[0];
        int x = getInt(first, "posX");
        int health = g.health;
        // The first enemy has to walk up before it can strike; allow 20 seconds.
        waitFor("the enemy to hurt the hero", () -> g.health < health, 20000);
        assertTrue("the enemy walked up to the hero", getInt(first, "posX") != x);
        int enemyHealth = getInt(first, "health");
        for (int i = 0; i < 300 && getInt(first, "health") == enemyHealth; i++) {
            fight(getInt(first, "posX"));
        }
        assertTrue("the hero's attacks hurt it", getInt(first, "health") < enemyHealth);
        for (int i = 0; i < 300 && (Boolean) get(first, "visible"); i++) {
            fight(getInt(first, "posX"));
            // Refilled every round so the hero outlasts the fight.
            onEventThread(() -> g.health = 80);
        }
        assertFalse("the beaten enemy is gone", (Boolean) get(first, "visible"));
        assertTrue(getInt(first, "health") <= 0);
    }

    @Test
    public void bossFightsAndItsDefeatEndsTheLevel() {
        startGame();
        enterFirstLevel();
        playPastIntro();
        final EnemyAi boss = (EnemyAi) get(g, "enemy");
        // Boss state 13 is asleep until the hero comes near.
        assertEquals("asleep", 13, boss.state);
        final int bossX = boss.x;
        standBesideBoss();
        waitFor("the boss to wake", () -> boss.state != 13, 5000);
        waitFor("the boss to move", () -> boss.x != bossX, 5000);
        waitFor("the boss to attack", () -> boss.state == 2, 10000);
        int bossHealth = boss.health;
        castStrongestSpecial(() -> boss.health < bossHealth);
        // Exactly one hit of 80, not several.
        assertEquals("the strongest special hits the boss for 80", bossHealth - 80, boss.health);
        // At 5 health the next special ends the boss.
        onEventThread(() -> boss.health = 5);
        castStrongestSpecial(() -> boss.health <= 0);
        waitFor("the defeated boss to stop guarding", () -> !boss.guard, 10000);
        waitFor("the closing page", () -> (Boolean) get(g, "dialogOpen"), 10000);
        // The closing page is confirmed with the same helper as the opening hints.
        playPastIntro();
        waitFor("the level's end", () -> g.levelCleared, 10000);
        waitForLevel(1);
    }

    @Test
    public void aJumpKickHurtsTheBossOnceForEachHitEffect() {
        startGame();
        enterFirstLevel();
        playPastIntro();
        final EnemyAi boss = (EnemyAi) get(g, "enemy");
        standBesideBoss();
        waitFor("the boss to wake", () -> boss.state != 13, 5000);
        final int[] health = new int[2];
        onEventThread(() -> {
            boss.state = 11; // its leap, when a phase 0 boss takes hits
            boss.distance = 0;
            boss.heightGap = 0;
            boss.effectOn = false;
            g.actionState = 13; // a jump kick, its frame held over the next ticks
            g.attackActive = true;
            g.playerFrame = 25;
            g.facingLeft = boss.x > g.posX;
            health[0] = boss.health;
            // Three AI ticks in one event-thread run, with the kick frame held throughout. Damage
            // must land once: 4, not 12.
            for (int i = 0; i < 3; i++) {
                boss.updateAi();
            }
            health[1] = boss.health;
        });
        assertEquals("one hit while its effect shows", health[0] - 4, health[1]);
    }

    @Test
    public void hudBarsFollowHealthPowerAndTheBoss() {
        startGame();
        enterFirstLevel();
        playPastIntro();
        // HUD layout: health bar from x 40 at row y + 4, power bar from x 38 at row y + 15, boss
        // bar from x 70 at row 4.
        final int y = Scene.screenHeight - 24;
        final int blood = imageColour("healthBarFill");
        final int power = imageColour("powerBar");
        onEventThread(() -> {
            g.health = 80;
            set(g, "charge", 128);
        });
        frames(2);
        // At health 80 the bar reaches x 150. At 40 it keeps x 90 but loses x 150.
        assertEquals("full health bar", blood, h.pixel(40 + 110, y + 4));
        assertEquals("full power bar", power, h.pixel(38 + 120, y + 15));
        onEventThread(() -> {
            g.health = 40;
            set(g, "charge", 64);
        });
        frames(4);
        assertEquals("half the health bar left", blood, h.pixel(40 + 50, y + 4));
        assertTrue("no health bar past its half", h.pixel(40 + 110, y + 4) != blood);
        assertTrue("the power bar shrinks", h.pixel(38 + 120, y + 15) != power);

        final EnemyAi boss = (EnemyAi) get(g, "enemy");
        final int fill = imageColour("bossBarFill");
        standBesideBoss();
        // Waits until the bar is shown and has stopped animating, so it reflects the health set
        // next.
        waitFor("the boss bar to fill", () -> (Boolean) get(g, "bossBarShown") && !(Boolean) get(g, "animating"), 10000);
        onEventThread(() -> boss.health = boss.maxHealth / 4);
        frames(2);
        // At a quarter of maxHealth, x 75 is filled and x 160 is not.
        assertEquals("boss bar", fill, h.pixel(70 + 5, 2 + 2));
        assertTrue("quarter boss bar", h.pixel(70 + 90, 2 + 2) != fill);
    }

    /** Colour of a HUD sprite's image, as the placeholders are plain. */
    private int imageColour(String sprite) {
        int[] rgb = new int[1];
        ((Sprite) get(g, sprite)).image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        // Only RGB is compared; the alpha byte is dropped.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void nextLevelAfterTheCurtainAndTheEndingAfterTheLast() {
        startGame();
        enterFirstLevel();
        onEventThread(() -> g.levelCleared = true);
        // Either the curtain is seen at 80 or the next level has already opened.
        waitFor("the curtain", () -> getInt(g, "curtainX") == 80 || g.levelIndex == 1, 5000);
        waitForLevel(1);
        assertFalse(g.levelCleared);

        enterMap(3);
        final EnemyAi boss = (EnemyAi) get(g, "enemy");
        // Defeating the last level's boss leads to the ending, screenState 25.
        onEventThread(() -> boss.startDeath());
        waitFor("the ending text", () -> g.screenState == 25, 20000);
    }

    @Test
    public void losingOffersToReplayOrGoBackToTheMenu() {
        startGame();
        enterFirstLevel();
        playPastIntro();
        // Health 1, so the next hit ends the life and the continue prompt (24) follows.
        onEventThread(() -> g.health = 1);
        waitFor("the continue prompt", () -> g.screenState == 24, 30000);
        key(SOFT_LEFT);
        waitForLevel(0);
        // Replay restores full health, 80.
        assertEquals("replayed with full health", 80, g.health);

        playPastIntro();
        onEventThread(() -> g.health = 1);
        waitFor("the continue prompt", () -> g.screenState == 24, 30000);
        key(SOFT_RIGHT);
        waitFor("the title menu", () -> screen.scene == screen.helpScene, 10000);
        // Going back to the menu stops the music.
        assertTrue("music stopped", musicState() != Player.STARTED);
    }

    @Test
    public void walkingOffALedgeFallsToTheFloorBelow() {
        startGame();
        enterFirstLevel();
        playPastIntro();
        onEventThread(() -> {
            for (Enemy e : firstWave()) {
                set(e, "visible", false);
            }
            g.offsetX = 500; // on the 530 floor, which ends at x 698
            g.scrollY = 376; // the camera as it follows the hero there
            g.posX = 150;
            // Screen y 154 with scrollY 376 puts the hero on world floor 530.
            g.posY = 530 - 376;
            set(g, "currentFloor", 1);
        });
        press(RIGHT);
        // Lands on world floor 676 with an action below 2, standing or walking.
        waitFor("the fall to the 676 floor", () -> g.posY + g.scrollY == 676 && g.actionState < 2, 5000);
        release(RIGHT);
    }

    @Test
    public void aKnockBackPastALedgeFallsToTheFloorBelow() {
        startGame();
        enterFirstLevel();
        playPastIntro();
        onEventThread(this::stopFirstWave);
        // 80 health survives the knock; the second call with 4 ends in the continue prompt after
        // the fall.
        knockPastTheEndOfThe530Floor(80);
        waitFor("the fall to the 676 floor", () -> g.posY + g.scrollY == 676 && g.actionState == 0, 5000);
        final int x = worldX();
        press(LEFT);
        waitFor("the hero to walk again", () -> worldX() < x - 20, 5000);
        release(LEFT);

        knockPastTheEndOfThe530Floor(4);
        waitFor("the continue prompt", () -> g.screenState == 24, 5000);
        assertEquals("after the fall", 676, g.posY + g.scrollY);
    }

    /** Stands the hero near the right end of the 530 floor and strikes him from the left, as an enemy does. */
    private void knockPastTheEndOfThe530Floor(final int health) {
        onEventThread(() -> {
            g.offsetX = 500;
            g.scrollY = 376;
            g.posX = 185;
            g.posY = 530 - 376;
            g.health = health;
            set(g, "currentFloor", 1);
            set(g, "floorY", 530);
            // false strikes from the left, as the method comment says, knocking the hero right
            // past the floor's end.
            g.takeDamage(false);
        });
    }

    @Test
    public void aHeroJustAboveARoofDropsOntoIt() {
        startGame();
        enterFirstLevel();
        playPastIntro();
        enterMap(1);
        playPastIntro();
        // The first roof lies at world y 112.
        waitFor("the hero on the first roof", () -> g.posY + g.scrollY == 112 && g.actionState == 0, 10000);
        onEventThread(() -> {
            stopFirstWave();
            g.posY--; // where a special ends while the camera shakes
        });
        waitFor("the drop onto the roof", () -> g.posY + g.scrollY == 112 && g.actionState == 0, 5000);
        final int x = worldX();
        press(RIGHT);
        waitFor("the hero to walk on", () -> worldX() > x + 10, 5000);
        release(RIGHT);
    }

    @Test
    public void aJumpInTheTowerTakesTheFrameOfItsFirstTick() {
        startGame();
        enterFirstLevel();
        enterMap(2);
        playPastIntro();
        waitFor("the hero to stand", () -> g.actionState == 0 && (Boolean) get(g, "tileCollisionOn"), 10000);
        onEventThread(() -> {
            // Key and tick in one event-thread run, so the check sees exactly one tick. frameTile
            // must be entry playerFrame * 4, e.g. 100 for frame 25.
            screen.keyPressed(Canvas.KEY_NUM3);
            try {
                Method m = GameScreen.class.getDeclaredMethod("updateState");
                m.setAccessible(true);
                m.invoke(g);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("3 jumps", 13, g.actionState);
        assertEquals("the hit box of the jump's frame", g.frameTable[g.playerFrame << 2], g.frameTile);
    }

    @Test
    public void theLiftRideEndsWithTheWalkIntoTheBossRoom() {
        startGame();
        enterFirstLevel();
        enterMap(1);
        // Twenty frames of level 1 before level 2 is entered.
        frames(20);
        enterMap(2);
        playPastIntro();
        onEventThread(() -> {
            g.offsetX = 0; // on the tower's top floor, where the lift starts
            g.scrollY = 0;
            g.posX = 150;
            g.posY = 124;
        });
        press(RIGHT);
        // Passing world x 200 sets off the run onto the lift (actionState 27).
        waitFor("the walk past x 200", () -> g.posX + g.offsetX > 200, 5000);
        release(RIGHT);
        waitFor("the run onto the lift", () -> g.actionState == 27, 5000);
        waitFor("the ride", () -> (Boolean) get(g, "boosting"), 10000);
        playPastIntro();
        onEventThread(() -> set(g, "alarm", true)); // as the last wave of the ride raises it
        waitFor("the walk into the boss room", () -> g.inBossRoom, 20000);
        assertTrue((Boolean) get(g, "tileCollisionOn"));
        // Entering the boss room leaves the camera at offsetX 72 with tile collision back on.
        assertEquals(72, g.offsetX);
        final EnemyAi boss = (EnemyAi) get(g, "enemy");
        waitFor("the boss to wake", () -> boss.state != 13, 10000);
    }
}
