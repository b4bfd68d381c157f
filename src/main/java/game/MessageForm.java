/*
 * Shows a message form whose command either returns to another screen or saves an entry, depending
 * on its mode. The first constructor keeps mode 0, adds the cancel command and listens itself. The
 * second sets only owner and mode and adds no item, command or listener.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * 
 * Form that shows a message and reacts to its commands.
 *
 */
public class MessageForm extends Form implements CommandListener {
	private GameMidlet owner;
	private Displayable returnScreen;
	public StringItem textItem;
	private int mode;

	public MessageForm(GameMidlet owner, String header, String message, Displayable returnScreen) {
		super(header);
		if (message != null) {
			textItem = new StringItem(null, message);
			append(textItem);
		}
		this.owner = owner;
		this.returnScreen = returnScreen;
		addCommand(owner.cancelCommand);
		setCommandListener(this);
	}

	public MessageForm(GameMidlet owner, int mode) {
		super("");
		this.owner = owner;
		this.mode = mode;
	}

	public void commandAction(Command cmd, Displayable screen) {
		// In mode 0 the form returns to returnScreen, or to the menu when none was given. Any
		// other mode calls owner.saveEntry.
		if (mode == 0) {
			if (returnScreen == null) {
				owner.showMenu();
			} else {
				owner.showScreen(returnScreen);
			}
		} else {
			owner.saveEntry();
		}
	}

}
