package unnamed;

/**
 * A body of points held together by links, defined by a row of the body table for its model:
 * type, point table, link table, mesh model, focus point, anchor point, collision flags, action
 * table. A point table has a row a point: x, y, z (table units, from the body's origin) and flags
 * (1 tracks, 2 obstacles, 8 strong contact, 0x10 impact checked, 0x20 spikes, 0x40 sensor only);
 * points are also the parts that forces act on. A link table has a row a link: two points and a
 * stiffness (1024 rigid). An action table has a row an action: point, force x, y and steps.
 * The first three points give the orientation. Positions are world units, y up; speeds are world
 * units a second (24 steps).
 */
public final class Actor {
    // Pull of gravity, world units a step a step.
    private static final int GRAVITY = 40;
    // An actor whose centre falls below this has left the level.
    private static final int LOST_DEPTH = -32768;
    /**
     * Turns speeds per step into speeds per second.
     */
    private static final int STEPS_A_SECOND = 24;
    // Speed a sliding contact loses a step, world units.
    private static final int FRICTION = 4;

    /**
     * Shared by every actor; it must be set before the first update or updateRender.
     */
    private static Arena listener;
    /**
     * These three settings apply to all actors alike.
     */
    private static int iterations = 1;
    private static int maxSpeed = Integer.MAX_VALUE;
    private static int timeStep = 1024;

    private final int type;
    private final int modelId;
    private final Vec3[] rest;
    private final Vec3[] positions;
    private final Vec3[] previous;
    private final Vec3[] forces;
    // How far each point moved in the last step before its collisions.
    private final Vec3[] moves;
    private final int[] pointFlags;
    private final byte[] effects;
    // Four ints a link: point, point, length, stiffness.
    private final int[] links;
    private final Matrix restFrame = new Matrix();
    /**
     * The largest distance from the rest points' mean to a point; collide treats it as the body's
     * bounding radius.
     */
    private final int radius;
    private final int focusPoint;
    private final int anchorPoint;
    /**
     * Holds the collision flags (column 6), as collisionFlags and setState show.
     */
    private int state;
    private int animation;
    private int layer;

    private final Matrix orientation = new Matrix();
    private final Vec3 origin = new Vec3();
    private final Vec3 center = new Vec3();
    private final Vec3 velocity = new Vec3();
    private final Vec3 smoothedVelocity = new Vec3();
    private final Vec3 spawnPosition = new Vec3();
    private final Matrix spawnRotation = new Matrix();
    /**
     * Null until allocFlags.
     */
    private byte[] flags;
    private int impact;
    private int contacts;
    private boolean active = true;
    private boolean visible = true;
    private boolean frozen;
    private int timer;
    private int flashClock;

    private Actor linked;
    private Actor carrier;
    private int carrierPoint;
    private final Vec3 carriedOffset = new Vec3();
    // A link to another actor's point: this point, that point, length, stiffness, breaking length.
    private Actor tethered;
    private final int[] tether = new int[5];
    private int actionPoint;
    private int actionSteps;
    private final Vec3 actionForce = new Vec3();
    private boolean moving;
    private final Vec3 moveTarget = new Vec3();
    private int moveStrength;
    /**
     * -1 until the first updateRender creates the renderer group.
     */
    private int renderGroup = -1;

    public Actor(Renderer2 renderer, int table, int model) {
        this(renderer, table, model, -1);
    }

    // A skin other than -1 draws the body with that mesh model.
    public Actor(Renderer2 renderer, int table, int model, int skin) {
        // Columns 0..7 of the body row, in the order the class comment gives.
        type = ResourceLoader.get(table, model, 0);
        int pointTable = ResourceLoader.get(table, model, 1);
        int linkTable = ResourceLoader.get(table, model, 2);
        modelId = skin >= 0 ? skin : ResourceLoader.get(table, model, 3);
        focusPoint = ResourceLoader.get(table, model, 4);
        anchorPoint = ResourceLoader.get(table, model, 5);
        state = ResourceLoader.get(table, model, 6);
        animation = ResourceLoader.get(table, model, 7);
        int count = ResourceLoader.rowCount(pointTable);
        rest = new Vec3[count];
        positions = new Vec3[count];
        previous = new Vec3[count];
        forces = new Vec3[count];
        moves = new Vec3[count];
        pointFlags = new int[count];
        effects = new byte[count];
        Vec3 middle = Vec3.obtain();
        for (int i = 0; i < count; i++) {
            rest[i] = new Vec3();
            rest[i].readTable(pointTable, i, 0);
            // Table units to world units, × 32: a table x of 3 becomes 96.
            rest[i].shiftLeft(5);
            pointFlags[i] = ResourceLoader.get(pointTable, i, 3);
            positions[i] = new Vec3();
            previous[i] = new Vec3();
            forces[i] = new Vec3();
            moves[i] = new Vec3();
            middle.add(rest[i]);
        }
        // The point table needs at least one row; integer division truncates toward zero.
        middle.set(middle.x / count, middle.y / count, middle.z / count);
        int farthest = 0;
        for (int i = 0; i < count; i++) {
            farthest = Math.max(farthest, Vec3.distance(middle, rest[i]));
        }
        Vec3.release(middle);
        radius = farthest;
        // A negative link table means no links.
        int linkCount = linkTable < 0 ? 0 : ResourceLoader.rowCount(linkTable);
        links = new int[linkCount * 4];
        for (int l = 0; l < linkCount; l++) {
            int a = ResourceLoader.get(linkTable, l, 0);
            int b = ResourceLoader.get(linkTable, l, 1);
            links[l * 4] = a;
            links[l * 4 + 1] = b;
            // Lengths come from the rest shape, so the links hold the body to it.
            links[l * 4 + 2] = Vec3.distance(rest[a], rest[b]);
            links[l * 4 + 3] = ResourceLoader.get(linkTable, l, 2);
        }
        // With fewer than three points frame leaves restFrame as constructed.
        frame(rest, restFrame);
        // Gives the body a spawn pose at the world origin, so the points hold the rest shape
        // before the first update.
        placeAt(0, 0, 0);
    }

    // ================================================================
    // STEPPING
    // ================================================================

    // The actor that resolves collisions and hears of lost actors.
    public static void setListener(Arena arena) {
        listener = arena;
    }

    // Passes over the links each step.
    public static void setIterations(int count) {
        iterations = count;
    }

    // The most a point moves in a step, world units.
    public static void setMaxSpeed(int speed) {
        maxSpeed = speed;
    }

    // The length of the next steps, 1024 = one frame.
    public static void setTimeStep(int step) {
        timeStep = step;
    }

    // One step: the one-way tracks the points are over, forces, actions, moves and gravity, the
    // links, then the collisions. An actor that falls out of the level is reported lost.
    public void update() {
        // The timer runs before the frozen and active checks, so it also runs out for a frozen or
        // inactive actor.
        if (timer > 0 && --timer == 0) {
            setActive(false);
            setVisible(false);
        }
        if (!active || frozen) {
            return;
        }
        // Done before any point moves.
        listener.updateTrackMask(this);
        if (actionSteps > 0) {
            actionSteps--;
            // Added to the forces, so it acts in this step's integration.
            forces[actionPoint].add(actionForce);
        }
        Vec3 step = Vec3.obtain();
        for (int i = 0; i < positions.length; i++) {
            Vec3 pos = positions[i];
            // Verlet integration: position minus previous is last step's move, which carries on as
            // the speed.
            step.setDifference(pos, previous[i]);
            int speed = Vec3.distance(Vec3.ORIGIN, step);
            // Worked: maxSpeed 100 and speed 400 give 256 (a quarter, in 1024ths), so the step
            // shrinks to 100. maxSpeed must stay below 2^21 for the shift to fit an int.
            if (speed > maxSpeed) {
                step.scale((maxSpeed << 10) / speed);
            }
            // Saved before pos changes, so the next step sees this step's move.
            previous[i].copy(pos);
            forces[i].y -= GRAVITY;
            // timeStep 1024 applies the full force, 512 half of it.
            forces[i].scale(timeStep);
            step.add(forces[i]);
            pos.add(step);
            // Forces last one step, so applyForce must be called again each step.
            forces[i].set(0, 0, 0);
        }
        if (moving) {
            // center is still last step's, from updatePose.
            step.setDifference(moveTarget, center);
            moving = Vec3.distance(Vec3.ORIGIN, step) > 32;
            // Worked: strength 4096 gives 256, a quarter of the gap each step.
            step.scale(moveStrength >> 4);
            // Both arrays shift, so the move adds no speed.
            shift(positions, step);
            shift(previous, step);
        }
        if (carrier != null) {
            // Puts the centre at the carrier's point plus the offset kept by attach. Shifting
            // previous too keeps the carrying from adding speed.
            carrier.pointPosition(carrierPoint, step);
            step.add(carriedOffset);
            step.subtract(center);
            shift(positions, step);
            shift(previous, step);
        }
        Vec3.release(step);
        // More passes keep links closer to their lengths. The tether shares the passes, so both
        // settle together.
        for (int pass = 0; pass < iterations; pass++) {
            for (int l = 0; l < links.length; l += 4) {
                pull(positions[links[l]], positions[links[l + 1]], links[l + 2], links[l + 3]);
            }
            if (tethered != null) {
                pull(positions[tether[0]], tethered.positions[tether[1]], tether[2], tether[3]);
            }
        }
        // Checked after the passes, and only when a breaking length above 0 was given.
        if (tethered != null && tether[4] > 0 && Vec3.distance(positions[tether[0]], tethered.positions[tether[1]]) > tether[4]) {
            tethered = null;
        }
        // Taken before collisions, so onContact weighs the move the point was making.
        for (int i = 0; i < positions.length; i++) {
            moves[i].setDifference(positions[i], previous[i]);
        }
        // Reset here, so impact and contacts cover this step's collisions only.
        impact = 0;
        contacts = 0;
        listener.resolveCollisions(this, positions, previous, pointFlags);
        // After collisions, so the pose follows the corrected points.
        updatePose();
        velocity.set(0, 0, 0);
        for (int i = 0; i < positions.length; i++) {
            velocity.add(positions[i]);
            velocity.subtract(previous[i]);
        }
        // The points' mean move times 24: a mean move of 5 a step gives 120 a second.
        velocity.set(velocity.x * STEPS_A_SECOND / positions.length, velocity.y * STEPS_A_SECOND / positions.length,
                velocity.z * STEPS_A_SECOND / positions.length);
        smoothedVelocity.blendTo(velocity, 256);
        // Uses the new centre, after collisions.
        if (center.y < LOST_DEPTH) {
            listener.actorLost(this);
        }
    }

    // Moves the two points towards (or apart to) the length, each half the way times stiffness.
    private static void pull(Vec3 a, Vec3 b, int length, int stiffness) {
        Vec3 gap = Vec3.obtain();
        gap.setDifference(b, a);
        int distance = Vec3.distance(Vec3.ORIGIN, gap);
        // Coincident points have no direction to pull in and are left alone.
        if (distance != 0) {
            // Each end moves (distance - length) × stiffness / 2048 along the gap, and the long
            // keeps the product from overflowing. Worked: distance 120, length 100, stiffness 1024
            // give 85, so each end moves about 10 and the gap closes to 100.
            gap.scale((int) (((long) (distance - length) << 9) * stiffness / distance >> 10));
            a.add(gap);
            b.subtract(gap);
        }
        Vec3.release(gap);
    }

    private static void shift(Vec3[] points, Vec3 by) {
        for (int i = 0; i < points.length; i++) {
            points[i].add(by);
        }
    }

    // Where the points now stand: centre, orientation (the frame of the first three points
    // against the rest shape's) and origin (where the rest shape's origin is carried).
    private void updatePose() {
        center.set(0, 0, 0);
        for (int i = 0; i < positions.length; i++) {
            center.add(positions[i]);
        }
        int count = positions.length;
        center.set(center.x / count, center.y / count, center.z / count);
        Matrix current = Matrix.obtain();
        frame(positions, current);
        // Starts from the rest frame transposed, which is its inverse since its axes are unit and
        // at right angles. Turning each axis by the current frame then gives the turn from rest to
        // now.
        orientation.xAxis.set(restFrame.xAxis.x, restFrame.yAxis.x, restFrame.zAxis.x);
        orientation.yAxis.set(restFrame.xAxis.y, restFrame.yAxis.y, restFrame.zAxis.y);
        orientation.zAxis.set(restFrame.xAxis.z, restFrame.yAxis.z, restFrame.zAxis.z);
        current.transform(orientation.xAxis);
        current.transform(orientation.yAxis);
        current.transform(orientation.zAxis);
        Matrix.release(current);
        Vec3 restCenter = Vec3.obtain();
        for (int i = 0; i < count; i++) {
            restCenter.add(rest[i]);
        }
        restCenter.set(restCenter.x / count, restCenter.y / count, restCenter.z / count);
        // Worked: rest centre (0, 64, 0), no turn and centre (500, 564, 0) give origin (500, 500,
        // 0).
        orientation.transform(restCenter);
        origin.setDifference(center, restCenter);
        Vec3.release(restCenter);
    }

    // x from point 0 to point 1, z across it and point 2, y up from both.
    private static void frame(Vec3[] points, Matrix out) {
        // With fewer than three points out is left as it was. Points 0, 1 and 2 must not lie on
        // one line, or the cross product gives z no direction.
        if (points.length >= 3) {
            Vec3 side = Vec3.obtain();
            out.xAxis.setDifference(points[1], points[0]);
            out.xAxis.normalize();
            side.setDifference(points[2], points[0]);
            out.zAxis.setCross(out.xAxis, side);
            out.zAxis.normalize();
            // z × x, both unit and at right angles, is already unit.
            out.yAxis.setCross(out.zAxis, out.xAxis);
            Vec3.release(side);
        }
    }

    // A point touched something: each axis whose factor is 0 stops, and the speed the point had
    // along it this step adds to the impact, weighted by the largest factor (1024 at least: 2048
    // for a strong contact). Along x and y the other axes slide, slowed by friction times their
    // factor / 1024.
    public void onContact(int point, Vec3 normal) {
        Vec3 pos = positions[point];
        Vec3 last = previous[point];
        Vec3 move = moves[point];
        int lost = 0;
        // previous takes the position, so no speed is carried along this axis.
        if (normal.x == 0) {
            lost += Math.abs(move.x);
            last.x = pos.x;
        } else {
            // previous moves towards the position by up to the friction, cutting the carried
            // speed.
            last.x += slide(pos.x - last.x, normal.x);
        }
        if (normal.y == 0) {
            lost += Math.abs(move.y);
            last.y = pos.y;
        } else {
            last.y += slide(pos.y - last.y, normal.y);
        }
        // Along z there is no friction; a non-zero factor lets it slide freely.
        if (normal.z == 0) {
            lost += Math.abs(move.z);
            last.z = pos.z;
        }
        // Worked: a stopped move.y of -30 with largest factor 1024 adds 30; with 2048, 60.
        impact += lost * Math.max(1024, Math.max(normal.x, Math.max(normal.y, normal.z))) >> 10;
        contacts++;
    }

    // What friction takes from a sliding speed, never more than the speed.
    private static int slide(int speed, int factor) {
        // Factor 1024 gives friction 4; factors under 256 give 0.
        int friction = FRICTION * factor >> 10;
        return GameLoop.clamp(speed, -friction, friction);
    }

    // Pushes this actor and other apart where their bounding circles overlap, by strength / 1024
    // of the overlap: mode 1 moves only the other, mode 2 both, half each. True when they touched.
    public boolean collide(Actor other, int strength, int mode) {
        Vec3 gap = Vec3.obtain();
        gap.setDifference(other.center, center);
        int distance = Vec3.distance(Vec3.ORIGIN, gap);
        int overlap = radius + other.radius - distance;
        if (overlap > 0) {
            // Coincident centres get a fixed +x direction, so other is pushed along +x.
            if (distance == 0) {
                gap.set(1024, 0, 0);
            } else {
                gap.normalize();
            }
            gap.scale(overlap * strength >> 10);
            // Any mode other than 2 moves only other.
            if (mode == 2) {
                // Halved, then flipped to move this away, then flipped back for other's half.
                gap.shiftRight(1);
                gap.scale(-1024);
                shift(positions, gap);
                gap.scale(-1024);
            }
            // Only positions shift, so the push turns into speed on the next step.
            shift(other.positions, gap);
            // Both poses are refreshed so a following collide sees the current centres.
            other.updatePose();
            updatePose();
        }
        Vec3.release(gap);
        return overlap > 0;
    }

    // ================================================================
    // STATE
    // ================================================================

    public byte[] allocFlags(int count) {
        // Replaces any earlier array.
        return flags = new byte[count];
    }

    public byte[] flags() {
        return flags;
    }

    public int pointCount() {
        return positions.length;
    }

    public int[] pointFlags() {
        return pointFlags;
    }

    public void pointPosition(int point, Vec3 out) {
        out.copy(positions[point]);
    }

    // Where the point is drawn: its rest place carried by the body's pose.
    public void pointWorld(int point, Vec3 out) {
        out.copy(rest[point]);
        orientation.transform(out);
        out.add(origin);
    }

    // The effects queued on the points, 0 for none.
    public byte[] pointEffects(int set) {
        // set is ignored; every set gets the same array.
        return effects;
    }

    public void effectOrigin(int point, Vec3 out) {
        pointWorld(point, out);
    }

    // The way the point moves, in world units a step.
    public void effectDirection(int point, Vec3 out) {
        out.setDifference(positions[point], previous[point]);
    }

    public void partPosition(int part, Vec3 out) {
        pointPosition(part, out);
    }

    // Where the part is from the centre.
    public void partOffset(int part, Vec3 out) {
        out.setDifference(positions[part], center);
    }

    public void partSpeed(int part, Vec3 out) {
        effectDirection(part, out);
        // Per step to per second: 5 a step gives 120.
        out.set(out.x * STEPS_A_SECOND, out.y * STEPS_A_SECOND, out.z * STEPS_A_SECOND);
    }

    // Adds a force for the next step, world units a step a step.
    public void applyForce(int part, Vec3 force) {
        // Cleared by the next update after it acts.
        forces[part].add(force);
    }

    public Matrix orientation() {
        return orientation;
    }

    public Vec3 position() {
        // The live field, not a copy; the next pose update overwrites any change to it.
        return origin;
    }

    public void getPosition(Vec3 out) {
        out.copy(origin);
    }

    public void getCenter(Vec3 out) {
        out.copy(center);
    }

    // The point the camera and the goal follow: the focus point, or the centre without one.
    public void getFocus(Vec3 out) {
        if (focusPoint >= 0) {
            out.copy(positions[focusPoint]);
        } else {
            out.copy(center);
        }
    }

    public void getAnchor(Vec3 out) {
        if (anchorPoint >= 0) {
            out.copy(positions[anchorPoint]);
        } else {
            out.copy(center);
        }
    }

    public void getVelocity(Vec3 out) {
        out.copy(velocity);
    }

    public void getSmoothedVelocity(Vec3 out) {
        out.copy(smoothedVelocity);
    }

    public int getSpeed() {
        return Vec3.distance(Vec3.ORIGIN, velocity);
    }

    public int getRadius() {
        return radius;
    }

    // The impact of the last step's contacts.
    public int getImpact() {
        return impact;
    }

    // 1 facing right (x axis to +x), -1 facing left.
    public int getDirection() {
        return orientation.xAxis.x >= 0 ? 1 : -1;
    }

    public int getType() {
        return type;
    }

    public int getModelId() {
        return modelId;
    }

    // Bit 1: the points collide with the level's tracks and obstacles.
    public int collisionFlags() {
        return state;
    }

    public void setState(int collisionFlags) {
        state = collisionFlags;
    }

    // At rest: touching something and (almost) still.
    public boolean isResting() {
        // 8 × 24 = 192 a second, that is 8 a step.
        return contacts > 0 && getSpeed() < 8 * STEPS_A_SECOND;
    }

    // ================================================================
    // JOINING ACTORS
    // ================================================================

    public Actor getLinked() {
        return linked;
    }

    // Pairs this actor with other; mode 1 pairs other with this too.
    public void link(Actor other, int mode) {
        linked = other;
        if (mode == 1) {
            // Otherwise other keeps its own pairing.
            other.linked = this;
        }
    }

    // This actor is carried by other: it keeps its place against other's point.
    public void attach(Actor other, int point) {
        carrier = other;
        carrierPoint = point;
        // The offset is the centre minus the carrier's point now; update keeps it.
        other.pointPosition(point, carriedOffset);
        carriedOffset.setDifference(center, carriedOffset);
    }

    // Ends carrying, pairing and tethering.
    public void detach() {
        carrier = null;
        linked = null;
        // Clears only this side; other keeps any pairing or tether it has with this actor.
        tethered = null;
    }

    // Tethers this actor's point to other's point at length (-1: as they stand), with stiffness
    // (1024 rigid); it breaks when stretched past breakAt (0: never).
    public void constrain(Actor other, int point, int otherPoint, int length, int stiffness, int breakAt) {
        tethered = other;
        tether[0] = point;
        tether[1] = otherPoint;
        // -1 measures the current distance.
        tether[2] = length >= 0 ? length : Vec3.distance(positions[point], other.positions[otherPoint]);
        tether[3] = stiffness;
        tether[4] = breakAt;
    }

    // ================================================================
    // MOVING AND PLACING
    // ================================================================

    // Adds to the velocity, world units a step.
    public void push(int x, int y, int z) {
        // Moving previous back by (x, y, z) adds that much to the next step's move.
        Vec3 by = Vec3.obtainAt(-x, -y, -z);
        shift(previous, by);
        Vec3.release(by);
    }

    // Moves the body, keeping its velocity.
    public void translate(int dx, int dy, int dz) {
        Vec3 by = Vec3.obtainAt(dx, dy, dz);
        shift(positions, by);
        shift(previous, by);
        Vec3.release(by);
        updatePose();
    }

    public void moveTo(Vec3 position) {
        // Brings the origin, not the centre, to position.
        translate(position.x - origin.x, position.y - origin.y, position.z - origin.z);
    }

    // Sets the body down in its rest shape at a spawn point; reset comes back here.
    public void placeAt(int x, int y, int z) {
        spawnPosition.set(x, y, z);
        spawnRotation.copy(Matrix.IDENTITY);
        reset();
    }

    // Moves and turns the body as the pivot pose goes to the new pose: each point keeps its place
    // against it. Speeds turn with it.
    public void setPose(Vec3 position, Matrix rotation, Vec3 pivot, Matrix pivotRotation) {
        Matrix turn = Matrix.obtainCopy(pivotRotation);
        Vec3 from = Vec3.obtain();
        from.copy(pivot);
        // turn = rotation * transpose(pivotRotation)
        turn.xAxis.set(pivotRotation.xAxis.x, pivotRotation.yAxis.x, pivotRotation.zAxis.x);
        turn.yAxis.set(pivotRotation.xAxis.y, pivotRotation.yAxis.y, pivotRotation.zAxis.y);
        turn.zAxis.set(pivotRotation.xAxis.z, pivotRotation.yAxis.z, pivotRotation.zAxis.z);
        turn.preMultiply(rotation);
        Vec3 to = Vec3.obtain();
        to.copy(position);
        repose(positions, turn, from, to);
        // previous turns too, so the speed turns with the body.
        repose(previous, turn, from, to);
        Vec3.release(to);
        Vec3.release(from);
        Matrix.release(turn);
        updatePose();
    }

    private static void repose(Vec3[] points, Matrix turn, Vec3 from, Vec3 to) {
        for (int i = 0; i < points.length; i++) {
            points[i].subtract(from);
            turn.transform(points[i]);
            points[i].add(to);
        }
    }

    public void setOrientation(Matrix rotation) {
        // Turns about the origin, which stays in place.
        setPose(origin, rotation, origin, orientation);
    }

    // Puts the body there, at a standstill.
    public void setPosition(Vec3 position) {
        moveTo(position);
        for (int i = 0; i < positions.length; i++) {
            // previous equals position: no speed is left.
            previous[i].copy(positions[i]);
        }
    }

    // Sets the body down in its rest shape at position, turned by rotation; reset comes back here.
    public void setTransform(Vec3 position, Matrix rotation) {
        spawnPosition.copy(position);
        spawnRotation.copy(rotation);
        reset();
    }

    // Back to the spawn pose, at a standstill, with no action, move, impact or effects.
    public void reset() {
        for (int i = 0; i < positions.length; i++) {
            // Rest points are relative to the body origin, so the origin lands on the spawn
            // position.
            positions[i].copy(rest[i]);
            spawnRotation.transform(positions[i]);
            positions[i].add(spawnPosition);
            previous[i].copy(positions[i]);
            forces[i].set(0, 0, 0);
            effects[i] = 0;
        }
        // Timer, frozen, active, carrying, pairing and tether are left as they are.
        actionSteps = 0;
        moving = false;
        impact = 0;
        velocity.set(0, 0, 0);
        smoothedVelocity.set(0, 0, 0);
        updatePose();
    }

    // ================================================================
    // ACTIONS AND DRAWING
    // ================================================================

    // The action table that startAction reads.
    public void setAnimation(int table) {
        animation = table;
    }

    // Plays a row of the action table: its force on its point for its steps, times scale / 1024.
    public void startAction(int action, int scale) {
        actionPoint = ResourceLoader.get(animation, action, 0);
        // The force has no z. Worked: force x 200 with scale 512 gives 100.
        actionForce.set(ResourceLoader.get(animation, action, 1) * scale >> 10, ResourceLoader.get(animation, action, 2) * scale >> 10, 0);
        // Reads the table set by setAnimation, or column 7 of the body row.
        actionSteps = ResourceLoader.get(animation, action, 3);
    }

    // Draws the body to (x, y, z), strength / 16384 of the way a step, until it is within 32.
    public void startMove(int x, int y, int z, int strength) {
        moveTarget.set(x, y, z);
        moveStrength = strength;
        moving = true;
    }

    // True when no action or move is running.
    public boolean isFinished() {
        return actionSteps == 0 && !moving;
    }

    // Leaves play that many steps from now.
    public void setTimer(int steps) {
        timer = steps;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    // Blinks the body while called: each call adds step to a clock, and it is hidden in the
    // halves of 256 where the clock's bit 128 is set.
    public void flash(int step) {
        // Worked: step 32 hides the body on the 4th to 7th of every 8 calls. The clock stops when
        // the calls stop, so the body stays hidden if bit 128 was set then.
        flashClock += step;
    }

    // The layer the body is drawn in.
    public void setLayer(int layer) {
        this.layer = layer;
    }

    // Hands the body's pose to the renderer: a node for each of the model's two parts (0 the body,
    // 1 its wheels), each as the listener adjusts it. An inactive body keeps the pose it was
    // drawn with unless force asks for it again.
    public void updateRender(Renderer2 renderer, boolean force) {
        if (renderGroup < 0) {
            // The layer is read only here, so setLayer after the first draw does not move this
            // group.
            renderGroup = renderer.createGroup(2, layer, 0);
            renderer.setModel(renderGroup, 0, modelId);
            renderer.setModel(renderGroup, 1, modelId);
        }
        boolean shown = visible && (flashClock & 128) == 0;
        Vec3 pivot = Vec3.obtain();
        Matrix rotation = Matrix.obtain();
        for (int part = 0; part < 2; part++) {
            renderer.setVisible(renderGroup, part, shown);
            // An inactive body keeps its last transform but still follows visibility.
            if (shown && (active || force)) {
                // Copies, so the listener's adjustments leave origin and orientation untouched.
                pivot.copy(origin);
                rotation.copy(orientation);
                listener.adjustPose(this, part, pivot, rotation);
                renderer.setTransform(renderGroup, part, rotation, pivot);
            }
        }
        Matrix.release(rotation);
        Vec3.release(pivot);
    }
}
