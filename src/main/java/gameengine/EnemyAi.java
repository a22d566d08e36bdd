/*
 * Runs one enemy each frame through three entry points that share its position, state byte and
 * timers, and that read the player's fields on stage. updateDecisions rolls game.nextRandom to
 * move the enemy between idle (0), walking (1), attacking (2), the leap (11) and other states.
 * updateAi decides whether a player blow lands, costing health and starting a hit effect.
 * updateAttack tests the enemy's reach against the player and calls stage's damage methods. draw
 * renders the body and effects and steps the swing, trail and spawn animations, calling
 * updateAttack from inside them. Most branches are keyed on phase 0 to 3.
 */
package gameengine;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy behaviour: decisions, attacks against the player and drawing of the enemy and its effects.
 */
public final class EnemyAi {
    /**
     * The player side. Its posX, posY, actionState, crouching and facingLeft drive every hit test,
     * and its takeDamage, applyHitLight, applyCrouchHit, knockDown and setTarget receive the
     * enemy's blows.
     */
    GameScreen stage;
    /**
     * Supplies the random source nextRandom, drawSprite, the bossLayer and effectLayer frame sets,
     * and the Graphics held until the first draw call.
     */
    GameScreen2 game;
    boolean facingLeft;
    /**
     * Set by startApproach and by the leap setup, and cleared by reset. While it is set, the
     * normal hit checks in updateAi are skipped in phases 0 and 1, except during state 11.
     */
    boolean turnLocked;
    /**
     * Walk direction intents read by state 1 of updateDecisions. They are set just before
     * startWalk and cleared by reset.
     */
    boolean walkRight;
    boolean walkLeft;
    /**
     * Vertical intents, set only while walking in phase 2: wantDown when the enemy is more than 60
     * above the player's posY, wantUp otherwise.
     */
    boolean wantDown;
    boolean wantUp;
    boolean guard;
    int x;
    int y;
    /**
     * Behaviour set 0 to 3. It selects the hit geometry in updateAttack, the reaction path in
     * updateAi and the decision tables in updateDecisions.
     */
    int phase;
    int bodyWidth;
    int bodyHeight;
    /**
     * Lowered by takeDamage with no floor. Reaching zero or below starts death, and updateAi then
     * returns at once.
     */
    int health;
    int jumpY;
    int dxToPlayer;
    int dyToPlayer;
    /**
     * Compared with range in updateDecisions, and passed to inRange together with heightGap as the
     * vertical gap.
     */
    int distance;
    int heightGap;
    /**
     * Distance at or under which the enemy counts as in range for decisions. Phase 1 switches it
     * to 60 on becoming enraged and back to 50 on calming, and phase 3 attackType 0 also uses it
     * as the hit reach.
     */
    int range;
    int maxHealth;
    int frame;
    /**
     * Frame drawn for the body. In phase 0, sprites 59/60 and 63/64 change the height handed to
     * setTarget, and the enraged phase 1 hit reads this frame's frameBounds row.
     */
    int sprite;
    /**
     * Ticks spent in the current state. Every state change here sets it back to 0, and landTick
     * copies it when a swing ends.
     */
    int stateTime;
    int walkSpeed;
    int minY;
    int maxY;
    /**
     * Current behaviour state. Values handled here include 0 idle, 1 walking, 2 attacking, 3 hurt,
     * 9, 11 leap, 12 set on death, 13 waiting to be woken, 14 special hit, 15 stunned and 21
     * dodging.
     */
    byte state;
    Graphics graphics;
    /**
     * Phase 1 toggle flipped by updateDecisions. While it is true, the enemy ignores the
     * actionState 2 and 12 reaction hits in updateAi, blocks movement within 50 pixels in
     * canAdvance and canRetreat, and uses different hit heights.
     */
    boolean enraged;
    /**
     * Which attack state 2 performs. Phase 0 picks 0 or 1 in startApproach, phase 1 sets it before
     * calling, and phase 3 cycles 1, 3, 2 and uses 3 against a crouching player.
     */
    int attackType;
    /**
     * World x at the start of the leap: screen x plus stage.offsetX, so it stays valid while the
     * view scrolls. jumpY likewise adds scrollY.
     */
    int homeX;
    int jumpSpeedX;
    int dodgeTime;
    byte subState;
    /**
     * While true, draw runs the attackStyle 1 or 2 animation before the body and clears this flag
     * when the last tick finishes.
     */
    boolean animating;
    int groundY;
    int waveTimer;
    boolean waveActive;
    /**
     * Picks the spawn pattern drawn while spawning (0 paired bursts, 1 a row of slashes) and the
     * matching hit test in phase 3 attackType 3.
     */
    byte variant;
    boolean spawning;
    int animFrame;
    /**
     * World x of the spawn centre. draw subtracts stage.offsetX on each call to place it on
     * screen.
     */
    int slamX;
    /**
     * Screen x and effect frame of up to five slashes from the variant 1 spawn. Entries keep their
     * last values after a slash ends, and updateAttack counts only frames below 16.
     */
    private int[] slashX = new int[5];
    private int[] slashFrame = new int[5];
    /**
     * Two projectiles that draw moves 8 pixels left per call, cycling frames 36 to 40, and tests
     * against the player each time.
     */
    boolean[] effectActive = new boolean[2];
    int[] effectX = new int[2];
    int[] effectY = new int[2];
    int[] effectFrame = new int[2];
    /**
     * Reach offsets of the current swing. Phase 0 uses them as a fixed box, while attackStyle 1
     * recomputes them on every draw tick.
     */
    int reachX;
    int reachY;
    /**
     * Leap attack form chosen when state 11 starts: 0 pushes the player 16 pixels, 1 sweeps two
     * tip points, and 2 drops paired trails.
     */
    byte attackStyle;
    /**
     * stateTime value at which the last animated swing finished.
     */
    int landTick;
    /**
     * Drawing height of the sweep, set in draw just before updateAttack reads it. backReachY is
     * the second tip's height offset.
     */
    private int swordY;
    private int backReachY;
    /**
     * Screen x of the two trail copies and their shared y, written by the attackStyle 2 animation
     * for updateAttack.
     */
    private int trailRightX;
    private int trailLeftX;
    private int trailY;
    /**
     * Counter used both as the animation clock in draw and as a cooldown in updateDecisions (above
     * 50 in phase 1, above 20 in phase 3). startStunned, startDodge and the phase 1 and 3 decision
     * branches set it back to 0.
     */
    int animTick;
    /**
     * Swings counted since the last startApproach. In phase 0, the third and later swings land
     * fully even when the player guards.
     */
    private int blockCount;
    /**
     * Height handed to setTarget after a sweep hit, 10 below the tip that connected.
     */
    private int landingY;
    /**
     * Rising puff drawn for 11 draw calls starting from puffFrame 0, then cleared.
     */
    int puffFrame;
    boolean puffActive;
    boolean knockbackPending;
    int knockbackStep;
    int knockbackTick;
    int puffX;
    int puffY;
    /**
     * Which blast set draw shows (0 to 3) and how many draw calls it has run. updateAi sets
     * effectOn, which blocks new hits until draw clears it.
     */
    int effectKind;
    int effectStep;
    /**
     * Screen anchor of the current hit effect.
     */
    int hitEffectX;
    int hitEffectY;
    boolean effectOn;
    /**
     * Set once the player's actionState 3 attack is in range; reset clears it.
     */
    boolean pursuing;
    int lastOffsetX;
    int lastScrollY;
    int waveX;
    int waveY;
    int stunTicks;
    int animStep;

    /**
     * The game's Graphics is held until draw() replaces it with the one passed in for that frame.
     */
    public EnemyAi(GameScreen stage, GameScreen2 game) {
        this.stage = stage;
        this.game = game;
        // Until draw stores its own Graphics, helpers that read this field use the game's.
        this.graphics = game.graphics;
    }

    /**
     * Turning is allowed only in states 0 and 1 and never while the player is in actionState 2.
     */
    final void setFacing(boolean faceLeft) {
        if ((this.state == 0 || this.state == 1) && faceLeft != this.facingLeft && this.stage.actionState != 2) {
            this.facingLeft = faceLeft;
        }
    }

    /**
     * Returns to idle and clears the move intents, the turn lock and pursuit. attackType,
     * blockCount and animTick keep their values.
     */
    final void reset() {
        this.state = 0;
        this.wantDown = false;
        this.wantUp = false;
        this.walkLeft = false;
        this.walkRight = false;
        this.turnLocked = false;
        this.stateTime = 0;
        this.pursuing = false;
    }

    /**
     * Enters walking at speed 5. Callers set walkLeft or walkRight first, and this leaves those
     * flags as they are.
     */
    final void startWalk() {
        this.state = 1;
        this.stateTime = 0;
        this.walkSpeed = 5;
    }

    /**
     * Enters the attack state. Only phase 0 chooses attackType here: 1 beyond 75 pixels, otherwise
     * a 50/50 roll. Other phases keep the value their caller set.
     */
    final void startApproach() {
        this.state = 2;
        if (this.phase == 0) {
            if (this.distance > 75) {
                this.attackType = 1;
            } else if (this.game.nextRandom(100) < 50) {
                this.attackType = 0;
            } else {
                this.attackType = 1;
            }
        }
        this.stateTime = 0;
        // Locking turns keeps the enemy facing one way through the attack, and clearing blockCount
        // restarts the three-swing guard count for each new attack.
        this.turnLocked = true;
        this.blockCount = 0;
    }

    /**
     * Ignores a second hit while already hurt, so the damage and knockback apply once per hurt
     * state.
     */
    private void startHurt() {
        if (this.state == 3) {
            return;
        }
        this.state = 3;
        if (!this.stage.hitConnected) {
            this.stage.hitConnected = true;
        }
        this.stateTime = 0;
        this.knockbackStep = 6;
        // takeDamage runs after state is set to 3, so a lethal hit ends in state 12. With health
        // 4, startHurt leaves health at -1 and state at 12.
        takeDamage(5);
        turnAround(this.stage.facingLeft);
    }

    final void startDeath() {
        this.state = 12;
        this.stateTime = 0;
    }

    /**
     * Stunned state. takeDamage ignores all damage while in it, and animTick restarts.
     */
    final void startStunned() {
        this.state = 15;
        this.stateTime = 0;
        this.animTick = 0;
    }

    /**
     * Damage is skipped while stunned (15) or dodging (21). There is no floor: health 3 hit for 5
     * becomes -2, and startDeath runs.
     */
    final void takeDamage(int amount) {
        if (this.state != 15 && this.state != 21) {
            this.health -= amount;
            if (this.health <= 0) {
                startDeath();
            }
        }
    }

    /**
     * Afterwards facingLeft is the opposite of the argument. For example, hitFromRight true leaves
     * facingLeft false, whatever it was before.
     */
    private void turnAround(boolean hitFromRight) {
        if (facingLeft == hitFromRight) {
            facingLeft = !hitFromRight;
        }
    }

    /**
     * Special hit state 14. The enemy turns the same way as after a hurt.
     */
    private void startSpecialHit() {
        this.state = 14;
        this.stateTime = 0;
        this.turnAround(this.stage.facingLeft);
    }

    /**
     * Applies the enemy's current attack to the player. It returns early while the player is in
     * actionState 4, 6 or 7, in states 21, 23 or 28, specialShot or bounced, and when the enemy faces away
     * (state 11 always counts as facing).
     */
    final void updateAttack() {
        // Player states 4, 6 and 7 take no blows from the enemy.
        if (stage.actionState == 4 || stage.actionState == 7 || stage.actionState == 6) {
            return;
        }
        // Passes in state 11. Otherwise it passes when facingLeft is false with the enemy right of
        // the player, or true with the enemy at or left of the player, so an enemy at the same x
        // as the player needs facingLeft true.
        boolean targetFacingLeft = state == 11 || (x > stage.posX && !facingLeft) || (x <= stage.posX && facingLeft);
        if (!targetFacingLeft) {
            return;
        }
        if (stage.actionState == 28 || stage.actionState == 23 || stage.actionState == 21) {
            return;
        }
        if (stage.specialShot || stage.bounced) {
            return;
        }
        // Each phase has its own hit geometry, and every case returns when done; none falls
        // through.
        switch (phase) {
            case 0:
                // Phase 0 box: within reachX horizontally, with posY in the band from just below y
                // - reachY down to y. With y 200 and reachY 40, a posY of 161 to 200 is hit.
                if (Math.abs(x - stage.posX) <= reachX && stage.posY > y - reachY && stage.posY <= y) {
                    // Player actionStates 12, 13, 17, 18 and 25 take the full hit at once; any
                    // other state goes through the guard counter below.
                    if (stage.actionState == 12 || stage.actionState == 13 || stage.actionState == 18 || stage.actionState == 17 || stage.actionState == 25) {
                        stage.takeDamage(!facingLeft);
                        // setTarget is skipped when stage reports the blow blocked. The target
                        // height depends on sprite: 30 above y for 59/60, 40 for 63/64 and 20
                        // otherwise.
                        if (!stage.attackBlocked) {
                            if (this.sprite != 59 && this.sprite != 60) {
                                if (this.sprite == 63 || this.sprite == 64) {
                                    stage.setTarget(stage.posX, y - 40);
                                } else {
                                    stage.setTarget(stage.posX, y - 20);
                                }
                            } else {
                                stage.setTarget(stage.posX, y - 30);
                            }
                        }
                    } else if (stage.crouching) {
                        if (stage.actionState != 21) {
                            // A guarding player absorbs two swings with applyCrouchHit; the third
                            // is knocked down. blockCount only resets in startApproach.
                            blockCount++;
                            if (blockCount > 2) {
                                stage.knockDown(!facingLeft);
                                if (!stage.attackBlocked) {
                                    if (this.sprite != 59 && this.sprite != 60) {
                                        if (this.sprite == 63 || this.sprite == 64) {
                                            stage.setTarget(stage.posX, y - 40);
                                        } else {
                                            stage.setTarget(stage.posX, y - 20);
                                        }
                                    } else {
                                        stage.setTarget(stage.posX, y - 30);
                                    }
                                }
                            } else {
                                stage.applyCrouchHit(facingLeft);
                                if (!stage.attackBlocked) {
                                    if (this.sprite != 59 && this.sprite != 60) {
                                        if (this.sprite == 63 || this.sprite == 64) {
                                            stage.setTarget(stage.posX, y - 40);
                                        } else {
                                            stage.setTarget(stage.posX, y - 20);
                                        }
                                    } else {
                                        stage.setTarget(stage.posX, y - 30);
                                    }
                                }
                            }
                        }
                    } else {
                        // A standing player gets the same three-swing rule. Swings one and two
                        // land as applyHitLight, the third and later as takeDamage, with the
                        // target 50 above y for sprites 63/64.
                        blockCount++;
                        if (blockCount > 2) {
                            stage.takeDamage(!facingLeft);
                            if (!stage.attackBlocked) {
                                if (this.sprite != 59 && this.sprite != 60) {
                                    if (this.sprite == 63 || this.sprite == 64) {
                                        stage.setTarget(stage.posX, y - 50);
                                    } else {
                                        stage.setTarget(stage.posX, y - 20);
                                    }
                                } else {
                                    stage.setTarget(stage.posX, y - 30);
                                }
                            }
                        } else {
                            stage.applyHitLight(facingLeft);
                            if (!stage.attackBlocked) {
                                if (this.sprite != 59 && this.sprite != 60) {
                                    if (this.sprite == 63 || this.sprite == 64) {
                                        stage.setTarget(stage.posX, y - 50);
                                    } else {
                                        stage.setTarget(stage.posX, y - 20);
                                    }
                                } else {
                                    stage.setTarget(stage.posX, y - 30);
                                }
                            }
                        }
                    }
                }
                return;
            case 1:
                // Phase 1 reach comes from inRange with a 10-pixel margin and a vertical limit of
                // 30.
                if (inRange(distance, heightGap, stage.frameTile, bodyWidth, 10, 30)) {
                    if (stage.actionState == 12 || stage.actionState == 13 || stage.actionState == 18 || stage.actionState == 17 || stage.actionState == 25) {
                        stage.takeDamage(!facingLeft);
                        if (!stage.attackBlocked) {
                            // Enraged hits aim 20 above y, calm ones 50 above.
                            if (this.enraged) {
                                stage.setTarget(stage.posX, y - 20);
                            } else {
                                stage.setTarget(stage.posX, y - 50);
                            }
                        }
                    } else if (stage.crouching) {
                        if (stage.actionState != 21) {
                            // Against a crouching player, attackType 0 counts as a crouch hit and
                            // type 1 knocks down.
                            if (this.enraged) {
                                if (this.attackType == 0) {
                                    stage.applyCrouchHit(facingLeft);
                                    if (!stage.attackBlocked) {
                                        stage.setTarget(stage.posX, y - 20);
                                    }
                                } else {
                                    stage.knockDown(!facingLeft);
                                    if (!stage.attackBlocked) {
                                        stage.setTarget(stage.posX, y - 40);
                                    }
                                }
                            } else {
                                if (this.attackType == 0) {
                                    stage.applyCrouchHit(facingLeft);
                                } else {
                                    stage.knockDown(!facingLeft);
                                }
                                if (!stage.attackBlocked) {
                                    stage.setTarget(stage.posX, y - 50);
                                }
                            }
                        }
                    } else {
                        // Standing: attackType 0 is a light hit and any other type is full damage.
                        // When enraged, the target height is y plus the first entry of the
                        // sprite's frameBounds row plus 10.
                        if (this.attackType == 0) {
                            stage.applyHitLight(facingLeft);
                        } else {
                            stage.takeDamage(!facingLeft);
                        }
                        if (!stage.attackBlocked) {
                            if (this.enraged) {
                                stage.setTarget(stage.posX, y + game.bossLayer.frameBounds[sprite][0] + 10);
                            } else {
                                stage.setTarget(stage.posX, y - 50);
                            }
                        }
                    }
                }
                return;
            case 2:
                // In phase 2 only the attack state 2 and the leap state 11 can hit.
                if (this.state == 2) {
                    // The tip height y + reachY must lie between posY - viewHeight and posY + 20.
                    if (y + reachY >= stage.posY - stage.viewHeight && y + reachY - 20 <= stage.posY) {
                        // Facing left, the player must stand at least 10 pixels right of x, and
                        // the tip x + reachX must be short of posX + 30. Facing right mirrors
                        // this.
                        if (facingLeft && x + reachX < stage.posX + 30 && stage.posX >= x + 10 || (!facingLeft && x - reachX > stage.posX - 30 && stage.posX <= x - 10)) {
                            if (stage.actionState == 12 || stage.actionState == 13 || stage.actionState == 18 || stage.actionState == 17 || stage.actionState == 25) {
                                stage.takeDamage(!facingLeft);
                                if (!stage.attackBlocked) {
                                    stage.setTarget(stage.posX, y + reachY);
                                }
                            } else if (stage.crouching) {
                                stage.applyCrouchHit(facingLeft);
                                if (!stage.attackBlocked) {
                                    stage.setTarget(stage.posX, y + reachY);
                                }
                            } else {
                                stage.applyHitLight(facingLeft);
                                if (!stage.attackBlocked) {
                                    stage.setTarget(stage.posX, y + reachY);
                                }
                            }
                        }
                    }
                } else if (this.state == 11) {
                    // Each leap style tests its own shape. Every hit here knocks down a crouching
                    // player or does full damage to a standing one.
                    switch (this.attackStyle) {
                        case 0:
                            // Facing left with x + reachX beyond posX - 20 shoves the player 16
                            // pixels left. Facing right with x - reachX short of posX + 20 shoves
                            // the player 16 pixels right.
                            if (!facingLeft || x + reachX <= stage.posX - 20) {
                                if (!facingLeft && x - reachX < stage.posX + 20) {
                                    stage.posX += 16;
                                    if (stage.crouching) {
                                        stage.knockDown(!facingLeft);
                                        if (!stage.attackBlocked) {
                                            stage.setTarget(stage.posX, stage.posY - 20);
                                        }
                                    } else {
                                        stage.takeDamage(!facingLeft);
                                        if (!stage.attackBlocked) {
                                            stage.setTarget(stage.posX, stage.posY - 30);
                                        }
                                    }
                                }
                            } else {
                                stage.posX -= 16;
                                if (stage.crouching) {
                                    stage.knockDown(!facingLeft);
                                    if (!stage.attackBlocked) {
                                        stage.setTarget(stage.posX, stage.posY - 20);
                                    }
                                } else {
                                    stage.takeDamage(!facingLeft);
                                    if (!stage.attackBlocked) {
                                        stage.setTarget(stage.posX, stage.posY - 30);
                                    }
                                }
                            }
                            break;
                        case 1:
                            // The sweep has two tips at x plus and minus reachX, lifted reachY and
                            // backReachY above swordY. A tip hits within 14 pixels horizontally
                            // when its height overlaps the player. At animation cycle 20, reachX
                            // is -32, reachY 96 and backReachY 32, which put the front tip (facing
                            // left) at x - 32, 72 above y.
                            boolean hit = false;
                            if (facingLeft) {
                                int frontTipDx = x + reachX - stage.posX;
                                int backTipDx = x - reachX - stage.posX;
                                if (Math.abs(frontTipDx) < 14 && swordY - reachY + 16 > stage.posY - stage.viewHeight && swordY - reachY - 10 < stage.posY) {
                                    landingY = swordY - reachY + 10;
                                    hit = true;
                                } else if (Math.abs(backTipDx) < 14 && swordY - backReachY + 16 > stage.posY - stage.viewHeight && swordY - backReachY - 10 < stage.posY) {
                                    landingY = swordY - backReachY + 10;
                                    hit = true;
                                }
                            }
                            // Facing right swaps which offset is the front tip. This block is
                            // skipped once a hit has been found.
                            if (!hit && !facingLeft) {
                                int frontTipDx = x - reachX - stage.posX;
                                int backTipDx = x + reachX - stage.posX;
                                if (Math.abs(frontTipDx) < 14 && swordY - reachY + 16 > stage.posY - stage.viewHeight && swordY - reachY - 10 < stage.posY) {
                                    landingY = swordY - reachY + 10;
                                    hit = true;
                                } else if (Math.abs(backTipDx) < 14 && swordY - backReachY + 16 > stage.posY - stage.viewHeight && swordY - backReachY - 10 < stage.posY) {
                                    landingY = swordY - backReachY + 10;
                                    hit = true;
                                }
                            }
                            if (hit) {
                                if (stage.crouching) {
                                    stage.knockDown(!facingLeft);
                                    if (!stage.attackBlocked) {
                                        stage.setTarget(stage.posX, landingY);
                                    }
                                } else {
                                    stage.takeDamage(!facingLeft);
                                    if (!stage.attackBlocked) {
                                        stage.setTarget(stage.posX, landingY);
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Either trail copy within 30 pixels of the player's x hits when
                            // trailY is greater than posY - viewHeight.
                            if (Math.abs(trailRightX - stage.posX) < 30 || Math.abs(trailLeftX - stage.posX) < 30) {
                                if (trailY > stage.posY - stage.viewHeight) {
                                    if (stage.crouching) {
                                        stage.knockDown(!facingLeft);
                                        if (!stage.attackBlocked) {
                                            stage.setTarget(stage.posX, stage.posY - 30);
                                        }
                                    } else {
                                        stage.takeDamage(!facingLeft);
                                        if (!stage.attackBlocked) {
                                            stage.setTarget(stage.posX, stage.posY - 60);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                return;
            case 3:
                // Phase 3 branches on attackType; type 1 deals nothing here.
                switch (attackType) {
                    case 0:
                        // Type 0 reaches out to range and misses a crouching player. The damage
                        // direction is fixed here rather than taken from facingLeft.
                        if (!stage.crouching && distance <= range) {
                            if (stage.actionState == 12 || stage.actionState == 13) {
                                stage.takeDamage(true);
                            } else {
                                stage.applyHitLight(false);
                            }
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX, y - 60);
                            }
                        }
                        return;
                    case 1:
                    default:
                        return;
                    case 2:
                        // Type 2 hits within 60 pixels, also setting knockbackSpeedX to 14 and
                        // aiming setTarget 8 pixels past posX.
                        if (!stage.crouching && distance <= 60) {
                            stage.takeDamage(true);
                            stage.knockbackSpeedX = 14;
                            if (!stage.attackBlocked) {
                                stage.setTarget(stage.posX + 8, y - 60);
                            }
                        }
                        return;
                    case 3:
                        // Variant 0 checks no position here; the variant 0 spawn in draw tests the
                        // burst's distance and height before calling in.
                        if (this.variant == 0) {
                            if (stage.crouching) {
                                stage.knockDown(true);
                                if (!stage.attackBlocked) {
                                    stage.setTarget(stage.posX, y - 30);
                                }
                            } else {
                                stage.takeDamage(true);
                                if (!stage.attackBlocked) {
                                    stage.setTarget(stage.posX, y - 60);
                                }
                            }
                        } else {
                            // Variant 1 hits at most once per call. The first slash within 30
                            // pixels whose frame is below 16, with posY greater than y - 20,
                            // knocks down or damages the player and returns.
                            for (int j = 0; j < 5; j++) {
                                if (Math.abs(slashX[j] - stage.posX) < 30 && stage.posY > y - 20 && slashFrame[j] < 16) {
                                    if (stage.crouching) {
                                        stage.knockDown(true);
                                        return;
                                    } else {
                                        stage.takeDamage(true);
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                }
            default:
        }
    }

    /**
     * Draws six pieces that spread out from (hitEffectX - 34, hitEffectY - 32). step is 8 to 10, so
     * the offsets grow from zero; at step 10, dx = 40, dy = 26 and offX = 12.
     */
    private void drawWhirl(int step) {
        int dx = (step - 8) * 20;
        int dy = (step - 8) * 13;
        int offX = (step - 8) * 6;
        // The anchor sits 34 left of and 32 above the hit point. The six pieces move apart in
        // different directions as dx, dy and offX grow.
        int bx = hitEffectX - 34;
        int by = hitEffectY - 32;
        game.drawSprite(stage.blastSprite1, bx + 19 + dx, by + 32, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(stage.blastSprite2, bx - dx, by + 30, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(stage.blastSprite3, bx + 32 + offX, by - dx, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(stage.blastSprite4, bx + 23 - offX, by + 20 + dx, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(stage.blastSprite5, bx + 23 + dx, by + 27 + dy, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(stage.blastSprite6, bx + 9 - dx, by + 20 - dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Dodge state. takeDamage ignores damage while in it.
     */
    private void startDodge() {
        this.state = 21;
        this.stateTime = 0;
        this.animTick = 0;
    }

    /**
     * Works in phase 3 only. One roll below 6 starts a dodge unless the enemy is already dodging
     * or attacking. A roll of 6 to 9 counterattacks with type 3 against a crouching player or type
     * 2 otherwise. A roll of 3 in state 2 does nothing; it does not fall through to the counter.
     */
    private void chooseDodge() {
        int r;
        if (this.phase != 3) {
            return;
        }
        if ((r = this.game.nextRandom(100)) < 6) {
            if (this.state == 21 || this.state == 2) {
                return;
            }
            startDodge();
            return;
        }
        if (r < 10 && this.state != 2 && this.state != 21) {
            if (stage.crouching) {
                this.attackType = 3;
            } else {
                this.attackType = 2;
            }
            startApproach();
            return;
        }
    }

    /**
     * Turns the player's current attack into damage on this enemy. Special attacks come first,
     * then a facing check, then one of two paths. Phases 0 to 2 outside states 4 and 11 react by
     * changing state, while phase 3 and states 4 and 11 lose health and start a hit effect.
     */
    final void updateAi() {
        if (this.health <= 0 || this.state == 13) {
            return;
        }
        if (stage.actionState == 6 || stage.specialShot) {
            // chargeLevel picks the special attack: 0 is a close finisher (within 20, or 30 in
            // phase 3), 1 is a projectile column within 20 pixels of cameraX + 16, and 2 hits
            // everything on screen for 80 on tick 10.
            switch (stage.chargeLevel) {
                case 0:
                    int limit = 20;
                    if (this.phase == 3) {
                        limit = 30;
                    }
                    // The close finisher needs playerFrame 49, inRange with margin 30 and height
                    // 40, and distance under limit.
                    if (inRange(distance, heightGap, stage.frameTile, bodyWidth, 30, 40) && distance < limit && stage.playerFrame == 49) {
                        startSpecialHit();
                        return;
                    }
                    break;
                case 1:
                    // n is the screen x that the column is measured from.
                    int n = stage.cameraX + 16;
                    if (Math.abs(n - this.x) < 20 && stage.specialShot) {
                        startSpecialHit();
                        return;
                    }
                    break;
                case 2:
                    // Damage applies when the body is within 40 pixels of either screen side and
                    // partly on screen vertically. Only startSpecialHit returns; otherwise,
                    // including after this damage, the method goes on to the normal checks.
                    if (stage.actionTick == 10 && x > -40 && x < Scene.screenWidth + 40 && y > 0 && y - this.bodyHeight < Scene.screenHeight) {
                        takeDamage(80);
                    }
                    break;
            }
        }
        // Continues only when stage.facingLeft is true with the enemy to the right, or false with
        // it to the left. An equal x passes both tests.
        if (x > stage.posX && !stage.facingLeft) {
            return;
        }
        if (x < stage.posX && stage.facingLeft) {
            return;
        }
        // Phases 0 and 1 ignore hits while turnLocked, except during the leap state 11.
        if (phase < 2 && this.turnLocked && this.state != 11) {
            return;
        }
        // Reaction path: the first matching player attack either starts the hurt state or, for
        // actionStates 13, 3 and 18, moves the enemy to state 9. Health is lost here only through
        // startHurt.
        if (this.state != 4 && this.state != 11 && phase != 3) {
            if (!stage.attackActive) {
                return;
            }
            // actionState 2 reaches with margin 5 and height 40, and actionState 12 with margin 20
            // and height 30.
            if (stage.actionState == 2 && inRange(distance, heightGap, stage.frameTile, bodyWidth, 5, 40)
                    || stage.actionState == 12 && inRange(distance, heightGap, stage.frameTile, bodyWidth, 20, 30)) {
                switch (this.phase) {
                    case 0:
                    case 2:
                        startHurt();
                        return;
                    case 1:
                        // An enraged phase 1 enemy shrugs off these two attacks but not the later
                        // ones.
                        if (this.enraged) {
                            return;
                        }
                        startHurt();
                        return;
                    default:
                        return;
                }
            }
            if (stage.actionState == 16 && stage.playerFrame == 45 && inRange(distance, heightGap, stage.frameTile, bodyWidth, 10, 40)) {
                startHurt();
                return;
            }
            if (stage.actionState == 22 && inRange(distance, heightGap, stage.frameTile, bodyWidth, 15, 40)) {
                startHurt();
                return;
            }
            // State 9 is not entered while stunned, and entering it costs no health.
            if ((stage.actionState == 13 || stage.actionState == 3 || stage.actionState == 18)
                    && inRange(distance, heightGap, stage.frameTile, bodyWidth, 10, 40) && this.state != 15) {
                this.state = 9;
                this.stateTime = 0;
                turnAround(stage.facingLeft);
            }
            return;
        }
        if (!stage.attackActive) {
            return;
        }
        // Health path. heightTolerance is passed as inRange's margin argument, so phase 3 can be
        // hit from 10 pixels further away; the vertical limits here are 100 to 130.
        int heightTolerance = 0;
        if (this.phase == 3) {
            heightTolerance = 10;
        }
        if (stage.actionState == 2 && inRange(distance, heightGap, stage.frameTile, bodyWidth, heightTolerance, 100)) {
            // effectOn lets one blow land per effect. Kinds 0 to 2 clear on the third draw after
            // the hit and kind 3 on the fifth, so a player frame held over several ticks lands
            // once.
            if (!this.effectOn && stage.playerFrame == 12) {
                // In phase 3, each landed blow shoves the enemy 5 pixels towards higher x unless
                // canAdvance blocks it.
                if (this.phase == 3 && canAdvance()) {
                    x += 5;
                }
                if (!stage.hitConnected) {
                    stage.hitConnected = true;
                }
                takeDamage(5);
                this.effectOn = true;
                this.effectKind = 1;
                this.effectStep = 0;
                if (stage.facingLeft) {
                    this.hitEffectX = stage.posX + 40;
                } else {
                    this.hitEffectX = stage.posX - 40;
                }
                this.hitEffectX = this.x;
                this.hitEffectY = stage.posY - 55;
            }
            chooseDodge();
            return;
        }
        // actionState 12 at playerFrame 25 costs 5 health and shows effect 3. Phase 2 anchors the
        // effect to the enemy's y, other phases to the player's.
        if (stage.actionState == 12 && inRange(distance, heightGap, stage.frameTile, bodyWidth, 20, 130)) {
            if (!this.effectOn && stage.playerFrame == 25) {
                if (this.phase == 3 && canAdvance()) {
                    x += 5;
                }
                takeDamage(5);
                this.effectOn = true;
                this.effectKind = 3;
                this.effectStep = 0;
                if (stage.facingLeft) {
                    this.hitEffectX = stage.posX + 35;
                } else {
                    this.hitEffectX = stage.posX - 40;
                }
                if (this.phase == 2) {
                    this.hitEffectY = this.y - 20;
                } else {
                    this.hitEffectY = stage.posY - 20;
                }
            }
            // Unlike chooseDodge, this 8% dodge roll is not limited to phase 3, and it runs
            // whether or not the blow landed.
            if (this.state != 21 && this.game.nextRandom(100) < 8) {
                startDodge();
                return;
            }
        } else if (stage.actionState == 16 && stage.playerFrame == 45 && inRange(distance, heightGap, stage.frameTile, bodyWidth, 10, 100)) {
            if (!this.effectOn) {
                if (this.phase == 3 && canAdvance()) {
                    x += 5;
                }
                if (!stage.hitConnected) {
                    stage.hitConnected = true;
                }
                takeDamage(5);
                effectOn = true;
                this.effectKind = 1;
                effectStep = 0;
                if (stage.facingLeft) {
                    hitEffectX = stage.posX + 35;
                } else {
                    hitEffectX = stage.posX - 35;
                }
                hitEffectY = stage.posY - 30;
            }
            if (this.state != 21 && this.game.nextRandom(100) < 8) {
                startDodge();
                return;
            }
        } else if (stage.actionState == 22 && inRange(distance, heightGap, stage.frameTile, bodyWidth, 15, 100)) {
            if (!this.effectOn && stage.playerFrame == 44) {
                if (this.phase == 3 && canAdvance()) {
                    x += 5;
                }
                takeDamage(5);
                this.effectOn = true;
                this.effectKind = 0;
                this.effectStep = 0;
                if (stage.facingLeft) {
                    this.hitEffectX = stage.posX + 50;
                } else {
                    this.hitEffectX = stage.posX - 50;
                }
                this.hitEffectY = stage.posY - 18;
            }
            chooseDodge();
            return;
        } else if ((stage.actionState == 13 || stage.actionState == 18) && inRange(distance, heightGap, stage.frameTile, bodyWidth, 10, 130)) {
            if (stage.playerFrame == 43 && !this.effectOn) {
                if (this.phase == 3 && canAdvance()) {
                    x += 5;
                }
                takeDamage(4);
                this.effectOn = true;
                this.effectKind = 0;
                this.effectStep = 0;
                this.hitEffectX = this.x;
                if (this.phase == 2) {
                    this.hitEffectY = this.y - 20;
                } else {
                    this.hitEffectY = stage.posY - 20;
                }
            } else if (stage.playerFrame == 25 && !this.effectOn) {
                if (this.phase == 3 && canAdvance()) {
                    x += 6;
                }
                takeDamage(4);
                this.effectOn = true;
                this.effectKind = 3;
                this.effectStep = 0;
                this.hitEffectX = this.x;
                if (this.phase == 2) {
                    this.hitEffectY = this.y - 20;
                } else {
                    this.hitEffectY = stage.posY - 30;
                }
            }
            chooseDodge();
            return;
        } else if (stage.actionState == 3 && inRange(distance, heightGap, stage.frameTile, bodyWidth, 10, 120)) {
            if (!stage.hitConnected) {
                stage.hitConnected = true;
            }
            this.pursuing = true;
            // Frames 14, 17, 20 and 25 each cost 4 and pick an effect kind and height. Frame 25
            // shoves a phase 3 enemy 8 pixels, the others 4.
            if (!this.effectOn && stage.playerFrame == 14) {
                if (this.phase == 3 && canAdvance()) {
                    x += 4;
                }
                takeDamage(4);
                this.effectOn = true;
                this.effectKind = 2;
                this.effectStep = 0;
                this.hitEffectX = this.x;
                if (this.phase == 2) {
                    this.hitEffectY = this.y - 20;
                } else {
                    this.hitEffectY = stage.posY - 50;
                }
            } else if (!this.effectOn && stage.playerFrame == 17) {
                if (this.phase == 3 && canAdvance()) {
                    x += 4;
                }
                takeDamage(4);
                this.effectOn = true;
                this.effectKind = 0;
                this.effectStep = 0;
                this.hitEffectX = this.x;
                if (this.phase == 2) {
                    this.hitEffectY = this.y - 20;
                } else {
                    this.hitEffectY = stage.posY - 60;
                }
            } else if (!this.effectOn && stage.playerFrame == 20) {
                if (this.phase == 3 && canAdvance()) {
                    x += 4;
                }
                takeDamage(4);
                this.effectOn = true;
                this.effectKind = 2;
                this.effectStep = 0;
                this.hitEffectX = this.x;
                if (this.phase == 2) {
                    this.hitEffectY = this.y - 20;
                } else {
                    this.hitEffectY = stage.posY - 35;
                }
            } else if (!this.effectOn && stage.playerFrame == 25) {
                if (this.phase == 3 && canAdvance()) {
                    x += 8;
                }
                takeDamage(4);
                this.effectOn = true;
                this.effectKind = 3;
                this.effectStep = 0;
                this.hitEffectX = this.x;
                if (this.phase == 2) {
                    this.hitEffectY = this.y - 20;
                } else {
                    this.hitEffectY = stage.posY - 40;
                }
            }
            // After the blow, chooseDodge may still turn a phase 3 enemy into a dodge or a
            // counterattack.
            chooseDodge();
            return;
        }
    }

    /**
     * A hit counts when dist is less than half of frameTile plus half of bodyWidth plus range, and
     * yDiff is at most maxHeight. For example, frameTile 40, bodyWidth 20 and range 10 give a
     * horizontal reach below 40. yDiff has no lower bound.
     */
    private static boolean inRange(int dist, int yDiff, int frameTile, int bodyWidth, int range, int maxHeight) {
        if (dist < (frameTile >> 1) + (bodyWidth >> 1) + range && yDiff <= maxHeight) {
            return true;
        }
        return false;
    }

    /**
     * Picks the next behaviour from one 0 to 99 roll per call; each band of decisionRoll is a percentage
     * chance, for example phase 0 in range gives 4% approach, 2% state 4 and 4% backing off.
     */
    final void updateDecisions() {
        // Nothing is decided once the player's health is gone.
        if (this.stage.health <= 0) {
            return;
        }
        int roll;
        // Wake-ups come first. Phases 0 and 3 leave state 13 for idle once the player is within
        // 100 pixels, and the state switch below then acts on the woken state in the same call.
        if (this.phase == 0 || this.phase == 3) {
            if (this.state == 13 && this.distance < 100) {
                reset();
            }
        } else if (this.phase == 1) {
            System.out.println("2222222222222222");
            System.out.println("2222222222222222:state:" + this.state);
            System.out.println("2222222222222222gc.mapStartX:" + this.stage.offsetX);
            System.out.println("2222222222222222gc.talkState:" + this.stage.talkState);
            // Phase 1 wakes from state 13 only when the camera passes 2190 while talkState is 2.
            if (this.state == 13 && this.stage.offsetX > 2190 && this.stage.talkState == 2) {
                this.state = 20;
                this.stateTime = 0;
                System.out.println("3333333");
            }
        } else if (this.phase == 2 && this.state == 13 && this.distance < 100 && this.stage.inBossRoom) {
            this.maxY = this.y + 20;
            this.minY = this.y - 60;
            reset();
        }
        // One roll per call drives the bands below. Each band is a share of the 100 values, and
        // rolls that miss every band leave the state unchanged.
        int decisionRoll = game.nextRandom(100);
        switch (this.state) {
            case 0:
                switch (this.phase) {
                    case 0:
                        // Phase 0 in range: rolls 0 to 3 attack, 4 to 5 enter state 4, and 6 to 9
                        // walk with the flag matching facingLeft. Out of range, rolls 0 to 9 walk
                        // with the opposite flag.
                        if (this.distance <= this.range) {
                            if (decisionRoll < 4) {
                                startApproach();
                                return;
                            }
                            if (decisionRoll < 6) {
                                this.state = 4;
                                this.stateTime = 0;
                                return;
                            }
                            if (decisionRoll < 10) {
                                if (facingLeft) {
                                    this.walkLeft = true;
                                } else {
                                    this.walkRight = true;
                                }
                                startWalk();
                                return;
                            }
                            return;
                        }
                        if (decisionRoll < 10) {
                            if (facingLeft) {
                                this.walkRight = true;
                            } else {
                                this.walkLeft = true;
                            }
                            startWalk();
                            return;
                        }
                        return;
                    case 1:
                        // Phase 1 in range: rolls 0 to 5 attack, with a second roll giving
                        // attackType 0 at 70% and 1 at 30%. Rolls 6 to 8 walk.
                        if (this.distance <= this.range) {
                            if (decisionRoll < 6) {
                                if (this.game.nextRandom(100) < 70) {
                                    this.attackType = 0;
                                } else {
                                    this.attackType = 1;
                                }
                                startApproach();
                                return;
                            }
                            if (decisionRoll < 9) {
                                if (facingLeft) {
                                    this.walkLeft = true;
                                    this.walkRight = false;
                                } else {
                                    this.walkRight = true;
                                    this.walkLeft = false;
                                }
                                startWalk();
                                return;
                            }
                            return;
                        }
                        // Beyond range + 30, rolls 0 to 14 go to state 19, so at that distance
                        // only rolls 15 to 19 reach the walk band below.
                        if (this.distance > this.range + 30 && decisionRoll < 15) {
                            this.state = 19;
                            this.stateTime = 0;
                            return;
                        }
                        // Rolls 0 to 7 toggle enraged once animTick passes 50. A calm enemy goes
                        // to state 16 with range 60, an enraged one to state 17 with range 50. A
                        // roll in this band with animTick at 50 or less does nothing.
                        if (decisionRoll < 8) {
                            if (this.animTick > 50) {
                                if (this.enraged) {
                                    this.state = 17;
                                    this.enraged = false;
                                    this.range = 50;
                                    this.stateTime = 0;
                                    this.animTick = 0;
                                    return;
                                }
                                this.state = 16;
                                this.enraged = true;
                                this.range = 60;
                                this.stateTime = 0;
                                this.animTick = 0;
                                return;
                            }
                            return;
                        }
                        // Rolls 8 to 11 attack with type 1; rolls 12 to 19 walk with the flag
                        // opposite facingLeft.
                        if (decisionRoll < 12) {
                            this.attackType = 1;
                            startApproach();
                            return;
                        }
                        if (decisionRoll < 20) {
                            if (facingLeft) {
                                this.walkRight = true;
                                this.walkLeft = false;
                            } else {
                                this.walkLeft = true;
                                this.walkRight = false;
                            }
                            startWalk();
                            return;
                        }
                        return;
                    case 2:
                        // Phase 2 in range attacks only while heightGap is under 90: rolls 0 to 7
                        // start state 2, 8 to 19 start the leap, and 20 to 29 walk.
                        if (this.distance <= this.range) {
                            if (decisionRoll < 8) {
                                if (this.heightGap < 90) {
                                    startApproach();
                                    return;
                                }
                                return;
                            }
                            if (decisionRoll < 20) {
                                if (this.heightGap < 90) {
                                    // Style 0 is replaced by 1 or 2 when y exceeds the player's
                                    // posY by more than 6.
                                    this.attackStyle = (byte) this.game.nextRandom(3);
                                    if (this.y > stage.posY + 6 && this.attackStyle == 0) {
                                        this.attackStyle = (byte) (this.game.nextRandom(2) + 1);
                                    }
                                    this.state = 11;
                                    this.stateTime = 0;
                                    this.turnLocked = true;
                                    // The leap start stores world coordinates and records the
                                    // player's current posY as groundY; animating stays false
                                    // here.
                                    this.homeX = this.x + this.stage.offsetX;
                                    this.jumpY = this.y + this.stage.scrollY;
                                    this.jumpSpeedX = 16;
                                    this.dodgeTime = 0;
                                    this.subState = 0;
                                    this.animating = false;
                                    this.groundY = this.stage.posY;
                                    return;
                                }
                                return;
                            }
                            if (decisionRoll < 30) {
                                if (facingLeft) {
                                    this.walkLeft = true;
                                } else {
                                    this.walkRight = true;
                                }
                                startWalk();
                                return;
                            }
                            return;
                        }
                        if (decisionRoll < 10) {
                            if (facingLeft) {
                                this.walkRight = true;
                                this.walkLeft = false;
                            } else {
                                this.walkLeft = true;
                                this.walkRight = false;
                            }
                            startWalk();
                            return;
                        }
                        return;
                    case 3:
                        // Phase 3 in range: rolls 0 to 3 attack once animTick passes 20, with type
                        // 3 against a crouching player and 0 otherwise. Rolls 4 to 6 walk.
                        if (distance <= range) {
                            if (decisionRoll < 4) {
                                if (animTick > 20) {
                                    if (stage.crouching) {
                                        attackType = 3;
                                    } else {
                                        attackType = 0;
                                    }
                                    startApproach();
                                    this.animTick = 0;
                                    return;
                                }
                                return;
                            }
                            if (decisionRoll < 7) {
                                if (facingLeft) {
                                    walkLeft = true;
                                } else {
                                    walkRight = true;
                                }
                                startWalk();
                                return;
                            }
                            return;
                        }
                        if (distance < range + 30) {
                            if (decisionRoll < 15) {
                                // Near range the type cycles 1, 3, 2, 1. A crouching player forces
                                // 3, and a previous 0 draws 1 to 3 at random. With attackType 2
                                // and the player standing, the next attack is type 1.
                                if (animTick > 20) {
                                    if (stage.crouching) {
                                        attackType = 3;
                                    } else if (attackType == 1) {
                                        attackType = 3;
                                    } else if (attackType == 3) {
                                        attackType = 2;
                                    } else if (attackType == 2) {
                                        attackType = 1;
                                    } else {
                                        attackType = game.nextRandom(3) + 1;
                                    }
                                    startApproach();
                                    this.animTick = 0;
                                    return;
                                }
                                return;
                            }
                            // Rolls 15 to 19 near range set only walkLeft.
                            if (decisionRoll < 20) {
                                this.walkLeft = true;
                                startWalk();
                                return;
                            }
                            return;
                        }
                        if (decisionRoll < 10) {
                            if (facingLeft) {
                                this.walkRight = true;
                            } else {
                                this.walkLeft = true;
                            }
                            startWalk();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                switch (this.phase) {
                    case 0:
                    case 1:
                        // Phases 0 and 1 stop walking when canAdvance or canRetreat blocks the
                        // direction being walked.
                        if ((!canAdvance() && this.walkRight) || (!canRetreat() && this.walkLeft)) {
                            reset();
                            return;
                        }
                        // Out of range, the walk continues unless a 5% roll hits, or the enemy is
                        // more than 40 past range while walking with the flag opposite facingLeft.
                        if (this.distance > this.range) {
                            if (game.nextRandom(100) >= 5 && (this.distance <= this.range + 40 || ((facingLeft || !this.walkRight) && (!facingLeft || !this.walkLeft)))) {
                                return;
                            }
                            reset();
                            return;
                        }
                        // In range, walking with the flag opposite facingLeft stops once distance
                        // is 10 or more under range.
                        if (this.distance <= this.range - 10 && ((facingLeft && this.walkRight) || (!facingLeft && this.walkLeft))) {
                            reset();
                            return;
                        }
                        return;
                    case 2:
                        // Phase 2 walking also picks a vertical intent on 20% of calls: down when
                        // the enemy is more than 60 above the player's posY, up otherwise.
                        if ((roll = this.game.nextRandom(100)) < 20) {
                            if (this.y < stage.posY - 60) {
                                this.wantUp = false;
                                this.wantDown = true;
                            } else {
                                this.wantDown = false;
                                this.wantUp = true;
                            }
                        }
                        // Same stop rules as phases 0 and 1, but with a 30-pixel margin and no
                        // blocking check.
                        if (this.distance > this.range) {
                            if (game.nextRandom(100) >= 5 && (this.distance <= this.range + 30 || ((facingLeft || !this.walkRight) && (!facingLeft || !this.walkLeft)))) {
                                return;
                            }
                            reset();
                            return;
                        }
                        if (this.distance <= this.range - 10 && ((facingLeft && this.walkRight) || (!facingLeft && this.walkLeft))) {
                            reset();
                            return;
                        }
                        return;
                    case 3:
                        // Phase 3 stops walking when blocked, on a 3% roll, or when walkRight is
                        // set more than 30 past range. It also stops when walkLeft is set 10 or
                        // more inside range.
                        if ((!canAdvance() && this.walkRight) || (!canRetreat() && this.walkLeft)) {
                            reset();
                            return;
                        }
                        if (this.distance > this.range) {
                            if (this.game.nextRandom(100) >= 3 && (this.distance <= this.range + 30 || !this.walkRight)) {
                                return;
                            }
                            reset();
                            return;
                        }
                        if (this.distance <= this.range - 10 && this.walkLeft) {
                            reset();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    /**
     * Forward movement is blocked in phase 1 when the player is close and not guarding (within 20,
     * or 50 when enraged), and in phase 3 within 20 pixels of the right edge of maxScrollX plus
     * Scene.screenWidth.
     */
    final boolean canAdvance() {
        if (this.phase == 0) {
            return true;
        }
        if (this.phase == 1) {
            int threshold = this.enraged ? 50 : 20;
            if (facingLeft && distance < threshold && !stage.crouching) {
                return false;
            }
        } else if (this.phase == 3 && x + stage.offsetX >= stage.maxScrollX + Scene.screenWidth - 20) {
            return false;
        }
        return true;
    }

    /**
     * Mirror of canAdvance for the other direction. Phase 1 tests !facingLeft against the same
     * 20/50 thresholds, and phase 3 blocks within 30 pixels of the player.
     */
    final boolean canRetreat() {
        if (this.phase == 0) {
            return true;
        }
        if (this.phase == 1) {
            int threshold = this.enraged ? 50 : 20;
            if (!facingLeft && distance < threshold && !stage.crouching) {
                return false;
            }
        } else if (this.phase == 3 && distance < 30) {
            return false;
        }
        return true;
    }

    /**
     * Renders one frame and also advances every timed animation. The swing and trail run their hit
     * tests from here, so those attacks land only while draw is being called.
     */
    final void draw(Graphics graphics) {
        // A phase 1 enemy in state 13 draws nothing. Effects and projectiles do not advance
        // either, because this returns before them.
        if (this.phase == 1 && this.state == 13) {
            return;
        }
        // Stored so the drawFrame calls below use this frame's Graphics.
        this.graphics = graphics;
        if (this.animating) {
            boolean done = false;
            switch (this.attackStyle) {
                case 1:
                    // frame cycles 58 to 73 every 16 ticks, while reach runs on a 32-tick cycle.
                    // reachX rises from 0 to 56, falls from 64 to 8, then repeats negated; at
                    // cycle 10, reachX is 48.
                    this.frame = this.animTick % 16 + 58;
                    int cycle = this.animTick % 32;
                    if (cycle < 8) {
                        this.reachX = cycle * 8;
                    } else if (cycle < 16) {
                        this.reachX = 64 - (8 * (cycle - 8));
                    } else if (cycle < 24) {
                        this.reachX = -(8 * (cycle - 16));
                    } else if (cycle < 32) {
                        this.reachX = -(64 - (8 * (cycle - 24)));
                    }
                    // reachY and backReachY mirror each other so they always sum to 128; at cycle
                    // 20, reachY = 96 and backReachY = 32. updateAttack style 1 measures two hit
                    // points from these values.
                    if (cycle < 16) {
                        this.reachY = cycle * 8;
                        this.backReachY = 128 - (cycle * 8);
                    } else {
                        this.reachY = 128 - (8 * (cycle - 16));
                        this.backReachY = 8 * (cycle - 16);
                    }
                    // swordY must be set before updateAttack, whose style 1 test reads it.
                    this.swordY = this.y + 24;
                    updateAttack();
                    this.game.bossLayer.drawFrame(this.graphics, this.frame, this.x, swordY, this.facingLeft);
                    // Tick 47 is the 48th call, one and a half reach cycles.
                    if (this.animTick == 47) {
                        done = true;
                    }
                    break;
                case 2:
                    // Frames 52 to 57 repeat every 6 ticks. Frame 52 is lifted 80, frame 53 is
                    // lifted 40, and the rest are not lifted.
                    this.frame = this.animTick % 6 + 52;
                    int lift = 0;
                    if (this.frame == 52) {
                        lift = 80;
                    }
                    if (this.frame == 53) {
                        lift = 40;
                    }
                    // The local phase shadows the field. animTick / 6 gives 0 to 3 over the 24
                    // ticks, spacing the copies 30 pixels out in blocks 0 and 2 and 60 pixels out
                    // in blocks 1 and 3.
                    int phase = this.animTick / 6;
                    if (phase == 0 || phase == 2) {
                        this.game.bossLayer.drawFrame(this.graphics, this.frame, this.x + 30, 2308 - this.stage.scrollY - lift, this.facingLeft);
                        this.game.bossLayer.drawFrame(this.graphics, this.frame, this.x - 30, 2308 - this.stage.scrollY - lift, this.facingLeft);
                        this.trailRightX = this.x + 30;
                        this.trailLeftX = this.x - 30;
                    } else {
                        this.game.bossLayer.drawFrame(this.graphics, this.frame, this.x + 60, 2308 - this.stage.scrollY - lift, this.facingLeft);
                        this.game.bossLayer.drawFrame(this.graphics, this.frame, this.x - 60, 2308 - this.stage.scrollY - lift, this.facingLeft);
                        this.trailRightX = this.x + 60;
                        this.trailLeftX = this.x - 60;
                    }
                    this.trailY = 2308 - this.stage.scrollY - lift;
                    // The first frame of each six, lifted 80, runs no hit test.
                    if (this.frame >= 53) {
                        updateAttack();
                    }
                    // Tick 23 is the 24th call, four blocks of six.
                    if (this.animTick == 23) {
                        done = true;
                    }
                    break;
            }
            this.animTick++;
            if (done) {
                this.animating = false;
                // landTick records the stateTime at which the swing finished.
                this.landTick = this.stateTime;
            }
        }
        // Cull the enemy body when it is more than 50 pixels outside the horizontal span 0 to
        // Scene.screenWidth; effects below are drawn regardless.
        if (x - 50 < Scene.screenWidth && x + 50 > 0) {
            game.bossLayer.drawFrame(graphics, sprite, x, y, facingLeft);
        }
        // The puff rises 2 pixels per call through frames 37 to 47. The call on which puffFrame
        // reaches 11 draws nothing and clears it. With puffFrame 5, frame 42 is drawn at puffX +
        // 12, puffY + 5.
        if (this.puffActive) {
            int offsetX = this.puffX - 3;
            int offsetY = this.puffY - (this.puffFrame << 1);
            if (this.puffFrame <= 10) {
                this.game.effectLayer.drawFrame(this.graphics, this.puffFrame + 37, offsetX + 15, offsetY + 15, true);
            } else {
                this.puffActive = false;
            }
            this.puffFrame++;
        }
        // Each hit effect shows one image per call. Kinds 0 to 2 have two steps; kind 3 has a
        // flash plus three whirl steps. The first call past the last step clears effectOn, which
        // lets updateAi register the next blow.
        if (this.effectOn) {
            switch (this.effectKind) {
                case 0:
                    if (this.effectStep == 0) {
                        this.game.drawSprite(this.stage.blastSprite1, this.hitEffectX - 36, this.hitEffectY - 1, Graphics.TOP | Graphics.LEFT);
                        this.game.drawSprite(this.stage.blastSprite2, this.hitEffectX - 15, this.hitEffectY, Graphics.TOP | Graphics.LEFT);
                    } else if (this.effectStep == 1) {
                        this.game.drawSprite(this.stage.blastSprite1, this.hitEffectX - 56, this.hitEffectY - 1, Graphics.TOP | Graphics.LEFT);
                        this.game.drawSprite(this.stage.blastSprite2, this.hitEffectX - 5, this.hitEffectY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        this.effectOn = false;
                    }
                    break;
                case 1:
                    if (this.effectStep == 0) {
                        this.game.drawSprite(this.stage.blastSprite3, this.hitEffectX - 9, this.hitEffectY + 3, Graphics.TOP | Graphics.LEFT);
                        this.game.drawSprite(this.stage.blastSprite4, this.hitEffectX - 4, this.hitEffectY - 19, Graphics.TOP | Graphics.LEFT);
                    } else if (this.effectStep == 1) {
                        this.game.drawSprite(this.stage.blastSprite3, this.hitEffectX - 12, this.hitEffectY + 13, Graphics.TOP | Graphics.LEFT);
                        this.game.drawSprite(this.stage.blastSprite4, this.hitEffectX - 1, this.hitEffectY - 28, Graphics.TOP | Graphics.LEFT);
                    } else {
                        this.effectOn = false;
                    }
                    break;
                case 2:
                    if (this.effectStep == 0) {
                        this.game.drawSprite(this.stage.blastSprite5, this.hitEffectX - 25, this.hitEffectY - 10, Graphics.TOP | Graphics.LEFT);
                        this.game.drawSprite(this.stage.blastSprite6, this.hitEffectX - 8, this.hitEffectY - 2, Graphics.TOP | Graphics.LEFT);
                    } else if (this.effectStep == 1) {
                        this.game.drawSprite(this.stage.blastSprite5, this.hitEffectX - 32, this.hitEffectY - 13, Graphics.TOP | Graphics.LEFT);
                        this.game.drawSprite(this.stage.blastSprite6, this.hitEffectX - 1, this.hitEffectY + 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        this.effectOn = false;
                    }
                    break;
                case 3:
                    if (this.effectStep == 0) {
                        this.game.drawSprite(this.stage.blastSprite7, this.hitEffectX - 4, this.hitEffectY + 2, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (this.effectStep == 1) {
                        drawWhirl(8);
                    } else if (this.effectStep == 2) {
                        drawWhirl(9);
                    } else if (this.effectStep == 3) {
                        drawWhirl(10);
                    } else {
                        this.effectOn = false;
                    }
                    break;
            }
            // effectStep advances even on the call that clears the effect; the next hit sets it
            // back to 0.
            this.effectStep++;
        }
        // Projectiles move before the hit test, so the test uses the new x. One that passes below
        // x 20 is still tested on that call.
        for (int k = 0; k < 2; k++) {
            if (this.effectActive[k]) {
                int frame = this.effectFrame[k] % 5 + 36;
                this.game.bossLayer.drawFrame(this.graphics, frame, this.effectX[k], this.effectY[k], false);
                this.effectX[k] = this.effectX[k] - 8;
                if (this.effectX[k] < 20) {
                    this.effectActive[k] = false;
                }
                this.effectFrame[k] = this.effectFrame[k] + 1;
                // Hit box: the projectile's frameBounds columns 2 and 3 must bound the player's
                // posX, and column 0 gives its top. The player's height band must overlap, and
                // actionStates 4 and 6 are spared.
                if (this.effectX[k] + this.game.bossLayer.frameBounds[frame][2] < this.stage.posX && this.effectX[k] + this.game.bossLayer.frameBounds[frame][3] > this.stage.posX && this.effectY[k] + this.game.bossLayer.frameBounds[frame][0] < this.stage.posY && this.effectY[k] > this.stage.posY - this.stage.viewHeight && this.stage.actionState != 4 && this.stage.actionState != 6) {
                    this.stage.takeDamage(true);
                    if (!this.stage.attackBlocked) {
                        this.stage.setTarget(this.stage.posX + 8, this.effectY[k] - 10);
                    }
                }
            }
        }
        if (this.spawning) {
            // Converts the stored world x to screen x for this call.
            int dx = this.slamX - this.stage.offsetX;
            switch (this.variant) {
                case 0:
                    // Variant 0 runs for 12 calls: an inner pair at ±50 with frames 66 to 73 for
                    // animFrame 0 to 7, and an outer pair at ±90 with frames 74 to 81 for
                    // animFrame 4 to 11. Only the copy left of centre is tested for a hit, during
                    // the first four calls of each pair.
                    if (this.animFrame >= 12) {
                        this.spawning = false;
                    } else {
                        if (this.animFrame < 8) {
                            this.game.bossLayer.drawFrame(this.graphics, this.animFrame + 66, dx - 50, this.y, false);
                            this.game.bossLayer.drawFrame(this.graphics, this.animFrame + 66, dx + 50, this.y, false);
                            if (this.animFrame < 4 && Math.abs((dx - 50) - this.stage.posX) < 20 && this.y + this.game.bossLayer.frameBounds[this.animFrame + 66][0] + 20 > this.stage.posY - this.stage.viewHeight) {
                                updateAttack();
                            }
                        }
                        if (this.animFrame > 3) {
                            this.game.bossLayer.drawFrame(this.graphics, this.animFrame + 70, dx - 90, this.y, false);
                            this.game.bossLayer.drawFrame(this.graphics, this.animFrame + 70, dx + 90, this.y, false);
                            if (this.animFrame < 8 && Math.abs((dx - 90) - this.stage.posX) < 20 && this.y + this.game.bossLayer.frameBounds[this.animFrame + 70][0] + 10 > this.stage.posY - this.stage.viewHeight) {
                                updateAttack();
                            }
                        }
                    }
                    break;
                case 1:
                    // Variant 1 runs for 18 calls: five slashes, each 20 pixels further left,
                    // starting 3 calls apart and lasting 6 calls with frames 14 to 19. Under
                    // updateAttack's below-16 test, only each slash's first two frames can hit.
                    if (this.animFrame >= 18) {
                        this.spawning = false;
                    } else {
                        if (this.animFrame < 6) {
                            this.slashX[0] = dx - 30;
                            this.slashFrame[0] = this.animFrame + 14;
                            this.game.effectLayer.drawFrame(this.graphics, this.slashFrame[0], this.slashX[0], this.y, true);
                        }
                        if (this.animFrame > 2 && this.animFrame < 9) {
                            this.slashX[1] = dx - 50;
                            this.slashFrame[1] = this.animFrame + 11;
                            this.game.effectLayer.drawFrame(this.graphics, this.slashFrame[1], this.slashX[1], this.y, true);
                        }
                        if (this.animFrame > 5 && this.animFrame < 12) {
                            this.slashX[2] = dx - 70;
                            this.slashFrame[2] = this.animFrame + 8;
                            this.game.effectLayer.drawFrame(this.graphics, this.slashFrame[2], this.slashX[2], this.y, true);
                        }
                        if (this.animFrame > 8 && this.animFrame < 15) {
                            this.slashX[3] = dx - 90;
                            this.slashFrame[3] = this.animFrame + 5;
                            this.game.effectLayer.drawFrame(this.graphics, this.slashFrame[3], this.slashX[3], this.y, true);
                        }
                        if (this.animFrame > 11) {
                            this.slashX[4] = dx - 110;
                            this.slashFrame[4] = this.animFrame + 2;
                            this.game.effectLayer.drawFrame(this.graphics, this.slashFrame[4], dx - 110, this.y, true);
                        }
                        // updateAttack runs on every call of this variant. In phase 3 with
                        // attackType 3, it reads the slash slots filled above.
                        updateAttack();
                    }
                    break;
                default:
                    break;
            }
            this.animFrame++;
        }
    }
}
