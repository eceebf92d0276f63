package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object: the player group (slots 0 to 4, as Player), enemies, NPCs and platforms.
 * Positions and velocities are 8.8 fixed point; boxes are whole pixels from the position, which
 * is the bottom centre of the body.
 */
public class Sprite {
    /** One-shot skip of the hero's logic for a single tick. */
    static boolean skipUpdate;

    public int posX, posY;
    public int velX, velY;
    public int accX, accY;
    /** Body box of the current frame: left, top, right, bottom, mirrored when facing left. */
    public int[] bounds = new int[4];
    /**
     * [0] facing left, [1] copied to the hero's companions, [2] kept when out of the camera's
     * range, [3] active: updated, drawn and collidable.
     */
    public boolean[] flags = new boolean[4];
    /** Spawn type: picks the animation, the actor image and the row of GameBase.typeTable. */
    public int type;
    public int action;
    /** The last frame of the current action has run out; looping actions set it every round. */
    public boolean actionDone;
    /** 3 once a walk (action 1) has taken the object off the screen. */
    public int phase;
    /** Non-zero keeps the slot when the camera releases unused slots. */
    public int keepSlot;
    /** Offset added to the camera target when the camera follows the player group. */
    public int anchorX, anchorY;
    /** Size of the body, used to place the camera on level entry. */
    public int spriteWidth, spriteHeight;
    /** spriteWidth signed by the facing, set with a level's spawn position. */
    public int mirrorOffset;
    public Image image;
    /** Slot the object was spawned in. */
    public int slotIndex;
    public int hp;
    /** Spawn parameters; params[0] is the level of a fighting type. */
    public int[] params = new int[2];
    /** Home position. */
    public int originX, originY;
    /** Walking speed of the type, and the same signed by the facing. */
    public int speed, facingSpeed;
    /** Ticks left before the object can be hurt again. */
    public int cooldown;
    /** Row of GameBase.script this object runs (-1: none), and the pixel x of a scripted walk. */
    public int scriptIndex = -1, targetX;
    /** Index of the animation and actor image; -1 stops update(). */
    public int spriteId;
    /** Tile ids met on each side by the last move, -1 for none. */
    public int leftTile, rightTile, topTile, bottomTile;
    /** A platform carries the hero; a solid object pushes the hero out. */
    public boolean supporting, solid;
    public Marker marker;
    /** The row of GameBase.typeTable for this type: walking speed, 1 if the type fights. */
    int[] typeData;
    /** Current frame of the action and ticks left in it. */
    private int frame, frameTime;

    /**
     * Reads one spawn record of 11 shorts starting at pos: type, action, packed flags, hp, one
     * skipped short, two params, then posX, posY, originX, originY in whole pixels.
     */
    public void init(short[] spawnData, int pos, int slot) {
        marker = new Marker();
        marker.visible = false;
        marker.ownerType = -1;

        slotIndex = slot;

        type = spawnData[pos++];
        typeData = GameBase.typeTable[type];
        speed = typeData[0];
        spriteId = type;
        image = GameCanvas.animFrames[type];
        action = spawnData[pos++];

        {
            // Bits 0 to 3 of one short become flags[0..3]. Bit 3 gates update() entirely.
            short packedFlags = spawnData[pos++];
            flags[0] = (packedFlags & 1) != 0;
            flags[1] = (packedFlags & 2) != 0;
            flags[2] = (packedFlags & 4) != 0;
            flags[3] = (packedFlags & 8) != 0;
        }

        // flags[0] means facing left, matching setFacing(true) on left presses, so the initial
        // direction is negative.
        facingSpeed = flags[0] ? -speed : speed;

        hp = spawnData[pos++];
        pos += 1;
        params[0] = spawnData[pos++];
        params[1] = spawnData[pos++];
        // A fighting type takes the hit points of its level.
        if (typeData[1] != 0) {
            hp = GameData.getEnemyHp(params[0], type);
        }

        // Record positions are whole pixels; shifting by 8 converts to fixed point. For example,
        // 40 becomes 10240.
        posX = spawnData[pos++] << 8;
        posY = spawnData[pos++] << 8;
        originX = spawnData[pos++] << 8;
        originY = spawnData[pos] << 8;
        velX = velY = accX = accY = cooldown = 0;

        // Player slots 0 and 1 are set up by GameBase; any other index just starts its spawn
        // action.
        if (slotIndex == 0) {
            GameBase.setupPlayer(0);
        } else if (slotIndex == 1) {
            GameBase.setupPlayer(1);
        } else {
            setAction(action, 1);
        }
        // Read after setup so it takes whatever bounds the setup left in place.
        anchorY = bounds[1];
        scriptIndex = -1;
    }

    /** One logic tick: moves, and a fighting type runs updateBehavior. False when inactive. */
    public boolean update() {
        if (!flags[3]) {
            return false;
        }
        moveWithCollision(false);
        velX += accX;
        velY += accY;
        if (velY > 4096) {
            velY = 4096;
        }
        if (typeData[1] != 0) {
            updateBehavior();
        }
        return true;
    }

    /** The camera's per-frame step. */
    public void tick() {
        step(true);
    }

    /**
     * One frame: with logic, update() (input and behaviour); without, only the motion, as scripts
     * use it.
     */
    public void step(boolean logic) {
        if (logic ? !update() : !flags[3]) {
            return;
        }
        if (!logic) {
            moveWithCollision(false);
            velX += accX;
            velY += accY;
        }
        if (action == 1 && !Camera.isOnScreen(this)) {
            phase = 3;
        }
    }

    /**
     * Advances the animation by one frame, also while a script holds the logic, and draws the
     * current frame at the camera, mirrored when facing left.
     */
    public void draw(int camX, int camY) {
        byte[][] frames = GameBase.animations[spriteId].frames[action];
        if (--frameTime <= 0) {
            if (frame + 1 < frames.length) {
                setFrame(frame + 1);
            } else {
                actionDone = true;
                setFrame(GameBase.animations[spriteId].motion[action][3] != 0 ? 0 : frame);
            }
        }
        // A type whose actor image is not loaded is not drawn.
        if (image == null) {
            return;
        }
        Animation anim = GameBase.animations[spriteId];
        int w = anim.cellWidth, h = anim.cellHeight;
        GameBase.graphics.drawRegion(image, anim.frames[action][frame][0] * w, 0, w, h,
                flags[0] ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
                (posX >> 8) - camX - w / 2, (posY >> 8) - camY - h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Starts an action from its first frame. Mode 1 takes the action's motion: the forward speed,
     * and the vertical speed unless it is 0 while the action falls. Other modes keep the speed.
     */
    public void setAction(int a, int mode) {
        action = a;
        actionDone = false;
        phase = 0;
        setFrame(0);
        if (mode == 1) {
            short[] m = GameBase.animations[spriteId].motion[a];
            velX = flags[0] ? -m[0] : m[0];
            if (m[1] != 0 || m[2] == 0) {
                velY = m[1];
            }
            accY = m[2];
        }
    }

    /** Switches to a sibling action, keeping the frame and the vertical motion. */
    public void changeAction(int a) {
        action = a;
        short v = GameBase.animations[spriteId].motion[a][0];
        velX = flags[0] ? -v : v;
        setFrame(Math.min(frame, GameBase.animations[spriteId].frames[a].length - 1));
    }

    public boolean isActionDone() {
        return actionDone;
    }

    /** Faces left or right; the speed and the boxes turn with it. */
    public void setFacing(boolean left) {
        if (flags[0] != left) {
            velX = -velX;
        }
        flags[0] = left;
        facingSpeed = left ? -speed : speed;
        int ticks = frameTime;
        setFrame(frame);
        frameTime = ticks;
    }

    /** Shows frame f for its ticks and takes its body box, mirrored when facing left. */
    private void setFrame(int f) {
        byte[] b = GameBase.animations[spriteId].frames[action][f];
        frame = f;
        frameTime = b[1];
        bounds[0] = flags[0] ? -b[4] : b[2];
        bounds[1] = b[3];
        bounds[2] = flags[0] ? -b[2] : b[4];
        bounds[3] = b[5];
    }

    /** Whether the body boxes overlap. */
    public boolean collidesWith(Sprite o) {
        return touches(o, bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /** Whether the attack box of the current frame touches the body of o. */
    boolean strikes(Sprite o) {
        byte[] b = GameBase.animations[spriteId].frames[action][frame];
        return b[6] != b[8] && touches(o, flags[0] ? -b[8] : b[6], b[7], flags[0] ? -b[6] : b[8], b[9]);
    }

    /** Whether the box left, top, right, bottom from this position overlaps the body of o; edges that only meet do not. */
    private boolean touches(Sprite o, int left, int top, int right, int bottom) {
        int x = posX >> 8, y = posY >> 8, ox = o.posX >> 8, oy = o.posY >> 8;
        return x + left < ox + o.bounds[2] && ox + o.bounds[0] < x + right
                && y + top < oy + o.bounds[3] && oy + o.bounds[1] < y + bottom;
    }

    public int[] getHitBox() {
        return bounds;
    }

    /**
     * Tests the tiles on side dir (1 right, -1 left) of the body; probeOnly looks one pixel further
     * and does not move. True on a wall (tiles 3, 5, 6, and for the player group the map's left
     * and right sides, which others may walk off): the body is put against it and its id goes to
     * rightTile or leftTile.
     */
    public boolean checkHorizontal(int dir, boolean probeOnly) {
        LevelManager map = GameBase.map;
        int x = (posX >> 8) + bounds[dir > 0 ? 2 : 0] + (probeOnly ? dir : 0);
        int col = x < 0 ? -1 : x / map.tileWidth;
        for (int row = ((posY >> 8) + bounds[1]) / map.tileHeight;
                row <= ((posY >> 8) + bounds[3] - 1) / map.tileHeight; row++) {
            byte tile = map.getTile(col, row);
            if (tile == 3 || tile == 5 || tile == 6 || (col < 0 || col >= engine.MapRenderer.mapCols) && slotIndex < 5) {
                if (dir > 0) {
                    rightTile = tile;
                } else {
                    leftTile = tile;
                }
                if (!probeOnly) {
                    posX = (dir > 0 ? col * map.tileWidth - 1 - bounds[2] : (col + 1) * map.tileWidth - bounds[0]) << 8;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the tiles below (dir 1) or above (dir -1) the body, like checkHorizontal. Tiles 3 to 6
     * hold from below; 4 is a platform that holds only feet coming down from its top, and does
     * not stop a head.
     */
    public boolean checkVertical(int dir, boolean probeOnly) {
        LevelManager map = GameBase.map;
        int y = (posY >> 8) + bounds[dir > 0 ? 3 : 1] + (probeOnly ? dir : 0);
        int row = y / map.tileHeight;
        for (int col = ((posX >> 8) + bounds[0]) / map.tileWidth;
                col <= ((posX >> 8) + bounds[2]) / map.tileWidth; col++) {
            byte tile = map.getTile(col, row);
            if (tile == 3 || tile == 5 || tile == 6
                    || tile == 4 && dir > 0 && y - row * map.tileHeight <= Math.max(velY >> 8, 0)) {
                if (dir > 0) {
                    bottomTile = tile;
                } else {
                    topTile = tile;
                }
                if (!probeOnly) {
                    posY = (dir > 0 ? row * map.tileHeight - 1 - bounds[3] : (row + 1) * map.tileHeight - bounds[1]) << 8;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without touching anything when not moving and force is false. Otherwise
     * it always returns true.
     */
    public final boolean moveWithCollision(boolean force) {
        if (force || velX != 0 || velY != 0) {
            // chia chuyển động thành các bước nhỏ hơn một ô để không xuyên qua tường
            int steps = Math.max(Math.abs(velX / GameBase.map.tileWidth) >> 8, Math.abs(velY / GameBase.map.tileHeight) >> 8) + 1;
            int stepX = (velX / steps);
            int stepY = velY / steps;
            // -1 means no tile was met on that side during this move. The checks after the loop
            // rely on this.
            leftTile = rightTile = topTile = bottomTile = -1;

            for (int j = 0; j < steps; j++) {

                // X is moved and resolved before Y, so a diagonal move into a corner is settled
                // horizontally first.
                posX += stepX;

                if (velX != 0) {
                    boolean hitX = false;
                    if (velX > 0) {
                        hitX = checkHorizontal(1, false);
                    } else {
                        hitX = checkHorizontal(-1, false);
                    }

                    // Once blocked, the remaining sub-steps add no more X. velX itself is kept.
                    if (hitX || pushOutOfEntity(velX, 0))
                        stepX = 0;
                }

                posY += stepY;

                if (velY != 0) {
                    boolean hitY = false;
                    if (velY > 0) {
                        hitY = checkVertical(1, false);
                    } else {
                        hitY = checkVertical(-1, false);
                    }

                    // Standing on a supporting object also stops vertical motion;
                    // checkStandingOnEntity may have snapped posY.
                    if (hitY || pushOutOfEntity(0, velY) || checkStandingOnEntity())
                        stepY = 0;
                }
            }


            // Vertical motion that ended in contact clears velY. accY is cleared only when the
            // contact came from falling.
            if (stepY == 0) {
                if (velY > 0) {
                    accY = 0;
                }

                velY = 0;
            }

            // Sides not touched during the move are probed again with the second argument true,
            // but only sides the velocity does not point away from.
            if (leftTile == -1 && velX <= 0) {
                checkHorizontal(-1, true);
            }
            if (rightTile == -1 && velX >= 0) {
                checkHorizontal(1, true);
            }
            if (topTile == -1 && velY <= 0) {
                checkVertical(-1, true);
            }
            if (bottomTile == -1 && velY >= 0) {
                checkVertical(1, true);
            }
            return true;
        }

        return false;
    }

    /**
     * Only type 0 can stand on objects, and only when not moving up. It picks the highest-index
     * type 13 object in action 16, 11, 18 or 13 that reports supporting, and aligns posY to it.
     */
    boolean checkStandingOnEntity() {
        if (velY >= 0) {
            if (type == 0) {
                for (int i = GameBase.spriteCount - 1; i >= 0; i--) {
                    Sprite t = GameBase.sprites[i];
                    if (t != null && t.flags[3])
                        if (t.type == 13) {
                            if (t.action == 16 || t.action == 11 || t.action == 18 || t.action == 13) {
                                t.updateSupport();
                                if (t.supporting) {
                                    posY = (t.posY + (t.bounds[1] << 8));
                                    return true;
                                }
                            }
                        }
                }

                return false;
            } else
                return false;
        }
        return false;
    }

    /**
     * Slots 0 to 4 are never checked, so the player and the objects synced to it never push each
     * other.
     */
    private boolean pushOutOfEntity(int x, int y) {
        for (int i = GameBase.spriteCount - 1; i >= 5; i--) {
            Sprite other = GameBase.sprites[i];
            if (other != null && other.flags[3] && other.solid) {
                if (collidesWith(other)) {
                    // x is checked first. A caller passes one non-zero axis, and the player is
                    // placed one pixel outside the other object's hit box on the side it moved
                    // into.
                    if (x != 0) {
                        if (x > 0) {
                            posX = (other.posX + ((other.getHitBox()[0]) - bounds[2] - 1 << 8));
                            return true;
                        } else {
                            posX = (other.posX + ((other.getHitBox()[2]) - bounds[0] + 1 << 8));
                            return true;
                        }
                    } else if (y != 0) {
                        if (y > 0) {
                            posY = (other.posY + ((other.getHitBox()[1]) - bounds[3] - 1 << 8));
                            return true;
                        } else {
                            posY = (other.posY + ((other.getHitBox()[3]) - bounds[1] + 1 << 8));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** A platform supports the hero while the hero's feet are on its top edge, over its width. */
    public void updateSupport() {
        Sprite hero = GameBase.sprites[0];
        int feet = (hero.posY >> 8) + hero.bounds[3], top = (posY >> 8) + bounds[1];
        supporting = hero.collidesWith(this) && feet >= top - 1 && feet <= top + (hero.velY >> 8) + 1;
    }

    /**
     * A fighter's step: the attacks of the player group (slots 0 to 4) hurt it, count in the combo
     * and fill the anger bar; at 0 hp it dies with experience, a kill for the kill titles and maybe
     * a money drop. Otherwise it walks at the hero and, once 10 ticks past its last hit, hurts it on
     * contact, unless the hero blocks (action 13). A hit knocks the hero back (action 19) and keeps
     * it from harm for 45 ticks, longer than the knock-back lasts.
     */
    public void updateBehavior() {
        Sprite hero = GameBase.sprites[0];
        // An ambusher (action 14) waits until its event calls it (action 13).
        if (action == 14) {
            return;
        }
        // A fighter walking on (action 1) runs away by itself, also while a script holds the
        // others, and is gone once out of view.
        if (action == 1) {
            int run = GameBase.animations[spriteId].motion[1][0];
            velX = 0;
            posX += flags[0] ? -run : run;
            flags[3] = Camera.isOnScreen(this);
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        for (int i = 0; i < 5 && cooldown == 0; i++) {
            if (GameBase.sprites[i].flags[3] && GameBase.sprites[i].strikes(this)) {
                cooldown = 10;
                GameCanvas.advance(1);
                GameData.gainProgress(20);
                if ((hp -= GameData.getDamage()) <= 0) {
                    flags[3] = false;
                    GameData.gainExp(GameData.getKillReward(params[0], type));
                    // The 10th, 100th and 500th kill earn titles 8, 9 and 12.
                    int title = ++GameData.defeats == 10 ? 8 : GameData.defeats == 100 ? 9 : GameData.defeats == 500 ? 12 : 0;
                    if (title != 0) {
                        GameData.unlockedFlags[title] = true;
                        GameCanvas.showMessage("Danh xưng đạt được: " + GameData.titleDescriptions[title * 3], (byte) 1);
                        GameBase.titleEarned = true;
                    }
                    if (GameBase.nextInt(3) == 0) {
                        GameCanvas.addDroppedItem(posX >> 8, posY >> 8, 5, GameData.getKillReward(params[0], type));
                    }
                    return;
                }
            }
        }
        // Landing clears the fall, so off the ground it falls again.
        if (bottomTile == -1) {
            accY = GameBase.animations[spriteId].motion[action][2];
        }
        if (cooldown == 0 && hero.flags[3] && hero.cooldown == 0 && hero.action != 13 && collidesWith(hero)) {
            GameData.loseEnergy(Math.max(1, GameData.calcDamage(params[0], type) - GameData.getDefence()));
            hero.cooldown = 45;
            hero.setFacing(posX < hero.posX);
            hero.setAction(19, 1);
        }
        // It waits while the hero recovers from a hit.
        setFacing(hero.posX < posX);
        int a = hero.cooldown == 0 && Math.abs(hero.posX - posX) > 16 << 8 ? 12 : 0;
        if (action != a) {
            setAction(a, 1);
        }
        velX = a == 12 ? facingSpeed : 0;
    }

    /** Whether the hero touches this object. */
    public boolean isTriggered() {
        return flags[3] && collidesWith(GameBase.sprites[0]);
    }

    /** Stops the object where it is. */
    public void setLocked(boolean locked) {
        if (locked) {
            velX = velY = accY = 0;
        }
    }

    /**
     * Starts an object of type t doing action a at this object's place, facing the same way, in the
     * first free slot of 3 and 4. Type 0 (the hero, never spawned) ends this object instead.
     */
    public void spawnObject(int t, int a) {
        if (t == 0) {
            flags[3] = false;
            return;
        }
        for (int i = 3; i < 5; i++) {
            if (!GameBase.sprites[i].flags[3]) {
                GameBase.sprites[i].init(new short[] {(short) t, (short) a, (short) (flags[0] ? 9 : 8), 0, 0, 0, 0,
                        (short) (posX >> 8), (short) (posY >> 8), 0, 0}, 0, i);
                return;
            }
        }
    }

    /** Takes the image of its type again after the images were reloaded. */
    public void reset() {
        image = GameCanvas.animFrames[type];
    }
}
