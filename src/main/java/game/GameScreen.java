/*
 * Runs the game as a per-frame state machine on a fixed 128x128 view. It registers itself as the
 * shared Sprite.engine that all sprites reach for lists, images and random numbers. updateGame
 * sets the shared Sprite.timeStep from the frame step and dispatches on gameState, and paintGame
 * draws the matching screen. The flow goes intro or loading, then level title, then play. Play
 * leads to level cleared, stats, and then the next level or the all-clear screen, or on a lost
 * ball to ready/resume or game over. Progress (level, lives, score) is kept in record 0, and start
 * must run before setActive because setActive uses the player.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    /**
     * Screen states. setState(0) in showScoreScreen matches none of these, so updateGame and
     * paintGame then do nothing.
     */
    private static final int STATE_BUILD = 1;
    private static final int STATE_PLAY = 2;
    private static final int STATE_GAME_OVER = 3;
    private static final int STATE_ALL_CLEAR = 4;
    private static final int STATE_LOADING = 5;
    private static final int STATE_LEVEL_TITLE = 6;
    private static final int STATE_RESUME = 7;
    private static final int STATE_READY = 8;
    private static final int STATE_LEVEL_CLEARED = 9;
    private static final int STATE_STATS = 10;
    private static final int STATE_INTRO = 11;
    /**
     * Indices into mainSprites. DIGIT_IMAGE_ID is the same 63 that drawDigits adds to a digit, so
     * the ten digit images sit at mainSprites[63] to mainSprites[72].
     */
    private static final int LIFE_IMAGE_ID = 61;
    private static final int TIMER_IMAGE_ID = 62;
    private static final int DIGIT_IMAGE_ID = 63;
    /**
     * Text ids passed to GameMidlet.getText.
     */
    private static final int LOADING_TEXT_ID = 110;
    private static final int LOADING_HINT_TEXT_ID = 109;
    private static final int GAME_OVER_TEXT_ID = 87;
    private static final int FINISH_HINT_TEXT_ID = 88;
    private static final int ABORT_HINT_TEXT_ID = 103;
    private static final int STATUS_TEXT_ID = 101;
    private static final int SUBMIT_TEXT_ID = 102;
    private static final int WORLD_TEXT_ID = 106;
    private static final int WORLD_HINT_TEXT_ID = 107;
    private static final int TOTAL_SCORE_HEADER_TEXT_ID = 114;
    private static final int TOTAL_SCORE_LABEL_TEXT_ID = 77;
    private static final int SCORE_HEADER_TEXT_ID = 74;
    private static final int TOTAL_TEXT_ID = 75;
    private static final int AVERAGE_TEXT_ID = 76;
    private static final int SCORE_LABEL_TEXT_ID = 118;
    private static final int BONUS_LABEL_TEXT_ID = 119;
    private static final int LEVEL_BONUS_TEXT_ID = 125;
    private static final int HIT_BONUS_TEXT_ID = 127;
    private static final int ATTACK_BONUS_TEXT_ID = 128;
    private static final int CLEAR_BONUS_TEXT_ID = 126;
    private static final int READY_TEXT_ID = 89;
    private static final int READY_TEXT_FIRST_ID = 92;
    private static final int LAST_LEVEL = 9;
    /**
     * TIME_LIMIT caps the level time in seconds, and TIME_SCALE converts seconds to ms.
     */
    private static final int TIME_LIMIT = 200;
    private static final int TIME_SCALE = 1000;
    private static final int BUILD_INTRO_MS = 4000;
    private static final int HUD_SHOW_MS = 3000;
    private static final int HUD_HIDE_MS = 4000;
    private static final int TICK_MS = 20;
    private static final int DEAD_SCREEN_MS = 1500;
    private static final int RETRY_SCREEN_MS = 3000;
    private static final int STATS_TICK_MS = 1500;
    private static final int READY_MS = 3000;
    private static final int OUTLINE_OFFSET_X = 1;
    private static final long TEXT_REDRAW_TIMER_MS = 500;
    /**
     * Zero-based level index. It is shown as 1 + currentLevel, saved in progress, and stays static
     * across screens.
     */
    public static int currentLevel = 0;
    private static byte[] outlineOffsets = {0, -OUTLINE_OFFSET_X, -OUTLINE_OFFSET_X, 0, OUTLINE_OFFSET_X, 0, 0, OUTLINE_OFFSET_X};
    public SpriteFrame[] brickSprites;
    public SpriteFrame[] enemySprites;
    public SpriteFrame[] mainSprites;
    public PlayerSprite player;
    public Vector bullets;
    public Vector enemies;
    public Vector pickups;
    public Vector hazards;
    public Vector effects;
    public Level level;
    public TileRenderer levelRenderer;
    public DrawQueue layer;
    /**
     * Countdowns in ms, set to 5000 and 10000 per level. A runs while the level score is 1 and B
     * while it is 2, and either reaching zero can end the level.
     */
    public int timeLeftA;
    public int timeLeftB;
    /**
     * Ms spent in the current state. setState zeroes it, and it drives the HUD show, slide and
     * hide.
     */
    public int levelPassed;
    public int comboCount;
    /**
     * Wall-clock start used by elapsedMillis. setState resets it, and so do the save calls and the
     * stats sub-steps.
     */
    private volatile long stateStartMillis;
    private long levelTimeMs;
    private int secondsLeft;
    private int tickCounter;
    private int bonusCounter;
    private String statusText = "";
    private boolean showBottomText;
    private boolean showTopText;
    public BreakMCandyMIDlet midlet;
    private volatile int gameState;
    private volatile int subState;
    private int textColor;
    private int shadowColor;
    /**
     * Accumulates frame steps and drives the text blink every TEXT_REDRAW_TIMER_MS.
     */
    private int textTimer = 0;
    private int stepCounter = 0;
    /**
     * textShown snapshots blinkOn at the start of each paint, so drawTextBox can tell whether the
     * blink changed during this paint.
     */
    private boolean textShown;
    private boolean blinkOn;
    private OutlinedText textRenderer;
    private Font boldFont;
    private Font plainFont;
    private Font smallFont;

    /**
     * Sets the shared Sprite statics, so the sprite code works against this instance. Time starts
     * at zero until the first updateGame.
     */
    public GameScreen(BreakMCandyMIDlet midlet) {
        super(midlet, 128, 128);
        this.midlet = midlet;
        Sprite.engine = this;
        Sprite.maxX = 128;
        Sprite.maxY = 128;
        Sprite.timeStep = 0;
    }

    public void resetStateTimer() {
        stateStartMillis = System.currentTimeMillis();
    }

    public long elapsedMillis() {
        return System.currentTimeMillis() - stateStartMillis;
    }

    /**
     * Builds the text renderer, fonts, draw queue, player and the five object lists. Everything
     * later uses these, so this must run first, through start.
     */
    private void createResources() {
        textRenderer = new OutlinedText();
        textRenderer.setCentered(true);
        textRenderer.setOutlined(true);
        textRenderer.setOutlineOffsets(outlineOffsets);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        layer = new DrawQueue(true);
        player = new PlayerSprite();
        bullets = new Vector();
        enemies = new Vector();
        pickups = new Vector();
        hazards = new Vector();
        effects = new Vector();
    }

    public void start() {
        createResources();
        loadMainSprites();
    }

    /**
     * True starts a fresh game and wipes the save. False resumes from the saved record, or from
     * new-game values if none is valid. Both then enter STATE_INTRO, which loads a level on its
     * second update.
     */
    public void setActive(boolean isActive) {
        textColor = 0xFFFFA0E0;
        shadowColor = 0xFF000000;
        if (isActive) {
            clearSave();
            resetProgress();
        } else {
            loadProgress();
        }
        player.restart();
        setState(STATE_INTRO);
    }

    /**
     * Drops the level's enemy images, map and renderer before loadLevel loads the next set.
     */
    private void releaseLevel() {
        if (layer != null) {
            layer.clear();
        }
        enemySprites = null;
        level = null;
        levelRenderer = null;
    }

    private void loadLevel() {
        releaseLevel();
        // The enemy sheet is picked at random: its file name is built from 1 plus nextBelow(4).
        int levelId = 1 + nextBelow(4);
        enemySprites = GameMidlet.loadSprites("/Enemy" + levelId + ".resourceJ2ME");
        // Each level index owns a block of four layouts in the grid file. For example,
        // currentLevel 2 picks id 8 plus nextBelow(4).
        levelId = currentLevel * 4 + nextBelow(4);
        level = new Level("/Levels.tileGridJ2ME", levelId);
        level.computeScore();
        levelRenderer = new TileRenderer(this);
        levelRenderer.setTileSets(brickSprites);
        levelRenderer.setMap(level);
        // Time budget is 45 s plus one per level.count, capped at 200 s, in ms. For example, count
        // 30 gives 75000 ms, and count 180 gives 200000 ms.
        levelTimeMs = TIME_SCALE * Math.min(TIME_LIMIT, 45 + level.count);
    }

    private void loadMainSprites() {
        mainSprites = GameMidlet.loadSprites("/Main.resourceJ2ME");
        brickSprites = GameMidlet.loadSprites("/Bricks.resourceJ2ME");
    }

    /**
     * Empties all object lists and puts one ball back, for both a level start and a lost life.
     * Lives and score are not touched here.
     */
    private void resetLevelObjects() {
        player.resetState();
        Spell.resetCounts();
        bullets.removeAllElements();
        enemies.removeAllElements();
        pickups.removeAllElements();
        hazards.removeAllElements();
        effects.removeAllElements();
        Ball2 ball2B = new Ball2();
        // With this ball in bullets, updatePlay's empty-list check does not cost a life right
        // after a reset.
        ball2B.stuck = true;
        bullets.addElement(ball2B);
    }

    private void setupTimers() {
        // The level's spawn interval is in seconds; the enemies take it in ms.
        Enemy.setSpawnParams(level.maxEnemies, level.spawnInterval * TIME_SCALE);
        // Grace times in ms for the low-score endings checked in updatePlay.
        timeLeftA = 5000;
        timeLeftB = 10000;
        resetLevelObjects();
    }

    /**
     * Loads a level, sets spawn and timers, then runs one play update at once with the current
     * frame's time step.
     */
    private void startLevel() {
        loadLevel();
        setupTimers();
        updatePlay();
    }

    /**
     * Update order: spawn, enemies, player, balls, hazards, effects, pickups. End checks come only
     * after all of them moved this tick.
     */
    private void updatePlay() {
        levelPassed += Sprite.timeStep;
        // The HUD is on for the first HUD_HIDE_MS of the state and off afterwards. drawHud slides
        // it up between HUD_SHOW_MS and then.
        if (levelPassed > HUD_HIDE_MS) {
            showTopText = false;
            showBottomText = false;
        } else {
            showTopText = true;
            showBottomText = true;
        }
        Enemy.spawnEnemies();
        Sprite.updateAll(enemies);
        player.isFinished();
        Sprite.updateAll(bullets);
        Sprite.updateAll(hazards);
        Sprite.updateAll(effects);
        Sprite.updateAll(pickups);
        // A level score of 0 ends the level once no hazards remain. A score of 1 or 2 first has to
        // run timeLeftA or timeLeftB down. For example, holding score 1 for 5000 ms with no
        // hazards clears it. The timers are only reset by setupTimers, so once either has reached
        // zero, any score of 2 or less clears.
        int score = level.getScore();
        if (score <= 2) {
            if (score == 2) {
                timeLeftB -= Sprite.timeStep;
            } else {
                if (score == 1) {
                    timeLeftA -= Sprite.timeStep;
                }
            }
            if (hazards.size() == 0) {
                if (score == 0 || timeLeftB <= 0 || timeLeftA <= 0) {
                    setState(STATE_LEVEL_CLEARED);
                }
            }
        }
        // Losing all balls with no hazards costs one life. While any remain the round restarts
        // in the ready state; below zero the game ends in STATE_GAME_OVER.
        if (bullets.size() == 0 && hazards.size() == 0) {
            player.lives--;
            if (player.lives >= 0) {
                resetLevelObjects();
                setState(STATE_READY);
                // Runs one more play update right away. setState just zeroed Sprite.timeStep, so
                // nothing advances in time. The fresh ball keeps bullets non-empty, so this call
                // cannot take a second life.
                updatePlay();
            } else {
                setState(STATE_GAME_OVER);
            }
        }
    }

    /**
     * Every state change resets the per-state counters, timers, input, and blink. Zeroing
     * Sprite.timeStep means any updates still run in this frame advance nothing.
     */
    private void setState(int state) {
        gameState = state;
        Sprite.timeStep = 0;
        subState = 0;
        levelPassed = 0;
        flushRepaint();
        requestFrame();
        resetStateTimer();
        resetInput();
        stepCounter = 0;
        textShown = false;
        blinkOn = true;
    }

    private void updateStateSubmit() {
        if (hasKeyInput()) {
            setState(STATE_PLAY);
        }
    }

    private void updateStateLevelTitle() {
        if (hasKeyInput()) {
            setState(STATE_PLAY);
        }
    }

    private void updateStateResume() {
        if (elapsedMillis() > DEAD_SCREEN_MS || hasKeyInput()) {
            setState(STATE_PLAY);
        }
    }

    /**
     * Needs both the RETRY_SCREEN_MS wait and a key, unlike resume, where either one is enough.
     */
    private void updateStateAllClear() {
        if (elapsedMillis() > RETRY_SCREEN_MS && hasKeyInput()) {
            showScoreScreen();
        }
    }

    private void updateStateGameOver() {
        // Keeps levelPassed at 0 and both HUD flags on, so drawHud shows the HUD unslid on the
        // game-over screen.
        levelPassed = 0;
        showBottomText = true;
        showTopText = true;
        if (hasKeyInput()) {
            showScoreScreen();
        }
    }

    /**
     * Reads the score before clearSave, which sets it back to zero.
     */
    private void showScoreScreen() {
        int totalScore = player.score;
        clearSave();
        // State 0 leaves the screen idle while the midlet takes over with the score.
        setState(0);
        midlet.setActive(false);
        // A high score goes to the midlet's score entry; otherwise an alert shows the total.
        if (midlet.isHighScore(totalScore)) {
            midlet.recordScore(GameMidlet.getText(TOTAL_SCORE_HEADER_TEXT_ID), GameMidlet.getText(TOTAL_SCORE_LABEL_TEXT_ID), totalScore);
        } else {
            String message = GameMidlet.getText(SCORE_HEADER_TEXT_ID) + " " + totalScore + " " + GameMidlet.getText(TOTAL_TEXT_ID) + "\n" + GameMidlet.getText(AVERAGE_TEXT_ID);
            midlet.showAlert(GameMidlet.getText(GAME_OVER_TEXT_ID), message, null);
        }
    }

    /**
     * Even sub-states set up one bonus line and odd ones count it into the score. The order is
     * clear bonus (0), seconds left (2), bombs times 10 (4) and balls left times 25 (6), and 8
     * waits to move on. For example, 3 balls left give 75 points.
     */
    private void updateStateLevelEnd() {
        switch (subState) {
            case 0:
                // level.count 0 gives 100 points shown as 100%, 1 gives 50 as 98%, and more gives
                // 0 as 95%. A zero bonus still waits STATS_TICK_MS in the next sub-state.
                int percentClear = 95;
                if (level.count == 0) {
                    bonusCounter = 100;
                    percentClear = 100;
                } else if (level.count == 1) {
                    bonusCounter = 50;
                    percentClear = 98;
                } else {
                    bonusCounter = 0;
                }
                statusText = GameMidlet.getText(CLEAR_BONUS_TEXT_ID) + ' ' + percentClear + "%";
                tickCounter = 0;
                subState++;
                break;
            case 2:
                bonusCounter = secondsLeft;
                statusText = GameMidlet.getText(LEVEL_BONUS_TEXT_ID);
                tickCounter = 0;
                subState++;
                break;
            case 4:
                tickCounter = 0;
                bonusCounter = player.bombCount * 10;
                statusText = GameMidlet.getText(ATTACK_BONUS_TEXT_ID) + " X " + player.bombCount;
                subState++;
                break;
            case 6:
                tickCounter = 0;
                bonusCounter = bullets.size() * 25;
                statusText = GameMidlet.getText(HIT_BONUS_TEXT_ID) + " X " + bullets.size();
                subState++;
                break;
            case 8:
                if (elapsedMillis() > RETRY_SCREEN_MS || hasKeyInput()) {
                    // After the last level (index LAST_LEVEL) the all-clear screen shows
                    // instead of another level.
                    if (currentLevel == LAST_LEVEL) {
                        setState(STATE_ALL_CLEAR);
                    } else {
                        currentLevel++;
                        // Keeps the midlet's static record of the furthest level reached.
                        if (BreakMCandyMIDlet.highestLevel < currentLevel) {
                            BreakMCandyMIDlet.highestLevel = currentLevel;
                        }
                        setState(STATE_LOADING);
                    }
                }
                break;
            default:
                // odd sub-states count the current bonus into the score, one point per tick
                if (elapsedMillis() > STATS_TICK_MS) {
                    // Each TICK_MS of frame time moves one point from bonus to score. The loop
                    // lets long frames move several points: a 50 ms frame moves 2 and keeps 10 ms
                    // for the next frame.
                    tickCounter += Sprite.timeStep;
                    while (tickCounter >= TICK_MS) {
                        tickCounter -= TICK_MS;
                        if (bonusCounter > 0) {
                            bonusCounter--;
                            player.score++;
                        }
                    }
                    if (bonusCounter == 0) {
                        // Restarts the clock so the next sub-state's pause, and case 8's
                        // RETRY_SCREEN_MS wait, count from now.
                        resetStateTimer();
                        subState++;
                    }
                }
                break;
        }
    }

    private void updateStateLevelCleared() {
        switch (subState) {
            case 0:
                // Whole seconds left become the time bonus, clamped at zero. For example, 12345 ms
                // gives 12.
                secondsLeft = Math.max(0, (int) (levelTimeMs / TIME_SCALE));
                subState++;
                break;
            case 1:
                if (elapsedMillis() > BUILD_INTRO_MS || hasKeyInput()) {
                    // bake the current scene, darkened, into the level background for the stats screen
                    Image layerImage = levelRenderer.getImage();
                    layer.clear();
                    Sprite.drawAll(layer, enemies);
                    Sprite.drawAll(layer, hazards);
                    player.draw(layer);
                    Sprite.drawAll(layer, bullets);
                    Sprite.drawAll(layer, effects);
                    Sprite.drawAll(layer, pickups);
                    Graphics graphics2 = layerImage.getGraphics();
                    layer.flush(graphics2);
                    layer.clear();
                    // The clip is widened to the whole image before tinting it.
                    graphics2.setClip(0, 0, layerImage.getWidth(), layerImage.getHeight());
                    tintRegion(graphics2, 0, 0, 0, layerImage.getWidth(), layerImage.getHeight());
                    levelPassed = 0;
                    // With levelPassed at 0 the HUD is drawn unslid. Only the lives part
                    // (showTopText) is baked in, because the stats screen prints the score as
                    // text.
                    showBottomText = false;
                    showTopText = true;
                    drawHud(graphics2);
                    layer.flush(graphics2);
                    layer.clear();
                    setState(STATE_STATS);
                }
                break;
        }
    }

    private void updateIntro() {
        updateLoading();
    }

    /**
     * The first update only advances subState, so one frame passes in the loading state before
     * startLevel does its loading work.
     */
    private void updateLoading() {
        switch (subState) {
            case 0:
                subState++;
                break;
            case 1:
                startLevel();
                setState(STATE_LEVEL_TITLE);
                break;
        }
    }

    private void updateStateCountdown() {
        // With no key for READY_MS it goes to the short RESUME screen, which then goes on to play
        // anyway.
        if (elapsedMillis() > READY_MS) {
            setState(STATE_RESUME);
        } else if (hasKeyInput()) {
            setState(STATE_PLAY);
        }
    }

    /**
     * Only STATE_PLAY spends levelTimeMs, so title, ready and stats screens do not eat into the
     * level's time.
     */
    public void updateGame() {
        int dt = getFrameStep();
        textTimer += dt;
        Sprite.timeStep = dt;
        switch (gameState) {
            case STATE_BUILD:
                updateStateSubmit();
                break;
            case STATE_PLAY:
                levelTimeMs -= Sprite.timeStep;
                updatePlay();
                break;
            case STATE_GAME_OVER:
                updateStateGameOver();
                break;
            case STATE_ALL_CLEAR:
                updateStateAllClear();
                break;
            case STATE_LOADING:
                updateLoading();
                break;
            case STATE_LEVEL_TITLE:
                updateStateLevelTitle();
                break;
            case STATE_RESUME:
                updateStateResume();
                break;
            case STATE_READY:
                updateStateCountdown();
                break;
            case STATE_LEVEL_CLEARED:
                updateStateLevelCleared();
                break;
            case STATE_STATS:
                updateStateLevelEnd();
                break;
            case STATE_INTRO:
                updateIntro();
                break;
        }
    }

    /**
     * 10 to the given power by repeated multiplication; an exponent of 0 or less gives 1.
     */
    private int powerOfTen(int exponent) {
        int value = 1;
        for (int i = 0; i < exponent; i++) {
            value *= 10;
        }
        return value;
    }

    /**
     * The do-while counts at least one digit, so 0 is drawn as "0". Returns the x just past the
     * last digit; for example, 305 counts 3 digits.
     */
    public int drawNumber(Graphics graphics, int x, int y, int number) {
        int digitCount = 0;
        int remaining = number;
        do {
            digitCount++;
            remaining /= 10;
        } while (remaining > 0);
        return drawDigits(graphics, x, y, number, digitCount);
    }

    /**
     * Queues digit sprites left to right, each followed by a one-pixel gap. Tracing 305: factor
     * 100 gives 3 and leaves 5, factor 10 gives 0, and factor 1 gives 5.
     */
    private int drawDigits(Graphics graphics, int x, int y, int number, int digitCount) {
        int value = number % powerOfTen(digitCount);
        for (int digitIndex = digitCount - 1; digitIndex >= 0 || value > 0; digitIndex--) {
            int factor = powerOfTen(digitIndex);
            int digit = value / factor;
            SpriteFrame digitSprite = mainSprites[digit + 63];
            layer.queue(digitSprite, x, y, 0);
            x += digitSprite.frameWidth + 1;
            value -= digit * factor;
        }
        return x;
    }

    /**
     * Up to HUD_SHOW_MS the HUD sits at y 2. After that y is -(levelPassed - 3000) * 20 / 1000, so
     * at 3500 ms it is -10 and at 4000 ms it is -20. From there updatePlay turns both parts off.
     */
    private void drawHud(Graphics graphics) {
        int timerY;
        // after HUD_SHOW_MS the HUD slides up out of view
        if (levelPassed > HUD_SHOW_MS) {
            int invY = levelPassed - HUD_SHOW_MS;
            timerY = -(invY * 20) / (HUD_HIDE_MS - HUD_SHOW_MS);
        } else {
            timerY = 2;
        }
        // Score part: a sprite at the left, followed by the score digits.
        if (showBottomText) {
            clipToView(graphics);
            SpriteFrame timerSprite = mainSprites[TIMER_IMAGE_ID];
            layer.queue(timerSprite, 0, timerY, 0);
            drawNumber(graphics, timerSprite.frameWidth + 4, timerY, player.score);
        }
        // Lives part: the life sprite at x 128. Its digits start at 124 minus the life width minus
        // one digit width, and a negative life count is shown as 0.
        if (showTopText) {
            clipToView(graphics);
            SpriteFrame lifeSprite = mainSprites[LIFE_IMAGE_ID];
            layer.queue(lifeSprite, 128, timerY, 0);
            SpriteFrame digitSprite = mainSprites[DIGIT_IMAGE_ID];
            drawNumber(graphics, 124 - lifeSprite.frameWidth - digitSprite.frameWidth, timerY, Math.max(0, player.lives));
        }
    }

    /**
     * On a full frame the whole level is repainted. Otherwise the level image is handed to
     * layer.flushDeferred. The objects and HUD are then queued and flushed in one pass.
     */
    public void paintScene(Graphics graphics) {
        if (isFrameReady()) {
            levelRenderer.paint(graphics, 0, 0);
        } else {
            layer.flushDeferred(graphics, levelRenderer.getImage());
        }
        Sprite.drawAll(layer, enemies);
        Sprite.drawAll(layer, hazards);
        player.draw(layer);
        Sprite.drawAll(layer, bullets);
        Sprite.drawAll(layer, effects);
        Sprite.drawAll(layer, pickups);
        drawHud(graphics);
        layer.flush(graphics);
    }

    /**
     * The blink toggles each TEXT_REDRAW_TIMER_MS of textTimer, and turning it off requests a
     * frame. On partial frames the text is drawn only in the paint where the blink changed. Title
     * and footer share textTimer and blinkOn, so the first call toggles and the second follows the
     * same state.
     */
    private void drawTextBox(Graphics graphics, String text, boolean blinking, int x, int y) {
        if (blinking && textTimer > TEXT_REDRAW_TIMER_MS) {
            textTimer = 0;
            blinkOn = !blinkOn;
            if (!blinkOn) {
                requestFrame();
            }
        }
        if (!isFrameReady()) {
            if (textShown == blinkOn) {
                return;
            }
        }
        if (blinkOn) {
            textRenderer.draw(graphics, text, x, y);
        }
    }

    /**
     * Bold text in the screen's text and shadow colors, centred at 50,25.
     */
    private void drawTitle(Graphics graphics, String title, boolean blinking) {
        drawSubtitle(graphics, title, blinking, textColor, shadowColor);
    }

    private void drawSubtitle(Graphics graphics, String subtitle, boolean blinking, int textColor, int shadowColor) {
        graphics.setFont(boldFont);
        textRenderer.setColors(textColor, shadowColor);
        drawTextBox(graphics, subtitle, blinking, 50, 25);
    }

    /**
     * Small white text with a black outline, at 50,50.
     */
    private void drawFooter(Graphics graphics, String footer, boolean blinking) {
        graphics.setFont(smallFont);
        textRenderer.setColors(0xFFFFFFFF, 0xFF000000);
        drawTextBox(graphics, footer, blinking, 50, 50);
    }

    /**
     * Overlay states repaint the scene only on full frames, then draw title and footer text over
     * it.
     */
    public void paintGame(Graphics graphics) {
        boolean frameReady = isFrameReady();
        textShown = blinkOn;
        switch (gameState) {
            case STATE_PLAY:
                paintScene(graphics);
                break;
            case STATE_GAME_OVER:
                if (frameReady) {
                    paintScene(graphics);
                }
                drawTitle(graphics, GameMidlet.getText(GAME_OVER_TEXT_ID), true);
                drawFooter(graphics, GameMidlet.getText(FINISH_HINT_TEXT_ID), true);
                break;
            case STATE_ALL_CLEAR:
                if (frameReady) {
                    paintScene(graphics);
                }
                drawTitle(graphics, GameMidlet.getText(SUBMIT_TEXT_ID), true);
                drawFooter(graphics, GameMidlet.getText(ABORT_HINT_TEXT_ID), true);
                break;
            case STATE_LOADING:
                if (frameReady) {
                    levelRenderer.paint(graphics, 0, 0);
                }
                drawTitle(graphics, GameMidlet.getText(LOADING_TEXT_ID), false);
                drawFooter(graphics, GameMidlet.getText(LOADING_HINT_TEXT_ID), false);
                break;
            case STATE_LEVEL_TITLE:
                if (frameReady) {
                    paintScene(graphics);
                }
                drawTitle(graphics, GameMidlet.getText(70) + "  " + (1 + currentLevel), true);
                drawFooter(graphics, GameMidlet.getText(FINISH_HINT_TEXT_ID), true);
                break;
            case STATE_RESUME:
                if (frameReady) {
                    paintScene(graphics);
                }
                drawTitle(graphics, GameMidlet.getText(STATUS_TEXT_ID), true);
                break;
            case STATE_READY:
                if (frameReady) {
                    paintScene(graphics);
                }
                drawTitle(graphics, GameMidlet.getText(READY_TEXT_ID), false);
                // Hint text per life count: its id is READY_TEXT_FIRST_ID plus the lives left.
                drawFooter(graphics, GameMidlet.getText(READY_TEXT_FIRST_ID + player.lives), false);
                break;
            case STATE_LEVEL_CLEARED:
                if (frameReady) {
                    paintScene(graphics);
                }
                drawTitle(graphics, GameMidlet.getText(WORLD_TEXT_ID), true);
                drawFooter(graphics, GameMidlet.getText(WORLD_HINT_TEXT_ID), true);
                break;
            case STATE_STATS:
                // The stats screen repaints the baked level image every frame. Outlining is
                // switched off for the two numbers and back on afterwards, since other screens
                // expect outlined text.
                levelRenderer.paint(graphics, 0, 0);
                textRenderer.setColors(textColor, shadowColor);
                graphics.setFont(smallFont);
                textRenderer.draw(graphics, statusText, 50, 20);
                textRenderer.setOutlined(true);
                graphics.setFont(plainFont);
                String text = GameMidlet.getText(BONUS_LABEL_TEXT_ID) + " : ";
                textRenderer.draw(graphics, text, 25, 45);
                text = GameMidlet.getText(SCORE_LABEL_TEXT_ID) + " : ";
                textRenderer.draw(graphics, text, 25, 70);
                textRenderer.setOutlined(false);
                graphics.setFont(boldFont);
                String text2 = Integer.toString(bonusCounter);
                textRenderer.draw(graphics, text2, 66, 45);
                text2 = Integer.toString(player.score);
                textRenderer.draw(graphics, text2, 66, 70);
                textRenderer.setOutlined(true);
                break;
            case STATE_INTRO:
                if (frameReady) {
                    // On full frames it fills the view with white instead of painting a level,
                    // which may not be loaded yet on this screen.
                    clipToView(graphics);
                    graphics.setColor(0xFFFFFFFF);
                    graphics.fillRect(0, 0, 128, 128);
                }
                drawTitle(graphics, GameMidlet.getText(LOADING_TEXT_ID), false);
                drawFooter(graphics, GameMidlet.getText(LOADING_HINT_TEXT_ID), false);
                break;
        }
    }

    /**
     * A first byte of -1 is the no-save marker that clearSave writes.
     */
    public boolean hasSavedProgress() {
        return midlet.readRecordByte(0) != -1;
    }

    public void loadProgress() {
        byte[] bytes = midlet.readRecord(0);
        // The marker byte or any length other than 6 falls back to new-game values.
        if ((bytes[0] == -1) || (bytes.length != 6)) {
            resetProgress();
        } else {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                // Reads in saveProgress's order: level byte, lives byte, score int.
                currentLevel = dataInputStream.readByte();
                player.lives = dataInputStream.readByte();
                player.score = dataInputStream.readInt();
            }
            catch (IOException e) {
            }
        }
        resetStateTimer();
    }

    /**
     * Saves only while the midlet reports itself active.
     */
    public void saveProgress() {
        if (midlet.isActive()) {
            // Level 0, out-of-range levels and games with no lives left are not worth resuming,
            // so the save is wiped instead.
            if (player.lives < 0 || currentLevel == 0 || currentLevel > LAST_LEVEL) {
                clearSave();
            } else {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    // Layout: level byte, lives byte, score int, 6 bytes in all, matching the
                    // length loadProgress checks.
                    dataOutputStream.writeByte(currentLevel);
                    dataOutputStream.writeByte(player.lives);
                    dataOutputStream.writeInt(player.score);
                }
                catch (IOException e) {
                }
                midlet.writeRecord(0, byteArrayOutputStream.toByteArray());
                resetStateTimer();
            }
        }
    }

    /**
     * Writes the marker and resets level, lives and score. Callers that need the score must read
     * it first.
     */
    public void clearSave() {
        midlet.writeRecordByte(0, (byte) -1);
        resetStateTimer();
        resetProgress();
    }

    public void resetProgress() {
        currentLevel = 0;
        // A new game gives 2 spare lives, so three rounds before the game ends.
        player.lives = 2;
        player.score = 0;
    }
}
