/*
 * Keeps one sprite per map record in numbered slots and moves the camera that views them. init
 * must run first: it sizes every slot array from the map data, puts Player objects in slots 0 to 4
 * and marks records that keep their sprite. spawnSprite and the release loops in update and
 * releaseUnused tie slots to pool entries through slotIds and slotUsed, and these must stay in
 * step. update spawns or frees sprites as the camera nears or leaves each slot's point, ticks
 * them, and then eases the camera toward the focus sprite in followTarget. The camera is then
 * clamped to minX, maxX and maxY.
 */
package main;

import engine.MapRenderer;

public final class Camera extends GameBase {
    /**
     * Number of update calls still to skip; while above zero, update only counts it down.
     */
    static byte frameDelay = 0;
    private static boolean clampSprites = false;
    /**
     * Camera position after the previous followTarget, used to set moved.
     */
    private static int lastX, lastY;
    /**
     * Horizontal camera limits, set by setBounds or resetCamera and applied in followTarget.
     */
    static int minX, maxX;
    private static int originX;
    /**
     * Largest cameraY, the map height in pixels less the 240-pixel screen.
     */
    private static int maxY;

    /**
     * Takes the first free pool entry and records the slot in slotIds so the entry can be found
     * and freed later. The pool has one entry per slot. At least one entry must be free, because
     * sprites[slot] is used right after the loop.
     */
    private static Sprite spawnSprite(int slot) {
        Sprite sprite = null;
        for (int i = 0; i < spriteCount; i++) {
            if (!slotUsed[i]) {
                slotIds[i] = (short) slot;
                slotUsed[i] = true;
                spritePool[i].update();
                sprite = spritePool[i];
                break;
            }
        }
        sprites[slot] = sprite;
        // The slot's sprite is loaded from its own record in mapData, at the offset init stored
        // for that slot.
        sprites[slot].init(mapData, slotOffsets[slot], slot);
        return sprite;
    }

    /**
     * Checks only slots 4 down to 0 whose flags[3] is set, skipping the sprite itself, so when
     * several hit, the highest slot number is returned.
     */
    static Sprite findCollider(Sprite sprite) {
        Sprite collider;
        for (int i = 4; i >= 0; i--) {
            if ((collider = sprites[i]) != null
                    && collider.flags[3] && collider != sprite
                    && sprite.collidesWith(collider)) {
                return collider;
            }
        }

        return null;
    }

    /**
     * Slots below 5 and sprites whose keepSlot is not 0 are never cleared here.
     */
    static void releaseUnused() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && !sprites[i].equals(sprites)
                    && i >= 5 && sprites[i].keepSlot == 0) {
                sprites[i] = null;
                // The slot's sprite came from the pool entry that slotIds ties to it.
                for (int j = 0; j < spriteCount; j++) {
                    if (slotIds[j] == i) {
                        slotUsed[j] = false;
                        break;
                    }
                }
            }
        }

        // drawAll and findCollider only consider sprites with flags[3] set, so clearing it takes
        // the player slot out of both.
        if (playerSlot != null) {
            playerSlot.flags[3] = false;
        }
    }

    /**
     * Sprites with a nonzero keepSlot stay in their slots, but every pool entry is marked free.
     */
    public static void resetSlots() {
        if (spritePool != null) {
            for (int i = 0; i < spritePool.length; i++) {
                spritePool[i].image = null;
            }
        }
        if (sprites != null) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && i >= 5 && sprites[i].keepSlot == 0) {
                    sprites[i] = null;
                }
            }

        }

        // With every id at -1, no pool entry matches a slot, so the release loops find nothing to
        // free until spawnSprite assigns entries again.
        for (int i = 0; i < spriteCount; i++) {
            slotIds[i] = -1;
            slotUsed[i] = false;
        }
    }

    /**
     * Needs all of slots 0 to 4 filled and playerSlot set. After the spawn loop every slot holds a
     * sprite, and the camera then jumps straight onto the focus sprite.
     */
    public static void updateAll() {
        for (int i = 0; i < spritePool.length; i++) {
            spritePool[i].update();
        }

        playerSlot.update();
        for (int i = 0; i < 5; i++) {
            sprites[i].update();
        }

        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) {
                sprites[i].init(mapData, slotOffsets[i], i);
            }
        }

        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == null) {
                spawnSprite(i);
            }
        }

        followTarget(true, sprites[focusIndex]);
        sprites[0].step(true);
    }

    /**
     * spriteCount is dataLength / mapStride, so a partial trailing record is ignored. For example,
     * 100 bytes with a stride of 9 gives 11 slots.
     */
    public static int init(int dataLength) {
        slotOffsets = new int[spriteCount = dataLength / mapStride];
        slotBounds = new int[spriteCount][];
        sprites = new Sprite[spriteCount];
        spritePool = new Sprite[spriteCount];
        slotIds = new short[spriteCount];
        slotUsed = new boolean[spriteCount];

        int i;
        for (i = 0; i < spriteCount; i++) {
            spritePool[i] = new Sprite();
            slotIds[i] = -1;
            slotUsed[i] = false;
        }

        int offset = 0;
        i = 0;

        while (i < spriteCount) {
            slotOffsets[i] = offset;
            // Slots 0 to 4 always get a Player; a later slot is filled now only if bit 16 of its
            // record's byte 2 is set, and keepSlot 1 stops the release loops from clearing it.
            if (i < 5) {
                sprites[i] = new Player();
            } else if ((mapData[i * mapStride + 2] & 16) != 0) {
                sprites[i] = new Sprite();
                sprites[i].keepSlot = 1;
            }

            slotBounds[i] = new int[2];
            // Bytes 7 and 8 of the record give the point that update tests against the screen when
            // deciding whether to spawn or release the slot.
            slotBounds[i][0] = mapData[i * mapStride + 7];
            slotBounds[i][1] = mapData[i * mapStride + 8];
            offset += mapStride;
            ++i;
        }

        return 0;
    }

    public static void drawAll() {
        if (MapRenderer.skipDraw) {
            return;
        }

        Sprite sprite;
        // Slots are drawn from the highest number down, so slot 0 is drawn last and ends up on
        // top.
        for (int i = spriteCount - 1; i >= 0; i--) {
            if ((sprite = sprites[i]) != null && sprite.flags[3]) {
                sprite.draw(cameraX, cameraY);
            }
        }

        // Restores a full 320 by 240 clip, which is skipped when drawing is skipped.
        graphics.setClip(0, 0, 320, 240);
    }

    public static boolean isOnScreen(Sprite sprite) {
        // posX and posY carry 8 fractional bits, so >> 8 gives pixels. Only the right and bottom
        // edges get a margin (0xa0 = 160, 0x78 = 120). With cameraX 0, a box starting at x 470
        // passes, but one ending at x -1 fails.
        if ((sprite.posX >> 8) + sprite.bounds[0] <= cameraX + 320 + 0xa0
                && (sprite.posX >> 8) + sprite.bounds[2] >= cameraX
                && (sprite.posY >> 8) + sprite.bounds[1] <= cameraY + 240 + 0x78
                && (sprite.posY >> 8) + sprite.bounds[3] >= cameraY) {
            return true;
        }

        return false;
    }

    public static boolean isNearScreen(Sprite sprite) {
        // Like isOnScreen, but the 160 and 120 pixel margins apply on all four sides.
        if ((sprite.posX >> 8) + sprite.bounds[0] <= cameraX + 320 + 0xa0
                && (sprite.posX >> 8) + sprite.bounds[2] >= cameraX - 0xa0
                && (sprite.posY >> 8) + sprite.bounds[1] <= cameraY + 240 + 0x78
                && (sprite.posY >> 8) + sprite.bounds[3] >= cameraY - 0x78) {
            return true;
        }

        return false;
    }

    public final void update(boolean tickSprites) {
        if (frameDelay > 0) {
            --frameDelay;
        } else {
            if (!GameCanvas.alertShown) {
                for (int i = spriteCount - 1; i >= 0; i--) {
                    Sprite sprite = sprites[i];
                    // A slot counts as in range when its point lies within 150 pixels of the 320
                    // by 240 view. With cameraX 1000, x must be 850 to 1470: 800 fails because
                    // 1000 <= 950 is false.
                    if (!(cameraX <= slotBounds[i][0] + 150
                            && cameraY <= slotBounds[i][1] + 150
                            && cameraX + 320 >= slotBounds[i][0] - 150
                            && cameraY + 240 >= slotBounds[i][1] - 150)) {
                        // Slots 0 to 4, sprites with flags[2] set and the player slot stay even
                        // when out of range, and they still tick below.
                        if (sprite != null && i >= 5 && !sprite.flags[2]
                                && !sprite.equals(playerSlot)) {
                            sprites[i] = null;

                            for (int j = 0; j < spriteCount; j++) {
                                if (slotIds[j] == i) {
                                    slotUsed[j] = false;
                                    spritePool[j].update();
                                    break;
                                }
                            }
                            // a released sprite is not ticked this frame
                            continue;
                        }
                    } else if (sprite == null) {
                        sprite = spawnSprite(i);
                    }

                    if (sprite != null && tickSprites) {
                        sprite.tick();
                    }
                }

                followTarget(false, sprites[focusIndex]);
            }
        }
    }

    // Eases the camera towards the target: large distances move in bigger steps.
    private static int computeStep(int delta, int velocity) {
        // When the distance is no larger than the target's speed, the full delta is returned and
        // the camera lands on the target this frame.
        if (Math.abs(delta) > Math.abs(velocity)) {
            // The speed is only taken away when it points the same way as delta. Because |delta| >
            // |velocity|, the quotient is then at least 1.
            if (velocity != 0 && delta / velocity > 0) {
                delta -= velocity;
            }

            if (delta > 0) {
                if (delta < 8) {
                    delta = 1;
                } else if (delta < 16) {
                    delta = 2;
                } else if (delta < 32) {
                    delta = 4;
                } else if (delta < 64) {
                    delta = 8;
                } else if (delta < 128) {
                    delta = 16;
                } else {
                    delta = 32;
                }

                // Example: delta 50 and velocity 10 give 40, which falls in the 32 to 63 band, so
                // 8 plus 10 makes a step of 18. With velocity -10, nothing is taken away, and 50
                // gives a step of 8.
                if (velocity > 0) {
                    delta += velocity;
                }
            } else {
                if (delta > -8) {
                    delta = -1;
                } else if (delta > -16) {
                    delta = -2;
                } else if (delta > -32) {
                    delta = -4;
                } else if (delta > -64) {
                    delta = -8;
                } else if (delta > -128) {
                    delta = -16;
                } else {
                    delta = -32;
                }

                if (velocity < 0) {
                    delta += velocity;
                }
            }
        }

        return delta;
    }

    static void queueShake(int count, int amount) {
        // Keeps only the parity of any shake in progress, then adds two frames per count.
        // followTarget adds amount on odd counts and subtracts it on even ones, so count 3 from 0
        // gives six frames of -, +, -, +, -, + with no net drift.
        shakeX %= 2;
        shakeY %= 2;
        shakeX += count << 1;
        shakeY += count << 1;
        shakeAmount = amount;
    }

    /**
     * Always sets GameCanvas.blocked. It returns true only when index is already the focus and the
     * last followTarget left the camera where it was; switching focus returns false.
     */
    static boolean changeFocus(int index) {
        GameCanvas.blocked = true;
        if (focusIndex != index) {
            focusIndex = index;
        } else if (!moved) {
            return true;
        }

        return false;
    }

    public static void setBounds(int left, int right) {
        // Passing -1 and -1 locks the camera horizontally at its current cameraX.
        if (left == -1 && right == -1) {
            minX = cameraX;
            maxX = cameraX;
        } else {
            minX = left;
            // maxX is the rightmost cameraX, so right is the right edge of the screen. For
            // example, right 1000 gives 680, capped at the map width less 320.
            if (left < 0) {
                minX = 0;
            }

            if ((maxX = right - 320) > MapRenderer.mapCols * MapRenderer.tileSize - 320) {
                maxX = MapRenderer.mapCols * MapRenderer.tileSize - 320;
            }
        }

        clampSprites = true;
    }

    public static void resetCamera() {
        minX = 0;
        maxX = MapRenderer.mapCols * MapRenderer.tileSize - 320;
        originX = 0;
        maxY = MapRenderer.mapRows * MapRenderer.tileSize - 240;
        clampSprites = false;
    }

    static void followTarget(boolean snap, Sprite target) {
        int stepX;
        int stepY = (stepX = 0);
        // Subtracting half the screen (160, 120) centres the target in the view.
        int offsetX = (target.posX >> 8) - 160;
        int offsetY = (target.posY >> 8) - 120;
        int deltaX;
        int deltaY;
        if (target.type < 5) {
            deltaX = offsetX + (target.anchorX - cameraX);
            deltaY = offsetY + (target.anchorY - cameraY);
        } else {
            deltaX = offsetX - cameraX;
            deltaY = offsetY - cameraY;
        }

        if (snap) {
            MapRenderer.redraw = true;
            cameraX += deltaX;
            cameraY += deltaY;
        } else {
            stepX = computeStep(deltaX, target.velX >> 8);
            stepY = computeStep(deltaY, target.velY >> 8);
            cameraX += stepX;
            cameraY += stepY;
            if (shakeY > 0) {
                cameraY += shakeY % 2 != 1 ? -shakeAmount : shakeAmount;
                --shakeY;
            }

            if (shakeX > 0) {
                cameraX += shakeX % 2 != 1 ? -shakeAmount : shakeAmount;
                --shakeX;
            }
        }

        // minX is applied first and maxX second, so if minX exceeds maxX the camera ends at maxX.
        if (cameraX < minX) {
            cameraX = minX;
        }

        if (cameraX > maxX) {
            cameraX = maxX;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraY > maxY) {
            cameraY = maxY;
        }

        if (clampSprites) {
            for (int i = 0; i < 2; i++) {
                if (sprites[i] != null) {
                    // The shift binds after the addition, so the position stored is (minX + 12) <<
                    // 8. Sprites 0 and 1 are kept at least 12 pixels inside the left limit and the
                    // right screen edge.
                    if (sprites[i].posX >> 8 < minX + 12) {
                        sprites[i].posX = minX + 12 << 8;
                    } else if (sprites[i].posX >> 8 >= maxX + 320 - 12) {
                        sprites[i].posX = maxX + 320 - 12 << 8;
                    }
                }
            }
        }

        // moved stays true on every call that changes the position; changeFocus reads it to see
        // whether the camera has stopped.
        if (lastX == cameraX && lastY == cameraY) {
            moved = false;
        } else {
            lastX = cameraX;
            lastY = cameraY;
            moved = true;
        }
    }
}
