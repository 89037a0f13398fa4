package unnamed;

/**
 * The player's side of a game: the character, its stats, health, power, boost, timer and score.
 * Arena reads and changes these fields; the view (controller) takes the score and the outcome.
 * Stats: 2 spike points touching, 6 and 7 the door and zone trigger the unit is at (-1: none),
 * 11-13 the aim, 14 and 15 the lean back and forward, 16 the aimed-at actor (-1: none), 19 in the
 * air (1).
 */
public final class Unit {
    // Frames a crash leaves the unit on the stand-in; frames a big pickup boosts it.
    static final int STUN_FRAMES = 48;
    static final int BOOST_FRAMES = 96;
    // Damage of hitting a prop outside bonus mode.
    static final int HIT_DAMAGE = 5;

    // The view that counts the game's ticks and takes the score.
    public final GameView controller;
    public int actorIndex;
    public int characterId;
    /**
     * Slots are indexed as in the class comment.
     */
    public int[] stats = new int[28];
    public int health;
    public int maxHealth;
    public int power;
    public int maxPower;
    public int powerRegen;
    // Frames of boost left: the unit drives twice as hard while it lasts.
    public int boost;
    public int boostReset;
    // Integer.MIN_VALUE while no timer runs.
    public int timerStart = Integer.MIN_VALUE;
    public boolean timerPaused;
    public int timerProgress = -1;
    public int pendingScore;
    public int frameCount;
    public int goalDistance;
    public boolean atGoal;
    // Frames left on the stand-in after a crash.
    int stunned;

    public Unit(GameView controller) {
        this.controller = controller;
    }

    // The least boost: below it the boost starts again from boostReset.
    public int minBoost() {
        return boostReset;
    }

    public boolean isStunned() {
        return stunned > 0;
    }

    public void onTimerExpired() {
        // Ends the game through the view; 116 and 117 keep the timer and health failures apart.
        controller.fail(116);
    }

    public void takeDamage(int amount) {
        health -= amount;
        // health is not clamped, so every further hit at or below zero calls fail again.
        if (health <= 0) {
            controller.fail(117);
        }
    }

    // Events of the game: 5 a big pickup (boost, and the character's second action table), 6 a
    // pickup (full power), 8 and 9 a door passed, 10 a prop hit in bonus mode, 11 a prop hit.
    public void signal(int event, boolean flag) {
        // flag is not read; event 10 and any other number change nothing here.
        if (event == 5) {
            // A second big pickup restarts the boost at 96 frames rather than adding to it.
            boost = BOOST_FRAMES;
            controller.onUnitEvent(this, event);
        } else if (event == 6) {
            power = maxPower;
        } else if (event == 8 || event == 9) {
            controller.passDoor();
        } else if (event == 11) {
            takeDamage(HIT_DAMAGE);
        }
    }

    // Becomes the character type, with stat as its health; the timer starts now if the
    // character has a time limit (table 529 column 8).
    public void setCharacter(int type, int variant, int stat) {
        characterId = type;
        maxHealth = health = stat;
        maxPower = power = ResourceLoader.get(529, type, 3);
        powerRegen = ResourceLoader.get(529, type, 4);
        boost = boostReset = 0;
        stunned = 0;
        // -1 marks no door, no zone and no aimed-at actor.
        stats[6] = stats[7] = stats[16] = -1;
        // Without a time limit the timer stays off.
        timerStart = ResourceLoader.get(529, type, 8) > 0 ? controller.currentTick() : Integer.MIN_VALUE;
    }
}
