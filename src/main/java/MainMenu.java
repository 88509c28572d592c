/*
 * Runs the title menu scene: load() prepares images, tables and the level save, then update()
 * reads keys once per tick and paint() draws the current state. A single byte state picks the
 * screen (main list, save-slot flow, options, help, info, quit dialog, link and more dialogs),
 * while subState and cursor hold the position inside it and are reset by every setState call. The
 * main list's entries in menuIds are themselves state ids, so choosing an entry is just setState
 * with that id, and the same id indexes sprites and spriteFrames when the entry is drawn. Input is
 * ignored until paint's slide and fade animation finishes, because update returns while fadeStep
 * is below 15.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements Scene {

    /**
     * Sprite data indexed by state id, as the menuIds entries are; filled by
     * GameData.loadMissionData when load() finds it null.
     */
    public static short[][] sprites = null;
    /**
     * Frame number per sprite, indexed by state id 0 to 12; paint overrides it with frame 4 for
     * STATE_MORE2.
     */
    private final static byte[] spriteFrames = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    private byte state;
    private byte subState;
    /**
     * Meaning depends on state: the highlighted slot 0 or 1 in the slot list, the 0/1 choice in
     * the two confirm substates, or the first visible line when scrolling help or info.
     */
    private int cursor;
    /**
     * Static, so the intro slide and fade advance once per process and are not replayed when the
     * menu is loaded again.
     */
    private static int slideOffset = 0;
    private static int fadeStep = 0;
    /**
     * Index into menuIds of the highlighted main item; setState does not reset it, so returning to
     * the main list keeps the previous highlight.
     */
    private byte selectedIndex = 0;

    private final static byte STATE_MAIN_MENU = 0;
    private final static byte STATE_SELECT_SLOT = 1;
    private final static byte STATE_OPTIONS = 2;
    private final static byte STATE_HELP = 3;
    private final static byte STATE_INFO = 4;
    private final static byte STATE_QUIT = 5;
    private final static byte STATE_LINK_HOME = 6;
    private final static byte STATE_LINK_NOAUTO = 7;
    private final static byte STATE_LINK = 8;
    private final static byte STATE_MORE = 10;
    private final static byte STATE_LINK2 = 11;
    private final static byte STATE_MORE2 = 12;

    private final static byte SUBSTATE_MENU_ITEM = 0;
    private final static byte SUBSTATE_CONFIRM_LOAD_GAME = 1;
    private final static byte SUBSTATE_CHOOSE_LOAD_SLOT = 2;

    /**
     * Modes read by drawDialog and the quit keys: default shows the text lines, quit-choose shows
     * moreImage instead and changes the right-hand label.
     */
    private final static byte DIALOG_DEFAULT = 0;
    private final static byte DIALOG_QUIT_CHOOSE = 1;

    // 主菜单各项对应的状态，同时也是精灵数据的下标
    private static byte[] menuIds = {
        STATE_SELECT_SLOT,
        STATE_MORE2,
        STATE_OPTIONS,
        STATE_HELP,
        STATE_INFO,
        STATE_QUIT
    };

    private static MainMenu instance;

    private MainMenu() {}

    /**
     * Creates the single instance on first call and returns that same object afterwards.
     */
    public static MainMenu getInstance() {
        if (instance == null) {
            instance = new MainMenu();
        }
        return instance;
    }
    /**
     * Drops the splash, mask and dialog images; paint's drawRGB reads background, so load must run
     * again before the main list is painted.
     */
    public final void release() {
        SplashScreen.splashImage = null;
        background = null;

        lastImage = null;
        moreImage = null;
    }
    private static Image lastImage = null;
    private static Image moreImage = null;
    /**
     * Each table is loaded only when its holder field is still null, while world data and the
     * level save are read on every call.
     */
    public final void load() {
        if (SplashScreen.splashImage == null) {
            SplashScreen.splashImage = ImageLoader.load("/logo/l1");
        }
        // 半透明遮罩的像素数据
        background = new int[ 80 * 40];
        for (int i = 0;i < background.length;i++) {
            background[i] = 0x99000033;
        }
        MenuScreen.needsRedraw = true;
        // 加载菜单图片数据
        if (MenuScreen.spriteTable == null) {
            GameData.getInstance().loadItemTable();
        }
        // 加载战斗动画数据
        if (BattleScreen.spriteFrames == null) {
            GameData.getInstance().loadPieceTable();
        }
        // 加载精灵数据
        if (MainMenu.sprites == null) {
            GameData.getInstance().loadMissionData();
        }
        GameData.getInstance().loadWorldData();
        GameData.getInstance().loadGame("yjlr_lv");

        // skipIntro is a one-shot flag: when set it is cleared and the current state is kept;
        // otherwise the menu restarts on the main list.
        if (skipIntro) {
            skipIntro = false;
        } else {
            setState(MainMenu.STATE_MAIN_MENU);
        }
        lastImage = ImageLoader.load(LOGO_LAST);
        moreImage = ImageLoader.load(LOGO_MORE);
    }

    private final static String LOGO_LAST = "/logo/last";
    private final static String LOGO_MORE = "/logo/more";

    /**
     * Entry 0 is shown by the more states, entry 1 by the quit state.
     */
    private final String[][] dialogTexts = {
        {"你确定要访问游戏频道", "", "并退出游戏吗?"},
        {"是否退出游戏？"}
    };
    /**
     * Static and shared by the quit and more states; update switches it and drawDialog reads it.
     */
    private static int dialogMode = 0;
    public static String[] infoTexts = {
        "运营商:",
        "示例星辰",
        "（样本）",
        "数码娱乐",
        "股份公司",
        "简称：",
        "示例星辰",
        "客服邮箱:",
        "support",
        "@mail.example",
        "客服电话:",
        "000-000",
        "00000",
    };
    /**
     * Non-main states redraw the menu behind them only when this is true; paint clears it after
     * one use.
     */
    public boolean skipFrame = false;
    public static boolean skipIntro = false;
    private int[] background;

    /**
     * Clears the 240 x 320 screen, centres lastImage, then draws either the lines of
     * dialogTexts[index] or moreImage depending on dialogMode; index is unused in quit-choose
     * mode.
     */
    private final void drawDialog(Graphics g, int index) {
        Draw.fillRect(g, 0, 0, 0, 240, 320);
        byte ySpace = Font.lineHeight;
        // The first text line starts four line heights down, e.g. lineHeight 16 gives y = 64, and
        // each further line is one lineHeight lower.
        byte y = (byte) (ySpace << 2);
        if (lastImage != null) {
            Draw.drawImage(g, lastImage, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        switch (dialogMode) {
            case DIALOG_DEFAULT:
                for (byte i = 0;i < dialogTexts[index].length;i++) {
                    g.setColor(0xffffff);
                    g.drawString(dialogTexts[index][i], 120, y + ySpace * i, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case DIALOG_QUIT_CHOOSE:
                if (moreImage != null) {
                    Draw.drawImage(g, moreImage, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
        }
    }

    /**
     * Asks the host to open the channel link, then blocks the calling thread for 2000 ms; any
     * exception from either step is swallowed, so callers go on to exit regardless.
     */
    private static void visitGameChannel() {
        try {
            AppHost.getInstance().openUrl(JPGD_LINK);
            Thread.sleep(2000);
        } catch (Exception e) {
        }
    }

    private final static String JPGD_LINK = "http://games.example/go/jpgd";

    /**
     * Every state change resets the substate and cursor and forces a redraw.
     */
    public final void setState(int state) {
        MenuScreen.needsRedraw = true;
        this.state = (byte) state;
        this.subState = SUBSTATE_MENU_ITEM;
        this.cursor = 0;
    }
    public final void update() {
        // Input is ignored until paint has finished the intro fade, with fadeStep reaching 15.
        if (fadeStep < 15) {
            return;
        }

        // Any held key marks the screen for redraw before the state handlers run.
        if (AppHost.keyState != 0) {
            MenuScreen.needsRedraw = true;
        }

        switch (state) {
            case STATE_MAIN_MENU:
                // Code 8 moves the highlight back and code 4 forward, wrapping with six entries:
                // back from 0 gives 5, forward from 5 gives 0.
                if (AppHost.isPressed(8)) {
                    selectedIndex--;
                    selectedIndex = selectedIndex < 0 ? (byte) (menuIds.length - 1) : selectedIndex;
                } else if (AppHost.isPressed(4)) {
                    selectedIndex++;
                    selectedIndex = selectedIndex >= menuIds.length ? 0 : selectedIndex;
                } else if (AppHost.isPressed(16) || AppHost.isPressed(4096)) {
                    // Each menuIds entry is a state id, so selecting an item enters that state
                    // directly.
                    setState(menuIds[selectedIndex]);
                }
                break;
            case STATE_SELECT_SLOT:
                // Slot flow: pick a slot, then for an occupied slot either confirm loading (cursor
                // 0) or go to a second choice (cursor 1) that can clear the slot.
                switch (subState) {
                    case SUBSTATE_MENU_ITEM:
                        if (AppHost.isPressed(8)) {
                            cursor = 0;
                        } else if (AppHost.isPressed(4)) {
                            cursor = 1;
                        } else if (AppHost.isPressed(4112)) {
                            // A zero first byte in the slot's record starts a new game: config
                            // reload, hero reset, and the battle scene entered at state 0.
                            GameData.lastSlot = (byte) cursor;
                            if (GameData.saveSlots[GameData.lastSlot][0] == 0) {
                                GameData.getInstance().loadConfig();
                                Hero.reset();
                                AppHost.getInstance().setScene(BattleScreen.getInstance());
                                BattleScreen.getInstance().setState(0);
                            } else {
                                cursor = 0;
                                subState = SUBSTATE_CONFIRM_LOAD_GAME;
                            }
                        } else if (AppHost.isPressed(8192)) {
                            setState(MainMenu.STATE_MAIN_MENU);
                        }
                        break;//switch(subState) SUBSTATE_MENU_ITEM
                    case SUBSTATE_CONFIRM_LOAD_GAME:
                        if (AppHost.isPressed(8)) {
                            cursor = 0;
                        } else if (AppHost.isPressed(4)) {
                            cursor = 1;
                        } else if (AppHost.isPressed(8192)) {
                            subState = SUBSTATE_MENU_ITEM;
                            // Backing out puts the cursor back on the slot that was chosen.
                            cursor = GameData.lastSlot;
                        } else if (AppHost.isPressed(4112)) {
                            switch (cursor) {
                                case 0:
                                    // Slot 0 and slot 1 each read their own save name before the
                                    // battle scene starts.
                                    switch (GameData.lastSlot) {
                                        case 0:
                                            GameData.getInstance().loadGame("yjlr_1");
                                            break;
                                        case 1:
                                            GameData.getInstance().loadGame("yjlr_2");
                                            break;
                                    }
                                    AppHost.getInstance().setScene(BattleScreen.getInstance());
                                    BattleScreen.getInstance().setState(0);
                                    break;
                                case 1:
                                    // The cursor starts at 1 here, so confirming at once returns
                                    // to the confirm substate.
                                    subState = SUBSTATE_CHOOSE_LOAD_SLOT;
                                    cursor = 1;
                                    break;
                            }
                        }
                        break;//switch(subState) SUBSTATE_CONFIRM_LOAD_GAME
                    case SUBSTATE_CHOOSE_LOAD_SLOT:
                        if (AppHost.isPressed(8)) {
                            cursor = 0;
                        } else if (AppHost.isPressed(4)) {
                            cursor = 1;
                        } else if (AppHost.isPressed(8192)) {
                            cursor = 0;
                            subState = SUBSTATE_CONFIRM_LOAD_GAME;
                        } else if (AppHost.isPressed(4112)) {
                            switch (cursor) {
                                case 0:
                                    // Choice 0 zeroes the slot's first byte, which the slot list
                                    // treats as a new game, writes the save that load() reads, and
                                    // returns to the slot list.
                                    GameData.saveSlots[GameData.lastSlot][0] = 0;
                                    GameData.getInstance().saveGame("yjlr_lv");
                                    cursor = GameData.lastSlot;
                                    subState = SUBSTATE_MENU_ITEM;

                                    break;
                                case 1:
                                    subState = SUBSTATE_CONFIRM_LOAD_GAME;
                                    cursor = 1;
                                    break;
                            }//switch(cursor)
                        }
                        break;//switch(subState) SUBSTATE_CHOOSE_LOAD_SLOT
                }//switch(subState)
                break;// case STATE_SELECT_SLOT:
            case STATE_OPTIONS:
                // adjustVolume runs on every tick in this state, including the tick that leaves
                // it.
                if (AppHost.isPressed(12304)) {
                    setState(MainMenu.STATE_MAIN_MENU);
                }
                MenuScreen.getInstance();
                MenuScreen.adjustVolume();
                break;
            case STATE_HELP:
                if (AppHost.isPressed(4)) {
                    cursor++;
                    // Scrolling is capped at helpText.length - 5, e.g. 12 help lines allow cursor
                    // 0 to 7; with five lines or fewer the cap is 0.
                    cursor = cursor > MenuScreen.getInstance().helpText.length - 5 ? MenuScreen.getInstance().helpText.length - 5 > 0 ? (byte) (MenuScreen.getInstance().helpText.length - 5) : 0 : cursor;
                } else if (AppHost.isPressed(8)) {
                    cursor--;
                    cursor = cursor < 0 ? 0 : cursor;
                } else if (AppHost.isPressed(8192)) {
                    setState(MainMenu.STATE_MAIN_MENU);
                }
                break;
            case STATE_INFO:
                if (AppHost.isPressed(4)) {
                    cursor++;
                    // infoTexts has 13 lines, so the cap is 13 - 5 = 8.
                    cursor = cursor > infoTexts.length - 5 ? infoTexts.length - 5 > 0 ? (byte) (infoTexts.length - 5) : 0 : cursor;
                } else if (AppHost.isPressed(8)) {
                    cursor--;
                    cursor = cursor < 0 ? 0 : cursor;
                } else if (AppHost.isPressed(8192)) {
                    setState(MainMenu.STATE_MAIN_MENU);
                }
                break;
            case STATE_QUIT:
                // Code 4096 works in two steps: the first press switches to quit-choose mode, the
                // second opens the link and exits.
                if (AppHost.isPressed(4096)) {
                    switch (dialogMode) {
                        case DIALOG_DEFAULT:
                            dialogMode = DIALOG_QUIT_CHOOSE;
                            break;
                        case DIALOG_QUIT_CHOOSE:
                            dialogMode = DIALOG_DEFAULT;
                            visitGameChannel();
                            AppHost.getInstance().exit();
                            break;
                    }
                } else if (AppHost.isPressed(8192)) {
                    // Code 8192 returns to the main list from default mode but exits the
                    // application directly from quit-choose mode.
                    switch (dialogMode) {
                        case DIALOG_DEFAULT:
                            dialogMode = DIALOG_DEFAULT;
                            setState(MainMenu.STATE_MAIN_MENU);
                            break;
                        case DIALOG_QUIT_CHOOSE:
                            AppHost.getInstance().exit();
                            break;
                    }
                }
                break;
            // Link states act once: they go straight back to the main list and open the URL only
            // when it is neither null nor empty.
            case STATE_LINK_HOME:
                setState(MainMenu.STATE_MAIN_MENU);
                if (LinkConfig.mainUrl != null && !LinkConfig.mainUrl.equals("")) {
                    AppHost.getInstance().openUrl(LinkConfig.mainUrl);
                }
                break;
            // These three states all share moreUrl.
            case STATE_LINK_NOAUTO:
            case STATE_LINK:
            case STATE_LINK2:
                setState(MainMenu.STATE_MAIN_MENU);
                if (LinkConfig.moreUrl != null && !LinkConfig.moreUrl.equals("")) {
                    AppHost.getInstance().openUrl(LinkConfig.moreUrl);
                }
                break;
            // Forcing quit-choose mode on each tick makes drawDialog show moreImage; confirm opens
            // the link and exits, back resets the mode and returns.
            case STATE_MORE:
            case STATE_MORE2:
                dialogMode = DIALOG_QUIT_CHOOSE;
                if (AppHost.isPressed(4096)) {
                    visitGameChannel();
                    AppHost.getInstance().exit();
                } else if (AppHost.isPressed(8192)) {
                    dialogMode = DIALOG_DEFAULT;
                    setState(MainMenu.STATE_MAIN_MENU);
                }
                break;
        }

    }

    public final void paint(Graphics g) {
        // 主菜单每帧都画；其他状态只在 skipFrame 被置位时补画一次
        boolean drawMenu;
        switch (state) {
            case STATE_MAIN_MENU:
                drawMenu = true;
                break;
            default:
                drawMenu = skipFrame;
                skipFrame = false;
                break;
        }
        if (drawMenu) {
            // Background: black fill, centred splash, then the translucent mask.
            Draw.fillRect(g, 0, 0, 0, 240, 320);
            if (SplashScreen.splashImage != null) {
                Draw.drawImage(g, SplashScreen.splashImage, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
            // 24 strips of 10 x 320 at x 0 to 230 cover the 240-pixel width, all drawn from the
            // same 3200-pixel mask with alpha processing on.
            for (int i = 0;i < 240;i+=10) {
                g.drawRGB(background, 10, 0, i, 0, 10, 320, true);
            }
            MenuScreen.getInstance();
            MenuScreen.drawFrame(g, 0x001B, 76, 56, 91, slideOffset);
            // The slide runs 0, 4, ..., 212, 216 over 54 frames, then fadeStep counts up to 15;
            // both advance only when this block draws.
            if (slideOffset < 213) {
                slideOffset += 4;
            } else {
                if (fadeStep < 15) {
                    fadeStep++;
                }
            }
            MenuScreen.titleImages.drawFrame(g, 0, 76, 69);
            MenuScreen.titleImages.drawFrame(g, 5, 167, 69);
            // Frame 1 moves down with the slide, from y 50 to 266.
            MenuScreen.titleImages.drawFrame(g, 1, 120, 50 + slideOffset);
            if (fadeStep > 0) {
                // Frames 2 and 3 spread apart as fadeStep grows, ending at x 77 and 165.
                MenuScreen.titleImages.drawFrame(g, 2, 92 - fadeStep, 264);
                MenuScreen.titleImages.drawFrame(g, 3, 150 + fadeStep, 264);
            }
            for (byte i = 0;i < menuIds.length;i ++) {
                // Item i appears once slideOffset exceeds 40 + 30i (180 / 6 = 30), so the six
                // items come in at thresholds 40 to 190; the highlight box sits at y 69 + 30i, 13
                // pixels above the item's y of 82 + 30i.
                if (slideOffset > 40 + i * 180 / menuIds.length) {
                    if (selectedIndex == i) {
                        MenuScreen.getInstance();
                        MenuScreen.drawFrame(g, 0x001F, 82, 69 + i * 180 / menuIds.length, 78, 22);
                    }

                    byte sprite = menuIds[i];
                    byte frame = sprite == STATE_MORE2 ? (byte) 4 : spriteFrames[sprite];
                    Draw.drawSprite(g, sprites[sprite], frame,
                            120, 82 + i * 180 / menuIds.length,
                            Graphics.VCENTER);
                }
            }
        }


        // State panels are drawn on every frame on top of whatever is already painted, whether or
        // not the menu was redrawn.
        switch (state) {
            case STATE_SELECT_SLOT:
                MenuScreen.getInstance();
                MenuScreen.drawConfirmPanel(g, subState, cursor);
                break;
            case STATE_OPTIONS:
                MenuScreen.getInstance();
                MenuScreen.drawVolume(g);
                break;
            case STATE_HELP:
                MenuScreen.getInstance().drawHelpPage(g, cursor);
                break;
            case STATE_INFO:
                MenuScreen.getInstance().drawNoticeList(g, cursor);
                break;
            case STATE_QUIT:
                drawDialog(g, 1);
                // The left label always reads confirm; the right one reads back in default mode
                // and exit in quit-choose mode, matching update's 8192 handling.
                Draw.drawText(g, "确定", 2, 318 - Font.lineHeight, Graphics.LEFT | Graphics.TOP, 0x00ff00);
                switch (dialogMode) {
                    case DIALOG_DEFAULT:
                        Draw.drawText(g, "返回", 238, 318 - Font.lineHeight, Graphics.RIGHT | Graphics.TOP, 0x00ff00);
                        break;
                    case DIALOG_QUIT_CHOOSE:
                        Draw.drawText(g, "退出", 238, 318 - Font.lineHeight, Graphics.RIGHT | Graphics.TOP, 0x00ff00);
                        break;
                }
                break;
            case STATE_MORE:
            case STATE_MORE2:
                // Uses dialog entry 0, though the quit-choose mode that update sets makes
                // drawDialog show moreImage instead of its lines.
                drawDialog(g, 0);
                Draw.drawText(g, "确定", 2, 318 - Font.lineHeight, Graphics.LEFT | Graphics.TOP, 0x00ff00);
                Draw.drawText(g, "返回", 238, 318 - Font.lineHeight, Graphics.RIGHT | Graphics.TOP, 0x00ff00);
                break;
        }
    }

}
