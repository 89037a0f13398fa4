/*
 * Runs a level in 3D on top of GameView. loadLevel reads the level row of table 701 and its stage
 * row of table 700 into renderer layers, two collision tracks, obstacle boxes, trigger bit sets
 * and one actor array holding characters, a hidden extra character and props. Each frame,
 * updateScene and updateActors move the player, collide props, step particles and fire triggers,
 * while resolveCollisions and updateTrackMask keep one actor's points inside walls, obstacles and
 * tracks. The camera follows updateCamera in play, a cutscene while state is not -1, or a
 * keyframed track in previews and menus. initialize and initPools must run before loadLevel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * 3D level view: loads the level tables, owns the actors, resolves their
 * collisions against tracks and obstacles, and drives the camera.
 */
public final class Arena extends GameView {
    /**
     * Created once by loadResources and kept across levels; layers, sprite groups, the camera and
     * frame presentation in this class all go through it.
     */
    private Renderer2 renderer;
    /**
     * Particle pool built in loadResources. updateActors fills it from per-point effect bytes and
     * steps its 64 slots, and loadLevel resets it and attaches it to the renderer.
     */
    private EffectPool effects;
    /**
     * Camera preset row of table 473 that updateCamera uses ahead of any other choice while it is
     * 0 or more. loadLevel resets it to -1, which leaves the choice to the stun and character
     * rules.
     */
    private int overrideMode;
    /**
     * Eye and look-at points handed to the renderer each frame. updateCamera blends them, while
     * cutscenes and keyframed tracks write them directly through lerp or the sliders.
     */
    private Vec3 cameraPos;
    private Vec3 cameraTarget;
    private Vec3 cameraUp;
    private Vec3 cameraRot;
    /**
     * Preset row updateCamera used last. A change restarts the blend weights from the new preset,
     * and resetCamera sets -1 so that the next call with a preset of 0 or more restarts them.
     */
    private int lastAnimId;
    /**
     * Blend weights on a 0..1024 scale: animBlendA moves cameraPos toward the eye point and
     * animBlendB moves cameraTarget toward the look-at point. Each grows by its preset step per
     * frame and stops at 1024.
     */
    private int animBlendA;
    private int animBlendB;
    private Vec3 tempVec2;
    /**
     * Two collision tracks. Index 0 is loaded from the stage's ground track; index 1 is loaded
     * from its upper track or left empty with zero segments. resolveCollisions tests both, while
     * updateTrackMask and dropToTrack use only index 1.
     */
    private Track[] tracks;
    /**
     * Horizontal wall limits in world units (the table value shifted left by 5). loadLevel swaps
     * them if needed so minX is never above maxX, and resolveCollisions clamps each point's x
     * between them.
     */
    private int minX;
    private int maxX;
    /**
     * Actor slots: spawned characters from 0, the hidden extra character at playerIndex, and props
     * from actorBase for actorCount entries. actorTable and actorBytes are indexed by the same
     * slot numbers.
     */
    private Actor[] actors;
    /**
     * First prop slot: the spawn table's actor count plus one. The prop collision loops treat
     * every lower slot as a character.
     */
    private int actorBase;
    private int actorCount;
    /**
     * Renderer group with one sprite (id 19) used as the aim marker. renderWorld shows and places
     * it only while showAimMarker is set.
     */
    private int mapLayer;
    /**
     * Group holding one sprite per row of table 531. adjustPose positions the rows that match the
     * character and phase, and resetFlags or setFlagVisible change their visibility.
     */
    private int flagLayer;
    private int overlayLayer;
    /**
     * Group with one marker per trigger row whose packed byte is 1, in the same order as the
     * triggerData records. updateTriggerMarkers shows, swaps and bobs them.
     */
    private int markerLayer;
    /**
     * Path table from level column 7. checkGoal, hasGoal and the type 4 cutscene look up marker
     * rows in it by id, and -1 makes checkGoal return its fallback.
     */
    private int cameraPathId;
    /**
     * While this is above 0, updateCamera picks preset 8. resetCamera sets it to -1.
     */
    private int stunTimer;
    private Vec3 tempVec3;
    /**
     * Zone table from level column 3, or -1 to skip zone checks. Its rows are matched against
     * waypoints and aimMask, and consumed rows are hidden in shadowLayer.
     */
    private int zoneId;
    /**
     * Renderer group returned by addObjects for the zone table. checkTriggers hides a row's object
     * here when that row is consumed.
     */
    private int shadowLayer;
    /**
     * Table of rectangles (columns 0..3: x range, then y range) from level column 5, or -1 to
     * skip. updateScene fires onZoneChange when the player's center enters or leaves one.
     */
    private int lightTrackId;
    /**
     * Trigger table id from level column 4, or -1. It sizes enabledMask, lockMask, doorWaypoints
     * and triggerData, and updateZoneTriggers reads its kind and edge columns.
     */
    private int triggerLayer;
    /** Seven ints per trigger: row, item, repeatable, character mask, x, y, z. */
    private int[] triggerData;
    private int triggerCount;
    /**
     * One bit per trigger row, all set at load. checkTriggers clears a bit when its row is
     * consumed, and collectTrigger sets it again.
     */
    private int[] enabledMask;
    /**
     * One bit per trigger row, all clear at load. updateZoneTriggers sets a row's bit once its
     * zone event fires, and a set bit keeps that row from being armed again.
     */
    private int[] lockMask;
    /**
     * One bit per zone row, all set at load and cleared when the row is consumed.
     */
    private int[] aimMask;
    /**
     * One bit per rectangle of the lightTrackId table, set while the player's center is inside it,
     * so enter and leave each fire only on a change.
     */
    private int[] exitMask;
    /**
     * Obstacle table id from stage column 9, or -1 for none. zoneBounds holds its rows already
     * converted to boxes.
     */
    private int zoneCount;
    /** Obstacle rows overlapping the current actor's bounds. */
    private int[] candidates;
    /**
     * Number of valid entries at the front of candidates, refreshed by resolveCollisions before
     * its point loop.
     */
    private int candidateCount;
    /** Three ints per zone trigger: x, y, radius. */
    private int[] waypoints;
    /** Three ints per door trigger: x, y, radius. */
    private int[] doorWaypoints;
    /**
     * Deferred respawn: onPlayerCrash stores the offset here, and the next updateScene passes it
     * to moveUnit before updateUnit and then clears pendingMove.
     */
    private Vec2 pendingTarget = new Vec2();
    private boolean pendingMove;
    private boolean pendingSnap;
    /**
     * Reused probe and hit points for track collisions, so the per-point track loop in
     * resolveCollisions takes nothing from the Vec2 pool.
     */
    private Vec2 probeA = new Vec2();
    private Vec2 probeB = new Vec2();
    /** Five ints per obstacle: kind, left, top, right, bottom. */
    private int[] zoneBounds;
    /**
     * Up to eight layer table ids from row 0 of table 702, read by loadMenuScene; -1 marks empty
     * or missing ones.
     */
    private int[] slotIds = new int[8];
    /**
     * Keyframed camera track state: trackId is the table, trackIndex the next key row (or the
     * progress value during cutscenes), trackLength the row count, trackLastTime the frame of the
     * previous key and trackStartTime the frame the track began.
     */
    private int trackId;
    private int trackIndex;
    private int trackLength;
    private int trackLastTime;
    private int trackStartTime;
    /**
     * Splines for the eye (the yaw slider, sampled into cameraPos) and the look-at point (the
     * pitch slider, sampled into cameraTarget). Tracks and the orbit cutscenes rebuild their
     * points.
     */
    private Slider cameraYawSlider;
    private Slider cameraPitchSlider;
    /**
     * Key time multiplier on a 1024 scale, set by startTrack from the track duration.
     */
    private int speedScale;
    /**
     * Cutscene type: -1 when none, 1 to 3 for the slider orbits, and 4 for the straight fly-over.
     */
    private int state;
    /**
     * Per-frame advance of trackIndex during a cutscene.
     */
    private int cutsceneSpeed;
    /**
     * Fly-over end points: cameraPos moves from orbitStartA to orbitStartB, and cameraTarget moves
     * from orbitEndA to orbitEndB.
     */
    private Vec3 orbitStartA;
    private Vec3 orbitStartB;
    private Vec3 orbitEndA;
    private Vec3 orbitEndB;
    /**
     * Fly-over easing: rampMin and rampMax are the smallest steps during ease-in and ease-out,
     * rampLimit is where ease-in ends, and rampEnd is where ease-out begins.
     */
    private int rampMin;
    private int rampMax;
    private int rampLimit;
    private int rampEnd;
    /**
     * Track that renderLevel or renderMenu is playing or will chain to; -1 when the level has none
     * or the track was too short.
     */
    private int pendingTrack = -1;

    /**
     * Draws one gameplay frame. It updates every actor's render node, places or hides the aim
     * marker, follows the player with the camera unless a cutscene holds it, then renders and
     * presents.
     */
    protected final void renderWorld(Graphics graphics) {
        Actor[] list = this.actors;
        if (list != null) {
            int length = list.length;
            for (int i = 0; i < length; i++) {
                byte[] flags;
                // The second argument is true only for actors whose flags[5] is 1 and whose type
                // has 0 in column 9 of table 529.
                list[i].updateRender(this.renderer, (flags = list[i].flags())[5] == 1 && ResourceLoader.get(529, flags[0], 9) == 0);
            }
        }
        if (showAimMarker) {
            Unit player = currentUnit();
            Actor actor = actorOf(player);
            int[] stats = player.stats;
            Vec3 markerPos = Vec3.obtain();
            Vec3 aim = Vec3.obtain();
            Matrix rotation = Matrix.obtain();
            actor.getFocus(markerPos);
            // stats[11..13] hold the aim direction written by aimAt. The marker sits at the
            // actor's focus, moved along x by 60% of the aim's x part, and faces that direction.
            aim.loadFrom(stats, 11);
            markerPos.offset(aim.x * 60 / 100, 0, 0);
            rotation.lookAt(Vec3.ORIGIN, Vec3.UP, aim);
            this.renderer.setVisible(this.mapLayer, 0, true);
            this.renderer.setTransform(this.mapLayer, 0, rotation, markerPos);
            Matrix.release(rotation);
            Vec3.release(aim);
            Vec3.release(markerPos);
        } else {
            this.renderer.setVisible(this.mapLayer, 0, false);
        }
        // The camera follows the player only when no cutscene runs (state -1). Otherwise cameraPos
        // and cameraTarget keep the values the cutscene code set.
        if (this.state == -1) {
            updateCamera(false);
        }
        this.renderer.setCamera(this.cameraPos, this.cameraTarget);
        this.renderer.render(graphics, 1);
        this.renderer.endFrame();
        this.renderer.present();
    }

    /**
     * Hands the same step to the actor physics and to the particle pool, so both advance at the
     * same rate.
     */
    protected final void setTimeStep(int step) {
        Actor.setTimeStep(step);
        EffectPool.timeStep = step;
    }

    /**
     * Runs four passes in order: spark emission, spawning queued point effects, the particle step
     * and flash countdowns. Effects queued by the spark pass are spawned in the same call because
     * the spawn pass comes after it.
     */
    protected final void updateActors() {
        try {
            Actor[] list;
            if ((list = this.actors) != null) {
                // Emit sparks from actors that still have spark frames left
                for (Actor actor : list) {
                    byte[] flags;
                    int sparks;
                    // flags[7] counts the spark frames left. At 24 or more the effect is 2; from
                    // 12 to 23 it is 3 when randomRange(0, 2) returns 1; below 12 it is 3. For
                    // example, a count of 30 queues effect 2 and stores 29. The actor hides when
                    // the count reaches 0.
                    if ((sparks = (flags = actor.flags())[7]) > 0) {
                        int point = GameLoop.randomRange(0, actor.pointCount());
                        int effect = 2;
                        if (sparks < 12) {
                            effect = 3;
                        } else if (sparks < 24 && GameLoop.randomRange(0, 2) == 1) {
                            effect = 3;
                        }
                        setEffect(actor, point, effect);
                        sparks--;
                        flags[7] = (byte) sparks;
                        if (sparks == 0 && actor.isVisible()) {
                            actor.setVisible(false);
                        }
                    }
                }
                // Spawn the effects queued on actor points
                Vec3 origin = Vec3.obtain();
                Vec3 direction = Vec3.obtain();
                for (Actor actor : list) {
                    byte[] pointEffects;
                    // Each byte is an effect id queued by setEffect for one point. It is reset to
                    // 0 after spawning, so one write fires one effect.
                    int point = (pointEffects = actor.pointEffects(0)).length;
                    while (--point >= 0) {
                        byte effect;
                        if ((effect = pointEffects[point]) > 0) {
                            actor.effectOrigin(point, origin);
                            actor.effectDirection(point, direction);
                            this.effects.spawn(effect, origin, direction);
                            pointEffects[point] = 0;
                        }
                    }
                }
                Vec3.release(direction);
                Vec3.release(origin);
                // Verlet step for the live particles
                EffectPool pool;
                (pool = this.effects).activeCount = 0;
                // Each live slot counts its lifetime down and takes a Verlet step: velocity is
                // current minus previous, scaled by the slot's damping, plus its gravity on y;
                // previous then takes the old position and current adds the velocity. activeCount
                // ends as the number of slots alive when the step began.
                int[] lifetimes = pool.lifetimes;
                for (int i = 0; i < 64; i++) {
                    if (lifetimes[i] > 0) {
                        lifetimes[i]--;
                        Vec3 current = pool.positions[i];
                        Vec3 previous = pool.previous[i];
                        pool.velocity.setDifference(current, previous);
                        pool.velocity.scale(pool.damping[i]);
                        pool.velocity.y += pool.gravity[i];
                        previous.copy(current);
                        current.add(pool.velocity);
                        pool.activeCount++;
                    }
                }
                // Count down flashing actors and deactivate them when done
                for (Actor actor : list) {
                    byte[] flags;
                    int flash;
                    // flags[8] counts flash frames. Each frame calls flash(64), and the actor
                    // turns inactive on the frame the count reaches 0.
                    if ((flash = (flags = actor.flags())[8]) > 0) {
                        actor.flash(64);
                        if (--flash == 0) {
                            actor.setActive(false);
                        }
                        flags[8] = (byte) flash;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Advances the player unit and the world for one frame, in this order: pending respawn, unit
     * update and stat limits, the time limit, prop collisions, actor updates, position sync, then
     * the three trigger checks.
     */
    protected final void updateScene() {
        Unit player = this.unit;
        // Applied before updateUnit, so an offset queued by onPlayerCrash moves the unit before it
        // is simulated again.
        if (this.pendingMove) {
            moveUnit(player, this.pendingTarget.x, this.pendingTarget.y, this.pendingSnap);
            this.pendingMove = false;
        }
        updateUnit(player);
        // Health is kept at or below maxHealth, and power grows by powerRegen up to maxPower.
        // Boost falls back to boostReset when it drops under minBoost().
        if (player.health > player.maxHealth) {
            player.health = player.maxHealth;
        }
        if (player.power < player.maxPower) {
            player.power += player.powerRegen;
        }
        if (player.power > player.maxPower) {
            player.power = player.maxPower;
        }
        if (player.boost < player.minBoost()) {
            player.boost = player.boostReset;
        }
        // The time limit comes from column 8 of table 529 for the player's character.
        // onTimerExpired runs on each frame where the tick has passed timerStart plus the limit
        // while the timer is not paused, timerStart is 0 or more and maxPower is positive.
        int timeLimit = ResourceLoader.get(529, player.characterId, 8);
        if (!player.timerPaused && player.controller.currentTick() > player.timerStart + timeLimit && player.maxPower > 0
                && player.timerStart > -1 && player.maxPower > 0) {
            player.onTimerExpired();
        }
        if (player.timerStart != Integer.MIN_VALUE && player.maxPower > 0) {
            int limit;
            if ((limit = ResourceLoader.get(529, player.characterId, 8)) > 0) {
                // timerProgress falls from 1024 toward 0 over the limit. For example, with a limit
                // of 300 and 151 ticks since timerStart, (150 << 10) / 300 is 512, so the progress
                // is 1024 - 512 = 512. An unset timer (Integer.MIN_VALUE) or no power sets -1.
                player.timerProgress = 1024 - (player.controller.currentTick() - player.timerStart - 1 << 10) / limit;
            }
        } else {
            player.timerProgress = -1;
        }
        player.controller.submit(player, player.pendingScore);
        player.pendingScore = 0;
        player.frameCount++;
        // Prop pass over slots actorBase up to actorBase + actorCount - 1. A resting prop is
        // tested against every other active prop except lower-index resting ones, so a pair of
        // resting props is handled once, by the lower index. Each prop is then tested against the
        // character slots below actorBase.
        if (this.actorCount > 0) {
            int first = this.actorBase;
            Actor[] list = this.actors;
            int end = first + this.actorCount;
            for (int i = first; i < end; i++) {
                Actor prop;
                if ((prop = list[i]).isActive()) {
                    if (prop.isResting()) {
                        for (int j = first; j < end; j++) {
                            Actor other;
                            if (j != i && (other = list[j]).isActive() && (j > i || !other.isResting())) {
                                prop.collide(other, 512, 2);
                            }
                        }
                    }
                    int character = characterType();
                    for (int j = 0; j < first; j++) {
                        Actor other;
                        // flags[4] marks a prop that has already been hit. Only a hit while it is
                        // 0 sends a signal (11 normally, or 10 plus onHit in bonus mode or for
                        // character 4) and calls setTimer(10) on the prop.
                        if ((other = this.actors[j]).isActive() && other.collide(prop, 1536, 1) && list[i].flags()[4] == 0) {
                            if (!isBonusMode() && character != 4) {
                                currentUnit().signal(11, false);
                            } else {
                                currentUnit().signal(10, false);
                                onHit(i);
                            }
                            list[i].flags()[4] = 1;
                            prop.setTimer(10);
                        }
                    }
                }
            }
        }
        GameView.updateStats(currentUnit().stats);
        Actor[] list;
        if ((list = this.actors) != null) {
            for (Actor actor : list) {
                actor.update();
            }
        }
        syncActorPositions();
        // The zone table writes stats[7] and hides consumed rows. The trigger table writes
        // stats[6], which updateZoneTriggers reads, and has no render layer.
        if (this.zoneId >= 0) {
            checkTriggers(player, this.zoneId, this.waypoints, this.aimMask, this.shadowLayer, 7);
        }
        if (this.triggerLayer >= 0) {
            checkTriggers(player, this.triggerLayer, this.doorWaypoints, this.enabledMask, -1, 6);
        }
        if (this.lightTrackId >= 0) {
            int table = this.lightTrackId;
            int[] mask = this.exitMask;
            Vec3 center = Vec3.obtain();
            actorOf(player).getCenter(center);
            int x = center.x;
            int y = center.y;
            int rows = ResourceLoader.rowCount(table);
            for (int row = 0; row < rows; row++) {
                boolean inside = x >= ResourceLoader.get(table, row, 0) && x <= ResourceLoader.get(table, row, 1)
                        && y >= ResourceLoader.get(table, row, 2) && y <= ResourceLoader.get(table, row, 3);
                boolean wasInside = ResourceLoader.getBit(mask, row);
                // Only a change of state fires. Entering calls onZoneChange(0, …) with columns 6
                // and 7 and sets the bit; leaving calls onZoneChange(1, …) and clears it. Because
                // the XOR holds here, the else branch is the leaving case.
                if (inside ^ wasInside) {
                    int first = ResourceLoader.get(table, row, 6);
                    int second = ResourceLoader.get(table, row, 7);
                    if (inside && !wasInside) {
                        onZoneChange(0, first, second);
                        ResourceLoader.setBit(mask, row, true);
                    } else if (wasInside) {
                        onZoneChange(1, first, second);
                        ResourceLoader.setBit(mask, row, false);
                    }
                }
            }
            Vec3.release(center);
        }
    }

    private Actor actorOf(Unit unit) {
        return this.actors[unit.actorIndex];
    }

    /**
     * Copies x and y of the first paths.length actors into the matching paths entries, so actors
     * must hold at least as many slots as paths.
     */
    protected final void syncActorPositions() {
        Vec2[] list = this.paths;
        Actor[] all = this.actors;
        int length = list.length;
        for (int i = 0; i < length; i++) {
            Vec3 position = all[i].position();
            list[i].set(position.x, position.y);
        }
    }

    protected final void getActorPosition(int index, Vec2 out) {
        Vec3 position = this.actors[index].position();
        out.set(position.x, position.y);
    }

    /**
     * Builds a force from x, the y part of the actor's x axis and minus half its position's z,
     * normalizes it and scales it by amount. Positive amounts push points 3 and 4 and negative
     * ones push points 1 and 2; the sign also reverses the force's direction through the scale.
     */
    protected final void applySideForce(int amount, int x) {
        Actor actor = currentActor();
        Vec3 size = Vec3.obtain();
        actor.getPosition(size);
        Vec3 axis = actor.orientation().xAxis;
        Vec3 force;
        (force = Vec3.obtain()).set(x, axis.y, -size.z >> 1);
        force.normalize();
        force.scale(amount);
        if (amount >= 0) {
            actor.applyForce(3, force);
            actor.applyForce(4, force);
        } else {
            actor.applyForce(1, force);
            actor.applyForce(2, force);
        }
        Vec3.release(force);
        Vec3.release(size);
    }

    /**
     * Writes the aim direction into stats[11..13] and returns the target slot kept in stats[16],
     * or -1. With a target and no lock, the aim points from the player to the target; otherwise it
     * is the player's orientation turned by angle.
     */
    protected final int aimAt(int[] stats, int angle) {
        int target;
        if ((target = stats[16]) >= 0 && !isLocked()) {
            Actor player = currentActor();
            Actor other = this.actors[target];
            Matrix look;
            (look = Matrix.obtain()).lookAt(player.position(), Vec3.UP, other.position());
            // Drop the target once it is behind the player
            if (look.xAxis.dot(player.orientation().yAxis) < 0) {
                stats[16] = -1;
                target = -1;
            } else {
                stats[11] = look.xAxis.x;
                stats[12] = look.xAxis.y;
                stats[13] = look.xAxis.z;
            }
            Matrix.release(look);
        } else {
            Actor player = currentActor();
            Matrix rotation;
            (rotation = Matrix.obtain()).setRotation(angle);
            // The turn by angle is combined with the player's current facing, so angle is relative
            // to where the actor points.
            rotation.multiply(player.orientation());
            stats[11] = rotation.xAxis.x;
            stats[12] = rotation.xAxis.y;
            stats[13] = rotation.xAxis.z;
            Matrix.release(rotation);
        }
        return target;
    }

    /**
     * Pushes the front points 1 and 2 by front and the back points 3 and 4 by back, along the
     * actor's y axis flattened to z 0; a zero amount skips that pair. Flattening and renormalizing
     * happen only when z is nonzero, so a vector that is already flat is used as it is.
     */
    protected final void applyLimbForces(int front, int back) {
        Actor actor = currentActor();
        Vec3 force = Vec3.obtain();
        if (front != 0) {
            force.copy(actor.orientation().yAxis);
            if (force.z != 0) {
                force.z = 0;
                force.normalize();
            }
            force.scale(front);
            force.scale(4096);
            actor.applyForce(1, force);
            actor.applyForce(2, force);
        }
        if (back != 0) {
            force.copy(actor.orientation().yAxis);
            if (force.z != 0) {
                force.z = 0;
                force.normalize();
            }
            force.scale(back);
            force.scale(4096);
            actor.applyForce(3, force);
            actor.applyForce(4, force);
        }
        Vec3.release(force);
    }

    /**
     * The player's actor resets the whole unit instead. Other actors reset only when flags[0] is 0
     * or more, which excludes props because they store -1, and type 5 actors are also deactivated
     * and hidden.
     */
    public final void actorLost(Actor actor) {
        if (actor == currentActor()) {
            resetUnit(currentUnit(), 0, false);
            return;
        }
        if (actor.flags()[0] >= 0) {
            actor.reset();
        }
        if (actor.getType() == 5) {
            actor.setActive(false);
            actor.setVisible(false);
        }
    }

    /**
     * flags[1] holds the slot as a byte; masking with 0xff reads slots 128..255 back as positive
     * numbers.
     */
    private static int slotOf(Actor actor) {
        return actor.flags()[1] & 0xff;
    }

    /**
     * Keeps one actor's points inside the level after a physics step. It damps depth motion,
     * clamps x to the walls, pushes points out of obstacles and tracks, and turns the summed
     * penetration into contact callbacks, crashes, effects and a spike count. Points are handled
     * one at a time in index order.
     */
    public final void resolveCollisions(Actor actor, Vec3[] positions, Vec3[] previous, int[] pointFlags) {
        int collides = (actor.collisionFlags() & 1) != 0 ? 1 : 0;
        Actor linked = actor.getLinked();
        // Runs only when the actor has collision bit 1 and its linked actor, if there is one, has
        // it too.
        if ((collides & (linked != null && (linked.collisionFlags() & 1) == 0 ? 0 : 1)) != 0) {
            int obstacles = this.zoneCount;
            // Collect the obstacles overlapping the swept bounds of all points
            if (obstacles >= 0 && (actor.collisionFlags() & 1) != 0) {
                // Swept bounding box of all points over this step, built from both previous and
                // current positions, so a point that moved far still meets the obstacles it
                // crossed.
                int left = Integer.MAX_VALUE;
                int top = Integer.MAX_VALUE;
                int right = Integer.MIN_VALUE;
                int bottom = Integer.MIN_VALUE;
                int point = positions.length;
                while (--point >= 0) {
                    Vec3 current = positions[point];
                    Vec3 last = previous[point];
                    int lastX = last.x;
                    int lastY = last.y;
                    int currentX = current.x;
                    int currentY = current.y;
                    if (lastX < left) {
                        left = lastX;
                    }
                    if (currentX < left) {
                        left = currentX;
                    }
                    if (lastY < top) {
                        top = lastY;
                    }
                    if (currentY < top) {
                        top = currentY;
                    }
                    if (lastX > right) {
                        right = lastX;
                    }
                    if (currentX > right) {
                        right = currentX;
                    }
                    if (lastY > bottom) {
                        bottom = lastY;
                    }
                    if (currentY > bottom) {
                        bottom = currentY;
                    }
                }
                int offset = 0;
                int rows = ResourceLoader.rowCount(obstacles);
                int[] bounds = this.zoneBounds;
                int found = 0;
                // The list grows to the obstacle row count when needed and is then reused; rows
                // overlapping the swept box are stored in table order.
                if (this.candidates.length < rows) {
                    this.candidates = new int[rows];
                }
                int[] hits = this.candidates;
                for (int row = 0; row < rows; row++) {
                    if (right >= bounds[offset + 1] && left <= bounds[offset + 3] && bottom >= bounds[offset + 2] && top <= bounds[offset + 4]) {
                        hits[found++] = row;
                    }
                    offset += 5;
                }
                this.candidateCount = found;
            }
            boolean isPlayer = actor == currentActor();
            int slot = slotOf(actor);
            // actorTable row for this slot: [0] is the last contiguous track segment, and [1] and
            // [2] are the high and low words of the enabled segment mask built by updateTrackMask.
            int[] trackState = this.actorTable[slot];
            int spikes = 0;
            int leftLimit = this.minX;
            int rightLimit = this.maxX;
            Vec3 normal = Vec3.obtain();
            int count = positions.length;
            actor.flags()[2] = 0;
            for (int p = 0; p < count; p++) {
                int flags = pointFlags[p];
                Vec3 pos = positions[p];
                Vec3 prev = previous[p];
                // Damp depth motion and pull points back towards the play plane
                int depth = pos.z;
                // Halves depth movement: with z 1000 and previous z 0, the point lands at 500.
                // Beyond ±16384 it is pulled back by 1/32 of the excess: a damped value of 20000
                // gives 20000 + (-3616 << 5 >> 10), which is 20000 - 113 = 19887.
                int damped = depth - (depth - prev.z << 9 >> 10);
                pos.z = damped;
                if (damped < -16384) {
                    pos.z -= damped - -16384 << 5 >> 10;
                } else if (damped > 16384) {
                    pos.z += 16384 - damped << 5 >> 10;
                }
                int obstaclePen = 0;
                int trackPen = 0;
                int wallPen = 0;
                // Penetrations are 0 or negative. A point 40 units left of minX gets wallPen -40
                // and is placed on the wall.
                if (pos.x < leftLimit) {
                    wallPen = pos.x - leftLimit;
                    pos.x = leftLimit;
                }
                if (pos.x > rightLimit) {
                    wallPen = rightLimit - pos.x;
                    pos.x = rightLimit;
                }
                // Point flag 2 enables obstacle tests and 1 enables track tests; 0x40 keeps track
                // corrections out of the position, 8 doubles the track contact normal, 0x20 counts
                // the point as a spike and 0x10 lets impacts crash the player.
                if ((flags & 2) != 0) {
                    int obstacleTable = this.zoneCount;
                    int total = 0;
                    int found = this.candidateCount;
                    if (obstacleTable >= 0 && found > 0) {
                        Vec2 probe = Vec2.obtain();
                        int x0;
                        int x1;
                        // Each point also gets its own swept box, ordered so that x0 <= x1 and y0
                        // <= y1, to screen the candidate boxes.
                        if (pos.x < prev.x) {
                            x0 = pos.x;
                            x1 = prev.x;
                        } else {
                            x0 = prev.x;
                            x1 = pos.x;
                        }
                        int y0;
                        int y1;
                        if (pos.y < prev.y) {
                            y0 = pos.y;
                            y1 = prev.y;
                        } else {
                            y0 = prev.y;
                            y1 = pos.y;
                        }
                        int[] bounds = this.zoneBounds;
                        int[] hits = this.candidates;
                        for (int h = 0; h < found; h++) {
                            int o = hits[h] * 5;
                            int kind = bounds[o + 0];
                            int boxLeft = bounds[o + 1];
                            int boxTop = bounds[o + 2];
                            int boxRight = bounds[o + 3];
                            int boxBottom = bounds[o + 4];
                            if (x1 >= boxLeft && x0 <= boxRight && y1 >= boxTop && y0 <= boxBottom) {
                                if (kind == 1) {
                                    // Round obstacle
                                    int centerX = boxLeft + boxRight >> 1;
                                    // Kind 1 obstacles are circles centered in their box, with a
                                    // radius of half its width. circleCollide moves the probe, and
                                    // its return value is added to total with a zero normal.
                                    int centerY = boxTop + boxBottom >> 1;
                                    probe.set(pos.x, pos.y);
                                    total += GameView.circleCollide(centerX, centerY, probe, boxRight - centerX);
                                    pos.x = probe.x;
                                    pos.y = probe.y;
                                    normal.set(0, 0, 0);
                                } else {
                                    // Box obstacle: push out along the nearest side
                                    int fromLeft = prev.x - boxLeft;
                                    // The side is picked from the previous position, so the point
                                    // is pushed toward the side its previous position was nearest.
                                    // Example: fromLeft 10, fromRight 90, fromTop 30 and
                                    // fromBottom 70 choose an x push to boxLeft; if pos.x is
                                    // boxLeft + 20, total gains -20.
                                    int fromRight = boxRight - prev.x;
                                    int fromTop = prev.y - boxTop;
                                    int fromBottom = boxBottom - prev.y;
                                    if ((fromLeft < fromRight ? fromLeft : fromRight) <= (fromTop < fromBottom ? fromTop : fromBottom)) {
                                        normal.set(0, 1024, 1024);
                                        if (fromLeft < fromRight) {
                                            int depthInto;
                                            if ((depthInto = boxLeft - pos.x) <= 0) {
                                                pos.x = boxLeft;
                                                total += depthInto;
                                            }
                                        } else {
                                            int depthInto;
                                            if ((depthInto = pos.x - boxRight) <= 0) {
                                                pos.x = boxRight;
                                                total += depthInto;
                                            }
                                        }
                                    } else {
                                        normal.set(1024, 0, 1024);
                                        if (fromTop < fromBottom) {
                                            int depthInto;
                                            if ((depthInto = boxTop - pos.y) < 0) {
                                                pos.y = boxTop;
                                                total += depthInto;
                                            }
                                        } else {
                                            int depthInto;
                                            if ((depthInto = pos.y - boxBottom) < 0) {
                                                pos.y = boxBottom;
                                                total += depthInto;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Vec2.release(probe);
                    }
                    // total is shifted down by 5, so the -20 above becomes an obstaclePen of -1. A
                    // negative result reports a contact with the last normal set.
                    if ((obstaclePen = total >> 5) < 0) {
                        actor.onContact(p, normal);
                    }
                }
                if ((flags & 1) != 0) {
                    Vec2 probe = this.probeA;
                    Vec2 hit = this.probeB;
                    // Both tracks are tested in turn, with the probe reset to the point each time,
                    // and their penetrations add up in trackPen.
                    for (int t = 0; t < 2; t++) {
                        probe.x = pos.x;
                        probe.y = pos.y;
                        int before = trackPen;
                        Track track = this.tracks[t];
                        int pen;
                        if (track.segmentCount == 0) {
                            pen = 0;
                        } else if (track.contiguous) {
                            // Walk from the remembered segment to the one under the point
                            int segment = trackState[0];
                            // Segments are four ints each, with [0] the first tile and [2] the end
                            // tile (exclusive) on x; a tile is a position shifted right by 5. The
                            // remembered segment is reused if it still covers the tile. Otherwise
                            // the walk steps one segment at a time toward the tile; if it runs off
                            // either end, it gives 0 and remembers segment 0.
                            int tileX = probe.x >> 5;
                            int[] segments = track.segments;
                            int base = segment << 2;
                            int start = segments[base + 0];
                            int end = segments[base + 2];
                            if (tileX < start || tileX >= end) {
                                int step = tileX < start ? -1 : 1;
                                while ((segment += step) >= 0 && segment < track.segmentCount) {
                                    int at = segment << 2;
                                    int segmentStart = segments[at + 0];
                                    int segmentEnd = segments[at + 2];
                                    if (tileX >= segmentStart && tileX < segmentEnd) {
                                        break;
                                    }
                                }
                                if (segment >= 0 && segment < track.segmentCount) {
                                    trackState[0] = segment;
                                    pen = track.collide(segment, probe, hit, null, 1024);
                                } else {
                                    trackState[0] = 0;
                                    pen = 0;
                                }
                            } else {
                                pen = track.collide(segment, probe, hit, null, 1024);
                            }
                        } else {
                            long mask;
                            // Non-contiguous tracks test only segments whose bit is set in the
                            // actor's mask and which cover the point's tile. The deepest (most
                            // negative) penetration is kept, and an empty mask gives 0.
                            if ((mask = (long) trackState[1] << 32 | (trackState[2] & 0xFFFFFFFFL)) == 0L) {
                                pen = 0;
                            } else {
                                int segmentCount = track.segmentCount;
                                int[] segments = track.segments;
                                int offset = 0;
                                int tileX = probe.x >> 5;
                                int deepest = 0;
                                for (int s = 0; s < segmentCount; s++) {
                                    if ((mask & 1L << s) != 0L) {
                                        int segmentStart = segments[offset + 0];
                                        int segmentEnd = segments[offset + 2];
                                        int depthInto;
                                        if (tileX >= segmentStart && tileX < segmentEnd
                                                && (depthInto = track.collide(s, probe, hit, null, 1024)) < deepest) {
                                            deepest = depthInto;
                                        }
                                    }
                                    offset += 4;
                                }
                                pen = deepest;
                            }
                        }
                        trackPen = before + pen;
                        if ((flags & 0x40) == 0) {
                            pos.x = probe.x;
                            pos.y = probe.y;
                        }
                    }
                    // A negative track penetration reports a contact with normal strength 1024, or
                    // 2048 for points with flag 8, unless flag 0x40 is set.
                    if (trackPen < 0 && (flags & 0x40) == 0) {
                        int strength = (flags & 8) != 0 ? 2048 : 1024;
                        normal.set(strength, 0, strength);
                        actor.onContact(p, normal);
                    }
                }
                int sidePen;
                int totalPen;
                // A negative total marks the actor as in contact through flags[2], which was
                // cleared before the loop. For the player's own actor, points with flag 0x10 crash
                // it if it sits in the hidden slot at playerIndex and its impact is fatal, or go
                // through checkImpact otherwise. Another actor in that slot passes the check to
                // its linked actor.
                if ((totalPen = (sidePen = obstaclePen + wallPen) + trackPen) < 0) {
                    actor.flags()[2] = 1;
                    if ((flags & 0x20) != 0) {
                        spikes++;
                    }
                    if (isPlayer) {
                        if ((flags & 0x10) != 0) {
                            if (slot == this.playerIndex) {
                                if (isFatal(actor.getImpact())) {
                                    onPlayerCrash(actor, false);
                                }
                            } else {
                                checkImpact(actor, sidePen, trackPen);
                            }
                        }
                    } else if (slot == this.playerIndex && linked != null) {
                        checkImpact(linked, sidePen, trackPen);
                    }
                    // Totals under -32 queue effect 1 at the point, on even frames only.
                    if (totalPen < -32) {
                        trySetEffect(actor, p, 1, false);
                    }
                }
            }
            // stats[2] collects spike contacts; uprightPlayer reads it.
            if (isPlayer) {
                int[] stats = currentUnit().stats;
                stats[2] += spikes;
            }
            Vec3.release(normal);
        }
    }

    /**
     * Crashes the player when shouldCrash accepts the impact, the actor type and the kinds of
     * penetration that occurred. A track penetration makes the crash bounce.
     */
    private void checkImpact(Actor actor, int sidePen, int trackPen) {
        int impact = actor.getImpact();
        byte type = actor.flags()[0];
        boolean fromTrack = trackPen < 0;
        if (shouldCrash(impact, type, sidePen < 0, fromTrack)) {
            onPlayerCrash(actor, fromTrack);
        }
    }

    /**
     * Adjusts the pivot and rotation of the current actor for one phase and moves the matching
     * flag sprites with it. Other actors are left alone, and the method returns false in every
     * case.
     */
    public final boolean adjustPose(Actor actor, int phase, Vec3 pivot, Matrix rotation) {
        if (actor == currentActor()) {
            if (actor.getType() == 0) {
                if (phase == 0) {
                    int[] stats = currentUnit().stats;
                    // Tilts are scaled by 204/1024, about a fifth: a stats[15] of 5000 gives 996.
                    // The tilt toward parts 3 and 4 uses stats[15], and the opposite tilt toward
                    // parts 1 and 2 uses stats[14].
                    tiltTowardParts(actor, pivot, rotation, stats[15] * 204 >> 10, 1, 3, 4);
                    tiltTowardParts(actor, pivot, rotation, stats[14] * 204 >> 10, -1, 1, 2);
                } else {
                    Matrix roll;
                    (roll = Matrix.obtain()).setRotation(-pivot.x >> 5);
                    rotation.preMultiply(roll);
                    Matrix.release(roll);
                }
            } else if (actor.getType() == 3) {
                Unit player = currentUnit();
                int sway;
                if (player.isStunned()) {
                    sway = 0;
                } else {
                    // Sway faster and wider the slower the actor moves
                    int speed = actorOf(player).getSpeed();
                    // slowness is 1024 at rest and 0 at a speed of 15000 or more; step runs from
                    // 200 down to 50 and amplitude from 200 down to 20. For speed 7500, slowness
                    // is 512, step is 125 and amplitude is 110. stats[11] keeps the sway phase
                    // between frames.
                    int slowness = (15000 - GameLoop.clamp(speed, 0, 15000) << 10) / 15000;
                    int step = slowness * 150 >> 10;
                    step += 50;
                    int amplitude = slowness * 180 >> 10;
                    amplitude += 20;
                    int[] stats = player.stats;
                    stats[11] += step;
                    sway = GameLoop.sine(stats[11]) * amplitude >> 10;
                }
                rotation.rotate(sway);
            }
            Vec3 anchor;
            (anchor = Vec3.obtain()).copy(pivot);
            anchor.shiftRight(5);
            int rows = ResourceLoader.rowCount(531);
            // A flag row is moved when its column 0 has the current character's bit and its column
            // 2 equals phase. The anchor is the pivot shifted right by 5.
            for (int row = 0; row < rows; row++) {
                int characters = ResourceLoader.get(531, row, 0);
                if ((1 << characterType() & characters) != 0 && ResourceLoader.get(531, row, 2) == phase) {
                    this.renderer.setTransform(this.flagLayer, row, rotation, anchor);
                }
            }
            Vec3.release(anchor);
        }
        return false;
    }

    /**
     * Does nothing for amounts of 0 or less. At 2048 or more, odd frames drop 512 so the tilt
     * flickers; for example, 2100 on an odd frame gives 1588 >> 5 = 49, times sign. The pivot is
     * rotated about the midpoint of the two parts, and the tilt is prepended to rotation.
     */
    private void tiltTowardParts(Actor actor, Vec3 pivot, Matrix rotation, int amount, int sign, int partA, int partB) {
        if (amount > 0) {
            Matrix tilt = Matrix.obtain();
            int angle = amount;
            if (amount >= 2048 && (gameTime & 1) != 0) {
                angle -= 512;
            }
            tilt.setRotation((angle >> 5) * sign);
            Vec3 center = Vec3.obtain();
            Vec3 other = Vec3.obtain();
            actor.partPosition(partA, center);
            actor.partPosition(partB, other);
            center.add(other);
            center.shiftRight(1);
            // Rotate the pivot around the midpoint of the two parts
            pivot.subtract(center);
            tilt.transform(pivot);
            pivot.add(center);
            rotation.preMultiply(tilt);
            Vec3.release(other);
            Vec3.release(center);
            Matrix.release(tilt);
        }
    }

    /**
     * Rebuilds the actor's enabled segment mask for the upper track, which resolveCollisions reads
     * for non-contiguous tracks. Only points with flag 1 count; their x and y are packed into
     * tempTable, which loadLevel sized to twice the largest point count.
     */
    public final void updateTrackMask(Actor actor) {
        if ((actor.collisionFlags() & 1) != 0) {
            int[] points = this.tempTable;
            Vec3 pos = Vec3.obtain();
            int count = actor.pointCount();
            int[] flags = actor.pointFlags();
            int used = 0;
            for (int i = 0; i < count; i++) {
                if ((flags[i] & 1) != 0) {
                    actor.pointPosition(i, pos);
                    points[used + 0] = pos.x;
                    points[used + 1] = pos.y;
                    used += 2;
                }
            }
            Vec3.release(pos);
            Track track = this.tracks[1];
            int slot = slotOf(actor);
            int[] trackState = this.actorTable[slot];
            int pointCount = used >> 1;
            if (track.segmentCount != 0) {
                int left = Integer.MAX_VALUE;
                int right = Integer.MIN_VALUE;
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                int remaining = pointCount;
                int offset = 0;
                while (--remaining >= 0) {
                    int x = points[offset + 0];
                    int y = points[offset + 1];
                    if (x < left) {
                        left = x;
                    }
                    if (x > right) {
                        right = x;
                    }
                    if (y < top) {
                        top = y;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                    offset += 2;
                }
                // Bounds in tiles (shifted right by 5). direction chooses the solid side of each
                // segment: positive values test heights at or below y, negative ones heights at or
                // above it.
                int tileLeft = left >> 5;
                int tileTop = top >> 5;
                int tileRight = right >> 5;
                int tileBottom = bottom >> 5;
                int direction = track.direction;
                long mask = (long) trackState[1] << 32 | (trackState[2] & 0xFFFFFFFFL);
                int[] segments = track.segments;
                int at = -4;
                int segmentCount = track.segmentCount;
                // A segment is enabled once every point is on its solid side
                for (int s = 0; s < segmentCount; s++) {
                    long bit = 1L << s;
                    at += 4;
                    // Each segment's x range is widened by 1536 tiles on both sides. For a
                    // positive direction, tileBottom <= segmentTop clears the bit; for a negative
                    // one, tileTop >= segmentBottom does. Inside the widened range a bit is only
                    // ever set here, never cleared, and outside it the bit is cleared.
                    int segmentStart = segments[at + 0] - 1536;
                    int segmentEnd = segments[at + 2] + 1536;
                    int segmentTop = segments[at + 1];
                    int segmentBottom = segments[at + 3];
                    if (direction > 0) {
                        if (tileBottom <= segmentTop) {
                            if ((mask & bit) != 0L) {
                                mask &= ~bit;
                            }
                            continue;
                        }
                    } else if (direction < 0 && tileTop >= segmentBottom) {
                        if ((mask & bit) != 0L) {
                            mask &= ~bit;
                        }
                        continue;
                    }
                    if (segmentEnd >= tileLeft && segmentStart <= tileRight) {
                        int left2 = pointCount;
                        int pointOffset = 0;
                        int onSide = 0;
                        while (--left2 >= 0) {
                            int x = points[pointOffset + 0];
                            int y = points[pointOffset + 1];
                            if (direction > 0) {
                                if (track.heightAt(s, x) <= y) {
                                    onSide++;
                                }
                            } else if (track.heightAt(s, x) >= y) {
                                onSide++;
                            }
                            pointOffset += 2;
                        }
                        if (onSide == pointCount) {
                            mask |= bit;
                        }
                    } else if ((mask & bit) != 0L) {
                        mask &= ~bit;
                    }
                }
                // The 64-bit mask is split back into its high word in [1] and its low word in [2].
                trackState[1] = (int) (mask >> 32);
                trackState[2] = (int) mask;
            }
        }
    }

    /**
     * Must run before loadLevel, which uses the tracks and candidates created here.
     */
    protected final void initPools() {
        Vec2.initPool(10);
        Vec3.initPool(10);
        Matrix.initPool(10);
        Pools.initPool(10);
        // Registers this view as the actor listener and sets five solver iterations and a top
        // speed of 1500 through the static Actor setters.
        Actor.setListener(this);
        Actor.setIterations(5);
        Actor.setMaxSpeed(1500);
        // Slots for the obstacle rows overlapping one actor's swept bounds: eight, and one a row
        // for a larger obstacle table.
        this.candidates = new int[8];
        this.tracks = new Track[2];
        for (int i = 0; i < 2; i++) {
            this.tracks[i] = new Track(true);
        }
    }

    /**
     * Acts only for the player's actor. Actors not of type 1 move the hidden slot at playerIndex
     * to the crash position and queue a respawn; with bounce the queued offset is half the
     * velocity on x and minus half on y, so a velocity of (400, 200) gives (200, -100). Type 1
     * instead takes damage of impact / 190, so an impact of 3800 costs 20.
     */
    private void onPlayerCrash(Actor actor, boolean bounce) {
        resetFlags();
        Unit player = currentUnit();
        if (actor == actorOf(player)) {
            if (actor.getType() != 1) {
                int dx = 0;
                int dy = 0;
                if (bounce) {
                    Vec3 velocity = Vec3.obtain();
                    actor.getVelocity(velocity);
                    dx = velocity.x * 50 / 100;
                    dy = -(velocity.y * 50) / 100;
                    Vec3.release(velocity);
                }
                this.actors[this.playerIndex].moveTo(actor.position());
                this.pendingTarget.set(dx, dy);
                this.pendingMove = true;
                this.pendingSnap = true;
            }
            if (actor.getType() == 1) {
                int impact = actor.getImpact();
                player.takeDamage(impact / 190);
            }
            playSound(45, 1);
        }
    }

    /**
     * Makes the next updateCamera reload the preset blend weights and places the camera at once.
     */
    protected final void resetCamera() {
        this.stunTimer = -1;
        this.lastAnimId = -1;
        updateCamera(true);
    }

    /**
     * Lifts the actor onto the upper track with a search offset of 8192; the last two arguments
     * are not read.
     */
    protected final void dropToTrack(int index, int unused1, int unused2) {
        snapToTrack(this.actors[index], 1, 8192);
    }

    /**
     * Finds the track height under the actor and raises the actor so its lowest part is not below
     * that height. The search point is the position plus lift on y; among segments covering its
     * tile, the height nearest in tiles wins, and on non-contiguous tracks only heights smaller
     * than the search y qualify. For example, height 5000, lowest part 4800 and lift 0 translate
     * by 200. If no segment is found, nothing moves.
     */
    private void snapToTrack(Actor actor, int trackNo, int lift) {
        int count = actor.pointCount();
        Vec3 pos = Vec3.obtain();
        actor.getPosition(pos);
        Track track = this.tracks[trackNo];
        int x = pos.x;
        int y = pos.y + lift;
        int tileX = x >> 5;
        int tileY = y >> 5;
        int[] segments = track.segments;
        int offset = 0;
        int segmentCount = track.segmentCount;
        int bestDistance = Integer.MAX_VALUE;
        int bestHeight = Integer.MIN_VALUE;
        for (int s = 0; s < segmentCount; s++) {
            int segmentStart = segments[offset + 0];
            int segmentEnd = segments[offset + 2];
            if (tileX >= segmentStart && tileX < segmentEnd) {
                int height = track.heightAt(s, x);
                int distance;
                if ((track.contiguous || height < y) && (distance = Math.abs((height >> 5) - tileY)) < bestDistance) {
                    bestDistance = distance;
                    bestHeight = height;
                }
            }
            offset += 4;
        }
        int height = bestHeight;
        Vec3.release(pos);
        if (height != Integer.MIN_VALUE) {
            int lowest = Integer.MAX_VALUE;
            Vec3 part = Vec3.obtain();
            for (int i = 0; i < count; i++) {
                actor.partPosition(i, part);
                if (part.y < lowest) {
                    lowest = part.y;
                }
            }
            Vec3.release(part);
            int gap;
            if ((gap = height - lowest) > 0) {
                actor.translate(0, gap + lift, 0);
            }
            actor.updateRender(this.renderer, true);
        }
    }

    private Actor currentActor() {
        return this.actors[currentUnit().actorIndex];
    }

    /**
     * Draws a level preview along its camera track. The graphics origin is reset for the 3D render
     * and restored afterwards.
     */
    protected final void renderLevel(Graphics graphics, int level) {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        // The level is reloaded when another level is asked for or levelDirty is set. Its intro
        // track is column 9 of the level row, and the duration is column 23.
        if (levelId != level || levelDirty) {
            loadLevel(level);
            this.pendingTrack = ResourceLoader.get(701, level, 9);
            int duration = ResourceLoader.get(701, level, 23);
            if (this.pendingTrack != -1) {
                startTrack(this.pendingTrack, true, duration);
            }
        }
        // State 4 plays the fly-over; otherwise the track plays and restarts from its first key
        // when it runs out.
        if (this.state == 4) {
            updateCutscene();
        } else if (!advanceTrack()) {
            restartTrack();
        }
        int count = this.triggerCount;
        for (int i = 0; i < count; i++) {
            this.renderer.setVisible(this.markerLayer, i, false);
        }
        this.renderer.setCamera(this.cameraPos, this.cameraTarget);
        this.renderer.render(graphics, 1);
        this.renderer.endFrame();
        this.renderer.present();
        graphics.translate(translateX, translateY);
    }

    /**
     * Shows the score popup at pos and spawns effect 4 at pos shifted right by 5, through the
     * reused tempVec3.
     */
    private void spawnPickupEffect(int actorIndex, Vec3 pos, int points, int kind) {
        Vec2 at;
        (at = Vec2.obtain()).set(pos.x, pos.y);
        super.spawnScore(at, points, kind);
        Vec2.release(at);
        Vec3 effectPos;
        (effectPos = this.tempVec3).set(pos.x, pos.y, 0);
        effectPos.shiftRight(5);
        this.effects.spawn(4, this.tempVec3, Vec3.ORIGIN);
    }

    /**
     * Fires the table rows near the player's center. A row is live while its mask bit is set, and
     * it triggers when (dx² + dy²) >> 10 is below the actor radius plus 1024 plus the row radius,
     * computed in long so the squares do not overflow int. For dx 3000 and dy 4000 the left side
     * is 25000000 >> 10 = 24414.
     */
    private void checkTriggers(Unit player, int table, int[] points, int[] mask, int layer, int statSlot) {
        int characterBit = 1 << player.characterId;
        Actor actor = this.actors[player.actorIndex];
        Vec3 center = Vec3.obtain();
        actor.getCenter(center);
        long x = center.x;
        long y = center.y;
        long reach = actor.getRadius() + 1024;
        Vec3.release(center);
        int rows = ResourceLoader.rowCount(table);
        int offset = 0;
        for (int row = 0; row < rows; row++) {
            if (ResourceLoader.getBit(mask, row)) {
                int triggerX = points[offset + 0];
                int triggerY = points[offset + 1];
                int radius = points[offset + 2];
                long dx = x - triggerX;
                long dy = y - triggerY;
                long distance;
                if ((distance = dx * dx + dy * dy >> 10) >= 0L && distance < reach + radius) {
                    if (statSlot >= 0) {
                        // statSlot receives the row index, so callers can read the last row
                        // reached; stats[6] from the trigger table is read by updateZoneTriggers.
                        player.stats[statSlot] = row;
                    }
                    int action = 0;
                    int effect = 0;
                    boolean allowed = true;
                    int type = ResourceLoader.get(table, row, 0);
                    int actionRow;
                    // Table 532 maps the row type (column 0) to an effect (column 1), an action
                    // (column 2) and a character mask (column 3). A type with no row there runs
                    // action 0 with effect 0 and is allowed for every character.
                    if ((actionRow = ResourceLoader.findRowByValue(532, 0, type)) >= 0) {
                        allowed = (ResourceLoader.get(532, actionRow, 3) & characterBit) != 0;
                        action = ResourceLoader.get(532, actionRow, 2);
                        effect = ResourceLoader.get(532, actionRow, 1);
                    }
                    if (allowed) {
                        Vec3 at;
                        (at = Vec3.obtain()).readTable(table, row, 1);
                        // The row's position columns from 1 on, shifted left by 5 into world
                        // units.
                        at.shiftLeft(5);
                        boolean consumed;
                        // Actions 3 and 4 award 11000 or 17000 points with sound and signal 6 or
                        // 5, except for character 5; characters 3 and 4 also clear state. Action 5
                        // reaches the goal, 6 gives an item if table 534 allows the character
                        // type, 8 does nothing, and others go to GameView.handleTrigger.
                        switch (action) {
                            case 3:
                                if (player.characterId != 5) {
                                    if (player.characterId != 3) {
                                        if (player.characterId == 4) {
                                            clearState(player, 0, 0);
                                        }
                                    } else {
                                        clearState(player, 0, 0);
                                    }
                                    spawnPickupEffect(player.actorIndex, at, 11000, 1);
                                    GameController.playEffect(45, 5);
                                    currentUnit().signal(6, false);
                                    consumed = true;
                                    break;
                                }
                                consumed = false;
                                break;
                            case 4:
                                if (player.characterId != 5) {
                                    if (player.characterId != 3) {
                                        if (player.characterId == 4) {
                                            clearState(player, 0, 0);
                                        }
                                    } else {
                                        clearState(player, 0, 0);
                                    }
                                    spawnPickupEffect(player.actorIndex, at, 17000, 2);
                                    GameController.playEffect(45, 5);
                                    currentUnit().signal(5, false);
                                    consumed = true;
                                    break;
                                }
                                consumed = false;
                                break;
                            case 5:
                                onGoal();
                                consumed = false;
                                break;
                            case 6: {
                                int item = ResourceLoader.get(table, row, 4);
                                boolean flag = ResourceLoader.get(table, row, 6) == 1;
                                int characters = ResourceLoader.get(534, item, 1);
                                int amount = ResourceLoader.get(table, row, 5);
                                if ((1 << characterType() & characters) != 0) {
                                    activatePickup(row, item, amount, flag);
                                    consumed = true;
                                    break;
                                }
                                consumed = false;
                                break;
                            }
                            case 8:
                                consumed = false;
                                break;
                            default:
                                consumed = super.handleTrigger(player, action);
                                break;
                        }
                        // A consumed row loses its mask bit, so it does not fire again. With a
                        // layer, its object is hidden and its effect spawns heading 512 above the
                        // point.
                        if (consumed) {
                            ResourceLoader.setBit(mask, row, false);
                            if (layer >= 0) {
                                this.renderer.setVisible(layer, row, false);
                                Vec3 above;
                                (above = Vec3.obtain()).copy(at);
                                above.y += 512;
                                this.effects.spawn(effect, at, above);
                                Vec3.release(above);
                            }
                        }
                        Vec3.release(at);
                    }
                }
            }
            offset += 3;
        }
    }

    /**
     * Builds the renderer and mesh data on the first call only, and sets the viewport on every
     * call.
     */
    protected final void loadResources() {
        if (this.renderer == null) {
            this.renderer = new Renderer2();
            this.renderer.farClip = 2500;
            this.renderer.meshTable = 439;
            ResourceLoader.preloadResource(439);
            try {
                int meshCount;
                // One vertex buffer, strip array and appearance per row of mesh table 439. Rows
                // with a negative resource or resource type 4 keep null entries.
                Renderer2.vertexBuffers = new VertexBuffer[meshCount = ResourceLoader.rowCount(439)];
                Renderer2.indexBuffers = new TriangleStripArray[meshCount];
                Renderer2.appearances = new Appearance[meshCount];
                for (int i = 0; i < meshCount; i++) {
                    int resource;
                    if (Renderer2.vertexBuffers[i] == null && (resource = ResourceLoader.get(this.renderer.meshTable, i, 3)) >= 0
                            && ResourceLoader.getResourceType(resource) != 4) {
                        try {
                            String path = ResourceLoader.getResourcePath(resource);
                            Object3D[] objects = Loader.load(path);
                            Mesh mesh = (Mesh) objects[0];
                            // Only single-strip meshes are accepted; the exception is caught below
                            // before any entry for that row is assigned, so the row's entries stay
                            // null.
                            if (mesh.getSubmeshCount() > 1) {
                                throw new Exception("Mesh has more than one trianglestrip!");
                            }
                            // Scope bits pick the appearance: no bits in 0xf00 means solid, and
                            // layerMode is 1 only for meshes with no bits in 0xf that are not
                            // solid, else 3. The scope is then set to -1.
                            int scope = mesh.getScope();
                            mesh.setScope(-1);
                            boolean solid = (scope & 0xf00) == 0;
                            int material = ResourceLoader.get(this.renderer.meshTable, i, 2);
                            int layerMode = (scope & 0xf) == 0 && !solid ? 1 : 3;
                            mesh.getVertexBuffer().setDefaultColor(Integer.MAX_VALUE);
                            Renderer2.vertexBuffers[i] = mesh.getVertexBuffer();
                            Renderer2.indexBuffers[i] = (TriangleStripArray) mesh.getIndexBuffer(0);
                            Renderer2.appearances[i] = this.renderer.createAppearance(material, scope, solid, layerMode);
                        } catch (Exception e) {
                        }
                    }
                    // Load progress counts up from 724, one step per mesh row.
                    GameController.setLoadProgress(i + 724);
                }
            } catch (Exception e) {
            }
            this.effects = new EffectPool(438, 474);
        }
        this.renderer.setViewport(0, 0, GameLoop.getScreenWidth(), GameLoop.getScreenHeight());
    }

    /**
     * Builds everything for one level from its row in table 701 and its stage row in table 700:
     * obstacle boxes, trigger bit sets, the two tracks, renderer layers in draw order, the actor
     * array, sprite groups, waypoints, trigger markers, particles and wall limits.
     */
    protected final void loadLevel(int level) {
        levelId = level;
        levelDirty = false;
        this.overrideMode = -1;
        unit = new Unit(this);
        this.pendingMove = false;
        int stage = ResourceLoader.get(701, level, 1);
        int zoneTable = ResourceLoader.get(701, level, 3);
        int lightTable = ResourceLoader.get(701, level, 5);
        int triggerTable = ResourceLoader.get(701, level, 4);
        int propTable = ResourceLoader.get(701, level, 8);
        int boundsTable = ResourceLoader.get(701, level, 6);
        int spawnTable = ResourceLoader.get(701, level, 2);
        int pathTable = ResourceLoader.get(701, level, 7);
        int frontLayer = ResourceLoader.get(700, stage, 7);
        int objectTable = ResourceLoader.get(700, stage, 8);
        int backLayer = ResourceLoader.get(700, stage, 2);
        int groundTrack = ResourceLoader.get(700, stage, 3);
        int upperTrack = ResourceLoader.get(700, stage, 5);
        int upperTexture = ResourceLoader.get(700, stage, 6);
        int obstacleTable = ResourceLoader.get(700, stage, 9);
        int skyLayer = ResourceLoader.get(700, stage, 0);
        int skyTexture = ResourceLoader.get(700, stage, 1);

        this.triggerLayer = triggerTable;
        this.zoneId = zoneTable;
        this.lightTrackId = lightTable;
        this.zoneCount = obstacleTable;
        if (obstacleTable < 0) {
            this.zoneBounds = null;
        } else {
            // Each obstacle becomes its kind (from table 704, or 0 if absent) and box values 0, 1,
            // 3 and 4 of its shape plus the row offset, shifted left by 5 into world units.
            this.candidateCount = 0;
            int rows = ResourceLoader.rowCount(this.zoneCount);
            this.zoneBounds = new int[rows * 5];
            int[] bounds = this.zoneBounds;
            int offset = 0;
            for (int row = 0; row < rows; row++) {
                int shape = ResourceLoader.get(obstacleTable, row, 0);
                int offsetX = ResourceLoader.get(obstacleTable, row, 1);
                int offsetY = ResourceLoader.get(obstacleTable, row, 2);
                int[] box = ResourceLoader.getBounds(shape);
                int kind = 0;
                int kindRow;
                if ((kindRow = ResourceLoader.findRowByValue(704, 0, shape)) >= 0) {
                    kind = ResourceLoader.get(704, kindRow, 1);
                }
                bounds[offset + 0] = kind;
                bounds[offset + 1] = box[0] + offsetX << 5;
                bounds[offset + 2] = box[1] + offsetY << 5;
                bounds[offset + 3] = box[3] + offsetX << 5;
                bounds[offset + 4] = box[4] + offsetY << 5;
                offset += 5;
            }
        }
        this.cameraPathId = pathTable;
        // enabledMask and aimMask start with every row set; lockMask and exitMask start empty.
        this.enabledMask = triggerTable >= 0 ? ResourceLoader.createBitSet(ResourceLoader.rowCount(triggerTable), true) : null;
        this.lockMask = triggerTable >= 0 ? ResourceLoader.createBitSet(ResourceLoader.rowCount(triggerTable), false) : null;
        this.aimMask = zoneTable >= 0 ? ResourceLoader.createBitSet(ResourceLoader.rowCount(zoneTable), true) : null;
        this.exitMask = lightTable >= 0 ? ResourceLoader.createBitSet(ResourceLoader.rowCount(lightTable), false) : null;

        this.tracks[0].load(groundTrack, 0, 1024, 476, 0, 1, true, true);
        if (upperTrack >= 0) {
            this.tracks[1].load(upperTrack, 0, 1024, 476, 0, 1, true, false);
        } else {
            // Without an upper track, tracks[1] keeps zero segments and drops its arrays; the
            // segmentCount checks in the collision code then skip it.
            Track track;
            (track = this.tracks[1]).segmentCount = 0;
            track.vertices = null;
            track.edges = null;
            track.segments = null;
            track.normals = null;
            System.gc();
        }

        this.renderer.clearScene();
        this.renderer.loadBackground(703, 2);
        this.renderer.addLayer(skyLayer, 1, 1);
        this.renderer.addLayer(backLayer, 0, 0);
        this.renderer.addTiledLayer(skyTexture, 477, 1, 0);
        this.renderer.addLayer(groundTrack, 0, 0);
        int nearLayer = ResourceLoader.get(700, stage, 4);
        this.renderer.addLayer(nearLayer, 1, 1);

        this.actors = null;
        this.actorBase = 0;
        this.actorCount = 0;
        // Slots: the spawn table's actors plus one for the hidden extra character, then the props.
        // For example, 3 spawns and 5 props give 9 slots with actorBase 4.
        int spawnCount = (spawnTable >= 0 ? countActors(spawnTable) : 0) + 1;
        int total = spawnCount + (propTable >= 0 ? countProps(propTable) : 0);
        this.actors = new Actor[total];
        actorBytes = new byte[total][];
        Unit player = currentUnit();
        if (spawnTable >= 0) {
            int rows = ResourceLoader.rowCount(spawnTable);
            this.actorBase = countActors(spawnTable) + 1;
            int slot = 0;
            for (int row = 0; row < rows; row++) {
                // Column 0 of the spawn row indexes table 533, whose column 0 is the actor type.
                // Unavailable types take no slot, and the type in slot 0 sets the player's
                // character.
                int type = ResourceLoader.get(533, ResourceLoader.get(spawnTable, row, 0), 0);
                if (isAvailable(type)) {
                    Actor actor;
                    if ((actor = createActor(type, slot)).getType() == 0) {
                        this.renderer.loadModel(actor.getModelId());
                    }
                    actor.placeAt(ResourceLoader.get(spawnTable, row, 1) << 5, ResourceLoader.get(spawnTable, row, 2) << 5,
                            ResourceLoader.get(spawnTable, row, 3) << 5);
                    // A nonzero column 7 of table 529 snaps this type onto the ground track with
                    // no lift.
                    if (ResourceLoader.get(529, type, 7) != 0) {
                        snapToTrack(actor, 0, 0);
                    }
                    actor.updateRender(this.renderer, true);
                    this.actors[slot] = actor;
                    if (slot == 0) {
                        player.setCharacter(type, 0, lookupStat(type));
                    }
                    slot++;
                }
            }
            // playerIndex is the slot after the last placed spawn.
            playerIndex = slot;
            // Hidden stand-in used when the player crashes
            Actor standIn = createActor(0, slot);
            this.renderer.loadModel(standIn.getModelId());
            standIn.setVisible(false);
            this.actors[slot] = standIn;
        }
        if (propTable >= 0) {
            int rows = ResourceLoader.rowCount(propTable);
            this.actorCount = countProps(propTable);
            Vec3 pos = Vec3.obtain();
            Matrix rotation = Matrix.obtain();
            int slot = this.actorBase;
            for (int row = 0; row < rows; row++) {
                int model;
                // Props with a model id of 0 or more take the next slot. flags[0] -1 marks them as
                // props, and they start inactive.
                if ((model = ResourceLoader.get(propTable, row, 0)) >= 0) {
                    pos.readTable(propTable, row, 1);
                    rotation.readTable(propTable, row, 4);
                    pos.shiftLeft(5);
                    Actor prop;
                    (prop = new Actor(this.renderer, 515, model)).allocFlags(9);
                    byte[] flags;
                    (flags = prop.flags())[0] = -1;
                    flags[1] = (byte) slot;
                    actorBytes[slot] = flags;
                    prop.setLayer(1);
                    prop.setTransform(pos, rotation);
                    prop.updateRender(this.renderer, true);
                    prop.setActive(false);
                    this.actors[slot] = prop;
                    slot++;
                }
            }
            Matrix.release(rotation);
            Vec3.release(pos);
        }
        // Three ints per slot for track state; tempTable holds x and y for every point of the
        // actor with the most points.
        actorTable = new int[total][3];
        int maxPoints = 0;
        for (int i = 0; i < total; i++) {
            int points;
            if ((points = this.actors[i].pointCount()) > maxPoints) {
                maxPoints = points;
            }
        }
        tempTable = new int[maxPoints << 1];

        // Sprite groups are created after the stage layers: the aim marker, one flag per row of
        // table 531, and two hidden overlay sprites.
        this.mapLayer = this.renderer.createGroup(1, 1, 0);
        this.renderer.setSprite(this.mapLayer, 0, 19);
        this.renderer.setVisible(this.mapLayer, 0, false);
        int flagCount = ResourceLoader.rowCount(531);
        int flagGroup = this.renderer.createGroup(flagCount, 1, 0);
        for (int i = 0; i < flagCount; i++) {
            int sprite = ResourceLoader.get(531, i, 1);
            this.renderer.setSprite(flagGroup, i, sprite);
            this.renderer.setVisible(flagGroup, i, false);
        }
        this.flagLayer = flagGroup;
        this.overlayLayer = this.renderer.createGroup(2, 1, 0);
        this.renderer.setSprite(this.overlayLayer, 0, 122);
        this.renderer.setVisible(this.overlayLayer, 0, false);
        this.renderer.setSprite(this.overlayLayer, 1, 121);
        this.renderer.setVisible(this.overlayLayer, 1, false);
        this.renderer.addLayer(frontLayer, 1, 0);
        this.renderer.addLayer(upperTrack, 0, 0);
        this.renderer.addTiledLayer(upperTexture, 477, 1, 0);
        if (objectTable >= 0) {
            this.renderer.addObjects(objectTable, 1, 0);
        }
        this.shadowLayer = this.renderer.addObjects(zoneTable, 0, 0);
        this.waypoints = null;
        this.doorWaypoints = null;
        if (zoneTable >= 0) {
            this.waypoints = new int[ResourceLoader.rowCount(zoneTable) * 3];
            loadWaypoints(zoneTable, this.waypoints, 439, 4);
        }
        if (triggerTable >= 0) {
            this.doorWaypoints = new int[ResourceLoader.rowCount(triggerTable) * 3];
            loadWaypoints(triggerTable, this.doorWaypoints, 440, 3);
        }
        loadTriggers();
        this.effects.reset();
        Renderer2 target = this.renderer;
        EffectPool pool = this.effects;
        // The 64 particle nodes are added to the scene root only the first time a pool is
        // attached.
        boolean firstAttach = target.effectPool == null;
        target.effectGroup = target.createGroup(0, 0, 0);
        target.effectPool = pool;
        if (firstAttach) {
            for (int i = 0; i < 64; i++) {
                Renderer2.particleNodes[i].setRenderingEnable(false);
                Renderer2.sceneRoot.addChild(Renderer2.particleNodes[i]);
            }
        }

        // Wall limits come from column 0 of rows 0 and 1 of the bounds table; minTile and
        // Searcher.originTile take the left limit in tiles.
        this.minX = ResourceLoader.get(boundsTable, 0, 0) << 5;
        this.maxX = ResourceLoader.get(boundsTable, 1, 0) << 5;
        if (this.minX > this.maxX) {
            int swap = this.minX;
            this.minX = this.maxX;
            this.maxX = swap;
        }
        minTile = this.minX >> 5;
        Searcher.originTile = minTile;
    }

    /**
     * Stores x, y and a radius for each row. x and y are the row's columns 1 and 2, unshifted, and
     * the radius is dimension 3 of the model found in the given column of modelTable for the row's
     * id.
     */
    private static void loadWaypoints(int table, int[] points, int modelTable, int column) {
        int rows = ResourceLoader.rowCount(table);
        int offset = 0;
        for (int row = 0; row < rows; row++) {
            int id = ResourceLoader.get(table, row, 0);
            int x = ResourceLoader.get(table, row, 1);
            int y = ResourceLoader.get(table, row, 2);
            int model;
            int radius = ResourceLoader.getDimension(model = ResourceLoader.get(modelTable, id, column), 3);
            points[offset + 0] = x;
            points[offset + 1] = y;
            points[offset + 2] = radius;
            offset += 3;
        }
    }

    /**
     * Makes two passes over the trigger table. The first counts rows whose packed byte is 1 to
     * size triggerData and markerLayer; the second fills a seven-int record and a marker sprite
     * for each of them.
     */
    private void loadTriggers() {
        this.triggerCount = 0;
        this.triggerData = null;
        if (this.triggerLayer >= 0) {
            int rows = ResourceLoader.rowCount(this.triggerLayer);
            int count = 0;
            for (int row = 0; row < rows; row++) {
                if (ResourceLoader.getPackedByte(this.triggerLayer, row) == 1) {
                    count++;
                }
            }
            this.triggerCount = count;
            int[] data = this.triggerData = new int[count * 7];
            this.markerLayer = this.renderer.createGroup(count, 0, 0);
            Vec3 pos = Vec3.obtain();
            int offset = 0;
            int marker = 0;
            for (int row = 0; row < rows; row++) {
                if (ResourceLoader.getPackedByte(this.triggerLayer, row) == 1) {
                    data[offset] = row;
                    int item = ResourceLoader.get(this.triggerLayer, row, 4);
                    data[offset + 1] = item;
                    data[offset + 2] = ResourceLoader.get(this.triggerLayer, row, 6);
                    data[offset + 3] = ResourceLoader.get(534, item, 1);
                    pos.readTable(this.triggerLayer, row, 1);
                    pos.storeTo(data, offset + 4);
                    this.renderer.setSprite(this.markerLayer, marker, 27);
                    marker++;
                    offset += 7;
                }
            }
            Vec3.release(pos);
        }
    }

    /**
     * Refreshes every marker on each call; positions are updated even for hidden markers.
     */
    protected final void updateTriggerMarkers() {
        int count;
        if ((count = this.triggerCount) > 0) {
            Vec3 pos = Vec3.obtain();
            int characterBit = 1 << characterType();
            int[] data = this.triggerData;
            int offset = 0;
            for (int i = 0; i < count; i++) {
                int row = data[offset + 0];
                int item = data[offset + 1];
                int repeatable = data[offset + 2];
                int characters = data[offset + 3];
                boolean visible;
                // A marker shows while its row is enabled, its item is not set in GameController
                // bit set 50 (or the row is repeatable), and it is not collected. Sprite 27 marks
                // rows the current character can use, and 28 marks the rest.
                if (visible = ResourceLoader.getBit(this.enabledMask, row) && (!GameController.getBit(50, item) || repeatable != 0)
                        && !isCollected(item)) {
                    int usable = (characters & characterBit) != 0 ? 1 : 0;
                    this.renderer.setSprite(this.markerLayer, i, usable != 0 ? 27 : 28);
                }
                this.renderer.setVisible(this.markerLayer, i, visible);
                // Bob the marker up and down
                int bob = (GameLoop.sine(GameLoop.wrapIndex(gameTime * 20480 >> 10, 0, 1024)) * 480 >> 10) - 180;
                pos.loadFrom(data, offset + 4);
                pos.y += bob;
                this.renderer.setTransform(this.markerLayer, i, null, pos);
                offset += 7;
            }
            Vec3.release(pos);
        }
    }

    protected final void setFlagVisible(int index, boolean visible) {
        this.renderer.setVisible(this.flagLayer, index, visible);
    }

    /**
     * Hides every flag sprite; onPlayerCrash calls it first.
     */
    protected final void resetFlags() {
        int count = ResourceLoader.rowCount(531);
        for (int i = 0; i < count; i++) {
            this.renderer.setVisible(this.flagLayer, i, false);
        }
    }

    /**
     * Creates a character actor for a slot, with model and skin from columns 0 and 1 of table 529.
     * flags[0] records the type and flags[1] the slot, and actorBytes holds the flag array under
     * that slot.
     */
    private Actor createActor(int type, int slot) {
        int model = ResourceLoader.get(529, type, 0);
        int skin = ResourceLoader.get(529, type, 1);
        Actor actor;
        byte[] flags;
        (flags = (actor = new Actor(this.renderer, 515, model, skin)).allocFlags(9))[0] = (byte) type;
        flags[1] = (byte) slot;
        actorBytes[slot] = flags;
        actor.setLayer(1);
        return actor;
    }

    protected final void setOverrideMode(int mode) {
        this.overrideMode = mode;
    }

    /**
     * Chooses a camera preset row of table 473, picks the actor to follow, offsets the look-at and
     * eye points from its focus by the preset's columns, and blends the camera toward them. With
     * immediate, the points are copied instead of blended.
     */
    private void updateCamera(boolean immediate) {
        int mode = immediate ? 1 : 0;
        int character = characterType();
        int preset = ResourceLoader.get(529, character, 5);
        int follow = 1;
        // follow comes from the character's own preset (column 5 of table 529) and is reread only
        // on the path without override or stun, so those two cases keep the character's follow
        // choice. With no preset, follow is 1.
        if (preset >= 0) {
            follow = ResourceLoader.get(473, preset, 0);
        }
        if (this.overrideMode >= 0) {
            preset = this.overrideMode;
        } else if (this.stunTimer > 0) {
            preset = 8;
        } else {
            // Character 0 uses preset 4 while its velocity x is below -4100, else preset 3.
            // Characters 1 and 2 use preset 2 when stats[19] is 1, or, for character 2, when
            // stats[27] is negative. Other characters keep their own preset.
            if (character != 1 && character != 2) {
                if (character == 0) {
                    Vec2 velocity = Vec2.obtain();
                    getPlayerVelocity(velocity);
                    if (velocity.x < -4100) {
                        preset = 4;
                    } else {
                        preset = 3;
                    }
                    Vec2.release(velocity);
                }
            } else {
                int[] stats;
                if ((stats = currentUnit().stats)[19] == 1 || character == 2 && stats[27] < 0) {
                    preset = 2;
                }
            }
            if (preset >= 0) {
                follow = ResourceLoader.get(473, preset, 0);
            }
        }
        Actor focus = null;
        // follow 1 tracks the current actor, and follow 0 tracks the hidden slot at playerIndex.
        if (follow == 1) {
            focus = currentActor();
        } else if (follow == 0) {
            focus = this.actors[this.playerIndex];
        }
        Vec3 focusPos = Vec3.obtain();
        Vec3 velocity = Vec3.obtain();
        // Bit 1 of mode means immediate; bit 2 means the focus actor is not resting.
        if (!focus.isResting()) {
            mode |= 2;
        }
        focus.getFocus(focusPos);
        focus.getSmoothedVelocity(velocity);
        if (preset == 2 && stance == 4 && isSpecial()) {
            preset = 10;
        }
        // cameraUp collects the look-at point and cameraRot the eye point. They are then blended
        // into cameraTarget and cameraPos.
        this.cameraUp.copy(focusPos);
        if ((mode & 3) == 0) {
            velocity.scale(2048);
            velocity.x = GameLoop.clamp(velocity.x, -4096, 4096);
            velocity.y = GameLoop.clamp(velocity.y, -4096, 4096);
            velocity.z = GameLoop.clamp(velocity.z, -4096, 4096);
        }
        this.cameraRot.copy(this.cameraUp);
        int targetX = ResourceLoader.get(473, preset, 1);
        int targetY = ResourceLoader.get(473, preset, 2);
        int targetZ = ResourceLoader.get(473, preset, 3);
        int eyeX = ResourceLoader.get(473, preset, 7);
        int eyeY = ResourceLoader.get(473, preset, 8);
        int eyeZ = ResourceLoader.get(473, preset, 9);
        this.cameraUp.offset(targetX, targetY, targetZ);
        this.cameraRot.offset(eyeX, eyeY, eyeZ);
        // A new preset restarts the weights from columns 10 (eye) and 4 (target); the same preset
        // adds columns 11 and 5 each frame, up to 1024. For example, an eye start of 256 with a
        // step of 128 reaches 1024 after six more frames.
        if (this.lastAnimId != preset) {
            int targetBlend = ResourceLoader.get(473, preset, 4);
            int eyeBlend = ResourceLoader.get(473, preset, 10);
            this.lastAnimId = preset;
            this.animBlendA = eyeBlend;
            this.animBlendB = targetBlend;
        } else {
            int targetStep = ResourceLoader.get(473, preset, 5);
            int eyeStep = ResourceLoader.get(473, preset, 11);
            this.animBlendA += eyeStep;
            this.animBlendB += targetStep;
            if (this.animBlendA > 1024) {
                this.animBlendA = 1024;
            }
            if (this.animBlendB > 1024) {
                this.animBlendB = 1024;
            }
        }
        if ((mode & 1) == 0) {
            this.cameraPos.blendTo(this.cameraRot, this.animBlendA);
            this.cameraTarget.blendTo(this.cameraUp, this.animBlendB);
        } else {
            this.cameraPos.copy(this.cameraRot);
            this.cameraTarget.copy(this.cameraUp);
        }
        Vec3.release(velocity);
        Vec3.release(focusPos);
    }

    protected final void setPlayerEffect(int point, int effect) {
        setEffect(currentActor(), point, effect);
    }

    private static void setEffect(Actor actor, int point, int effect) {
        actor.pointEffects(0)[point] = (byte) effect;
    }

    /**
     * Acts on even frames only; with onlyIfClear, an effect already queued at that point is kept.
     */
    private final void trySetEffect(Actor actor, int point, int effect, boolean onlyIfClear) {
        if ((gameTime & 1) == 0 && (!onlyIfClear || actor.pointEffects(0)[point] == 0)) {
            setEffect(actor, point, effect);
        }
    }

    protected final void clearCutscene() {
        this.state = -1;
    }

    /**
     * Types 1 to 3 build two-point sliders from the current camera to points offset from the
     * focused actor's center; updateCutscene then runs them at 34 per frame over 0..1024, so in
     * about 31 frames. Type 3 puts the eye left of the actor and the target right of it, and types
     * 1 and 2 mirror that. Type 4 sets up the straight fly-over.
     */
    protected final void startCutscene(int type) {
        this.state = type;
        switch (type) {
            case 1:
            case 2:
            case 3: {
                this.cameraYawSlider.setCount(2);
                this.cameraYawSlider.setLooping(false);
                this.cameraYawSlider.setDuration(400);
                this.cameraPitchSlider.setCount(2);
                this.cameraPitchSlider.setLooping(false);
                this.cameraPitchSlider.setDuration(400);
                this.trackIndex = 0;
                this.cutsceneSpeed = 34;
                Vec3 center = Vec3.obtain();
                this.actors[focusIndex()].getCenter(center);
                if (type == 3) {
                    this.cameraPitchSlider.setPoint(0, this.cameraTarget.x, this.cameraTarget.y, this.cameraTarget.z);
                    this.cameraPitchSlider.setPoint(1, center.x + 2000, this.cameraTarget.y, this.cameraTarget.z);
                    this.cameraYawSlider.setPoint(0, this.cameraPos.x, this.cameraPos.y, this.cameraPos.z);
                    this.cameraYawSlider.setPoint(1, center.x - 2000, this.cameraPos.y + 1000, this.cameraPos.z + 3000);
                } else {
                    this.cameraPitchSlider.setPoint(0, this.cameraTarget.x, this.cameraTarget.y, this.cameraTarget.z);
                    this.cameraPitchSlider.setPoint(1, center.x - 2000, this.cameraTarget.y, this.cameraTarget.z);
                    this.cameraYawSlider.setPoint(0, this.cameraPos.x, this.cameraPos.y, this.cameraPos.z);
                    this.cameraYawSlider.setPoint(1, center.x + 3000, this.cameraPos.y + 1000, this.cameraPos.z + 1000);
                }
                this.cameraYawSlider.build();
                this.cameraPitchSlider.build();
                Vec3.release(center);
                return;
            }
            case 4: {
                Vec3 start = Vec3.obtain();
                Vec3 end = Vec3.obtain();
                boolean found;
                // The start marker is searched as zone id 29, then path id 4, then zone id 30; the
                // end is the first spawn row of the level. If none is found, the fly-over fields
                // keep their earlier values.
                if (!(found = findMarker(this.zoneId, 29, start))) {
                    found = findMarker(this.cameraPathId, 4, start);
                }
                if (!found) {
                    found = findMarker(this.zoneId, 30, start);
                }
                if (found) {
                    end.readTable(ResourceLoader.get(701, levelId, 2), 0, 1);
                    int distance;
                    // cutsceneSpeed is the per-frame advance on a 0..4096 scale. For example, a distance
                    // of 64000 gives 4096 / 64 = 64, so about 64 frames at full speed. A distance
                    // under 1000 counts as 1000.
                    this.cutsceneSpeed = Math.max(1, 4096 / Math.max(1, (distance = Vec3.distance(end, start)) / 1000));
                    this.trackIndex = 0;
                    this.orbitStartA.set(2000 + start.x, 5000 + start.y, 12000 + start.z);
                    this.orbitStartB.set(-2000 + end.x, 5000 + end.y, 12000 + end.z);
                    this.orbitEndA.set(start.x, start.y - 1000, start.z);
                    this.orbitEndB.set(end.x, end.y - 1000, end.z);
                    // For cutsceneSpeed 64 this gives rampMin 21, rampMax 16, ease-in until 315 and
                    // ease-out from 3776.
                    this.rampMin = Math.max(1, this.cutsceneSpeed / 3);
                    this.rampMax = Math.max(1, this.cutsceneSpeed / 4);
                    this.rampLimit = 15 * this.rampMin;
                    this.rampEnd = 4096 - 20 * this.rampMax;
                }
                Vec3.release(end);
                Vec3.release(start);
                break;
            }
            default:
                break;
        }
    }

    private static boolean findMarker(int table, int id, Vec3 out) {
        int row;
        if (table != -1 && (row = ResourceLoader.findRowByValue(table, 0, id)) != -1) {
            out.readTable(table, row, 1);
            return true;
        }
        return false;
    }

    /**
     * Advances the active cutscene by one frame and writes cameraPos and cameraTarget.
     */
    protected final void updateCutscene() {
        switch (this.state) {
            case 4: {
                // Ease in at the start and ease out at the end of the fly-over
                int step = this.cutsceneSpeed;
                int easeOutStart = this.rampEnd;
                if (this.trackIndex > easeOutStart) {
                    // Ease-out shrinks the step linearly from cutsceneSpeed at rampEnd toward 0 at 4096,
                    // but never below rampMax. 4096 - rampEnd equals 20 * rampMax, which is at
                    // least 20, so the division is never by zero.
                    int factor = 1024 - (this.trackIndex - easeOutStart << 10) / (4096 - easeOutStart);
                    step = Math.max(this.rampMax, this.cutsceneSpeed * factor >> 10);
                }
                int easeInEnd = this.rampLimit;
                // Ease-in starts at rampMin. With cutsceneSpeed 64, a trackIndex of 200 gives a
                // factor of 1024 - (115 << 10) / 315 = 651 and a step of 64 * 651 >> 10 = 40.
                // Ease-in is tested second, so it wins where both ranges meet.
                if (this.trackIndex < easeInEnd) {
                    int factor = 1024 - (easeInEnd - this.trackIndex << 10) / easeInEnd;
                    step = Math.max(this.rampMin, this.cutsceneSpeed * factor >> 10);
                }
                this.trackIndex += step;
                this.trackIndex = Math.min(this.trackIndex, 4096);
                lerp(this.orbitStartA, this.orbitStartB, this.cameraPos, this.trackIndex, 4096);
                lerp(this.orbitEndA, this.orbitEndB, this.cameraTarget, this.trackIndex, 4096);
                return;
            }
            default:
                // Orbit cutscenes run on the 0..1024 range of the two-point sliders and hold at
                // 1024.
                this.trackIndex += this.cutsceneSpeed;
                this.trackIndex = Math.min(this.trackIndex, 1024);
                this.cameraYawSlider.sample(this.trackIndex, this.cameraPos);
                this.cameraPitchSlider.sample(this.trackIndex, this.cameraTarget);
                return;
        }
    }

    /**
     * Weighted average giving to a weight of t out of 4096: a t of 1024 gives three quarters of
     * from and one quarter of to.
     */
    private static void lerp(Vec3 from, Vec3 to, Vec3 out, int t, int scale) {
        int rest = 4096 - t;
        out.x = (from.x * rest + to.x * t) / 4096;
        out.y = (from.y * rest + to.y * t) / 4096;
        out.z = (from.z * rest + to.z * t) / 4096;
    }

    /**
     * Loads a camera track: column 0 is the key time, columns 1..3 the eye and columns 4..6 the
     * target. Fewer than two rows clears pendingTrack and keeps the old track. speedScale is (1024
     * << 10) / duration, so key times scale by 1024/duration: a duration of 2048 gives 512, and a
     * key at 300 plays at frame 150.
     */
    private void startTrack(int track, boolean loop, int duration) {
        int count;
        if ((count = ResourceLoader.rowCount(track)) < 2) {
            this.pendingTrack = -1;
            return;
        }
        this.speedScale = 1048576 / duration;
        this.cameraYawSlider.setLooping(loop);
        this.cameraPitchSlider.setLooping(loop);
        // A looping slider gets one point fewer, leaving the last row out of the spline;
        // trackLength still counts every row.
        this.cameraYawSlider.setCount(loop ? count - 1 : count);
        this.cameraPitchSlider.setCount(loop ? count - 1 : count);
        this.cameraYawSlider.setDuration(200);
        this.cameraPitchSlider.setDuration(200);
        if (loop) {
            count--;
        }
        for (int i = 0; i < count; i++) {
            this.cameraYawSlider.setPoint(i, ResourceLoader.get(track, i, 1), ResourceLoader.get(track, i, 2), ResourceLoader.get(track, i, 3));
            this.cameraPitchSlider.setPoint(i, ResourceLoader.get(track, i, 4), ResourceLoader.get(track, i, 5), ResourceLoader.get(track, i, 6));
        }
        this.cameraYawSlider.build();
        this.cameraPitchSlider.build();
        this.trackId = track;
        this.trackLength = ResourceLoader.rowCount(track);
        if (this.trackLength == 0) {
            this.trackId = -1;
            return;
        }
        // Key 0 is the start, so playback first heads for key 1.
        this.trackIndex = 1;
        this.trackLastTime = 0;
        this.trackStartTime = GameLoop.getFrameCount();
    }

    private void restartTrack() {
        this.trackIndex = 1;
        this.trackLastTime = 0;
        this.trackStartTime = GameLoop.getFrameCount();
    }

    /**
     * Starts the level's intro track and jumps to the first key whose raw time exceeds 200, as if
     * 200 frames had already passed.
     */
    protected final void skipIntro() {
        int track = ResourceLoader.get(701, levelId, 9);
        int duration = ResourceLoader.get(701, levelId, 23);
        if (track != -1) {
            startTrack(track, true, duration);
            if (this.trackId != -1) {
                int rows = ResourceLoader.rowCount(this.trackId);
                for (int i = 0; i < rows; i++) {
                    if (200 < ResourceLoader.get(this.trackId, i, 0)) {
                        this.trackIndex = i;
                        this.trackStartTime = GameLoop.getFrameCount() - 200;
                        if (i > 0) {
                            this.trackLastTime = ResourceLoader.get(this.trackId, i - 1, 0);
                            return;
                        }
                        this.trackLastTime = ResourceLoader.get(this.trackId, 0, 0);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns false once every key has been passed. On reaching a key, the sliders sample exactly
     * at that key; between keys the position is interpolated. For example, trackIndex 2, the
     * previous key at 100, the next key at 200 and elapsed 150 give 512 + 1024 = 1536.
     */
    private boolean advanceTrack() {
        if (this.trackIndex >= this.trackLength) {
            return false;
        }
        int elapsed = GameLoop.getFrameCount() - this.trackStartTime;
        int keyTime = ResourceLoader.get(this.trackId, this.trackIndex, 0) * this.speedScale >> 10;
        if (elapsed >= keyTime) {
            this.trackIndex++;
            this.trackLastTime = elapsed;
            this.cameraYawSlider.sample(this.trackIndex - 1 << 10, this.cameraPos);
            this.cameraPitchSlider.sample(this.trackIndex - 1 << 10, this.cameraTarget);
        } else {
            int sinceLast = elapsed - this.trackLastTime;
            int span;
            if ((span = keyTime - this.trackLastTime) > 0) {
                int position = (sinceLast << 10) / span + (this.trackIndex - 1 << 10);
                this.cameraYawSlider.sample(position, this.cameraPos);
                this.cameraPitchSlider.sample(position, this.cameraTarget);
            }
        }
        return true;
    }

    /**
     * farClip is 0 while the layers are added and 2500 afterwards. Each of the eight slots is
     * added only if its table has rows and columns; slots 0..6 become plain layers and slot 7 a
     * tiled one. The non-looping intro track 697 then starts.
     */
    protected final void loadMenuScene() {
        this.renderer.farClip = 0;
        this.renderer.clearScene();
        for (int i = 0; i < 8; i++) {
            this.slotIds[i] = ResourceLoader.get(702, 0, i);
            if (this.slotIds[i] != -1) {
                int rows = ResourceLoader.rowCount(this.slotIds[i]);
                int columns = ResourceLoader.getWidth(this.slotIds[i]);
                if (rows != 0 && columns != 0) {
                    if (i < 7) {
                        this.renderer.addLayer(this.slotIds[i], 1, 1);
                    } else {
                        this.renderer.addTiledLayer(this.slotIds[i], 477, 1, 0);
                    }
                } else {
                    this.slotIds[i] = -1;
                }
            }
        }
        this.renderer.farClip = 2500;
        this.renderer.loadBackground(703, 2);
        this.pendingTrack = 697;
        startTrack(this.pendingTrack, false, 1024);
    }

    /**
     * When track 697 ends, the looping track 698 starts; when 698 runs out, it restarts.
     */
    protected final void renderMenu(Graphics graphics) {
        if (!advanceTrack() && this.pendingTrack >= 0) {
            if (this.pendingTrack == 697) {
                this.pendingTrack = 698;
                startTrack(this.pendingTrack, true, 1024);
            } else if (this.pendingTrack == 698) {
                restartTrack();
            }
        }
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        this.renderer.setCamera(this.cameraPos, this.cameraTarget);
        this.renderer.render(graphics, 1);
        this.renderer.endFrame();
        this.renderer.present();
        graphics.translate(translateX, translateY);
    }

    /**
     * Forward is the actor's x axis, keeping only its x and y parts.
     */
    protected final void getForward(Vec2 out) {
        Actor actor = currentActor();
        out.set(actor.orientation().xAxis.x, actor.orientation().xAxis.y);
    }

    protected final void getPlayerPosition(Vec2 out) {
        Actor actor = currentActor();
        Vec3 pos = Vec3.obtain();
        actor.getPosition(pos);
        out.set(pos.x, pos.y);
        Vec3.release(pos);
    }

    protected final void getPlayerAnchor(Vec2 out) {
        Actor actor = currentActor();
        Vec3 pos = Vec3.obtain();
        actor.getAnchor(pos);
        out.set(pos.x, pos.y);
        Vec3.release(pos);
    }

    protected final void getPlayerVelocity(Vec2 out) {
        Actor actor = currentActor();
        Vec3 velocity = Vec3.obtain();
        actor.getVelocity(velocity);
        out.set(velocity.x, velocity.y);
        Vec3.release(velocity);
    }

    protected final int getPlayerSpeed() {
        return currentActor().getSpeed();
    }

    /**
     * x and y are scaled by scale/1024 before the push, and z gets 0.
     */
    protected final void pushActor(int index, int x, int y, int scale) {
        this.actors[index].push(x * scale >> 10, y * scale >> 10, 0);
    }

    /**
     * Player actions pass 512 as the last argument; actor actions started by index pass 900.
     */
    protected final void startPlayerAction(int action, int unused) {
        currentActor().startAction(action, 512);
    }

    /**
     * Moves the player to the given point with z 0 and keeps its orientation; the current position
     * and orientation are passed as the second pose.
     */
    protected final void setPlayerPosition(Vec2 at) {
        Vec3 pos;
        (pos = Vec3.obtain()).set(at.x, at.y, 0);
        Actor actor;
        (actor = currentActor()).setPose(pos, actor.orientation(), actor.position(), actor.orientation());
        Vec3.release(pos);
    }

    protected final void setPlayerPose(Vec2 at, Vec2 direction) {
        Vec3 pos = Vec3.obtainAt(at.x, at.y, 0);
        Matrix rotation;
        (rotation = Matrix.obtain()).setDirection(direction.x, direction.y);
        Actor actor;
        (actor = currentActor()).setPose(pos, rotation, actor.position(), actor.orientation());
        Matrix.release(rotation);
        Vec3.release(pos);
    }

    protected final void setPlayerDirection(Vec2 direction) {
        Matrix rotation;
        (rotation = Matrix.obtain()).setDirection(direction.x, direction.y);
        currentActor().setOrientation(rotation);
        Matrix.release(rotation);
    }

    protected final void applyPlayerForce(int part, Vec2 force) {
        Vec3 vector;
        (vector = Vec3.obtain()).set(force.x, force.y, 0);
        currentActor().applyForce(part, vector);
        Vec3.release(vector);
    }

    protected final void getActorPart(int index, int part, Vec2 out) {
        Vec3 pos = Vec3.obtain();
        this.actors[index].partPosition(part, pos);
        out.set(pos.x, pos.y);
        Vec3.release(pos);
    }

    /**
     * Reads part 4 whatever the first argument is; getPlayerPartSpeed does the same.
     */
    protected final void getPlayerPartOffset(int unused, Vec2 out) {
        Vec3 pos = Vec3.obtain();
        currentActor().partOffset(4, pos);
        out.set(pos.x, pos.y);
        Vec3.release(pos);
    }

    protected final void getPlayerPartSpeed(int unused, Vec2 out) {
        Vec3 pos = Vec3.obtain();
        currentActor().partSpeed(4, pos);
        out.set(pos.x, pos.y);
        Vec3.release(pos);
    }

    protected final void startActorAction(int index, int action, int unused) {
        this.actors[index].startAction(action, 900);
    }

    protected final void startActorMove(int index, int first, int second, int third, int unused) {
        this.actors[index].startMove(first, second, third, 900);
    }

    /**
     * Queues the effect at point 5 of the player's actor, on even frames only.
     */
    protected final void triggerPlayerEffect(int unused, int effect, boolean unusedFlag) {
        trySetEffect(currentActor(), 5, effect, false);
    }

    /**
     * Every event sets animation 436 on the unit's actor.
     */
    public final void onUnitEvent(Unit unit, int unused) {
        actorOf(unit).setAnimation(436);
    }

    protected final int getActorDirection(int index) {
        return this.actors[index].getDirection();
    }

    protected final int getActorBase() {
        return this.actorBase;
    }

    protected final int getActorType(int index) {
        return this.actors[index].getType();
    }

    protected final void linkActors(int index, int other, int mode) {
        this.actors[index].link(this.actors[other], mode);
    }

    protected final boolean isActorResting(int index) {
        return this.actors[index].isResting();
    }

    protected final boolean isActorVisible(int index) {
        return this.actors[index].isVisible();
    }

    protected final boolean isActorActive(int index) {
        return this.actors[index].isActive();
    }

    protected final void constrainActors(int index, int other, int first, int second, int third, int fourth, int fifth) {
        this.actors[index].constrain(this.actors[other], first, second, third, fourth, fifth);
    }

    protected final void setActorActive(int index, boolean active) {
        this.actors[index].setActive(active);
    }

    protected final void setActorState(int index, int unused) {
        this.actors[index].setState(24);
    }

    protected final void resetActor(int index) {
        this.actors[index].reset();
    }

    protected final void setActorFrozen(int index, boolean frozen) {
        this.actors[index].setFrozen(frozen);
    }

    protected final void setActorVisible(int index, boolean visible) {
        this.actors[index].setVisible(visible);
    }

    protected final void attachActors(int index, int other, int mode) {
        this.actors[index].attach(this.actors[other], mode);
    }

    protected final boolean isActorFinished(int index) {
        return this.actors[index].isFinished();
    }

    protected final void detachActor(int index) {
        this.actors[index].detach();
    }

    /**
     * Fires zone events for trigger rows of kind 2 (event 9) or kind 3 (event 8) when the player
     * crosses the x edge in column 1. Entering a row records the side the center started on
     * (moveState 0 for left, 2 for right, 1 for idle). When stats[6] changes, the event fires if
     * the center ended on the far side, and the row is locked in lockMask.
     */
    protected final void updateZoneTriggers(Unit unit) {
        int current = currentUnit().stats[6];
        // Leaving the previous zone: fire its event if it was crossed
        if (pendingAction != current && pendingAction > -1) {
            // stats[6] holds the last trigger row that checkTriggers reached.
            int edge = ResourceLoader.get(this.triggerLayer, pendingAction, 1);
            Vec3 center = Vec3.obtain();
            this.actors[unit.actorIndex].getCenter(center);
            if (moveState == 0) {
                if (center.x >= edge) {
                    unit.signal(zoneEvent, false);
                    ResourceLoader.setBit(this.lockMask, pendingAction, true);
                }
            } else if (moveState == 2 && center.x <= edge) {
                unit.signal(zoneEvent, false);
                ResourceLoader.setBit(this.lockMask, pendingAction, true);
            }
            Vec3.release(center);
            moveState = 1;
            pendingAction = -1;
        }
        if (current >= 0) {
            int kind;
            if ((kind = ResourceLoader.get(this.triggerLayer, current, 0)) == 2) {
                zoneEvent = 9;
            } else {
                if (kind != 3) {
                    return;
                }
                zoneEvent = 8;
            }
            if (moveState == 1 && !ResourceLoader.getBit(this.lockMask, current)) {
                pendingAction = current;
                int edge = ResourceLoader.get(this.triggerLayer, current, 1);
                Vec3 center = Vec3.obtain();
                this.actors[unit.actorIndex].getCenter(center);
                if (center.x <= edge) {
                    moveState = 0;
                } else if (center.x >= edge) {
                    moveState = 2;
                }
                Vec3.release(center);
            }
        }
    }

    public final int getBonus(int unused) {
        return 0;
    }

    /**
     * Clears the z part of the x axis. The y axis is flattened too, but only while tumbling with
     * spike contacts counted in stats[2].
     */
    protected final void uprightPlayer() {
        int[] stats = currentUnit().stats;
        int index = currentUnit().actorIndex;
        Actor actor;
        Matrix pose = Matrix.obtainCopy((actor = this.actors[index]).orientation());
        if (actor.orientation().xAxis.z != 0) {
            pose.xAxis.z = 0;
            pose.xAxis.normalize();
        }
        if (isTumbling() && stats[2] > 0 && actor.orientation().yAxis.z != 0) {
            pose.yAxis.z = 0;
            pose.yAxis.normalize();
        }
        actor.setOrientation(pose);
        Matrix.release(pose);
    }

    /**
     * True when the z axis has x and y parts within ±300.
     */
    protected final boolean isPlayerStill() {
        int index = currentUnit().actorIndex;
        Vec3 axis;
        if (GameLoop.abs((axis = this.actors[index].orientation().zAxis).x) <= 300 && GameLoop.abs(axis.y) <= 300) {
            return true;
        }
        return false;
    }

    /**
     * Removes the item from GameController bit set 50, re-enables the row, refreshes the markers
     * and saves.
     */
    protected final void collectTrigger(int row) {
        GameController.setBit(50, ResourceLoader.get(this.triggerLayer, row, 4), false);
        ResourceLoader.setBit(this.enabledMask, row, true);
        updateTriggerMarkers();
        GameController.saveVars();
    }

    /**
     * Returns 1 when the focused actor is inside the goal area, else fallback. The area uses the
     * path rows with id 4 (goal point) and id 5 (edge): for a goalX of 10000 and an edge x of
     * 12000 the width is 2000, so x runs from 8000 to 12000 and y from goalY - 1000 to goalY +
     * 2000.
     */
    protected final int checkGoal(int fallback) {
        if (this.cameraPathId == -1) {
            return fallback;
        }
        Vec3 focus = Vec3.obtain();
        this.actors[focusIndex()].getFocus(focus);
        int startRow = ResourceLoader.findRowByValue(this.cameraPathId, 0, 4);
        int endRow = ResourceLoader.findRowByValue(this.cameraPathId, 0, 5);
        if (startRow != -1 && endRow != -1) {
            int goalX = ResourceLoader.get(this.cameraPathId, startRow, 1);
            int goalY = ResourceLoader.get(this.cameraPathId, startRow, 2);
            int width = Math.abs(goalX - ResourceLoader.get(this.cameraPathId, endRow, 1));
            if (focus.x >= goalX - width && focus.x <= goalX + width && focus.y <= goalY + 2000 && focus.y >= goalY - 1000) {
                Unit player = currentUnit();
                player.goalDistance = Math.abs(goalX - focus.x);
                currentUnit().atGoal = true;
                fallback = 1;
            }
        }
        Vec3.release(focus);
        return fallback;
    }

    /**
     * Builds one bit per actor type of the level's spawn rows; types 0 and 3 give 9. A level of -1
     * or a level without spawns gives 0.
     */
    protected final int getCharacterMask(int level) {
        if (level == -1) {
            return 0;
        }
        int spawnTable;
        if ((spawnTable = ResourceLoader.get(701, level, 2)) == -1) {
            return 0;
        }
        int rows = ResourceLoader.rowCount(spawnTable);
        int mask = 0;
        for (int row = 0; row < rows; row++) {
            mask |= 1 << ResourceLoader.get(533, ResourceLoader.get(spawnTable, row, 0), 0);
        }
        return mask;
    }

    /**
     * Ends the cutscene and places the follow camera at once, without blending.
     */
    protected final void endCutscene() {
        this.state = -1;
        updateCamera(true);
    }

    /**
     * Must run before loadResources, loadLevel and any camera or track call, since those use the
     * vectors and sliders created here.
     */
    public final void initialize() {
        super.initialize();
        this.cameraPos = new Vec3();
        this.cameraTarget = new Vec3();
        this.cameraUp = new Vec3();
        this.cameraRot = new Vec3();
        this.tempVec2 = new Vec3();
        this.tempVec3 = new Vec3();
        this.trackId = -1;
        this.trackIndex = -1;
        this.trackLength = -1;
        this.trackLastTime = 0;
        this.trackStartTime = 0;
        this.cameraYawSlider = new Slider(200, false);
        this.cameraPitchSlider = new Slider(200, false);
        this.speedScale = 1024;
        this.state = -1;
        this.cutsceneSpeed = -1;
        this.orbitStartA = new Vec3();
        this.orbitStartB = new Vec3();
        this.orbitEndA = new Vec3();
        this.orbitEndB = new Vec3();
    }

    /**
     * Replaces x and y only; the actor's z is kept.
     */
    protected final void setActorPosition(int index, Vec2 at) {
        Vec3 pos = Vec3.obtain();
        this.actors[index].getPosition(pos);
        pos.x = at.x;
        pos.y = at.y;
        this.actors[index].setPosition(pos);
        Vec3.release(pos);
    }

    /**
     * True when the level's path table has a row with id 4, the goal point that checkGoal and the
     * fly-over use.
     */
    protected final boolean hasGoal(int level) {
        int table;
        if ((table = ResourceLoader.get(701, level, 7)) >= 0 && ResourceLoader.findRowByValue(table, 0, 4) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Projects the point named in column 10 of table 529 for the actor's type, or the actor's
     * center when that value is negative, through the renderer view reset to the origin and
     * identity. The result is shifted right by 10 into out, and the method returns true.
     */
    protected final boolean projectActor(int index, Vec2 out) {
        Actor actor;
        int point = ResourceLoader.get(529, (actor = this.actors[index]).flags()[0], 10);
        Vec3 pos = Vec3.obtain();
        if (point >= 0) {
            actor.pointWorld(point, pos);
        } else {
            actor.getCenter(pos);
        }
        Renderer2 target = this.renderer;
        target.view.setPose(Vec3.ORIGIN, Matrix.IDENTITY);
        target.view.project(pos, pos);
        out.set(pos.x, pos.y);
        out.x >>= 10;
        out.y >>= 10;
        Vec3.release(pos);
        return true;
    }
}
