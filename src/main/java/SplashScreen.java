/*
 * Runs the startup sequence as a singleton scene driven by the static script table, four shorts
 * per step. load() must run before paint() or update(): it reads the first step's state and loads
 * the logo, the prompt sprite and the animation images. update() runs the logic of the current
 * state code and, when that step finishes, increments scriptIndex. setState() then copies the new
 * step's state into the shared static state, which paint() also switches on. Once scriptIndex
 * passes the last step, update() restarts sound 1 and hands control to MainMenu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
    /**
     * Grows by 40 per update in states 0 and 3, where it is compared with millisecond lengths. In
     * state 2 it cycles 0 to 31 to drive the blinking prompt.
     */
    private int tick;           // 计时器
    private static int state;   // 当前状态，取自 script

    private static SplashScreen instance;
    public static Image splashImage;
    // 场景脚本数组(4个short为1组，分别代表状态,时间,图片,保留)
    // * 状态 0:按序列计时,1:音效询问,2:按任意键继续,3:动画
    // * 时间长度(毫秒)
    // * 图片代号，-1代表空白页
    // * 第4个值未使用
    private static short[] script = {1, 2000, 0, -1, 3, 5000, -1, 6};

    /**
     * Sizes logoImages, so it must be larger than the biggest image number in script; here only
     * image 0 is used.
     */
    private static short imageCount = 1;// 图片个数
    private static short scriptIndex = 0;// 场景脚本指针
    /**
     * Holding only -1, the first pair counts as untimed. update() moves sequenceIndex on at once,
     * and paint() skips sequence drawing because the length is not above 1.
     */
    private static short[] sequence = {-1}; // 脚本序列数组（2个short为1组，分别代表时间，sprite编号）
    private static short reserved = 0;
    private static int sequenceIndex = 0;// 脚本序列指针
    private Image[] logoImages;
    private Image[] subImages;
    private Image logoBase;
    private ImageBank askSprite;
    /**
     * Indexed by a step's image number in paint(), giving the fill colour behind that logo.
     */
    private int[] bgColors = { 0x000000, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000 };
    private int[] sequenceColors = { 0x000000, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000 };


    private Image[] hjImages;

    private Image hjBackground;
    private static short frameRow = 0;// 当前帧表行

    /**
     * Row 0 shows during phase 0, rows 1 to 4 cycle in phase 1 and row 5 holds in phase 2. Each
     * entry indexes hjImages.
     */
    private int[][] frameTable = {// 动画帧表，每行3个图片代号，-1不绘制
            {0, 1, 2}, {-1, 0, -1},
            {3, 5, 4}, {5, 0, 5},
            {4, 5, 3}, {6, 0, 6}
    };
    /**
     * Indexes stateLengths in update(). Reaching 3 ends the animation step.
     */
    private static short phase = 0;// 动画阶段

    private SplashScreen() {
    }

    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    /**
     * hjImages is emptied slot by slot rather than dropped, so load() must have created it before
     * this runs.
     */
    public final void release() {
        askSprite = null;
        subImages = null;
        logoImages = null;

        hjBackground = null;
        for (int i = 0; i < hjImages.length; i++) {
            hjImages[i] = null;
        }
        splashImage = null;
    }

    /**
     * The bound check reads the static field while the lookup uses the argument; the update()
     * callers pass ++scriptIndex, so both hold the same value. Past the last step nothing is read
     * and state keeps its old code.
     */
    public static void setState(int scriptIndex) {
        if (SplashScreen.scriptIndex < (script.length >> 2)) {
            state = script[scriptIndex << 2];
        }
    }

    public final void load() {
        int i;
        SplashScreen.setState(0);
        askSprite = ImageBank.load("/logo/soundAsk");

        // Each step with a non-negative image number loads /logo/l<num> into that slot of
        // logoImages.
        int splashCount = script.length >> 2;
        this.logoImages = new Image[imageCount];
        for (i = 0; i < splashCount; i++) {
            short num;
            if ((num = script[(i << 2) + 2]) >= 0) {
                logoImages[num] =
                        ImageLoader.load("/logo/l" + num);
            }
        }
        subImages = new Image[0];
        this.logoBase = ImageLoader.load("/logo/l00");

        this.hjBackground = ImageLoader.load("/logo/lhjbg");
        this.hjImages = new Image[7];
        for (i = 0; i < this.hjImages.length; i++) {
            this.hjImages[i] = ImageLoader.load("/logo/lhj" + i);
        }
    }

    public final void paint(Graphics g) {
        // scriptIndex is -1 right after the script ends, so nothing is drawn then.
        if (scriptIndex < (script.length >> 2) && scriptIndex >= 0) {
            short num;
            // A negative image number gives a plain black screen instead of a coloured fill and
            // logo.
            if ((num = script[(scriptIndex << 2) + 2]) >= 0) {
                Draw.fillRect(g, bgColors[num], 0,
                        0, 240, 320);
                if (logoImages[num] != null) {
                    // Same point, different last argument: 33 while the sound prompt is up, 3
                    // otherwise.
                    if (state == 1) {
                        Draw.drawImage(g, logoImages[num], 0, 120, 160, 33);
                    } else {
                        Draw.drawImage(g, logoImages[num], 0, 120, 160, 3);
                    }
                }
            } else {
                Draw.fillRect(g, 0x000000, 0,
                        0, 240, 320);
            }
            switch (state) {
            case 0:
                // Sequence art needs more than one sequence entry. The first pair also draws
                // logoBase, and later pairs draw only the sub image.
                if (sequence.length > 1 && sequenceIndex < (sequence.length << 1)) {
                    int spriteIndex = sequence[(sequenceIndex << 1) + 1];
                    Draw.fillRect(g, sequenceColors[spriteIndex], 0, 0, 240, 320);
                    if (spriteIndex >= 0 && subImages[spriteIndex] != null) {
                        if (sequenceIndex > 0) {
                            Draw.drawImage(g, subImages[spriteIndex], 0, 120, 160, 3);
                        } else {
                            Draw.drawImage(g, logoBase, 0, 120, 160, 33);
                            Draw.drawImage(g, subImages[spriteIndex], 0, 120, 160, 17);
                        }
                    }
                    return;
                }
                break;
            case 1:
                if (askSprite != null) {
                    askSprite.drawFrame(g, 0, 120, 320);

                    askSprite.drawFrameWithTransform(g, 0, 3, 298, 0);
                    askSprite.drawFrameWithTransform(g, 1, 215, 298, 0);

                        Draw.drawText(
                                g,
                                "是否开启音效",
                                120,
                                295,
                                65, 0xffffff);
                    if (hjImages != null && hjImages[0] != null) {
                        Draw.drawImage(g, hjImages[0], 0, 120, 240, 33);
                    }
                }
                break;
            case 2:
                // update() keeps tick in 0..31 in this state, so tick >> 4 is 0 for 0 to 15 and 1
                // for 16 to 31. The prompt shows for 16 updates, then hides for 16.
                if ((tick >> 4) % 2 == 0) {// 闪烁显示
                    
                        Draw.drawBorderedString(g, "-" + "按任意键继续" + "-", 120, 316, 65, 0xff0000, 0xffffff);
                        // The clip limits the black redraw to a strip of Font.lineHeight + 4
                        // pixels at the screen bottom. The next line restores the full 240x320
                        // clip so later drawing is not cut.
                        g.setClip(0, 320 - Font.lineHeight - 4, 240, Font.lineHeight + 4);
                        Draw.drawText(g, "-" + "按任意键继续" + "-", 120, 316, 65, 0x000000);
                        g.setClip(0, 0, 240, 320);
                    
                }
                break;
            case 3:
                Draw.fillRect(g, 0x000000, 0, 0, 240, 320);
                Draw.drawImage(g, this.hjBackground, 0, 120, 160, 3);
                // Slots at x 50, 120 and 190 show the images named by the current frameTable row,
                // skipping -1.
                for (int i = 0; i < 3; i++) {
                    int imgIndex;
                    if ((imgIndex = this.frameTable[frameRow][i]) >= 0) {
                        Draw.drawImage(g, this.hjImages[imgIndex], 0, 50 + i * 70, 160, 3);
                    }
                }
                break;
            }
        }
    }

    public final void update() {
        switch (state) {
        case 0:// 按序列计时
            tick += 40;
            boolean end = false;
            // The step ends when its state entry is negative or tick reaches its time. The
            // sequence then advances, and once all pairs are used the script moves on.
            if (script[scriptIndex << 2] < 0) {
                tick = 0;
                end = true;
            } else 
if (script[scriptIndex << 2] >= 0 && tick >= script[(scriptIndex << 2) + 1]) {// 时间到，脚本切换
  end = true;
}
            if (end) {
                // A negative sequence time advances at once. With sequence {-1}, sequenceIndex
                // becomes 1, which is at least length >> 1 = 0, so the script steps on in the same
                // update.
                if (sequence[sequenceIndex << 1] < 0) {
                    tick = 0;
                    sequenceIndex++;
                } else {
                    if (sequence.length > 1 && tick >= sequence[sequenceIndex << 1]) {// 时间到，序列切换
                        tick = 0;
                        sequenceIndex++;
                    }
                }
                if (sequenceIndex >= sequence.length >> 1) {
                    SplashScreen.setState(++scriptIndex);
                }
            }
            break;
        case 1:// 音效询问
                // Either key sets the sound level, starts sound 1 and moves to the next step. With
                // no key pressed the prompt stays.
                if (AppHost.isPressed(4096)) {
                    GameState.soundLevel = 2;
                    GameState.play((byte) 1);                    
                    SplashScreen.setState(++scriptIndex);
                    break;
                } else
 if (AppHost.isPressed(8208)) {
                    GameState.soundLevel = 0;
                    GameState.play((byte) 1);                    
                    SplashScreen.setState(++scriptIndex);
 }
            break;
        case 2:// 按任意键继续
            // Wraps tick from 31 back to 0, giving paint() a 32-update blink cycle.
            tick = ++tick > 31 ? 0 : tick;
            // Clearing keyState consumes the press here.
            if (AppHost.keyState != 0) {
                AppHost.keyState = 0;
                SplashScreen.setState(++scriptIndex);
            }
            break;            
        case 3:// 动画
            // Restarts only when another sound is current, so sound 6 is not restarted every
            // update.
            if (GameState.currentSound != 6) {
                GameState.stop();
                GameState.play((byte) 6);
            }
            if (SplashScreen.phase == 0) {
                frameRow = 0;
            } else if (SplashScreen.phase == 1) {
                // In phase 1 frameRow runs 1, 2, 3, 4, and reaching 5 wraps it to 1. Row 5 is
                // therefore seen only in phase 2.
                if (++frameRow >= frameTable.length - 1) {
                    SplashScreen.frameRow = 1;
                }
            } else {
                frameRow = (short) (frameTable.length - 1);
            }
            // From a zero tick at 40 per update, phase 0 lasts 20 updates and phase 1 lasts 38,
            // since 1520 is the first value at least 1500. Phase 2 lasts 20.
            int[] stateLengths = new int[]{800, 1500, 800};// 各阶段时长
            tick += 40;
            // When phase reaches 3, scriptIndex advances without setState(). In this script the
            // animation is the last step, so the check below leaves the scene.
            if (SplashScreen.phase >= stateLengths.length) {
                tick = 0;
                ++scriptIndex;
            } else if (tick >= stateLengths[phase]) {
                tick = 0;
                ++SplashScreen.phase;
            }
            break;
        }
        // -1 marks the end, so paint() draws nothing. The sound is switched to 1 before MainMenu
        // replaces this scene.
        if (scriptIndex >= script.length >> 2) {// 脚本结束，进入主菜单
            tick = 0;
            scriptIndex = -1;
            
        GameState.stop();
                GameState.play((byte) 1);
            AppHost.getInstance().setScene(MainMenu.getInstance());
        } else
 if (scriptIndex == -1) {
            // A -1 still present after the switch is put back to 0.
            scriptIndex = 0;
        }
    }
}
