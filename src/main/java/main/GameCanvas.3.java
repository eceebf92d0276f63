package main;

import engine.GameListener;
import engine.MapRenderer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameBase implements GameListener {
   public static Image[] animFrames;
   private Image backdrop;
   private Image[] backdropFrames;
   private Image background;
   private Image border;
   private Image coolIcon3;
   private Image cursor;
   private Image buttonImage;
   private Image button;
   private Image badge;
   private Image arrow;
   private Image pendingImage;
   private Image[] effectFrames = new Image[1];
   private Image overlay;
   private static Image coinImage;
   public static Image[] digitImages = new Image[2];
   private static Image[] hitNumImages = new Image[2];
   private static Image[] flashFrames = new Image[2];
   public static Image heroImage;
   private static Image frameImage;
   private static Image pointImage;
   public static Image bannerImage;
   private static Image alertImage;
   private static Image ceoImage;
   private static Image cursorImage;
   private static Image[] images;
   private static Image boxImage;
   private static Image introImage2;
   private static Image dialogImage;
   private static Image coinImage2;
   private static Image frameImage2;
   private int x;
   private Image cursorImage2;
   private Image hudImage;

   private void loadCommonImages() {
      try {
         // Clearing everything first means the null checks below reload every image that
         // unloadImages drops. overlay, effectFrames, coolIcon3 and cursorImage2 are not cleared
         // there, so they are loaded once and then reused.
         this.unloadImages(false);
         // All loads share one try block, so the first missing resource silently skips every load
         // after it and leaves those fields null.
         if (images[10] == null) {
            images[10] = Image.createImage("/splash10.png");
         }
         if (images[2] == null) {
            images[2] = Image.createImage("/splash2.png");
         }
         if (images[3] == null) {
            images[3] = Image.createImage("/splash3.png");
         }
         if (images[5] == null) {
            images[5] = Image.createImage("/splash5.png");
         }
         if (images[4] == null) {
            images[4] = Image.createImage("/splash4.png");
         }
         if (images[6] == null) {
            images[6] = Image.createImage("/splash6.png");
         }
         if (images[7] == null) {
            images[7] = Image.createImage("/splash7.png");
         }
         if (images[8] == null) {
            images[8] = Image.createImage("/splash8.png");
         }
         if (images[9] == null) {
            images[9] = Image.createImage("/splash9.png");
         }
         if (images[11] == null) {
            images[11] = Image.createImage("/splash11.png");
         }
         if (images[12] == null) {
            images[12] = Image.createImage("/splash12.png");
         }
         if (images[13] == null) {
            images[13] = Image.createImage("/splash13.png");
         }
         if (images[14] == null) {
            images[14] = Image.createImage("/splash14.png");
         }
         if (images[15] == null) {
            images[15] = Image.createImage("/splash15.png");
         }
         if (images[16] == null) {
            images[16] = Image.createImage("/splash16.png");
         }
         if (pointImage == null) {
            pointImage = Image.createImage("/point.png");
         }
         if (coinImage == null) {
            coinImage = Image.createImage("/num.png");
         }
         if (arrow == null) {
            arrow = Image.createImage("/money.png");
         }
         if (frameImage == null) {
            frameImage = Image.createImage("/tash.png");
         }
         if (this.border == null) {
            this.border = Image.createImage("/cool2.png");
         }
         if (this.badge == null) {
            this.badge = Image.createImage("/head1.png");
         }
         if (this.effectFrames[0] == null) {
            this.effectFrames[0] = Image.createImage("/kuang1.png");
         }
         if (this.overlay == null) {
            this.overlay = Image.createImage("/sun.png");
         }
      } catch (Exception e) {
      }
   }

   /**
    * Unlike loadCommonImages this clears nothing first, so images already held are kept and only
    * null slots are loaded.
    */
   private void loadGateImages() {
      try {
         if (alertImage == null) {
            alertImage = Image.createImage("/tanhao.png");
         }
         if (dialogImage == null) {
            dialogImage = Image.createImage("/dalog.png");
         }
         if (ceoImage == null) {
            ceoImage = Image.createImage("/ceo.png");
         }
         if (this.buttonImage == null) {
            this.buttonImage = Image.createImage("/key.png");
         }
         if (this.button == null) {
            this.button = Image.createImage("/keyicon.png");
         }
         if (this.background == null) {
            this.background = Image.createImage("/cool.png");
         }
         if (this.coolIcon3 == null) {
            this.coolIcon3 = Image.createImage("/cool3.png");
         }
         if (this.cursorImage2 == null) {
            this.cursorImage2 = Image.createImage("/wupin.png");
         }
         if (coinImage == null) {
            coinImage = Image.createImage("/num.png");
         }
         if (digitImages[0] == null) {
            digitImages[0] = Image.createImage("/num2.png");
         }
         if (digitImages[1] == null) {
            digitImages[1] = Image.createImage("/num3.png");
         }
         if (hitNumImages[0] == null) {
            hitNumImages[0] = Image.createImage("/hitnum1.png");
         }
         if (hitNumImages[1] == null) {
            hitNumImages[1] = Image.createImage("/hitnum2.png");
         }
         if (heroImage == null) {
            heroImage = Image.createImage("/numflash.png");
         }
         if (coinImage2 == null) {
            coinImage2 = Image.createImage("/keyhelp.png");
         }
         if (flashFrames[0] == null) {
            flashFrames[0] = Image.createImage("/line1.png");
         }
         if (flashFrames[1] == null) {
            flashFrames[1] = Image.createImage("/line2.png");
         }
         if (images[16] == null) {
            images[16] = Image.createImage("/splash16.png");
         }

         // Only every actorStep-th entry of actorIds is an actor id. Each entry must be a valid
         // index into animFrames.
         for(int i = 0; i < actorIds.length; i += actorStep) {
            if (animFrames[actorIds[i]] == null) {
               animFrames[actorIds[i]] = Image.createImage("/mapActor/mapActor" + actorIds[i] + ".png");
            }
         }

         // Tiles are chosen by the hundreds digit of gateId, e.g. gate 215 uses the level2 set.
         // Groups 2 and 6 share one set, as do 4 and 5. Any other group loads no tiles.
         switch(gateId / 100) {
         case 0:
            MapRenderer.loadTiles("/level0_tile.png", "/level0_0_tile.png", "/level0_0_tile_Back.png");
            break;
         case 1:
            MapRenderer.loadTiles("/level1_tile.png", "/level1_0_tile.png", "/level1_0_tile_Back.png");
            break;
         case 2:
         case 6:
            MapRenderer.loadTiles("/level2_tile.png", "/level2_0_tile.png", "/level2_0_tile_Back.png");
            break;
         case 3:
            MapRenderer.loadTiles("/level3_tile.png", "/level3_0_tile.png", "/level3_0_tile_Back.png");
            break;
         case 4:
         case 5:
            MapRenderer.loadTiles("/level4_tile.png", "/level4_0_tile.png", "/level4_0_tile_Back.png");
         }

         // The level is loaded only after the tiles, and only if no image load above has thrown.
         LevelManager.loadLevel();
         // Applies only to gate 1 exactly, not to every gate in group 0.
         if ((this.x == 6 || this.x == 7) && gateId == 1) {
            this.hudImage = Image.createImage("/jm.png");
         }
      } catch (Exception e) {
         System.out.println("initNewGate");
      }
   }

   private void unloadImages(boolean releaseCache) {
      LevelManager.unload();
      this.pendingImage = null;
      bannerImage = null;
      digitImages[0] = null;
      digitImages[1] = null;
      hitNumImages[0] = null;
      hitNumImages[1] = null;
      this.background = null;
      this.border = null;
      this.background = null;
      this.cursor = null;
      this.badge = null;
      this.arrow = null;
      this.hudImage = null;
      ceoImage = null;
      pointImage = null;
      flashFrames[0] = null;
      flashFrames[1] = null;

      // Assumes animFrames and images are already allocated.
      for(int i = 0; i < animFrames.length; ++i) {
         animFrames[i] = null;
      }

      this.backdrop = null;
      this.backdropFrames = null;
      cursorImage = null;
      coinImage = null;

      for(int i = 0; i < images.length; ++i) {
         images[i] = null;
      }

      alertImage = null;
      dialogImage = null;
      coinImage2 = null;
      frameImage = null;
      this.cursor = null;
      this.buttonImage = null;
      this.button = null;
      heroImage = null;
      // Without a full release, each sprite keeps its entry but drops its image. This requires
      // every element of sprites to be non-null.
      if (releaseCache) {
         AssetCache.releaseAll();
      } else {
         for(int i = 0; i < sprites.length; ++i) {
            sprites[i].image = null;
         }
      }

      MapRenderer.unloadTiles();
      // A collection hint, so the dropped images can be reclaimed before the next round of loads.
      System.gc();
   }

   /**
    * On failure the slot keeps its previous value, because the assignment never happens. index
    * must be within 0..21.
    */
   private static boolean loadSplashImage(int index, String path) {
      try {
         images[index] = Image.createImage(path);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final void gameLoop() {
      Thread.yield();
      // Intro assets load once before the loop. boxImage and introImage2 are reloaded even if
      // already present.
      if (state == 1) {
         try {
            boxImage = Image.createImage("/bbox.png");
            introImage2 = Image.createImage("/king86.png");
            if (images[1] == null) {
               loadSplashImage(1, "/splash1.png");
            }

            if (frameImage2 == null) {
               frameImage2 = Image.createImage("/kuang.png");
            }
         } catch (Exception e) {
         }
      }

      while(state != 0) {
         Thread.yield();
         // While paused no frame is drawn and delayCounter is frozen. The loop keeps spinning on
         // yield until the pause ends.
         if (!paused) {
            // Counts frames down to zero and never goes below it.
            if (delayCounter > 0) {
               --delayCounter;
            }

            frameStart = System.currentTimeMillis();
            ((Canvas)cMIDlet.canvas).repaint();
            ((Canvas)cMIDlet.canvas).serviceRepaints();
            // With skipSleep set, frames run as fast as repainting allows. Otherwise they are
            // capped near 12.5 per second (1000 / 80).
            if (!skipSleep) {
               // wait until at least 80 ms have passed since the frame started
               long elapsed;
               // A clock that steps backwards makes elapsed negative and ends the wait instead of
               // stalling.
               do {
                  Thread.yield();
               } while((elapsed = System.currentTimeMillis() - frameStart) < 80L && elapsed > 0L);
            }
         }
      }

      // Runs only once state becomes 0. Routing stops before the MIDlet is destroyed.
      SceneRouter.stop();
      cMIDlet.instance.destroyApp(true);
   }

   static {
      // Room for 22 slots. The loaders use indices 1 to 16.
      images = new Image[22];
   }
}
