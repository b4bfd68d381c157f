/*
 * Checks that the three options at texts 62 to 64 start out checked, and that unchecking the
 * second is stored in the file-backed record store and read back on the next start under the same
 * home. openOptions reaches the ChoiceGroup from the main list each time.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class OptionsTest {

	private static ChoiceGroup openOptions() throws Exception {
		Phone.choose(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(115));
		return (ChoiceGroup) Phone.awaitScreen(Form.class, Phone.text(115)).get(0);
	}

	/**
	 * getSelectedFlags fills the array in item order, so index i matches options.getString(i).
	 */
	private static boolean[] checked(ChoiceGroup options) {
		boolean[] flags = new boolean[options.size()];
		options.getSelectedFlags(flags);
		return flags;
	}

	@Test
	public void optionsStartCheckedAndAnUncheckedOneIsReadBackOnTheNextStart() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		Phone.start(home);
		ChoiceGroup options = openOptions();
		for (int i = 0; i < 3; i++) {
			assertEquals(Phone.text(62 + i), options.getString(i));
		}
		assertArrayEquals(new boolean[] {true, true, true}, checked(options));

		options.setSelectedIndex(1, false);
		// A programmatic selection does not notify the item's listener, so the change is raised by
		// hand for the MIDlet to see.
		options.notifyStateChanged();
		Phone.command(Phone.current(), Phone.text(73));
		// Exiting ends the run, so the next start must read the options back from the stored
		// record.
		Phone.command(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(72));

		Phone.start(home);
		assertArrayEquals(new boolean[] {true, false, true}, checked(openOptions()));
	}
}
