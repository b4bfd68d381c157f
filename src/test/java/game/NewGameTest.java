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
		Object ball = ((java.util.Vector<?>) Phone.get(Phone.game(), "bullets")).elementAt(0);
		int start = Phone.number(player, "x");
		Phone.hold(Phone.LEFT, 300);
		int left = Phone.number(player, "x");
		assertTrue(left < start);
		Phone.hold(Phone.RIGHT, 300);
		assertTrue(Phone.number(player, "x") > left);
		assertTrue((Boolean) Phone.get(ball, "stuck"));

		// the gradient starts from the level's top colour, at 4 bits a channel; the bricks on it
		Object level = Phone.level();
		int top = Phone.number(level, "timeLimit");
		assertEquals(0xFF000000 | (top >> 4 & 0x0F0F0F) * 17, Phone.backgroundPixel(100, 0));
		assertEquals(0xFFC03060, Phone.backgroundPixel(8, 20));

		int bricks = Phone.number(level, "count");
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.get(ball, "stuck"));
		Phone.await("a brick to go", () -> Phone.number(level, "count") < bricks);
		Phone.press(Phone.SOFT);
		assertEquals(2 * (bricks - Phone.number(level, "count")), Phone.number(player, "tickCounter"));
	}
}
