/*
 * Runs the game's pause menus and related screens as a singleton. handleInput and paint drive a
 * small system menu with save, volume, help and return-to-title choices. updateMenus and render
 * drive a tabbed character menu with stats, skills, equipment and bag, map, upgrade and shop
 * pages. openCategory and updateItemSelect run a category shop, and loadStory, updateStory and
 * drawStory play paged story text. The fields mode, subMode, cursor, subCursor, quantity, price
 * and resultCode are shared by all screens and mean different things on each. While
 * BattleScreen.showOverlay is set, most branches only wait for the 12304 key to clear it before
 * acting on resultCode.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	public static ImageBank commonImages;
	public static ImageBank utilImages;
	public static ImageBank portraitImages;
	public static ImageBank titleImages;
	/**
	 * Image bank whose frames 0 to 3 draw the locked and unlocked upgrade nodes in
	 * drawUpgradeSlots.
	 */
	private static ImageBank uiImages;
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MenuScreen instance;
	/**
	 * Sprite data indexed as [table][entry] and passed to Draw.drawSprite. It starts null and
	 * nothing in this class fills it, so any drawing that indexes it needs it set beforehand.
	 */
	public static short[][][] spriteTable = null;
	/**
	 * Selected tab, from 0 to maxMenuIndex. Pages are addressed as menuIndex + 1, so tab 0 is page
	 * 1 in drawCommands and in render.
	 */
	public int menuIndex;
	/**
	 * In the system menu the values are 0, 1, 2, 3 or 13. In the character menu 0 is the tab bar
	 * and 2 to 7 are the interactive pages.
	 */
	public int mode;
	/**
	 * Step within a page, such as 0 for the slot view, 1 for the bag grid and 2 for an action
	 * popup on the equipment page.
	 */
	private int subMode;
	public int cursor;
	public int subCursor;
	/**
	 * Looked up by sizeIndex in runCommands type 3 and passed as the last drawNumber argument.
	 */
	private static int[] slotCounts = { 24, 24, 24 };
	/**
	 * Colours addressed by index from the colour columns of drawCommands and from the fillBands
	 * calls in render and drawShop.
	 */
	private static int[] palette = { 0, 16777215, 9329185, 13532494, 2494208, 5711902, 14996176, 15966854, 9581661 };
	/**
	 * Set by any key press or mode change, and cleared by render after the static page has been
	 * redrawn.
	 */
	public static boolean needsRedraw = true;
	/**
	 * Each row is {unused, page, command type, arguments...}. render draws the page-0 row on every
	 * page, and rows whose page matches menuIndex + 1 only on that tab. For example,
	 * {1,1,5,2,38,43,0} draws utilImages frame 2 at (38,43) on page 1, and its trailing 0 is not
	 * read by type 5.
	 */
	private static short[][] drawCommands = {
		{ 0, 0, 5, 0, 120, 160, 0 }, 
		{ 1, 1, 0, 132, 71, 60, 92, 0, 1, 7 }, 
		{ 1, 1, 0, 47, 71, 76, 90, 0, 1, 7 }, 
		{ 1, 1, 0, 47, 167, 147, 52, 0, 1, 7 }, 
		{ 1, 1, 5, 2, 38, 43, 0 }, 
		{ 1, 1, 1, 103, 51, 76, 68, 13, 0, 5, 8, 8 }, 
		{ 1, 1, 1, 203, 51, 171, 68, 13, 3, 3, 8, 8 }, 
		{ 1, 1, 0, 51, 132, 68, 22, 8, 8 }, 
		{ 1, 1, 0, 136, 145, 52, 16, 8, 8 }, 
		{ 1, 1, 10, 1, 0, 4, 0, 55, 58, 0, 19, 0}, 
		{ 1, 1, 10, 1, 4, 3, 0, 55, 157, 0, 16, 0}, 
		{ 1, 1, 10, 1, 8, 3, 0, 126, 157, 0, 16, 0}, 
		{ 1, 1, 10, 1, 0, 1, 0, 140, 147, 0, 0,  0}, 
		
		{ 1, 2, 8, 203, 11, 58, 70, 95, 39 }, 
		{ 1, 2, 0, 54, 180, 135, 47, 0, 1, 7 }, 
		{ 1, 2, 5, 3, 65, 43, 0 }, 
		{ 1, 2, 5, 13, 120, 160, 0}, 
		
		{ 1, 3, 8, 202, 11, 60, 87, 93, 31 }, 
		{ 1, 3, 8, 301, 11, 78, 151, 32, 0 }, 
		{ 1, 3, 5, 11, 108, 65}, 
		{ 1, 3, 8, 602, 12, 45, 181, 26, 24 }, 
		{ 1, 3, 5, 4, 92, 43, 0}, 
		{ 1, 4, 5, 5, 120, 43, 0 }, 
		{ 1, 5, 0, 59, 70, 122, 102, 5, 6 }, 
		{ 1, 5, 0, 54, 180, 135, 47, 5, 6 }, 
		
		{ 1, 5, 5, 6, 146, 43, 0}, 
		{ 1, 5, 5, 15, 120, 160, 0 }, 
		{ 1, 6, 8, 604, 12, 44, 71, 26, 24 }, 
		{ 1, 6, 5, 7, 174, 43, 0 }, 
	};
	/**
	 * Help lines shown five at a time, so the scroll position runs from 0 to length - 5, which is
	 * 17 for these 22 lines.
	 */
	public final String[] helpText = { "<操作", "说明>", "", "方向键：", "上下左右", "数字键", "2,4,6,8", "控制方向", "", "中心键：", "数字键5：", "攻击/对话", "", "快捷栏：", "数字键", "1,3,7,9", "使用快捷栏", "", "左软键", "确定/菜单", "右软键", "返回/系统" };
	/**
	 * Selects the payment rule in updateItemSelect: 0 pays gold at item value × 20, and 1 pays
	 * with item (9, 0) at item value × 1.
	 */
	private int category;
	public int subCategory;
	/**
	 * Sale multiplier in the sell action. Only setSubMode(9) writes it, and it resets it to 1.
	 */
	private int count = 1;
	/**
	 * Reused by each page: a total cost in the shops, the subMenuOptions row for the action
	 * popups, and the yes/no choice in the skill upgrade confirmation.
	 */
	public int price;
	/**
	 * After a purchase or upgrade, 1 means it failed and 2 means it succeeded, and it is read when
	 * the message is dismissed. In the action popups it is instead the highlighted option index.
	 */
	private int resultCode;
	/**
	 * Column 0 to 5 within a six-wide grid on the bag page, amount 1 to 100 in the shops, and
	 * equipped-slot choice 0 to 3 in skill subMode 1.
	 */
	public int quantity;
	/**
	 * Number of entries the current page navigates. drawStory also uses it as the line position
	 * within a four-line story page.
	 */
	private int itemCount;
	/**
	 * First visible grid row in the bag view. In story playback it is the index of the first line
	 * on the current page.
	 */
	private int scrollRow;
	private int animFrame;
	/**
	 * Map scroll offset in pixels on page 4. The equipment and shop pages reuse scrollX and
	 * scrollY as the type and id of the item whose details are shown.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Indexes of learned skills on page 2, the chosen bag entry on page 3, and collected item ids
	 * on page 7.
	 */
	private short[] selectedItems;
	/**
	 * Copied from columns 3 and 4 of the shown equipment entry. extra is passed to
	 * AssetLoader.calcValue, and extraCount limits the bonus stats listed.
	 */
	private int extra;
	private int extraCount;
	/**
	 * Scratch stat id used while listing item and upgrade stats.
	 */
	private int item;
	/**
	 * Six tabs in all, 0 to 5, and the index wraps at both ends.
	 */
	private static int maxMenuIndex = 5;
	/**
	 * System menu entries, where a cursor position maps to the mode it opens.
	 */
	private static final byte[] mainMenuModes = { 1, 2, 3, 13 };
	/**
	 * Action lists selected by price. The values are action codes that updateMenus handles (3
	 * upgrade, 6 equip, 7 use, 9 sell), and value - 3 picks their label in spriteTable[5].
	 */
	private static final byte[][] subMenuOptions = {
		{ 6, 9 }, 
		{ 7, 9 }, 
		{ 9 }, 
		{ 3 }
	};
	/**
	 * Set when an overlay is dismissed or the popup is left through the default action, so that
	 * drawEquipGrid repaints the grid once for subModes it would otherwise skip.
	 */
	private boolean escapePending = false;
	/**
	 * Furthest unlocked upgrade slot for each track: index 0 covers slots 0 to 4 and index 1
	 * covers slots 5 to 9. Only the slot at value + 1 may be upgraded next.
	 */
	private static short[] upgradeSlots = new short[] { 0, 5 };
	/**
	 * One {level, base cost} row per upgrade slot. An upgrade costs level × base, so the first one
	 * costs 1 × 200 = 200, and the level stops at 8.
	 */
	private static int[][] upgradeLevels = {
		{ 1, 200 },
		{ 1, 200 }, 
		{ 1, 200 }, 
		{ 1, 200 }, 
		{ 1, 200 },
		{ 1, 200 }, 
		{ 1, 200 }, 
		{ 1, 200 }, 
		{ 1, 200 }, 
		{ 1, 200 } 
	};
	/**
	 * True when the selected skill's description has more than 20 glyphs. render then scrolls it
	 * instead of drawing it once.
	 */
	private static boolean detailsVisible = false;
	/**
	 * Vertical scroll of a long skill description. render steps it from -30 to 50 and wraps, and
	 * any skill cursor move restarts it at -30.
	 */
	private static int shakeOffset = 0;
	/**
	 * drawStatIcons reads entries 0 to 5 for the two-column stat grid and entries 6 and 7 for the
	 * two values above it.
	 */
	private static final byte[] statIndices = {
		8, 10, 9, 11, 2, 5, 16, 
		0, 1, 3, 15, 13, 12, 14
	};
	private boolean playerSpriteLoaded = false;
	/**
	 * Indexed by drawFrame's frameId. In several rows column 0 is itself another frame id that
	 * drawFrame draws inside the bands made from the remaining colours.
	 */
	private static final int[][] framePalettes = {
		{ 6629906, 13986671, 13986671, 13986671, 13986671 }, 
		{ 2165765, 2889999, 4008735, 4732969, 5127726 }, 
		{ 987146, 1318687, 1783613, 2115154, 2313820 }, 
		{ 2374725, 3887960, 5993330, 7440772, 8164493 }, 
		{ 1, 0, 7034414, 0 }, 
		{ 2, 0, 7034414, 0 }, 
		{ 0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726 }, 
		{ 14, 16777215, 7809025, 0 }, 
		{ 8939581, 13742458, 16777215 }, 
		{ 3823706, 6651771, 14931887 }, 
		{ 6621456, 15642240, 14507264, 11278080, 6621456 }, 
		{ 6621456, 16706433, 16635651, 14507264, 6621456 }, 
		{ 80480, 8437998, 32989, 89249, 80480 }, 
		{ 3, 0, 7034414, 0 }, 
		{ 5579535, 7683613, 9129767, 9129767, 9852972 }, 
		{ 20, 0, 7034414, 0 }, 
		{ 20, 0, 7034414, 0 }, 
		{ 20, 0, 8158332, 0 }, 
		{ 16711493, 16711493, 16711493, 16711493, 16711493 }, 
		{ 24, 0, 0, 0 }, 
		{ 7809025, 7809025, 7809025, 7809025, 7809025 }, 
		{ 16491848, 16491848, 16491848, 16491848, 16491848 }, 
		{ 21, 0, 8158332, 0 }, 
		{ 18, 0, 8158332, 0 }, 
		{ 0, 0, 0, 0, 0 }, 
		{ 24, 0, 8158332, 0 }, 
		{ 25, 0, 8158332, 0 }, 
		{ 0, 13986671, 0, 13986671 }, 
		{ 18, 0, 12071936, 16711493 }, 
		{ 21, 0, 12071936, 16491848 }, 
		{ 20, 0, 12071936, 16764268 }, 
		{ 6629906, 9000244, 12424296, 14794634, 806761 }, 
	};
	/**
	 * True from loadStory until clearStory.
	 */
	public static boolean storyActive = false;
	/**
	 * Glyph codes, one row per story line.
	 */
	private short[][] storyLines;
	/**
	 * Progress added per frame. One glyph needs 4 progress units, so at speed 1 a glyph appears
	 * every fourth frame.
	 */
	private byte textSpeed = 1;
	/**
	 * Progress needed to finish: 4 per glyph when text is loaded, or 60 for an image-only story.
	 */
	private short textLength = 0;
	private short textProgress = 0;
	/**
	 * Current story line, and the number of glyphs of it already shown.
	 */
	private byte lineIndex;
	private byte charIndex;
	private Image storyImage;
	/**
	 * One row per stage, {x, y, w, h, flag}, in 30-pixel map tiles. drawMap gives tiles whose flag
	 * is -2 their own colour.
	 */
	private short[][] tileRects;
	/**
	 * One {start, end} stage range per row, read by drawMap to pick which tiles to draw.
	 */
	private short[][] regionData;
	private short[][] slots = new short[ 5 ][4];
	
	private void setMode( int mode )
	{
		// Only these four system modes restart their choice at the first option; the other modes
		// leave subCursor unchanged.
		this.mode = mode;

		switch (mode) {
			case 1:
			case 2:
			case 3:
			case 13:
				subCursor = 0;
				break;
		}
	}
	
	public final void resetState()
	{
		// Returns the system menu to its top level with the first entry selected.
		mode = cursor = subCursor = quantity = 0;
	}
	
	public final void handleInput()
	{
		// Called once per frame while the system menu is open, and acts on at most one key per
		// call.
		switch (mode) {

			case 0: {
				int length = mainMenuModes.length;

				// While a message is up, every key except the dismiss key is ignored.
				if (BattleScreen.showOverlay) {
					if (AppHost.isPressed(12304)) {
						clearMessageFlag();
						BattleScreen.requestRedraw();
					}
				}
				else if (AppHost.isPressed(8)) {
					// Wraps at both ends: with four entries, stepping back from 0 lands on 3.
					cursor = --cursor < 0 ? length - 1 : cursor;
				}
				else if (AppHost.isPressed(4)) {
					cursor = ++cursor >= length ? 0 : cursor;
				}
				else if (AppHost.isPressed(4112)) {
					// For example, cursor 3 opens mode 13, the return-to-title confirmation.
					setMode(mainMenuModes[cursor]);
				}
				else if (AppHost.isPressed(8192)) {
					// Leaves the menu by switching the battle screen to state 1.
					BattleScreen.getInstance().setState(1);
				}
				break;
			}

			case 1:
				if (BattleScreen.showOverlay) {
					if (AppHost.isPressed(12304)) {
						clearMessageFlag();
						setMode(0);
					}
				}
				else if (AppHost.isPressed(8)) {
					subCursor = 0;
				}
				else if (AppHost.isPressed(4)) {
					subCursor = 1;
				}
				else if (AppHost.isPressed(4112)) {
					switch (subCursor) {
						case 0:
							// Picks one of two save names by GameData.lastSlot and reports the
							// outcome in a message box. In this mode, once the overlay is
							// dismissed, the branch above goes back to mode 0.
							if (GameData.getInstance().saveGame(GameData.lastSlot == 0 ? "yjlr_1" : "yjlr_2")) {
								MessageBox.getInstance().show(5, "存档成功!".toCharArray());
							}
							else {
								MessageBox.getInstance().show(5, "存档失败!".toCharArray());
							}
							break;

						case 1:
							setMode(0);
							break;
					}
					// Returns so the key is not handled again this frame.
					return;
				}
				else if (AppHost.isPressed(8192)) {
					setMode(0);
				}
				break;

			case 2:
				adjustVolume();
				if (AppHost.isPressed(8192)) {
					setMode(0);
				}
				break;

			case 3:
				if (AppHost.isPressed(8)) {
					subCursor = --subCursor < 0 ? 0 : subCursor;
				}
				else if (AppHost.isPressed(4)) {
					// Stops at helpText.length - 5 so the last page still shows five lines.
					subCursor = ++subCursor >= helpText.length - 5 ? helpText.length - 5 : subCursor;
				}
				else if (AppHost.isPressed(8192)) {
					setMode(0);
				}
				break;

			// Confirmation screen: subCursor 0 switches the host to MainMenu, and 1 or the 8192
			// key goes back to mode 0.
			case 13:
				if (AppHost.isPressed(8)) {
					subCursor = 0;
					break;
				}

				if (AppHost.isPressed(4)) {
					subCursor = 1;
				}
				else if (AppHost.isPressed(4112)) {
					switch (subCursor) {
						case 0:
							AppHost.getInstance().setScene(MainMenu.getInstance());

							break;

						case 1:
							setMode(0);
							break;
					}
					return;
				}
				else if (AppHost.isPressed(8192)) {
					setMode(0);
				}
				break;
		}
	}

	public final void paint( Graphics graphics )
	{
		switch (mode) {

			case 0: {
				// A local copy of the cursor, compared against each entry while drawing.
				int cursor = this.cursor;

				drawFrame(graphics, 17, 32, 56, 176, 208);
				drawYesNo(graphics, 32, 56, 176, 208);

				int length = mainMenuModes.length;

				for (byte b = 0; b < length; b++) {
					if (b == cursor) {
						// Entries are spread 171 / 4 pixels apart. Entry 1 therefore gets its
						// highlight at y = 75 + 171 / 4 = 117 and its label at y = 127.
						drawFrame(graphics, 1, 90, 75 + (b * 171) / mainMenuModes.length, 60, 18);
					}

					// No mainMenuModes value is 5, so each label is drawn with style 1.
					if ( mainMenuModes[b] == 5)
						Draw.drawSprite(graphics, spriteTable[7][mainMenuModes[b]], 0, 120, 85 + (b * 171) / mainMenuModes.length, 2);
					else 
						Draw.drawSprite(graphics, spriteTable[7][mainMenuModes[b]], 1, 120, 85 + (b * 171) / mainMenuModes.length, 2);
				}

				break;
			}

			case 1: {
				int subCursor = this.subCursor;
				drawFrame(graphics, 15, 58, 118, 124, 96);
				Draw.drawSprite(graphics, spriteTable[7][8], 0, 120, 139, 2);
				for (byte b = 0; b < 2; b++) {
					// Sets the colour used by the -1 sprite style: one value for the chosen option
					// and another for the rest. Sprites 9 and 10 of table 7 are the two choices.
					graphics.setColor(subCursor == b ? 16705972 : 10385735);
					Draw.drawSprite(graphics, spriteTable[7][b + 9], -1, 120, 160 + b * 30, 2);
				}
				break;
			}

			case 2:
				drawVolume(graphics);
				break;

			case 3:
				drawHelpPage(graphics, subCursor);
				break;

			case 13: {
				int subCursor = this.subCursor;
				drawFrame(graphics, 15, 58, 118, 124, 96);
				Draw.drawSprite(graphics, spriteTable[7][12], 0, 120, 139, 2);
				for (byte b = 0; b < 2; b++) {
					graphics.setColor(subCursor == b ? 16705972 : 10385735);
					Draw.drawSprite(graphics, spriteTable[7][b + 9], -1, 120, 160 + b * 30, 2);
				}
				break;
			}
		}
	}

	/**
	 * Static helper. Mode 0 lists both save slots, mode 1 shows two spriteTable[8] choices, and
	 * mode 2 shows a prompt with the two table-7 choices. selection marks the highlighted one.
	 */
	public static void drawConfirmPanel(Graphics graphics, int mode, int selection) {
		switch (mode) {
			case 2:
				drawFrame(graphics, 29, 70, 118, 100, 96);
				Draw.drawSprite(graphics, spriteTable[8][1], 0, 120, 139, 2);
				for (byte b = 0; b < 2; b++) {
					graphics.setColor(selection == b ? 10434364 : 0);
					Draw.drawSprite(graphics, spriteTable[7][b + 9], -1, 120, 160 + b * 20, 2);
				}
				break;
			case 1:
				drawFrame(graphics, 29, 70, 118, 100, 96);
				for (byte b = 0; b < 2; b++) {
					graphics.setColor(selection == b ? 10434364 : 0);
					Draw.drawSprite(graphics, spriteTable[8][b], -1, 120, 150 + b * 30, 2);
				}
				break;
			case 0:
				drawFrame(graphics, 30, 32, 56, 176, 208);
				Draw.drawText(graphics, "返回", 203, 254, 40, 16439945);
				Draw.drawSprite(graphics, spriteTable[7][1], 3, 120, 92, 3);
				for (byte b = 0; b < 2; b++) {
					// Each slot box is 65 pixels below the previous one. The chosen one gets a
					// wider frame and an extra outline.
					drawFrame(graphics, 29, 75, 120 + b * 65, 90, 40);
					
					if (b == selection) {
						drawFrame(graphics, 28, 65, 120 + b * 65, 110, 40);
						graphics.setColor(16252764);
						graphics.drawRect(64, 119 + b * 65, 111, 41);
					}
					graphics.setColor( selection == b ? 10434364 : 0 );
					// Column 0 of a save slot is 0 when it is empty. An empty slot shows a label
					// and its number b + 1, and a used slot shows the value in column 2 and the
					// worldData sprite that column 1 selects.
					if (GameData.saveSlots[b][0] == 0) {
						Draw.drawSprite(graphics, spriteTable[8][2], -1, 120, 138 + b * 65, 2);
						Draw.drawNumber(graphics, b + 1, 140, 138 + b * 65, 1, 6);
					}
					else {
						Draw.drawNumber( graphics, GameData.saveSlots[b][2], 142, 141 + b * 65, 1, 10);
						Draw.drawSprite(graphics, spriteTable[1][12], -1, 145, 135 + b * 65 , 0 );
						Draw.drawSprite(graphics, GameData.worldData[GameData.saveSlots[b][1]], -1, 84, 135 + b * 65, 0 );
					}
				}
				break;
		}
	}

	private MenuScreen( )
	{
		// Marks each of the five slots rows with -1 in column 0.
		for(int i = 0; i < slots.length; i++) {
			slots[i][0] = -1;
		}
	}

	public static MenuScreen getInstance()
	{
		// First use loads the map tables and the image banks, and then clears all cursors, so
		// later calls only return the shared instance.
		if (instance == null) {
			instance = new MenuScreen();
			instance.loadData();
			needsRedraw = true;
			uiImages = ImageBank.load("/j/ui");
			titleImages = ImageBank.load("/j/title");
			utilImages = ImageBank.load("/j/ut");
			portraitImages = ImageBank.load("/j/p");
			GameData.getInstance();
			GameData.loadNavIcons();
			instance.resetCursors();
		}

		return instance;
	}

	private void loadData( )
	{
		// tileRects is assigned last, so non-null means both tables were read and the file is not
		// read again.
		if (tileRects != null) {
			return;
		}

		// Reads regionData then tileRects from the same stream, so the order must match the file.
		// An IOException is ignored; if it comes before tileRects is set, the next call tries
		// again.
		DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/data/wm.d"));
		try {
			regionData = ImageLoader.readShortTable(dataInputStream);
			tileRects = ImageLoader.readShortTable(dataInputStream);
			dataInputStream.close();
		}
		catch (IOException ioe) {
		}
	}

	public final void updateMenus()
	{
		// Any held or pressed key forces render to repaint the static page on the next frame.
		if (AppHost.keyState != 0) {
			needsRedraw = true;
		}
		// Called once per frame for the character menu, and only one branch acts per call.
		switch (mode) {
			case 0: {
				if (AppHost.isPressed(2)) {

					// Wraps: stepping left from tab 0 goes to tab 5 (page 6), and initMode then
					// prepares that page's data.
					menuIndex = --menuIndex < 0 ? maxMenuIndex : menuIndex;
					initMode( menuIndex + 1 );
					break;
				}

				if (AppHost.isPressed(1)) {
					menuIndex = ++menuIndex > maxMenuIndex ? 0 : menuIndex;
					initMode( menuIndex + 1 );
					break;
				}

				if (AppHost.isPressed(8192)) {
					BattleScreen.getInstance().setState(1);
					break;
				}

				// Page 1 (stats) has no interactive mode, so confirming on it is ignored. Every
				// other tab enters the mode with its page number.
				if (AppHost.isPressed(4116) && menuIndex + 1 != 1) {
					changeMode( menuIndex + 1 );
				}

				break;
			}

			case 2: {
				switch (subMode) {
					case 0:
						if (BattleScreen.showOverlay) {
							if (AppHost.isPressed(12304)) {
								clearMessageFlag();
								break;
							}
						}

						else if (AppHost.isPressed(8)) {
							// Each cursor move restarts the description scroll from its start.
							shakeOffset = -30;
							// Skills are laid out two per row, so moving up from row 0 (cursor 0
							// or 1) returns to the tab bar.
							if (cursor == 0 || cursor == 1) {
								changeMode(0);
							}
							else {
								cursor-=2;
							}
						}
						else if (AppHost.isPressed(4)) {
							shakeOffset = -30;

							// Moving down is blocked when the cell two places on is past the
							// learned count.
							if (cursor + 2 >= itemCount) {
								break;
							}

							cursor+=2;
						}
						else if (AppHost.isPressed(2)) {
							shakeOffset = -30;
							// Skills sit in two columns. Left and right flip between an even
							// cursor and the odd one next to it, if that skill is learned; up and
							// down move by 2. The cursor stays below itemCount, the learned count.
							cursor = cursor % 2 == 0 ? Math.min(cursor + 1, itemCount - 1) : cursor - 1;
						}
						else if (AppHost.isPressed(1)) {
							shakeOffset = -30;
							cursor = cursor % 2 == 0 ? Math.min(cursor + 1, itemCount - 1) : cursor - 1;
						}
						else if (AppHost.isPressed(4112)) {
							// Level 5 is the cap, so a maxed skill only shows a message.
							if (Hero.skillLevels[ selectedItems[cursor]] >= 5) {
								MessageBox.getInstance().show(5, "该技能已满级".toCharArray());
							}
							else {
								// Opens the confirmation with price 0, which makes confirm the
								// default choice.
								subMode = 2;
								price = 0;
							}
						}
						else if (AppHost.isPressed(8192)) {
							changeMode(0);
						}
						break;

					case 1:
						if (BattleScreen.showOverlay) {
							if (AppHost.isPressed(12304)) {
								clearMessageFlag();
								subMode = 0;
								break;
							}
						}

						else if (AppHost.isPressed(2)) {
							// quantity chooses one of the four equipped slots drawn in
							// drawSkillMenu, clamped to 0 to 3.
							quantity = --quantity < 0 ? 0 : quantity;
						}
						else if (AppHost.isPressed(1)) {
							quantity = ++quantity > 3 ? 3 : quantity;
						}
						else if (AppHost.isPressed(8192)) {
							subMode = 0;
						}
						break;

					case 2:
						if (BattleScreen.showOverlay) {
							if (AppHost.isPressed(12304)) {
								clearMessageFlag();
								subMode = 0;
								// Only a success (resultCode 2) changes the level. A failure set
								// resultCode 1 and just returns to the list.
								switch (resultCode) {
									case 2:
										// The HUD is refreshed only for skills whose skillTable column
										// 0 is -1.
										Hero.skillLevels[selectedItems[cursor]]++;
										if ( GameData.skillTable[selectedItems[cursor]][0] == -1)
											Hero.player.refreshHud();
										break;
								}
							}
							break;
						}

						else if (AppHost.isPressed(8)) {
							// The 8 and 4 keys set the choice to 0 (confirm) or 1 (cancel).
							price = 0;
							break;
						}

						else if (AppHost.isPressed(4)) {
							price = 1;
							break;
						}

						else if (AppHost.isPressed(4112)) {
							// Here price is reused as the yes/no selection, 0 meaning confirm. The
							// cost is skill level × skillTable column 7. For example, level 2 with 150
							// costs 300. Gold is taken now, but the level rises only when the
							// overlay is dismissed with resultCode 2.
							switch (price) {
								case 0:
									// Not enough gold: the message is shown and resultCode 1 makes
									// its dismissal change nothing.
									if ( Hero.gold <  Hero.skillLevels[selectedItems[cursor]] *  GameData.skillTable[selectedItems[cursor]][7]) {
										MessageBox.getInstance().show(5, "金钱不足！".toCharArray());
										resultCode = 1;
										return;
									}
									Hero.addGold(-Hero.skillLevels[selectedItems[cursor]] * GameData.skillTable[selectedItems[cursor]][7]);
									MessageBox.getInstance().show(5, "技能升级成功".toCharArray());
									resultCode = 2;
									break;
								case 1:
									subMode = 0;
									return;
							}
						}
						else if (AppHost.isPressed(8192)) {
							subMode = 0;
						}
						break;
				}
				break;
			}

			case 3: {
				switch (subMode) {
					case 0:
						// Equipment slot view. cursor 0 to 7 matches the slotPos layout in
						// drawEquipGrid: 0 at the top, 1 to 4 in two columns, and 5 to 7 along the
						// bottom row.
						if (BattleScreen.showOverlay) {
							if (AppHost.isPressed(12304)) {
								clearMessageFlag();
							}
						}
						else {
							// Moving with the 2 key: 0 goes to 1, the pairs 1/2 and 3/4 swap, 5
							// wraps to 7, and 6 or 7 steps back one place.
							if (AppHost.isPressed(2)) {
								if (cursor == 0) {
									cursor = 1;
								}
								else if (cursor > 0 && cursor < 5) {
									cursor = cursor % 2 == 0 ? cursor - 1 : cursor + 1;
								}
								else if (cursor == 5) {
									cursor = 7;
								}
								else if (cursor > 5) {
									cursor--;
								}
								// The bag shown below follows the cursor, so every move recounts
								// its items.
								recountItems();

							}
							else if (AppHost.isPressed(8)) {
								// Moving with the 8 key: from slot 0 it leaves to the tab bar, and
								// from the other slots it climbs toward slot 0.
								if (cursor == 0) {
									cursor = 0;
									changeMode(0);
								}
								else if (cursor == 1 || cursor == 2)  {
									cursor = 0;
								}
								else if ( cursor == 3 || cursor == 4 ) {
									cursor -= 2;
								}
								else if (cursor == 7) {
									cursor = 4;
								}
								else if (cursor == 5){
									cursor = 3;
								}
								else if (cursor == 6){
									cursor = 0;
								}

								recountItems();

							}
							else if (AppHost.isPressed(4)) {
								// Moving with the 4 key goes down the layout. From the bottom row
								// (5 to 7) it enters the bag grid, and setSubMode falls back to
								// the slot view if the bag is empty.
								if (cursor == 0) {
									cursor = 1;
								}
								else if (cursor == 1 || cursor == 2){
									cursor += 2;
								}
								else if (cursor == 3 ) {
									cursor = 5;
								}
								else if (cursor == 4) {
									cursor = 7;
								}
								else {
									setSubMode(1);
									recountItems();
								}
								recountItems();
							}
							else if (AppHost.isPressed(1)) {
								// Mirror of the 2 key: 0 goes to 2, the pairs swap, 7 wraps to 5,
								// and 5 or 6 step forward one place.
								if (cursor == 0) {
									cursor = 2;
								}
								else if (cursor > 0 && cursor < 5) {
									cursor = cursor % 2 == 0 ? cursor - 1 : cursor + 1;
								}
								else if (cursor == 7) {
									cursor = 5;
								}
								else if (cursor > 4) {
									cursor++;
								}
								recountItems();

							}
							else if (AppHost.isPressed(8192)) {
								// Leaving resets the cursor and the bag count so the page opens
								// fresh next time.
								cursor = 0;
								recountItems();

								changeMode(0);
							}
							else if (AppHost.isPressed(4112)) {
								setSubMode(1);
								recountItems();

							}
						}
						break;

					case 1: {
						int bagIndex;
						// Bag number is the slot cursor + 1, except that the last slot (cursor 7)
						// uses bag 9.
						if ( (bagIndex = cursor + 1) == 8 ) {
							bagIndex = 9;
						}
						if (BattleScreen.showOverlay) {
							if (AppHost.isPressed(12304)) {
								clearMessageFlag();
								escapePending = true;
							}
						}
						else if (AppHost.isPressed(8)) {
							if (subCursor == 0) {
								setSubMode(0);
							}
							else {
								subCursor--;
							}
						}
						else if (AppHost.isPressed(4)) {
							// The grid is six wide and the cell index is subCursor × 6 + quantity.
							// Moving down is allowed only if the cell below holds an entry within
							// itemCount.
							if ((subCursor + 1) * 6 + quantity < itemCount) {
								subCursor++;

							}
						}
						else if (AppHost.isPressed(2)) {
							if (quantity > 0) {
								quantity--;
							}
						}
						else if (AppHost.isPressed(1)) {
							// Moving right only goes on while a later entry exists, and stops at
							// column 5.
							if (subCursor * 6 + quantity < itemCount - 1) {
								quantity = ++quantity > 5 ? 5 : quantity;
							}
						}
						else if (AppHost.isPressed(4112) && subCursor * 6 + quantity < itemCount) {
							switch (bagIndex) {
								case 9:
									switch (AssetLoader.itemData[bagIndex][Hero.bagItems[bagIndex][subCursor * 6 + quantity][1]][4]) {
										case 0:
											price = 1;
											selectedItems = Hero.bagItems[bagIndex][subCursor * 6 + quantity];
											setSubMode(2);
											break;
									}
									break;
								default:
									price = 0;
									selectedItems = Hero.bagItems[bagIndex][subCursor * 6 + quantity];
									setSubMode(2);
									break;
							}

						}
						else if (AppHost.isPressed(8192)) {
							setSubMode(0);
						}
						break;
					}

					case 2:
						if (BattleScreen.showOverlay) {
							if (AppHost.isPressed(12304)) {
								clearMessageFlag();
								escapePending = true;
							}
						}
						else if (AppHost.isPressed(8)) {
							// resultCode is the highlighted option here, wrapping within the row
							// that price selects.
							resultCode = --resultCode < 0 ? subMenuOptions[price].length - 1
									: resultCode;

						}
						else if (AppHost.isPressed(4)) {
							resultCode = ++resultCode >= subMenuOptions[price].length ? 0
									: resultCode;
						}
						else if (AppHost.isPressed(4112)) {
							// Runs the action code of the highlighted option.
							switch (subMenuOptions[price][resultCode]) {
								case 3:
									// Column 3 of the entry must be below 3 to open subMode 3;
									// otherwise a refusal message is shown.
									if ( selectedItems[ 3 ] < 3 ) {
										setSubMode(3);
									}
									else {
										MessageBox.getInstance().show(5, "不可继续强化!".toCharArray());
									}
									break;

								case 6:
									// Column 1 of the item's itemData is its required level.
									// Equipping needs Hero.level at least that high.
									if (AssetLoader.itemData[selectedItems[0]][selectedItems[1]][1] <= Hero.level) {
										Hero.getInstance().equip(selectedItems);
										recountItems();
										MessageBox.getInstance().show(5, "装备成功！".toCharArray());
									}
									else {
										MessageBox.getInstance().show(5, "等级不足,无法装备！".toCharArray());
									}
									// Goes back to the slot view when the popup was opened for an
									// equipment item (price 0), and to the bag grid otherwise.
									setSubMode(price == 0 ? 0 : 1);
									break;

								case 7:
									// The item is used only while current HP is below
									// Hero.player.getCount(7); otherwise nothing is spent.
									if (Hero.player.currentHp < Hero.player.getCount((byte) 7)) {
										Hero.getInstance().useItem(selectedItems[0],
												selectedItems[1]);
										recountItems();
										MessageBox.getInstance().show(5, "物品使用成功！".toCharArray());
									}
									else {
										MessageBox.getInstance().show(5, "生命值已满！".toCharArray());
									}
									setSubMode(price == 0 ? 0 : 1);
									break;

								case 9:
									// Sells one item for itemData column 2 × count × 5. With count
									// at 1 and a column value of 12, that gives 60 gold.
									Hero.addGold(
											AssetLoader.itemData[selectedItems[0]][selectedItems[1]][2] * count * 5);
									Hero.getInstance().removeItem(selectedItems[0],
											selectedItems[1], 1);
									MessageBox.getInstance().show(5, "出售成功！".toCharArray());
									recountItems();
									setSubMode(1);
									break;

								default:
									// Any other action code closes the popup and asks
									// drawEquipGrid for a one-time repaint.
									escapePending = true;
									setSubMode(0);
									break;

							}

						}
						else if (AppHost.isPressed(8192)) {
							setSubMode(price == 0 ? 0 : 1);
						}
						break;
				}
				break;
			}

			case 4: {
				// Held keys scroll the map 6 pixels per frame, one direction at a time because of
				// the else-if chain.
				if (AppHost.isHeld(8)) {
					scrollY -= 6;
				}
				else if (AppHost.isHeld(4)) {
					scrollY += 6;
				}
				else if (AppHost.isHeld(2)) {
					scrollX -= 6;
				}
				else if (AppHost.isHeld(1)) {
					scrollX += 6;
				}
				else if (AppHost.isPressed(8192)) {
					changeMode(0);
				}
				break;
			}

			case 5: {
				switch (subMode) {
					case 0:
						if (BattleScreen.showOverlay) {
							if (AppHost.isPressed(12304)) {
								clearMessageFlag();
							}
						}
						else if (AppHost.isPressed(8)) {
							// Upgrade slots form two columns of five: 0 to 4 on the left and 5 to
							// 9 on the right. From the top of either column the page is left, and
							// setting cursor to -1 after changeMode hides the highlight in
							// drawUpgradeSlots.
							if (cursor == 0 || cursor == 5) {
								changeMode(0);
								cursor = -1;
							}
							else {
								cursor--;
							}
						}
						else if (AppHost.isPressed(4)) {
							if (cursor == 4 || cursor == 9 ) {
								break;
							}

							cursor++;
						}
						else if (AppHost.isPressed(2)) {
							// The 2 and 1 keys both switch to the same row in the other column: 3
							// becomes 8 and 8 becomes 3.
							cursor = cursor > 4 ? cursor - 5 : cursor + 5;
						}
						else if (AppHost.isPressed(1)) {
							cursor = cursor > 4 ? cursor - 5 : cursor + 5;
						}
						else if (AppHost.isPressed(4112)) {
							if (upgradeLevels[cursor][0] >= 8) {
								MessageBox.getInstance().show(5, "无法再次进化!".toCharArray());
							}
							else {
								// price 3 selects options row 3, whose only action is upgrade (3).
								price = 3;
								subMode = 1;
							}
						}
						else if (AppHost.isPressed(8192)) {
							changeMode(0);
						}
						break;

					case 1:
						if (BattleScreen.showOverlay) {
							if (AppHost.isPressed(12304)) {
								clearMessageFlag();
								escapePending = true;
							}
						}
						else if (AppHost.isPressed(8)) {
							resultCode = --resultCode < 0 ? subMenuOptions[price].length - 1
									: resultCode;
						}
						else if (AppHost.isPressed(4)) {
							resultCode = ++resultCode >= subMenuOptions[price].length ? 0
									: resultCode;
						}
						else if (AppHost.isPressed(4112)) {
							switch (subMenuOptions[price][resultCode]) {
								case 3:
									if (upgradeLevels[cursor][0] < 8) {
										if (cursor > 4) {
											// Only the slot right after a track's furthest
											// unlocked one is allowed. With upgradeSlots at {0,
											// 5}, cursor 1 and cursor 6 pass, and every other slot
											// is refused.
											if (cursor != upgradeSlots[1] + 1) {
												MessageBox.getInstance().show(5, "暂时不可强化!".toCharArray());
												subMode = 0;
												break;
											}
										}
										else if (cursor != upgradeSlots[0] + 1) {
											MessageBox.getInstance().show(5, "暂时不可强化!".toCharArray());
											subMode = 0;
											break;
										}
										// The current level × base cost is checked and charged,
										// and then the level is raised.
										if ( Hero.gold >= upgradeLevels[cursor][0] * upgradeLevels[cursor][1]) {
											if (cursor > 4) {
												// The upgraded slot becomes the track's new furthest
												// one, which unlocks the next slot.
												upgradeSlots[1] = (short) cursor;
											}
											else {
												upgradeSlots[0] = (short) cursor;
											}
											Hero.gold -= upgradeLevels[cursor][0]
													* upgradeLevels[cursor][1];
											upgradeLevels[cursor][0]++;
											MessageBox.getInstance().show(5, "强化成功!".toCharArray());
										}
										else {
											MessageBox.getInstance().show(5, "金钱不足!".toCharArray());
										}
									}
									else {
										MessageBox.getInstance().show(5, "不可继续强化!".toCharArray());
									}
									subMode = 0;
									break;
							}
						}
						else if (AppHost.isPressed(8192)) {
							subMode = 0;
						}
						break;
				}
				break;
			}

			case 6: {
				switch (subMode) {
					case 0:
						// Shop page 6: cursor is the row and subCursor the column of a six-wide
						// grid over GameData.shopItems[0].
						if (AppHost.isPressed(8)) {
							if (cursor == 0) {
								changeMode(0);
							}
							else {
								cursor--;
							}
						}
						else if (AppHost.isPressed(4)) {
							if ((cursor + 1) * 6 + subCursor < itemCount) {
								cursor++;
							}
						}
						else if (AppHost.isPressed(2)) {
							// At column 0, moving left wraps to column 5 only if the row has an
							// entry after cell 5; otherwise it stays at 0.
							subCursor = --subCursor < 0
									? cursor * 6 + 5 < itemCount - 1 ? 5 : 0
									: subCursor;
						}
						else if (AppHost.isPressed(1)) {
							if (cursor * 6 + subCursor < itemCount - 1) {
								// Moving right needs a later entry to exist, and wraps from column
								// 5 back to 0 in the same row.
								subCursor = ++subCursor > 5 ? 0 : subCursor;
							}
						}
						else if (AppHost.isPressed(4112) && cursor * 6 + subCursor < itemCount) {
							subMode = 1;
							quantity = 1;
							// Opens the quantity dialog at 1 item, priced at itemData column 2 ×
							// 20. A column value of 3 gives 60 gold.
							price = AssetLoader.itemData[ GameData.shopItems[ 0 ][ cursor * 6 + subCursor ][ 0 ] ][ GameData.shopItems[ 0 ][ cursor * 6 + subCursor ][ 1 ] ][ 2 ] * 20;
						}
						else if (AppHost.isPressed(8192)) {
							changeMode(0);
						}
						break;

					case 1:
						if (BattleScreen.showOverlay) {
							if (AppHost.isPressed(12304)) {
								clearMessageFlag();
								// A failed purchase (1) and a successful one (2) both go back to
								// the grid once the message is dismissed.
								switch (resultCode) {
									case 1:
										subMode = 0;
										break;
									case 2:
										subMode = 0;
										break;
								}

							}
						}

						else if (AppHost.isPressed(2)) {
							// Quantity runs from 1 to 100 and wraps both ways, for example 1 down
							// to 100. The total is recomputed on each change.
							quantity = --quantity <= 0 ? 100 : quantity;

							price = quantity
									* AssetLoader.itemData[ GameData.shopItems[ 0 ][ cursor * 6 + subCursor ][ 0 ] ][ GameData.shopItems[ 0 ][ cursor * 6 + subCursor ][ 1 ] ][ 2 ] * 20;
						}
						else if (AppHost.isPressed(1)) {
							quantity = ++quantity > 100 ? 1 : quantity;
							price = quantity
									* AssetLoader.itemData[ GameData.shopItems[ 0 ][ cursor * 6 + subCursor ][ 0 ] ][ GameData.shopItems[ 0 ][ cursor * 6 + subCursor ][ 1 ] ][ 2 ] * 20;
						}
						else if (AppHost.isPressed(4112)) {
							// Checks the whole total before anything is charged. On success gold
							// is taken and the items are added as one key.
							if ( Hero.gold < price) {
								MessageBox.getInstance().show(5, "金钱不足！".toCharArray());
								resultCode = 1;
								break;
							}

							MessageBox.getInstance().show(5, "购买成功！".toCharArray());
							Hero.addGold(-price);
							Hero.getInstance().addItem(AssetLoader.makeItemKey(GameData.shopItems[0][cursor * 6 + subCursor][0], GameData.shopItems[0][cursor * 6 + subCursor][1], quantity));

							resultCode = 2;
						}
						else if (AppHost.isPressed(8192)) {
							subMode = 0;
						}
						break;
				}
				break;
			}

			case 7: {
				// While a message is up, the MessageBox is updated each frame, and once the
				// overlay closes the battle screen is asked to redraw.
				if (BattleScreen.showOverlay) {
					MessageBox.getInstance().update();
					if (!BattleScreen.showOverlay) {
						BattleScreen.requestRedraw();
					}
					break;
				}

				if (AppHost.isPressed(8)) {
					if (cursor <= 0) {
						changeMode(0);
					}
					else {
						cursor--;
					}
				}
				else if (AppHost.isPressed(4) && itemCount > 0) {
					// Clamps the cursor to the last entry, and to 0 if the list is empty.
					cursor = ++cursor > itemCount - 1 ? (byte) (itemCount - 1 < 0 ? 0 : itemCount - 1) : cursor;
				}
				else if (AppHost.isPressed(8192)) {
					changeMode(0);
				}
				break;
			}
		}
	}

	private void recountItems( )
	{
		// itemCount becomes the index of the last entry with a non-zero count (column 2) plus one.
		// Empty entries before it still count: counts {5,0,2,0,0} give 3.
		itemCount = 0;

		int bagIndex;
		if ( (bagIndex = cursor + 1) == 8 ) {
			bagIndex = 9;
		}

		for (int j = Hero.bagItems[bagIndex].length - 1; j >= 0; j--) {
			if ( Hero.bagItems[bagIndex][j][2] != 0) {
				itemCount = j + 1;
				break;
			}
		}
		// Also resets the scroll and the grid cursor, because the bag may have changed.
		scrollRow = 0;
		subCursor = quantity = 0;
	}

	private void drawEquipGrid(Graphics graphics)
	{
		// Same cursor-to-bag mapping as in updateMenus: cursor 7 gives bag 9.
		int bagIndex = cursor + 1;
		if ( bagIndex == 8 ) {
			bagIndex = 9;
		}
		dispatch: {
			// For these subModes the grid and the slots are drawn on every redraw.
			switch (subMode) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 8:
				case 9:
					break;
				default:
					// other sub modes redraw the grid only once after a dismissed dialog
					if (escapePending) {
						escapePending = false;
						break;
					}
					break dispatch;
			}

			short[] entry = null;
			switch (subMode) {
				case 0:
					// cursor can be -1 when this is reached from page 5, so it is clamped before
					// indexing the slots.
					if (cursor < 0) {
						cursor = 0;
					}
					// cursor 8 has no slot, so entry stays null and the detail fields are zeroed
					// below instead.
					if (cursor != 8) {
						entry = Hero.equipSlots[cursor + 1];
					}
					break;
				case 1:
					entry = Hero.bagItems[bagIndex][subCursor * 6 + quantity];
					break;
				default:
					entry = selectedItems;
					break;
			}
			if (subMode == 0 && cursor == 8) {
				scrollX = extraCount = 0;
			}
			else {
				// Type and id go into scrollX and scrollY for the detail panel in render. A
				// scrollX of 0 there means nothing is selected.
				scrollX = entry[0];
				scrollY = entry[1];
				extra = entry[3];
				extraCount = entry[4];
			}
			scrollRow = subCursor - 1;

			// Keeps the selected row second of three visible rows, within 0 to rows - 3. With
			// itemCount 25 there are (25 + 5) / 6 = 5 rows, so subCursor 4 gives 3, clamped to 2.
			scrollRow = scrollRow <= 0?0:scrollRow > (itemCount + 5) / 6 - 3 && (itemCount + 5) / 6 - 3 >= 0?(itemCount + 5) / 6 - 3:scrollRow;
			
			short[][] list = Hero.bagItems[bagIndex];
			for( byte row = 0; row < 3; row++) {
				for( byte col = 0; col < 6; col++) {
					final int leftX = 48;
					final int topY = 183;
					final int colOffset = 26;
					final int rowOffset = 24;
					int cellX = leftX + col * colOffset;
					int cellY = topY + row * rowOffset;

					// Cells past the end of the bag array are left blank.
					if ( (scrollRow + row) * 6 + col < list.length) {
						drawCountedIcon( graphics, list[(scrollRow + row) * 6 + col][0], list[(scrollRow + row) * 6 + col][1], list[(scrollRow + row) * 6 + col][2], cellX, cellY );
					}
				}
			}

			// x, y pairs for the eight slot icons, which are drawn offset by (32, 51).
			short[] slotPos = {
				82, 19,
				35, 40,
				128, 40,
				35, 73,
				128, 73,
				53, 105,
				85, 105,
				117, 105,
			};

			for( byte slot = 0; slot < 8; slot++) {
				int slotX = 32 + slotPos[ (slot << 1) ];
				int slotY = 51 + slotPos[ (slot << 1) + 1 ];

				// The last slot always shows the icon for type 9, id 0.
				if ( slot == 7 ) {
					drawIcon(graphics, 9, 0, slotX, slotY);
				}
				else {
					drawIcon(graphics, Hero.equipSlots[slot + 1][0], Hero.equipSlots[slot + 1][1], slotX, slotY);
				}
			}

			if( mode == 3 ) {
				if ( subMode == 0 ) {
					// Frame 100 is centred on its point, so the +8 and +10 move the highlight onto
					// the middle of the slot icon.
					drawFrame(graphics, 100, 32 + slotPos[cursor << 1] + 8, 51 + slotPos[ (cursor << 1) + 1 ] + 10, 30, 30);
				}
				else {
					// Highlights the cell at its visible row, subCursor - scrollRow.
					drawFrame(graphics, 100, 56 + quantity * 26, 192 + (subCursor - scrollRow) * 22, 26, 24);
				}
			}
		}

		switch (subMode) {
			case 2:
				// The popup height grows 24 pixels per option. With two options it sits at y = 145
				// - 24 - 42 = 79, 92 pixels tall, with the options at y 106 and 130.
				drawFrame(graphics, 15, 56, 145 - (24 * subMenuOptions[price].length >> 1) - 42, 128,
						44 + 24 * subMenuOptions[price].length);

				drawYesNo(graphics, 56, 145 - (24 * subMenuOptions[price].length >> 1) - 42, 128,
						44 + 24 * subMenuOptions[price].length);

				for (byte b = 0; b < subMenuOptions[price].length; b++) {
					graphics.setColor(b == resultCode ? 16705972 : 10385735);
					Draw.drawSprite(graphics, spriteTable[5][subMenuOptions[price][b] - 3], -1, 120,
							130 - ((subMenuOptions[price].length >> 1) - b) * 24, 2);
				}
				break;
		}
	}

	private void setSubMode( int mode )
	{
		// Loops so that entering the bag grid with an empty bag falls straight back to the slot
		// view.
		while ( true ) {
			subMode = mode;

			switch ( mode ) {
			case 1:
				// Resets the grid cursor when it points past the last entry.
				if (subCursor * 6 + quantity >= itemCount) {
					subCursor = 0;
					quantity = 0;
				}

				if (itemCount <= 0) {
					mode = 0;
					continue;
				}
				break;
			case 9:
				count = 1;
				break;
			}
			break;
		}

		// Refreshes the HUD on every subMode change.
		Hero.player.refreshHud();
	}

	private void drawMap( Graphics graphics )
	{
		short first = 0;
		int span = 0;

		for (int r = 0; r < regionData.length; r++) {
			// The last region whose [start, end) holds targetStage wins. span includes the end
			// tile, so start 4 and end 7 draw tiles 4 to 7.
			if ( GameData.targetStage >= regionData[r][0] && GameData.targetStage < regionData[r][1]) {
				first = regionData[r][0];
				span = regionData[r][1] - regionData[r][0] + 1;
			}
		}

		// Tiles are 30 pixels square, drawn shifted by the scroll and 25 pixels up, and clipped to
		// the map panel.
		drawFrame(graphics, 4, 45, 83, 150, 124);
		graphics.setClip(48, 86, 144, 118);
		// First pass: a 1-pixel outer border one pixel larger than each tile.
		for (int j = first; j < first + span; j++) {
			graphics.setColor(14203016);
			graphics.drawRect(tileRects[j][0] * 30 - scrollX - 1, -25 + tileRects[j][1] * 30 - scrollY - 1, tileRects[j][2] * 30 + 2, tileRects[j][3] * 30 + 2);
		}

		// Second pass: two inner outlines for each tile.
		for (int j = first; j < first + span; j++) {
			graphics.setColor(7353876);
			graphics.drawRect(tileRects[j][0] * 30 - scrollX, -25 + tileRects[j][1] * 30 - scrollY, tileRects[j][2] * 30, tileRects[j][3] * 30);
			graphics.setColor(13339725);
			graphics.drawRect(tileRects[j][0] * 30 - scrollX + 1, -25 + tileRects[j][1] * 30 - scrollY + 1, tileRects[j][2] * 30 - 2, tileRects[j][3] * 30 - 2);
		}

		// Third pass: the fill colour shows state. The target stage and tiles flagged -2 get their
		// own colours, and all others share a default.
		for (int j = first; j < first + span; j++) {
			if ( GameData.targetStage == j) {
				graphics.setColor(239);
			}
			else if (tileRects[j][4] == -2) {
				graphics.setColor(61184);
			}
			else {
				graphics.setColor(16310416);
			}
			graphics.fillRect(tileRects[j][0] * 30 - scrollX + 2, -25 + tileRects[j][1] * 30 - scrollY + 2, tileRects[j][2] * 30 - 3, tileRects[j][3] * 30 - 3);
		}

		// Restores the clip to the whole menu panel before the legend is drawn.
		graphics.setClip(32, 56, 176, 208);

		// Legend: two coloured squares with labels. Their colours are the ones used for the target
		// stage and for flagged tiles.
		graphics.setColor(239);
		graphics.fillRect(51, 207, 16, 16);
		Draw.drawText(graphics, "主角", 76, 207, 20, 10385735);

		graphics.setColor(61184);
		graphics.fillRect(149, 207, 16, 16);
		Draw.drawText(graphics, "任务", 174, 207, 20, 10385735);
	}

	public final void initMode( int mode )
	{
		// Called when the tab changes, so each page's data is ready before render or updateMenus
		// reads it.
		switch (mode) {

			case 2:
				itemCount = 0;
				// Counts first so the array can be sized exactly, then fills it in a second pass
				// with the same test. A negative skillTable column 1 is a flag bit index: -3 tests bit
				// 1 << 3 = 8 in Hero.flags. A value of 0 or more is a minimum level.
				for (short j = 0; j < GameData.skillTable.length; j++) {
					if ( GameData.skillTable[j][1] < 0 ) {
						if ( ( Hero.flags & ( 1 << -GameData.skillTable[j][1] ) ) != 0) {
							itemCount++;
						}
					}
					else if ( GameData.skillTable[j][1] <= Hero.level) {
						itemCount++;
					}
				}

				selectedItems = new short[itemCount];
				itemCount = 0;

				for (short j = 0; j < GameData.skillTable.length; j++) {
					if ( GameData.skillTable[j][1] < 0 ) {
						if ( ( Hero.flags & ( 1 << -GameData.skillTable[j][1] ) ) != 0) {
							selectedItems[itemCount] = j;
							itemCount++;
						}
					}
					else if ( GameData.skillTable[j][1] <= Hero.level) {
						selectedItems[itemCount] = j;
						itemCount++;
					}
				}

				scrollX = scrollY = 0;
				break;

			case 3:
				recountItems();
				break;

			case 4:
				// Starts the map near the player. The position is scaled by 3/64, so posX 640 adds
				// 30.
				scrollX = -120 + tileRects[ GameData.stageNumber ][ 0 ] + ( Hero.player.posX * 3 >> 6 );
				scrollY = -176 + tileRects[ GameData.stageNumber ][ 1 ] + ( Hero.player.posY * 3 >> 6 );

				break;

			case 6:
				// The shop page shows all of row 0 of shopItems.
				itemCount = GameData.shopItems[0].length;
				break;

			case 7:
				itemCount = 0;
				// Counts collected entries from index 1: those with a count from 1 to 98, or
				// exactly -1.
				for (byte b = 1; b < GameData.tableA.length; b++) {
					if (GameData.itemCounts[ b ] > 0 && GameData.itemCounts[ b ] < 99 || GameData.itemCounts[ b ] == -1) {
						itemCount++;
					}
				}

				selectedItems = new short[itemCount];
				int index = 0;

				// Fills in two passes from the highest index down: first the counted entries, then
				// those marked -1, so -1 entries come last.
				for (byte b = (byte) (GameData.tableA.length - 1); b > 0; b--) {
					if (GameData.itemCounts[ b ] > 0 && GameData.itemCounts[ b ] < 99) {
						selectedItems[index] = b;
						index++;
					}
				}

				for (byte b = (byte) (GameData.tableA.length - 1); b > 0; b--) {
					if (GameData.itemCounts[ b ] == -1) {
						selectedItems[index] = b;
						index++;
					}
				}
		}
	}

	/**
	 * Volume steps run from 0 to 8. The sound is re-applied only when the level actually changes.
	 */
	public static void adjustVolume() {
		if (AppHost.isPressed(1)) {
			if ( GameState.volumeLevel < 8) {
				GameState.volumeLevel++;
				GameState.applyVolume( GameState.currentSound );
			}
		}
		else if (AppHost.isPressed(2)) {
			if ( GameState.volumeLevel > 0) {
				GameState.volumeLevel--;
				GameState.applyVolume( GameState.currentSound );
			}
		}
	}

	private void resetCursors( )
	{
		// Clears every cursor, choice and result field and returns to the system menu's top level.
		mode = subMode = menuIndex = cursor = subCursor = quantity = price = resultCode = 0;
	}

	public final void changeMode( int mode ) {

		while ( true ) {
			// Each mode change clears all cursors and choices. Mode 0 asks the battle screen to
			// redraw, and the skills page starts with subCursor 1.
			this.mode = (byte) mode;
			subMode = cursor = subCursor = quantity = price = resultCode = 0;

			switch (mode) {
				case 0:
					BattleScreen.requestRedraw();
					break;

				case 2:
					// itemCount comes from the last initMode call. With no learned skills, the
					// skills page is skipped and the loop falls back to mode 0.
					if (itemCount == 0) {
						mode = 0;
						continue;
					}

					subCursor = 1;
					break;
			}

			break;
		}

		// The static page must be rebuilt for the new mode.
		needsRedraw = true;
	}

	// each command starts with its type, followed by the type's arguments
	private void runCommands(Graphics graphics, short[][] commands, int commandCount)
	{
		// Only the first commandCount rows are run, because the arrays built in render are sized
		// for every command and the tail is left empty.
		for (int k = 0; k < commandCount; k++) {
			// The line positions start fresh for each command, so type 7 offsets add up only
			// within a single command.
			int lineX = 0;
			int lineY = 0;

			switch (commands[k][0]) {

				case 0: {
					short x = commands[k][1];
					short y = commands[k][2];
					short w = commands[k][3];
					short h = commands[k][4];

					// Type 0: {x, y, w, h, colour indexes...} fills nested bands, one per colour.
					int[] colors = new int[commands[k].length - 5];
					for (int j = 0; j < colors.length; j++) {
						colors[j] = palette[commands[k][j + 5]];
					}

					fillBands(graphics, x, y, w, h, colors);
					break;
				}
				case 1: {
					// The first argument packs columns × 100 + rows: 203 means 2 columns and 3
					// rows of filled boxes, spaced w + gapX apart and h + gapY apart.
					int count = commands[k][1] / 100;
					int rows = commands[k][1] % 100;

					short x = commands[k][2];
					short y = commands[k][3];
					short w = commands[k][4];
					short h = commands[k][5];
					short gapX = commands[k][6];
					short gapY = commands[k][7];

					int[] colors = new int[commands[k].length - 8];
					for (int j = 0; j < colors.length; j++) {
						colors[j] = palette[commands[k][j + 8]];
					}

					for (int r = 0; r < rows; r++) {
						for (int c = 0; c < count; c++) {
							fillBands(graphics, x + c * (w + gapX), y + r * (h + gapY), w, h, colors);
						}
					}
					break;
				}
				case 3: {
					short number = commands[k][1];
					short x = commands[k][2];
					short y = commands[k][3];
					short style = commands[k][4];
					short sizeIndex = commands[k][5];

					// Type 3 draws a number, and its last argument is a slotCounts index.
					Draw.drawNumber(graphics, number, x, y, style, slotCounts[sizeIndex]);
					break;
				}
				case 4: {
					short x = commands[k][1];
					short y = commands[k][2];
					short w = commands[k][3];
					short h = commands[k][4];

					utilImages.drawRegion(graphics, x, y, w, h);
					break;
				}
				case 5: {
					short frame = commands[k][1];
					short x = commands[k][2];
					short y = commands[k][3];

					utilImages.drawFrame(graphics, frame, x, y);
					break;
				}

				case 7: {
					// Type 7 draws pairs of {offset, length} plus a colour. Orientation 0 draws
					// horizontal lines at the fixed y in column 3, each starting at the running x
					// plus its offset. Otherwise the lines are vertical at the fixed x in column
					// 2, and the running y starts from column 3.
					short orientation = commands[k][1];
					int length = commands[k].length - 4;
					for (int j = 0; j < length >> 1; j++) {
						graphics.setColor(palette[commands[k][4 + (j << 1) + 1]]);
						if (orientation == 0) {
							int endX = (lineX += commands[k][2 + (j << 1)]) + commands[k][4 + (j << 1)];
							short rowY;
							lineY = rowY = commands[k][3];
							graphics.drawLine(lineX, lineY, endX, rowY);
						}
						else {
							if (j == 0) {
								lineY += commands[k][3];
							}
							else {
								lineY += commands[k][2 + (j << 1)];
							}
							int endY = lineY + commands[k][4 + (j << 1)];
							short columnX;
							lineX = columnX = commands[k][2];
							graphics.drawLine(lineX, lineY, columnX, endY);
						}
					}
					break;
				}
				case 8: {
					// Type 8 tiles one utilImages frame: {1,2,8,203,11,58,70,95,39} draws frame 11
					// in 2 columns and 3 rows from (58,70), stepping 95 and 39.
					int count = commands[k][1] / 100;
					int rows = commands[k][1] % 100;
					short frame = commands[k][2];
					short x = commands[k][3];
					short y = commands[k][4];
					short stepX = commands[k][5];
					short stepY = commands[k][6];

					for (int r = 0; r < rows; r++) {
						for (int c = 0; c < count; c++) {
							utilImages.drawFrame(graphics, frame, x + c * stepX, y + r * stepY);
						}
					}
					break;
				}
				case 9: {
					short x = commands[k][1];
					short y = commands[k][2];
					short w = commands[k][3];
					short h = commands[k][4];

					// Type 9 draws one outline per colour, each inset by one more pixel.
					int[] colors = new int[commands[k].length - 5];
					for (int j = 0; j < colors.length; j++) {
						colors[j] = palette[commands[k][j + 5]];
						graphics.setColor(colors[j]);
						graphics.drawRect(x + j, y + j, w - (j << 1), h - (j << 1));
					}
					break;
				}
				case 10: {
					short table = commands[k][1];
					short first = commands[k][2];
					short count = commands[k][3];
					short style = commands[k][4];
					int sx = commands[k][5];
					int sy = commands[k][6];
					short dx = commands[k][7];
					short dy = commands[k][8];
					short anchor = commands[k][9];

					// Type 10 adds the step before each draw, so the first sprite is offset once.
					// {1,1,10,1,0,4,0,55,58,0,19,0} draws sprites 0 to 3 of table 1 at y 77, 96,
					// 115 and 134.
					for (int j = 0; j < count; j++) {
						sx += dx;
						sy += dy;

						Draw.drawSprite(graphics, spriteTable[table][j + first], style, sx, sy, anchor);
					}
					break;
				}
			}
		}
	}

	public final void render( Graphics graphics )
	{
		// The static page is rebuilt only after a key or a mode change. The animated parts below
		// are drawn every call.
		if ( needsRedraw ) {


			int length;
			// Splits drawCommands into shared rows (page 0) and rows for the current tab,
			// stripping the two leading columns so runCommands sees the type first. The shared
			// rows are drawn first, under the page.
			short[][] baseCommands = new short[length = drawCommands.length][];
			short[][] pageCommands = new short[ length ][];
			int i = 0;
			int j = 0;

			for (int k = 0; k < length; k++) {

				if (drawCommands[k][1] == 0) {
					baseCommands[i] = new short[drawCommands[k].length - 2];

					System.arraycopy(drawCommands[k], 2, baseCommands[i], 0, baseCommands[i].length);

					i += 1;
				}
				else if ( drawCommands[k][1] == menuIndex + 1) {
					pageCommands[j] = new short[drawCommands[k].length - 2];

					System.arraycopy(drawCommands[k], 2, pageCommands[j], 0, pageCommands[j].length);

					j += 1;
				}

			}

			runCommands(graphics, baseCommands, i);
			runCommands(graphics, pageCommands, j);



			// In the tab bar the page is chosen by the tab. Inside a page it is chosen by mode, so
			// both paths use the same drawers.
			switch (mode) {
				case 0:
					switch (menuIndex + 1) {
						case 1:
							drawStatIcons(graphics);
							break;
						case 2:
							drawSkillMenu(graphics);
							break;
						case 3:
							drawEquipGrid(graphics);
							break;
						case 4:
							drawMap(graphics);
							break;
						case 5:
							drawUpgradeSlots(graphics);
							break;
						case 6:
							drawShop(graphics);
							break;
					}
					break;
				case 1:
					drawStatIcons(graphics);
					break;
				case 2:
					drawSkillMenu(graphics);
					break;
				case 3:
					drawEquipGrid(graphics);
					break;
				case 4:
					drawMap(graphics);
					break;
				case 5:
					drawUpgradeSlots(graphics);
					break;
				case 6:
					drawShop(graphics);
					break;
			}

			needsRedraw = false;
		}

		// Stats page: animates the player preview each frame within a clipped box, with the frame
		// counter wrapping at the frame count of objects[0] animation 1. The return skips the
		// later parts.
		if ((mode == 1 || menuIndex + 1 == 1) && subMode == 0 && !BattleScreen.showOverlay) {
			Draw.setClipEnabled(true);
			Draw.clipTo(0x84, 0x47, 0x3c, 0x50);
			animFrame = ++animFrame > BattleScreen.objects[0].frameCount(1) - 1 ? 0 : animFrame;
			utilImages.drawFrame(graphics, 0x10, 0xa2, 0x8f);
			Hero.player.drawAnim( graphics, 1, animFrame, 0xa0, 0x85 );
			Draw.setClipEnabled(false);
			return;
		}

		// Equipment page, in the slot view or the bag grid: animates the player and, in mode 3,
		// draws the detail panel for the entry picked below.
		if ((mode == 3 || menuIndex + 1 == 3) && (subMode == 0 || subMode == 1)) {
			Draw.setClipEnabled(true);
			Draw.clipTo(0x62, 0x5e, 0x34, 0x38);
			utilImages.drawFrame(graphics, 0, 0x78, 0xa0);

			animFrame = ++animFrame > BattleScreen.objects[0].frameCount(1) - 1 ? 0 : animFrame;
			Hero.player.drawAnim(graphics, 1, animFrame, 0x7a, 0x93);

			Draw.setClipEnabled(false);
			int top = 71;
			
			// The panel goes at y 156 while the cursor is on one of the upper slots (0 to 4), and
			// at y 71 otherwise.
			if (cursor < 5 && subMode == 0) {
				top = 156;
			}

			if (mode == 3) {

				short[] entry = null;

				int bagIndex = cursor + 1;

				switch (subMode) {
					case 0:
						if (cursor != 8) {
							entry = Hero.equipSlots[cursor + 1];
						}
						break;
					case 1:
						if (bagIndex == 8) {
							bagIndex = 9;
						}
						entry = Hero.bagItems[bagIndex][subCursor * 6 + quantity];
						break;
					default:
						entry = selectedItems;
						break;
				}
				// scrollX holds the item type set by drawEquipGrid, and type 0 means an empty
				// entry, so no panel is drawn.
				if (scrollX != 0) {
					fillBands(graphics, 44, top, 156, 75, new int[] { palette[0], palette[1], palette[7] });

					drawItemIcon(graphics, scrollX, scrollY, 54, top + 10, 0);

					// Type 9 items skip the level line and the bonus stats.
					if (scrollX != 9) {
						graphics.setColor(6965292);
						Draw.drawSprite(graphics, spriteTable[1][12], -1, 144, top + 10, 0);
						Draw.drawNumber(graphics, AssetLoader.itemData[scrollX][scrollY][1], 119, top + 11, 1, 0);
					}
					graphics.setColor(6965292);

					// Column 5 of itemData is the number of base stats, stored as {stat, value}
					// pairs from column 6, three per row at 64-pixel steps.
					for (int k = 0; k < AssetLoader.itemData[scrollX][scrollY][5]; k++) {
						item = AssetLoader.itemData[scrollX][scrollY][6 + (k << 1)];
						Draw.drawSprite(graphics, spriteTable[2][item], -1, 54 + (k % 3 << 6), top + 40 + k / 3 * 13, 0);
						Draw.drawNumber(graphics, AssetLoader.calcValue(item, AssetLoader.itemData[scrollX][scrollY][7 + (k << 1 )], extra),
							86 + (k % 3 << 6), top + 41 + k / 3 * 13, 1, 0);
					}

					if (scrollX != 9) {
						// Bonus stats continue the base stat numbering so they fall in the next
						// grid cells. They come from entry columns 5 onward and stop at extraCount
						// or at the first 0.
						int k = AssetLoader.itemData[scrollX][scrollY][5];
						graphics.setColor(16711680);
						for ( int m = 0; m < extraCount && entry[m + 5] != 0; m++) {
							item = AssetLoader.itemData[9][entry[m + 5]][6];
							Draw.drawSprite(graphics, spriteTable[2][item], -1, 54 + (k % 3 << 6), top + 40 + k / 3 * 13, 0);
							Draw.drawNumber(graphics, AssetLoader.calcValue(item, AssetLoader.itemData[9][entry[m + 5]][7], 0),
									86 + (k % 3 << 6), top + 41 + k / 3 * 13, 1, 0);
							k++;
						}
					}
				}
			}
			return;
		}

		// Scrolls a long skill description: shakeOffset rises by 1 per frame from -30 to 50 and
		// wraps, and drawItemInfo gets its negative as the y offset.
		if (mode == 2 && subMode == 0 && !BattleScreen.showOverlay && scrollX == 0 && detailsVisible) {
			graphics.setColor(15901319);
			graphics.fillRect(57, 185, 128, 38);
			if (++shakeOffset > 50) {
				shakeOffset = -30;
			}
			Draw.setClip(57, 185, 128, 38);
			drawItemInfo(graphics, -shakeOffset);
			Draw.setClip(-1, -1, -1, -1);
		}
	}

	public final void drawHelpPage( Graphics graphics, int subCursor ){

		drawFrame(graphics, 17, 32, 56, 176, 208);
		drawFrame(graphics, 13, 54, 100, 130, 135);
		Draw.drawText(graphics, "返回", 203, 254, 40, 16439945);
		drawScrollBar(graphics, 140, subCursor, helpText.length - 5, 37, 97);
		Draw.drawSprite(graphics, spriteTable[7][7], 1, 107, 80, 0);

		graphics.setColor(16777215);
		for (byte b = 0; b < 5; b++) {
			if (b + subCursor < helpText.length) {
				graphics.drawString(helpText[ b + subCursor ], 120, 108 + b * 25, 17);
			}
		}
	}

	/**
	 * Same layout as drawHelpPage, but for MainMenu.infoTexts.
	 */
	public final void drawNoticeList( Graphics graphics, int subCursor )
	{
		drawFrame(graphics, 17, 32, 56, 176, 208);
		drawFrame(graphics, 13, 54, 100, 130, 135);
		Draw.drawText(graphics, "返回", 203, 254, 40, 16439945);
		drawScrollBar(graphics, 140, subCursor, MainMenu.infoTexts.length - 5, 37, 97);
		Draw.drawSprite(graphics, MainMenu.sprites[4], 0, 120, 85, 2);

		graphics.setColor(16777215);
		for (byte b = 0; b < 5; b++) {
			if (b + subCursor < MainMenu.infoTexts.length) {
				graphics.drawString(MainMenu.infoTexts[ b + subCursor ], 120, 108 + b * 25, 17);
			}
		}
	}

	private void drawShop( Graphics graphics )
	{
		switch (subMode) {
			case 0:
			case 1:
				fillBands(graphics, 40, 174, 160, 54, new int[] { palette[0], palette[1], palette[7] });

				// The highlight is drawn only when there is a cursor. Icons are laid out six per
				// row, 26 by 24 pixels apart.
				if (cursor >= 0) {
					drawFrame(graphics, 100, 54 + subCursor * 26, 81 + cursor * 24, 22, 22);
				}
				for (byte b = 0; b < itemCount; b++) {
					drawIcon(graphics, GameData.shopItems[0][b][0], GameData.shopItems[0][b][1], 45 + b % 6 * 26, 72 + b / 6 * 24);
				}

				// On page 6 the selected item's details are also shown: icon, itemData column 1,
				// price at column 2 × 20, and its stat pairs two per row.
				if (mode == 6) {
					scrollX = GameData.shopItems[0][cursor * 6 + subCursor][0];
					scrollY = GameData.shopItems[0][cursor * 6 + subCursor][1];

					drawItemIcon(graphics, scrollX, scrollY, 45, 177, 0);
					Draw.drawNumber(graphics, AssetLoader.itemData[scrollX][scrollY][1], 139, 178, 1, 24);
					graphics.setColor(6965292);

					Draw.drawSprite(graphics, spriteTable[1][0], -1, 100, 177, 0);
					Draw.drawSprite(graphics, spriteTable[3][7], -1, 144, 177, 0);
					Draw.drawNumber(graphics, AssetLoader.itemData[scrollX][scrollY][2] * 20, 172, 178, 1, 20);

					for (byte b = 0; b < AssetLoader.itemData[scrollX][scrollY][5]; b++) {
						graphics.setColor(6965292);
						Draw.drawSprite(graphics, spriteTable[2][ AssetLoader.itemData[scrollX][scrollY][6 + (b << 1)] ] ,
							-1, 45 + (b & 1) * 97, 198 + (b >> 1) * 12, 0);
						Draw.drawNumber(graphics, AssetLoader.itemData[scrollX][scrollY][7 + (b << 1)], 85 + (b & 1) * 85, 199 + (b >> 1) * 12, 1, 0);
					}
				}
				Draw.drawNumber( graphics, Hero.gold, 105, 232, 1, 6);
		}

		// subMode 1 adds the quantity dialog over the grid, with the amount and the total from
		// price.
		switch (subMode) {
			case 1:
				drawFrame(graphics, 15, 56, 106, 128, 111);
				drawYesNo(graphics, 56, 106, 128, 111);
				graphics.setColor(6965292);
				Draw.drawSprite(graphics, spriteTable[3][7], -1, 120, 136, 3);
				drawItemIcon(graphics, GameData.shopItems[0][cursor * 6 + subCursor][0], GameData.shopItems[0][cursor * 6 + subCursor][1], 120, 150, 3);
				graphics.setColor(6965292);
				Draw.drawSprite(graphics, spriteTable[3][3], -1, 82, 156, 0);
				Draw.drawSprite(graphics, spriteTable[3][4], -1, 82, 172, 0);
				Draw.drawNumber(graphics, quantity, 144, 162, 1, 3);
				Draw.drawNumber(graphics, price, 154, 177, 1, 3);
		}
	}
	
	public final void openCategory( int categId, int index )
	{
		// Opens a category shop on row index of shopItems. resetCursors already clears subMode, so
		// the later assignment only restates it. showMessageLayer stays set until the 8192 key
		// clears it in updateItemSelect.
		category = categId;
		subCategory = index;
		itemCount = GameData.shopItems[ index ].length;
		resetCursors();
		BattleScreen.showMessageLayer = true;
		subMode = 0;
	}
	
	public final void updateItemSelect() {
	
		// Same grid and quantity controls as shop page 6, but reading the row in subCategory.
		switch (subMode) {
			case 0:
				if (AppHost.isPressed(8)) {
					cursor = --cursor < 0 ? 0 : cursor;
				}
				else if (AppHost.isPressed(4)) {
					if ((cursor + 1) * 6 + subCursor < itemCount) {
						cursor++;
					}
				}
				else if (AppHost.isPressed(2)) {
					subCursor = --subCursor < 0 ? cursor * 6 + 5 < itemCount - 1 ? 5 : 0 : subCursor;

				}
				else if (AppHost.isPressed(1)) {
					if (cursor * 6 + subCursor < itemCount - 1) {
						subCursor = ++subCursor > 5 ? 0 : subCursor;
					}
				}
				else if (AppHost.isPressed(4112) && cursor * 6 + subCursor < itemCount) {
					subMode = 1;
					quantity = 1;

					// Unit price is itemData column 2 × 20 for category 0, and × 1 for category 1.
					price = AssetLoader.itemData[ GameData.shopItems[ subCategory ][ cursor * 6 + subCursor ][ 0 ] ][ GameData.shopItems[ subCategory ][ cursor * 6 + subCursor ][ 1 ] ][ 2 ] * (category == 0 ? 20 : 1);

				}
				else if (AppHost.isPressed(8192)) {
					BattleScreen.showMessageLayer = false;
				}
				break;
				case 1:
					if (BattleScreen.showOverlay) {
						if (AppHost.isPressed(12304)) {
							clearMessageFlag();
							switch ( resultCode ) {
								case 1:
									subMode = 0;
									break;

								case 2:
									subMode = 0;

									break;
							}
						}
					} else if (AppHost.isPressed(2)) {
						quantity = --quantity <= 0 ? 100 : quantity;
						price = quantity * AssetLoader.itemData[ GameData.shopItems[ subCategory ][ cursor * 6 + subCursor ][ 0 ] ][ GameData.shopItems[ subCategory ][ cursor * 6 + subCursor ][ 1 ] ][ 2 ] * (category == 0 ? 20 : 1);
					} else if (AppHost.isPressed(1)) {
						quantity = ++quantity > 100 ? 1 : quantity;
						price = quantity * AssetLoader.itemData[ GameData.shopItems[ subCategory ][ cursor * 6 + subCursor ][ 0 ] ][ GameData.shopItems[ subCategory ][ cursor * 6 + subCursor ][ 1 ] ][ 2 ] * (category == 0 ? 20 : 1);
					} else if (AppHost.isPressed(4112)) {
						// Category 0 charges gold. Category 1 needs and takes price units of item
						// (9, 0).
						switch ( category ) {
							case 0:
								if ( Hero.gold < price) {
									MessageBox.getInstance().show(5, "金钱不足！".toCharArray());
									resultCode = 1;
									break;
								}

								MessageBox.getInstance().show(5, "购买成功！".toCharArray());
								Hero.addGold(-price);
								Hero.getInstance().addItem(AssetLoader.makeItemKey(GameData.shopItems[subCategory][cursor * 6 + subCursor][0], GameData.shopItems[subCategory][cursor * 6 + subCursor][1], quantity));

								resultCode = 2;
								break;

							case 1:
								if (Hero.getInstance().hasItem(9, 0, price)) {
									MessageBox.getInstance().show(5, "购买成功！".toCharArray());
									Hero.getInstance().removeItem(9, 0, price);
									Hero.getInstance().addItem(AssetLoader.makeItemKey(GameData.shopItems[subCategory][cursor * 6 + subCursor][0], GameData.shopItems[subCategory][cursor * 6 + subCursor][1], quantity));

									resultCode = 2;
									break;
								}

								// This failure also sets resultCode 2, which on dismissal returns
								// to the grid just like 1.
								MessageBox.getInstance().show(5, "翡翠不足！".toCharArray());
								resultCode = 2;
								break;
						}

					} else if (AppHost.isPressed(8192)) {
						subMode = 0;
					}
					break;

		}
	}

	private void drawUpgradeSlots(Graphics graphics) {

		short[][] positions = {
			{ 75, 80 },
			{ 92, 93 },
			{ 65, 104 },
			{ 79, 118 },
			{ 79, 138 },

			{ 139, 80 },
			{ 156, 93 },
			{ 129, 104 },
			{ 143, 118 },
			{ 143, 138 }
		};

		// A left node is lit for each slot up to upgradeSlots[0], and a right node for each slot 5
		// + j up to upgradeSlots[1]. At the start only slots 0 and 5 are lit.
		for (int j = 0; j < 5; j++) {

			if (upgradeSlots[0] >= j) {
				uiImages.drawFrame( graphics, 2, positions[j][0], positions[j][1] );
			}
			else {
				uiImages.drawFrame( graphics, 0, positions[j][0], positions[j][1] );
			}

			if (upgradeSlots[1] > j + 4) {
				uiImages.drawFrame( graphics, 3, positions[5 + j][0], positions[5 + j][1] );
			}
			else {
				uiImages.drawFrame( graphics, 1, positions[5 + j][0], positions[5 + j][1] );
			}
		}

		switch (subMode) {

			case 0:
			case 1:
				// No highlight or stats are shown outside page 5 or while cursor is -1.
				if (mode != 5 || cursor < 0) {
					break;
				}

				if (cursor < 5) {
					uiImages.drawFrame( graphics, 2, positions[cursor][0], positions[cursor][1] );
				}
				else {
					uiImages.drawFrame( graphics, 3, positions[cursor][0], positions[cursor][1] );
				}

				// statRows[cursor] holds the stat count in column 1 and {stat, value} pairs from
				// column 2, drawn two per row.
				short[] stats = AssetLoader.statRows[ cursor ];

				if (cursor < 5) {
					Draw.drawSprite(graphics, spriteTable[6][4], 3, 62, 186, 0);
				}
				else {
					Draw.drawSprite(graphics, spriteTable[6][5], 3, 62, 186, 0);
				}

				for (int k = 0; k < stats[1]; k++) {
					item = stats[2 + (k << 1)];
					Draw.drawSprite(graphics, spriteTable[2][ item ], 3, 62 + (k % 2 << 6), 186 + k / 2 * 13 + 13, 0);
					Draw.drawNumber(graphics, stats[3 + (k << 1)], 100 + (k % 2 << 6), 186 + k / 2 * 13 + 13, 1, 0);
				}
		}

		switch (subMode) {
			case 1:
				// With one option the popup is at y = 145 - 12 = 133 and 68 pixels tall, and its
				// single label is at y 160.
				drawFrame(graphics, 15, 56, 145 - 12 * subMenuOptions[price].length, 128, 44 + 24 * subMenuOptions[price].length);
				drawYesNo(graphics, 56, 145 - 12 * subMenuOptions[price].length, 128, 44 + 24 * subMenuOptions[price].length);
				for (byte b = 0; b < subMenuOptions[price].length; b++) {
					graphics.setColor(b == resultCode ? 16705972 : 10385735);
					Draw.drawSprite(graphics, spriteTable[5][subMenuOptions[price][b] - 3], -1, 120, 160 - ((subMenuOptions[price].length >> 1) - b) * 24, 2);
				}
		}
	}
	private void drawItemInfo(Graphics graphics, int offsetY) {
		// The base y is offsetY + 194, so the fixed call with -8 starts at 186.
		int y = offsetY + 160 - 109 + 143;
		graphics.setColor(6965292);
		Draw.drawSprite(graphics, GameData.skillNames[ selectedItems[ cursor ] ], -1, 59, y, 0);

		// Column 1 of skillTable is the learn level. It is shown only when positive, so
		// flag-unlocked skills (negative) and 0 show none.
		if ( GameData.skillTable[ selectedItems[ cursor ] ][ 1 ] > 0) {
			Draw.drawNumber(graphics, GameData.skillTable[ selectedItems[ cursor ] ][ 1 ], 140, y + 1, 1, 0);
		}

		for(int k = 0; k <  GameData.skillTexts[ selectedItems[ cursor ] ].length; k++) {
			// The description wraps at ten 12-pixel glyphs per 13-pixel row.
			Draw.drawGlyph(graphics, GameData.skillTexts[ selectedItems[ cursor ] ][ k ], -1, 59 + k % 10 * 12, y + 13 + k / 10 * 13);
		}
	}

	private void drawSkillMenu( Graphics graphics )
	{
		switch (subMode) {

			case 0:
			case 1:
			case 2:
				for (byte j = 0; j < GameData.skillTable.length; j++) {
					// Icons for every skill, learned or not, in two columns 95 pixels apart and
					// rows 39 apart. The learned-only cursor indexes selectedItems, so positions
					// line up only when learned skills come first.
					drawIcon(graphics, 11, j, 64 + (j & 1) * 95, 77  + (j >> 1) * 39);
				}
				if ( mode == 2 ) {
					// More than 20 glyphs is more than two rows, which the 38-pixel box cannot
					// hold, so render scrolls it. Shorter text is drawn once here.
					if ( GameData.skillTexts[ selectedItems[ cursor ] ].length > 20 ) {
						detailsVisible = true;
					}
					else {
						detailsVisible = false;
					}					
					if ( !detailsVisible ) {
						Draw.setClip(57, 185, 128, 38);
						drawItemInfo(graphics, -8);
						Draw.setClip(-1, -1, -1, -1);
					}
					drawFrame(graphics, 100, 72 + (cursor & 1 ) * 94, 83 + (cursor >> 1) * 40 , 30, 30);
				}
				break;
		}

		switch (subMode) {
			case 1: {
				int selected = this.quantity;
				drawFrame(graphics, 16, 16, 90, 208, 100);
				drawYesNo(graphics, 16, 90, 208, 100);
				graphics.setColor(16705972);

				Draw.drawSprite(graphics, spriteTable[3][5], -1, 120, 123, 3);

				for (int j = 0; j < 4; j++) {

					// Equipped types 0 and 11 are drawn without a count, and every other type
					// shows Hero.getSlotValue as its count.
					switch ( Hero.equipped[j][0] ) {
						case 0:
						case 11:
							drawIcon(graphics, Hero.equipped[j][0], Hero.equipped[j][1], 72 + (j << 5), 145);
							break;
						default:
							short type = Hero.equipped[j][0];
							short id = Hero.equipped[j][1];
							drawCountedIcon( graphics, type, id, Hero.getSlotValue( Hero.equipped[j][0], Hero.equipped[j][1]), 72 + (j << 5), 145 );
							break;
					}

					// Outlines the chosen slot, with its x set 33 pixels apart for each slot.
					if ( selected == j) {
						graphics.setColor( 16777215 );
						graphics.drawRect( 67 + (j * 33), 143, 20, 20);
						graphics.setColor( 15914139 );
						graphics.drawRect( 67 + (j * 33), 144, 18, 18);
					}
				}
				break;
			}
			case 2:
				drawFrame(graphics, 15, 70, 116, 100, 68);
				drawYesNo(graphics, 70, 116, 100, 68);
				graphics.setColor(16705972);
				Draw.drawSprite(graphics, spriteTable[3][1], -1, 120, 150, 2);
		}
	}

	public static void drawIcon(Graphics graphics, int type, int id, int x, int y)
	{
		// Type 0 draws nothing. Type 11 takes its frame from skillTable column 5, and other types from
		// itemData column 0.
		switch (type) {
			case 0:
				return;
			case 11:
				portraitImages.drawFrame(graphics, GameData.skillTable[id][5], x, y);
				return;
			default:
				portraitImages.drawFrame(graphics, AssetLoader.itemData[type][id][0], x, y);
				return;
			}
	}

	public final void drawCountedIcon(Graphics graphics, int type, int id, int count, int x, int y)
	{
		// A count of 0 or less draws type 0, which draws nothing, so empty entries leave the cell
		// blank.
		if (count > 0) {
			drawIcon(graphics, type, id, x, y);
			Draw.drawNumber(graphics, count, x - 5, y - 5, 5, 0);
		}
		else {
			drawIcon(graphics, 0, 0, x, y);
		}
	}

	private static void drawStatIcons(Graphics graphics) {
		// Six stats in two columns 71 pixels apart and 17 pixels per row.
		for (byte b = 0; b < 6; b++) {
			Draw.drawNumber(graphics, Hero.player.getCount( statIndices[b] ), 85 + (b & 1) * 71, 176 + (b / 2) * 17, 2, 6);
		}
		Draw.drawNumber(graphics, Hero.player.currentHp, 87, 138, 2, 6);
		for (byte b = 0; b < 2; b++) {
			Draw.drawNumber(graphics, Hero.player.getCount( statIndices[ b + 6 ] ), 90, 101 + b * 17, 2, 6);
		}

		// The level is drawn in two places on the stats page.
		Draw.drawNumber(graphics, Hero.level, 90, 81, 2, 6);
		Draw.drawNumber(graphics, Hero.level, 170, 152, 2, 6);
	}

	public final void refresh( )
	{
		// Resets the cursors and forces a full repaint.
		resetCursors();
		needsRedraw = true;
	}

	public static void drawVolume( Graphics graphics )
	{
		drawFrame(graphics, 17, 32, 56, 176, 208);
		Draw.drawText(graphics, "返回", 203, 254, 40, 16439945);
		Draw.drawSprite(graphics, spriteTable[7][11], 1, 96, 77, 0);

		for (int k = 0; k < 8; k++) {
			// Bar k is 2(k + 1) pixels tall at y 146 + 2(7 - k), so all eight bars end at y 162.
			// Bars below the volume level use one colour and the rest another.
			Draw.fillRect(graphics, k < GameState.volumeLevel ? 16776960 : 0, 80 + k * 10 + 4, 146 + (7 - k << 1), 9, k + 1 << 1);
		}
	}

	private void drawYesNo(Graphics graphics, int x, int y, int w, int h)
	{
		int txtHeight = 10;
		// Labels sit at the bottom corners, 10 pixels above the bottom edge.
		Draw.drawText(graphics, "是", x + 5, y + h - txtHeight, 36, 16439945);
		Draw.drawText(graphics, "否", x + w - 5, y + h - txtHeight, 40, 16439945);
	}

	private static void drawScrollBar( Graphics graphics, int x, int position, int pages, int y, int height )
	{
		// Draws at a fixed place; x, y and height are not read. The thumb sits at 105 + position ×
		// 116 / pages, for example 221 at position 17 of 17, and is hidden when pages is 1 or
		// less.
		graphics.setColor(4274735);
		graphics.drawRect(40, 106, 6, 122);
		graphics.setColor(10851705);
		graphics.drawRect(41, 106, 4, 122);
		graphics.setColor(723979);
		graphics.fillRect(42, 106, 3, 122);
		if (pages > 1) {
			graphics.setColor(16777215);
			graphics.fillRect(39, 105 + position * 116 / pages, 8, 10);
		}
	}

	public static void fillBands(Graphics graphics, int x, int y, int width, int height, int[] colors) {
		// Each colour fills a rectangle inset one more pixel on every side than the one before.
		for (int k = 0; k < colors.length; k++) {
			graphics.setColor(colors[k]);
			graphics.fillRect(x + k, y + k, width - (k << 1), height - (k << 1));
		}
	}

	public static void drawFrame(Graphics graphics, int frameId, int x, int y, int width, int height) {
		switch (frameId) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 14:
			case 18:
			case 21:
			case 24:
			case 31:
				// Two 1-pixel top lines from the first two colours, then fills that step in one
				// pixel per side from y + 2.
				graphics.setColor(framePalettes[ frameId ][ 0 ]);
				graphics.fillRect(x, y, width, 1);
				graphics.setColor(framePalettes[ frameId ][ 1 ]);
				graphics.fillRect(x, y + 1, width, 1);
				for (int k = 2; k < framePalettes[ frameId ].length; k++) {
					graphics.setColor(framePalettes[ frameId ][ k ]);
					graphics.fillRect(x + (k - 2), y + k, width - 2 * (k - 2), height - k);
				}
				return;
			case 4:
			case 5:
			case 7:
			case 13:
			case 20:
			case 22:
			case 23:
			case 25:
			case 28:
			case 29:
				// Bands from columns 1 onward, then the frame whose id is in column 0, inset by
				// length - 1. Frame 29 draws three bands and then frame 21 inset 3 pixels.
				for (int k = 0; k < framePalettes[ frameId ].length - 1; k++) {
					graphics.setColor(framePalettes[ frameId ][ k + 1 ]);
					graphics.fillRect(x + k, y + k, width - (k << 1), height - (k << 1));
				}
				drawFrame(graphics, framePalettes[ frameId ][ 0 ], x +  (framePalettes[ frameId ].length - 1), y + (framePalettes[ frameId ].length - 1), width - 2 * (framePalettes[ frameId ].length - 1), height - 2 * (framePalettes[ frameId ].length - 1));
				break;
			case 6:
				// Filled base with light top and left edges, dark bottom and right edges, an inner
				// fill and a highlight line, followed by stepped fills from column 5.
				graphics.setColor( framePalettes[ frameId ][ 0 ] );
				
				graphics.fillRect(x, y, width, height);
				graphics.setColor( framePalettes[ frameId ][ 1 ] );
				
				graphics.fillRect(x + 1, y + 1, width - 2, 1);
				graphics.fillRect(x + 1, y + 1, 1, height - 2);
				graphics.setColor( framePalettes[ frameId ][ 2 ] );
				graphics.fillRect(x + 2, y + height - 2, width - 3, 1);
				graphics.fillRect(x + width - 2, y + 2, 1, height - 3);
				graphics.setColor( framePalettes[ frameId ][ 3 ] );
				graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
				graphics.setColor( framePalettes[ frameId ][ 4 ] );
				graphics.fillRect(x + 4, y + 4, width - 8, 1);
				for (int k = 5; k < framePalettes[ frameId ].length; k++) {
					graphics.setColor( framePalettes[ frameId ][ k ] );
					graphics.fillRect(x + (k - 5) + 3, y + 3 + (k - 5), width - 2 * (k - 5) - 6, height - 6 - (k - 5));
				}
				return;
			case 8:
			case 9:
				// Horizontal 1-pixel stripes, one per colour, from the top.
				for (int k = 0; k < framePalettes[ frameId ].length; k++) {
					graphics.setColor(framePalettes[ frameId ][ k ]);
					graphics.fillRect(x, y + k, width, 1);
				}
				return;
			case 10:
			case 11:
			case 12:
				// Slanted stripes: each row starts one pixel further left, and nothing is drawn
				// when width is 0 or less.
				if (width > 0) {
					for (int k = 0; k < framePalettes[ frameId ].length; k++) {
						graphics.setColor(framePalettes[ frameId ][ k ]);
						graphics.drawLine(x + 5 - k, y + k, x - k + 4 + width, y + k);
					}
				}
				return;
			case 15:
			case 16:
			case 17:
			case 19:
			case 27:
			case 30:
				// Like the banded group, but the box is moved 7 pixels down and made 13 pixels
				// shorter first.
				y += 7;
				height -= 13;
				for (int k = 0; k < framePalettes[ frameId ].length - 1; k++) {
					graphics.setColor(framePalettes[ frameId ][ k + 1 ]);
					graphics.fillRect(x + k, y + k, width - (k << 1), height - (k << 1));
				}
				drawFrame(graphics, framePalettes[ frameId ][ 0 ], x + (framePalettes[ frameId ].length - 1), y + (framePalettes[ frameId ].length - 1), width - 2 * (framePalettes[ frameId ].length - 1), height - 2 * (framePalettes[ frameId ].length - 1));
				Draw.setClipEnabled(true);
				Draw.clipTo(x + 16, 0, width - 30, 1000);
				Draw.setClipEnabled(false);
				return;
			case 26:
				// Draws the frame named in column 0 of row 26 over the same rectangle.
				drawFrame(graphics, framePalettes[ frameId ][ 0 ], x, y, width, height);
				return;
			case 100:
				// Frames 100 and 101 are selection outlines centred on (x, y) instead of anchored
				// at a corner.
				graphics.setColor(16777215);
				graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
				graphics.setColor(15914139);
				graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
				return;
			case 101:
				graphics.setColor(38539);
				graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
				graphics.setColor(7077876);
				graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
				return;
			}
	}

	public static void drawItemIcon(Graphics graphics, int type, int id, int x, int y, int anchor)
	{
		// Type 0 is an empty entry, so nothing is drawn.
		if ( type == 0 ) {
			return;
		}

		graphics.setColor( AssetLoader.getColor( type, id ) );
		Draw.drawSprite( graphics, AssetLoader.itemIcons[ type ][ id ], -1, x, y, anchor );
	}
	public final void drawItemBadge(Graphics graphics, int type, int id, int x, int y, int count, int width)
	{
		drawItemIcon(graphics, type, id, x, y, 0);
		// Moves past the icon by 12 pixels per element of its sprite data, plus a 12-pixel gap,
		// before drawing the count.
		x += AssetLoader.itemIcons[ type ][ id ].length * 12;

		x += 12;
		Draw.drawIconFrame(graphics, 3, x, y += 6, 1, 10);
		Draw.drawNumber(graphics, count, x, y, 1, 6);
	}

	public static void drawLoading(Graphics graphics, int progress)
	{
		// Clears the whole 240 × 320 screen, then wraps the current tip at 230 / Font.charWidth
		// characters per line.
		Draw.fillRect(graphics, 0, 0, 0, 240, 320);
		graphics.setColor(16777215);
		byte columns = (byte) (230 / Font.charWidth);
		
		for (byte b = 0; b < BattleScreen.TIPS[BattleScreen.tipIndex].length; b++) {
			graphics.drawChar(BattleScreen.TIPS[BattleScreen.tipIndex][b], 5 + Font.charWidth * (b % columns), 10 + Font.lineHeight + Font.lineHeight * (b / columns), 20);
		}

		// The percentage is progress × 10, so progress 7 shows 70%.
		Draw.drawText(graphics, "加载中     " + (progress * 10) + "%", 235, 317 - Font.lineHeight, 24, 3689850);
	}

	public final void loadStory(byte storyId, byte lineId) {
		
		storyActive = true;

		// A non-negative storyId loads text, and each glyph adds 4 to textLength. A negative id
		// gives a fixed length of 60 with no text.
		if (storyId >= 0) {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/id/tt" + storyId + ".s"));
			try {
				storyLines = ImageLoader.readShortTable(stream);
				stream.close();
			}
			catch (Exception e2) {
			}
			textLength = 0;
			for (int k = 0; k < storyLines.length; k++) {
				textLength += storyLines[ k ].length << 2;
			}
			lineIndex = 0;
			charIndex = 0;
		} else {
			textLength = 60;
		}

		textProgress = 0;

		// A non-negative lineId also loads a full-screen picture.
		if (lineId >= 0) {
			storyImage = ImageLoader.load("/j/tt" + lineId);
		}
	}

	public final void drawStory( Graphics graphics ) {

		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		if (storyImage != null) {
			Draw.drawImage( graphics, storyImage, 0, 120, 0, 0x11 );
		}

		if (storyLines != null) {
			// Lines are paged four at a time. Earlier lines on the page are drawn whole, and the
			// current one only up to charIndex.
			itemCount = lineIndex % 4;
			scrollRow = (lineIndex / 4) << 2;
			graphics.setColor( 16777215 );

			for (int k = 0; k <= itemCount; k++) {
				if ( k == itemCount ) {
					for (int c = 0; c <= charIndex; c++) {
						// Each line is centred: glyphs are 14 pixels wide and start at 120 -
						// length × 7.
						Draw.drawGlyph(graphics, storyLines[ scrollRow + k ][ c ], -1,
							120 - storyLines[ scrollRow + k ].length * 7 + c * 14, 0x7c + k * 20);
					}
				} else {
					for (int c = 0; c < storyLines[ scrollRow + k ].length; c++) {
						Draw.drawGlyph(graphics, storyLines[ scrollRow + k ][ c ], -1,
							120 - storyLines[ scrollRow + k ].length * 7 + c * 14, 0x7c + k * 20);
					}
				}
			}
		}

			// Once progress has passed the total, a prompt sprite is drawn in the bottom-left
			// corner.
			if (textProgress > textLength) {
				graphics.setColor( 16777215 );
				Draw.drawSprite(graphics, spriteTable[8][4], -1, 1, 307, 0);
			}

	}

	public final void updateStory() {
		// Finished text ends the story at once. An image-only story waits for the 4112 key.
		if ( textProgress > textLength ) {
			if(storyLines != null) {
				clearStory();
				return;
			}

			if (AppHost.isPressed( 4112 ) ) {
				clearStory();
			}

		}
		else {

			// Holding the 16 key adds four times the speed and one glyph each frame. Otherwise one
			// glyph is added whenever progress reaches a multiple of 4.
			if ( AppHost.isHeld( 16 ) && storyLines != null) {
				textProgress += textSpeed << 2;
				charIndex++;
			} else {
				textProgress += textSpeed;

				if (textProgress % 4 == 0) {
					charIndex++;
				}
			}

			// At the end of a line it moves to the next one. After every fourth line, and after
			// the last, it pauses the calling thread for one second.
			if ( storyLines != null && charIndex >= storyLines[ lineIndex ].length)
			{
				charIndex = 0;
				lineIndex++;

				if ( lineIndex % 4 == 0 || lineIndex >= storyLines.length ) {
					if (lineIndex >= storyLines.length) {
						clearStory();
					}

					try {
						Thread.sleep(1000L);
					}
					catch (Exception e1) {
					}
				}
			}
		}

	}

	private void clearStory() {
		// Clears the text and the picture so that drawStory draws only the black background.
		storyActive = false;
		storyImage = null;
		storyLines = null;
	}

	private void clearMessageFlag() {
		// Dismisses the current message so the waiting branches can go on.
		BattleScreen.showOverlay = false;
	}

}
