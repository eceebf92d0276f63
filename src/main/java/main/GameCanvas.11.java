package main;

import engine.Dialog;
import engine.GameListener;

/**
 * The stage and step counters persist between calls, and each call performs at most one step of
 * one stage.
 */
public final class GameCanvas extends GameBase implements GameListener {
	/**
	 * Used as a per-call counter by stage 23, step 20.
	 */
	static byte dialogIndex = 0;
	/**
	 * Seven rows of one entry each. Stages clear entry 0 of rows 1 to 6 as the story passes them.
	 */
	private static byte[][] levelFlags = {
			{ 0 },
			{ 0 },
			{ 0 },
			{ 0 },
			{ 0 },
			{ 0 },
			{ 0 }
	};
	static boolean dialogOpen = false;
	private int categoryIndex;
	private static boolean chainingMode;
	private int chainIndex;
	/**
	 * Indexed as [currentMap / 100][currentMap % 100 - 1][chainIndex * 7 + k], so each chain entry
	 * spans seven ints. Map 620 maps to eventTable[6][19].
	 */
	private static int[][][] eventTable;

	/**
	 * True when runStep entered with offsetY 0, the first step of the current stage.
	 */
	static boolean stepStart;

	/**
	 * Selects the stage. Each stage resets offsetY to 0 when it hands over to the next.
	 */
	private int gameMode;
	private int offsetY;

	// Advances the scripted story by one step; gameMode is the stage, offsetY the step within it.
	// Entity positions are fixed point, so they are shifted right by 8 before comparing.
	private int runStep() {
		// Captured before the switch, because several branches change offsetY.
		stepStart = (offsetY == 0);
		switch (gameMode) {
		case 0:
			if (offsetY == 0) {
				showMessage("10 th\u00E1ng tr\u01B0\u1EDBc", (byte) 1);
				dialogOpen = true;

				offsetY++;
			} else if (offsetY == 1) {
				showMessage("K\u1EF7 Ph\u1EE7", (byte) 1);
				dialogOpen = true;

				offsetY++;
			} else if (offsetY == 2) {
				startQuest(13, 0);

				offsetY++;
			} else if (offsetY == 3) {
				showMessage(
						"K\u1EF7 Hi\u1EC3u Lam r\u00FAt ra 1 quy\u1EC3n s\u00E1ch c\u1ED5. Th\u1EA5p tho\u00E1ng "
								+ "nh\u00ECn th\u1EA5y 3 ch\u1EEF \u201CKim B\u00ECnh Mai\u201D......", (byte) 2);

				offsetY++;
			} else if (offsetY == 4) {
				startQuest(14, 0);

				offsetY++;
			} else if (offsetY == 5) {
				showMessage("Nh\u1EADn \u0111\u01B0\u1EE3c nhi\u1EC7m v\u1EE5 m\u1EDBi: V\u00EC d\u00E2n tr\u1EEB h\u1EA1i.", (byte) 1);
				levelFlags[1][0] = 0;
				categoryIndex++;

				offsetY++;
			} else if (offsetY == 6) {
				showMessage("R\u1EDDi kh\u1ECFi K\u1EF7 Ph\u1EE7 \u0111\u1EBFn H\u00E0 Gian di\u1EC7t tr\u1EEB s\u01A1n t\u1EB7c \u0111ang c\u01B0\u1EDBp b\u00F3c! Nh\u1EA5n ph\u00EDm ph\u1EA3i \u0111\u1EC3 v\u00E0o giao di\u1EC7n nhi\u1EC7m v\u1EE5 \u0111\u1ECDc thuy\u1EBFt minh nhi\u1EC7m v\u1EE5.", (byte) 2);

				offsetY++;
			} else if (offsetY == 7) {
				showMessage("Ph\u00EDm 4, 6 ki\u1EC3m so\u00E1t h\u01B0\u1EDBng di chuy\u1EC3n tr\u00E1i ph\u1EA3i c\u1EE7a nh\u00E2n v\u1EADt.", (byte) 2);

				gameMode++;
				offsetY = 0;
			}
			break;

		case 1:
			if (offsetY == 0) {
				if (currentMap == 101) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				startQuest(15, 0);

				offsetY++;
			} else if (offsetY == 2) {
				showMessage("Ph\u00EDm 5 t\u1EA5n c\u00F4ng.", (byte) 2);

				offsetY++;
			} else if (offsetY == 3) {
				showMessage(
						"Nh\u1EA5n ph\u00EDm 7 ho\u1EB7c 9 \u0111\u1EC3 d\u00F9ng k\u1EF9 n\u0103ng t\u1EA5n c\u00F4ng, d\u00F9ng k\u1EF9 n\u0103ng t\u1EA5n c\u00F4ng s\u1EBD l\u00E0m ti\u00EAu hao \u0111i\u1EC3m n\u1ED9 kh\u00ED.", (byte) 2);

				gameMode++;
				offsetY = 0;
			}
			break;

		case 2:
			if (offsetY == 0) {
				if (currentMap == 102) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				showMessage("Ph\u00EDm 1, 2, 3 ki\u1EC3m so\u00E1t b\u01B0\u1EDBc nh\u1EA3y c\u1EE7a nh\u00E2n v\u1EADy, nh\u1EA5n \u0111\u00FAp c\u00F3 th\u1EC3 nh\u1EA3y 2 \u0111o\u1EA1n.", (byte) 2);

				gameMode++;
				offsetY = 0;
			}
			break;

		case 3:
			if (offsetY == 0) {
				if (currentMap == 109 && chainingMode && chainIndex == 0) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				startQuest(16, 0);

				offsetY++;
			} else if (offsetY == 2) {
				// Unlike the check in stage 5, this loop covers every slot, including 0.
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 9) {
						entities[num].setAction(1, 1);
						entities[num].setFacing(true);
					}
				}
				offsetY++;
			} else if (offsetY == 3) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 9) {
						entities[num].update(false);
						// Reaching phase 3 hides the entity and ends the stage within this loop.
						if (entities[num].phase == 3) {
							entities[num].flags[3] = false;

							gameMode++;
							offsetY = 0;
						}
					}
				}
			}
			break;

		case 4:
			if (offsetY == 0) {
				if (currentMap == 108 && chainingMode && chainIndex == 0) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				startQuest(17, 0);
				gameMode++;
				offsetY = 0;
			}
			break;

		case 5:
			if (offsetY == 0) {
				int found = 0;
				int num = entityCount;
				// Slots 0 to 4 are skipped. The stage holds while any visible type-9 entity is not
				// in action 18.
				while (--num >= 5) {

					if (entities[num] != null) {
						if (entities[num].flags[3]) {
							if (entities[num].type == 9 && entities[num].action != 18) {
								found = 1;
								break;
							}
						}
					}
				}
				if (found == 0) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				startQuest(18, 0);

				offsetY++;
			} else if (offsetY == 2) {
				showMessage("Ho\u00E0n th\u00E0nh nhi\u1EC7m v\u1EE5: v\u00EC d\u00E2n tr\u1EEB h\u1EA1i.", (byte) 2);

				offsetY++;
				categoryIndex++;
			} else if (offsetY == 3) {
				GameMIDlet.loadMap(1);

				gameMode++;
				offsetY = 0;
			}
			break;

		case 6:
			if (offsetY == 0) {
				offsetY++;
				entities[0].setState(12);
			} else if (offsetY == 1) {
				if (entities[0] != null) {
					entities[0].update(false);
					// posX carries 8 fractional bits. Pixel 140 corresponds to raw 35840, and the
					// walk stops at or left of it.
					if ((entities[0].posX >> 8) <= 140) {
						entities[0].setState(0);
						offsetY++;
					}
				}
			} else if (offsetY == 2) {
				startQuest(19, 0);

				offsetY++;
			} else if (offsetY == 3) {
				showMessage("K\u1EF7 M\u1EABu giao \u1ED1ng \u0111i\u1EBFu l\u1EDBn cho K\u1EF7 Hi\u1EC3u Lam.", (byte) 1);

				offsetY++;
			} else if (offsetY == 4) {
				addMessage("C\u00F3 \u0111\u01B0\u1EE3c: Thi\u1EBFt Y\u00EAn \u0110\u1EA1i");
				showMessage("C\u00F3 \u0111\u01B0\u1EE3c Thi\u1EBFt Y\u00EAn \u0110\u1EA1i, nh\u1EA5n ph\u00EDm ph\u1EA3i \u0111\u1EC3 v\u00E0o giao di\u1EC7n trang b\u1ECB v\u0169 kh\u00ED, c\u00F3 th\u1EC3 \u0111\u1ED5i v\u0169 kh\u00ED.", (byte) 2);
				// GameData.itemData[42] rises by one each time this step runs.
				GameData.itemData[42]++;

				offsetY++;
			} else if (offsetY == 5) {
				startQuest(20, 0);

				offsetY++;
			} else if (offsetY == 6) {
				showMessage(
						"C\u00F3 \u0111\u01B0\u1EE3c nhi\u1EC7m v\u1EE5 m\u1EDBi: v\u00E0o cung thi c\u1EED. R\u1EDDi kh\u1ECFi K\u1EF7 Ph\u1EE7, \u0111i qua Phong Lam h\u01B0\u1EDBng \u0111\u1EBFn Kinh Th\u00E0nh! Nh\u1EA5n ph\u00EDm ph\u1EA3i \u0111\u1EC3 v\u00E0o giao di\u1EC7n nhi\u1EC7m v\u1EE5 c\u00F3 th\u1EC3 t\u00ECm th\u1EA5y thuy\u1EBFt minh nhi\u1EC7m v\u1EE5.", (byte) 2);

				levelFlags[2][0] = 0;
				offsetY++;
				categoryIndex++;
			} else if (offsetY == 7) {
				gameMode++;
				offsetY = 0;
			}
			break;

		case 7:
			if (offsetY == 0) {
				if (currentMap == 214 && chainingMode && chainIndex == 0) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				startQuest(21, 0);

				offsetY++;
			} else if (offsetY == 2) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 14) {
						entities[num].setAction(20, 1);
					}
				}
				offsetY++;
			} else if (offsetY == 3) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 14) {
						// offsetY advances once per finished type-14 entity, so this step expects
						// exactly one of them.
						if (entities[num].isActionDone()) {
							offsetY++;
						}
					}
				}
			} else if (offsetY == 4) {
				startQuest(22, 0);

				offsetY++;
			} else if (offsetY == 5) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 14) {
						entities[num].setAction(0, 1);
					}
				}
				gameMode++;
				offsetY = 0;
			}
			break;

		case 8:
			if (offsetY == 0) {
				int found = 0;
				int num = entityCount;
				while (--num >= 5) {
					if (entities[num] != null) {
						if (entities[num].flags[3]) {
							if (entities[num].type == 14) {
								found = 1;
								break;
							}
						}
					}
				}
				if (found == 0) {
					offsetY++;
				}
			} else if (offsetY == 1) {

				GameMIDlet.loadMap(215);

				gameMode++;
				offsetY = 0;
			}
			break;

		case 9:
			if (offsetY == 0) {
				offsetY++;
			} else if (offsetY == 1) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 4) {
						entities[num].setAction(18, 1);
					}
					if (entities[num] != null && entities[num].type == 14) {
						entities[num].setAction(21, 1);
					}
				}
				offsetY++;
			} else if (offsetY == 2) {
				int num = entityCount;
				while (--num >= 0) {
					// Only type-4 entities still in action 18 are watched. Each one that finishes
					// switches to action 15 and advances the step.
					if (entities[num] != null && entities[num].type == 4 && entities[num].action == 18) {
						if (entities[num].isActionDone()) {
							entities[num].setAction(15, 1);
							offsetY++;
						}
					}
				}
			} else if (offsetY == 3) {
				startQuest(23, 0);

				offsetY++;
			} else if (offsetY == 4) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 15) {
						entities[num].update(false);
						// Every type-15 entity advances offsetY here, so exactly one is expected.
						entities[num].setAction(1, 1);
						offsetY++;
					}
				}
			} else if (offsetY == 5) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 15) {
						entities[num].update(false);
						// Walks left until pixel 300, then plays action 17 and locks the entity in
						// place.
						if ((entities[num].posX >> 8) <= 300) {
							entities[num].setAction(17, 1);
							entities[num].setLocked(true);
							offsetY++;
						}
					}
				}
			} else if (offsetY == 6) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 15) {
						if (entities[num].isActionDone()) {
							entities[num].setAction(0, 1);
							offsetY++;
						}
					}
				}
			} else if (offsetY == 7) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 14) {
						entities[num].setAction(9, 1);
						offsetY++;
					}
				}
			} else if (offsetY == 8) {
				boolean found = false;
				int num = entityCount;
				while (--num >= 0) {
					switch (entities[num].type) {
					case 3:
						entities[num].updateBehavior();
						// updateBehavior runs for type-3 entities on every call. startQuest(24, 0)
						// waits until none of them is visible.
						if (entities[num].flags[3]) {
							found = true;
						}
						break;
					}
				}
				if (!found) {
					startQuest(24, 0);

					offsetY++;
				}
			} else if (offsetY == 9) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 15) {
						entities[num].update(false);
						entities[num].setAction(1, 1);
						entities[num].setFacing(true);
						offsetY++;
					}
				}
			} else if (offsetY == 10) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null && entities[num].type == 15) {
						entities[num].update(false);
						if (entities[num].phase == 3) {
							entities[num].flags[3] = false;
							offsetY++;
						}
					}
				}
			} else if (offsetY == 11) {
				startQuest(25, 0);

				offsetY++;
			} else if (offsetY == 12) {
				showMessage("K\u1EF7 Hi\u1EC3u Lam, nh\u1EB7t kh\u0103n l\u1EE5a d\u01B0\u1EDBi \u0111\u1EA5t, tr\u00EAn kh\u0103n c\u00F3 th\u00EAu 2 ch\u1EEF Hi\u1EC3u Nguy\u1EC7t.", (byte) 2);

				offsetY++;
			} else if (offsetY == 13) {
				startQuest(26, 0);

				offsetY++;
			} else if (offsetY == 14) {
				// categoryIndex advances twice in this step, once before the message and once
				// after.
				categoryIndex++;
				showMessage("Ch\u00FA \u00FD: Nh\u1EADn \u0111\u01B0\u1EE3c nhi\u1EC7m v\u1EE5 m\u1EDBi: Kim B\u1EA3ng \u0110\u1EC1 Danh. \u0110\u1EBFn Kinh Th\u00E0nh t\u00ECm Kh\u1EA3o Quan tr\u1EA3 l\u1EDDi c\u00E2u h\u1ECFi, sau \u0111\u00F3 t\u00ECm C\u00E0n long! Nh\u1EA5n ph\u00EDm ph\u1EA3i \u0111\u1EC3 v\u00E0o giao di\u1EC7n nhi\u1EC7m v\u1EE5 c\u00F3 th\u1EC3 t\u00ECm th\u1EA5y thuy\u1EBFt minh nhi\u1EC7m v\u1EE5.", (byte) 2);

				levelFlags[3][0] = 0;
				offsetY++;
				categoryIndex++;
			} else if (offsetY == 15) {
				offsetY = 0;
				gameMode++;
				GameMIDlet.loadMap(301);
			}
			break;

		case 10:
			if (offsetY == 0) {
				if (currentMap == 301) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				entities[0].update(false);
				entities[0].setState(12);

				offsetY++;
			} else if (offsetY == 2) {
				entities[0].update(false);
				// Same fixed-point walk as stage 6, stopping at pixel 463, raw 118528.
				if ((entities[0].posX >> 8) <= 463) {
					entities[0].setState(0);
					startQuest(27, 0);
					offsetY++;
				}
			} else if (offsetY == 3) {
				loadCommonImages();
				// Common images are loaded before gameState changes.
				gameState = 21;
				offsetY = 0;
				gameMode++;
			}
			break;

		case 11:
			if (offsetY == 0) {
				offsetY++;
			} else if (offsetY == 1) {

				startQuest(28, 0);

				offsetY++;
			} else if (offsetY == 2) {
				offsetY = 0;
				gameMode++;
			}
			break;

		case 12:
			if (offsetY == 0) {
				if (currentMap == 301) {
					int num = entityCount;
					while (--num >= 0) {
						if (entities[num] != null && entities[num].type == 16) {
							if (entities[num].isTriggered()) {
								offsetY++;
							}
						}
					}
				}
			} else if (offsetY == 1) {

				startQuest(29, 0);

				offsetY++;
			} else if (offsetY == 2) {
				showMessage("Ho\u00E0n th\u00E0nh nhi\u1EC7m v\u1EE5: Kim B\u1EA3ng \u0110\u1EC1 Danh", (byte) 1);

				offsetY++;
			} else if (offsetY == 3) {
				startQuest(30, 0);

				offsetY++;
			} else if (offsetY == 4) {
				showMessage("Nh\u1EADn \u0111\u01B0\u1EE3c nhi\u1EC7m v\u1EE5 m\u1EDBi: \u0110i\u1EC1u tra th\u1EE7 ph\u1EA1m th\u1EADt s\u1EF1. \u0110\u1EBFn Thanh Phong Quan \u0111i\u1EC1u tra v\u1EE5 \u00E1n k\u1EBB h\u00E0nh th\u00EDch Ho\u00E0ng Th\u01B0\u1EE3ng! Nh\u1EA5n ph\u00EDm ph\u1EA3i \u0111\u1EC3 v\u00E0o giao di\u1EC7n nhi\u1EC7m v\u1EE5 c\u00F3 th\u1EC3 t\u00ECm th\u1EA5y thuy\u1EBFt minh nhi\u1EC7m v\u1EE5.", (byte) 1);

				levelFlags[4][0] = 0;

				offsetY++;
				categoryIndex++;
			} else if (offsetY == 5) {
				offsetY = 0;
				gameMode++;
			}
			break;

		case 13:
			if (offsetY == 0) {
				if (currentMap == 415 && chainingMode && chainIndex == 0) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				startQuest(31, 0);

				offsetY++;
			} else if (offsetY == 2) {
				offsetY = 0;
				gameMode++;
			}
			break;

		case 14:
			if (offsetY == 0) {
				int isBattling = 0;
				// Slots 0 to 4 are never scanned.
				for (int num = entityCount - 1; num >= 5; num--) {
					if (entities[num] != null) {
						if (entities[num].flags[3]) {
							// Only the highest-index visible entity from slot 5 up is tested,
							// because the loop breaks on it wherever it stands. Fields 1 and 2 of
							// the chain entry are exclusive pixel bounds. For map 415 with
							// chainIndex 0 they are eventTable[4][14][1] and [2]. An entity at raw
							// posX 51200 sits at pixel 200.
							if ((entities[num].posX >> 8) > eventTable[currentMap
									/ 100][(currentMap % 100) - 1][chainIndex * 7 + 1]
									&& (entities[num].posX >> 8) < eventTable[currentMap
											/ 100][(currentMap
													% 100) - 1][chainIndex * 7 + 2]) {
								isBattling = 1;
							}
							break;
						}
					}
				}
				if (isBattling == 0) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				offsetY = 0;
				gameMode++;
			}
			break;

		case 15:
			if (offsetY == 0) {
				int found = 0;
				for (int num = entityCount - 1; num >= 5; num--) {
					if (entities[num] != null) {
						if (entities[num].flags[3]) {
							// Same single-entity bound test as stage 14. The stage waits while the
							// top visible entity lies strictly between the two bounds.
							if ((entities[num].posX >> 8) > eventTable[currentMap
									/ 100][(currentMap % 100) - 1][chainIndex * 7 + 1]
									&& (entities[num].posX >> 8) < eventTable[currentMap
											/ 100][(currentMap
													% 100) - 1][chainIndex * 7 + 2]) {
								found = 1;
							}
							break;
						}
					}
				}
				if (found == 0) {
					offsetY++;
				}
			} else if (offsetY == 1) {

				showMessage("Nhi\u1EC7m v\u1EE5 ho\u00E0n th\u00E0nh: \u0110i\u1EC1u tra th\u1EE7 ph\u1EA1m th\u1EADt s\u1EF1", (byte) 1);

				offsetY++;
			} else if (offsetY == 2) {
				startQuest(32, 0);

				offsetY++;
			} else if (offsetY == 3) {
				showMessage("Nhi\u1EC7m v\u1EE5 m\u1EDBi: du thuy\u1EBFt M\u1EA1c S\u1EA7u. "
						+ "Ti\u1EBFn \u0111\u1EBFn kinh th\u00E0nh t\u00ECm H\u00F2a Th\u00E2n l\u00E0m m\u1ED9t t\u1EA5m th\u1EBB ch\u1EE9ng minh M\u00E3n t\u1ED9c, sau \u0111\u00F3 \u0111\u1EBFn Ng\u1ECDc H\u01B0 Quan t\u00ECm M\u1EA1c S\u1EA7u ! B\u1EA5m ph\u00EDm ph\u1EA3i \u0111\u1EC3 \u0111\u1ECDc k\u1EF9 ph\u1EA7n gi\u1EA3i th\u00EDch nhi\u1EC7m v\u1EE5", (byte) 2);

				offsetY++;
				categoryIndex++;
			} else if (offsetY == 4) {
				offsetY = 0;
				gameMode++;

				GameMIDlet.loadMap(301);
			}
			break;

		case 16:
			// This is an if, not an else if. The trigger and step 1 below run in the same call, so
			// startQuest(33, 0) follows at once.
			if (offsetY == 0 && currentMap == 301) {
				int num = entityCount;
				while (--num >= 0) {
					if (entities[num] != null) {
						if (entities[num].type == 18) {
							if (entities[num].isTriggered()) {
								offsetY++;
							}
						}
					}
				}
			}
			if (offsetY == 1) {
				startQuest(33, 0);
				levelFlags[5][0] = 0;

				offsetY = 0;
				gameMode++;
			}
			break;

		case 17:
			if (offsetY == 0) {
				if (currentMap == 517 && chainingMode && chainIndex == 0) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				startQuest(34, 0);

				offsetY++;
			} else if (offsetY == 2) {

				offsetY = 0;
				gameMode++;
			}
			break;

		case 18:
			if (offsetY == 0) {
				// Same map as stage 17, but it needs chaining off. Stage 17 needs it on, which
				// makes these two stages consecutive phases on map 517.
				if (currentMap == 517 && !chainingMode && chainIndex == 0) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				startQuest(35, 0);

				offsetY++;
			} else if (offsetY == 2) {
				showMessage("Nhi\u1EC7m v\u1EE5 ho\u00E0n th\u00E0nh: du thuy\u1EBFt M\u1EA1c S\u1EA7u", (byte) 1);

				offsetY++;
			} else if (offsetY == 3) {
				nextState = 66;
				GameMIDlet.loadMap(GameData.storyIntro[1]);

				offsetY = 0;
				gameMode++;
			}
			break;

		case 19:
			if (offsetY == 0) {
				if (currentMap == 2) {
					offsetY++;
				}
			} else if (offsetY == 1) {

				startQuest(36, 0);

				offsetY++;
			} else if (offsetY == 2) {
				// The search starts at slot 5 and stops at the first type-15 entity, so only one
				// is set walking. Step 3 then scans every slot.
				for (int num = entityCount - 1; num >= 5; num--) {
					if (entities[num] != null) {
						if (entities[num].type == 15) {
							entities[num].setFacing(true);
							entities[num].setState(1);
							offsetY++;
							break;
						}
					}
				}
			} else if (offsetY == 3) {
				for (int num = entityCount - 1; num >= 0; num--) {
					if (entities[num] != null) {
						if (entities[num].type == 15) {
							entities[num].update(false);
							if (entities[num].phase == 3) {
								entities[num].flags[3] = false;
								offsetY++;
							}
						}
					}
				}
			} else if (offsetY == 4) {
				startQuest(37, 0);

				offsetY++;
			} else if (offsetY == 5) {
				GameMIDlet.loadMap(302);

				offsetY = 0;
				gameMode++;
			}
			break;

		case 20:
			if (offsetY == 0) {

				startQuest(38, 0);

				offsetY++;
			} else if (offsetY == 1) {
				// Only the first type-6 entity from slot 5 downward is turned and started, because
				// the loop breaks after it.
				for (int num = entityCount - 1; num >= 5; num--) {
					if (entities[num] != null) {
						if (entities[num].type == 6) {
							entities[num].setFacing(false);
							entities[num].setState(1);

							offsetY++;
							break;
						}
					}
				}
			} else if (offsetY == 2) {
				for (int num = entityCount - 1; num >= 0; num--) {
					if (entities[num] != null) {
						if (entities[num].type == 6) {
							entities[num].update(false);
							// Walks until pixel 365 or less. startQuest(39, 0) is issued in the
							// same call as the stop.
							if ((entities[num].posX >> 8) <= 365) {
								entities[num].setState(0);
								startQuest(39, 0);
								offsetY++;
							}
						}
					}
				}
			} else if (offsetY == 3) {
				GameMIDlet.loadMap(3);

				offsetY = 0;
				gameMode++;
			}
			break;

		case 21:
			if (offsetY == 0) {
				offsetY++;
			} else if (offsetY == 1) {
				for (int num = entityCount - 1; num >= 0; num--) {
					if (entities[num] != null) {
						if (entities[num].type == 18) {
							entities[num].update(false);
							// Stops at pixel 130, raw 33280.
							if ((entities[num].posX >> 8) <= 130) {
								entities[num].setState(0);
								startQuest(40, 0);
								offsetY++;
							}
						}
					}
				}
			} else if (offsetY == 2) {
				GameData.unlockedFlags[10] = true;

				showMessage("Danh hi\u1EC7u \u0111\u1EA1t \u0111\u01B0\u1EE3c: T\u1ECBch M\u1ECBch Ca", (byte) 1);
				dialogOpen = true;

				offsetY++;
			} else if (offsetY == 3) {
				showMessage(
						"Nhi\u1EC7m v\u1EE5 m\u1EDBi: Gi\u1EA3i c\u1EE9u Hi\u1EC3u Nguy\u1EC7t. Ti\u1EBFn v\u1EC1 v\u1EF1c s\u00E2u v\u1EA1n th\u01B0\u1EDBc t\u00ECm Hi\u1EC3u Nguy\u1EC7t! Nh\u1EA5n ph\u00EDm tr\u00E1i \u0111\u1EC3 xem ph\u1EA7n gi\u1EA3i th\u00EDch nhi\u1EC7m v\u1EE5", (byte) 2);

				offsetY++;
				categoryIndex++;
				levelFlags[6][0] = 0;
			} else if (offsetY == 4) {
				offsetY = 0;
				gameMode++;
			}
			break;

		case 22:
			if (offsetY == 0) {
				// Fires only on map 620, when eventTable[6][19][0] is 1 and chaining is off.
				if (currentMap == 620 && eventTable[6][19][0] == 1 && !chainingMode) {
					offsetY = 0;
					gameMode++;

					Dialog.setActive(false);

					GameMIDlet.loadMapAt(621, 500, 191, 1);

					// The entry is cleared and chaining forced off after the load, so this
					// transition cannot fire again on a later call.
					eventTable[6][19][0] = 0;
					chainingMode = false;
				}
			}
			break;

		case 23:
			if (offsetY != 0) {
				// The camera follows the player on every call of this stage except the first.
				Camera.followTarget(false, entities[playerIndex]);
			}
			if (offsetY == 0) {
				offsetY++;
			} else if (offsetY == 1) {
				startQuest(41, 0);
				offsetY++;
			} else if (offsetY == 2) {
				entities[24].setFacing(false);
				entities[24].setAction(20, 1);

				offsetY++;
			} else if (offsetY == 3) {
				if (entities[24].isActionDone()) {
					entities[24].setFacing(true);
					entities[24].setAction(0, 1);

					entities[23].setAction(5, 1);
					offsetY++;
				}
			} else if (offsetY == 4) {
				if (entities[23].isActionDone()) {
					entities[23].setAction(6, 1);

					offsetY++;
				}
			} else if (offsetY == 5) {
				entities[23].update(false);
				if (entities[23].isActionDone()) {
					entities[23].setAction(7, 1);

					offsetY++;
				}
			} else if (offsetY == 6) {
				entities[23].update(false);
				if (!Camera.isOnScreen(entities[23])) {
					entities[23].flags[3] = false;

					startQuest(42, 0);
					offsetY++;
				}
			} else if (offsetY == 7) {
				entities[24].update(false);
				entities[24].setAction(1, 1);

				offsetY++;
			} else if (offsetY == 8) {
				entities[24].update(false);
				if (!Camera.isOnScreen(entities[24])) {
					entities[23].flags[3] = false;

					entities[0].setAction(12, 1);
					offsetY++;
				}
			} else if (offsetY == 9) {
				entities[0].update(false);
				// Compared raw, without the shift. 99840 is 390 << 8, so this is pixel 390.
				if (entities[0].posX <= 99840) {
					entities[0].flags[3] = false;
					entities[11].flags[3] = true;
					entities[12].flags[3] = true;

					viewX = 220;
					viewY = 0;

					startQuest(0, 0);

					GameMIDlet.loadMap(GameData.textLines[0]);
					Camera.changeFocus(8);
					Camera.setBounds(220, 460);

					entities[12].flags[3] = true;
					offsetY++;
				}
			} else if (offsetY == 10) {
				entities[12].update(false);
				if ((entities[12].posY >> 8) <= 250) {
					entities[12].actionFinished = false;
					entities[12].setAction(2, 1);
					offsetY++;
				}
			} else if (offsetY == 11) {
				startQuest(1, 0);

				// startQuest(1, 0) is called again on every call until entity 12 finishes its
				// action.
				if (entities[12].isActionDone()) {
					offsetY++;
					entities[12].actionFinished = false;
				}
			} else if (offsetY == 12) {
				// As in step 11, startQuest(2, 0) repeats while waiting.
				startQuest(2, 0);

				if (entities[12].isActionDone()) {
					entities[12].setAction(3, 1);
					offsetY++;
					entities[12].actionFinished = false;
				}
			} else if (offsetY == 13) {
				if (entities[11].isActionDone()) {
					entities[11].setAction(4, 1);
					offsetY++;
					entities[11].actionFinished = false;
				}
			} else if (offsetY == 14) {
				if (entities[11].isActionDone()) {
					entities[11].setAction(5, 1);
					offsetY++;
					entities[11].actionFinished = false;
					entities[11].flags[3] = false;
				}
			} else if (offsetY == 15) {
				if (entities[12].isActionDone()) {
					entities[12].setAction(6, 1);
					offsetY++;
					entities[12].actionFinished = false;
				}
			} else if (offsetY == 16) {
				entities[12].update(false);
				if (!Camera.isOnScreen(entities[12])) {
					entities[12].flags[3] = false;
					offsetY++;
					entities[12].actionFinished = false;
				}
			} else if (offsetY == 17) {
				// changeFocus is retried on every call. The step advances only on the call where
				// it returns true.
				if (Camera.changeFocus(9)) {
					offsetY++;
					entities[9].actionFinished = false;
					startQuest(3, 0);
				}
			} else if (offsetY == 18) {
				entities[12].update(false);
				if (entities[13].isActionDone()) {
					entities[13].setAction(9, 1);
					offsetY++;
					entities[13].actionFinished = false;
				}
			} else if (offsetY == 19) {
				entities[13].update(false);
				if (entities[13].isActionDone()) {
					entities[13].setAction(10, 1);
					offsetY++;
				}
			} else if (offsetY == 20) {
				entities[13].update(false);
				// dialogIndex is a static byte that this method never resets. Counting up from 0,
				// the shake is queued on the 21st call.
				dialogIndex++;
				if (dialogIndex > 20) {
					Camera.queueShake(4, 12);
					entities[13].flags[3] = false;
					offsetY++;
				}
			} else if (offsetY == 20) {
				if (shakeOffsetY == 0 && shakeOffsetX == 0) {
					offsetY++;
				}
			} else if (offsetY == 21) {
				Camera.changeFocus(10);
				offsetY++;
			} else if (offsetY == 22) {
				// Waits for viewY to equal exactly 960.
				if (viewY == 960) {
					startQuest(4, 0);
					offsetY++;
				}
			} else if (offsetY == 23) {
				entities[14].setAction(13, 1);
				offsetY++;
			} else if (offsetY == 24) {
				if (entities[14].isActionDone()) {
					entities[14].flags[3] = false;
					offsetY++;
				}
			} else if (offsetY == 25) {
				entities[15].setAction(14, 1);
				offsetY++;

				entities[16].setAction(16, 1);
			} else if (offsetY == 26) {
				entities[15].setAction(20, 1);
				startQuest(43, 0);
				offsetY++;

				entities[16].setAction(20, 1);

				entities[17].setAction(0, 1);

				entities[25].setAction(0, 1);
			} else if (offsetY == 27) {
				GameMIDlet.loadMapAt(622, 260, 1231, 0);
				offsetY = 0;
				gameMode++;
			}
			break;

		case 24:
			if (offsetY == 0) {
				boolean found = false;
				// Slots 0 to 4 are skipped. Map 623 loads only once no visible type-6 entity
				// remains.
				for (int num = entityCount - 1; num >= 5; num--) {
					if (entities[num] != null) {
						if (entities[num].flags[3]) {
							if (entities[num].type == 6) {
								found = true;
								break;
							}
						}
					}
				}
				if (!found) {
					offsetY = 0;
					gameMode++;
					GameMIDlet.loadMap(623);
				}
			}
			break;

		case 25:
			if (offsetY == 0) {
				if (currentMap == 623) {
					offsetY++;
				}
			} else if (offsetY == 1) {
				startQuest(44, 0);

				offsetY++;
			} else if (offsetY == 2) {
				for (int num = entityCount - 1; num >= 0; num--) {
					if (entities[num] != null) {
						if (entities[num].type == 15) {
							entities[num].update(false);
							// This walk goes rightward, so the comparison is at least pixel 195.
							if ((entities[num].posX >> 8) >= 195) {
								entities[num].setState(0);
								startQuest(45, 0);
								offsetY++;
							}
						}
					}
				}
			} else if (offsetY == 3) {
				// Neither this step nor the next advances offsetY here, so gameMode and offsetY
				// are left unchanged.
				initGame();
			} else if (offsetY == 4) {
				reset();
			}
			break;
		}
		// Returns the step index as it stands after this call's changes.
		return offsetY;
	}
}
