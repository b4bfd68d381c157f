package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameStartsLevelOneAndTheBallBreaksBricksForTwoPointsEach() throws Exception {
		Phone.start(null);
		Phone.choose(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(112));
		Phone.awaitState(Phone.LEVEL_TITLE);
		assertEquals(0, Phone.number(Phone.game().getClass(), "currentLevel"));
		Phone.press(Phone.UP);
		Phone.awaitState(Phone.PLAY);

		Object player = Phone.player();
		// bullets holds the balls. The first one starts stuck to the paddle.
		Object ball = ((java.util.Vector<?>) Phone.get(Phone.game(), "bullets")).elementAt(0);
		int start = Phone.number(player, "x");
		// Only the direction of the move is checked, not the distance.
		Phone.hold(Phone.LEFT, 300);
		int left = Phone.number(player, "x");
		assertTrue(left < start);
		Phone.hold(Phone.RIGHT, 300);
		assertTrue(Phone.number(player, "x") > left);
		assertTrue((Boolean) Phone.get(ball, "stuck"));

		// the gradient starts from the level's top colour, at 4 bits a channel; the bricks on it
		Object level = Phone.level();
		int top = Phone.number(level, "topColor");
		// For example, topColor 0x3060C0 keeps the nibbles 3, 6 and C, and each times 17 gives
		// 0xFF3366CC.
		assertEquals(0xFF000000 | (top >> 4 & 0x0F0F0F) * 17, Phone.backgroundPixel(100, 0));
		assertEquals(0xFFC03060, Phone.backgroundPixel(8, 20));

		int bricks = Phone.number(level, "count");
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.get(ball, "stuck"));
		Phone.await("a brick to go", () -> Phone.number(level, "count") < bricks);
		// Pausing stops play, so the brick count and the score are read from the same moment.
		Phone.press(Phone.SOFT);
		// Each brick gone is worth 2 points.
		assertEquals(2 * (bricks - Phone.number(level, "count")), Phone.number(player, "score"));
	}

	@Test
	public void aBallGoingUpAndRightBouncesOffABrickThatItsTopRightCornerMeets() throws Exception {
		Phone.pausedGame();
		short[] tiles = (short[]) Phone.get(Phone.level(), "tiles");
		java.util.Arrays.fill(tiles, (short) 0);
		// a plain brick in column 3 of row 9 (pixels 48..63, 72..79), up and right of the ball
		tiles[3 + 8 * 9] = 1;
		Object ball = ((java.util.Vector<?>) Phone.get(Phone.game(), "bullets")).elementAt(0);
		Phone.set(ball, "stuck", false);
		// the ball's 4 by 4 box at 44..47, 80..83, moving 2 pixels up and 2 right in a 50 ms step
		Phone.call(ball, "setPosition", 46, 82);
		// 40 a second over a 50 ms step is 2 pixels.
		Phone.set(ball, "vx", 40);
		Phone.set(ball, "vy", -40);
		Phone.set(ball.getClass(), "timeStep", 50);
		// isFinished advances one step. With the game paused, nothing else moves the ball.
		Phone.call(ball, "isFinished");
		assertEquals(0, tiles[3 + 8 * 9]);
		// The brick is gone and vx is reversed. vy is not checked.
		assertEquals(-40, Phone.number(ball, "vx"));
	}

	@Test
	public void anEnemyTurnedBackAtTheLeftEdgeStaysOnTheScreen() throws Exception {
		Phone.pausedGame();
		Object enemy = Class.forName("game.Enemy", true, Phone.game().getClass().getClassLoader())
				.getConstructor(int.class, int.class).newInstance(64, 60);
		// A long turn timer keeps the enemy from turning on its own during the test.
		Phone.set(enemy, "turnTimer", 100000);
		// its box 2 pixels from the edge, moving left and not down
		Phone.call(enemy, "setPosition", 66 - Phone.number(enemy, "left"), 60);
		Phone.set(enemy, "vy", 0);
		// 4 pixels out in a long step, turned back, then 1 pixel in
		Phone.set(enemy.getClass(), "timeStep", 100);
		Phone.call(enemy, "isFinished");
		assertEquals(40, Phone.number(enemy, "vx"));
		Phone.set(enemy.getClass(), "timeStep", 25);
		// 40 a second for 25 ms is 1 pixel. Ending at 3 means the box stayed inside after the
		// turn.
		Phone.call(enemy, "isFinished");
		assertEquals(3, Phone.number(enemy, "left"));
	}
}
