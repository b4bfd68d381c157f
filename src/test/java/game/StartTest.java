/*
 * Starts the MIDlet and checks the splash canvas with splashActive set. It then checks the main
 * list: five entries, texts 112 to 116 in order, and an EXIT-type command labelled text 72.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashGivesWayToTheMenuWithNothingToContinue() throws Exception {
		Phone.start(null);
		// The splash is a Canvas, so the first wait ends before the menu list replaces it.
		Phone.await("the splash", () -> Phone.current() instanceof Canvas);
		assertTrue((Boolean) Phone.get(Phone.game(), "splashActive"));

		List menu = Phone.awaitScreen(List.class, "BreakMCandy");
		assertEquals(5, menu.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(Phone.text(112 + i), menu.getString(i));
		}
		assertEquals(Command.EXIT, Phone.commandOn(menu, Phone.text(72)).getCommandType());
	}
}
