package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameLoop implements Runnable {
    protected static volatile boolean running;
    private static final int[][] clipStack;
    protected static int screenHeight;
    protected static int screenWidth;
    protected static byte[][] menuData;
    private static int clipStackTop;

    static {
        clipStack = new int[8][4];
        GameLoop.clipStackTop = -1;
    }

    private static int frameCount;
    private static long elapsedMillis;
    private static boolean sizeLocked;
    public static boolean hideSoftKeys;
    private static int pendingKeyPresses;
    private static int pendingKeys;
    private static int heldKeys;
    private static MainCanvas canvas;
    private static Graphics currentGraphics;
    private static int[] fontIds;
    private static Font[] fonts;
    private static int[] fontColors;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int pendingActions;
    private static int lastActionTime;
    private static long lastTickMillis;
    private static long lastFpsMillis;
    private static long lastFrameMillis;
    private static int fpsCountdown;
    private static String fpsText;
    private static StringBuffer fpsBuilder;
    private static String messageText;
    private static int messageTimer;
    private static int keyMask;
    private static final int[] cheatCodes;
    private static int cheatLen;
    private static int pendingKeyIndex;
    private static long frameStartMillis;
    private static long lastSleepMillis;
    private static long sleepMillis;
    private static short[] sineTable;
    private static boolean frameDone;
    private static volatile boolean looping;
    private static volatile boolean destroyed;
    private static Image[] spriteImages;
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
        GameLoop.pendingKeyIndex = -1;
        GameLoop.looping = true;
        GameLoop.destroyed = false;
        new StringBuffer().append(' ').append('(').append(' ').append(')').toString();
        new StringBuffer().append(' ').append('(').append(' ').append(')').toString();
    }

    protected static final void setScreenSize(final int screenWidth, final int screenHeight) {
        if (screenWidth != GameLoop.screenWidth || screenHeight != GameLoop.screenHeight) {
            applyScreenSize(screenWidth, screenHeight);
            GameLoop.sizeLocked = true;
        }
    }

    public static final void applyScreenSize(final int screenWidth, final int screenHeight) {
        if (!GameLoop.sizeLocked) {
            GameLoop.screenWidth = screenWidth;
            GameLoop.screenHeight = screenHeight;
            if (GameController.isMenuReady()) {
                GameController.relayout();
            }
        }
    }

    public static final void start(final MIDlet midlet) {
        GameLoop.canvas = new MainCanvas();
        Display.getDisplay(midlet).setCurrent(GameLoop.canvas);
    }

    public static final void loadFonts() {
        TextRenderer.init(4);
        final int height = ResourceLoader.getHeight(6);
        int n = 0;
        final int[] fontIds = new int[height];
        GameLoop.fontIds = fontIds;
        final int[] array = fontIds;
        for (int i = 0; i < height; ++i) {
            final int tableValue;
            if ((tableValue = ResourceLoader.getTableValue(6, i, 0)) < 0) {
                ++n;
            }
            array[i] = tableValue;
        }
        GameLoop.fonts = new Font[n];
        GameLoop.fontColors = new int[n];
        int j = 0;
        int n2 = 0;
        while (j < height) {
            if (ResourceLoader.getTableValue(6, j, 0) < 0) {
                final int tableValue2 = ResourceLoader.getTableValue(6, j, 1);
                final int tableValue3 = ResourceLoader.getTableValue(6, j, 2);
                final int tableValue4 = ResourceLoader.getTableValue(6, j, 3);
                if (tableValue2 < 0) {
                    GameLoop.fonts[n2] = Font.getDefaultFont();
                }
                else {
                    GameLoop.fonts[n2] = Font.getFont(64, tableValue3, tableValue2);
                }
                GameLoop.fontColors[n2] = tableValue4;
                ResourceLoader.setCellValue(6, j, 4, n2++);
            }
            ++j;
        }
        GameLoop.sineTable = ResourceLoader.getShortArray(25);
        GameLoop.spriteTable = ResourceLoader.getShortArray(171);
        loadImages();
    }

    protected static final void loadImages() {
        final int height = ResourceLoader.getHeight(171);
        if (GameLoop.spriteImages == null) {
            GameLoop.spriteImages = new Image[height];
        }
        for (int i = 0; i < height; ++i) {
            final int tableValue;
            if (ResourceLoader.isLoaded(tableValue = ResourceLoader.getTableValue(171, i, 0))) {
                GameLoop.spriteImages[i] = ResourceLoader.getImage(tableValue);
            }
        }
    }

    public static final void resetKeys() {
        GameLoop.heldKeys = (GameLoop.pendingKeyPresses = (GameLoop.pendingKeys = (GameLoop.pendingActions = 0)));
    }

    public static final synchronized int takeActions() {
        final int pendingActions = GameLoop.pendingActions;
        GameLoop.pendingActions = 0;
        return pendingActions;
    }

    public static final int getHudTop() {
        return GameLoop.screenHeight - (2 + getFontHeight(9));
    }

    public static final void render(final Graphics graphics) {
        GameLoop.currentGraphics = graphics;
        synchronized (graphics) {
            final Graphics currentGraphics = GameLoop.currentGraphics;
            GameLoop.clipStackTop = -1;
            if (!GameLoop.running) {
                // splash screen shown until the loop thread starts
                if (GameLoop.splashImage == null) {
                    int length = 269;
                    final byte[] array = new byte[269];
                    while (--length >= 0) {
                        array[length] = (byte)"\211\120\116\107\015\012\032\012\000\000\000\015\111\110\104\122\000\000\000\102\000\000\000\003\010\000\000\000\000\002\073\206\375\000\000\000\324\111\104\101\124\170\001\001\311\000\066\377\000\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\000\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\000\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\377\162\221\305\073\267\046\063\037\000\000\000\000\111\105\116\104\256\102\140\202".charAt(length);
                    }
                    GameLoop.splashImage = Image.createImage(array, 0, 269);
                }
                currentGraphics.setColor(-1);
                currentGraphics.fillRect(currentGraphics.getClipX(), currentGraphics.getClipY(), currentGraphics.getClipWidth(), currentGraphics.getClipHeight());
                currentGraphics.drawImage(GameLoop.splashImage, GameLoop.screenWidth >> 1, GameLoop.screenHeight >> 1, 3);
            }
            else {
                currentGraphics.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                currentGraphics.translate(-currentGraphics.getTranslateX(), -currentGraphics.getTranslateY());
                try {
                    GameController.paint(currentGraphics);
                } catch (Throwable t1) {
                }
                if (!GameLoop.hideSoftKeys) {
                    if (GameLoop.softKeyLeft != -1) {
                        final byte b;
                        if ((b = GameLoop.menuData[GameLoop.softKeyLeft][2]) >= 0) {
                            drawResource(currentGraphics, b, 3, GameLoop.screenHeight - 1, true, 36);
                        }
                        else {
                            String text = ResourceLoader.getText(ResourceLoader.readShortAt(GameLoop.menuData[GameLoop.softKeyLeft], 0));
                            drawText(currentGraphics, 9, text, 3, GameLoop.screenHeight - 1, 36);
                        }
                    }
                    if (GameLoop.softKeyRight != -1) {
                        final byte b2;
                        if ((b2 = GameLoop.menuData[GameLoop.softKeyRight][2]) >= 0) {
                            drawResource(currentGraphics, b2, GameLoop.screenWidth - 3, GameLoop.screenHeight - 1, true, 40);
                        }
                        else {
                            String text = ResourceLoader.getText(ResourceLoader.readShortAt(GameLoop.menuData[GameLoop.softKeyRight], 0));
                            drawText(currentGraphics, 9, text, GameLoop.screenWidth - 3, GameLoop.screenHeight - 1, 40);
                        }
                    }
                }
                final long currentTimeMillis = System.currentTimeMillis();
                if (isFlagSet(3)) {
                    // frame rate averaged over 16 frames, rounded to one decimal place
                    if (--GameLoop.fpsCountdown == 0) {
                        GameLoop.fpsCountdown = 16;
                        int n;
                        final int n2 = (int) (currentTimeMillis - GameLoop.lastFpsMillis);
                        GameLoop.lastFpsMillis = currentTimeMillis;
                        if ((n = (n2 >> 4)) > 0) {
                            final int n3 = (1024000 / n) + 51;
                            final int n4 = n3 >> 10;
                            final int n5 = (n3 & 0x3FF) * 10 >> 10;
                            if (GameLoop.fpsBuilder == null) {
                                GameLoop.fpsBuilder = new StringBuffer();
                            }
                            GameLoop.fpsBuilder.setLength(0);
                            GameLoop.fpsBuilder.append(n4).append('.').append(n5);
                            GameLoop.fpsText = GameLoop.fpsBuilder.toString();
                        }
                    }
                    if (GameLoop.fpsText != null) {
                        currentGraphics.setColor(-16777216);
                        currentGraphics.fillRect(0, 18, getStringWidth(GameLoop.fpsText, 0) + 4, getFontHeight(0) + 6);
                        drawText(currentGraphics, 0, GameLoop.fpsText, 2, 20, 20);
                    }
                }
                updateElapsed(currentTimeMillis);
                if (GameLoop.messageTimer > 0) {
                    currentGraphics.setColor(-16777216);
                    currentGraphics.fillRect(0, (GameLoop.screenHeight >> 1) - 2, GameLoop.screenWidth, getFontHeight(0) + 4);
                    drawText(currentGraphics, 0, GameLoop.messageText, GameLoop.screenWidth >> 1, GameLoop.screenHeight >> 1, 17);
                    --GameLoop.messageTimer;
                }
                ++GameLoop.frameCount;
                GameLoop.frameDone = false;
            }
        }
    }

    // counts time only while the canvas is shown, skipping long gaps
    private static final void updateElapsed(final long lastFrameMillis) {
        if (GameLoop.canvas.isShown()) {
            final long abs;
            if ((abs = Math.abs(lastFrameMillis - GameLoop.lastFrameMillis)) < 672L) {
                GameLoop.elapsedMillis += abs;
            }
            GameLoop.lastFrameMillis = lastFrameMillis;
        }
    }

    public static final boolean isFlagSet(final int n) {
        if ((GameLoop.keyMask & 1 << n) != 0x0) {
            return true;
        }
        return false;
    }

    public static final long getElapsedMillis() {
        return GameLoop.elapsedMillis;
    }

    public static final void repaintNow() {
        GameLoop.canvas.repaint();
        GameLoop.canvas.serviceRepaints();
    }

    public static final void tick() {
        updateElapsed(System.currentTimeMillis());
    }

    public static final synchronized void keyPressed(final int n) {
        int i = mapKeyCode(n);
        if (GameController.getMode() != 0) {
            // once the code sequence is complete, the next key selects an entry of table 48
            if (GameLoop.cheatLen == GameLoop.cheatCodes.length) {
                int j = 0;
                while (j < 9) {
                    if (i == (ResourceLoader.getTableValue(48, j, 0) & 0xFFFF)) {
                        GameLoop.pendingKeyIndex = j;
                        break;
                    }
                    ++j;
                }
                GameLoop.cheatLen = 0;
            }
            if (GameLoop.cheatLen < GameLoop.cheatCodes.length && GameLoop.cheatCodes[GameLoop.cheatLen] == i) {
                ++GameLoop.cheatLen;
            }
            else {
                GameLoop.cheatLen = 0;
            }
        }
        if (i != 0) {
            final int pendingKeys = GameLoop.pendingKeys;
            GameLoop.pendingKeys = (pendingKeys | i);
            return;
        }
        if (n == -6) {
            if (GameLoop.frameCount - GameLoop.lastActionTime > 0) {
                GameLoop.pendingActions |= 0x20000;
                GameLoop.lastActionTime = GameLoop.frameCount;
                return;
            }
        }
        else if (n == -7 && GameLoop.frameCount - GameLoop.lastActionTime > 0) {
            GameLoop.pendingActions |= 0x40000;
            GameLoop.lastActionTime = GameLoop.frameCount;
        }
    }

    public static final boolean hasPointerEvents() {
        return false;
    }

    public static final synchronized void queueKeyPress(final int n) {
        GameLoop.pendingKeyPresses |= mapKeyCode(n);
    }

    public static final boolean isKeyHeld(final int n) {
        if ((GameLoop.heldKeys & n) != 0x0) {
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeFire(final int n) {
        if (isKeyHeld(1040)) {
            GameLoop.pendingKeys &= 0xFFFFFBEF;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeSoftKeyLeft() {
        if ((0x81 & GameLoop.heldKeys) != 0x0) {
            GameLoop.pendingKeys &= 0xFFFFFF7E;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeCancel() {
        if ((0x2004 & GameLoop.heldKeys) != 0x0) {
            GameLoop.pendingKeys &= 0xFFFFDFFB;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeSelect() {
        if ((0x208 & GameLoop.heldKeys) != 0x0) {
            GameLoop.pendingKeys &= 0xFFFFFDF7;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeMenu() {
        if ((0x802 & GameLoop.heldKeys) != 0x0) {
            GameLoop.pendingKeys &= 0xFFFFF7FD;
            return true;
        }
        return false;
    }

    public static final synchronized boolean consumeBack() {
        if ((0x410 & GameLoop.heldKeys) != 0x0) {
            GameLoop.pendingKeys &= 0xFFFFFBEF;
            return true;
        }
        return false;
    }

    private static final int mapGameAction(final int n) {
        int gameAction = 0;
        try {
            gameAction = GameLoop.canvas.getGameAction(n);
        }
        catch (Exception ex) {}
        switch (gameAction) {
            case 1: {
                return 1;
            }
            case 6: {
                return 4;
            }
            case 2: {
                return 8;
            }
            case 5: {
                return 2;
            }
            case 8: {
                return 16;
            }
            default: {
                return 0;
            }
        }
    }

    private static final int mapKeyCode(final int n) {
        int result = 0;
        switch (n) {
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
        if (n == -6 || n == -7) {
            return 0;
        }
        return mapGameAction(n);
    }

    public static final void pause() {
        try {
            GameController.stopRenderer();
            GameController.pause();
        }
        catch (Exception ex) {}
        GameLoop.destroyed = false;
    }

    public static final void resume() {
        if (!GameLoop.destroyed) {
            GameLoop.destroyed = true;
            try {
                GameController.resetIdle();
            }
            catch (Exception ex) {}
        }
    }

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
                        GameLoop.heldKeys = GameLoop.pendingKeys;
                        GameLoop.pendingKeys &= ~GameLoop.pendingKeyPresses;
                        GameLoop.pendingKeyPresses = 0;
                    }
                    int i;
                    // toggle the selected entry and report its new state
                    if ((i = GameLoop.pendingKeyIndex) >= 0) {
                        GameLoop.pendingKeyIndex = -1;
                        int m = -1;
                        final int n = 1 << i;
                        if ((GameLoop.keyMask & n) != 0x0) {
                            GameLoop.keyMask &= ~n;
                            m = 50;
                        }
                        else {
                            int n2;
                            if ((n2 = ResourceLoader.getTableValue(48, i, 2)) != 0) {
                                GameController.executeAction(n2, i);
                            }
                            else {
                                if ((n2 = ResourceLoader.getTableValue(48, i, 3)) != 0) {
                                    GameController.executeAction(n2, i);
                                }
                                GameLoop.keyMask |= n;
                                m = 49;
                            }
                        }
                        int tableValue;
                        if ((tableValue = ResourceLoader.getTableValue(48, i, 1)) != -1 && m != -1) {
                            final String string = new StringBuffer().append(ResourceLoader.getText(tableValue)).append(" ").append(ResourceLoader.getText(m)).toString();
                            if (GameLoop.messageTimer <= 0) {
                                GameLoop.messageText = string;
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
            if (GameLoop.frameDone) {
                repaintNow();
            }
            GameLoop.frameStartMillis = System.currentTimeMillis();
            GameLoop.lastTickMillis = Math.abs(GameLoop.frameStartMillis - GameLoop.lastSleepMillis);
            final long n3 = (GameController.getMode() == 2) ? GameController.engine.getDelay() : 42L;
            final long sleepMillis = Math.max(2L, n3 - GameLoop.lastTickMillis);
            GameLoop.sleepMillis = sleepMillis;
            try {
                Thread.sleep(sleepMillis);
            }
            catch (InterruptedException t2) {}
            GameLoop.lastSleepMillis = System.currentTimeMillis();
        }
        if (!GameLoop.running) {
            ((MIDlet) AppMidlet.instance).notifyDestroyed();
        }
    }

    public static int interpolate(int i, final int n) {
        switch (n) {
            case 1: {
                i = 1024 - cosine(i >> 2);
                break;
            }
            case 2: {
                i = cosine(256 - (i >> 2));
                break;
            }
            case 3: {
                i = 512 + (cosine(512 + (i >> 1)) >> 1);
                break;
            }
        }
        return clamp(i, 0, 1024);
    }

    public static int wrapIndex(final int n, final int n2, final int n3) {
        if (n3 <= 0) {
            return 0;
        }
        int n4;
        if ((n4 = n % n3) < 0) {
            n4 += n3;
        }
        return n4;
    }

    public static int wrapMod3(final int n, final int n2, final int n3) {
        if (n > 2) {
            return n - n / 3 * 3;
        }
        if (n < 0) {
            return n + (2 - n) / 3 * 3;
        }
        return n;
    }

    public static final int abs(final int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    public static final boolean isUnmapped(final int n) {
        int lookupFontIndex;
        if ((lookupFontIndex = lookupFontIndex(n)) >= 0) {
            return false;
        }
        return true;
    }

    private static final int lookupFontIndex(final int n) {
        if (GameLoop.fontIds != null) {
            return GameLoop.fontIds[n];
        }
        return -1;
    }

    private static Font getFont(final int n) {
        if (n == 0 || !ResourceLoader.isLoaded(6)) {
            return Font.getDefaultFont();
        }
        final int tableValue;
        if ((tableValue = ResourceLoader.getTableValue(6, n, 4)) >= 0) {
            return GameLoop.fonts[tableValue];
        }
        return null;
    }

    public static final int getFontHeight(final int n) {
        int lookupFontIndex;
        if ((lookupFontIndex = lookupFontIndex(n)) >= 0) {
            return TextRenderer.getFontHeight(lookupFontIndex);
        }
        return getFont(n).getHeight();
    }

    public static final int getSubstringWidth(final String s, final int n, final int n2, final int n3) {
        int lookupFontIndex;
        if ((lookupFontIndex = lookupFontIndex(n3)) >= 0) {
            return TextRenderer.substringWidth(lookupFontIndex, s, n, n2);
        }
        return getFont(n3).substringWidth(s, n, n2);
    }

    public static final int getCharWidth(final char c, final int n) {
        int lookupFontIndex;
        if ((lookupFontIndex = lookupFontIndex(n)) >= 0) {
            return TextRenderer.charWidth(lookupFontIndex, c);
        }
        return getFont(n).charWidth(c);
    }

    public static final int getStringWidth(final String s, final int n) {
        int lookupFontIndex;
        if ((lookupFontIndex = lookupFontIndex(n)) >= 0) {
            return TextRenderer.stringWidth(lookupFontIndex, s);
        }
        return getFont(n).stringWidth(s);
    }

    public static final int getTextWidth(final int n, final int n2) {
        final String text = ResourceLoader.getText(n);
        return getStringWidth(text, 1);
    }

    public static final void setSoftKeys(final int n, final int n2) {
        GameLoop.softKeyLeft = n;
        GameLoop.softKeyRight = n2;
    }

    public static final int getSoftKeyLeft() {
        return GameLoop.softKeyLeft;
    }

    public static final int getSoftKeyRight() {
        return GameLoop.softKeyRight;
    }

    public static final void drawSprite(final Graphics graphics, final int n, final int n2, final int n3) {
        drawSpriteWithAnchor(graphics, n, n2, n3, 20);
    }

    public static final void drawSpriteWithAnchor(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        drawResource(graphics, n, n2, n3, true, n4);
    }

    private static void drawResource(final Graphics graphics, final int n, final int n2, final int n3, final boolean b, final int n4) {
        final int resourceType;
        if ((resourceType = ResourceLoader.getResourceType(n)) == 1) {
            graphics.drawImage(ResourceLoader.getImage(n), n2, n3, n4);
            return;
        }
        if (resourceType == 4) {
            final int width = ResourceLoader.getWidth(n);
            CanvasUtil.drawRgbClipped(graphics, ResourceLoader.getIntArray(n), n2, n3, width, ResourceLoader.getHeight(n), width, true, n4);
            return;
        }
        if (resourceType == 5) {}
    }

    public static final void drawText(final Graphics graphics, final int n, final String s, int n2, int n3, int n4) {
        final int lookupFontIndex;
        if ((lookupFontIndex = lookupFontIndex(n)) >= 0) {
            TextRenderer.drawString(graphics, lookupFontIndex, s, n2, n3, n4);
            return;
        }
        final Font font = getFont(n);
        if ((n4 & 0x2) != 0x0) {
            n4 = ((n4 & 0xFFFFFFFD) | 0x10);
            n3 -= font.getHeight() >> 1;
        }
        graphics.setFont(font);
        int colorIndex;
        graphics.setColor(((n == 0 || !ResourceLoader.isLoaded(6) || (colorIndex = ResourceLoader.getTableValue(6, n, 4)) < 0) ? -1 : GameLoop.fontColors[colorIndex]));
        graphics.drawString(s, n2, n3, n4);
    }

    public static final void drawImageScaled(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final short[] spriteTable = GameLoop.spriteTable;
        final int n5 = n * 6;
        final short n6 = spriteTable[2 + n5];
        final short n7 = spriteTable[3 + n5];
        final short n8 = spriteTable[5 + n5];
        final short n9 = spriteTable[4 + n5];
        final int n10 = n2 - n6;
        final int n11 = n3 - n7;
        pushClip(graphics);
        if (intersectClip(graphics, n10, n11, n9, n8)) {
            graphics.drawImage(GameLoop.spriteImages[n], n10, n11 - n4 * n8, 20);
        }
        popClip(graphics);
    }

    public static final int getSpriteWidth(final int n) {
        return GameLoop.spriteTable[4 + n * 6];
    }

    public static final int getSpriteHeight(final int n) {
        return GameLoop.spriteTable[5 + n * 6];
    }

    public static final int getSpriteFrameCount(final int n) {
        return GameLoop.spriteTable[1 + n * 6];
    }

    // index of the highest set bit of a positive value, -1 for 0
    public static final int ceilLog2(final int n) {
        final int n2 = n | n >> 1;
        final int n3 = n2 | n2 >> 2;
        final int n4 = n3 | n3 >> 4;
        final int n5 = n4 | n4 >> 8;
        final int n6 = n5 | n5 >> 16;
        final int n7 = n6 - (n6 >>> 1 & 0x55555555);
        final int n8 = (n7 >>> 2 & 0x33333333) + (n7 & 0x33333333);
        final int n9 = (n8 >>> 4) + n8 & 0xF0F0F0F;
        final int n10 = n9 + (n9 >>> 8);
        return (n10 + (n10 >>> 16) & 0x3F) - 1;
    }

    // integer square root, returned shifted left by 5
    public static final int sqrt(final int n) {
        int n2 = n;
        int i = 0;
        int n3 = 1 << 30;
        do {
            final int n4 = i + n3;
            i >>= 1;
            if (n4 <= n2) {
                n2 -= n4;
                i += n3;
            }
        } while ((n3 >>= 2) != 0);
        if (i < n2) {
            ++i;
        }
        return i << 5;
    }

    // angle in 1024 steps per turn, table holds the first quarter
    public static final int sine(final int n) {
        final int n2 = n & 0x3FF;
        final short[] sineTable = GameLoop.sineTable;
        if (n2 <= 256) {
            return sineTable[n2];
        }
        if (n2 <= 512) {
            return sineTable[512 - n2];
        }
        if (n2 <= 768) {
            return -sineTable[n2 - 512];
        }
        return -sineTable[1024 - n2];
    }

    public static final int cosine(final int n) {
        return sine(n + 256);
    }

    public static final int randomRange(final int n, final int n2) {
        if (GameLoop.random == null) {
            GameLoop.random = new Random();
        }
        if (n2 == n) {
            return n;
        }
        int nextInt;
        if ((nextInt = GameLoop.random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return n + nextInt % (n2 - n);
    }

    public static final int clamp(final int n, final int n2, final int n3) {
        if (n < n2) {
            return n2;
        }
        if (n > n3) {
            return n3;
        }
        return n;
    }

    public static final int toMinutes(final int n) {
        return n / 60000;
    }

    public static final int toSeconds(final int n) {
        return n % 60000 / 1000;
    }

    public static final int toCentiseconds(final int n) {
        return n % 1000 / 10;
    }

    public static final void playSound(final int n) {
        final int n2 = n;
        if (GameController.getVar(3) != 0) {
            CanvasUtil.vibrate2(n2);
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

    public static final void pushClip(final Graphics graphics) {
        final int[] array = GameLoop.clipStack[++GameLoop.clipStackTop];
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        array[0] = clipX;
        array[2] = clipX + graphics.getClipWidth();
        array[1] = clipY;
        array[3] = clipY + graphics.getClipHeight();
    }

    public static final boolean intersectClip(final Graphics graphics, int i, final int n, int n4, final int n5) {
        final int[] array = GameLoop.clipStack[GameLoop.clipStackTop];
        int j = array[0];
        int k = array[1];
        int l = array[2];
        int n2 = array[3];
        final int n3 = i + n4;
        final int n6 = n + n5;
        if (j < i) {
            j = i;
        }
        if (k < n) {
            k = n;
        }
        if (l > n3) {
            l = n3;
        }
        if (n2 > n6) {
            n2 = n6;
        }
        n4 = l - j;
        i = n2 - k;
        boolean b;
        if (l > j && n2 > k) {
            graphics.setClip(j, k, n4, i);
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }

    public static final void popClip(final Graphics graphics) {
        final int[] array = GameLoop.clipStack[GameLoop.clipStackTop--];
        final Graphics graphics2 = graphics;
        final int n = array[0];
        final int n2 = array[1];
        graphics2.setClip(n, n2, array[2] - n, array[3] - n2);
    }
}
