/*
 * Sets the static level index to 9 and leaves one brick. It then walks the clear through the
 * level-cleared, stats and last-stage states and waits for the name-entry TextBox titled by text
 * 77.
 */
package game;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class LastStageTest {

	@Test
	public void clearingTheTenthStageShowsTheFinalScreenThenTheScore() throws Exception {
		Phone.start(null);
		Phone.newGame();
		Phone.set(Phone.game().getClass(), "currentLevel", 9);
		Phone.lastBrick();
		Phone.press(Phone.FIRE);
		Phone.awaitState(Phone.LEVEL_CLEARED);
		Phone.press(Phone.UP);
		Phone.awaitState(Phone.STATS);
		Phone.await("the bonuses to be counted", () -> Phone.number(Phone.game(), "subState") == 8);
		Phone.press(Phone.UP);
		Phone.awaitState(Phone.LAST_STAGE_DONE);

		// At least 150, the lowest score in the default table that HighScoreTest shows.
		assertTrue(Phone.number(Phone.player(), "score") >= 150);
		// Three seconds pass on the final screen before the key that moves on to name entry is
		// pressed.
		Thread.sleep(3000);
		Phone.press(Phone.UP);
		Phone.awaitScreen(TextBox.class, Phone.text(77));
	}
}
