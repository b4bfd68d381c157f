package game;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, headless and in this JVM, and drives it as a player would. The
 * game's classes come from MicroEmulator's own class loader, so its state is read by reflection.
 */
final class Phone {
	/**
	 * Raw key codes sent to the display. They are not Canvas's game action constants.
	 */
	static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
	/** GameScreen's states. */
	static final int PLAY = 2, GAME_OVER = 3, LAST_STAGE_DONE = 4, LEVEL_TITLE = 6, READY = 8,
			LEVEL_CLEARED = 9, STATS = 10;

	/**
	 * Read once, on first use, and kept for every later start.
	 */
	private static String[] texts;

	private Phone() {
	}

	/** Starts the MIDlet on a record store in memory, or in files under home when it is given. */
	static void start(String home) {
		String[] args = {"game.BreakMCandyMIDlet", "--propertiesjad", "BreakMCandy.jad"};
		if (home != null) {
			// Set before the start so the record store files go under home. Each test passes its
			// own temporary folder, so tests share no scores or saves.
			System.setProperty("user.home", home);
			args = new String[] {args[0], args[1], args[2], "--rms", "file"};
		}
		Headless.main(args);
	}

	static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static Object game() {
		return get(midlet(), "engine");
	}

	static Object player() {
		return get(game(), "player");
	}

	static Object level() {
		return get(game(), "level");
	}

	static int number(Object target, String name) {
		// Any numeric field reads as int, and a long is truncated. A null field fails.
		return ((Number) get(target, name)).intValue();
	}

	/** A pixel of the level's background image, as 0xAARRGGBB. */
	static int backgroundPixel(int x, int y) {
		int[] rgb = new int[1];
		((Image) get(get(game(), "levelRenderer"), "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/** From the main menu: New game, then a key on the level's title; returns once play runs. */
	static void newGame() throws Exception {
		choose(awaitScreen(List.class, "BreakMCandy"), text(112));
		awaitState(LEVEL_TITLE);
		press(UP);
		awaitState(PLAY);
	}

	/** Starts a new game and pauses it in the menu, so the game's sprites only move when called. */
	static void pausedGame() throws Exception {
		start(null);
		newGame();
		press(SOFT);
		// Once the menu shows, play is stopped. Enemies are then removed so none gets in the way
		// of a test's setup.
		awaitScreen(List.class, "BreakMCandy");
		((Vector<?>) get(game(), "enemies")).removeAllElements();
	}

	/** Calls the game's method with that name and number of arguments. */
	static Object call(Object target, String name, Object... args) throws Exception {
		// Takes the first public method, inherited ones included, with that name and argument
		// count. Overloads with equal counts are not told apart.
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** Puts the tile in the way of the ball stuck on the paddle: column 4 of row 12. */
	static void tileInTheBallsWay(int tile) {
		((short[]) get(level(), "tiles"))[4 + 8 * 12] = (short) tile;
	}

	/** Leaves one plain brick, in the ball's way, as the level's last scored brick. */
	static void lastBrick() {
		// Every tile is cleared and count is set to 1, so breaking the one brick left takes count
		// to 0.
		Arrays.fill((short[]) get(level(), "tiles"), (short) 0);
		set(level(), "count", 1);
		// Tiles are row-major, eight to a row, so this is index 4 + 8 * 12 = 100.
		tileInTheBallsWay(1);
	}

	/** Sends the ball far below the paddle, where it is lost. */
	static void loseBall(int stateAfter) throws Exception {
		Object ball = ((Vector<?>) get(game(), "bullets")).elementAt(0);
		// Set again on every poll, so a game step that moves or re-sticks the ball cannot undo it
		// before the loss registers.
		await("the ball to be lost", () -> {
			set(ball, "stuck", false);
			set(ball, "yFixed", 300000);
			return number(game(), "gameState") == stateAfter;
		});
	}

	/** Loses the last ball, then a key goes on from the game-over screen to the score. */
	static void endGame() throws Exception {
		set(player(), "lives", 0);
		// With no spare balls left, this loss ends the game.
		loseBall(GAME_OVER);
		press(UP);
	}

	/** Waits up to thirty seconds for the condition, and fails when it does not come. */
	static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// A condition that throws ends the wait at once with that exception.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static <T extends Displayable> T awaitScreen(Class<T> type, String title) throws Exception {
		// Type and title must both match, since a list and the forms opened from it can share a
		// title.
		await(type.getSimpleName() + " \"" + title + "\"",
				() -> type.isInstance(current()) && title.equals(current().getTitle()));
		return type.cast(current());
	}

	static void awaitState(int state) throws Exception {
		await("game state " + state, () -> number(game(), "gameState") == state);
	}

	static void press(int key) throws Exception {
		display().keyPressed(key);
		// The pause keeps the key down long enough for the game to notice it before the release.
		Thread.sleep(60);
		display().keyReleased(key);
		Thread.sleep(60);
	}

	static void hold(int key, long millis) throws Exception {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(60);
	}

	static void choose(List list, String entry) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				// Selecting sends the list's implicit SELECT_COMMAND, as a select key would.
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + list.getTitle());
	}

	static void command(Displayable screen, String label) throws Exception {
		display().commandAction(commandOn(screen, label), screen);
	}

	static Command commandOn(Displayable screen, String label) throws Exception {
		// MIDP has no public way to list a screen's commands, so Displayable is read by
		// reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(screen)) {
			if (((Command) c).getLabel().equals(label)) {
				return (Command) c;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen.getTitle());
	}

	/** The game's text with that id, read from the texts resource. */
	static String text(int id) throws Exception {
		if (texts == null) {
			// The layout is a short count, then that many modified UTF-8 strings in id order.
			DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/texts.utf"));
			texts = new String[in.readShort()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = in.readUTF();
			}
		}
		return texts[id];
	}

	static Object get(Object target, String name) {
		try {
			// A Class target reads a static field, with null as the instance.
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		// Walks up the superclasses, so private inherited fields are found. The nearest
		// declaration wins.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}
}
