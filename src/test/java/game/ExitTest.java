/*
 * Starts the MIDlet, fires the main menu's command labelled by text 72, waits until the bridge
 * reports a different MIDlet, then reads the old MIDlet's engine and checks that its state field
 * holds 2.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitFromTheMenuEndsTheMidlet() throws Exception {
		Phone.start(null);
		Object midlet = Phone.midlet();
		Phone.command(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(72));
		// The reference taken before the command lets the wait tell the old MIDlet from whatever
		// the bridge reports afterwards.
		Phone.await("the MIDlet to end", () -> Phone.midlet() != midlet);
		assertEquals(2, Phone.number(Phone.get(midlet, "engine"), "state"));
	}
}
