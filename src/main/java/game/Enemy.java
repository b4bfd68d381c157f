/*
 * Enemies that drift at a fixed speed, flip direction at random moments, bounce off the play area
 * and hurt the player on contact. All enemies share one static spawn clock. setSpawnParams must
 * run before spawnEnemies, because until it does the cap is zero and nothing spawns. Each tick the
 * engine calls spawnEnemies once, and the per-enemy update goes through isFinished.
 */
package game;

public final class Enemy extends Sprite {

    private static final int TURN_TIME_MIN = 700;
    private static final int TURN_TIME_VARIANCE = 2048;
    /**
     * Shared by every enemy. It counts down in ms only while the enemy list is below maxEnemies,
     * so it pauses while the cap is reached.
     */
    private static int spawnTimer;
    private static int maxEnemies;
    private static int spawnInterval;
    private int turnTimer;

    /**
     * Starts with speed 40 on each axis and a 600 ms frame delay, and makes its first possible
     * turn after TURN_TIME_MIN ms.
     */
    public Enemy(int startX, int startY) {
        setPosition(startX, startY);
        loadSprite();
        frameCount = 4;
        frameDelay = 150 * 4;
        turnTimer = TURN_TIME_MIN;
        vx = -40;
        vy = 40;
    }

    public static void setSpawnParams(int maxCount, int interval) {
        maxEnemies = maxCount;
        spawnInterval = interval;
        // The first spawn comes a full interval after setup, not at once.
        spawnTimer = interval;
    }

    public static void spawnEnemies() {
        if (Sprite.engine.enemies.size() < maxEnemies) {
            spawnTimer -= Sprite.timeStep;
            if (spawnTimer <= 0) {
                Enemy enemy = new Enemy(Sprite.maxX / 2, -32);
                Sprite.engine.enemies.addElement(enemy);
                // Goes back to the full interval, and any overshoot below zero is dropped.
                spawnTimer = spawnInterval;
            }
        }
    }

    /**
     * Leaves a small pickup where the target stands and returns true, which tryHitPlayer and
     * isFinished pass back to the caller.
     */
    public boolean onCollide(Sprite target) {
        Pickup.spawnSmall(target.x, target.y);
        return true;
    }

    private void loadSprite() {
        frame = Sprite.engine.enemySprites[frameIndex];
        updateBounds();
    }

    private boolean tryHitPlayer() {
        PlayerSprite player = Sprite.engine.player;
        if (frame.collidesWith(x, y, 0, player.left, player.top, player.width, player.height)) {
            player.handleEvent(16);
            return onCollide(player);
        }
        return false;
    }

    /**
     * Each axis flips on its own coin toss, so each axis keeps its speed of 40 and only its sign
     * changes.
     */
    private void updateTurn() {
        turnTimer -= Sprite.timeStep;
        if (turnTimer <= 0) {
            turnTimer = TURN_TIME_MIN + Sprite.engine.nextBelow(TURN_TIME_VARIANCE);
            vx = Sprite.engine.nextBoolean() ? -vx : vx;
            vy = Sprite.engine.nextBoolean() ? -vy : vy;
        }
    }

    /**
     * Runs turn, animation, movement, frame refresh, bounce, then the hit test. The frame is
     * reloaded after move so the collision uses the current frame and bounds.
     */
    public boolean isFinished() {
        updateTurn();
        advanceFrame();
        move();
        loadSprite();
        bounceOffBounds(true);
        return tryHitPlayer();
    }
}
