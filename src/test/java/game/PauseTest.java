/*
 * Moves the paddle and notes its x and the brick count, then pauses with the soft key. It expects
 * a six-entry menu headed by text 111. Choosing that entry must return to the canvas in the play
 * state with the paddle and bricks unchanged.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class PauseTest {

	@Test
	public void aSoftKeyPausesToTheFullMenuAndContinueResumesWherePlayStood() throws Exception {
		Phone.start(null);
		Phone.newGame();
		Phone.hold(Phone.LEFT, 300);
		int x = Phone.number(Phone.player(), "x");
		int bricks = Phone.number(Phone.level(), "count");

		Phone.press(Phone.SOFT);
		List menu = Phone.awaitScreen(List.class, "BreakMCandy");
		// StartTest finds five entries before any game, so the sixth appears with a game in
		// progress.
		assertEquals(6, menu.size());
		assertEquals(Phone.text(111), menu.getString(0));
		Phone.choose(menu, Phone.text(111));
		Phone.await("the game", () -> Phone.current() instanceof Canvas);
		assertEquals(Phone.PLAY, Phone.number(Phone.game(), "gameState"));
		assertEquals(x, Phone.number(Phone.player(), "x"));
		assertEquals(bricks, Phone.number(Phone.level(), "count"));
	}
}
