package main;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.Background;
import ui.Dialog;
import ui.FrameDrawer;
import ui.GameListener;

public final class GameCanvas extends GameScreen implements GameListener{
   private static Image[] images = new Image[22];
   /**
    * Shared by the equip and use menus. 0 is the list, 1 is the prompt with "Có" highlighted, 2 is
    * the prompt with "Không" highlighted, 3 shows success and 4 shows failure.
    */
   static byte menuState = 0;
   /**
    * Screen code written when leaving one of these menus. The values set here are 0, 2, 4, 5 and
    * 11.
    */
   static int attackMode = 0;
   private int subIndex;
   private int bonusLevel;
   private int cursor3;
   private int scrollOffset;
   private String[] categoryNames;
   private String[] itemCategories;

   private void drawRenameMenu(){
      Graphics g = screenGraphics;
      
      // Vẽ background
      Background.draw(g, images[2], 0, 0);
      
      FrameDrawer.draw(g, images[9], 32, 5, 256, 30);
      Dialog.drawTitle(g, "Thay đổi tên gọi", -1, 9, 0xedffa4, 0x673753, 20);
      
      FrameDrawer.draw(g, images[7], 80, 40, 160, 30);
      // Mỗi danh hiệu gồm 3 chuỗi: tên, mô tả khi đã mở, mô tả khi chưa mở
      Dialog.drawText(g, "Tên gọi:" + GameData.titles[GameData.selected[0] * 3], 160, 43, 0xffffff, 17);
      
      // Vẽ border
      FrameDrawer.draw(g, images[9], 32, 80, 256, 80);
      FrameDrawer.draw(g, images[9], 32, 165, 256, 80);

      // Each title takes three strings: name, text when unlocked, text when locked. Title i starts
      // at index i * 3.
      Dialog.drawTextBox(g, GameData.titleUnlocked[cursor3]? GameData.titles[cursor3 * 3 + 1] : GameData.titles[cursor3 * 3 + 2], 0, 42, 173, 236, 80);
      
      for(int i = 0; i < 2; ++i){
         FrameDrawer.draw(g, images[6], 55, 87 + i * 23, 160, 23);
      }
      // The highlight frame is drawn over the row backgrounds and under the text, at the cursor's
      // row within the view.
      FrameDrawer.draw(g, images[5], 55, 87 + (cursor3 - scrollOffset) * 23, 160, 23);
      for(int i = 0; i < 2; ++i){
         // Unlocked titles are drawn red and locked ones dark.
         Dialog.drawText(g, GameData.titles[(scrollOffset + i) * 3], 135, (87 + i * 23) + 2, GameData.titleUnlocked[scrollOffset + i]? 0xff0000 : 0x514d16, 17);
      }
      
      // Vẽ scroll bar
      drawScrollBar(g, 230, 87, 50, scrollOffset, GameData.titles.length / 3 - 3);
            
      Dialog.drawSoftKeys(g, null, "Quay lại");
      
      if(hasKeyBits(65536)){ // Quay lại
         attackMode = 2;
         cursor3 = 0;
         scrollOffset = 0;
         Dialog.setScrolling(false);
         Dialog.resetScroll();
         return;
      }
      
      if(hasKeyBits(2304)){ // Phím xuống
         ++cursor3;
         if(cursor3 >= GameData.titles.length / 3 ){
            cursor3 = GameData.titles.length / 3 - 1;
         }
         // Two rows are visible, so the view scrolls once the cursor passes scrollOffset + 1.
         if(cursor3 > scrollOffset + 1 ){
            ++scrollOffset;
         }
         Dialog.setScrolling(false);
         Dialog.resetScroll();
         return;
      }
      if(hasKeyBits(1028)){ // Phim lên
         --cursor3;
         if(cursor3 < 0){
            cursor3 = 0;
         }
         if(cursor3 < scrollOffset){
            --scrollOffset;
         }
         Dialog.setScrolling(false);
         Dialog.resetScroll();
         return;
      }

      if(hasKeyBits(16416)){
         // Locked titles cannot be picked, and selected[0] keeps its old value.
         if(GameData.titleUnlocked[cursor3]){
            GameData.selected[0] = cursor3;
         }
      }
      
   }

   private static void drawScrollBar(Graphics g, int x, int y, int h, int now, int max){
      g.setClip(x, y, 15, 15);
      // Each piece is a 15x15 clip window over images[8]. Shifting the image left or up by 15
      // shows a different cell of that sheet for the end caps and the thumb.
      g.drawImage(images[8], x - 15, y, 0);
      g.setClip(x, (y + h) - 15, 15, 15);
      g.drawImage(images[8], x - 15, (y + h) - 15 - 15, 0);
      // The track is filled from both ends toward the middle, h / 15 / 2 cells per side. With h =
      // 50 that is one cell on each side.
      for(int i = 0; i < h / 15 / 2; ++i){
         g.setClip(x, y + 15 + i * 15, 15, 15);
         g.drawImage(images[8], x, y + 15 + i * 15, 0);
         g.setClip(x, ((y + h) - 15 - 15) - i * 15, 15, 15);
         g.drawImage(images[8], x, ((y + h) - 15 - 15) - i * 15, 0);
      }
      // The thumb moves (h - 15) / (max - 1) whole pixels per step. The divisor is held at 1 or
      // more, so a max of 2 or less cannot divide by zero. Example: h = 50 and max = 5 give 35 / 4
      // = 8 px per step.
      g.setClip(x, ((y + 15 / 2) + now * ((h - 15) / ((max - 1 >= 1? max - 1 : 1))) ), 15, 15);
      g.drawImage(images[8], x, ((y - 15) + 15 / 2) + now * ((h - 15) / ((max - 1 >= 1? max - 1 : 1))), 0);
   }

   private void drawEquipMenu(){
      Graphics g = screenGraphics;
      
      // Vẽ background
      Background.draw(g, images[2], 0, 0);
      
      FrameDrawer.draw(g, images[9], 32, 5, 256, 30);
      Dialog.drawTitle(g, categoryNames[bonusLevel], -1, 9, 0xedffa4, 0x673753, 20);
      
      FrameDrawer.draw(g, images[7], 80, 40, 160, 30);

      // Vẽ border
      FrameDrawer.draw(g, images[9], 32, 80, 256, 80);
      FrameDrawer.draw(g, images[9], 32, 165, 256, 80);
     
      for(int i = 0; i < 3; ++i){
         FrameDrawer.draw(g, images[6], 55, 87 + i * 23, 160, 23);
      }
      FrameDrawer.draw(g, images[5], 55, 87 + (cursor3 - scrollOffset) * 23, 160, 23);

      int new_max = 0;
      int current = 0;
      // Mỗi vật phẩm gồm 9 số: [6] là số lượng, [7] là loại
      for(int i = scrollOffset; i < GameData.items.length / 9; ++i){
         if(GameData.items[i * 9 + 6]  <= 0) continue; // so luong = 0
         switch(bonusLevel){
            case 0: // vu khi
            if(GameData.items[i * 9 + 7] == 0 || GameData.items[i * 9 + 7] == 1){
               if(new_max < 4){
                  Dialog.drawText(g, GameData.itemNames[i], 135, (87 + new_max * 23) + 2, 0xff0000, 17);
                  if(new_max == (cursor3 - scrollOffset) ){
                     current = i;
                  }
               }
               ++new_max;
            } 
            break;
            case 1: // trang bi
            if(GameData.items[i * 9 + 7] == 2){
               if(new_max < 4){
                  Dialog.drawText(g, GameData.itemNames[i], 135, (87 + new_max * 23) + 2, 0xff0000, 17);
                  if(new_max == (cursor3 - scrollOffset) ){
                     current = i;
                  }
               }
               ++new_max;
            } 
            break;
            case 2: // trang suc
            if(GameData.items[i * 9 + 7] == 3){
               if(new_max < 4){
                  Dialog.drawText(g, GameData.itemNames[i], 135, (87 + new_max * 23) + 2, 0xff0000, 17);
                  if(new_max == (cursor3 - scrollOffset) ){
                     current = i;
                  }
               }
               ++new_max;
            } 
            break;
         }
      }
         
      // A value of selected[1 + bonusLevel] below 0 means nothing is equipped in that slot, and
      // "Vô" is shown.
      if(GameData.items[current * 9 + 6] > 0){
         // render tên đang trang bị
         Dialog.drawText(g, categoryNames[bonusLevel] + ":" + 
            (GameData.selected[1 + bonusLevel] >= 0? GameData.itemNames[GameData.selected[1 + bonusLevel]] : "Vô"), 160, 43, 0xffffff, 17);
         
         // Mô tả
         Dialog.drawTextBox(g, GameData.itemDescriptions[current], 0, 42, 173, 236, 80);
         
      } else {
         Dialog.drawText(g, "Vô" + categoryNames[bonusLevel], 160, 43, 0xffffff, 17);
      }
      
      // Vẽ scroll bar
      drawScrollBar(g, 230, 87, 69, scrollOffset, new_max + scrollOffset - 3 > 1? new_max + scrollOffset - 3 : 1);

      Dialog.drawSoftKeys(g, null, "Quay lại");
      
      String[] text = {
         "Có trang bị hay không?" + GameData.itemNames[current] + "?",
         GameData.itemNames[current] + "Trang bị thành công",
         "Trang bị thất bại, không có trang bị"
      };
      
      Dialog.drawSoftKeys(g, null, "Quay lại");
      
      switch(menuState){
         case 0: // chọn item
            if(hasKeyBits(65536)){ // Quay lại
               attackMode = 4;
               scrollOffset = cursor3 = subIndex = 0;
               cursor3 = 0;
               Dialog.setScrolling(false);
               Dialog.resetScroll();
               return;
            }
            
            if(hasKeyBits(2304)){ // Phím xuống
               // With fewer than two reachable items, up and down do nothing.
               if(new_max + scrollOffset - 1 > 0){
                  ++cursor3;
                  if(cursor3 > (new_max + scrollOffset) - 1){
                     cursor3 = (new_max + scrollOffset) - 1;
                  }
                  // Three rows are framed, so the view scrolls once the cursor passes scrollOffset
                  // + 2.
                  if(cursor3 > scrollOffset + 2 ){
                     ++scrollOffset;
                  }
                  Dialog.setScrolling(false);
                  Dialog.resetScroll();
               }
               return;
            }
            if(hasKeyBits(1028)){ // Phim lên
               if(new_max + scrollOffset - 1 > 0){
                  --cursor3;
                  if(cursor3 < 0){
                     cursor3 = 0;
                  }
                  if(cursor3 < scrollOffset){
                     --scrollOffset;
                  }
                  Dialog.setScrolling(false);
                  Dialog.resetScroll();
               }
               return;
            }
            // Confirming opens the yes/no prompt only if the highlighted item belongs to this
            // category and is in stock. Otherwise the failure message (state 4) is shown.
            if(hasKeyBits(16416)){
               switch(bonusLevel){
                  case 0:
                     if(GameData.items[current * 9 + 7] == 0 || GameData.items[current * 9 + 7] == 1){
                        if(GameData.items[current * 9 + 6] > 0){
                           menuState = 1;
                        } else {
                           menuState = 4;
                        }
                     } else {
                        menuState = 4;
                     }
                     break;
                  case 1:
                     if(GameData.items[current * 9 + 7] == 2){
                        if(GameData.items[current * 9 + 6] > 0){
                           menuState = 1;
                        } else {
                           menuState = 4;
                        }
                     } else {
                        menuState = 4;
                     }
                     break;
                  case 2:
                     if(GameData.items[current * 9 + 7] == 3){
                        if(GameData.items[current * 9 + 6] > 0){
                           menuState = 1;
                        } else {
                           menuState = 4;
                        }
                     } else {
                        menuState = 4;
                     }
                     break;
               }
               
               Dialog.setScrolling(false);
                  Dialog.resetScroll();
               return;
            }
            break;
         case 1: case 2:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[0], 160, 96, 17);
            g.setColor(menuState == 1? 0xff0000 : 0); g.drawString("Có", 120, 121, 17);
            g.setColor(menuState == 2? 0xff0000 : 0); g.drawString("Không", 200, 121, 17);

            if(hasKeyBits(4112)){
               menuState = 1;
               return;
            }
            if(hasKeyBits(8256)){
               menuState = 2;
               return;
            }

            if(hasKeyBits(16416)){
               if(menuState == 1){
                  // Stock is checked again before moving to success. With none left, the prompt
                  // stays open.
                  if(GameData.items[current * 9 + 6] > 0){
                     menuState = 3;
                  }
               } else {
                  menuState = 0;
               }
               return;
            }
            break;
         case 3:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[1], 160, 96, 17);
            if(hasKeyBits(16416)){
               menuState = 0;
               // Read the old slot before overwriting it, so the item that was equipped goes back
               // into stock. Equipping the same item again nets zero: its count drops by one and
               // then rises by one.
               int bc = GameData.selected[1 + bonusLevel];
               --GameData.items[current * 9 + 6];
               GameData.selected[1 + bonusLevel] = current;
               if(bc != -1){
                  ++GameData.items[bc * 9 + 6];
               }
               
               // After equipping, the item's count has dropped. If the view is scrolled, it is
               // pulled up one row so the cursor stays within the shorter list.
               if(cursor3 > scrollOffset){
                  if(scrollOffset != 0){
                     --scrollOffset;
                     --cursor3;
                  }
               }
               
               Dialog.setScrolling(false);
               return;
            }
            break;
         case 4:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[2], 160, 96, 17);
            if(hasKeyBits(16416)){
               menuState = 0;
            }
            break;
      }
   }
   
   public static void useSlot(int index){
      // Reads the type of the item in slot selected[1]. If that slot is -1 the index is negative
      // and the array access throws. Types other than 0 and 1 set no action.
      switch(GameData.items[GameData.selected[1] * 9 + 7]){
         case 0:
            GameScreen.units[index].setAction(index, 0);
            break;
         case 1:
            GameScreen.units[index].setAction(index + 0, 0);
            break;
      }
   }
   
   private void drawUseMenu(){
      Graphics g = screenGraphics;
      
      // Vẽ background
      Background.draw(g, images[2], 0, 0);
      
      FrameDrawer.draw(g, images[9], 32, 5, 256, 30);
      Dialog.drawTitle(g, itemCategories[bonusLevel], -1, 9, 0xedffa4, 0x673753, 20);
      
      FrameDrawer.draw(g, images[7], 80, 40, 160, 30);

      // Vẽ border
      FrameDrawer.draw(g, images[9], 32, 80 - 42, 256, 80 + 43);
      FrameDrawer.draw(g, images[9], 32, 165, 256, 80);
     
      for(int i = 0; i < 4; ++i){
         // This list sits 37 px higher than the equip list so that four rows fit inside the taller
         // frame.
         FrameDrawer.draw(g, images[6], 55, 87 + i * 23 - 37, 160, 23);
      }
      FrameDrawer.draw(g, images[5], 55, 87 + (cursor3 - scrollOffset) * 23 - 37, 160, 23);

      int new_max = 0;
      int current = 0;
      for(int i = scrollOffset; i < GameData.items.length / 9; ++i){
         if(GameData.items[i * 9 + 6]  <= 0) continue; // so luong = 0
         switch(bonusLevel){
            case 0: // do trang bi
            // Category 0 lists every wearable type from 0 to 3. Category 1 lists consumables (type
            // 4) together with their count.
            if(GameData.items[i * 9 + 7] == 0 || GameData.items[i * 9 + 7] == 1
            || GameData.items[i * 9 + 7] == 2 || GameData.items[i * 9 + 7] == 3){
               if(new_max < 5){
                  Dialog.drawText(g, GameData.itemNames[i], 135, (87 + new_max * 23) + 2 - 37, 0xff0000, 17);
                  if(new_max == (cursor3 - scrollOffset) ){
                     current = i;
                  }
               }
               ++new_max;
            } 
            break;
            case 1: // vat pham tieu hao
            if(GameData.items[i * 9 + 7] == 4){
               if(new_max < 5){
                  Dialog.drawText(g, GameData.itemNames[i] + "X" + GameData.items[i * 9 + 6], 135, (87 + new_max * 23) + 2 - 37, 0xff0000, 17);
                  if(new_max == (cursor3 - scrollOffset) ){
                     current = i;
                  }
               }
               ++new_max;
            } 
            break;
         }
      }
         
      // The description box is drawn only when the list has an entry.
      if(new_max + scrollOffset > 0){
         // Mô tả
         Dialog.drawTextBox(g, GameData.itemDescriptions[current], 0, 42, 173, 236, 80);
      }
      
      // Vẽ scroll bar
      drawScrollBar(g, 230, 50, 92, scrollOffset, new_max + scrollOffset - 3 > 1? new_max + scrollOffset - 3 : 1);

      Dialog.drawSoftKeys(g, null, "Quay lại");
      
      String[] text = {
         "Có sử dụng hay không?" + GameData.itemNames[current] + "?",
         "Dùng" + GameData.itemNames[current] + "Thành công",
         "Sử dụng vật phẩm thất bại" + "Không có vật phẩm"
      };
      
      Dialog.drawSoftKeys(g, null, "Quay lại");
      
      switch(menuState){
         case 0: // chọn item
            if(hasKeyBits(65536)){ // Quay lại
               scrollOffset = cursor3 = subIndex = 0;
               attackMode = 5;
               cursor3 = 0;
               Dialog.setScrolling(false);
               Dialog.resetScroll();
               return;
            }
            
            if(hasKeyBits(2304)){ // Phím xuống
               if(new_max + scrollOffset - 1 > 0){
                  ++cursor3;
                  if(cursor3 > (new_max + scrollOffset) - 1){
                     cursor3 = (new_max + scrollOffset) - 1;
                  }
                  // Four rows are framed here, so scrolling starts once the cursor passes
                  // scrollOffset + 3.
                  if(cursor3 > scrollOffset + 3 ){
                     ++scrollOffset;
                  }
                  Dialog.setScrolling(false);
                  Dialog.resetScroll();
               }
               return;
            }
            if(hasKeyBits(1028)){ // Phim lên
               if(new_max + scrollOffset - 1 > 0){
                  --cursor3;
                  if(cursor3 < 0){
                     cursor3 = 0;
                  }
                  if(cursor3 < scrollOffset){
                     --scrollOffset;
                  }
                  Dialog.setScrolling(false);
                  Dialog.resetScroll();
               }
               return;
            }
            if(hasKeyBits(16416)){
               if(GameData.items[current * 9 + 6] > 0){
                  menuState = 1;
               } else {
                  menuState = 4;
               }
               return;
            }
            break;
         case 1: case 2:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[0], 160, 96, 17);
            g.setColor(menuState == 1? 0xff0000 : 0); g.drawString("Có", 120, 121, 17);
            g.setColor(menuState == 2? 0xff0000 : 0); g.drawString("Không", 200, 121, 17);
            
            if(hasKeyBits(4112)){
               menuState = 1;
               return;
            }
            if(hasKeyBits(8256)){
               menuState = 2;
               return;
            }

            if(hasKeyBits(16416)){
               if(menuState == 1){
                  if(GameData.items[current * 9 + 6] > 0){
                     menuState = 3;
                  }
               } else {
                  menuState = 0;
               }
               return;
            }
            break;
         case 3:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[1], 160, 96, 17);
            if(hasKeyBits(16416)){
               menuState = 0;
               switch(bonusLevel){
               case 0:
                  if(GameData.items[current * 9 + 6] > 0){
                     int new_index = 0;
                     // Item types map to equipment slots as follows: 0 or 1 go to slot 0, 2 to
                     // slot 1, 3 to slot 2. The slot is stored at selected[1 + slot], while
                     // selected[0] holds the title.
                     switch(GameData.items[current * 9 + 7]){
                        case 0:
                        case 1:
                           new_index = 0; break;
                        case 2:
                           new_index = 1; break;
                        case 3:
                           new_index = 2; break;
                     }
                     // Same swap as in the equip menu. The old slot value must be read first, and
                     // -1 means the slot was empty, so nothing is returned.
                     int bc = GameData.selected[1 + new_index];
                     --GameData.items[current * 9 + 6];
                     GameData.selected[1 + new_index] = current;
                     if(bc != -1){
                        ++GameData.items[bc * 9 + 6];
                     }
                     Dialog.setScrolling(false);
                  }
                  break;
               case 1: // dùng đồ
                  // Consumable effects are keyed on the item's index in GameData.items, 16 to 20.
                  // Any other index has no effect and is not used up.
                  if(current == 16){
                     GameData.restoreHp(150);
                     --GameData.items[current * 9 + 6];
                  } else if(current == 17){
                     GameData.restoreHp(GameData.getMaxHp() / 2);
                     --GameData.items[current * 9 + 6];
                  } else if(current == 18){
                     GameData.restoreMp(50);
                     --GameData.items[current * 9 + 6];
                  } else if(current == 19){
                     GameData.restoreMp(GameData.getMaxMp());
                     --GameData.items[current * 9 + 6];
                  } else if(current == 20){
                     GameData.statPoints += 20;
                     --GameData.items[current * 9 + 6];
                  }
                  break;
               }
               
               // When the stack runs out, the entry drops out of the list on the next frame, so
               // the cursor is pulled up one row to stay on a listed item.
               if(GameData.items[current * 9 + 6] <= 0){ // hết vật phẩm
                  if(cursor3 > scrollOffset){
                     if(scrollOffset != 0){
                        --scrollOffset;
                        --cursor3;
                     } else if(cursor3 != 0){
                        --cursor3;
                     }
                  }
                  Dialog.setScrolling(false);
                  return;
               }
            }
            break;
         case 4:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[2], 160, 96, 17);
            if(hasKeyBits(16416)){
               menuState = 0;
            }
            break;
      }
   }
   
   private void drawCategoryMenu(){
      String[] m2 = {
         "Vũ khí", "Trang bị", "Trang sức"
      };
      
      Graphics g = screenGraphics;
      
      // Vẽ background
      Background.draw(g, images[2], 0, 0);
      
      FrameDrawer.draw(g, images[9], 32, 5, 256, 30);
      Dialog.drawTitle(g, "Trang bị vũ khí", -1, 9, 0xedffa4, 0x673753, 20);
      
      // Vẽ border
      FrameDrawer.draw(g, images[9], 32, 55, 256, 155);
      
      for(int i = 0; i < 3; ++i){
         // Rows are spaced by i * 145 / 3, which multiplies before dividing, giving y = 60, 108
         // and 156.
         FrameDrawer.draw(g, images[7], 64, 60 + i * 145 / 3, 192, 39);
         Dialog.drawText(g, m2[i], 160, 60 + i * 145 / 3 + 3, cursor3 != i? 0xffffff : 0xff0000, 17);
      }
      
      if(hasKeyBits(65536)){ // Quay lại
         Dialog.setScrolling(false);
         attackMode = 0;
         scrollOffset = cursor3 = 0;
      } else
      if(hasKeyBits(49184)){ // OK
         attackMode = 11;
         // Copy the cursor into bonusLevel before it is reset to 0, because it chooses which
         // category the next screen lists.
         bonusLevel = cursor3;
         scrollOffset = cursor3 = 0;
      }
      // Up and down wrap around the three entries.
      if(hasKeyBits(5140)){ // phim len
         --cursor3;
         if(cursor3 < 0){
            cursor3 = m2.length - 1;
         }
      } else if(hasKeyBits(10560)){ // phim xuong
         ++cursor3;
         if(cursor3 > m2.length - 1){
            cursor3 = 0;
         }
      }
   }
}
