/*
 * Checks saving on exit across starts on one file-backed home. Exiting during level index 0 leaves
 * text 112 as the menu's first entry. Exiting at index 1 with lives and score set puts text 111
 * first and restores those values. Ending that continued game leaves text 112 first again on the
 * next start.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SaveTest {

	/**
	 * Pauses with the soft key, exits from the menu and starts again on the same home, returning
	 * the fresh main list.
	 */
	private static List exitDuringPlay(String home) throws Exception {
		Phone.press(Phone.SOFT);
		List menu = Phone.awaitScreen(List.class, "BreakMCandy");
		Phone.command(menu, Phone.text(72));
		Phone.start(home);
		return Phone.awaitScreen(List.class, "BreakMCandy");
	}

	@Test
	public void exitFromStageTwoOnIsContinuedOnTheNextStartAndNothingElseIs() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		Phone.start(home);
		Phone.newGame();
		List menu = exitDuringPlay(home);
		assertEquals("stage 1 is not saved", Phone.text(112), menu.getString(0));

		Phone.newGame();
		// The level index and player fields are set directly, so the save holds known values to
		// compare after the restart.
		Phone.set(Phone.game().getClass(), "currentLevel", 1);
		Phone.set(Phone.player(), "lives", 1);
		Phone.set(Phone.player(), "score", 120);
		menu = exitDuringPlay(home);
		Phone.choose(menu, Phone.text(111));
		Phone.awaitState(Phone.LEVEL_TITLE);
		assertEquals(1, Phone.number(Phone.game().getClass(), "currentLevel"));
		assertEquals(1, Phone.number(Phone.player(), "lives"));
		assertEquals(120, Phone.number(Phone.player(), "score"));

		// the game ends: nothing is left to continue
		Phone.press(Phone.UP);
		Phone.awaitState(Phone.PLAY);
		Phone.endGame();
		// Back from the game-over form returns to the menu, whose exit ends the run before the
		// final start.
		Phone.command(Phone.awaitScreen(Form.class, Phone.text(87)), Phone.text(73));
		Phone.command(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(72));
		Phone.start(home);
		assertEquals(Phone.text(112), Phone.awaitScreen(List.class, "BreakMCandy").getString(0));
	}
}
