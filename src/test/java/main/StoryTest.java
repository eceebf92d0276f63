/*
 * Plays the story from stage 3 to the ending by watching the stage number each frame and steering
 * the game in play state. It pays for the unlock with a gateway subclass, and opens dialogs and
 * the shop with key presses. It then checks that the stages rose by one at a time and ended in the
 * main menu.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import payment.sms.gateway.PaymentGateway;

public class StoryTest {
    /** Puts the hero at pixel x. */
    private static void hero(int x) {
        // Positions are fixed point with 8 fractional bits, so pixel 715 is stored as 715 << 8 =
        // 183040. The write runs between frames so the game loop sees it whole.
        Game.betweenFrames(() -> GameBase.sprites[0].posX = x << 8);
    }

    private static void load(int map) {
        SceneRouter.loadMap(map);
        // Returns only once the new map is in play state 7.
        Game.waitFor(() -> GameBase.state == 7);
    }

    @Test
    public void pastThePaidUnlockTheStagesRunInOrderToTheEndingAndTheMainMenu() throws Exception {
        Game.toPlay();
        GameBase.skipSleep = true;
        // The billing stand-in pays; made after the shop's own gateway.
        new PaymentGateway(cMIDlet.instance) {
            protected int deliver(String code, String text) {
                return 0;
            }
        };
        // The flag is a static field, so getBoolean is later read with a null target.
        java.lang.reflect.Field shopOpen = Shop.class.getDeclaredField("active");
        shopOpen.setAccessible(true);
        // Stage 3 on 109, whose event sends the bandits off; then stage 4 on 108, whose event starts
        // quest 17 and the unlock offer.
        Game.set("gameMode", 3);
        load(109);
        List<Integer> stages = new ArrayList<Integer>();
        boolean ending = false;
        // The loop stops at the main menu, or after 8000 frames so a stuck run still fails with
        // its trace.
        for (int i = 0; i < 8000 && GameBase.state != 5; i++) {
            Game.frames(1);
            int stage = Game.getInt("gameMode");
            // The ending text runs in state 16 on its way to the main menu.
            ending |= stage == 25 && GameBase.state == 16 && GameBase.nextState == 5;
            // Each stage is recorded once, when it first differs from the last one recorded.
            if (stages.isEmpty() || stages.get(stages.size() - 1) != stage) {
                stages.add(stage);
            }
            if (shopOpen.getBoolean(null)) {
                Game.press(-6);
                continue;
            }
            // Text screens, waits and messages are advanced before the hero is moved.
            if (GameBase.state == 16 || GameBase.state == 21 || GameBase.waiting || Game.getInt("messageMode") != 0) {
                Game.press(-5);
                continue;
            }
            // Only play state 7 steers the hero.
            if (GameBase.state != 7) {
                continue;
            }
            int gm = Game.getInt("gameMode");
            switch (gm) {
            case 3: hero(715); break;
            case 4: if (GameBase.mapId != 108) load(108); else hero(415); break;
            case 5: Game.defeat(9); break;
            case 7: if (GameBase.mapId != 214) load(214); else hero(245); break;
            case 8: Game.defeat(14); break;
            case 12: case 16:
                for (Sprite s : GameBase.sprites) {
                    // Stage 12 seeks a sprite of type 16 and stage 16 seeks one of type 18, and
                    // the hero is moved onto its pixel x.
                    if (s != null && s.type == (gm == 12 ? 16 : 18)) {
                        hero(s.posX >> 8);
                    }
                }
                break;
            case 13: if (GameBase.mapId != 415) load(415); else hero(340); break;
            case 14: case 15: Game.defeat(-1); break;
            case 17: if (GameBase.mapId != 517) load(517); else hero(315); break;
            case 18: Game.defeat(-1); break;
            case 22:
                if (GameBase.mapId != 620) {
                    load(620);
                    // The hero is placed at (465, 200) right after the map loads.
                    Game.betweenFrames(() -> {
                        GameBase.sprites[0].posX = 465 << 8;
                        GameBase.sprites[0].posY = 200 << 8;
                    });
                } else if ((Boolean) Game.get("eventActive")) {
                    Game.defeat(-1);
                }
                break;
            // The guides stay behind as the hero walks on.
            case 24: Game.hold(-4, () -> Game.getInt("gameMode") != 24, 20); break;
            default: break;
            }
        }
        // This trace becomes the failure message of the checks below.
        String seen = stages + " ended in state " + GameBase.state + " map " + GameBase.mapId + " step "
                + Game.getInt("stepCounter");
        for (int i = 1; i < stages.size(); i++) {
            // For example, [3, 4, 5] passes, while [3, 5] fails at 5.
            assertEquals(seen, stages.get(i - 1) + 1, (int) stages.get(i));
        }
        assertEquals(seen, 3, (int) stages.get(0));
        assertEquals(seen, 25, (int) stages.get(stages.size() - 1));
        assertEquals(5, GameBase.state);
        assertEquals(seen, true, ending);
    }
}
