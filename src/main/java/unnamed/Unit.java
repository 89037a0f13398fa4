package unnamed;

/**
 * The player's side of a game: the character, its stats, health, power, boost, timer and score.
 * Arena reads and changes these fields; the rules behind them come with the game itself.
 */
public final class Unit {
    // The view that counts the game's ticks and takes the score.
    public final GameView controller;
    public int actorIndex;
    public int characterId;
    public int[] stats = new int[28];
    public int health;
    public int maxHealth;
    public int power;
    public int maxPower;
    public int powerRegen;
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

    public Unit(GameView controller) {
        this.controller = controller;
    }

    public int minBoost() {
        return 0;
    }

    public boolean isStunned() {
        return false;
    }

    public void onTimerExpired() {
    }

    public void takeDamage(int amount) {
    }

    public void signal(int event, boolean flag) {
    }

    public void setCharacter(int type, int variant, int stat) {
    }
}
