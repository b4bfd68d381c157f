/*
 * Walks the help list that text 113 opens from the main list. It visits the text 65 form and its
 * first string, the controls form, and three entry lists, each with a detail form. After each
 * screen it goes back with the command labelled text 73. Screens are matched by class and title
 * through Phone.awaitScreen, so each step waits for the display to change before making the next
 * choice.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpTest {

	/**
	 * Assumes the item at that index is a StringItem; any other item type throws
	 * ClassCastException.
	 */
	private static String textOf(Form form, int item) {
		return ((StringItem) form.get(item)).getText();
	}

	@Test
	public void helpShowsAboutControlsAndTheThreeListsAndBackWalksBack() throws Exception {
		Phone.start(null);
		Phone.choose(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(113));
		List help = Phone.awaitScreen(List.class, Phone.text(113));

		Phone.choose(help, Phone.text(65));
		Form about = Phone.awaitScreen(Form.class, Phone.text(65));
		assertEquals(Phone.text(85), textOf(about, 0));
		Phone.command(about, Phone.text(73));

		Phone.choose(Phone.awaitScreen(List.class, Phone.text(113)), Phone.text(66));
		Form controls = Phone.awaitScreen(Form.class, Phone.text(66));
		Canvas game = (Canvas) Phone.game();
		String keys = textOf(controls, 0);
		// labels and actions are parallel arrays: labels[i] is the text id whose string must come
		// just before the key name for actions[i], on its own line.
		int[] labels = {82, 83, 80, 81, 84};
		int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
		for (int i = 0; i < labels.length; i++) {
			// The key name comes from the game canvas itself, so the check holds whatever key the
			// emulator maps to each game action; an empty name fails.
			String key = game.getKeyName(game.getKeyCode(actions[i]));
			assertTrue(keys, key.length() > 0 && keys.contains(Phone.text(labels[i]) + key + "\n"));
		}
		Phone.command(controls, Phone.text(73));

		// each list: its entries, and the detail of its last entry
		int[][] lists = {{67, 0, 11, 31}, {68, 11, 13, 42}, {69, 24, 7, 55}};
		// Each row is {title text id, first entry text id, entry count, first detail text id}:
		// entry i must read text(first + i) and its detail must read text(detail + i). For the
		// first row, the last entry is index 10, so its name is text 10 and its detail is text 41.
		for (int[] list : lists) {
			Phone.choose(Phone.awaitScreen(List.class, Phone.text(113)), Phone.text(list[0]));
			List entries = Phone.awaitScreen(List.class, Phone.text(list[0]));
			assertEquals(list[2], entries.size());
			int last = list[2] - 1;
			assertEquals(Phone.text(list[1] + last), entries.getString(last));
			Phone.choose(entries, entries.getString(last));
			// The detail form carries the list's own title, so awaitScreen tells it apart from the
			// list only by its class, Form.
			Form detail = Phone.awaitScreen(Form.class, Phone.text(list[0]));
			assertNotNull(((ImageItem) detail.get(0)).getImage());
			assertEquals(Phone.text(list[3] + last), textOf(detail, 1));
			Phone.command(detail, Phone.text(73));
			// Back from the detail lands on the entries list again, and a second back returns to
			// the help list for the next row.
			Phone.command(Phone.awaitScreen(List.class, Phone.text(list[0])), Phone.text(73));
		}
		// After the last row, back on the help list returns to the main list titled BreakMCandy.
		Phone.command(Phone.awaitScreen(List.class, Phone.text(113)), Phone.text(73));
		Phone.awaitScreen(List.class, "BreakMCandy");
	}
}
