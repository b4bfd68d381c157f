/*
 * Opens the main list entry at text 116 and checks the info form's single string: the MIDlet name,
 * text 79 with version 1.0.0, the vendor line, then texts 71 and 86, each after a blank line. It
 * then checks that back returns to the main list.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class InfoTest {

	@Test
	public void infoShowsNameVersionVendorAndTheTwoLines() throws Exception {
		Phone.start(null);
		Phone.choose(Phone.awaitScreen(List.class, "BreakMCandy"), Phone.text(116));
		Form info = Phone.awaitScreen(Form.class, Phone.text(116));
		assertEquals("BreakMCandy\n" + Phone.text(79) + " 1.0.0\nBreakMCandy developers\n\n" + Phone.text(71)
				+ "\n\n" + Phone.text(86), ((StringItem) info.get(0)).getText());
		Phone.command(info, Phone.text(73));
		Phone.awaitScreen(List.class, "BreakMCandy");
	}
}
