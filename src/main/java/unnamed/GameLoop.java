/*
 * Runs the game's frame loop on its own thread and paints each frame on the canvas, and also holds
 * the shared key state, font and sprite lookups, clip stack and small integer math helpers that
 * the rest of the game calls. start() shows the canvas, and until run() sets running, render()
 * paints only a splash image. Each pass of run() copies the key bits written by the event-thread
 * callbacks into a per-frame snapshot under the class lock, applies any pending toggle, calls
 * GameController.update, then repaints and sleeps out the rest of the frame. render() paints the
 * controller's output, then the soft-key labels, an optional frame-rate readout and a timed
 * message. loadFonts must run before system fonts, sprites or the sine table are used.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameLoop implements Runnable {
    /**
     * Set true when run() starts; render() shows only the splash until then, and once it is
     * cleared the loop ends and the MIDlet is destroyed.
     */
    protected static volatile boolean running;
    /**
     * Saved clip rectangles stored as left, top, right, bottom edges, so at most eight pushClip
     * calls may be open at once.
     */
    private static final int[][] clipStack;
    protected static int screenHeight;
    protected static int screenWidth;
    /**
     * Rows indexed by the soft-key values: byte 2 is an image id (negative means use text) and the
     * short at offset 0 is a text id.
     */
    protected static byte[][] menuData;
    /**
     * Index of the current top entry of clipStack, -1 when empty.
     */
    private static int clipStackTop;

    static {
        clipStack = new int[8][4];
        GameLoop.clipStackTop = -1;
    }

    /**
     * Incremented once per painted frame; keyPressed compares it to lastActionTime to accept at
     * most one soft-key action per frame.
     */
    private static int frameCount;
    /**
     * Running total of short frame gaps; run() seeds it with the wall-clock time.
     */
    private static long elapsedMillis;
    /**
     * Once setScreenSize has changed the size, applyScreenSize ignores every later call.
     */
    private static boolean sizeLocked;
    public static boolean hideSoftKeys;
    /**
     * Key bits from queueKeyPress, dropped from pendingKeys right after the next frame snapshot.
     */
    private static int pendingKeyPresses;
    /**
     * Key bits collected by keyPressed on the event thread until a frame or a consume method
     * clears them.
     */
    private static int pendingKeys;
    /**
     * Snapshot of pendingKeys taken at the start of each frame; every key query tests this value.
     */
    private static int heldKeys;
    private static MainCanvas canvas;
    /**
     * For each row of table 6, the bitmap font index from column 0; a negative entry means the row
     * uses a system font.
     */
    private static int[] fontIds;
    /**
     * One entry per system-font row, indexed by the compact number loadFonts writes into column 4
     * of table 6.
     */
    private static Font[] fonts;
    private static int[] fontColors;
    /**
     * menuData row shown as the left soft-key label, or -1 for none.
     */
    private static int softKeyLeft;
    private static int softKeyRight;
    /**
     * Soft-key action bits 0x20000 and 0x40000, handed over and cleared by takeActions.
     */
    private static int pendingActions;
    private static int lastActionTime;
    private static long lastTickMillis;
    private static long lastFpsMillis;
    private static long lastFrameMillis;
    /**
     * Frames left before the frame-rate text is recomputed.
     */
    private static int fpsCountdown;
    private static String fpsText;
    private static StringBuffer fpsBuilder;
    private static String messageText;
    /**
     * Frames the overlay message stays on screen; render decrements it each frame.
     */
    private static int messageTimer;
    /**
     * One bit per entry of table 48 that is switched on; bit 3 turns on the frame-rate readout.
     */
    private static int toggleMask;
    /**
     * Key-bit sequence that must be typed in a row; cheatLen counts how many have matched so far.
     */
    private static final int[] cheatCodes;
    private static int cheatLen;
    /**
     * Entry of table 48 picked by keyPressed and applied by run(), or -1 for none.
     */
    private static int pendingToggle;
    private static long frameStartMillis;
    private static long lastSleepMillis;
    private static long sleepMillis;
    /**
     * Sine values for the first quarter of a 1024-step turn; sine() reads indices 0 through 256.
     */
    private static short[] sineTable;
    /**
     * Set by run() after an update and cleared by render(), so update runs at most once per
     * painted frame.
     */
    private static boolean frameDone;
    private static volatile boolean looping;
    private static volatile boolean shown;
    private static Image[] spriteImages;
    /**
     * Six shorts per sprite: index 1 frame count, 2 and 3 origin x and y, 4 width, 5 height.
     */
    private static short[] spriteTable;
    private static Image splashImage;
    private static Random random;

    static {
        GameLoop.lastActionTime = 0;
        GameLoop.softKeyLeft = -1;
        GameLoop.softKeyRight = -1;
        GameLoop.fpsCountdown = 16;
        cheatCodes = new int[0];
        GameLoop.cheatLen = 0;
        GameLoop.pendingToggle = -1;
        GameLoop.looping = true;
        GameLoop.shown = false;
    }

    /**
     * Only a change from the current size does anything; it applies the size and then locks it, so
     * later size changes through either method are ignored.
     */
    protected static final void setScreenSize(final int screenWidth, final int screenHeight) {
        if (screenWidth != GameLoop.screenWidth || screenHeight != GameLoop.screenHeight) {
            applyScreenSize(screenWidth, screenHeight);
            GameLoop.sizeLocked = true;
        }
    }

    /**
     * Stores the size and, when the menu is ready, lays it out again; does nothing once the size
     * is locked.
     */
    public static final void applyScreenSize(final int screenWidth, final int screenHeight) {
        if (!GameLoop.sizeLocked) {
            GameLoop.screenWidth = screenWidth;
            GameLoop.screenHeight = screenHeight;
            if (GameController.isMenuReady()) {
                GameController.relayout();
            }
        }
    }

    /**
     * Creates the canvas and makes it the current display; the loop thread is not started here.
     */
    public static final void start(final MIDlet midlet) {
        GameLoop.canvas = new MainCanvas();
        Display.getDisplay(midlet).setCurrent(GameLoop.canvas);
    }

    /**
     * Makes two passes over table 6: the first copies column 0 into fontIds and counts rows with a
     * negative value, the second builds a Font for each such row from the size and style columns
     * (a negative size gives the default font), stores its color and writes the row's compact
     * index into column 4. For column 0 values 0, -1, 2, -1, two system fonts are built and rows 1
     * and 3 get indices 0 and 1.
     */
    public static final void loadFonts() {
        TextRenderer.init(4);
        final int height = ResourceLoader.getHeight(6);
        int systemFontCount = 0;
        final int[] fontIds = new int[height];
        GameLoop.fontIds = fontIds;
        for (int i = 0; i < height; ++i) {
            final int bitmapFont;
            if ((bitmapFont = ResourceLoader.getTableValue(6, i, 0)) < 0) {
                ++systemFontCount;
            }
            fontIds[i] = bitmapFont;
        }
        GameLoop.fonts = new Font[systemFontCount];
        GameLoop.fontColors = new int[systemFontCount];
        int j = 0;
        int systemFont = 0;
        while (j < height) {
            if (ResourceLoader.getTableValue(6, j, 0) < 0) {
                final int size = ResourceLoader.getTableValue(6, j, 1);
                final int style = ResourceLoader.getTableValue(6, j, 2);
                final int color = ResourceLoader.getTableValue(6, j, 3);
                if (size < 0) {
                    GameLoop.fonts[systemFont] = Font.getDefaultFont();
                }
                else {
                    GameLoop.fonts[systemFont] = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
                }
                GameLoop.fontColors[systemFont] = color;
                ResourceLoader.setCellValue(6, j, 4, systemFont++);
            }
            ++j;
        }
        // Loads the sine quarter table and the sprite table, then the sprite images that are
        // already available.
        GameLoop.sineTable = ResourceLoader.getShortArray(25);
        GameLoop.spriteTable = ResourceLoader.getShortArray(171);
        loadImages();
    }

    /**
     * The image array is allocated once and reused; only rows whose image resource is loaded are
     * filled, so calling this again picks up images loaded since.
     */
    protected static final void loadImages() {
        final int height = ResourceLoader.getHeight(171);
        if (GameLoop.spriteImages == null) {
            GameLoop.spriteImages = new Image[height];
        }
        for (int i = 0; i < height; ++i) {
            final int image;
            if (ResourceLoader.isLoaded(image = ResourceLoader.getTableValue(171, i, 0))) {
                GameLoop.spriteImages[i] = ResourceLoader.getImage(image);
            }
        }
    }

    /**
     * Clears held, pending and queued keys and pending actions in one assignment; unlike the other
     * key methods it does not take the class lock.
     */
    public static final void resetKeys() {
        GameLoop.heldKeys = (GameLoop.pendingKeyPresses = (GameLoop.pendingKeys = (GameLoop.pendingActions = 0)));
    }

    /**
     * Synchronized with keyPressed so an action bit set between the read and the clear is not
     * lost.
     */
    public static final synchronized int takeActions() {
        final int pendingActions = GameLoop.pendingActions;
        GameLoop.pendingActions = 0;
        return pendingActions;
    }

    /**
     * Top of the soft-key bar: font 9's height plus 2 pixels above the bottom edge.
     */
    public static final int getHudTop() {
        return GameLoop.screenHeight - (2 + getFontHeight(9));
    }

    public static final void render(final Graphics graphics) {
        synchronized (graphics) {
            // Each frame starts with an empty clip stack.
            GameLoop.clipStackTop = -1;
            if (!GameLoop.running) {
                // splash screen shown until the loop thread starts
                if (GameLoop.splashImage == null) {
                    // Builds the splash image once from 269 bytes held in a string, each char cast
                    // to a byte, and caches it for later frames.
                    int length = 269;
                    final byte[] array = new byte[269];
                    while (--length >= 0) {
                        array[length] = (byte)"\211\120\116\107\015\012\032\012\000\000\000\015\111\110\104\122\000\000\000\102\000\000\000\003\010\000\000\000\000\002\073\206\375\000\000\000\324\111\104\101\124\170\001\001\311\000\066\377\000\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\000\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\000\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\162\221\305\073\267\046\063\037\000\000\000\000\111\105\116\104\256\102\140\202".charAt(length);
                    }
                    GameLoop.splashImage = Image.createImage(array, 0, 269);
                }
                // -1 is 0xFFFFFFFF, whose low 24 bits give white; the whole clip is cleared before
                // the splash is centred.
                graphics.setColor(-1);
                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                graphics.drawImage(GameLoop.splashImage, GameLoop.screenWidth >> 1, GameLoop.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            else {
                // Full-screen clip and zero translation, so the controller always paints in screen
                // coordinates whatever the previous frame left on the Graphics.
                graphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                // Any Throwable from painting is swallowed so the soft keys and overlays still
                // draw.
                try {
                    GameController.paint(graphics);
                } catch (Throwable t) {
                }
                // Each label is an image when byte 2 of its row is non-negative, otherwise text in
                // font 9, placed 3 pixels in from the side and 1 pixel above the bottom.
                if (!GameLoop.hideSoftKeys) {
                    if (GameLoop.softKeyLeft != -1) {
                        final byte image;
                        if ((image = GameLoop.menuData[GameLoop.softKeyLeft][2]) >= 0) {
                            drawResource(graphics, image, 3, GameLoop.screenHeight - 1, true, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        else {
                            String text = ResourceLoader.getText(ResourceLoader.readShortAt(GameLoop.menuData[GameLoop.softKeyLeft], 0));
                            drawText(graphics, 9, text, 3, GameLoop.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                    if (GameLoop.softKeyRight != -1) {
                        final byte image;
                        if ((image = GameLoop.menuData[GameLoop.softKeyRight][2]) >= 0) {
                            drawResource(graphics, image, GameLoop.screenWidth - 3, GameLoop.screenHeight - 1, true, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        else {
                            String text = ResourceLoader.getText(ResourceLoader.readShortAt(GameLoop.menuData[GameLoop.softKeyRight], 0));
                            drawText(graphics, 9, text, GameLoop.screenWidth - 3, GameLoop.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    }
                }
                final long currentTimeMillis = System.currentTimeMillis();
                if (isFlagSet(3)) {
                    // frame rate averaged over 16 frames, rounded to one decimal place
                    if (--GameLoop.fpsCountdown == 0) {
                        GameLoop.fpsCountdown = 16;
                        int frameMillis;
                        final int spanMillis = (int) (currentTimeMillis - GameLoop.lastFpsMillis);
                        GameLoop.lastFpsMillis = currentTimeMillis;
                        if ((frameMillis = (spanMillis >> 4)) > 0) {
                            final int fps = (1024000 / frameMillis) + 51;
                            final int whole = fps >> 10;
                            final int tenths = (fps & 0x3FF) * 10 >> 10;
                            if (GameLoop.fpsBuilder == null) {
                                GameLoop.fpsBuilder = new StringBuffer();
                            }
                            GameLoop.fpsBuilder.setLength(0);
                            GameLoop.fpsBuilder.append(whole).append('.').append(tenths);
                            GameLoop.fpsText = GameLoop.fpsBuilder.toString();
                        }
                    }
                    if (GameLoop.fpsText != null) {
                        // -16777216 is 0xFF000000, black, used as the box behind the white
                        // readout.
                        graphics.setColor(-16777216);
                        graphics.fillRect(0, 18, getStringWidth(GameLoop.fpsText, 0) + 4, getFontHeight(0) + 6);
                        drawText(graphics, 0, GameLoop.fpsText, 2, 20, Graphics.TOP | Graphics.LEFT);
                    }
                }
                updateElapsed(currentTimeMillis);
                // The message is drawn on a black band across the middle of the screen for
                // messageTimer frames.
                if (GameLoop.messageTimer > 0) {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, (GameLoop.screenHeight >> 1) - 2, GameLoop.screenWidth, getFontHeight(0) + 4);
                    drawText(graphics, 0, GameLoop.messageText, GameLoop.screenWidth >> 1, GameLoop.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    --GameLoop.messageTimer;
                }
                ++GameLoop.frameCount;
                // Lets the next pass of run() perform a new update.
                GameLoop.frameDone = false;
            }
        }
    }

    // counts time only while the canvas is shown, skipping long gaps
    private static final void updateElapsed(final long now) {
        // Gaps of 672 ms or more, such as after a pause, are skipped but still move
        // lastFrameMillis on; Math.abs covers a clock that steps back. A 40 ms gap adds 40, a 5000
        // ms gap adds nothing.
        if (GameLoop.canvas.isShown()) {
            final long gap;
            if ((gap = Math.abs(now - GameLoop.lastFrameMillis)) < 672L) {
                GameLoop.elapsedMillis += gap;
            }
            GameLoop.lastFrameMillis = now;
        }
    }

    public static final boolean isFlagSet(final int toggle) {
        if ((GameLoop.toggleMask & 1 << toggle) != 0) {
            return true;
        }
        return false;
    }

    public static final long getElapsedMillis() {
        return GameLoop.elapsedMillis;
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so render() has finished before this
     * returns whenever a paint happens.
     */
    public static final void repaintNow() {
        GameLoop.canvas.repaint();
        GameLoop.canvas.serviceRepaints();
    }

    /**
     * Keeps elapsedMillis counting when no frame is painted.
     */
    public static final void tick() {
        updateElapsed(System.currentTimeMillis());
    }

    /**
     * Runs on the event thread and shares the class lock with the snapshot in run(). Mapped keys
     * are ORed into pendingKeys; the soft keys -6 and -7 map to 0 and instead set an action bit,
     * at most once per painted frame.
     */
    public static final synchronized void keyPressed(final int keyCode) {
        int key = mapKeyCode(keyCode);
        if (GameController.getMode() != 0) {
            // once the code sequence is complete, the next key selects an entry of table 48
            if (GameLoop.cheatLen == GameLoop.cheatCodes.length) {
                int j = 0;
                while (j < 9) {
                    if (key == (ResourceLoader.getTableValue(48, j, 0) & 0xFFFF)) {
                        GameLoop.pendingToggle = j;
                        break;
                    }
                    ++j;
                }
                GameLoop.cheatLen = 0;
            }
            // A key equal to the next expected code extends the match; any other key restarts it
            // from zero.
            if (GameLoop.cheatLen < GameLoop.cheatCodes.length && GameLoop.cheatCodes[GameLoop.cheatLen] == key) {
                ++GameLoop.cheatLen;
            }
            else {
                GameLoop.cheatLen = 0;
            }
        }
        if (key != 0) {
            GameLoop.pendingKeys |= key;
            return;
        }
        if (keyCode == -6) {
            // Requires at least one painted frame since the last accepted soft key; the difference
            // form still works when frameCount wraps.
            if (GameLoop.frameCount - GameLoop.lastActionTime > 0) {
                GameLoop.pendingActions |= 0x20000;
                GameLoop.lastActionTime = GameLoop.frameCount;
                return;
            }
        }
        else if (keyCode == -7 && GameLoop.frameCount - GameLoop.lastActionTime > 0) {
            GameLoop.pendingActions |= 0x40000;
            GameLoop.lastActionTime = GameLoop.frameCount;
        }
    }

    public static final boolean hasPointerEvents() {
        return false;
    }

    /**
     * These bits remain in the next frame snapshot and are then cleared from pendingKeys, so a key
     * queued within a single frame is still reported once.
     */
    public static final synchronized void queueKeyPress(final int keyCode) {
        GameLoop.pendingKeyPresses |= mapKeyCode(keyCode);
    }

    /**
     * Tests the frame snapshot, not the live pending bits.
     */
    public static final boolean isKeyHeld(final int keys) {
        if ((GameLoop.heldKeys & keys) != 0) {
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeFire(final int keys) {
        // 1040 is 0x410, the fire bit 16 plus the key-5 bit 1024; clearing them from pendingKeys
        // stops them appearing in the next snapshot, while this frame's heldKeys is unchanged.
        if (isKeyHeld(1040)) {
            GameLoop.pendingKeys &= 0xFFFFFBEF;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeSoftKeyLeft() {
        // 0x81 is the up bit 1 plus the key-2 bit 128.
        if ((0x81 & GameLoop.heldKeys) != 0) {
            GameLoop.pendingKeys &= 0xFFFFFF7E;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeCancel() {
        // 0x2004 is the down bit 4 plus the key-8 bit 8192.
        if ((0x2004 & GameLoop.heldKeys) != 0) {
            GameLoop.pendingKeys &= 0xFFFFDFFB;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeSelect() {
        // 0x208 is the left bit 8 plus the key-4 bit 512.
        if ((0x208 & GameLoop.heldKeys) != 0) {
            GameLoop.pendingKeys &= 0xFFFFFDF7;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeMenu() {
        // 0x802 is the right bit 2 plus the key-6 bit 2048.
        if ((0x802 & GameLoop.heldKeys) != 0) {
            GameLoop.pendingKeys &= 0xFFFFF7FD;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeBack() {
        // 0x410 is the fire bit 16 plus the key-5 bit 1024, the same mask as consumeFire.
        if ((0x410 & GameLoop.heldKeys) != 0) {
            GameLoop.pendingKeys &= 0xFFFFFBEF;
            return true;
        }
        return false;
    }

    /**
     * getGameAction throws IllegalArgumentException for an invalid key code; the catch leaves 0,
     * which maps to no bit. Directions become up 1, right 2, down 4, left 8, fire 16.
     */
    private static final int mapGameAction(final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = GameLoop.canvas.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        switch (gameAction) {
            case Canvas.UP: {
                return 1;
            }
            case Canvas.DOWN: {
                return 4;
            }
            case Canvas.LEFT: {
                return 8;
            }
            case Canvas.RIGHT: {
                return 2;
            }
            case Canvas.FIRE: {
                return 16;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Digits 0 to 9 become bits 32 through 16384, star 32768 and hash 65536, none overlapping the
     * direction bits; the soft keys return 0 so keyPressed can treat them as actions, and any
     * other code goes through the game action.
     */
    private static final int mapKeyCode(final int keyCode) {
        int result = 0;
        switch (keyCode) {
            case '0': {
                result = 32;
                break;
            }
            case '1': {
                result = 64;
                break;
            }
            case '2': {
                result = 128;
                break;
            }
            case '3': {
                result = 256;
                break;
            }
            case '4': {
                result = 512;
                break;
            }
            case '5': {
                result = 1024;
                break;
            }
            case '6': {
                result = 2048;
                break;
            }
            case '7': {
                result = 4096;
                break;
            }
            case '8': {
                result = 8192;
                break;
            }
            case '9': {
                result = 16384;
                break;
            }
            case '*': {
                result = 32768;
                break;
            }
            case '#': {
                result = 65536;
                break;
            }
        }
        if (result != 0) {
            return result;
        }
        if (keyCode == -6 || keyCode == -7) {
            return 0;
        }
        return mapGameAction(keyCode);
    }

    /**
     * Exceptions from the controller are ignored so shown is cleared in every case.
     */
    public static final void pause() {
        try {
            GameController.stopSounds();
            GameController.pause();
        }
        catch (Exception ex) {}
        GameLoop.shown = false;
    }

    /**
     * Only the first call after a pause resets the idle state.
     */
    public static final void resume() {
        if (!GameLoop.shown) {
            GameLoop.shown = true;
            try {
                GameController.resetIdle();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Seeds all timing fields from one clock reading, then loops until running is cleared.
     */
    public final void run() {
        GameLoop.running = true;
        final long currentTimeMillis = System.currentTimeMillis();
        GameLoop.lastFrameMillis = currentTimeMillis;
        GameLoop.lastSleepMillis = currentTimeMillis;
        GameLoop.elapsedMillis = currentTimeMillis;
        while (GameLoop.running) {
            if (!GameLoop.frameDone) {
                try {
                    // the key events write these bits on the event thread
                    synchronized (GameLoop.class) {
                        // heldKeys gets everything pressed since the last frame; queued bits are
                        // removed only afterwards, so they are seen exactly once.
                        GameLoop.heldKeys = GameLoop.pendingKeys;
                        GameLoop.pendingKeys &= ~GameLoop.pendingKeyPresses;
                        GameLoop.pendingKeyPresses = 0;
                    }
                    int toggle;
                    // toggle the selected entry and report its new state
                    if ((toggle = GameLoop.pendingToggle) >= 0) {
                        GameLoop.pendingToggle = -1;
                        int stateText = -1;
                        final int bit = 1 << toggle;
                        if ((GameLoop.toggleMask & bit) != 0) {
                            GameLoop.toggleMask &= ~bit;
                            stateText = 50;
                        }
                        else {
                            int action;
                            if ((action = ResourceLoader.getTableValue(48, toggle, 2)) != 0) {
                                GameController.executeAction(action, toggle);
                            }
                            else {
                                if ((action = ResourceLoader.getTableValue(48, toggle, 3)) != 0) {
                                    GameController.executeAction(action, toggle);
                                }
                                GameLoop.toggleMask |= bit;
                                stateText = 49;
                            }
                        }
                        int nameText;
                        // The message needs a name text in column 1 and a chosen state; it is only
                        // shown when no other message is up, and it is painted right away for 30
                        // frames.
                        if ((nameText = ResourceLoader.getTableValue(48, toggle, 1)) != -1 && stateText != -1) {
                            final String message = new StringBuffer().append(ResourceLoader.getText(nameText)).append(" ").append(ResourceLoader.getText(stateText)).toString();
                            if (GameLoop.messageTimer <= 0) {
                                GameLoop.messageText = message;
                                GameLoop.messageTimer = 30;
                                repaintNow();
                                Thread.yield();
                            }
                            GameController.refreshSelection();
                        }
                    }
                    GameController.update();
                }
                catch (Throwable t) {}
                GameLoop.frameDone = true;
            }
            // If the last render did not happen, frameDone is still true, so this pass skips the
            // update and tries the repaint again.
            if (GameLoop.frameDone) {
                repaintNow();
            }
            GameLoop.frameStartMillis = System.currentTimeMillis();
            // lastTickMillis is the time spent since the last sleep ended. With the 42 ms budget,
            // 30 ms of work sleeps 12 ms and 50 ms of work sleeps the 2 ms minimum; in mode 2 the
            // engine's delay sets the budget.
            GameLoop.lastTickMillis = Math.abs(GameLoop.frameStartMillis - GameLoop.lastSleepMillis);
            final long frameMillis = (GameController.getMode() == 2) ? GameController.engine.getDelay() : 42L;
            final long sleepMillis = Math.max(2L, frameMillis - GameLoop.lastTickMillis);
            GameLoop.sleepMillis = sleepMillis;
            try {
                Thread.sleep(sleepMillis);
            }
            catch (InterruptedException e) {}
            GameLoop.lastSleepMillis = System.currentTimeMillis();
        }
        // Reached once running is cleared, which ends the application.
        if (!GameLoop.running) {
            AppMidlet.instance.notifyDestroyed();
        }
    }

    /**
     * progress runs over 0 to 1024. Curve 1 subtracts the cosine of a quarter turn (progress / 4
     * covers steps 0 to 256) from 1024, curve 2 takes the cosine of 256 minus that quarter, and
     * curve 3 halves the cosine across half a turn from step 512 and adds 512; any other curve
     * leaves progress as is. Every result is clamped to 0 to 1024.
     */
    public static int interpolate(int progress, final int curve) {
        switch (curve) {
            case 1: {
                progress = 1024 - cosine(progress >> 2);
                break;
            }
            case 2: {
                progress = cosine(256 - (progress >> 2));
                break;
            }
            case 3: {
                progress = 512 + (cosine(512 + (progress >> 1)) >> 1);
                break;
            }
        }
        return clamp(progress, 0, 1024);
    }

    /**
     * Returns value modulo high in 0 to high - 1, moving negative remainders up, so -1 with high 5
     * gives 4; high of 0 or less gives 0.
     */
    public static int wrapIndex(final int value, final int low, final int high) {
        if (high <= 0) {
            return 0;
        }
        int wrapped;
        if ((wrapped = value % high) < 0) {
            wrapped += high;
        }
        return wrapped;
    }

    /**
     * Reduces value into 0 to 2: 7 gives 7 - 6 = 1, and -4 gives -4 + (6 / 3) * 3 = 2.
     */
    public static int wrapMod3(final int value, final int low, final int high) {
        if (value > 2) {
            return value - value / 3 * 3;
        }
        if (value < 0) {
            return value + (2 - value) / 3 * 3;
        }
        return value;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart in int and is returned unchanged.
     */
    public static final int abs(final int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * True when the font row has no bitmap font, or before loadFonts has filled fontIds.
     */
    public static final boolean isUnmapped(final int font) {
        if (lookupFontIndex(font) >= 0) {
            return false;
        }
        return true;
    }

    private static final int lookupFontIndex(final int font) {
        if (GameLoop.fontIds != null) {
            return GameLoop.fontIds[font];
        }
        return -1;
    }

    /**
     * Font 0, or a font row read before table 6 is loaded, uses the default font; other rows use
     * the system font whose index loadFonts wrote into column 4, and a negative index gives null.
     */
    private static Font getFont(final int font) {
        if (font == 0 || !ResourceLoader.isLoaded(6)) {
            return Font.getDefaultFont();
        }
        final int systemFont;
        if ((systemFont = ResourceLoader.getTableValue(6, font, 4)) >= 0) {
            return GameLoop.fonts[systemFont];
        }
        return null;
    }

    /**
     * Each metric method below uses the bitmap renderer when the font row has a bitmap font, and
     * the system font otherwise.
     */
    public static final int getFontHeight(final int font) {
        int bitmapFont;
        if ((bitmapFont = lookupFontIndex(font)) >= 0) {
            return TextRenderer.getFontHeight(bitmapFont);
        }
        return getFont(font).getHeight();
    }

    public static final int getSubstringWidth(final String text, final int offset, final int length, final int font) {
        int bitmapFont;
        if ((bitmapFont = lookupFontIndex(font)) >= 0) {
            return TextRenderer.substringWidth(bitmapFont, text, offset, length);
        }
        return getFont(font).substringWidth(text, offset, length);
    }

    public static final int getCharWidth(final char c, final int font) {
        int bitmapFont;
        if ((bitmapFont = lookupFontIndex(font)) >= 0) {
            return TextRenderer.charWidth(bitmapFont, c);
        }
        return getFont(font).charWidth(c);
    }

    public static final int getStringWidth(final String text, final int font) {
        int bitmapFont;
        if ((bitmapFont = lookupFontIndex(font)) >= 0) {
            return TextRenderer.stringWidth(bitmapFont, text);
        }
        return getFont(font).stringWidth(text);
    }

    /**
     * Resolves the text id through ResourceLoader and measures it with font 1.
     */
    public static final int getTextWidth(final int textId, final int font) {
        final String text = ResourceLoader.getText(textId);
        return getStringWidth(text, 1);
    }

    /**
     * Both values are menuData rows; -1 hides that label.
     */
    public static final void setSoftKeys(final int left, final int right) {
        GameLoop.softKeyLeft = left;
        GameLoop.softKeyRight = right;
    }

    public static final int getSoftKeyLeft() {
        return GameLoop.softKeyLeft;
    }

    public static final int getSoftKeyRight() {
        return GameLoop.softKeyRight;
    }

    public static final void drawSprite(final Graphics graphics, final int id, final int x, final int y) {
        drawSpriteWithAnchor(graphics, id, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawSpriteWithAnchor(final Graphics graphics, final int id, final int x, final int y, final int anchor) {
        drawResource(graphics, id, x, y, true, anchor);
    }

    /**
     * Type 1 resources are drawn as images and type 4 as int pixel arrays with the width as scan
     * length; any other type draws nothing.
     */
    private static void drawResource(final Graphics graphics, final int id, final int x, final int y, final boolean alpha, final int anchor) {
        final int resourceType;
        if ((resourceType = ResourceLoader.getResourceType(id)) == 1) {
            graphics.drawImage(ResourceLoader.getImage(id), x, y, anchor);
            return;
        }
        if (resourceType == 4) {
            final int width = ResourceLoader.getWidth(id);
            CanvasUtil.drawRgbClipped(graphics, ResourceLoader.getIntArray(id), x, y, width, ResourceLoader.getHeight(id), width, true, anchor);
        }
    }

    public static final void drawText(final Graphics graphics, final int font, final String text, int x, int y, int anchor) {
        final int bitmapFont;
        if ((bitmapFont = lookupFontIndex(font)) >= 0) {
            TextRenderer.drawString(graphics, bitmapFont, text, x, y, anchor);
            return;
        }
        // MIDP's drawString does not accept VCENTER, so it is turned into TOP and y moves up by
        // half the font height.
        final Font systemFont = getFont(font);
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = ((anchor & ~Graphics.VCENTER) | Graphics.TOP);
            y -= systemFont.getHeight() >> 1;
        }
        graphics.setFont(systemFont);
        int colorIndex;
        // Font 0, an unloaded table 6 or a row without a system-font index draws in -1, white;
        // other rows use the color stored by loadFonts.
        graphics.setColor(((font == 0 || !ResourceLoader.isLoaded(6) || (colorIndex = ResourceLoader.getTableValue(6, font, 4)) < 0) ? -1 : GameLoop.fontColors[colorIndex]));
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Each sprite image is a vertical strip of frames. The clip is narrowed to one frame at the
     * sprite's origin and the image is shifted up by frame * height, so frame 2 of a 16-pixel-high
     * sprite shows image rows 32 to 47; the previous clip is restored afterwards.
     */
    public static final void drawImageScaled(final Graphics graphics, final int sprite, final int x, final int y, final int frame) {
        final short[] spriteTable = GameLoop.spriteTable;
        final int row = sprite * 6;
        final short originX = spriteTable[2 + row];
        final short originY = spriteTable[3 + row];
        final short height = spriteTable[5 + row];
        final short width = spriteTable[4 + row];
        final int left = x - originX;
        final int top = y - originY;
        pushClip(graphics);
        if (intersectClip(graphics, left, top, width, height)) {
            graphics.drawImage(GameLoop.spriteImages[sprite], left, top - frame * height, Graphics.TOP | Graphics.LEFT);
        }
        popClip(graphics);
    }

    public static final int getSpriteWidth(final int sprite) {
        return GameLoop.spriteTable[4 + sprite * 6];
    }

    public static final int getSpriteHeight(final int sprite) {
        return GameLoop.spriteTable[5 + sprite * 6];
    }

    public static final int getSpriteFrameCount(final int sprite) {
        return GameLoop.spriteTable[1 + sprite * 6];
    }

    // index of the highest set bit of a positive value, -1 for 0
    public static final int highestBit(final int value) {
        int bits = value | value >> 1;
        bits |= bits >> 2;
        bits |= bits >> 4;
        bits |= bits >> 8;
        bits |= bits >> 16;
        // the number of set bits, less one
        int count = bits - (bits >>> 1 & 0x55555555);
        // Adds the 2-bit counts into 4-bit fields, then into bytes, then folds the bytes together;
        // the & 0x3F keeps the total in 0 to 32.
        count = (count >>> 2 & 0x33333333) + (count & 0x33333333);
        count = (count >>> 4) + count & 0xF0F0F0F;
        count += count >>> 8;
        return (count + (count >>> 16) & 0x3F) - 1;
    }

    // integer square root, returned shifted left by 5
    public static final int sqrt(final int value) {
        // Finds the root bit by bit, testing bit values from 1 << 30 downwards two places at a
        // time; root ends as the floor root and rest as the remainder. The final step rounds to
        // the nearest integer: 10 gives 3 with rest 1 and stays 3 (96 returned), 13 gives 3 with
        // rest 4 and becomes 4 (128 returned).
        int rest = value;
        int root = 0;
        int bit = 1 << 30;
        do {
            final int trial = root + bit;
            root >>= 1;
            if (trial <= rest) {
                rest -= trial;
                root += bit;
            }
        } while ((bit >>= 2) != 0);
        if (root < rest) {
            ++root;
        }
        return root << 5;
    }

    // angle in 1024 steps per turn, table holds the first quarter
    public static final int sine(final int angle) {
        // Folds the angle into the table's quarter: 300 reads entry 212, 900 reads entry 124
        // negated, and -256 wraps to 768 and reads entry 256 negated.
        final int turn = angle & 0x3FF;
        final short[] sineTable = GameLoop.sineTable;
        if (turn <= 256) {
            return sineTable[turn];
        }
        if (turn <= 512) {
            return sineTable[512 - turn];
        }
        if (turn <= 768) {
            return -sineTable[turn - 512];
        }
        return -sineTable[1024 - turn];
    }

    public static final int cosine(final int angle) {
        // Cosine leads sine by a quarter turn of 256 steps.
        return sine(angle + 256);
    }

    /**
     * Returns a value from min up to max - 1, and min when both are equal; min 3, max 7 with a
     * draw of 10 gives 3 + 10 % 4 = 5. The generator is created on first use.
     */
    public static final int randomRange(final int min, final int max) {
        if (GameLoop.random == null) {
            GameLoop.random = new Random();
        }
        if (max == min) {
            return min;
        }
        int nextInt;
        if ((nextInt = GameLoop.random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return min + nextInt % (max - min);
    }

    public static final int clamp(final int value, final int min, final int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * 125430 ms splits into 2 minutes, 5 seconds and 43 centiseconds with these three methods.
     */
    public static final int toMinutes(final int millis) {
        return millis / 60000;
    }

    public static final int toSeconds(final int millis) {
        return millis % 60000 / 1000;
    }

    public static final int toCentiseconds(final int millis) {
        return millis % 1000 / 10;
    }

    public static final void vibrate(final int millis) {
        // Vibrates only when controller variable 3 is non-zero.
        if (GameController.getVar(3) != 0) {
            CanvasUtil.vibrate(millis);
        }
    }

    public static final int getFrameCount() {
        return GameLoop.frameCount;
    }

    public static final int getScreenWidth() {
        return GameLoop.screenWidth;
    }

    public static final int getScreenHeight() {
        return GameLoop.screenHeight;
    }

    /**
     * Saves the current clip as edges, with right and bottom exclusive, without changing it.
     */
    public static final void pushClip(final Graphics graphics) {
        final int[] clip = GameLoop.clipStack[++GameLoop.clipStackTop];
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        clip[0] = clipX;
        clip[2] = clipX + graphics.getClipWidth();
        clip[1] = clipY;
        clip[3] = clipY + graphics.getClipHeight();
    }

    /**
     * Intersects the saved top rectangle with the given one and sets the clip to the result when
     * it is non-empty: saved edges 0, 0, 240, 320 and a 20 by 20 box at 230, 10 give a clip 10
     * pixels wide at x 230. An empty result leaves the clip as is and returns false.
     */
    public static final boolean intersectClip(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int[] clip = GameLoop.clipStack[GameLoop.clipStackTop];
        int left = clip[0];
        int top = clip[1];
        int right = clip[2];
        int bottom = clip[3];
        final int endX = x + width;
        final int endY = y + height;
        if (left < x) {
            left = x;
        }
        if (top < y) {
            top = y;
        }
        if (right > endX) {
            right = endX;
        }
        if (bottom > endY) {
            bottom = endY;
        }
        boolean visible;
        if (right > left && bottom > top) {
            graphics.setClip(left, top, right - left, bottom - top);
            visible = true;
        }
        else {
            visible = false;
        }
        return visible;
    }

    /**
     * Restores the clip saved by the matching pushClip and removes it from the stack.
     */
    public static final void popClip(final Graphics graphics) {
        final int[] clip = GameLoop.clipStack[GameLoop.clipStackTop--];
        final int left = clip[0];
        final int top = clip[1];
        graphics.setClip(left, top, clip[2] - left, clip[3] - top);
    }
}
