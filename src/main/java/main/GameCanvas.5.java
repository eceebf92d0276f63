package main;

import engine.Background;
import engine.Dialog;
import engine.GameListener;
import engine.MapRenderer;
import engine.MathUtil;
import engine.MenuState;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends GameBase implements GameListener 
{
private static byte[][] levelFlags = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
private static int[] enemyTimers;

private int gameMode;
private int offsetY;
private int categoryIndex;

private int[][] enemyPaths;
public MenuState menu = new MenuState();

public static Camera camera = new Camera();

static int frameDelay;

private static int frameTimer;
public static boolean blocked = false;

private static boolean levelLoaded;

private boolean helpShown;
private int frameCounter;
static int questId;
private Image[] images2;
private static Image cloudImage;

private String recordPrefix;
static int cursor2;
private static boolean[] flags = new boolean[] { false, false, false, false, false };

private static int[][][] events;


// Steps through level loading, one step per call.
private void render() 
{
		switch (frameCounter) 
        {
            case 0:
            	menu.clear();
                subScreen = 0;
                blocked = false;
                pendingMsg = null;
                pendingType = 0;
                GameBase.ready = false;
                GameBase.animStep = 0;
                questId = -1;
                helpShown = true;
                levelLoaded = false;
                MapRenderer.scrolling = false;
                GameBase.needRedraw = true;
                GameData.loaded = false;
                frameDelay = 30;
                frameTimer = 0;

                setScoreDigits(-1, -1);

                Dialog.setVisible(false);

                Camera.queueShake(0, 0);

                if (loadStage == 0) {
                    loadStage = 1;
                }

                // loadStage is only raised from 0, so a stage already in progress is kept.
                frameCounter = 1;

                break;
            case 1:
            	
            	FrameRenderer.index = MathUtil.pickRandom(FrameRenderer.frames.length);
            	FrameRenderer.start(false, FrameRenderer.frames[FrameRenderer.index][0], 0, 0, 320, 240, FrameRenderer.frames[FrameRenderer.index][1], FrameRenderer.frames[FrameRenderer.index][2], FrameRenderer.frames[FrameRenderer.index][3]);
            	frameCounter = 2;
            	break;
            case 2:
            	FrameRenderer.draw(GameBase.graphics);
            	if(!FrameRenderer.playing) 
            	{
            		frameCounter = 3;
            		// Once the opening transition ends, the same frame set is restarted with the
            		// flag set to true, and step 7 plays it to its end.
            		FrameRenderer.start(true, FrameRenderer.frames[FrameRenderer.index][0], 0, 0, 320, 240, FrameRenderer.frames[FrameRenderer.index][1], FrameRenderer.frames[FrameRenderer.index][2], FrameRenderer.frames[FrameRenderer.index][3]);
            	}
            	break;
            case 3:
            	
            	Background.draw(GameBase.graphics, 0);
				Dialog.drawText(GameBase.graphics,"\u0110ang t\u1ea3i v\u1ec1 ......",-1,195,0xFFFFFF,0,20);
            	
            	// The loading text is drawn in an earlier call than the heavy work of step 5.
            	frameCounter = 5;
            	
            	break;
            case 5:
            	
            	cloudImage = null;
            	unloadImages(true);
            	SceneRouter.enterLevel(GameBase.levelId);
            	SceneRouter.prepareLevel(GameBase.levelId);

                loadGateImages();
            	
            	Camera.updateAll();

                if (SceneRouter.hasSpawn) {
                    // Positions are fixed point with 8 fractional bits, so spawn tile or pixel
                    // values are shifted up here and shifted down below.
                    players[0].posX = (SceneRouter.spawnX << 8);
                    players[0].posY = (SceneRouter.spawnY << 8);
                    players[0].facingLeft[0] = SceneRouter.spawnFacingLeft;
                    // mirrorOffset is negative spriteWidth when facing left, and positive
                    // otherwise.
                    players[0].mirrorOffset = (players[0].facingLeft[0]) ? -players[0].spriteWidth : players[0].spriteWidth;
                    SceneRouter.hasSpawn = false;
                }

                if (GameData.cursorX != 0 || GameData.cursorY != 0) {
                    GameBase.players[0].posX = (GameData.cursorX);
                    GameBase.players[0].posY = (GameData.cursorY);
                    GameData.cursorX = 0;
                    GameData.cursorY = 0;
                }

                if (GameBase.players[0].facingLeft[0]) {
                    // Centres the camera on a 320x240 view. For example, posX 25600 gives 100 px,
                    // so camX = 100 - spriteWidth - 160.
                    camX = (GameBase.players[0].posX >> 8) - GameBase.players[0].spriteWidth - 160;
                } else {
                    camX = (GameBase.players[0].posX >> 8) - GameBase.players[0].mirrorOffset - 160;
                }

                camY = (GameBase.players[0].posY >> 8) + GameBase.players[0].spriteHeight - 120;

                enemyTimers = null;

                // Only the first row whose id matches levelId is used. Records whose first field
                // is 0 are queued through addEvent with their other four ints.
                for(int ii = 0; ii < enemyPaths[0].length; ii++) 
		         {
		            if(GameBase.levelId != enemyPaths[0][ii])
		            {
		                  continue;
		            }
		            
		            for(int k = 0; k < enemyPaths[ii + 1].length / 5; k++) 
		            {
		               if(enemyPaths[ii + 1][0 + k * 5] == 0) 
		               {
		                  	addEvent(enemyPaths[ii + 1][1 + k * 5],enemyPaths[ii + 1][2 + k * 5],enemyPaths[ii + 1][3 + k * 5],enemyPaths[ii + 1][4 + k * 5]);
		               }
		            }
		            break;
		         }
            	
            	// Clears field 0 of every seven-int event record so each level starts with all
            	// events reset.
            	for(int i = 0; i < events.length; ++i) {
 	               for(int i1 = 0; i1 < events[i].length; ++i1) {
 	                  if(events[i][i1] != null) {
 	                     for(int k1 = 0; k1 < events[i][i1].length / 7; ++k1) {
 	                        events[i][i1][k1 * 7] = 0;
 	                     }
 	                  }
 	               }
 	            }
            	
            	frameCounter = 6;
            	
				break;
            case 6:
            	frameCounter = 7;
            	break;
            case 7:

	            camera.update(false);
                MapRenderer.render(GameBase.camX, GameBase.camY, GameBase.graphics);
                Camera.drawAll();

                drawMenu();
	            
	            FrameRenderer.draw(GameBase.graphics);
	            if (!FrameRenderer.playing) {
                	frameCounter = 8;
                }
            	
            	break;
            case 8:

            	frameCounter = 0;
	            GameBase.loadStage = 0;
	            
	            if (returning) 
	            {
	                // Levels 1, 2, 3 and 301 return to "menu"; every other level returns to
	                // "gate".
	                if ((levelId != 0x3)
	                    && (levelId != 0x2)
	                    && (levelId != 0x1)
	                    && (levelId != 301))
	                {
	                    menu.open("gate", true, 1);
	                }
	                else
	                {
	                    menu.open("menu", true, 1);
	                }
	            }
            	GameBase.sceneId = 7;
            	break;
            default:
                break;
        }
}

public static void enableInput() 
{
	SceneRouter.reset();
	GameBase.inputReady = true;
	GameBase.inputOpen = true;
}

public final void tick()
{
	GameBase.inputOpen = false;
	GameBase.inputReady = false;
	if (GameBase.sceneId == 7) {
		startGame();
		setMode(2);
	} else if (GameBase.sceneId == 17 && returning) {
	// Level 101 returns to "menu"; every other level returns to "gate".
	if (levelId == 101) {
	SceneRouter.goTo("menu", true, 1);
	} else {
	SceneRouter.goTo("gate", true, 1);
	}
	}
	Shop.purchaseMade = false;
}

/**
 * Clearing all key states stops a key held during the switch from firing in the new mode.
 */
public static void setMode(int mode) 
{
	GameBase.subMode = mode;
	GameBase.prevKeys = 0;
	GameBase.keys = 0;
	GameBase.tapKeys = 0;
}

// Maps a key code to its input bit; the directions and fire share a bit with a keypad digit.
public static int keyToMask(int key)
{
    switch (key)
    {
    case -7:
        return 65536;
    case -6:
        return 32768;
    case -5:
        // fire, same as '5'
        return 16416;
    case -4:
        // right, same as '6'
        return 8256;
    case -3:
        // left, same as '4'
        return 4112;
    case -2:
        // down, same as '8'
        return 2304;
    case -1:
        // up, same as '2'
        return 1028;
    // Lowercase letter codes reuse the keypad digit bits. For example, 't' (116) gives 4, the same
    // as '2', and 'j' (106) gives 524288, the same as '#'.
    case 98:
        return 256;
    case 102:
        return 16;
    case 103:
        return 32;
    case 104:
        return 64;
    case 106:
        return 524288;
    case 109:
        return 1;
    case 110:
        return 512;
    case 114:
        return 2;
    case 116:
        return 4;
    case 117:
        return 262144;
    case 118:
        return 128;
    case 121:
        return 8;
    default:
        // Digits '0' to '9' map to 1 shifted left by (key - 48), so '7' gives 128. Any unlisted
        // key gives 0.
        switch (key)
        {
        case 35:
            return 524288;
        case 42:
            return 262144;
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        default:
            return 0;
        }
    }
}

public static boolean hasKeyBits(int mask) 
{
	return (keys & mask) != 0;
}
static boolean isAttackPressed(boolean current) 
{
	// Every input test returns false while currentEnergy is negative or input is locked or
	// blocked.
	if (GameData.currentEnergy >= 0 && !locked && !blocked) {
		int bits;
		bits = keys;

		// Matches the fire key (16384) or keypad '5' (32).
		if ((bits & (16384 | 32)) != 0) {
			return true;
		}
	}
	return false;
}

static boolean isDownPressed(boolean current) 
{
	if (GameData.currentEnergy >= 0 && !locked && !blocked) {
		int bits;
		if (current) {
			bits = keys;
		} else {
			bits = prevKeys;
		}

		// Matches keypad '8' (256) or the down key (2048). The flag picks the current or the
		// previous key state.
		if ((bits & (256 | 2048)) != 0) {
			return true;
		}
	}
	return false;
}

static boolean isUpPressed(boolean current) 
{
	if (GameData.currentEnergy >= 0 && !locked && !blocked) {
		int bits;
		if (current) {
			bits = keys;
		} else {
			bits = prevKeys;
		}

		// Matches keypad '2' (4) or the up key (1024).
		if ((bits & (4 | 1024)) != 0) {
			return true;
		}
	}
	return false;
}

static boolean isLeftPressed(boolean current) 
{
	if (GameData.currentEnergy >= 0 && !locked && !blocked) {
		int bits;
		if (current) {
			bits = keys;
		} else {
			bits = prevKeys;
		}

		// Matches keypad '4' (16) or the left key (4096).
		if ((bits & (16 | 4096)) != 0) {
			return true;
		}
	}
	return false;
}

static boolean isRightPressed(boolean current) 
{
	if (GameData.currentEnergy >= 0 && !locked && !blocked) {
		int bits;
		if (current) {
			bits = keys;
		} else {
			bits = prevKeys;
		}

		// Matches keypad '6' (64) or the right key (8192).
		if ((bits & (64 | 8192)) != 0) {
			return true;
		}
	}
	return false;
}


static boolean isSelectPressed(boolean current)
{
	if (GameData.currentEnergy >= 0 && !locked && !blocked) {
		int bits;
		bits = keys;

		if ((bits & 2) != 0) {
			return true;
		}
	}
	return false;
}

static boolean isBackPressed(boolean current) 
{
	if (GameData.currentEnergy >= 0 && !locked && !blocked) {
		int bits;
		bits = keys;

		if ((bits & 8) != 0) {
			return true;
		}
	}
	return false;
}
static boolean isStartPressed(boolean current) 
{
	if (GameData.currentEnergy >= 0 && !locked && !blocked) {
		int bits;
		bits = keys;

		if ((bits & 128) != 0) {
			return true;
		}
	}
	return false;
}

static boolean isMenuPressed(boolean current) 
{
	if (GameData.currentEnergy >= 0 && !locked && !blocked) {
		int bits;
		bits = keys;

		if ((bits & 512) != 0) {
			return true;
		}
	}
	return false;
}
/**
 * Writes one record per slot. loadGame reads the fields back in exactly this order and these
 * widths, so any field added, removed or reordered here must change there too, or every later
 * value is read from the wrong bytes.
 */
private void saveGame(int slot) 
{
	byte[] data = null;
	try 
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dataOut;
		(dataOut = new DataOutputStream(bytes)).writeInt(GameBase.levelId);
		dataOut.writeInt(GameData.playerLevel);
		dataOut.writeInt(GameData.currentEnergy);
		dataOut.writeInt(GameData.progress);
		dataOut.writeInt(GameData.experience);
		dataOut.writeInt(GameData.pieces);
		dataOut.writeByte(GameData.boardCols);
		dataOut.writeByte(GameData.boardRows);
		dataOut.writeInt(gameMode);
		dataOut.writeInt(offsetY);
		dataOut.writeInt(categoryIndex);
		dataOut.writeInt(GameData.money);
		
		int i;
		int i2;
		for(i2 = 0; i2 < GameData.equipSlots.length; ++i2) {
			dataOut.writeInt(GameData.equipSlots[i2]);
		}

		for(i2 = 0; i2 < levelFlags.length; ++i2) {
			for(i = 0; i < levelFlags[i2].length; ++i) {
				dataOut.writeByte(levelFlags[i2][i]);
			}
		}

		for(i2 = 0; i2 < GameData.skillLevels.length; ++i2) {
			dataOut.writeByte(GameData.skillLevels[i2]);
		}

		// Steps by eight but writes only four values per group, so 16 entries produce 8 ints.
		for(i2 = 0; i2 < GameData.slotStats.length; i2 += 8) {
			dataOut.writeInt(GameData.slotStats[i2]);
			dataOut.writeInt(GameData.slotStats[i2 + 1]);
			dataOut.writeInt(GameData.slotStats[i2 + 2]);
			dataOut.writeInt(GameData.slotStats[i2 + 3]);
		}

		dataOut.writeInt(GameData.selectedSlot);

		for(i2 = 0; i2 < GameData.itemData.length; ++i2) {
			dataOut.writeInt(GameData.itemData[i2]);
		}

		dataOut.writeByte(GameData.cooldown);
		dataOut.writeInt(GameBase.players[0].posX);
		dataOut.writeInt(GameBase.players[0].posY);
		dataOut.writeInt(GameData.selectedIndex);
		dataOut.writeInt(GameData.hoverIndex);
		dataOut.writeInt(cursor2);

		for(i2 = 0; i2 < GameData.skillPoints.length; ++i2) {
			dataOut.writeInt(GameData.skillPoints[i2]);
		}

		for(i2 = 0; i2 < flags.length; ++i2) {
			dataOut.writeBoolean(flags[i2]);
		}

		dataOut.writeInt(GameData.pendingBonus);
		dataOut.writeInt(GameData.hits);
		dataOut.writeInt(GameData.bonusPoints);
		dataOut.writeBoolean(GameData.dirty);
		dataOut.writeInt(GameData.level);
		dataOut.writeInt(GameData.rank);
		dataOut.writeInt(GameData.stage);
		dataOut.writeInt(GameData.energy);
		dataOut.writeInt(GameData.faction);

		for(i2 = 0; i2 < GameData.unlockedFlags.length; ++i2) {
			dataOut.writeBoolean(GameData.unlockedFlags[i2]);
		}

		dataOut.writeBoolean(GameData.initialized);

		// Row 0 of enemyPaths lists level ids, and row i2 + 1 holds that level's five-int records.
		// Only field 0 of each record is saved, the one render tests for zero.
		for(i2 = 0; i2 < this.enemyPaths[0].length; ++i2) {
			for(i = 0; i < this.enemyPaths[i2 + 1].length / 5; ++i) {
				dataOut.writeInt(this.enemyPaths[i2 + 1][0 + i * 5]);
			}
		}

		data = bytes.toByteArray();
		bytes.close();
		dataOut.close();
	} catch (Exception e) {
	}

	try {
		RecordStore store;
		// The store name is recordPrefix followed by the slot number, and only record 1 is used.
		// It is overwritten when present and added otherwise. If serialization above threw, data
		// is still null, and this block fails into the catch below.
		if ((store = RecordStore.openRecordStore(String.valueOf(String.valueOf(recordPrefix)).concat(String.valueOf(String.valueOf(slot))), true)).getNumRecords() > 0) {
			store.setRecord(1, data, 0, data.length);
		} else {
			store.addRecord(data, 0, data.length);
		}

		store.closeRecordStore();
	} catch (Exception e) {
		System.out.println("\u5b58\u6863\u5931\u8d25");
	}

	Shop.saveState();
}

private boolean hasSave(int slot) 
{
	Object unused = null;
	try {
		RecordStore store;
		// Opening with create set to true means even a check makes an empty store for the slot,
		// and it still reports false.
		if ((store = RecordStore.openRecordStore(String.valueOf(String.valueOf(recordPrefix)).concat(String.valueOf(String.valueOf(slot))), true)).getNumRecords() > 0) {
			store.closeRecordStore();
			return true;
		}

		store.closeRecordStore();
	} catch (Exception e) {
	}

	return false;
}
/**
 * Shop state is loaded even when the slot has no record. Returns false on a missing record or any
 * read error, and fields read before the error keep their new values.
 */
private boolean loadGame(int slot) 
{
	
	Shop.loadState();
	
	Object unused = null;
	try {
		RecordStore store;
		if ((store = RecordStore.openRecordStore(String.valueOf(String.valueOf(recordPrefix)).concat(String.valueOf(String.valueOf(slot))), true)).getNumRecords() > 0) {
			byte[] data = store.getRecord(1);
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream dataIn;
			GameBase.levelId = (dataIn = new DataInputStream(input)).readInt();
			GameData.playerLevel = dataIn.readInt();
			GameData.currentEnergy = dataIn.readInt();
			GameData.progress = dataIn.readInt();
			GameData.experience = dataIn.readInt();
			GameData.pieces = dataIn.readInt();
			GameData.boardCols = dataIn.readByte();
			GameData.boardRows = dataIn.readByte();
			gameMode = dataIn.readInt();
			offsetY = dataIn.readInt();
			categoryIndex = dataIn.readInt();
			GameData.money = dataIn.readInt();
			
			int i;
			int i2;
			for(i2 = 0; i2 < GameData.equipSlots.length; ++i2) {
				GameData.equipSlots[i2] = dataIn.readInt();
			}

			for(i2 = 0; i2 < levelFlags.length; ++i2) {
				for(i = 0; i < levelFlags[i2].length; ++i) {
					levelFlags[i2][i] = dataIn.readByte();
				}
			}

			for(i2 = 0; i2 < GameData.skillLevels.length; ++i2) {
				GameData.skillLevels[i2] = dataIn.readByte();
			}

			// Only the first four of every eight entries are read back, matching saveGame; entries
			// 4 to 7 of each group keep their current values.
			for(i2 = 0; i2 < GameData.slotStats.length; i2 += 8) {
				GameData.slotStats[i2] = dataIn.readInt();
				GameData.slotStats[i2 + 1] = dataIn.readInt();
				GameData.slotStats[i2 + 2] = dataIn.readInt();
				GameData.slotStats[i2 + 3] = dataIn.readInt();
			}

			GameData.selectedSlot = dataIn.readInt();

			for(i2 = 0; i2 < GameData.itemData.length; ++i2) {
				GameData.itemData[i2] = dataIn.readInt();
			}

			GameData.cooldown = dataIn.readByte();
			// The saved player position goes into cursorX/cursorY, and step 5 of render applies
			// it. A saved position of exactly (0, 0) is treated there as "none", and the spawn
			// point stands.
			GameData.cursorX = dataIn.readInt();
			GameData.cursorY = dataIn.readInt();
			GameData.selectedIndex = dataIn.readInt();
			GameData.hoverIndex = dataIn.readInt();
			cursor2 = dataIn.readInt();

			for(i2 = 0; i2 < GameData.skillPoints.length; ++i2) {
				GameData.skillPoints[i2] = dataIn.readInt();
			}

			for(i2 = 0; i2 < flags.length; ++i2) {
				flags[i2] = dataIn.readBoolean();
			}

			GameData.pendingBonus = dataIn.readInt();
			GameData.hits = dataIn.readInt();
			GameData.bonusPoints = dataIn.readInt();
			GameData.dirty = dataIn.readBoolean();
			GameData.level = dataIn.readInt();
			GameData.rank = dataIn.readInt();
			GameData.stage = dataIn.readInt();
			GameData.energy = dataIn.readInt();
			GameData.faction = dataIn.readInt();

			for(i2 = 0; i2 < GameData.unlockedFlags.length; ++i2) {
				GameData.unlockedFlags[i2] = dataIn.readBoolean();
			}

			GameData.initialized = dataIn.readBoolean();

			// Only the first field of each five-int path record is restored, mirroring saveGame;
			// the other four come from the table itself.
			for(i2 = 0; i2 < this.enemyPaths[0].length; ++i2) {
				for(i = 0; i < this.enemyPaths[i2 + 1].length / 5; ++i) {
					this.enemyPaths[i2 + 1][0 + i * 5] = dataIn.readInt();
				}
			}
			
			input.close();
			dataIn.close();
			store.closeRecordStore();
			return true;
		}

		store.closeRecordStore();
	} catch (Exception e) {
	}

	return false;
}
}
