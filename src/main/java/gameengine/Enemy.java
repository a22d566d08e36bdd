/*
 * Runs one enemy's behaviour each tick and draws it. configure sets the kind's stats, and update
 * does nothing until configure has set running. Each update first shifts positions by the stage's
 * scroll and steps the current state's animation and attacks. It then applies knockback, rebuilds
 * the hit box from the chosen frame, measures the distance to the player, tests the player's
 * attacks against the box, and finally rolls random AI decisions. draw renders the sprite and also
 * moves the projectile and advances the effect counters, so it should follow update each tick.
 * Both methods read, and sometimes write, fields of the shared GameScreen.
 */
package gameengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy on screen: its kind (0 to 3) fixes stats and frames, its state drives a per-tick
 * machine in update(), and draw() draws it plus its projectile and hit effects.
 */
public final class Enemy {

    /**
     * Player and level screen. Its fields are read for the player's position, action state, scroll
     * offsets and level data, and written through hitConnected and its damage methods.
     */
    private GameScreen stage;
    /**
     * Supplies random rolls, the sprite layers (gunmanLayer, npcLayer, effectLayer) and
     * drawSprite.
     */
    private GameScreen2 game;

 
    /**
     * Resets position and kind stats. Each case returns on its own, so a kind outside 0 to 3 only
     * stores position and kind and leaves every other field as it was. Fields such as hits,
     * frameTick, the effect flags and prevStageX are not reset here, so a reused Enemy carries
     * them over.
     */
    final void configure(int aX, int aY, int aKind) {

        posX = aX;
        posY = aY;

        kind = aKind;

        switch (kind) {
            case 0:
                try {
                    // A failed load is swallowed and leaves the image null; drawImage then skips
                    // the projectile sprite instead of throwing.
                    imageRight = Image.createImage("/image/bulletright.png");
                    imageLeft = Image.createImage("/image/bulletleft.png");
                } catch (Exception e) {
                }
                // Only kind 0 uses frameTable; other kinds read frame sizes from gunmanLayer, so
                // frameTable stays null for them.
                frameTable = runFrames;
                // attackRange is compared with playerDistX in the AI. aggression is the band of
                // the 0 to 99 roll that triggers an attack from state 1: with aggression 10, rolls
                // 0 to 9 attack and 10 to 14 back off.
                attackRange = 80;
                aggression = 10;
                maxHealth = 20;
                health = 20;
                facingRight = false;
                running = true;
                visible = true;
                attackCommitted = false;
                // State 18 is the waiting state. The AI part of update turns it into state 1 once
                // the player is within 80 pixels or the enemy is on screen.
                state = 18;

                return;

            case 1:
                attackRange = 140;
                aggression = 10;
                maxHealth = 20;
                health = 20;
                facingRight = false;
                running = true;
                visible = true;
                attackCommitted = false;
                state = 18;

                return;

            case 2:
                attackRange = 45;
                aggression = 8;
                maxHealth = 60;
                health = 60;
                facingRight = false;
                running = true;
                visible = true;
                attackCommitted = false;
                // Only kind 2 sets armed here, and takeDamage clears it once health falls below
                // half. With 60 health and hits of 5, it is disarmed at 25.
                armed = true;
                state = 18;

                return;

            case 3:
                attackRange = 70;
                aggression = 8;
                maxHealth = 60;
                health = 60;
                facingRight = false;
                running = true;
                visible = true;
                attackCommitted = false;
                state = 18;

                return;
        }

    }

    /**
     * Assigns aDir as the new facing directly, unlike setDirection, which takes the player's
     * facing.
     */
    private void setFacing(boolean aDir) {
        if (aDir != facingRight) {
            facingRight = aDir;
        }
    }

    /**
     * State 1 is the decision state the AI reads. Clearing attackCommitted lets faceTarget turn
     * the enemy again, and clearing both move flags means a later dodge moves only the way its
     * caller sets. Callers inside update's state switch still run frameTick++ afterwards, so
     * frameTick ends that tick at 1.
     */
    final void stop() {
        state = 1;
        attackCommitted = false;
        movingRight = false;
        movingLeft = false;

        frameTick = 0;

    }

    /**
     * Kind 1 has no walk, so a dodge just returns it to state 1; state 2 is set only here, so kind
     * 1 never enters it. Other kinds walk at speed 5 in whichever direction the caller flagged
     * before the call.
     */
    private void dodge() {
        if (kind == 1) {
            stop();
        } else {
            state = 2;
            speed = 5;

            frameTick = 0;

        }
    }

    /**
     * Chooses the attack state for this kind and commits to it (attackCommitted), which blocks faceTarget
     * from turning the enemy mid-attack.
     */
    private void attack() {

        // Kind 1 uses its state 3 thrust when the player is 50 or more pixels away and the close
        // state 13 attack otherwise. Kinds 0 and 3 always use state 3.
        switch (kind) {
            case 0:
                state = 3;
                break;

            case 1:
                if (playerDistX >= 50) {
                    state = 3;
                } else {
                    state = 13;
                }
                break;

            case 2:
                // Armed kind 2 takes a 10% chance of the swing attack (state 14), and always uses
                // it while the player is crouching; unarmed it always uses state 13.
                if ((!stage.crouching && game.nextRandom(100) >= 10) || !armed) {
                    if (armed) {
                        state = 3;
                    } else {
                        state = 13;
                    }
                } else {
                    state = 14;
                }
                break;

            case 3:
                state = 3;
                break;

        }

        // attackCommitted is cleared again only by stop().
        attackCommitted = true;
        stateTime = 0;
        frameTick = 0;
        // Kind 3's counter restarts each attack, so its fifth connecting frame (hits > 4) becomes
        // the heavy hit in tryHit.
        if (kind == 3) {
            hits = 0;
        }
    }

    /**
     * Kind 0 is never blocked. Otherwise levelIndex picks the rule: fixed world bounds per level, the
     * stage's own test, or tile lookup.
     */
    private boolean canMoveRight() {
        // Kind 0 never checks bounds. Another levelIndex value passes every case without blocking.
        if (kind == 0) {
            return true;
        }
        switch (stage.levelIndex) {
            case 0:
                // On level 0, walking toward a player less than 20 pixels away is refused.
                if ((facingRight) && playerDistX < 20) {
                    return false;
                }
                if (stage.animIndex == 0) {
                    // World x is posX + stage.offsetX, and the right limit depends on
                    // stage.animIndex. For example, posX 300 with offsetX 460 gives 760, which is
                    // at least 750, so with animIndex 0 the move is refused.
                    if (posX + stage.offsetX >= 750) {
                        return false;
                    }
                } else if (stage.animIndex == 1) {
                    if (posX + stage.offsetX >= 680) {
                        return false;
                    }
                } else if (stage.animIndex == 2) {
                    if (posX + stage.offsetX >= 850) {
                        return false;
                    }
                }
                break;
            case 1:
                // Level 1 leaves the test to the stage's own canMoveRight for this position.
                if (!stage.canMoveRight(posX, posY)) {
                    return false;
                }
                break;

            case 2:
                // Level 2 probes the 24-pixel tile 15 pixels ahead of posX and 20 above posY, only
                // while tile collision is on and scrollY is at most 1880. For example, posX 100,
                // offsetX 0, posY 200 and scrollY 0 give column 115 / 24 = 4 and row 180 / 24 = 7.
                if (stage.tileCollisionOn && stage.scrollY <= 1880) {
                    int sx = (posX + 15 + stage.offsetX) / 24;
                    int sy = (posY - 20 + stage.scrollY) / 24;

                    // The column is clamped to 0 to 14, so probes past either edge read the edge
                    // column; the row is used as computed.
                    if (sx > 14) {
                        sx = 14;
                    }
                    if (sx < 0) {
                        sx = 0;
                    }
                    byte tile;
                    // Tile values 13, 14, 20 and 21 block movement; any other value lets the enemy
                    // pass.
                    if (((tile = stage.tileData[sy][sx]) == 13)
                            || (tile == 14) || (tile == 20) || (tile == 21)) {
                        return false;
                    }

                }

                break;

        }

        return true;

    }

    /**
     * Mirror of canMoveRight: level 0 uses left limits of 30, 130 or 200 by animIndex, and level 2
     * probes 15 pixels behind posX.
     */
    private boolean canMoveLeft() {
        if (kind == 0) {
            return true;
        }
        switch (stage.levelIndex) {
            case 0:
                if ((!facingRight) && (playerDistX < 20)) {
                    return false;
                }
                if (stage.animIndex == 0) {
                    if (posX + stage.offsetX <= 30) {
                        return false;
                    }
                } else if (stage.animIndex == 1) {
                    if (posX + stage.offsetX <= 130) {
                        return false;
                    }
                } else if (stage.animIndex == 2) {
                    if (posX + stage.offsetX <= 200) {
                        return false;
                    }
                }
                break;
            case 1:
                if (!stage.canMoveLeft(posX, posY)) {
                    return false;
                }
                break;

            case 2:
                if (stage.tileCollisionOn && stage.scrollY <= 1880) {

                    int sx = (posX - 15 + stage.offsetX) / 24;
                    int sy = (posY - 20 + stage.scrollY) / 24;

                    if (sx > 14) {
                        sx = 14;
                    }
                    if (sx < 0) {
                        sx = 0;
                    }
                    byte tile;
                    if (((tile = stage.tileData[sy][sx]) == 13)
                            || (tile == 14) || (tile == 20) || (tile == 21)) {
                        return false;
                    }

                }

                break;

        }

        return true;

    }

    /**
     * A repeat hit during the state 4 stun is ignored. A kind 2 hit during its state 16 charge
     * goes straight to its own death, and one already in state 17 is ignored.
     */
    private void beginHit() {
        if (state == 4) {
            return;
        }
        if (kind == 2 && state == 16) {
            startDying();
            return;
        }

        if (kind == 2 && state == 17) {
            return;
        }
        state = 4;

        if (!stage.hitConnected) {
            stage.hitConnected = true;
        }

        // Both counters restart, so the state 4 stun in update runs from frameTick 0 to 3 before
        // it ends.
        frameTick = 0;
        stateTime = 0;
        setDirection(stage.facingLeft);

        // Sets the knockback step for this hit, used by the knockbackPending block in update().
        knockbackStep = 6;
        // Damage comes last because takeDamage may replace state 4 with 15 (disarm) or 10 (death).
        // Kind 0 with 20 health dies on the fourth such hit.
        takeDamage(5);
    }

    /**
     * State 19 is where update applies the heavy 25 or 50 damage. No damage is dealt here, and
     * unlike beginHit it does not check whether the enemy is already in this state.
     */
    private void beginEvade() {
        if (kind == 2 && state == 16) {
            startDying();
            return;
        }

        if (kind == 2 && state == 17) {
            return;
        }
        state = 19;
        frameTick = 0;
        setDirection(stage.facingLeft);
    }

    /**
     * State 5 applies 4-point hits timed to specific player animation frames, and lasts only while
     * a knockback is pending.
     */
    private void beginRetreat() {
        state = 5;
        frameTick = 0;
        setDirection(stage.facingLeft);
    }

    /**
     * State 10 plays the kind's death frames in update, which finally clear running and visible.
     */
    private void die() {
        state = 10;

        frameTick = 0;
    }

    /**
     * Whatever the current facing, this leaves facingRight equal to !aDir; for example aDir true
     * gives facingRight false.
     */
    private void setDirection(boolean aDir) {
        if (aDir == facingRight) {
            facingRight = !aDir;
        }
    }

    /**
     * Strikes the player from the current attack state and frame, and chooses the reaction:
     * stage.takeDamage while the player is in actionState 12, 13, 17 or 25, applyCrouchHit while
     * crouching, or applyHitLight otherwise. setTarget gets a point whose y offset above posY
     * depends on the attack.
     */
    private void tryHit() {

        // The player cannot be struck in actionState 4, 6 or 7.
        if ((stage.actionState == 4) || (stage.actionState == 7) || (stage.actionState == 6)) {
            return;
        }
        // only strikes while facing the player
        if (!(((posX > stage.posX) && (!facingRight)) || ((posX <= stage.posX) && (facingRight)))
                || (stage.actionState == 28)
                || (stage.actionState == 23) || (stage.actionState == 8)) {
            return;
        }
        // A special shot or a bounce also protects the player from melee.
        if (stage.specialShot || stage.bounced) {
            return;
        }

        switch (kind) {
            case 0:
                // Kind 0 has no melee; its only attack is the projectile fired from update's state
                // 3.
                return;

            case 1:
                if (state == 3) {
                    // Kind 1's thrust reaches attackRange + 10 = 150 pixels, and posY - 58 must
                    // lie between stage.posY - viewHeight - 10 and stage.posY + 10. With
                    // stage.posY 200 and viewHeight 60, that allows posY from 188 to 268.
                    if ((playerDistX <= (attackRange + 10))
                            && ((posY - 58) >= (stage.posY - stage.viewHeight - 10))
                            && ((posY - 58) <= (stage.posY + 10))) {
                        if ((stage.actionState == 12) || (stage.actionState == 13)
                                || (stage.actionState == 17) || (stage.actionState == 25)) {
                            stage.takeDamage(!facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 55);
                            }
                        } else if (stage.crouching) {
                            stage.applyCrouchHit(facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 55);
                            }
                        } else {
                            stage.applyHitLight(facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 55);
                            }
                        }

                    }

                } else if (state == 13) {
                    // Close kind 1 attack: the boxes may be up to 5 pixels apart horizontally and
                    // 30 vertically.
                    if (isOverlapping(playerDistX, playerDistY, stage.frameTile,
                            width, 5, 30)) {
                        if ((stage.actionState == 12) || (stage.actionState == 13)
                                || (stage.actionState == 17) || (stage.actionState == 25)) {
                            stage.takeDamage(!facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 35);
                            }
                        } else if (stage.crouching) {
                            stage.applyCrouchHit(facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 35);
                            }
                        } else {
                            stage.applyHitLight(facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 35);
                            }
                        }

                    }
                }
                return;

            case 2:
                if (state == 3) {

                    // Kind 2's armed swing uses a 2-pixel gap and a vertical limit of 45.
                    if (isOverlapping(playerDistX, playerDistY, stage.frameTile, width,
                            2, 45)) {
                        if ((stage.actionState == 12) || (stage.actionState == 13)
                                || (stage.actionState == 17) || (stage.actionState == 25)) {
                            stage.takeDamage(!facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 50);
                            }
                        } else {
                            // Kind 2's swing does nothing while the player is crouching, unlike its
                            // other attacks.
                            if (!stage.crouching) {
                                stage.applyHitLight(facingRight);
                                if (!stage.attackBlocked) {
                                    stage.setTarget(stage.posX, posY - 50);
                                }
                            }
                        }

                    }
                } else if (state == 16) {
                    // The state 16 charge has no crouch or action-state branch: any overlap inside
                    // 10 horizontal and 40 vertical pixels calls stage.takeDamage.
                    if (isOverlapping(playerDistX, playerDistY, stage.frameTile, width,
                            10, 40)) {
                        stage.takeDamage(!facingRight);
                        if (!stage.attackBlocked) {
                            stage.setTarget(stage.posX, posY - 50);
                        }
                    }

                } else if (state == 14) {
                    // Kind 2's state 14 attack, chosen against a crouching player, does apply the
                    // crouch hit.
                    if (isOverlapping(playerDistX, playerDistY, stage.frameTile, width,
                            2, 40)) {
                        if ((stage.actionState == 12) || (stage.actionState == 13)
                                || (stage.actionState == 17) || (stage.actionState == 25)) {
                            stage.takeDamage(!facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 30);
                            }
                        } else if (stage.crouching) {
                            stage.applyCrouchHit(facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 30);
                            }
                        } else {
                            stage.applyHitLight(facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 30);
                            }
                        }

                    }
                } else if (state == 13) {
                    if (isOverlapping(playerDistX, playerDistY, stage.frameTile, width,
                            2, 30)) {
                        if ((stage.actionState == 12) || (stage.actionState == 13)
                                || (stage.actionState == 17) || (stage.actionState == 25)) {
                            stage.takeDamage(!facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 40);
                            }
                        } else if (stage.crouching) {
                            stage.applyCrouchHit(facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 40);
                            }
                        } else {
                            stage.applyHitLight(facingRight);
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, posY - 40);
                            }
                        }

                    }

                }

                return;

            case 3:
                // strikeRange is recomputed every attack frame in update. Vertically, the player's
                // posY must be below posY - 15, and its top (posY - viewHeight) must be at or
                // above posY.
                if (Math.abs(posX - stage.posX) <= strikeRange
                        && stage.posY > posY - 15
                        && stage.posY - stage.viewHeight <= posY) {
                    // For kind 3, actionState 18 also counts as a heavy-hit state, which the other
                    // kinds' checks leave out.
                    if (stage.actionState == 12
                            || stage.actionState == 13 || stage.actionState == 18 || stage.actionState == 17 || stage.actionState == 25) {
                        stage.takeDamage(!facingRight);
                        return;
                    }
                    if (stage.crouching) {
                        // A crouching player in actionState 21 takes no hit from kind 3, and the hit counter
                        // does not advance.
                        if (stage.actionState != 21) {
                            hits++;
                            if (hits > 4) {
                                stage.knockDown(!facingRight);
                                if (!stage.attackBlocked) {
                                    stage.setTarget(stage.posX, posY - 10);
                                }
                            } else {
                                stage.applyCrouchHit(facingRight);
                                if (!stage.attackBlocked) {
                                    stage.setTarget(stage.posX, posY - 10);
                                }
                            }
                        }
                    } else {
                        // Standing hits count too: the first four are light, and the fifth and
                        // later ones in the same attack call stage.takeDamage.
                        hits++;
                        if (hits > 4) {
                            stage.takeDamage(!facingRight);
                            return;
                        }
                        stage.applyHitLight(facingRight);
                        if (!stage.attackBlocked) {
                            stage.setTarget(stage.posX, posY - 10);
                        }
                    }
                }
                return;

        }

    }

    /**
     * The projectile's direction is negated, the same convention tryHit uses with !facingRight.
     */
    private void knockBackPlayer() {
        stage.takeDamage(!projectileRight);
    }

    // whether the flying bullet touches the player's sprite box
    private boolean hitCheck(int aX, int aY, int aWidth, int aHeight, int aAnim,
            boolean aFacing) {

        // dist is the left edge of the player's sprite: the frameTable x anchor is subtracted when
        // aFacing is true and mirrored against aWidth otherwise. aFacing receives
        // stage.facingLeft.
        int dist = 0;
        if (aFacing) {
            dist = aX - stage.frameTable[(aAnim << 2) + 2];
        } else {
            // frameTable holds four values per animation frame; index 2 is the x anchor,
            // mirrored against the width when facing the other way.
            dist = aX - (aWidth - stage.frameTable[(aAnim << 2) + 2]);
        }


        // The projectile box is 20 pixels wide and must overlap the player's box inset by 10 on
        // each side. For example, dist 100 with aWidth 40 accepts projectileX from 90 to 130.
        // Vertically, its bottom must reach 20 below the player's top, and projectileY + 15 must
        // not pass aY.
        if ((projectileX + 20 >= dist + 10)
                && (projectileX <= dist + aWidth - 10)
                && (projectileY + 20 >= aY - aHeight + 20)
                && (projectileY + 15 <= aY)) {
            return true;
        }

        return false;
    }

    /**
     * Six debris sprites fly out from the effect point for aStep 8, 9 and 10 (effect type 3,
     * frames 1 to 3). The spread multipliers become 0, 1 and 2, so i is 0, 20 or 40, j is 0, 6 or
     * 12 and k is 0, 13 or 26 pixels.
     */
    private void drawBlast(int aStep) {
        int i = (aStep - 8) * 20;
        int j = (aStep - 8) * 6;
        int k = (aStep - 8) * 13;
        int offX = effectX - 34;
        int offY = effectY - 32;

        game.drawSprite(stage.blastSprite1, offX + 19 + i,
                offY + 32, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(stage.blastSprite2, offX - i,
                offY + 30, Graphics.TOP | Graphics.LEFT);

        game.drawSprite(stage.blastSprite3, offX + 32 + j,
                offY - i, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(stage.blastSprite4, offX + 23 - j,
                offY + 20 + i, Graphics.TOP | Graphics.LEFT);

        game.drawSprite(stage.blastSprite5, offX + 23 + i,
                offY + 27 + k, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(stage.blastSprite6, offX + 9 - i,
                offY + 20 - k, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Skips drawing before render() has stored a Graphics or when the image failed to load; the
     * anchor is always TOP | LEFT and the anchor argument is not used.
     */
    private void drawImage(Image image, int x, int y, int anchor) {
        if ((image == null) || (graphics == null)) {
            return;
        }
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Right wins when both flags are set. The step is speed, which stays 0 until dodge sets it to
     * 5. Vertical movement for kind 0 is handled separately in update.
     */
    private void move() {
        if (movingRight && canMoveRight()) {
            posX += speed;
        } else if (movingLeft && canMoveLeft()) {
            posX -= speed;
        }
    }

    /**
     * If the hit both disarms and kills, die() runs after the disarm and leaves state 10.
     */
    private void takeDamage(int aM) {
        health -= aM;
        if (kind == 2 && health < maxHealth / 2 && armed) {
            armed = false;
            state = 15;
            frameTick = 0;
        }
        if (health <= 0) {
            die();
        }
    }

    /**
     * State 17 is kind 2's own death sequence (frames 92 to 98 with a slash effect). beginHit and
     * beginEvade ignore further hits while it plays.
     */
    private void startDying() {
        state = 17;
        frameTick = 0;
    }

    /**
     * Horizontal overlap holds when distX is less than half of each width plus aGap; vertical
     * overlap holds when distY is at most aMax. For example, widths 30 and 40 with gap 5 accept
     * distX below 40. A negative gap, as in kind 0's check, demands deeper overlap. Callers pass
     * stage.frameTile as ownWidth.
     */
    private static boolean isOverlapping(int distX, int distY, int ownWidth,
            int otherWidth, int aGap, int aMax) {
        int halfWidthSum = (otherWidth >> 1) + (ownWidth >> 1);

        if ((distX < halfWidthSum + aGap) && (distY <= aMax)) {
            return true;
        }
        return false;
    }

    // horizontal distance between the player's centre and this enemy's centre
    private int faceTarget(int targetX, int targetWidth, boolean targetFacing, int targetAnim, int ownX,
            int ownWidth, boolean ownFacing, boolean useCentre) {
        // For kind 0, targetCentre briefly holds the table offset frameIndex * 4 before being
        // reused for the player's centre. Other kinds take posX itself as their centre.
        int ownCentre = 0;
        int targetCentre = 0;
        if (kind == 0) {
            targetCentre = frameIndex << 2;
            if (ownFacing) {
                ownCentre = ownX - frameTable[targetCentre + 2] + (ownWidth >> 1);
            } else {
                ownCentre = ownX - (ownWidth - frameTable[targetCentre + 2]) + (ownWidth >> 1);
            }
        } else {
            ownCentre = ownX;
        }

        // The player's centre is derived from stage.frameTable the same way hitCheck finds its
        // edge, plus half the width. For example, targetCentre 150 and ownCentre 140 return 10 and
        // turn the enemy right.
        if (targetFacing) {
            targetCentre = targetX - stage.frameTable[(targetAnim << 2) + 2] + (targetWidth >> 1);
        } else {
            targetCentre = targetX - (targetWidth - stage.frameTable[(targetAnim << 2) + 2])
                    + (targetWidth >> 1);
        }

        int diff;
        // Turns only when the gap exceeds 4 pixels, so the enemy does not flip back and forth
        // while aligned, and never mid-attack or while the player is in actionState 6.
        if ((diff = targetCentre - ownCentre) > 4 && !attackCommitted && stage.actionState != 6) {
            setFacing(true);
        } else {
            if (diff < -4 & !attackCommitted & stage.actionState != 6) {
                setFacing(false);
            }
        }

        return diff;
    }

    /**
     * Advances the enemy by one tick. Every state branch below reads the frameTick value set on
     * the previous tick, and the hit box is rebuilt from the new frame before any distance test.
     */
    public final void update() {

        if (!running) {
            return;
        }

        // Positions are kept in screen space, so each tick they are shifted by how far the stage
        // scrolled since the last tick; for example if offsetX went from 100 to 108, posX and
        // projectileX both drop by 8.
        posX += prevStageX - stage.offsetX;
        posY += prevStageY - stage.scrollY;
        projectileX += prevStageX - stage.offsetX;
        projectileY += prevStageY - stage.scrollY;
        prevStageX = stage.offsetX;
        prevStageY = stage.scrollY;
        // Health can be lowered outside the state machine, so this forces the death sequence
        // before the state switch runs.
        if (health <= 0 && state != 10) {
            die();
        }
        switch (state) {
            case 1:
            case 18:
                if (kind == 0) {
                    // The walk cycle changes every two ticks: ticks 0 and 1 use walkFrames[0], and
                    // ticks 2 and 3 use walkFrames[1].
                    frame = walkFrames[frameTick / 2 % 2];
                } else if (kind == 1) {
                    frame = 0;
                } else if (kind == 2) {
                    if (armed) {
                        // The armed kind 2 idle cycles frames 24 to 30, one per tick.
                        frame = 24 + frameTick % 7;
                    } else {
                        frame = 75;
                    }
                } else if (kind == 3) {
                    frame = 110;
                }
                frameTick++;
                break;

            case 2:
                switch (kind) {
                    case 0:
                        frame = attackFrames[frameTick / 2 % 2];
                        move();
                        // Kind 0 drifts vertically while walking: ascending stops once posY is at
                        // most stage.posY - 60, and descending stops at stage.posY - 40 or more.
                        // With stage.posY 200, it settles between 140 and 160.
                        if (ascending) {
                            if (posY > stage.posY - 60) {
                                posY -= speed;
                            }
                        } else if (descending) {
                            if (posY < stage.posY - 40) {
                                posY += speed;
                            }
                        }
                        break;

                    // Kind 1 never reaches state 2, because dodge stops it instead.
                    case 1:

                        break;

                    case 2:
                        move();
                        if (armed) {
                            // 12-tick armed walk: ticks 0 to 2 show frames 31 to 33, ticks 3 and 4
                            // hold 34, ticks 5 to 8 show 35 to 38, ticks 9 and 10 hold 39, and
                            // tick 11 shows 40.
                            subFrame = frameTick % 12;
                            if (subFrame <= 2) {
                                frame = 31 + subFrame;
                            } else if (subFrame <= 4) {
                                frame = 34;
                            } else if (subFrame <= 8) {
                                frame = 30 + subFrame;
                            } else if (subFrame <= 10) {
                                frame = 39;
                            } else if (subFrame == 11) {
                                frame = 40;
                            }
                        } else {
                            // The unarmed walk runs frames 68 to 77 over 10 ticks.
                            subFrame = frameTick % 10;
                            frame = 68 + subFrame;
                        }
                        break;
                    case 3:
                        move();
                        // 11-tick kind 3 walk: ticks 0 to 3 show frames 106 to 109, ticks 4 to 8
                        // show 109 to 113, and ticks 9 and 10 show 113 and 114.
                        subFrame = frameTick % 11;
                        if (subFrame <= 3) {
                            frame = 106 + subFrame;
                        } else if (subFrame <= 8) {
                            frame = 105 + subFrame;
                        } else {
                            frame = 104 + subFrame;
                        }
                        break;
                }

                frameTick++;
                break;

            case 3:
                switch (kind) {
                    case 0:
                        // Each fallFrames entry shows for two ticks, so the 7 entries take 14
                        // ticks before stop().
                        subFrame = frameTick / 2;
                        if (subFrame <= fallFrames.length - 1) {
                            frame = fallFrames[subFrame];
                        } else {
                            stop();
                        }
                        // Only one projectile is in flight at a time, and none is fired while the
                        // player is in actionState 4.
                        if ((subFrame != fallFrames.length - 2)
                                || projectileActive
                                || (stage.actionState == 4)) {
                            break;
                        }
                        projectileActive = true;
                        projectileRight = facingRight;
                        if (facingRight) {
                            // The projectile starts 25 pixels ahead when facing right or 41 behind
                            // posX when facing left, 10 above posY. projectileStartY records the
                            // launch height for the floor test in draw.
                            projectileX = posX + 25;
                        } else {
                            projectileX = posX - 41;
                        }
                        projectileY = posY - 10;
                        projectileStartY = projectileY;

                        break;

                    case 1:
                        // One strike at tick 3. Frames 1 to 3 show on ticks 0 to 2 and frames 16
                        // to 23 on ticks 3 to 10, and the attack ends at tick 11.
                        if (frameTick == 3) {
                            tryHit();
                        }
                        if (frameTick < 3) {
                            frame = 1 + frameTick;
                        } else if (frameTick < 11) {
                            frame = 13 + frameTick;
                        } else {
                            stop();
                        }
                        break;

                    case 2:
                        // Frames 41 to 48 show on ticks 0 to 7 with one strike at tick 4; the
                        // attack ends at tick 8.
                        if (frameTick == 4) {
                            tryHit();
                        }
                        if (frameTick <= 7) {
                            frame = 41 + frameTick;
                        } else {
                            stop();
                        }
                        break;
                    case 3:
                        // Frames 100 to 105 and then 125 to 130 show one per tick, and the attack
                        // ends at tick 12.
                        switch (frameTick) {
                            case 0:
                                frame = 100;

                                break;
                            case 1:
                                frame = 101;
                                break;
                            case 2:
                                frame = 102;
                                break;
                            case 3:
                                frame = 103;
                                break;
                            case 4:
                                frame = 104;
                                break;
                            case 5:
                                frame = 105;
                                strikeRange = 80;
                                break;
                            case 6:
                                frame = 125;
                                break;
                            case 7:
                                frame = 126;
                                break;
                            case 8:
                                frame = 127;
                                break;
                            case 9:
                                frame = 128;
                                break;
                            case 10:
                                frame = 129;
                                break;
                            case 11:
                                frame = 130;
                                break;
                            case 12:
                                stop();
                                break;
                        }
                        // strikeRange is 15 minus the frame's left edge, so a left edge of -60
                        // gives 75. The line runs on every tick of this branch, including the
                        // stopping one.
                        strikeRange = -game.gunmanLayer.frameBounds[frame][2] + 15;


                        // tryHit runs on each of the first ten frames, so hits can climb past 4.
                        // The last two frames, 129 and 130, never strike.
                        if (frame <= 128) {
                            tryHit();
                        }

                        break;
                }

                frameTick++;
                break;
            case 4:
                // The player's move decides which hit effect to spawn, timed to one player
                // animation frame. effectShown keeps it from being spawned again until draw has
                // played it out.
                if (stage.actionState == 2) {
                    if ((!effectShown) && (stage.playerFrame == 12)) {
                        effectShown = true;
                        effectType = 1;
                        effectFrame = 0;
                        if (stage.facingLeft) {
                            effectX = stage.posX + 40;
                        } else {
                            effectX = stage.posX - 40;
                        }
                        effectX = posX;
                        effectY = stage.posY - 55;
                        // A knockback already running is not restarted.
                        if (!knockbackPending) {
                            knockbackPending = true;
                            knockbackTick = 0;
                        }
                    }
                } else if (stage.actionState == 16) {
                    if ((!effectShown) && (stage.playerFrame == 46)) {
                        effectShown = true;
                        effectType = 1;
                        effectFrame = 0;
                        if (stage.facingLeft) {
                            effectX = stage.posX + 35;
                        } else {
                            effectX = stage.posX - 35;
                        }
                        effectY = stage.posY - 30;

                        if (!knockbackPending) {
                            knockbackPending = true;
                            knockbackTick = 0;
                        }
                    }
                } else if (stage.actionState == 22) {
                    if ((!effectShown) && (stage.playerFrame == 44)) {
                        effectShown = true;
                        effectType = 0;
                        effectFrame = 0;
                        if (stage.facingLeft) {
                            effectX = stage.posX + 50;
                        } else {
                            effectX = stage.posX - 50;
                        }
                        effectY = stage.posY - 18;
                        if (!knockbackPending) {
                            knockbackPending = true;
                            knockbackTick = 0;
                        }
                    }
                } else if (stage.actionState == 12) {
                    if ((!effectShown) && (stage.playerFrame == 25)) {
                        effectShown = true;
                        effectType = 3;
                        effectFrame = 0;
                        if (kind == 0) {
                            effectX = posX;
                            effectY = posY - 25;
                        } else {
                            if (stage.facingLeft) {
                                effectX = stage.posX + 35;
                            } else {
                                effectX = stage.posX - 40;
                            }
                            effectY = stage.posY - 20;
                        }
                        if (!knockbackPending) {
                            knockbackPending = true;
                            knockbackTick = 0;
                        }
                    }
                }
                // Stun pose: kind 0 shows frame 0 on ticks 0 and 1 and frame 1 afterwards.
                switch (kind) {
                    case 0:
                        if (frameTick / 2 == 0) {
                            frame = 0;
                        } else {
                            frame = 1;
                        }
                        break;
                    case 1:
                        frame = 0;
                        break;
                    case 2:
                        if (armed) {
                            frame = 34;
                        } else {
                            frame = 75;
                        }
                        break;

                    case 3:
                        frame = 99;

                        break;
                }

                // The stun lasts ticks 0 to 3; a hit that left no health ends in death instead of
                // idle.
                if (frameTick == 3) {
                    if (health > 0) {
                        stop();
                    } else {
                        die();
                    }

                }

                frameTick++;
                break;

            case 5:
                // The retreat pose alternates every tick between idleFrames entries (kind 0).
                subFrame = frameTick % 2;
                if (stage.actionState == 3) {
                    knockbackStep = 8;
                    if (!stage.hitConnected) {
                        stage.hitConnected = true;
                    }
                    // Player frames 14, 17 and 20 do not check effectShown, so each tick spent on
                    // one of those frames deals another 4 points.
                    if (stage.playerFrame == 14) {
                        takeDamage(4);
                        effectShown = true;
                        effectType = 2;
                        effectFrame = 0;
                        effectX = posX;
                        effectY = stage.posY - 50;
                        if (!knockbackPending) {
                            knockbackPending = true;
                            knockbackTick = 0;
                        }
                    } else if (stage.playerFrame == 17) {
                        takeDamage(4);
                        effectShown = true;
                        effectType = 0;
                        effectFrame = 0;
                        effectX = posX;
                        effectY = stage.posY - 60;

                        if (!knockbackPending) {
                            knockbackPending = true;
                            knockbackTick = 0;
                        }
                    } else if (stage.playerFrame == 20) {
                        takeDamage(4);
                        effectShown = true;
                        effectType = 2;
                        effectFrame = 0;
                        effectX = posX;
                        effectY = stage.posY - 35;

                        if (!knockbackPending) {
                            knockbackPending = true;
                            knockbackTick = 0;
                        }
                    } else {
                        if (!effectShown) {
                            if (stage.playerFrame == 25) {
                                takeDamage(4);
                                effectShown = true;
                                effectType = 3;
                                effectFrame = 0;
                                // On frame 25 the enemy is pushed 20 pixels opposite its facing if
                                // the way is clear; no knockback is started.
                                if (facingRight && canMoveLeft()) {
                                    posX -= 20;
                                } else if (!facingRight && canMoveRight()) {
                                    posX += 20;
                                }
                                effectX = posX;
                                effectY = stage.posY - 40;
                            }
                        }
                    }
                } else if ((stage.actionState == 13) || (stage.actionState == 18)) {
                    knockbackStep = 5;

                    if ((stage.playerFrame == 43) && !effectShown) {
                        takeDamage(4);
                        effectShown = true;
                        effectType = 0;
                        effectFrame = 0;
                        if (kind == 0) {
                            effectX = posX;
                            effectY = posY - 25;
                        } else {
                            effectX = posX;
                            effectY = stage.posY - 20;
                        }
                        if (!knockbackPending) {
                            // A knockback started from these frames uses step 4 (6 out and 2
                            // back), overriding the 5 set above.
                            knockbackStep = 4;
                            knockbackPending = true;
                            knockbackTick = 0;
                        }
                    } else if ((stage.playerFrame == 25) && !effectShown) {
                        takeDamage(4);
                        effectShown = true;
                        effectType = 3;
                        effectFrame = 0;
                        if (kind == 0) {
                            effectX = posX;
                            effectY = posY - 25;
                        } else {
                            effectX = posX;
                            effectY = stage.posY - 20;
                        }
                        if (!knockbackPending) {
                            knockbackStep = 4;
                            knockbackPending = true;
                            knockbackTick = 0;
                        }
                    }
                }
                if (kind == 0) {
                    switch (subFrame) {
                        case 0:
                            frame = idleFrames[0];
                            break;
                        case 1:
                            frame = idleFrames[1];
                            break;
                    }
                } else if (kind == 1) {
                    frame = 0;
                } else if (kind == 2) {
                    if (armed) {
                        frame = 34;
                    } else {
                        frame = 75;
                    }
                } else if (kind == 3) {
                    frame = 113;
                }
                // A player within 20 pixels shoves the enemy 4 pixels in the direction the player
                // faces, when movement allows.
                if (playerDistX < 20) {
                    if (!stage.facingLeft) {
                        if (canMoveLeft()) {
                            posX -= 4;
                        }
                    } else if (canMoveRight()) {
                        posX += 4;
                    }
                }

                frameTick++;
                // State 5 lasts only while a knockback is pending; otherwise it ends this same
                // tick. The state check keeps a death started by takeDamage from being turned back
                // into idle.
                if ((state != 10) && !knockbackPending) {
                    stop();
                }
                break;

            case 8:
                // State 8 moves to state 9 on a 10 percent roll per tick or when posX falls
                // outside the range between offsetX - 10 and 10 - offsetX.
                idleTicks++;
                if (health <= 0) {
                    die();
                } else {
                    if ((game.nextRandom(100) < 10)
                            || ((posX < stage.offsetX - 10) || (posX > 0
                            - stage.offsetX + 10))) {
                        state = 9;
                        frameTick = 0;
                    }
                }
                break;

            case 10:
                switch (kind) {
                    case 0:
                        // Kind 0 falls 4, 4, 6, 6, 8 and 8 pixels over ticks 0 to 5 (36 in total),
                        // starts a burst at the body, and disappears on tick 5.
                        switch (frameTick) {
                            case 0:
                            case 1:
                                frame = 6;
                                // The slash, burst and splash effects all draw at projectileX and
                                // projectileY, so starting one here moves the origin of any effect
                                // still playing.
                                if (!burstActive) {
                                    burstActive = true;
                                    burstFrame = 0;
                                    projectileX = posX - 10;
                                    projectileY = posY - 20;
                                }
                                posY += 4;
                                break;
                            case 2:
                                frame = 7;
                                posY += 6;
                                break;
                            case 3:
                                frame = 7;
                                posY += 6;
                                break;
                            case 4:
                                frame = 8;
                                posY += 8;
                                break;
                            case 5:
                                frame = 8;
                                posY += 8;
                                running = false;
                                visible = false;
                                break;
                        }
                        break;

                    case 1:
                        // Kind 1's death frames 9 to 15 run one per tick: a slash at frame 9, a
                        // burst at frame 13, and removal at frame 15.
                        frame = 9 + frameTick;
                        if ((frame == 9) && (!slashActive)) {
                            slashActive = true;
                            slashFrame = 0;
                            projectileX = posX - 10;
                            projectileY = posY - 70;
                        } else if ((frame == 13) && (!burstActive)) {
                            burstActive = true;
                            burstFrame = 0;
                            projectileX = posX - 10;
                            projectileY = posY - 35;
                        }
                        if (frame == 15) {
                            running = false;
                            visible = false;
                        }
                        break;

                    case 2:
                        // Kind 2 shows frames 83 to 91 on ticks 0 to 8, with a slash at tick 0 and
                        // a burst at tick 4, and is removed at tick 9.
                        if (frameTick <= 8) {
                            frame = 83 + frameTick;
                            if (frameTick == 0) {
                                slashActive = true;
                                slashFrame = 0;
                                projectileX = posX - 10;
                                projectileY = posY - 70;
                            } else if (frameTick == 4) {
                                burstActive = true;
                                burstFrame = 0;
                                projectileX = posX - 10;
                                projectileY = posY - 35;
                            }

                        } else {
                            running = false;
                            visible = false;
                        }
                        break;

                    case 3:
                        // Kind 3 shows frames 115 to 119 on ticks 0 to 4, with a slash at tick 0
                        // and a burst at tick 3, and is removed from tick 5 on.
                        if (frameTick <= 4) {
                            frame = 115 + frameTick;
                        }
                        if (frameTick > 4) {
                            running = false;
                            visible = false;
                        }
                        if (frameTick == 0) {
                            slashActive = true;
                            slashFrame = 0;
                            projectileX = posX - 10;
                            projectileY = posY - 70;
                        } else if (frameTick == 3) {
                            burstActive = true;
                            burstFrame = 0;
                            projectileX = posX - 10;
                            projectileY = posY - 30;
                        }

                        break;
                }
                frameTick++;
                break;

            case 13:
                if (kind == 1) {
                    // Kind 1's close attack holds frames 4, 5 and 6 for two ticks each, strikes
                    // once on frame 7 (tick 6), and ends at tick 8.
                    switch (frameTick) {
                        case 0:
                        case 1:
                            frame = 4;
                            break;

                        case 2:
                        case 3:
                            frame = 5;
                            break;

                        case 4:
                        case 5:
                            frame = 6;
                            break;

                        case 6:
                            frame = 7;
                            tryHit();
                            break;

                        case 7:
                            frame = 8;
                            break;

                        case 8:
                            stop();
                            break;
                    }
                } else if (kind == 2) {
                    // Kind 2's close attack runs frames 78 to 82 on ticks 0 to 4, strikes at tick
                    // 3, and ends at tick 5.
                    if (frameTick == 3) {
                        tryHit();
                    }
                    if (frameTick <= 4) {
                        frame = 78 + frameTick;
                    } else {
                        stop();
                    }
                }

                frameTick++;
                break;

            case 14:
                // Kind 2's state 14 attack runs frames 49 to 57 on ticks 0 to 8, strikes at tick
                // 4, and ends at tick 9.
                if (frameTick == 4) {
                    tryHit();
                }
                if (frameTick <= 8) {
                    frame = 49 + frameTick;
                } else {

                    stop();
                }
                frameTick++;
                break;

            case 15:
                // The disarm shows frames 63 to 66 on ticks 0 to 3; the slashActive test spawns
                // only one slash, 60 above posY, unless a slash is already playing.
                if (frameTick <= 3) {
                    frame = 63 + frameTick;
                    if (!slashActive) {
                        slashActive = true;
                        slashFrame = 0;
                        projectileX = posX - 10;
                        projectileY = posY - 60;
                    }
                } else {
                    stop();
                }
                frameTick++;
                break;

            case 16:
                // The charge runs ticks 0 to 9 with frames 58 to 62 held two ticks each. It
                // strikes and moves 10 pixels every tick, up to 100 pixels when unblocked, and
                // stops at tick 10.
                if (frameTick / 2 <= 4) {
                    frame = 58 + frameTick / 2;
                    tryHit();
                    if (facingRight) {
                        if (canMoveRight()) {
                            posX += 10;
                        }
                    } else {

                        if (canMoveLeft()) {
                            posX -= 10;
                        }
                    }

                } else {
                    stop();
                }

                frameTick++;
                break;

            case 17:
                // Kind 2's state 17 death shows frames 92 to 98 on ticks 0 to 6, with a slash at
                // tick 0; it is removed at tick 7.
                if (frameTick <= 6) {
                    frame = 92 + frameTick;
                    if (frameTick == 0) {
                        slashActive = true;
                        slashFrame = 0;
                        projectileX = posX - 10;
                        projectileY = posY - 55;
                    }
                } else {
                    visible = false;
                    running = false;
                }
                frameTick++;
                break;

            case 19:
                // Damage is applied only when the heavy effect is idle or past its third frame,
                // which spaces out repeated hits. Player frame 49 deals 25 and a special shot
                // deals 50, so one frame-49 hit kills a 20-health enemy.
                if (((!effectActive) || (effectActive && effectFrame > 2))
                        && ((stage.playerFrame == 49) || stage.specialShot)) {
                    if (stage.specialShot) {
                        takeDamage(50);
                    } else {
                        takeDamage(25);
                    }
                    effectActive = true;

                    effectFrame = 0;
                    effectX = posX;
                    effectY = stage.posY - 50;
                    if (!knockbackPending) {
                        // Step 14 pushes 16 pixels out and 12 back.
                        knockbackStep = 14;
                        knockbackPending = true;
                        knockbackTick = 0;
                    }
                }
                switch (kind) {
                    case 0:
                        if (frameTick / 2 == 0) {
                            frame = 0;
                        } else {
                            frame = 1;
                        }
                        break;
                    case 1:
                        frame = 0;
                        break;
                    case 2:
                        if (armed) {
                            frame = 34;
                        } else {
                            frame = 75;
                        }
                        break;
                    case 3:
                        frame = 99;

                        break;
                }

                // State 19 lasts a single tick: the enemy returns to idle or dies right away,
                // while the pending knockback plays out over the next ticks.
                if (health > 0) {
                    stop();
                } else {
                    die();
                }
                frameTick++;
                break;

        }

        // Knockback runs over two ticks: first a push of knockbackStep + 2 pixels, then a return of
        // knockbackStep - 2, for a net of 4 pixels away; for example knockbackStep 6 moves 8 out and 4 back.
        if (knockbackPending) {
            if (facingRight) {
                // The push is skipped, and the knockback cancelled, when world x is less than 30
                // past stage.minScrollX. Tick 0 pushes, and the next tick returns and clears the
                // flag.
                if (posX + stage.offsetX >= 30 + stage.minScrollX) {
                    if (knockbackTick == 0) {
                        if (canMoveLeft()) {
                            posX = posX - (knockbackStep + 2);
                        }

                    } else {
                        if (canMoveRight()) {
                            posX = posX + (knockbackStep - 2);
                        }

                        knockbackPending = false;
                    }
                } else {
                    knockbackPending = false;
                }
            } else if (posX + stage.offsetX <= stage.maxScrollX - 30 + Scene.screenWidth) {
                if (knockbackTick == 0) {
                    if (canMoveRight()) {
                        posX = posX + (knockbackStep + 2);
                    }

                } else {
                    if (canMoveLeft()) {
                        posX = posX - (knockbackStep - 2);
                    }

                    knockbackPending = false;
                }
            } else {
                knockbackPending = false;
            }

            knockbackTick++;
        }
        stateTime++;
        // Width and height must come from the frame chosen above, because faceTarget and the overlap
        // tests below use them in the same tick.
        if (kind == 0) {
            // Kind 0 frames stay between 0 and 8 in every state it can reach, so the modulo leaves
            // them unchanged. Each runFrames entry is four bytes: width, height, x anchor, and a y
            // offset that draw subtracts from posY.
            frameIndex = frame % 13;
            width = frameTable[frameIndex << 2];
            height = frameTable[(frameIndex << 2) + 1];
        } else {
            // Other kinds read their box from gunmanLayer.frameBounds, where [2]/[3] are the left/right
            // edges and [0]/[1] the top/bottom edges.
            width = game.gunmanLayer.frameBounds[frame][3] - game.gunmanLayer.frameBounds[frame][2];
            height = game.gunmanLayer.frameBounds[frame][1] - game.gunmanLayer.frameBounds[frame][0];
        }

        // playerDx is signed (positive means the player is to the right); faceTarget also turns the
        // enemy toward the player as a side effect.
        playerDx = this.faceTarget(this.stage.posX, this.stage.frameTile,
                this.stage.facingLeft, this.stage.playerFrame, this.posX,
                this.width, this.facingRight, true);
        // Vertical gap between the player's mid-height and the enemy's mid-height, taking posY as
        // the bottom of each box. For example, stage.posY 200 with viewHeight 60, against posY 190
        // with height 40, gives 170 - 170 = 0.
        playerDy = this.stage.posY - this.stage.viewHeight / 2 - (this.posY - this.height / 2);

        playerDistX = Math.abs(playerDx);
        playerDistY = Math.abs(playerDy);

        // A labelled block so a dodge decision can skip the rest of the player-hit checks with
        // break hitChecks.
        hitChecks:
		{
		    // target is only set and read by the charge level 1 test below.
		    int target = 0;
		    // Player attacks only land while the enemy is not already dying and the player's
		    // attack is active or its special shot is out.
		    if ((state != 10) && (stage.attackActive || stage.specialShot)) {
		        if ((stage.actionState == 6) || stage.specialShot) {
		            // Charge level 0 evades only at close range on player frame 49. Level 1 evades
		            // when the special shot is out, its column (cameraX + 16) is within 25 pixels
		            // of posX, and cameraY is at or above posY. Level 2 kills every enemy within
		            // 40 pixels of the screen edges once actionTick reaches 10.
		            switch (stage.chargeLevel) {
		                case 0:
		                    if (isOverlapping(playerDistX, playerDistY, stage.frameTile,
		                            width, 30, 40)) {
		                        if ((playerDistX < 20) && (stage.playerFrame == 49)) {
		                            beginEvade();
		                            break hitChecks;
		                        }
		                    }
		                    break;
		                case 1:
		                    if (Math.abs((target = 16 + stage.cameraX) - posX) < 25) {
		                        if ((stage.cameraY <= posY) && (stage.specialShot)) {
		                            beginEvade();
		                            break hitChecks;
		                        }
		                    }
		                    break;
		                case 2:
		                    if ((stage.actionTick == 10)
		                            && (posX > -40) && (posX < Scene.screenWidth + 40)
		                            && (posY > 0) && (posY - height < Scene.screenHeight)) {
		                        die();
		                    }
		                    break;
		            }
		            
		        }
		        // A committed attack (attackCommitted) can only be interrupted early in its animation,
		        // unless the enemy is kind 0 or in state 16.
		        if ((!attackCommitted) || (frameTick <= stage.actionTick) || (kind == 0) || (state == 16)) {
		            // The player must face the enemy: the enemy lies right of stage.posX - 5 with
		            // the player facing left, or left of stage.posX + 5 with the player facing
		            // right. Inside that 10-pixel band, either facing passes.
		            if ((posX > stage.posX - 5) && stage.facingLeft || (posX < stage.posX + 5) && (!stage.facingLeft)) {
		                switch (kind) {
		                    case 0:
		                        // For kind 0 the gap of -10 makes the actionState 2 hit need a closer
		                        // overlap than for other kinds.
		                        if (((stage.actionState == 2) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, -10, 40)) || ((stage.actionState == 12) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 12, 30))) {
		                            beginHit();
		                        } else if (((stage.actionState == 13) || (stage.actionState == 3) || (stage.actionState == 18)) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 20, 40)) {
		                            // faceTarget runs again, and may turn the enemy. The retreat
		                            // starts only when the sign of playerDx matches the player's
		                            // facing: 0 or more with the player facing right, or 0 or less
		                            // with the player facing left.
		                            playerDx = faceTarget(stage.posX, stage.frameTile, stage.facingLeft, stage.playerFrame, posX, width, facingRight, true);
		                            if (((playerDx >= 0) && (!stage.facingLeft)) || ((playerDx <= 0) && (stage.facingLeft))) {
		                                beginRetreat();
		                            }
		                        }
		                        break;
		                    case 1:
		                    case 3:
		                        if (((stage.actionState == 2) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 0, 40)) || ((stage.actionState == 12) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 12, 30))) {
		                            beginHit();
		                        } else if ((stage.actionState == 16) && (stage.playerFrame == 45) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 10, 40)) {
		                            beginHit();
		                        } else if ((stage.actionState == 22) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 15, 40)) {
		                            beginHit();
		                        } else if (((stage.actionState == 13) || (stage.actionState == 3) || (stage.actionState == 18)) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 10, 40)) {
		                            beginRetreat();
		                        }
		                        break;
		                    case 2:
		                        // During the state 15 disarm animation, kind 2 ignores these
		                        // player attacks.
		                        if (state != 15) {
		                            if (((stage.actionState == 2) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 2, 40)) || ((stage.actionState == 12) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 12, 30))) {
		                                beginHit();
		                            } else if ((stage.actionState == 16) && (stage.playerFrame == 45) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 10, 40)) {
		                                beginHit();
		                            } else if ((stage.actionState == 22) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 15, 40)) {
		                                beginHit();
		                            } else if (((stage.actionState == 13) || (stage.actionState == 3) || (stage.actionState == 18)) && isOverlapping(playerDistX, playerDistY, stage.frameTile, width, 10, 40)) {
		                                beginRetreat();
		                            }
		                        }
		                        break;
		                }
		            }
		        }
		    }
		}
        // No AI decisions when the player is dead, or when a non-kind-0 enemy belongs to another
        // level while levelIndex is 0.
        if ((stage.health <= 0) || ((stage.currentFloor != stage.animIndex) && (kind != 0) && (stage.levelIndex == 0))) {

            return;
        }

        // State 18 ends once the player is within 80 pixels or posX is strictly between 0 and the
        // screen width.
        if ((state == 18) && ((playerDistX < 80) || ((posX < Scene.screenWidth) && (posX > 0)))) {
            stop();
        }

        // One roll serves every state 1 branch, so the thresholds below form disjoint bands of 0
        // to 99.
        int r = game.nextRandom(100);
        switch (state) {
            case 1:
                if (kind == 2) {
                    // For kind 2 with attackRange 45, a player 60 or more pixels away gives: rolls
                    // 0 to 7 charge if armed (an unarmed enemy does nothing that tick), and 8 to
                    // 19 walk toward its facing.
                    if (playerDistX >= attackRange + 15) {
                        if (r < 8) {
                            if (armed) {
                                state = 16;
                                attackCommitted = true;
                                stateTime = 0;
                                frameTick = 0;
                                return;
                            }
                            break;
                        }
                        if (r < 20) {
                            if (facingRight) {
                                movingRight = true;
                            } else {
                                movingLeft = true;
                            }
                            dodge();
                            return;
                        }
                        break;
                    }

                    // Kind 2 within reach: 10% attacks, 2% backs off, and it steps in whenever the
                    // player is in actionState 3 or 2.
                    if (playerDistX <= attackRange) {
                        if (r < 10) {
                            attack();
                            return;
                        }

                        if (r < 12) {
                            if (facingRight) {
                                movingLeft = true;
                            } else {
                                movingRight = true;
                            }
                            dodge();
                            return;
                        }
                        if (stage.actionState != 3 && stage.actionState != 2) {
                            break;
                        }

                        if (facingRight) {
                            movingRight = true;
                        } else {
                            movingLeft = true;
                        }
                        dodge();
                        return;
                    }

                    // Between 46 and 59 pixels, kind 2 only walks toward its facing, on rolls 0 to
                    // 9.
                    if (r < 10) {
                        if (facingRight) {
                            movingRight = true;
                        } else {
                            movingLeft = true;
                        }
                        dodge();
                        return;
                    }

                    break;
                }
                if (playerDistX <= attackRange) {
                    if (r < aggression) {
                        if (kind == 0) {
                            // Kind 0 fires only from at least 40 pixels above the player's posY;
                            // otherwise the roll makes it walk without a move flag, leaving only
                            // the vertical drift in state 2.
                            if (posY <= stage.posY - 40) {
                                attack();
                            } else {
                                dodge();
                            }
                        } else {
                            attack();
                        }
                        return;
                    }
                    // The back-off walks opposite to the facing: for aggression 10, this is rolls
                    // 10 to 14.
                    if (r < aggression + 5) {
                        if (facingRight) {
                            movingLeft = true;
                        } else {
                            movingRight = true;
                        }
                        dodge();
                        return;
                    }
                    break;
                }

                // Out of range, rolls 0 to 9 walk toward the facing. Kind 1's dodge only stops it,
                // so it never advances here.
                if (r < 10) {
                    if (facingRight) {
                        movingLeft = false;
                        movingRight = true;
                    } else {
                        movingRight = false;
                        movingLeft = true;
                    }
                    dodge();
                    return;
                }
                break;

            case 2:
                int r_ = 0;
                switch (kind) {
                    case 0:
                        if ((!canMoveRight()) && movingRight) {
                            stop();
                            return;
                        }
                        if ((!canMoveLeft()) && movingLeft) {
                            stop();
                            return;
                        }

                        // A second, independent roll: on 20 percent of ticks kind 0 picks a
                        // vertical direction, descending when above stage.posY - 50 and ascending
                        // otherwise.
                        if ((r_ = game.nextRandom(100)) < 20) {
                            if (posY < stage.posY - 50) {
                                ascending = false;
                                descending = true;
                            } else {
                                descending = false;
                                ascending = true;
                            }

                        }

                        // With attackRange 80: closer than 40 pixels, kind 0 keeps moving toward
                        // its facing or otherwise starts moving away. From 40 to 80 it stops if
                        // moving toward its facing and otherwise moves away from it.
                        if (playerDistX < attackRange - 40) {
                            if (facingRight) {
                                if (!movingRight) {
                                    movingLeft = true;
                                    return;
                                }
                            } else if (!movingLeft) {
                                movingRight = true;
                                return;
                            }
                            break;
                        } else if (playerDistX <= attackRange) {
                            if ((movingLeft && !facingRight)
                                    || ((movingRight) && (facingRight))) {
                                stop();
                                return;
                            }
                            if (facingRight) {
                                movingRight = false;
                                movingLeft = true;
                                return;
                            }
                            movingLeft = false;
                            movingRight = true;
                            return;
                        }

                        // From 81 to 100 pixels a moving kind 0 keeps going; beyond 100, moving
                        // away from its facing stops it, and a standing one starts toward its
                        // facing.
                        if (movingLeft || movingRight) {
                            if ((playerDistX <= attackRange + 20)) {
                                break;
                            }
                            if (((movingLeft) && (facingRight))
                                    || ((movingRight) && (!facingRight))) {
                                stop();
                                return;
                            }
                            break;
                        }
                        if (facingRight) {
                            movingRight = true;
                            return;
                        }

                        movingLeft = true;
                        return;

                    case 1:
                    case 2:
                        if ((!canMoveRight()) && movingRight) {
                            stop();
                            return;
                        }
                        if ((!canMoveLeft()) && movingLeft) {
                            stop();
                            return;
                        }

                        // Beyond attackRange, a 5 percent roll stops the walk, as does walking
                        // away from the facing while more than 30 pixels past range. Within
                        // attackRange - 10, walking toward the facing stops so the next decision
                        // can attack.
                        if (playerDistX > attackRange) {
                            if ((game.nextRandom(100) < 5)
                                    || ((playerDistX > attackRange + 30)
                                    && (((!facingRight) && (movingRight)) || ((facingRight) && (movingLeft))))) {
                                stop();
                                return;
                            }
                            break;
                        }
                        if ((playerDistX <= attackRange - 10)) {
                            if (((facingRight) && (movingRight)) || ((!facingRight) && (movingLeft))) {
                                stop();
                                return;
                            }
                        }
                        break;

                    case 3:
                        if (!canMoveRight() && movingRight) {
                            stop();
                            return;
                        }
                        if (!canMoveLeft() && movingLeft) {
                            stop();
                            return;
                        }

                        // Kind 3 uses tighter margins: 10 pixels past range to stop a walk away
                        // from its facing, and 20 inside range to stop a walk toward it.
                        if (playerDistX > attackRange) {

                            if (game.nextRandom(100) < 5
                                    || ((playerDistX > attackRange + 10)
                                    && (!facingRight && movingRight
                                    || facingRight && movingLeft))) {
                                stop();
                                return;
                            }

                        } else if (playerDistX <= attackRange - 20) {

                            if (facingRight && movingRight
                                    || !facingRight && movingLeft) {
                                stop();
                            }
                        }

                        break;
                }
                break;

        }

    }

    /**
     * Draws the body only while visible, but the projectile and effects below always run, so death
     * effects keep playing after the body is hidden. They draw with the Graphics stored by the
     * last visible call.
     */
    final void draw(Graphics g) {
        if (visible) {
            graphics = g;

            if (kind == 0) {
                int dX = 0;
                // Facing right, the x anchor is subtracted; facing left, it is added. The sprite
                // is culled outside the range from -width to screenWidth, which the left-facing
                // test widens by width.
                if (facingRight) {

                    dX = posX - frameTable[(frameIndex << 2) + 2];
                    if ((dX >= 0 - width) && (dX <= screenWidth)) {
                        game.npcLayer.drawRaw(g, frame, dX, posY - frameTable[(frameIndex << 2) + 3], true);
                    }
                } else {
                    dX = posX + frameTable[(frameIndex << 2) + 2];

                    if ((dX >= 0 - width) && (dX <= screenWidth + width)) {
                        game.npcLayer.drawRaw(g, frame, dX, posY - frameTable[(frameIndex << 2) + 3], false);
                    }
                }
            } else if ((posX - 50 < Scene.screenWidth) && (posX + 50 > 0)) {
                game.gunmanLayer.drawFrame(g, frame, posX, posY, facingRight);
            }
        }

        // A labelled block so a landing found in the loops can stop the remaining checks with
        // break projectile.
        projectile:
		{
		    if (projectileActive) {
		        if (projectileRight) {
		            // The projectile is drawn, then moved 8 right and 8 down for every draw call,
		            // so its speed depends on how often draw runs. The hit and landing tests use
		            // the moved position.
		            drawImage(imageRight, projectileX, projectileY, Graphics.TOP | Graphics.LEFT);
		            int prevProjectileY = projectileY;
		            projectileX += 8;
		            projectileY += 8;

		            // A projectile touching the player explodes and knocks the player down, unless
		            // the player is in actionState 6.
		            if (hitCheck(stage.posX, stage.posY, stage.frameTile, stage.viewHeight, stage.playerFrame, stage.facingLeft)
		                    && stage.actionState != 6) {
		                projectileActive = false;

		                stage.startBurst(projectileX, projectileY);
		                knockBackPlayer();
		            } else if (stage.levelIndex == 0) {
		                for (int i = 0; i < GameScreen.floorBlocks.length; i++) {
		                    // floorBlocks rows hold a left x, a right x and a top y in world
		                    // coordinates. A landing needs the projectile at or below the top,
		                    // horizontally within 30 pixels left of the block and 20 right of it,
		                    // less than 50 pixels deep, and a launch point more than 17 pixels
		                    // above the top.
		                    if ((projectileY + stage.scrollY >= GameScreen.floorBlocks[i][2])
		                            && (projectileX + stage.offsetX >= GameScreen.floorBlocks[i][0] - 30)
		                            && (projectileX + stage.offsetX <= GameScreen.floorBlocks[i][1] + 20)
		                            && (projectileY - 50 + stage.scrollY < GameScreen.floorBlocks[i][2])
		                            && (projectileStartY + 17 + stage.scrollY < GameScreen.floorBlocks[i][2])) {
		                        // Snaps the projectile to rest 17 pixels above the floor in screen
		                        // coordinates; for example, floor y 300 with scrollY 100 gives
		                        // projectileY 183.
		                        projectileY = GameScreen.floorBlocks[i][2] - stage.scrollY - 17;
		                        projectileActive = false;
		                        splashActive = true;
		                        splashFrame = 0;
		                        break projectile;
		                    }
		                }
		            } else if (stage.levelIndex == 1) {
		                for (int i = 0; i < GameScreen.platformBlocks.length; i++) {
		                    // The top landing on level 1 is a crossing test: the previous y was
		                    // above the platform top, and the new bottom (y + 17) is at or below
		                    // it, with x inside the block inset 18 pixels on each side.
		                    if ((prevProjectileY + stage.scrollY < GameScreen.platformBlocks[i][2])
		                            && (projectileY + stage.scrollY + 17 >= GameScreen.platformBlocks[i][2])
		                            && (projectileX + stage.offsetX > GameScreen.platformBlocks[i][0] + 18)
		                            && (projectileX + stage.offsetX < GameScreen.platformBlocks[i][1] - 18)) {
		                        projectileY = GameScreen.platformBlocks[i][2] - stage.scrollY - 17;
		                        projectileActive = false;
		                        splashActive = true;
		                        splashFrame = 0;
		                        break projectile;
		                    }
		                    // Side hit: a projectile within 25 pixels inside the block's left edge
		                    // and lower than 20 pixels above its top stops against that edge.
		                    if ((projectileX + stage.offsetX > GameScreen.platformBlocks[i][0])
		                            && (projectileX + stage.offsetX < GameScreen.platformBlocks[i][0] + 25)
		                            && (projectileY + stage.scrollY + 20 > GameScreen.platformBlocks[i][2])) {
		                        projectileX = GameScreen.platformBlocks[i][0] - stage.offsetX;
		                        projectileActive = false;
		                        splashActive = true;
		                        splashFrame = 0;
		                        break projectile;
		                    }

		                }

		            }
		        } else {
		            drawImage(imageLeft, projectileX, projectileY, Graphics.TOP | Graphics.LEFT);
		            int prevProjectileY = projectileY;
		            projectileX -= 8;
		            projectileY += 8;

		            if (hitCheck(stage.posX, stage.posY, stage.frameTile, stage.viewHeight, stage.playerFrame, stage.facingLeft)
		                    && stage.actionState != 6) {
		                projectileActive = false;

		                stage.startBurst(projectileX, projectileY);
		                knockBackPlayer();

		            } else if (stage.levelIndex == 0) {
		                for (int i = 0; i < GameScreen.floorBlocks.length; i++) {
		                    if ((projectileY + stage.scrollY >= GameScreen.floorBlocks[i][2])
		                            && (projectileX + stage.offsetX >= GameScreen.floorBlocks[i][0] - 30)
		                            && (projectileX + stage.offsetX <= GameScreen.floorBlocks[i][1] + 20)
		                            && (projectileY - 50 + stage.scrollY < GameScreen.floorBlocks[i][2])
		                            && (projectileStartY + 17 + stage.scrollY < GameScreen.floorBlocks[i][2])) {
		                        projectileY = GameScreen.floorBlocks[i][2] - stage.scrollY - 17;

		                        splashActive = true;
		                        splashFrame = 0;
		                        projectileActive = false;
		                        break projectile;
		                    }
		                }
		            } else if (stage.levelIndex == 1) {
		                for (int i = 0; i < GameScreen.platformBlocks.length; i++) {
		                    if ((prevProjectileY + stage.scrollY < GameScreen.platformBlocks[i][2])
		                            && (projectileY + stage.scrollY + 17 >= GameScreen.platformBlocks[i][2])
		                            && (projectileX + stage.offsetX > GameScreen.platformBlocks[i][0] + 18)
		                            && (projectileX + stage.offsetX < GameScreen.platformBlocks[i][1] - 18)) {
		                        projectileY = GameScreen.platformBlocks[i][2] - stage.scrollY - 17;
		                        projectileActive = false;
		                        splashActive = true;
		                        splashFrame = 0;
		                        break projectile;
		                    }
		                    // Leftward mirror: the side hit uses the 25 pixels inside the block's
		                    // right edge.
		                    if ((projectileX + stage.offsetX < GameScreen.platformBlocks[i][1])
		                            && (projectileX + stage.offsetX > GameScreen.platformBlocks[i][1] - 25)
		                            && (projectileY + stage.scrollY + 20 > GameScreen.platformBlocks[i][2])) {
		                        projectileX = GameScreen.platformBlocks[i][1] - stage.offsetX;
		                        projectileActive = false;
		                        splashActive = true;
		                        splashFrame = 0;
		                        break projectile;
		                    }
		                }
		            }
		        }
		        // The projectile is dropped once fully off the left edge, past the right edge or
		        // below the screen; there is no test for the top.
		        if ((projectileX + 17 < 0)
		                || (projectileX > Scene.screenWidth)
		                || (projectileY > Scene.screenHeight)) {
		            projectileActive = false;
		        }
		    }
		}
        if (splashActive) {
            int i = projectileX - 3;
            // The splash plays effectLayer frames 0 to 4, rising 2 pixels per frame from an origin
            // 12 right and 25 below projectileX and projectileY.
            int j = projectileY - (splashFrame << 1);

            if (splashFrame <= 4) {
                game.effectLayer.drawFrame(graphics, splashFrame, i + 15, j + 25, true);
            } else {
            	splashActive = false;
            }
            splashFrame++;
        }

        // The slash plays effectLayer frames 5-12.
        if (slashActive) {
            int i = projectileX - 3;
            int j = projectileY - (slashFrame << 1);

            // Each effect is cleared on the draw after its last frame; its counter keeps
            // increasing until the next spawn resets it.
            if (slashFrame <= 7) {
                game.effectLayer.drawFrame(graphics, slashFrame + 5, i + 15, j + 25, true);
            } else {
            	slashActive = false;
            }
            slashFrame++;
        }

        // The burst plays effectLayer frames 14-19.
        if (burstActive) {
            int i = projectileX - 3;
            int k = projectileY - (burstFrame << 1);

            if (burstFrame <= 5) {
                game.effectLayer.drawFrame(graphics, burstFrame + 14, i + 15, k + 25, true);
            } else {
            	burstActive = false;
            }
            burstFrame++;
        }

        // Types 0 to 2 draw two frames of paired blast sprites. Type 3 draws one centred sprite
        // and then three scattering drawBlast steps.
        if (effectShown) {
            switch (effectType) {
                case 0:
                    if (effectFrame == 0) {
                        game.drawSprite(stage.blastSprite1, effectX - 36, effectY - 1, Graphics.TOP | Graphics.LEFT);
                        game.drawSprite(stage.blastSprite2, effectX - 15, effectY, Graphics.TOP | Graphics.LEFT);
                    } else if (effectFrame == 1) {
                        game.drawSprite(stage.blastSprite1, effectX - 56, effectY - 1, Graphics.TOP | Graphics.LEFT);
                        game.drawSprite(stage.blastSprite2, effectX - 5, effectY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        effectShown = false;
                    }
                    break;
                case 1:
                    if (effectFrame == 0) {
                    	game.drawSprite(stage.blastSprite3, effectX - 9, effectY + 3, Graphics.TOP | Graphics.LEFT);
                        game.drawSprite(stage.blastSprite4, effectX - 4, effectY - 19, Graphics.TOP | Graphics.LEFT);
                    } else if (effectFrame == 1) {
                    	game.drawSprite(stage.blastSprite3, effectX - 12, effectY + 13, Graphics.TOP | Graphics.LEFT);
                        game.drawSprite(stage.blastSprite4, effectX - 1, effectY - 28, Graphics.TOP | Graphics.LEFT);
                    } else {
                    	effectShown = false;
                    }
                    break;
                case 2:
                    if (effectFrame == 0) {
                    	game.drawSprite(stage.blastSprite5, effectX - 25, effectY - 10, Graphics.TOP | Graphics.LEFT);
                        game.drawSprite(stage.blastSprite6, effectX - 8, effectY - 2, Graphics.TOP | Graphics.LEFT);
                    } else if (effectFrame == 1) {
                    	game.drawSprite(stage.blastSprite5, effectX - 32, effectY - 13, Graphics.TOP | Graphics.LEFT);
                        game.drawSprite(stage.blastSprite6, effectX - 1, effectY + 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                    	effectShown = false;
                    }
                    break;
                case 3:
                    if (effectFrame == 0) {
                    	game.drawSprite(stage.blastSprite7, effectX - 4, effectY + 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (effectFrame == 1) {
                        drawBlast(8);
                    } else if (effectFrame == 2) {
                        drawBlast(9);
                    } else if (effectFrame == 3) {
                        drawBlast(10);
                    } else {
                    	effectShown = false;
                    }
                    break;
            }
            // effectFrame is shared with the effectActive block below, so while both run it
            // advances by two per draw.
            effectFrame++;
        }

        if (effectActive) {
            // The heavy-hit effect plays effectLayer frames 29 to 36 at effectX and effectY over
            // eight draws.
            if (effectFrame <= 7) {
            	game.effectLayer.drawFrame(graphics, effectFrame + 29, effectX, effectY, true);
            } else {
            	effectActive = false;
            }
            effectFrame++;
        }
    }

    /**
     * Only builds the frame lists and links the screens; running stays false until configure, so
     * update does nothing before then.
     */
    public Enemy(GameScreen aStage, GameScreen2 game) {

        walkFrames = new byte[]{0, 1};
        attackFrames = new byte[]{0, 1};
        // Kind 0's shot animation; update fires the projectile on the second-to-last entry.
        fallFrames = new byte[]{2, 3, 4, 5, 6, 0, 1};
        idleFrames = new byte[]{0, 1};
        this.stage = aStage;
        this.game = game;

    }

    /**
     * Projectile sprites, loaded only for kind 0.
     */
    private Image imageRight = null;
    private Image imageLeft = null;
    private boolean armed;
    /**
     * Kind 3's count of connecting frames in the current attack.
     */
    private int hits;

    /**
     * Read outside this class as well; death sequences clear it, after which update returns at
     * once.
     */
    boolean running;
    private boolean visible;
    /**
     * Screen coordinates, shifted by the scroll delta each tick; world x is posX + stage.offsetX.
     * For kind 0, posY less the entry's y offset gives the draw y.
     */
    private int posX;
    private int posY;
    private int width;
    private int height;
    private int health;
    /**
     * Signed player-minus-enemy centre difference from faceTarget; playerDistX and playerDistY are
     * the absolute values used by the AI and overlap tests.
     */
    private int playerDx;
    private int playerDy;
    private int playerDistX;
    private int playerDistY;
    private int attackRange;
    private int maxHealth;
    /**
     * Sprite frame number for the kind's layer; kind 0 also reduces it to frameIndex into
     * frameTable.
     */
    private int frame;
    private int speed;
    private int stateTime;
    private int kind;
    private int frameIndex;
    /**
     * Ticks since the current state began; most state branches drive their frames and strike
     * timings from it.
     */
    private int frameTick;
    /**
     * Kind 3's horizontal reach in tryHit, set from the current frame's left edge.
     */
    private int strikeRange;
    /**
     * Shared origin of the kind 0 projectile and of the splash, slash and burst effects.
     */
    private int projectileX;
    private int projectileY;
    private int projectileStartY;
    private int subFrame;

    private boolean projectileActive;
    private boolean projectileRight;
    private boolean descending;
    private boolean ascending;
    private boolean effectShown;
    private boolean effectActive;
    private boolean slashActive;
    private boolean splashActive;
    private boolean burstActive;
    private boolean attackCommitted;
    /**
     * Set for a two-tick push, with knockbackTick counting 0 then 1.
     */
    private boolean knockbackPending;
    private boolean facingRight;
    private boolean movingRight;
    private boolean movingLeft;
    /**
     * State codes read by update: 1 idle, 2 walk, 3, 13, 14 and 16 attacks, 4, 5 and 19 hit
     * reactions, 10 and 17 deaths, 15 disarm, 18 waiting.
     */
    private byte state;
    private int knockbackTick;
    private int idleTicks;
    /**
     * Read outside this class as well; with configure's values it is 10 or 8.
     */
    int aggression;

    /**
     * Set by each visible draw and used by drawImage and the effect layers.
     */
    private Graphics graphics;

    private byte[] walkFrames;
    private byte[] attackFrames;
    private byte[] fallFrames;
    private byte[] idleFrames;

    private byte[] runFrames = {48, 42, 24, 42, 45, 40, 21, 40, 45, 41, 21, 41, 45, 42, 21, 42,
        45, 44, 21, 44, 45, 40, 21, 40, 51, 40, 21, 40, 45, 57, 22, 57, 66, 72, 33, 72};
    /**
     * Set only for kind 0; update and faceTarget read it only for kind 0, and draw only in its
     * kind 0 branch.
     */
    private byte[] frameTable;
    private int knockbackStep;
    /**
     * Per-effect frame counters advanced in draw; effectFrame is shared by effectShown and
     * effectActive.
     */
    private int splashFrame, slashFrame, burstFrame, effectFrame;
    private int effectX;
    private int effectY;
    private int effectType;
    /**
     * Stage offsets seen on the previous update. Both start at 0, so an Enemy's first update since
     * construction turns configure's coordinates into screen ones; for example, aX 500 with
     * offsetX 300 gives posX 200.
     */
    private int prevStageX;
    private int prevStageY;
    /**
     * Copied from Scene.screenWidth when the Enemy is constructed, and used only for kind 0's
     * culling.
     */
    private int screenWidth = Scene.screenWidth;

}
