/*
 * Clears level one with a single brick worth 2 points and checks what follows. On the stats
 * screen, the background is darkened and the score grows by 100, the seconds left, 10 per bomb and
 * 25 per ball. The level index is then 1 on the next title.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class LevelClearedTest {

	@Test
	public void theLastBrickClearsTheLevelAndTheFourBonusesAreCountedBeforeLevelTwo() throws Exception {
		Phone.start(null);
		Phone.newGame();
		Object player = Phone.player();
		Phone.set(player, "bombCount", 2);
		Phone.lastBrick();
		Phone.press(Phone.FIRE);
		Phone.awaitState(Phone.LEVEL_CLEARED);
		int score = Phone.number(player, "score");
		assertEquals(2, score);

		// The pixel is read before the stats screen so the darkened value can be computed from the
		// undarkened one.
		int background = Phone.backgroundPixel(2, 126);
		Phone.press(Phone.UP);
		Phone.awaitState(Phone.STATS);
		// the scene is darkened under the stats: each 4-bit channel n becomes (n & 0xE) / 2
		int darkened = 0xFF000000 | (background >> 5 & 0x070707) * 17;
		assertEquals(Integer.toHexString(darkened), Integer.toHexString(Phone.backgroundPixel(2, 126)));
		Phone.await("the bonuses to be counted", () -> Phone.number(Phone.game(), "subState") == 8);
		// Balls and seconds left are read after subState reaches 8, so they are the values in
		// place once the count has ended.
		int balls = ((Vector<?>) Phone.get(Phone.game(), "bullets")).size();
		int timeBonus = Phone.number(Phone.game(), "secondsLeft");
		// With bombCount set to 2, the bomb part is 20. For example, 2 + 100 + 40 seconds + 20 +
		// one ball at 25 gives 187.
		assertEquals(score + 100 + timeBonus + 2 * 10 + balls * 25, Phone.number(player, "score"));

		Phone.press(Phone.UP);
		Phone.awaitState(Phone.LEVEL_TITLE);
		assertEquals(1, Phone.number(Phone.game().getClass(), "currentLevel"));
	}
}
