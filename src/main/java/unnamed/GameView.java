package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game as GameController sees it: the engine of mode 2 and the first menu layer. Arena is the
 * concrete view; the members it reads and the callbacks it answers are declared here, and the
 * level play behind them comes with the game itself.
 */
public abstract class GameView implements Layer {
    protected Unit unit;
    protected Vec2[] paths;
    protected int playerIndex;
    protected int[][] actorTable;
    protected int[] tempTable;
    protected byte[][] actorBytes;
    protected int gameTime;
    protected int levelId = -1;
    protected boolean levelDirty;
    protected int minTile;
    protected int moveState;
    protected int pendingAction;
    protected boolean showAimMarker;
    protected int stance;
    protected int zoneEvent;

    // The sound player, handed over at startup step 6.
    private InputListener sounds;
    // True once init has built the 3D view and the menu background scene.
    private boolean ready;

    // ================================================================
    // MENU HOOKS - called by GameController
    // ================================================================

    // Draws the background under the menu node; node is -1 under an overlay. Menus shown before
    // the 3D view is built get the plain menu colour.
    public void drawMenu(Graphics g, int node, int unused) {
        if (ready) {
            renderMenu(g);
        } else {
            g.setColor(-12896208);
            g.fillRect(0, 0, GameLoop.getScreenWidth(), GameLoop.getScreenHeight());
        }
    }

    // True when the node is drawn in the game's own menu style: highlight band, selected style and
    // arrows. The game draws all its nodes so.
    public boolean isValid(int node) {
        return true;
    }

    // Moves the text position in xy for a text effect; true when it moved.
    public boolean onKey(int[] xy, int effect) {
        return false;
    }

    // True when the view drew the label itself.
    public boolean drawLabel(Graphics g, int font, String text, int x, int y, int anchor) {
        return false;
    }

    public void paint(Graphics g) {
    }

    public void tickFrame() {
    }

    // Called whenever the option values are reset.
    public void showTitle() {
    }

    public final void setRenderer(InputListener sounds) {
        this.sounds = sounds;
    }

    // Starts a new game (true) or the one that was left.
    public void enter(boolean newGame) {
    }

    public void setRunning(boolean running) {
    }

    // Forgets the game in progress.
    public void clearSave() {
    }

    // True when leaving the game for the target node also stops its sounds.
    public boolean allowsNav(int target) {
        return true;
    }

    // The game is shown (true) or left (false).
    public void leave(boolean active) {
    }

    // Milliseconds per game frame.
    public int getDelay() {
        return 42;
    }

    // ================================================================
    // LAYER - the view is the first menu layer
    // ================================================================

    // Startup step 5: the pools, the meshes (the loading bar follows them) and the menu
    // background scene.
    public void init() {
        initialize();
        initPools();
        loadResources();
        loadMenuScene();
        ready = true;
    }

    public boolean isFinished() {
        return false;
    }

    public int paintMenu(Graphics g, int menuId, int yOffset, int flags) {
        return 0;
    }

    public int commandState(int id, int pos) {
        return 0;
    }

    public boolean hasPaging(int menuId) {
        return false;
    }

    public void moveSelection(int menuId, int step) {
    }

    public void onEnter(int toId, int fromId) {
    }

    public int getCommandVisible(int menuId) {
        return 0;
    }

    public boolean handleCommand(int id, int itemInfo) {
        return false;
    }

    // The screen size changed: the 3D view takes the new viewport.
    public void reset() {
        if (ready) {
            loadResources();
        }
    }

    // ================================================================
    // GAME - read and answered by Arena
    // ================================================================

    // Plays a sound of the game when sound is on.
    protected final void playSound(int sound, int unused) {
        if (sounds != null && GameController.getVar(0) != 0) {
            sounds.play(sound, false, true);
        }
    }

    // The game's tick, the time base of the unit's timer.
    protected int currentTick() {
        return gameTime;
    }

    // Adds the score a unit gathered in one frame.
    protected void submit(Unit unit, int score) {
    }

    protected Unit currentUnit() {
        return unit;
    }

    protected int characterType() {
        return 0;
    }

    protected int countActors(int table) {
        return 0;
    }

    protected int focusIndex() {
        return 0;
    }

    protected boolean isAvailable(int type) {
        return false;
    }

    protected boolean isBonusMode() {
        return false;
    }

    protected boolean isCollected(int item) {
        return false;
    }

    protected boolean isLocked() {
        return false;
    }

    protected boolean isSpecial() {
        return false;
    }

    protected boolean isTumbling() {
        return false;
    }

    protected int lookupStat(int type) {
        return 0;
    }

    protected void onGoal() {
    }

    protected void onHit(int prop) {
    }

    protected void onZoneChange(int event, int first, int second) {
    }

    protected boolean shouldCrash(int impact, int type, boolean side, boolean fromTrack) {
        return false;
    }

    protected boolean isFatal(int impact) {
        return false;
    }

    protected void activatePickup(int row, int item, int amount, boolean flag) {
    }

    protected void clearState(Unit unit, int first, int second) {
    }

    protected void moveUnit(Unit unit, int x, int y, boolean snap) {
    }

    protected void updateUnit(Unit unit) {
    }

    protected void resetUnit(Unit unit, int mode, boolean keep) {
    }

    protected void spawnScore(Vec2 at, int points, int kind) {
    }

    protected boolean handleTrigger(Unit unit, int action) {
        return false;
    }

    public void initialize() {
    }

    // ================================================================
    // 3D VIEW - Arena's scene hooks
    // ================================================================

    protected abstract void initPools();

    protected abstract void loadResources();

    protected abstract void loadMenuScene();

    protected abstract void renderMenu(Graphics graphics);

    protected static void updateStats(int[] stats) {
    }

    // Pushes the probe out of the circle to its edge (straight up from a probe at the centre) and
    // returns the penetration (<= 0).
    protected static int circleCollide(int centerX, int centerY, Vec2 probe, int radius) {
        long dx = probe.x - centerX;
        long dy = probe.y - centerY;
        int distance = (int) Math.sqrt((double) (dx * dx + dy * dy));
        if (distance >= radius) {
            return 0;
        }
        if (distance == 0) {
            probe.y = centerY + radius;
        } else {
            probe.set(centerX + (int) (dx * radius / distance), centerY + (int) (dy * radius / distance));
        }
        return distance - radius;
    }
}
