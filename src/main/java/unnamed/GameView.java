package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game as GameController sees it: the engine of mode 2 and the first menu layer. Arena is the
 * concrete view: GameView keeps the game (level, score, items, the unit's crash and checkpoint,
 * the end), answers Arena's callbacks with the game's rules and drives Arena's scene, camera,
 * player and actor hooks from the keys, the menus and the level's data.
 */
public abstract class GameView implements Layer {
    protected Unit unit;
    protected Vec2[] paths;
    protected int playerIndex;
    protected int[][] actorTable;
    protected int[] tempTable;
    protected byte[][] actorBytes;
    protected int gameTime;
    /**
     * -1: no level loaded yet; onEnter skips the intro only for a loaded level.
     */
    protected int levelId = -1;
    /**
     * Set when the menu scene is reloaded over a level; the intro is then not skipped.
     */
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
    // True while the menu background scene is loaded (a level replaces it).
    private boolean menuScene;

    // The level menu (node 1) and the record slot of each level (its row in table 701).
    static final int LEVELS = 1;
    // Frames of the level fly-over and of a camera pan (34 a frame to 1024).
    static final int FLYOVER_FRAMES = 96;
    /**
     * 31 frames at 34 each reach 1054, just past 1024. The fly-over's 96 frames at 42 ms last
     * about 4 seconds.
     */
    static final int PAN_FRAMES = 31;
    // The keys, as GameLoop holds them.
    static final int UP = 1, RIGHT = 2, DOWN = 4, LEFT = 8, FIRE = 16;
    // Force of the keys: driving, leaning and the jump's power.
    static final int DRIVE = 24;
    /**
     * Held, a lean sets its stat to 6 << 8 = 1536, which updateStats eases by a quarter a frame:
     * 1152, 864, ...
     */
    static final int LEAN = 6;
    /**
     * A jump costs this much power and needs at least as much.
     */
    static final int JUMP_POWER = 40;
    // The speed up to which the drive pushes, world units a second.
    static final int TOP_SPEED = 9600;
    // Points of a prop hit in bonus mode, and of each frame left on the clock at the goal.
    static final int HIT_SCORE = 5000;
    static final int TIME_BONUS = 100;

    // The level of the game, or the one chosen in the level menu.
    private int level;
    // A game is in progress: the menus show it and it can be continued.
    private boolean inGame;
    private int score;
    // Frames the fly-over (flyover) or a camera pan still runs.
    private int cutscene;
    private boolean flyover;
    private boolean bonusMode;
    // Bits of the items picked up in this game.
    private int items;
    // The unit's own actor while it is on the stand-in.
    private int ownActor;
    // Where the unit comes back after falling out: the last door passed.
    private Vec2 checkpoint;
    // The last points scored, floating over the HUD for some frames.
    private int floatingPoints;
    private int floatingFrames;

    // ================================================================
    // MENU HOOKS - called by GameController
    // ================================================================

    // Draws the background under the menu node; node is -1 under an overlay. Menus shown before
    // the 3D view is built get the plain menu colour.
    // The level menu shows the chosen level and its best score; while a game is in progress the
    // menus show it.
    public void drawMenu(Graphics g, int node, int unused) {
        if (ready && node == LEVELS) {
            int chosen = GameController.getIndex();
            // Choosing another level drops the game in progress, so condition 5 no longer offers
            // to continue it.
            if (inGame && chosen != level) {
                inGame = false;
            }
            level = chosen;
            renderLevel(g, level);
            // The level replaced the menu scene; the next menu outside the level menu reloads it.
            menuScene = false;
            ResourceLoader.formatText(3, String.valueOf(GameController.getRecord(level)));
            GameLoop.drawText(g, 9, ResourceLoader.getText(hasGoal(level) ? 3 : 118), GameLoop.getScreenWidth() >> 1,
                    GameLoop.getHudTop() - GameLoop.getFontHeight(9) - 4, Graphics.TOP | Graphics.HCENTER);
            // Only levels with a time limit show it, in frames times 42 ms.
            if (timeLimit(level) > 0) {
                GameLoop.drawText(g, 9, ResourceLoader.formatTime(timeLimit(level) * getDelay()), GameLoop.getScreenWidth() >> 1,
                        GameLoop.getHudTop() - 2 * GameLoop.getFontHeight(9) - 4, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (ready && inGame) {
            renderWorld(g);
        } else if (ready) {
            // Reloaded once after a level replaced it, not every frame.
            if (!menuScene) {
                loadMenuScene();
                menuScene = true;
                levelDirty = true;
            }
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

    // The game: the world, then the HUD of score, time, health, the clock's progress, where the
    // unit is between the level's x limits, and the last points scored.
    public void paint(Graphics g) {
        renderWorld(g);
        int width = GameLoop.getScreenWidth();
        int line = GameLoop.getFontHeight(9);
        GameLoop.drawText(g, 9, String.valueOf(score), 2, 2, Graphics.TOP | Graphics.LEFT);
        GameLoop.drawText(g, 9, ResourceLoader.formatTime(gameTime * getDelay()), width - 2, 2, Graphics.TOP | Graphics.RIGHT);
        int barWidth = width >> 2;
        g.setColor(0xff404040);
        g.fillRect(2, line + 4, barWidth, 4);
        g.setColor(0xffe04040);
        // Max(1, ...) keeps a zero maxHealth from dividing by zero; max(0, ...) draws nothing for
        // negative health.
        g.fillRect(2, line + 4, Math.max(0, barWidth * unit.health / Math.max(1, unit.maxHealth)), 4);
        // A negative progress hides the clock bar.
        if (unit.timerProgress >= 0) {
            g.setColor(0xff40a0e0);
            // Progress is in 1024ths: 512 fills half the bar.
            g.fillRect(width - 2 - barWidth, line + 4, barWidth * unit.timerProgress >> 10, 4);
        }
        // The way to the goal: the level's actors as dots between its x limits, the unit's
        // brighter.
        int bottom = GameLoop.getHudTop() - 6;
        // Tiles are 32 world units.
        int left = minTile << 5;
        // The right limit is row 1 of the table in column 6 of the level's row of table 701, in
        // tiles. At least 1, so an empty span cannot divide by zero.
        int span = Math.max(1, (ResourceLoader.get(ResourceLoader.get(701, level, 6), 1, 0) << 5) - left);
        g.setColor(0xff808080);
        g.fillRect(8, bottom, width - 16, 1);
        for (int i = 0; i < paths.length; i++) {
            // Worked in long so the product of distance and bar width cannot overflow int.
            g.fillRect(8 + (int) ((long) (paths[i].x - left) * (width - 16) / span), bottom - 1, 1, 3);
        }
        Vec2 at = Vec2.obtain();
        getPlayerPosition(at);
        g.setColor(0xffffd040);
        g.fillRect(8 + (int) ((long) (at.x - left) * (width - 16) / span) - 1, bottom - 2, 3, 5);
        if (floatingFrames > 0) {
            // The unit's world position is overwritten with its screen position. The points rise
            // as they fade: 24 frames left draws them 24 above the unit, the last frame 47.
            projectActor(unit.actorIndex, at);
            GameLoop.drawText(g, 9, "+" + floatingPoints, at.x, at.y - 48 + floatingFrames, Graphics.TOP | Graphics.HCENTER);
        }
        Vec2.release(at);
    }

    // One game frame: the fly-over (fire skips it), or the keys on the unit's actor (left and
    // right drive, up jumps, down leans back, fire leans forward and shows the aim), then the
    // world's step, triggers, doors and the goal.
    public void tickFrame() {
        // Counts fly-over and pan frames too; the clock, the time bonus and the unit's timer all
        // read it.
        gameTime++;
        if (floatingFrames > 0) {
            floatingFrames--;
        }
        if (cutscene > 0) {
            updateCutscene();
            // Only the fly-over can be skipped, and fire is consumed only then; a pan always runs
            // its frames.
            if (--cutscene == 0 || flyover && GameLoop.consumeFire(0)) {
                cutscene = 0;
                flyover = false;
                endCutscene();
            }
            // The fly-over holds the game still; during a pan play goes on.
            if (flyover) {
                return;
            }
        }
        int[] stats = unit.stats;
        // The drive pushes along the body, up to the top speed; a boost doubles both and throws
        // sparks from the back wheel.
        int drive = unit.boost > 0 ? DRIVE << 1 : DRIVE;
        Vec2 forward = Vec2.obtain();
        getForward(forward);
        // Above top speed the keys push no further, but the unit is not slowed.
        if (getPlayerSpeed() < (unit.boost > 0 ? TOP_SPEED << 1 : TOP_SPEED)) {
            if (GameLoop.isKeyHeld(LEFT)) {
                applySideForce(-drive, forward.x);
            }
            if (GameLoop.isKeyHeld(RIGHT)) {
                applySideForce(drive, forward.x);
            }
        }
        Vec2.release(forward);
        if (unit.boost > 0) {
            setPlayerEffect(3, 3);
        }
        // The flags of table 531 show only while boosting.
        for (int row = ResourceLoader.rowCount(531) - 1; row >= 0; row--) {
            setFlagVisible(row, unit.boost > 0);
        }
        boolean resting = isActorResting(unit.actorIndex);
        // Jumping needs the actor at rest, so it cannot be repeated in the air.
        if (GameLoop.isKeyHeld(UP) && resting && unit.power >= JUMP_POWER) {
            unit.power -= JUMP_POWER;
            startPlayerAction(0, 0);
            triggerPlayerEffect(0, 1, false);
        }
        if (GameLoop.isKeyHeld(DOWN)) {
            applyLimbForces(0, LEAN);
            stats[14] = LEAN << 8;
        }
        showAimMarker = GameLoop.isKeyHeld(FIRE);
        if (showAimMarker) {
            Vec2 lean = Vec2.obtain();
            getForward(lean);
            // The forward direction scaled by 6/256.
            lean.set(lean.x * LEAN >> 8, lean.y * LEAN >> 8);
            applyPlayerForce(2, lean);
            Vec2.release(lean);
            stats[15] = LEAN << 8;
        }
        aimAt(stats, 0);
        uprightPlayer();
        // Stance 0 on the ground, 4 in the air.
        stance = resting ? 0 : 4;
        stats[19] = resting ? 0 : 1;
        // Keeps counting below zero; every check asks for boost > 0.
        unit.boost--;
        // A full frame's step each frame.
        setTimeStep(1024);
        updateScene();
        updateActors();
        updateTriggerMarkers();
        updateZoneTriggers(unit);
        // Checked only in a game: end clears inGame, so the level completes once.
        if (inGame && checkGoal(0) == 1) {
            complete();
        }
    }

    // Called whenever the option values are reset.
    public void showTitle() {
    }

    public final void setSoundPlayer(InputListener sounds) {
        this.sounds = sounds;
    }

    // Starts a new game on the level chosen in the level menu, with its fly-over; false goes
    // back to the game that was left.
    public void enter(boolean newGame) {
        if (newGame) {
            // Only a new game restarts the clock; continuing keeps it.
            gameTime = 0;
            loadLevel(level);
            menuScene = false;
            setActorActive(playerIndex, false);
            // One entry for each spawnable actor, one more, and one for each prop with a body.
            int count = countActors(ResourceLoader.get(701, level, 2)) + 1;
            int props = ResourceLoader.get(701, level, 8);
            paths = new Vec2[count + (props >= 0 ? countProps(props) : 0)];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = new Vec2();
            }
            // The item bits saved in option 50 stay.
            score = items = floatingFrames = 0;
            bonusMode = false;
            checkpoint = null;
            // The unit's own actor, brought back after each crash.
            ownActor = unit.actorIndex;
            pendingAction = -1;
            moveState = 1;
            resetCamera();
            startCutscene(4);
            cutscene = FLYOVER_FRAMES;
            flyover = true;
        }
        // Continuing a game also sets it running again.
        setRunning(true);
    }

    public void setRunning(boolean running) {
        inGame = running;
    }

    // Forgets the game in progress; the item bits went with the options.
    public void clearSave() {
        inGame = false;
        items = 0;
    }

    // The level ends: its score, with a bonus for the time left on the clock, goes to the
    // level's record slot, and a prompt shows it.
    final void complete() {
        if (inGame) {
            // MIN_VALUE: the unit's timer never started, so no time bonus.
            if (unit.timerStart != Integer.MIN_VALUE) {
                // Timer started at 100 with a limit of 1500, goal at 1000: 100 × 600 = 60000
                // points. Past the limit the bonus is 0, never negative.
                score += TIME_BONUS * Math.max(0, unit.timerStart + timeLimit(level) - gameTime);
            }
            // Saved only when queueRecord takes the score.
            if (GameController.queueRecord(level, score, null, 0)) {
                GameController.saveRecords();
            }
            end(113);
        }
    }

    // The level is lost (out of time or health): the items picked up in it go back to their
    // triggers, and a prompt shows the reason.
    final void fail(int reason) {
        if (inGame) {
            // A negative table means the level has no triggers.
            int table = ResourceLoader.get(701, levelId, 4);
            for (int row = table < 0 ? 0 : ResourceLoader.rowCount(table); --row >= 0;) {
                if (ResourceLoader.getPackedByte(table, row) == 1 && isCollected(ResourceLoader.get(table, row, 4))) {
                    collectTrigger(row);
                }
            }
            end(reason);
        }
    }

    private void end(int title) {
        // Cleared first, so complete and fail do nothing after the end.
        inGame = false;
        clearCutscene();
        cutscene = 0;
        ResourceLoader.formatText(1, String.valueOf(score));
        // The prompt returns to the level menu.
        GameController.showPrompt(ResourceLoader.getText(title), ResourceLoader.getText(1), 2, -1, LEVELS);
    }

    // The longest time limit of the level's characters, in frames (0: none).
    private int timeLimit(int level) {
        int mask = getCharacterMask(level);
        int limit = 0;
        for (int type = 0; type < 32; type++) {
            if ((mask & 1 << type) != 0) {
                // Column 8 of table 529; a level with no characters in its mask gets 0.
                limit = Math.max(limit, ResourceLoader.get(529, type, 8));
            }
        }
        return limit;
    }

    // True when leaving the game for the target node also stops its sounds: all but the pause.
    public boolean allowsNav(int target) {
        // Node 7 is the pause, which keeps the sounds.
        return target != 7;
    }

    // The game is shown (true: the left soft key pauses) or left (false).
    public void leave(boolean active) {
        GameLoop.setSoftKeys(active ? 3 : -1, -1);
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
        // Ready only after every step, so menus drawn during loading get the plain colour.
        menuScene = ready = true;
    }

    public boolean isFinished() {
        return false;
    }

    public int paintMenu(Graphics g, int menuId, int yOffset, int flags) {
        return 0;
    }

    // Condition 5: a game can be continued.
    public int commandState(int id, int pos) {
        if (id == 5) {
            return inGame ? 1 : -1;
        }
        return 0;
    }

    public boolean hasPaging(int menuId) {
        return false;
    }

    public void moveSelection(int menuId, int step) {
    }

    // Back in the level menu with its level still shown, the camera skips the intro's start.
    public void onEnter(int toId, int fromId) {
        // The intro's start is skipped only when coming from another node with the level still
        // loaded and not replaced by the menu scene.
        if (toId == LEVELS && fromId != LEVELS && !menuScene && levelId >= 0 && !levelDirty) {
            skipIntro();
        }
    }

    public int getCommandVisible(int menuId) {
        return 0;
    }

    public boolean handleCommand(int id, int itemInfo) {
        return false;
    }

    // The screen size changed: the 3D view takes the new viewport.
    public void reset() {
        // Before init there is no 3D view to rebuild.
        if (ready) {
            loadResources();
        }
    }

    // ================================================================
    // GAME - read and answered by Arena
    // ================================================================

    // Plays a sound of the game when sound is on.
    protected final void playSound(int sound, int unused) {
        // Null before startup step 6; option 0 is the sound switch.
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
        // this.score: the parameter has the same name.
        this.score += score;
    }

    protected Unit currentUnit() {
        return unit;
    }

    protected int characterType() {
        return unit.characterId;
    }

    // The spawn rows of the table whose character isAvailable accepts.
    protected int countActors(int table) {
        int count = 0;
        for (int row = ResourceLoader.rowCount(table) - 1; row >= 0; row--) {
            if (isAvailable(ResourceLoader.get(533, ResourceLoader.get(table, row, 0), 0))) {
                count++;
            }
        }
        return count;
    }

    // The prop rows of the table that get an actor: those whose body (column 0) is not negative.
    protected int countProps(int table) {
        int count = 0;
        for (int row = ResourceLoader.rowCount(table) - 1; row >= 0; row--) {
            if (ResourceLoader.get(table, row, 0) >= 0) {
                count++;
            }
        }
        return count;
    }

    // The actor the camera and the cutscenes look at.
    protected int focusIndex() {
        return unit.actorIndex;
    }

    // Every character of table 529 can be spawned.
    protected boolean isAvailable(int type) {
        // Bounds only: any row of table 529 counts.
        return type >= 0 && type < ResourceLoader.rowCount(529);
    }

    // Inside a light zone that turns it on: props hit then score.
    protected boolean isBonusMode() {
        return bonusMode;
    }

    // True when the item was picked up in this game.
    protected boolean isCollected(int item) {
        return (items & 1 << item) != 0;
    }

    // A stunned unit cannot aim.
    protected boolean isLocked() {
        return unit.isStunned();
    }

    protected boolean isSpecial() {
        return unit.boost > 0;
    }

    // The body has turned out of the track's plane.
    protected boolean isTumbling() {
        return !isPlayerStill();
    }

    // The character's health (table 529 column 2).
    protected int lookupStat(int type) {
        return ResourceLoader.get(529, type, 2);
    }

    protected void onGoal() {
        complete();
    }

    // A prop hit in bonus mode scores, with Arena's bonus for the prop.
    protected void onHit(int prop) {
        spawnScore(null, HIT_SCORE + getBonus(prop), 3);
    }

    // A light zone entered (event 0) sets the camera preset first and, with second 1, bonus
    // mode; leaving it (1) ends both.
    protected void onZoneChange(int event, int first, int second) {
        setOverrideMode(event == 0 ? first : -1);
        bonusMode = event == 0 && second == 1;
    }

    // A crash needs the character's crash impact (table 529 column 6), half of it for a hit from
    // the side.
    protected boolean shouldCrash(int impact, int type, boolean side, boolean fromTrack) {
        int limit = ResourceLoader.get(529, type, 6);
        // A crash impact of 800 crashes at 800 head-on, 400 from the side.
        return impact >= (side ? limit >> 1 : limit);
    }

    // The stand-in crashes only on twice the impact.
    protected boolean isFatal(int impact) {
        return impact >= ResourceLoader.get(529, unit.characterId, 6) << 1;
    }

    // An item picked up: it counts for this game and its amount scores; one that is not back in
    // every game (flag) is kept in the item bits of option 50.
    protected void activatePickup(int row, int item, int amount, boolean flag) {
        // One bit per item, so items run 0 to 31.
        items |= 1 << item;
        spawnScore(null, amount, 4);
        if (!flag) {
            GameController.setBit(50, item, true);
            // Saved at once, so the item stays taken even if the level is then lost.
            GameController.saveVars();
        }
    }

    // Sets the unit's boost and stun frames.
    protected void clearState(Unit unit, int boost, int stun) {
        unit.boost = boost;
        unit.stunned = stun;
    }

    // A crash: the unit goes over to the hidden stand-in, which bounces at (x, y) world units a
    // second, for STUN_FRAMES; snap puts the camera on it at once.
    protected void moveUnit(Unit unit, int x, int y, boolean snap) {
        if (unit.actorIndex != playerIndex) {
            ownActor = unit.actorIndex;
            setActorVisible(ownActor, false);
            setActorActive(ownActor, false);
            unit.actorIndex = playerIndex;
            setActorVisible(playerIndex, true);
            setActorActive(playerIndex, true);
        }
        // Scale 1024 / 24 = 42.
        pushActor(playerIndex, x, y, 1024 / 24);
        unit.stunned = Unit.STUN_FRAMES;
        if (snap) {
            resetCamera();
        }
    }

    // Each frame: the stun counts down, and at its end the unit's own actor takes the stand-in's
    // place again, upright.
    protected void updateUnit(Unit unit) {
        // Counts down only while stunned; reaching 0 swaps the actors once.
        if (unit.stunned > 0 && --unit.stunned == 0) {
            Vec2 at = Vec2.obtain();
            getActorPosition(playerIndex, at);
            backOnOwnActor(unit);
            setPlayerPosition(at);
            // (1024, 0) faces the unit right, upright.
            at.set(1024, 0);
            setPlayerDirection(at);
            Vec2.release(at);
        }
    }

    private void backOnOwnActor(Unit unit) {
        setActorVisible(playerIndex, false);
        setActorActive(playerIndex, false);
        setActorVisible(ownActor, true);
        setActorActive(ownActor, true);
        unit.actorIndex = ownActor;
        // Stun cleared, so updateUnit does not swap back a second time.
        unit.stunned = 0;
    }

    // The unit fell out of the level: back to the last door passed, or to its start.
    protected void resetUnit(Unit unit, int mode, boolean keep) {
        if (unit.actorIndex == playerIndex) {
            backOnOwnActor(unit);
        }
        resetActor(unit.actorIndex);
        // Without a passed door, resetActor's start stands.
        if (checkpoint != null) {
            Vec2 right = Vec2.obtain();
            right.set(1024, 0);
            setPlayerPose(checkpoint, right);
            Vec2.release(right);
        }
        resetCamera();
    }

    // Points scored: they go to the score with the frame's other points, and float over the HUD.
    protected void spawnScore(Vec2 at, int points, int kind) {
        // Added to the score with the frame's other points through submit.
        unit.pendingScore += points;
        floatingPoints = points;
        // About one second at 42 ms a frame.
        floatingFrames = 24;
    }

    // Trigger actions 1-3 pan the camera. Actions 10-20 work on a prop, read from the trigger
    // the unit is at (stats[6]): prop (from the first prop), then a, b, c. 10 freezes (a 1) or
    // frees it, 11 pushes it by (a, b) the way the unit faces, scaled by c, 12 moves it to the
    // unit's part a, raised by b, at strength c, once its last move is over, 13 starts its action
    // a, 14 links it to the unit's actor (a 1 both ways), 15 lets the unit's actor carry it at
    // point a, 16 tethers its point a to the unit's point b at length c, 17 frees it from all
    // that, 18 stops it colliding with the level, 19 shows and wakes it or hides and stops it,
    // 20 drops it onto the upper track. A trigger that did its work is used up.
    protected boolean handleTrigger(Unit unit, int action) {
        // A pan always does its work, so the trigger is used up.
        if (action >= 1 && action <= 3) {
            startCutscene(action);
            cutscene = PAN_FRAMES;
            return true;
        }
        // -1 when the unit is at no trigger (updateStats resets it every frame).
        int row = unit.stats[6];
        if (action < 10 || action > 20 || row < 0) {
            return false;
        }
        int table = ResourceLoader.get(701, levelId, 4);
        // Column 4 counts from the first prop, so it is offset by Arena's actor base.
        int prop = getActorBase() + ResourceLoader.get(table, row, 4);
        int a = ResourceLoader.get(table, row, 5);
        int b = ResourceLoader.get(table, row, 6);
        int c = ResourceLoader.get(table, row, 7);
        int player = unit.actorIndex;
        switch (action) {
            case 10:
                setActorFrozen(prop, a == 1);
                break;
            case 11:
                // A turned by the unit's facing, so the push follows the way the unit looks.
                pushActor(prop, a * getActorDirection(player), b, c);
                break;
            case 12: {
                // Returning false leaves the trigger unused while the last move runs.
                if (!isActorFinished(prop)) {
                    return false;
                }
                Vec2 at = Vec2.obtain();
                getActorPart(player, a, at);
                startActorMove(prop, at.x, at.y + b, 0, c);
                Vec2.release(at);
                break;
            }
            case 13:
                startActorAction(prop, a, 0);
                break;
            case 14:
                linkActors(prop, player, a);
                break;
            case 15:
                attachActors(prop, player, a);
                break;
            case 16:
                constrainActors(prop, player, a, b, c, 1024, 0);
                break;
            case 17:
                detachActor(prop);
                break;
            case 18:
                setActorState(prop, 0);
                break;
            case 19: {
                // Hidden or stopped, the prop is shown and woken; only when both visible and
                // active is it hidden and stopped.
                boolean shown = !(isActorVisible(prop) && isActorActive(prop));
                setActorVisible(prop, shown);
                setActorActive(prop, shown);
                break;
            }
            // Action 20.
            default:
                dropToTrack(prop, 0, 0);
                break;
        }
        return true;
    }

    // A door was passed: the unit comes back to where it was then (its anchor) when it falls
    // out.
    final void passDoor() {
        // A new Vec2, not a pooled one, as it is kept past the frame.
        checkpoint = new Vec2();
        getPlayerAnchor(checkpoint);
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

    // ================================================================
    // PLAY - Arena's level hooks
    // ================================================================

    protected abstract void loadLevel(int level);

    protected abstract void renderLevel(Graphics graphics, int level);

    protected abstract void renderWorld(Graphics graphics);

    protected abstract boolean hasGoal(int level);

    protected abstract void setTimeStep(int step);

    protected abstract void updateScene();

    protected abstract void updateActors();

    protected abstract void updateTriggerMarkers();

    protected abstract void updateZoneTriggers(Unit unit);

    protected abstract int checkGoal(int fallback);

    protected abstract void startCutscene(int type);

    protected abstract void updateCutscene();

    protected abstract void endCutscene();

    protected abstract void resetCamera();

    protected abstract void setOverrideMode(int mode);

    protected abstract void applySideForce(int amount, int x);

    protected abstract void applyLimbForces(int front, int back);

    protected abstract int aimAt(int[] stats, int angle);

    protected abstract void startPlayerAction(int action, int unused);

    protected abstract void uprightPlayer();

    protected abstract boolean isPlayerStill();

    protected abstract boolean isActorResting(int index);

    protected abstract void setActorVisible(int index, boolean visible);

    protected abstract void setActorActive(int index, boolean active);

    protected abstract void pushActor(int index, int x, int y, int scale);

    protected abstract void getActorPosition(int index, Vec2 out);

    protected abstract void resetActor(int index);

    public abstract void onUnitEvent(Unit unit, int unused);

    public abstract int getBonus(int unused);

    protected abstract void clearCutscene();

    protected abstract void skipIntro();

    protected abstract int getCharacterMask(int level);

    protected abstract boolean projectActor(int index, Vec2 out);

    protected abstract void collectTrigger(int row);

    protected abstract void setFlagVisible(int index, boolean visible);

    protected abstract void getForward(Vec2 out);

    protected abstract int getPlayerSpeed();

    protected abstract void getPlayerAnchor(Vec2 out);

    protected abstract void getPlayerPosition(Vec2 out);

    protected abstract void applyPlayerForce(int part, Vec2 force);

    protected abstract void setPlayerPose(Vec2 at, Vec2 direction);

    protected abstract void setPlayerPosition(Vec2 at);

    protected abstract void setPlayerDirection(Vec2 direction);

    protected abstract void setPlayerEffect(int point, int effect);

    protected abstract void triggerPlayerEffect(int unused, int effect, boolean unusedFlag);

    protected abstract int getActorBase();

    protected abstract int getActorDirection(int index);

    protected abstract void getActorPart(int index, int part, Vec2 out);

    protected abstract boolean isActorFinished(int index);

    protected abstract boolean isActorVisible(int index);

    protected abstract boolean isActorActive(int index);

    protected abstract void setActorFrozen(int index, boolean frozen);

    protected abstract void startActorMove(int index, int first, int second, int third, int unused);

    protected abstract void startActorAction(int index, int action, int unused);

    protected abstract void linkActors(int index, int other, int mode);

    protected abstract void attachActors(int index, int other, int mode);

    protected abstract void constrainActors(int index, int other, int first, int second, int third, int fourth, int fifth);

    protected abstract void detachActor(int index);

    protected abstract void setActorState(int index, int unused);

    protected abstract void dropToTrack(int index, int unused1, int unused2);

    // The frame's stats start over: no spikes touching, at no door or zone trigger, and the
    // leans ease off.
    protected static void updateStats(int[] stats) {
        stats[2] = 0;
        // -1: no trigger this frame.
        stats[6] = stats[7] = -1;
        // 1536 becomes 1152: three quarters of the lean each frame.
        stats[14] = stats[14] * 3 >> 2;
        stats[15] = stats[15] * 3 >> 2;
    }

    // Pushes the probe out of the circle to its edge (straight up from a probe at the centre) and
    // returns the penetration (<= 0).
    protected static int circleCollide(int centerX, int centerY, Vec2 probe, int radius) {
        // Long, so the squares cannot overflow int.
        long dx = probe.x - centerX;
        long dy = probe.y - centerY;
        // Truncated, so a probe just inside the radius may count as on it.
        int distance = (int) Math.sqrt((double) (dx * dx + dy * dy));
        if (distance >= radius) {
            return 0;
        }
        // At the centre there is no direction to divide by.
        if (distance == 0) {
            probe.y = centerY + radius;
        } else {
            // Centre (0, 0), probe (3, 4), radius 10: distance 5, probe moves to (6, 8), and -5 is
            // returned.
            probe.set(centerX + (int) (dx * radius / distance), centerY + (int) (dy * radius / distance));
        }
        return distance - radius;
    }
}
