/*
 * Runs the battle scene as a singleton state machine. The byte state selects what update() and
 * paint() do: 0 is loading, 1 battle, 2 the pause menu, 3 and 4 wait on a message overlay, 6 hands
 * control to SessionManager, and 7 is the system menu. The object, actor and camera fields are
 * static and shared with the map units, while sortOrder and visibleOrder give their depth-sorted
 * draw order. load() must run before the first update(): it allocates cooldownMask and enters
 * state 0. From then on, each update() performs one loading step until step 10 switches to battle
 * or session state. On top of the world, paint() layers short-lived effects, the HUD, a two-choice
 * dialog and a ring queue of pickup messages.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScreen implements Scene {

	private static BattleScreen instance;
	/**
	 * Indexes into objects, ordered by the depth key posY + (depth << 10). The array is kept
	 * between frames so sortObjects usually finds it almost sorted. It is sized to objects.length
	 * at loading step 4.
	 */
	public short[] sortOrder;
	/**
	 * The visible entries of sortOrder, in the same order; only the first visibleCount are valid
	 * and drawWorld paints them.
	 */
	public short[] visibleOrder;
	public static boolean stageCleared = false;
	public static boolean showOverlay = false;
	public static boolean showMessageLayer = false;
	public static boolean showResult = false;
	private static boolean sessionPending = false;
	public static MapObject[] objects;
	public static int objectCount;
	public static int visibleCount;
	public static MapActor[] actors;
	public static short[] activeActors;
	public static int actorCount;
	public static int activeActorCount;
	public static int cameraX;
	public static int cameraY;

	private GameData session;

	/**
	 * -1 draws the tile map; a value of 0 or more is a background image index that replaces the
	 * map in drawWorld.
	 */
	public int portrait = -1;
	public int flashImage = 0;
	public static boolean showFlash = false;
	private int shakeX;
	private int shakeY;
	public int shakeFrames = 0;
	private int[] cooldownMask;
	/**
	 * Read by both update() and paint(); setState() also clears AppHost.keyState whenever it
	 * changes this.
	 */
	public static byte state = 0;
	private byte loadStep;
	public static boolean paused = false;
	private static boolean waitFlag = false;
	/**
	 * Five loading tips; setState(0) picks one index at random into tipIndex.
	 */
	public static final char[][] TIPS = {"\u88c5\u5907\u66f4\u597d\u7684\u6b66\u5668\u6709\u5229\u4e8e\u66f4\u8f7b\u677e\u7684\u95ef\u5173"
			.toCharArray(), "\u591a\u4f7f\u7528\u6280\u80fd\u624d\u662f\u5236\u80dc\u7684\u5173\u952e".toCharArray(),
			"\u6b66\u5668\u9b42\u662f\u968f\u7740\u6b66\u5668\u7b49\u7ea7\u968f\u673a\u53ec\u5524\u51fa\u6765\u7684"
			.toCharArray(),
			"\u591a\u6253\u5c0f\u602a\u591a\u5347\u7ea7\u95ef\u5173\u4f1a\u66f4\u8f7b\u677e".toCharArray(),
			"\u5f53\u8840\u91cf\u964d\u4f4e\u65f6\u4f1a\u81ea\u52a8\u56de\u8840".toCharArray()};

	public static byte tipIndex;  //loading tip

	private boolean effectsActive = false;
	/**
	 * Starts with 10 slots of 7 ints; addEffect grows it by 5 when every slot is busy.
	 */
	private int[][] effects = new int[10][7];
	private boolean progressVisible = false;
	private boolean progressHit = false;
	private int progressValue;
	private int progressMax;
	private int combo = 0;  //combo
	private int comboTimer = 0;  //combo timer
	private short hudOffset = 0; // ui panel offset
	public static byte tutorialStep = 2;
	private byte buffCount = 0;
	private short slotOffset = 0; // skill offset
	private boolean spareFlag = false;
	private boolean reserveFlag = false;
	private byte dialogLineCount = 0; // dialog lines
	private boolean dialogVisible = false; // dialog visible
	private byte dialogChoice; // dialog selection
	private char[][] dialogLines = new char[5][]; // dialog text lines
	private String[] dialogOptions = new String[2]; // dialog options
	private byte messageHead = 0; // message queue head
	private byte messageTail = 0; // message queue tail
	private int messagePending = 0; // queued message count
	/**
	 * Frames left before the head message is dropped; paint() lowers it faster when more messages
	 * are waiting.
	 */
	private byte messageTimer = 25; // message timer
	/**
	 * Ring buffer. head == tail means empty, and one slot always stays free, so at most 39
	 * messages wait. Element [0] of each message selects how paint() draws it.
	 */
	private short[][] messageQueue = new short[40][]; // message queue
	public static short[][] spriteFrames = null;
	private static boolean needRedraw = false;  //need redraw

	private BattleScreen() {
		session = GameData.getInstance();
	}

	public static BattleScreen getInstance() {
		if (instance == null) instance = new BattleScreen();
		return instance;
	}

	public final void release() {
		cooldownMask = null;
		GameData.getInstance().unloadMap();
		TileMap.getInstance().release();
	}

	public final void load() {
		// A 24x24 ARGB block of semi-transparent black, drawn over skill slots in a width
		// proportional to the remaining cooldown.
		cooldownMask = new int[24*24];
		for (int i = 0; i < cooldownMask.length; i++) cooldownMask[i] = 0x99000000;
		setState(0);
	}

	private void drawWorld(Graphics g) {
		// With a portrait set, the map and scrolling are skipped but units and missiles are still
		// painted over it.
		if (portrait >= 0) { // draw actor portrait
			Draw.drawBackground(g, portrait, 0, 0, 240, 320);
		} else {
			Draw.drawBackground(g, 0, 0, 0, 240, 320); // clear screen
			TileMap.getInstance().scrollTo(cameraX, cameraY);
			TileMap.getInstance().paintView(g, 0, 0);
		}

		// Draw units and missiles merged by depth
		int missileCount = MissileManager.getInstance().count;
		int objectIndex = 0;
		int missileIndex = 0;
		MissileManager manager = MissileManager.getInstance();
		// Two-pointer merge of two lists that are each already sorted by the same depth key. On a
		// tie the missile is painted first, because only a strictly smaller object key wins;
		// whatever remains in either list is painted after the loop.
		for (; objectIndex < visibleCount && missileIndex < missileCount;
				) if (objects[visibleOrder[objectIndex]].posY + (objects[visibleOrder[objectIndex]].depth << 10) <
						manager.missiles[manager.order[missileIndex]].posY + (manager.missiles[manager.order[missileIndex]].depth << 10)
						) {
			objects[visibleOrder[objectIndex]].paint(g);
			objectIndex++;
		} else {
			manager.missiles[manager.order[missileIndex]].paint(g);
			missileIndex++;
		}
		for (; objectIndex < visibleCount;
				) {
			objects[visibleOrder[objectIndex]].paint(g);
			objectIndex++;
		}
		for (; missileIndex < missileCount;
				) {
			manager.missiles[manager.order[missileIndex]].paint(g);
			missileIndex++;
		}
	}

	/** Request game to repaint world */
	public static void requestRedraw() {
		needRedraw = true;
	}

	public final void paint(Graphics g) {
		switch (state) {
		case 0:
			MenuScreen.getInstance();
			MenuScreen.drawLoading(g, loadStep);
			break;
		case 1:
		case 6:
			// needRedraw paints the world once in advance, so menus or dialogs shown this frame
			// have the world underneath.
			if (needRedraw) {
				drawWorld(g);
				needRedraw = false;
			}
			if (paused) {
				MenuScreen.getInstance().render(g);
				break;
			}
			// Removes last frame's offset before applying a new one. Odd frames pick a fresh
			// random offset and even frames mirror it, so the view jitters around the camera for
			// shakeFrames paints.
			if (shakeFrames > 0) { // screen shaking
				cameraX -= shakeX;
				cameraY -= shakeY;
				if ((AppHost.frameCount & 1) == 1) {
					shakeX = ImageLoader.random(-1, 1);
					shakeY = ImageLoader.random(3, 4);
				} else {
					shakeX = -shakeX;
					shakeY = -shakeY;
				}
				cameraX += shakeX;
				cameraY += shakeY;
				shakeFrames--;
			}

			if (MenuScreen.storyActive) {
				MenuScreen.getInstance().drawStory(g);
				break;
			}

			Draw.drawBackground(g, 0, 0, 240, 320, 0);

			drawWorld(g);

			// draw attack effects
			if (effectsActive) {
				// Stays false unless some slot is still live this frame, so the loop is skipped
				// once all effects expire. Each live effect is drawn in screen space and then
				// moved by its velocity.
				effectsActive = false;
				for (int i = 0; i < effects.length; i++) {
					if (effects[i][0] > 0) {
						Draw.drawEffect(g, effects[i][1], effects[i][2], effects[i][3] - cameraX, effects[i][4] - cameraY);
						effects[i][3] += effects[i][5];
						effects[i][4] += effects[i][6];
						effects[i][0]--;
						effectsActive = true;
					}
				}
			}

			if (state == 1) {
				// Shown for one paint per setProgress call. Bar width is
				// progressValue*206/progressMax, so 50 of 100 gives 103 px; progressMax must be
				// non-zero.
				if (progressVisible) {
					progressVisible = false;
					g.setColor(0);
					g.drawRect(16, 272, 207, 4);
					g.setColor(4473924);
					g.fillRect(17, 273, 206, 3); // progress
					g.setColor(15874591);
					g.fillRect(17, 273, progressValue*206/progressMax, 1); // highlight
					g.setColor(10299161);
					g.fillRect(17, 274, progressValue*206/progressMax, 2);
				}
				if (combo > 0) Draw.drawNumber(g, combo, 182, 64, 6, 24); // combo count

				// ui layout slides away when the player is near the screen edges
				if (Hero.player.posY-cameraY < 260
						&& Hero.player.posY-cameraY > 40) hudOffset = (hudOffset+=6) > 0 ? 0 : hudOffset; // slide in
				else hudOffset = (hudOffset-=6) < -50 ? -50 : hudOffset; // slide out
				// Counts down one per battle paint and stops at 0.
				if (tutorialStep > 0) tutorialStep--;

				Draw.setClipEnabled(true);
				Draw.clipTo(0, 0, 240, 320);

				MenuScreen.utilImages.drawFrame(g, 1, 0, hudOffset);
				MenuScreen.utilImages.drawFrame(g, 8, 0, 320-hudOffset);
				MenuScreen.utilImages.drawFrame(g, 27, 240, 320-hudOffset);

				// The HP and EXP bars are full-width frames clipped to a width proportional to
				// their value, for example 55*40/80 = 27 px at half HP.
				Draw.clipTo(56, hudOffset+8, 55*Hero.player.currentHp/Hero.player.getCount((byte) 7), 5); //hp
				MenuScreen.utilImages.drawFrame(g, 9, 0, hudOffset);
				Draw.clipTo(54, hudOffset+19, 55*GameState.levelExp/GameState.levelExpMax(), 5);  //exp
				MenuScreen.utilImages.drawFrame(g, 10, 0, hudOffset);

				MenuScreen.getInstance();
				MenuScreen.fillBands(g, 27, 314-hudOffset, 203, 6, new int[]{16777215, 394247});
				MenuScreen.getInstance();
				MenuScreen.drawFrame(g, 12, 27, 315-hudOffset, 203*GameState.levelExp/GameState.levelExpMax(), 3); // level bar

				Draw.setClipEnabled(false);
				Draw.drawNumber(g, Hero.level, 72, 44+hudOffset, 1, 3);  //level

				// buff boxes
				buffCount = 0;
				// Only buff slots 3 to 6 are checked. Each active one gets the next 20 px box
				// starting at x=100.
				for (byte i = 3; i <= 6; i++) if (Hero.player.buffs[i][0] > 0) {
					Draw.setClipEnabled(true);
					Draw.clipTo(100+20*buffCount, 12, 20, 20);
					Draw.setClipEnabled(false);
					buffCount++;
				}

				// draw slot icons
				short cooldownMax = 1;
				short[] slotSorted = {1,3,7,9};
				// Same slide rule as hudOffset: 6 px per frame toward 0 while the player is
				// between 40 and 260 px from the view top, otherwise toward -50. Sliding out from
				// 0 goes -6, -12 … -48, then clamps to -50 on the ninth frame.
				if (Hero.player.posY-cameraY < 260 && Hero.player.posY-cameraY > 40)
					slotOffset = (slotOffset+=6) > 0 ? 0 : slotOffset; // slide in
				else slotOffset = (slotOffset-=6) < -50 ? -50 : slotOffset; // slide out

				for (int b = 0; b < 4; b++) {
					// Kind 11 takes its cooldown length from skillStats[id][6] and falls through
					// to draw a plain icon. Kind 0 draws the same icon but keeps cooldownMax from
					// the previous slot, or 1 for the first. Every other kind draws an icon with a
					// count and uses 50.
					switch (Hero.equipped[b][0]) {
						case 11:
							cooldownMax = GameData.skillStats[Hero.equipped[b][1]][6];
						case 0:
							MenuScreen.getInstance();
							MenuScreen.drawIcon(g, Hero.equipped[b][0], Hero.equipped[b][1],
									64+(b<<5), 320-slotOffset-26);
							break;
						default:
							MenuScreen menu = MenuScreen.getInstance();
							short kind = Hero.equipped[b][0];
							short id = Hero.equipped[b][1];
							GameState.getInstance();
							menu.drawCountedIcon(g, kind, id,
									Hero.getSlotValue(Hero.equipped[b][0], Hero.equipped[b][1]), // item count
									64+b*31, 320-slotOffset-26);
							cooldownMax = 50;
							break;
					}
					// Overlay width is remaining*24/cooldownMax, so 25 of 50 covers 12 px. The
					// remaining count drops by one per paint.
					if (Hero.equipped[b][2] > 0) { // cooldown overlay
						Draw.drawRGB(g, cooldownMask, 0, 24, 62+(b<<5), 320-slotOffset-27,
								Hero.equipped[b][2]*24/cooldownMax, 24, true);
						Hero.equipped[b][2]--;
					}
					Draw.drawNumber(g, slotSorted[b], 75+(b<<5), 320-slotOffset-14, 2, 0); // slot key
				}
			} else if (state == 6) {
				SessionManager.getInstance().paint(g);
			}

			if (showMessageLayer) MessageBox.getInstance().paintLayer(g);

			if (showFlash) { // flash scene
				Draw.drawBackground(g, flashImage, 0, 0, 240, 320);
			}

			if (dialogVisible) drawDialog(g); // dialog

			// queued messages
			if (messageHead != messageTail) {
				// Only the head message is shown; its kind decides which sprite, icon or number is
				// drawn.
				MenuScreen.getInstance();
				MenuScreen.drawFrame(g, 7, 60, 264, 120, 20);
				switch (messageQueue[messageHead][0]) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 6:
				case 7:
					Draw.drawSprite(g, spriteFrames[messageQueue[messageHead][0]], 0, 120, 274, 2);
					break;
				case 4:
					Draw.drawSprite(g, spriteFrames[4], 0, 70, 274, 1);
					MenuScreen.getInstance();
					MenuScreen.drawItemIcon(g, messageQueue[messageHead][1], messageQueue[messageHead][2], 106, 274, 1);
					// The x position of the count follows the item label, at 12 px per element of
					// its itemIcons entry.
					Draw.drawIconFrame(g, 3, 106+AssetLoader.itemIcons[messageQueue[messageHead][1]][messageQueue[messageHead][2]].length*12,
							274, 1, 6);
					Draw.drawNumber(g, messageQueue[messageHead][3],
							113+AssetLoader.itemIcons[messageQueue[messageHead][1]][messageQueue[messageHead][2]].length*12, 274, 1, 6);
					break;
				case 5:
					Draw.drawSprite(g, spriteFrames[5], 0, 70, 274, 1);
					Draw.drawNumber(g, messageQueue[messageHead][1], 130, 274, 1, 6);
					break;
				default:
					break;
				}
				// Number of waiting messages. When tail has wrapped, for example head 38 and tail
				// 2, it is 2+40-38 = 4.
				if (messageTail > messageHead) messagePending = messageTail-messageHead;
				else messagePending = messageTail+messageQueue.length-messageHead;
				// A lone message stays 26 frames (25 down to -1); with 25 or more waiting, each
				// one lasts two frames.
				messageTimer -= messagePending > 25 ? 25 : messagePending;
				if (messageTimer < 0) {
					messageHead = ++messageHead >= messageQueue.length ? (byte) 0 : messageHead;
					messageTimer = 25;
				}
			}
			break;
		case 2:
			if (needRedraw) {
				drawWorld(g);
				needRedraw = false;
			}
			MenuScreen.getInstance().render(g);
			break;
		case 3:
			if (needRedraw) {
				drawWorld(g);
				needRedraw = false;
			}
			if (dialogVisible) drawDialog(g);
			break;
		case 4:
			if (needRedraw) {
				drawWorld(g);
				needRedraw = false;
			}
			break;
		case 7:
			if (needRedraw) {
				drawWorld(g);
				needRedraw = false;
			}
			MenuScreen.getInstance().paint(g);
			break;
		default:
			break;
		}

		if (showOverlay) MessageBox.getInstance().paint(g);
	}

	public final void update() {
		switch (state) {
		case 0: // loading
			// Each update runs one loading step and advances loadStep, so the loading screen
			// repaints between slow steps. Objects exist from step 4 before the order arrays are
			// sized. The camera is centred on the spawn in step 5 before step 7 builds the map
			// buffer at that view.
			switch (loadStep) {
			case 0:
				AppHost.setLoading(true);
				StageHooks.reset();
				GameData.clearStageData();
				session.unloadMap();
				AppHost.keyState = 0;
				shakeFrames = 0;
				break;
			case 1:
				AppHost.getInstance().releaseResources();
				break;
			case 2:
				GameData.setStage(GameData.targetStage);
				Font.load(); // load font
				session.loadGameData();
				portrait = -1;
				break;
			case 3:
				session.loadMap(GameData.targetStage);
				break;
			case 4:
				GameData.enterStage(GameData.targetStage);
				// Every object counts as visible and sortOrder starts as identity until
				// sortObjects runs at step 10.
				visibleCount = objectCount;
				sortOrder = new short[objects.length];
				visibleOrder = new short[objects.length];
				for (short i = 0; i < objectCount; i++) sortOrder[i] = i;
				GameData.loadUiAtlas();
				GameData.loadEffectAtlas();
				break;
			case 5:
				Hero.player.setPosition(GameData.spawnX, GameData.spawnY);
				Hero.player.setDirection((byte) GameData.spawnZ);
				Hero.player.setAnimation(Hero.player.getAnimation(0));
				centerCamera(GameData.spawnX, GameData.spawnY);
				Hero.player.initialize();
				MissileManager.getInstance().reset();
				break;
			case 6:
				sessionPending = SessionManager.getInstance().isPending();
				break;
			case 7:
				TileMap.getInstance().clearBuffer(); // create double buffer
				TileMap.getInstance().redrawAt(cameraX, cameraY);
				break;
			case 8:
				if (GameState.getInstance().data == null) GameState.getInstance().loadData();
				break;
			case 9:
				effectsActive = false;
				for (int i = 0; i < effects.length; i++) effects[i][0] = 0;
				combo = 0;
				AppHost.getInstance().releaseResources();
				GameState.phase = 0;
				break;
			case 10:
				// This step does not reach loadStep++. It resets loadStep to 0 and leaves state 0,
				// either through SessionManager.begin() or by switching to state 6.
				AppHost.setLoading(false);
				// start new map
				StageHooks.start(GameData.mapIndex);
				loadStep = 0;
				MessageBox.getInstance().show(GameData.mapName+"", 40);

				if (!sessionPending) {
					SessionManager.getInstance().begin();
				} else {
					setState(6); //wait
					SessionManager.getInstance().tick();
				}

				// Fills visibleOrder before the first paint of the new state.
				sortObjects();
				loadStep = 0;
				return;
			default:
				break;
			}
			loadStep++;
			return;
		case 1: // battle
			GameState.getInstance().update();
			centerCamera(Hero.player.posX, Hero.player.posY);
			if (SessionManager.active) {
				SessionManager.getInstance().tick();
			}

			// combo reward once the combo timer runs out
			if (comboTimer > 0) comboTimer--;
			else {
				// Once comboTimer reaches 0, the combo is cashed in: combo*3 if setProgress ran
				// since the last update, otherwise combo*2/3. For 6 hits that is 18 or 4. After
				// that it pays 0 each frame until the next hit.
				GameState.addComboReward(progressHit ? combo*3 : (combo<<1)/3);
				combo = 0;
			}
			// progressHit therefore only reflects setProgress calls made since the previous
			// update.
			progressHit = false;

			MissileManager.getInstance().update();
			MissileManager.getInstance().sort();
			sortObjects();
			return;
		case 2: // pause menu
			MenuScreen.getInstance().updateMenus();
			return;
		case 3:
			// Waits for MessageBox.update() to clear showOverlay, then returns to battle.
			if (showOverlay) {
				MessageBox.getInstance().update();
				if (!showOverlay) {
					setState(1);
					return;
				}
			}
			break;
		case 4:
			// Leaves the battle for the main menu once the overlay is up and a key in mask 12304
			// is pressed.
			if (showOverlay && AppHost.isPressed(12304)) {
				showOverlay = false;
				AppHost.getInstance().setScene(MainMenu.getInstance());
				MainMenu.skipIntro = true;
				MainMenu.getInstance().skipFrame = true;
				MainMenu.getInstance().setState(1);
				return;
			}
			break;
		case 6:
			SessionManager.getInstance().tick();
			if (showOverlay) MessageBox.getInstance().update();
			SessionManager.getInstance().checkEnd();
			MissileManager.getInstance().sort();
			sortObjects();
			// In this state objects are ticked directly here rather than through
			// GameState.update().
			for (int i = 0; i < objectCount; i++) objects[i].tick();
			break;
		case 7: // system menu
			MenuScreen.getInstance().handleInput();
			break;
		default:
			break;
		}
	}

	public static void centerCamera(int x, int y) {
		// Horizontally the target is kept 112 to 128 px from the view's left edge. For example,
		// x=300 with cameraX=100 moves cameraX to 172. Vertically, a target above offset 152 is
		// snapped to 152 and one below it to 168.
		if (x-cameraX<112) cameraX = x + 8 - 120;
		else if (x-cameraX>128) cameraX = x - 8 - 120;
		if (y-cameraY<152) cameraY = y + 8 - 160;
		else if (y-cameraY>152) cameraY = y - 8 - 160;
        // Clamps to [0, mapSize - screen]. On a map smaller than the screen the upper bound
        // becomes 0, so the camera stays at 0.
        cameraX = cameraX < 0 ? 0 : cameraX; // clamp x at 0
        cameraX = cameraX > TileMap.getInstance().pixelWidth - 240 ? TileMap.getInstance().pixelWidth - 240 > 0
		     ? TileMap.getInstance().pixelWidth - 240 : 0 : cameraX; // clamp x at map end
        cameraY = cameraY < 0 ? 0 : cameraY; // clamp y at 0
        cameraY = cameraY > TileMap.getInstance().pixelHeight - 320 ? TileMap.getInstance().pixelHeight - 320 > 0
		     ? TileMap.getInstance().pixelHeight - 320 : 0 : cameraY; // clamp y at map end
	}

	/**
	 * Every path clears AppHost.keyState before storing the new state, so a held key does not act
	 * in the new state.
	 */
	public final void setState(int newState) {
		switch (newState) {
		case 0: // loading screen
			loadStep = 0;
			tipIndex = (byte) ImageLoader.random(0, TIPS.length-1);
			break;
		case 2: MenuScreen.getInstance().refresh(); break;
		case 6:
			// Entering state 6 while GameState.phase is 1 or 3 resets the phase to 0 first.
			switch (GameState.phase) {
			case 1:
			case 3:
				GameState.getInstance().setPhase((byte) 0);
				AppHost.keyState = 0;
				state = (byte) newState;
				return;
			}
		}
		AppHost.keyState = 0;
		state = (byte) newState;
	}

	/**
	 * A single forward pass that inserts each out-of-order element back into the sorted prefix. It
	 * is cheap when objects moved only a little since the last frame.
	 */
	private void sortObjects() {
		// insertion sort by depth key
		for (short i = 0; i < objectCount-1; i++) {
			if (objects[sortOrder[i]].posY + (objects[sortOrder[i]].depth << 10)
				> objects[sortOrder[i+1]].posY + (objects[sortOrder[i+1]].depth << 10)
				) {
				short moved = sortOrder[i+1];
				for (int k = i; k >= 0; k--) {
					// Using >= inserts the element after equal keys, so objects with the same key
					// keep their relative order.
					if (objects[moved].posY + (objects[moved].depth << 10)
						>= objects[sortOrder[k]].posY + (objects[sortOrder[k]].depth << 10)) {
						// insert after k
						for (int shift = i+1; shift > k+1; shift--) {
							sortOrder[shift] = sortOrder[shift-1];
						}
						sortOrder[k+1] = moved;
						break;
					} else if (k == 0) {
						// insert at 0
						for (int shift = i+1; shift > k; shift--) {
							sortOrder[shift] = sortOrder[shift-1];
						}
						sortOrder[k] = moved;
					}
				}
			}
		}
		// Rebuilds visibleOrder in sorted order, and activeActors as indices into actors of those
		// that are visible.
		visibleCount = 0;
		for (short i = 0; i < objectCount; i++)
			if (objects[sortOrder[i]].isVisible())
				visibleOrder[visibleCount++] = sortOrder[i];
		activeActorCount = 0;
		for (short i = 0; i < actorCount; i++)
			if (actors[i].isVisible())
				activeActors[activeActorCount++] = i;
	}

	/**
	 * Reuses the first slot whose frame count is 0 or less. If none is free, the array grows by 5
	 * and the effect goes in the first new slot: with 10 busy slots it becomes 15 and the effect
	 * lands at index 10.
	 */
	public final void addEffect(int frames,int frame,int transform,int x,int y,int dx, int dy) {
		// slot: 0 frames left, 1 frame, 2 transform, 3-4 position, 5-6 velocity
		effectsActive = true;
		for (int i = 0; i <effects.length; i++) if (effects[i][0] <= 0) {
			effects[i][0] = frames;
			effects[i][1] = frame;
			effects[i][2] = transform;
			effects[i][3] = x;
			effects[i][4] = y;
			effects[i][5] = dx;
			effects[i][6] = dy;
			break;
		} else if (i == effects.length-1) { // enlarge array
		int[][] grown = new int[effects.length+5][7];
			for (int k = 0; k <effects.length; k++)
				grown[k] = effects[k];
			effects = grown;
			effects[++i][0] = frames;
			effects[i][1] = frame;
			effects[i][2] = transform;
			effects[i][3] = x;
			effects[i][4] = y;
			effects[i][5] = dx;
			effects[i][6] = dy;
			break;
		}
	}

	/**
	 * Both the bar and the combo bonus read this, so it affects the next paint and the next
	 * update.
	 */
	public final void setProgress(int value, int max) {
		progressValue = value;
		progressMax = max;
		progressVisible = true;
		progressHit = true;
	}

	/**
	 * Each hit restarts a 38-update window before update() cashes in the combo.
	 */
	public final void addCombo() {
		combo++;
		comboTimer = 38;
	}

	/**
	 * Returns -1 while undecided. The first two key masks move the choice to option 0 or 1; the
	 * third confirms, hides the dialog and returns the choice.
	 */
	public final int pollSelection() {
		if (AppHost.isPressed(8)) dialogChoice = 0;
		else if (AppHost.isPressed(4)) dialogChoice = 1;
		else if (AppHost.isPressed(4112)) {
			dialogVisible = false;
			return dialogChoice;
		}
		return -1;
	}

	public final void setDialog(String text, String aYes, String aNo) {
			char[] chars = text.toCharArray();
			int lineWidth = 0; // current line width
			int textIndex = 0;
			dialogLineCount = 0; // line count
			// Wraps at 152 px, and the character that would overflow starts the next line (a line
			// of its own when it is the last one). There are only five line slots, so the text
			// must fit in five lines. An empty text yields no lines.
			for (int i = 0; i < chars.length; i++) {
				// With 16 px glyphs, for example, nine fit (144 px) and the tenth reaches 160 px,
				// so it becomes the first character of line two.
				if ((lineWidth += Font.font.charWidth(chars[i])) > 152) {
					dialogLines[dialogLineCount] = new char[i - textIndex];
					for (int k = 0; k < dialogLines[dialogLineCount].length; k++)
						dialogLines[dialogLineCount][k] = chars[textIndex+k];
					lineWidth = Font.font.charWidth(chars[i]);
					textIndex = i;
					if (i == chars.length-1)
						dialogLines[++dialogLineCount] = new char[] { chars[i] };
				} else if (i == chars.length-1) {
					dialogLines[dialogLineCount] = new char[i - textIndex + 1];
					for (int k = 0; k < dialogLines[dialogLineCount].length; k++)
						dialogLines[dialogLineCount][k] = chars[textIndex+k];
				} else continue;
				dialogLineCount++;
			}
			// The chosen option is reset to the first one each time a dialog is set up.
			dialogOptions[0] = aYes;
			dialogOptions[1] = aNo;
			dialogChoice = 0;
			dialogVisible = true;
	}

	private void drawDialog(Graphics g) {
		MenuScreen.getInstance();
		MenuScreen.drawFrame(g, 7,  //dialog board
				32, 58, 176, 204
		);
		MenuScreen.getInstance();
		MenuScreen.drawFrame(g, 1,
				40, 74,
				160, 105);
		g.setColor(0xffffff);
		// Anchor 17 is HCENTER|TOP, so each line is centred on x=120, with lines spaced
		// lineHeight+2 apart.
		for (byte i = 0; i < dialogLineCount; i++)
			g.drawChars(dialogLines[i], 0, dialogLines[i].length,
					120, 76+i*(Font.lineHeight+2), 17);
		// The two options sit 34 px apart; frame 5 marks the selected one and frame 6 the other.
		for (byte i = 0; i < 2; i++) {
			MenuScreen.getInstance();
			MenuScreen.drawFrame(g, i == dialogChoice ? 5 : 6,
					40,
					185+i*34,
					160, 24);
			g.setColor(0xffffff);
			g.drawString(dialogOptions[i],
					120, 197-Font.topOffset+i*34, 17);
		}
	}

	public final void queueMessage(short[] message) {
		if (messageTail > messageHead) messagePending = messageTail-messageHead;
		else messagePending = messageTail+messageQueue.length-messageHead;
		// A full queue silently drops the new message rather than overwriting the oldest one.
		if (messagePending == messageQueue.length -1) return; // queue full
		messageQueue[messageTail] = message;
		messageTail = ++messageTail >= messageQueue.length ? (byte) 0 : messageTail;
	}

	/**
	 * Compacts actors (only for actor units) and objects in place and nulls the freed last slot. A
	 * unit that is not in the list is ignored.
	 */
	public final void removeUnit(MapObject actor) {
		int actorIdx = 0;
		if (actor.isActor) {
		for (; actorIdx < actorCount;
			 actorIdx++) if (actors[actorIdx] == actor) {
			System.arraycopy(actors, actorIdx+1, actors, actorIdx, actorCount-actorIdx-1);
			actorCount--;
			actors[actorCount] = null;
			break;
		}
		}
		for (actorIdx = 0; actorIdx < objectCount;
			 actorIdx++) if (actor == objects[actorIdx]) {
			actor.dispose();
			System.arraycopy(objects, actorIdx+1, objects, actorIdx, objectCount-actorIdx-1);
			objectCount--;
			objects[objectCount] = null;
			// Removal shifts object indices, so sortOrder is reset to identity and fully
			// re-sorted.
			for (short k = 0; k < objectCount; k++) sortOrder[k] = k;
			sortObjects();
			return;
		}
	}

	/** Returns the index of the nearest target for the actor, or -1 */
	public static int findTarget(
			MapActor actor
			) {
		int distance = 30000;
		int targetIdx = -1;
		// Team 1 picks the nearest living hostile actor closer than 30000. Team 2 targets only the
		// player, returning its actorIndex; any other team gets -1.
		switch (actor.team) {
		case 1:
			for (int i = 0; i < actorCount; i++) {
				int d;
				if (MapActor.isHostile((byte) 1, actors[i].team) && actors[i].isAlive()
						&& (d = actor.distanceTo(actors[i])) < distance) {
					distance = d;
					targetIdx = i;
				}
			}
			break;
		case 2:
			if (actor.distanceTo(Hero.player) < 30000)
				targetIdx = Hero.player.actorIndex;
			break;
		default: break;
		}
		return targetIdx;
	}
}
