/*
 * Starts a game and puts a tile hiding an item in the ball's path, then fires. It waits for one
 * falling object in the game's hazards list and for the paddle to grow from 40 to 48 pixels, with
 * lives rising from 2 to 3.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class ItemTest {

	@Test
	public void aHiddenItemFallsFromItsBrickAndTheCaughtItemWidensThePaddle() throws Exception {
		Phone.start(null);
		Phone.newGame();
		Object player = Phone.player();
		assertEquals(40, Phone.number(player, "width"));
		assertEquals(2, Phone.number(player, "lives"));

		// a plain brick hiding item 0, the wide paddle
		Phone.tileInTheBallsWay(1 | 1 << 8);
		Phone.press(Phone.FIRE);
		Phone.await("the item to fall", () -> ((Vector<?>) Phone.get(Phone.game(), "hazards")).size() == 1);
		Phone.await("the item to be caught", () -> Phone.number(player, "width") == 48);
		assertEquals(3, Phone.number(player, "lives"));
	}
}
