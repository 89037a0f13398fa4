package unnamed;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.util.JadProperties;

/**
 * Runs the game in MicroEmulator's headless host, as the phone does, and presses its keys as a
 * player does. Records are kept in files under user.home, so a second start sees them.
 */
final class Phone {
    /**
     * The negative values are the codes the host sends for the arrow, fire and soft keys; STAR and
     * ZERO are sent as their own characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = '*', ZERO = '0';

    /** What the host was asked to show, platformRequest's URLs among it. */
    static final List<String> messages = new Vector<>();

    private Phone() {
    }

    /** Starts the game with unnamed.jad and the given extra "Key: value" properties, on empty records. */
    static void start(String... properties) throws IOException {
        // Runs before the host starts, so the game reads no records left by an earlier start.
        deleteRecords();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Headless.main(arguments(properties));
        waitUntil(() -> GameLoop.running);
    }

    private static String[] arguments(String... properties) throws IOException {
        // Read relative to the working directory, so tests must run from the folder that holds
        // unnamed.jad; extra properties are appended after its own lines.
        List<String> lines = new ArrayList<>(Files.readAllLines(new File("unnamed.jad").toPath()));
        for (String property : properties) {
            lines.add(property);
        }
        // One temporary JAD per start, removed when the JVM exits.
        File jad = File.createTempFile("unnamed", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), lines);
        // --usesystemclassloader loads the game through this JVM's own class loader, so the static
        // GameController and GameLoop the tests read are the ones the game runs on; --rms file
        // keeps records in files under user.home.
        return new String[]{"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(), "unnamed.AppMidlet"};
    }

    private static void deleteRecords() throws IOException {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (home.exists()) {
            // Reverse order puts every path after its children, so each directory is already empty
            // when it is deleted.
            Files.walk(home.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }

    /** Starts the game, picks English, turns sound off and skips the splash screens. */
    static void toMainMenu(String... properties) throws IOException {
        // Force-Locale goes first, ahead of the caller's properties.
        String[] all = new String[properties.length + 1];
        all[0] = "Force-Locale: en";
        System.arraycopy(properties, 0, all, 1, properties.length);
        start(all);
        // Mode 1 at node 23 is the sound prompt, shown once loading is done.
        waitUntil(() -> GameController.getMode() == 1 && GameController.getCurrentNode() == 23);
        // Row 1 turns the sound off.
        select(1);
        // Each FIRE skips one splash; mode 0 lasts as long as splashes remain.
        while (GameController.getMode() == 0) {
            key(FIRE);
        }
        // Node 0 is the main menu.
        waitUntil(() -> GameController.getCurrentNode() == 0);
    }

    /**
     * Starts the game until its resources, fonts and texts are loaded (the sound prompt), then
     * ends it, so that a test can call its parts alone.
     */
    static void loaded() throws IOException {
        start("Force-Locale: en");
        waitUntil(() -> GameController.getMode() == 1 && GameController.getCurrentNode() == 23);
        // Waits for the host to drop this MIDlet, so the next start sees no running game.
        GameController.shutdown();
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != AppMidlet.instance);
    }

    /** Sets or, for null, removes a property of the JAD the game runs with. */
    static void setAppProperty(String key, String value) throws Exception {
        // The host keeps the JAD in a private field of Common; changing its attributes affects the
        // game's later reads of its properties.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        Attributes attributes = ((JadProperties) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        if (value == null) {
            attributes.remove(new Attributes.Name(key));
        } else {
            attributes.putValue(key, value);
        }
    }

    /** Moves the selection of the current menu to row and selects it. */
    static void select(int row) {
        // Each press moves one row, and key waits until the game has handled it before the index
        // is read again.
        while (GameController.getIndex() != row) {
            key(GameController.getIndex() < row ? DOWN : UP);
        }
        key(FIRE);
    }

    /**
     * Presses and releases a key, then waits until the game has handled it: four paints, as the
     * frame that takes the key may paint twice more for its overlays before its own paint.
     */
    static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        frames(4);
    }

    /** Holds a key down for some frames, then lets it go. */
    static void hold(int code, int frames) {
        // The end frame is fixed before the key goes down, so the count includes the frame that
        // takes the press.
        int end = GameLoop.getFrameCount() + frames;
        holdUntil(code, () -> GameLoop.getFrameCount() >= end);
    }

    /** Holds a key down until the condition holds, then lets it go. */
    static void holdUntil(int code, BooleanSupplier condition) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        waitUntil(condition);
        display.keyReleased(code);
        // Two frames let the game handle the release before the caller goes on.
        frames(2);
    }

    /** From the main menu: Play, the level's row, then fire past the fly-over. */
    static void play(int level) {
        select(0);
        select(level);
        waitUntil(() -> GameController.getMode() == 2);
        key(FIRE);
    }

    static void frames(int count) {
        int end = GameLoop.getFrameCount() + count;
        // Also stops when the game loop ends, so a key that quits the game does not run out the 20
        // second limit.
        waitUntil(() -> GameLoop.getFrameCount() >= end || !GameLoop.running);
    }

    static void waitUntil(BooleanSupplier condition) {
        // Polls every 10 ms and fails after 20 seconds, rather than hanging the test run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not get there in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Paints the screen as the display does and returns its pixels. */
    static int[] screen() {
        // The image is the game's screen size, so the returned array holds width times height
        // pixels, row by row.
        Image image = Image.createImage(GameLoop.getScreenWidth(), GameLoop.getScreenHeight());
        Graphics g = image.getGraphics();
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(g);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /**
     * Starts the game a second time, as the phone does after an exit, in a host of its own, and
     * returns the option values it has restored once it has read its records.
     */
    static int[] varsAtNextStart(int... slots) throws Exception {
        return atNextStart("getVar", slots);
    }

    /** The same for another of GameController's int getters of a slot, such as getRecord. */
    static int[] atNextStart(String getter, int... slots) throws Exception {
        // The records are left in place: arguments() is used instead of start(), so deleteRecords
        // does not run.
        List<URL> path = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(new File(entry).toURI().toURL());
        }
        // A new loader whose parent is the platform loader loads the game and MicroEmulator
        // classes again, with static state of their own, so this host runs beside the first one.
        // It reads the same record files under user.home.
        ClassLoader second = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Class<?> headless = second.loadClass(Headless.class.getName());
        // The classes come from the second loader, so they are reached only through reflection,
        // not through the types this file is compiled against.
        headless.getMethod("main", String[].class).invoke(null, (Object) arguments("Force-Locale: en"));
        Class<?> controller = second.loadClass(GameController.class.getName());
        Method getMode = controller.getMethod("getMode");
        Method getVar = controller.getMethod(getter, int.class);
        // The records are read at startup step 1; the sound prompt of step 7 comes after it.
        Method getCurrentNode = controller.getMethod("getCurrentNode");
        waitUntil(() -> {
            try {
                return (Integer) getMode.invoke(null) == 1 && (Integer) getCurrentNode.invoke(null) == 23;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        int[] values = new int[slots.length];
        for (int i = 0; i < slots.length; i++) {
            values[i] = (Integer) getVar.invoke(null, slots[i]);
        }
        return values;
    }
}
