/*
 * Checks the high-score table across three runs on one file-backed record store under a temporary
 * home. The first run shows the eight defaults. The second enters a score of 1600, the run's
 * first, and names it. The third reads the table back on a new start. The score is set by
 * reflection just before the game is ended through Phone.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class HighScoreTest {

	/**
	 * Expected table after the new score. %s fills the rank slot of the new entry: it reads 2=>
	 * while the entry is flagged as just entered and 2. once reloaded. The 1600 goes in between
	 * 2000 and 1500, and HHH at 150 drops off the end.
	 */
	private static final String TABLE = "1. AAA  2000\n%sABC  1600\n3. BBB  1500\n4. CCC  1250\n5. DDD  1000\n"
			+ "6. EEE   750\n7. FFF   500\n8. GGG   250\n";

	@Test
	public void aNewHighScoreIsNamedFlaggedAndKept() throws Exception {
		String home = Files.createTempDirectory("home").toString();
		Phone.start(home);
		Phone.choose(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(114));
		Form table = Phone.awaitScreen(Form.class, Phone.text(114));
		assertEquals("1. AAA  2000\n2. BBB  1500\n3. CCC  1250\n4. DDD  1000\n5. EEE   750\n"
				+ "6. FFF   500\n7. GGG   250\n8. HHH   150\n", ((StringItem) table.get(0)).getText());
		Phone.command(table, Phone.text(73));
		// The exit command ends this run, so the next start has to read the table from the stored
		// files.
		Phone.command(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(72));

		// the first score of a run, before the table was opened
		Phone.start(home);
		Phone.newGame();
		Phone.set(Phone.player(), "score", 1600);
		Phone.endGame();
		TextBox name = Phone.awaitScreen(TextBox.class, Phone.text(77));
		// Lower-case input appears as ABC in the expected table, so the entered name is
		// upper-cased on its way in.
		name.setString("abc");
		Phone.command(name, "Ok");
		table = Phone.awaitScreen(Form.class, Phone.text(114));
		assertEquals(String.format(TABLE, "2=>"), ((StringItem) table.get(0)).getText());
		Phone.command(table, Phone.text(73));
		Phone.command(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(72));

		Phone.start(home);
		Phone.choose(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(114));
		table = Phone.awaitScreen(Form.class, Phone.text(114));
		assertEquals(String.format(TABLE, "2. "), ((StringItem) table.get(0)).getText());
	}
}
