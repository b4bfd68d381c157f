/*
 * Loses a ball with two lives and expects the ready state with one life left. It then ends the
 * game and checks the form at text 87, whose string puts texts 74 and 75 around a score of 0,
 * followed by text 76.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class LostBallTest {

	@Test
	public void aLostBallCostsASpareBallAndTheLastOneEndsTheGameWithTheScore() throws Exception {
		Phone.start(null);
		Phone.newGame();
		Phone.loseBall(Phone.READY);
		assertEquals(1, Phone.number(Phone.player(), "lives"));
		Phone.press(Phone.UP);
		Phone.awaitState(Phone.PLAY);

		Phone.endGame();
		Form alert = Phone.awaitScreen(Form.class, Phone.text(87));
		assertEquals(Phone.text(74) + " 0 " + Phone.text(75) + "\n" + Phone.text(76),
				((StringItem) alert.get(0)).getText());
	}
}
