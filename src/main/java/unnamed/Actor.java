package unnamed;

/**
 * A body of points and constraints defined by table 515 for its model, stepped by the physics
 * and drawn through Renderer2. Declared with the members Arena calls; the bodies come with the
 * physics.
 */
public final class Actor {
    public Actor(Renderer2 renderer, int table, int model) {
    }

    public Actor(Renderer2 renderer, int table, int model, int skin) {
    }

    public static void setListener(Arena listener) {
    }

    public static void setIterations(int iterations) {
    }

    public static void setMaxSpeed(int speed) {
    }

    public static void setTimeStep(int step) {
    }

    public byte[] allocFlags(int count) {
        return null;
    }

    public byte[] flags() {
        return null;
    }

    public int pointCount() {
        return 0;
    }

    public int[] pointFlags() {
        return null;
    }

    public void pointPosition(int point, Vec3 out) {
    }

    public void pointWorld(int point, Vec3 out) {
    }

    public byte[] pointEffects(int set) {
        return null;
    }

    public void effectOrigin(int point, Vec3 out) {
    }

    public void effectDirection(int point, Vec3 out) {
    }

    public void partPosition(int part, Vec3 out) {
    }

    public void partOffset(int part, Vec3 out) {
    }

    public void partSpeed(int part, Vec3 out) {
    }

    public void applyForce(int part, Vec3 force) {
    }

    public Matrix orientation() {
        return null;
    }

    public Vec3 position() {
        return null;
    }

    public void getPosition(Vec3 out) {
    }

    public void getCenter(Vec3 out) {
    }

    public void getFocus(Vec3 out) {
    }

    public void getAnchor(Vec3 out) {
    }

    public void getVelocity(Vec3 out) {
    }

    public void getSmoothedVelocity(Vec3 out) {
    }

    public int getSpeed() {
        return 0;
    }

    public int getRadius() {
        return 0;
    }

    public int getImpact() {
        return 0;
    }

    public int getDirection() {
        return 0;
    }

    public int getType() {
        return 0;
    }

    public int getModelId() {
        return 0;
    }

    public int collisionFlags() {
        return 0;
    }

    public Actor getLinked() {
        return null;
    }

    public void link(Actor other, int mode) {
    }

    public void attach(Actor other, int mode) {
    }

    public void detach() {
    }

    public void constrain(Actor other, int first, int second, int third, int fourth, int fifth) {
    }

    public boolean collide(Actor other, int strength, int mode) {
        return false;
    }

    public void onContact(int point, Vec3 normal) {
    }

    public void push(int x, int y, int scale) {
    }

    public void translate(int dx, int dy, int dz) {
    }

    public void moveTo(Vec3 position) {
    }

    public void placeAt(int x, int y, int z) {
    }

    public void setPose(Vec3 position, Matrix rotation, Vec3 pivot, Matrix pivotRotation) {
    }

    public void setOrientation(Matrix rotation) {
    }

    public void setPosition(Vec3 position) {
    }

    public void setTransform(Vec3 position, Matrix rotation) {
    }

    public void setLayer(int layer) {
    }

    public void updateRender(Renderer2 renderer, boolean force) {
    }

    public void update() {
    }

    public void reset() {
    }

    public void setActive(boolean active) {
    }

    public boolean isActive() {
        return false;
    }

    public void setVisible(boolean visible) {
    }

    public boolean isVisible() {
        return false;
    }

    public boolean isResting() {
        return false;
    }

    public boolean isFinished() {
        return false;
    }

    public void setFrozen(boolean frozen) {
    }

    public void setState(int state) {
    }

    public void setTimer(int frames) {
    }

    public void setAnimation(int animation) {
    }

    public void startAction(int action, int unused) {
    }

    public void startMove(int first, int second, int third, int unused) {
    }

    public void flash(int frames) {
    }
}
