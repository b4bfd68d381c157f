/*
 * Runs the application shell around the GameScreen: it shows a splash once, builds the main menu
 * and its help, options and info screens lazily, and routes every command through commandAction.
 * Each handler records in lastScreen where a BACK command should return, and commandAction applies
 * that after the handler runs. Screens are created on first use, and their create methods show
 * them. Later visits only call showScreen on the cached instance. Progress is saved through the
 * engine when the application is destroyed.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * 
 * The MidLet
 *
 */
public final class BreakMCandyMIDlet extends GameMidlet implements CommandListener, ItemStateListener {

	public static int highestLevel;
	
	private Displayable lastScreen;
	private List mainMenu;
	private List fullMenu;
	private List trimmedMenu;
	private List helpMenu;
	private Form aboutForm;
	private Form controlsForm;
	private List helpListOne;
	private List helpListTwo;
	private List helpListThree;
	private Form optionsForm;
	private Form infoForm;
	private ChoiceGroup optionsChoices; 
	private Image[] menuIcons;
	private Image[] submenuIcons;
	private Image[] checkIcons = new Image[3];
	private boolean splashShown;
	
	private GameScreen engine;

	private static final String[] highScoreInitials = {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH"};
	private static final int[] highScores = {2000, 1500, 1250, 1000, 750, 500, 250, 150};

	private Form detailForm;
	private ImageItem detailImage;
	private StringItem detailText;

	private boolean handlingCommand;

	public BreakMCandyMIDlet(){
		super(1);
		cancelCommand = new Command(getText(73), Command.BACK, 1);
		okCommand = new Command("Ok", Command.OK, 1);
		engine = new GameScreen(this);
	}

	public GameCanvas getGame()
	{
		return engine;
	}
	
	public void startApp()
	{
		super.startApp();
		initScores(highScoreInitials, 3, highScores, 5);
		// The platform may call startApp again after a pause, so the flag keeps the splash to the
		// first start only.
		if (!splashShown) { splashShown = true; showSplash("/splash.jpg", 2000); }
	}
	
	public void onReady()
	{
		engine.start();		
	}
	
	public void startGame(boolean startAnew)
	{
		engine.setActive(startAnew);
		play();
		setActive(true);
	}

	public void resumeMenu()
	{
		play();
	}

	public List getMenu()
	{
		// Both menus are built once. The icon sheet holds six menu icons followed by three check
		// icons at indexes 6 to 8. The trimmed menu is the full menu without its first entry.
		if (fullMenu == null) {
			String[] menu = new String[6];
			menuIcons = new Image[6];
			SpriteFrame[] sprites = loadSprites("/menuIcons.resourceJ2ME");
			for (int i = 0; i < menu.length; i++) {
				menu[i] = getText(111 + i);
				menuIcons[i] = sprites[i].getImage();
			}
			String[] submenu = new String[5];
			submenuIcons = new Image[submenu.length];
			for (int i = 0; i < submenu.length; i++) {
				submenu[i] = menu[i+1];
				submenuIcons[i] = menuIcons[i+1];
			}
			for (int i = 0; i < checkIcons.length; i++) {
				checkIcons[i] = sprites[6 + i].getImage();
			}

			String appName = getAppProperty("MIDlet-Name");
			fullMenu = new List(appName, List.IMPLICIT, menu, menuIcons);
			trimmedMenu = new List(appName, List.IMPLICIT, submenu, submenuIcons);
			fullMenu.addCommand(new Command(getText(72), Command.EXIT, 1));
			trimmedMenu.addCommand(new Command(getText(72), Command.EXIT, 1));
			fullMenu.setCommandListener(this);
			trimmedMenu.setCommandListener(this);
		}

		// Without a running or saved game the first entry is left out
		mainMenu = (!isActive() && !engine.hasSavedProgress()) ? trimmedMenu : fullMenu;
		return mainMenu;
	}

	public void commandAction(Command cmd, Displayable screen)
	{
		// Guards against re-entry, and the listener is detached from the screen while a command is
		// handled.
		if (handlingCommand) return;
		handlingCommand = true;
		try {
			screen.setCommandListener(null);
			if (screen == mainMenu) {
				handleMainMenu(cmd);
			} else if (screen == optionsForm) {
				handleOptionsForm(cmd);
			} else if (screen == helpMenu) {
				handleHelpMenu(cmd);
			} else if (screen == helpListOne) {
				handleHelpListOne(cmd);
			} else if (screen == helpListTwo) {
				handleHelpListTwo(cmd);
			} else if (screen == helpListThree) {
				handleHelpListThree(cmd);
			}
			// This runs after the handler, so a handler that changes lastScreen decides where BACK
			// goes. cancelCommand is a BACK command, so every form and list that carries it
			// returns this way.
			if (cmd.getCommandType() == Command.BACK) {
				showScreen(lastScreen);
			}
			// The listener is restored on the screen that sent the command, even if a handler has
			// shown another screen.
			screen.setCommandListener(this);
		} finally {
			handlingCommand = false;
		}
	}

	public void destroyApp(boolean unconditional)
	{
		// Progress is saved before the superclass finishes shutdown.
		engine.saveProgress();
		super.destroyApp(unconditional);
	}

	private void handleMainMenu(Command cmd)
	{
		lastScreen = mainMenu;
		if (cmd == List.SELECT_COMMAND) {
			// The trimmed menu lacks entry 0, so its indexes are shifted up by one to keep the
			// case numbers aligned. For example, selecting row 0 of the trimmed menu gives case 1
			// and starts a new game.
			switch (mainMenu.getSelectedIndex() + (mainMenu == trimmedMenu ? 1 : 0)) {
				case 0:
					// With a running game this resumes it; otherwise startGame(false) continues
					// without starting anew.
					if (isActive()) {
						resumeMenu();
					} else {
						startGame(false);
					}
					break;
				case 1:
					startGame(true);
					break;
				case 2:
					if (helpMenu == null) {
						// Reads text keys 65 to 69 as the five help entries. The create methods
						// show the new screen themselves, so only the cached branch calls
						// showScreen.
						helpMenu = createTextList(113, 65, 5);
					} else {
						showScreen(helpMenu);
					}
					break;
				case 3:
					recordScore(getText(114), null, -1);
					break;
				case 4:
					if (optionsForm == null) {
						optionsForm = createOptionsForm();
					} else {
						showScreen(optionsForm);
					}
					break;
				case 5:
					if (infoForm == null) {
						infoForm = createInfoForm();
					} else {
						showScreen(infoForm);
					}
					break;
			}
		} else {
			quit();
		}
	}

	/**
	 * Also assigns optionsForm and shows the form. The option order is sound, vibration,
	 * notifications, which itemStateChanged relies on.
	 */
	private Form createOptionsForm()
	{
		String[] options = new String[3];
		for (int i = 0; i < options.length; i++) {
			options[i] = getText(62 + i);
		}
		optionsForm = new Form(getText(115));
		optionsChoices = new ChoiceGroup("", Choice.MULTIPLE, options, checkIcons);
		optionsChoices.setSelectedIndex(0, isSoundEnabled());
		optionsChoices.setSelectedIndex(1, isVibraEnabled());
		optionsChoices.setSelectedIndex(2, isNotifyEnabled());
		optionsForm.append(optionsChoices);
		optionsForm.addCommand(cancelCommand);
		optionsForm.setItemStateListener(this);
		optionsForm.setCommandListener(this);
		showScreen(optionsForm);
		return optionsForm;
	}

	/**
	 * Composes name, version, vendor and two text blocks into one message. The form returned by
	 * showAlert is cached as infoForm.
	 */
	private Form createInfoForm()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(getAppProperty("MIDlet-Name"));
		buffer.append("\n" + getText(79) + " ");
		buffer.append(getAppProperty("MIDlet-Version"));
		buffer.append("\n");
		buffer.append(getAppProperty("MIDlet-Vendor"));
		buffer.append("\n");

		buffer.append("\n");
		buffer.append(getText(71));
		buffer.append("\n\n");
		buffer.append(getText(86));
		
		return showAlert(getText(116), buffer.toString(), null);
	}

	private void handleOptionsForm(Command cmd)
	{
		// No command on the options form needs work of its own. Only BACK matters, and it returns
		// to the main menu.
		lastScreen = mainMenu;
	}

	public void itemStateChanged(Item item)
	{
		// The three settings are copied from the choice states in the same order as the options
		// created in createOptionsForm.
		setSoundEnabled(optionsChoices.isSelected(0));
		setVibraEnabled(optionsChoices.isSelected(1));
		setNotifyEnabled(optionsChoices.isSelected(2));
	}

	private void handleHelpListOne(Command cmd)
	{
		// If the command is not SELECT, BACK returns to the help menu. A selection instead
		// makes BACK return to this list.
		lastScreen = helpMenu;
		if (cmd == List.SELECT_COMMAND) {
			int index = helpListOne.getSelectedIndex();
			lastScreen = helpListOne;
			// Help list one holds text keys 0 to 10, so row i shows detail key 31 + i with brick
			// sprite 19 + i. For example, row 2 uses key 33 and brick sprite 21.
			showHelpDetail(67, 31 + index, engine.brickSprites[19 + index]);
		}
	}

	private void handleHelpListTwo(Command cmd)
	{
		lastScreen = helpMenu;
		if (cmd == List.SELECT_COMMAND) {
			int index = helpListTwo.getSelectedIndex();
			lastScreen = helpListTwo;
			// Rows are text keys 11 to 23, and row i shows detail key 42 + i with main sprite i.
			showHelpDetail(68, 42 + index, engine.mainSprites[index]);
		}
	}

	private void handleHelpListThree(Command cmd)
	{
		lastScreen = helpMenu;
		if (cmd == List.SELECT_COMMAND) {
			int index = helpListThree.getSelectedIndex();
			lastScreen = helpListThree;
			// Rows are text keys 24 to 30, and row i shows detail key 55 + i with main sprite 13 +
			// i.
			showHelpDetail(69, 55 + index, engine.mainSprites[13 + index]);
		}
	}

	private void handleHelpMenu(Command cmd)
	{
		lastScreen = mainMenu;
		if (cmd == List.SELECT_COMMAND) {
			switch (helpMenu.getSelectedIndex()) {
				case 0:
					if (aboutForm == null) {
						aboutForm = showAlert(getText(65), getText(85), helpMenu);
					} else {
						showScreen(aboutForm);
					}
					break;
				case 1:
					// Cases 1 to 4 set lastScreen to the help menu. The screens they open have no
					// handler in commandAction, so BACK from them falls through to lastScreen.
					lastScreen = helpMenu;
					if (controlsForm == null) {
						controlsForm = createControlsForm();
					} else {
						showScreen(controlsForm);
					}
					break;
				case 2:
					lastScreen = helpMenu;
					if (helpListOne == null) {
						helpListOne = createTextList(67, 0, 11);
					} else {
						showScreen(helpListOne);
					}
					break;
				case 3:
					lastScreen = helpMenu;
					if (helpListTwo == null) {
						helpListTwo = createTextList(68, 11, 13);
					} else {
						showScreen(helpListTwo);
					}
					break;
				case 4:
					lastScreen = helpMenu;
					if (helpListThree == null) {
						helpListThree = createTextList(69, 24, 7);
					} else {
						showScreen(helpListThree);
					}
					break;
			}
		}
	}

	/**
	 * Builds one text block that pairs each label with the device key name mapped to the UP, DOWN,
	 * LEFT, RIGHT and FIRE game actions on the game canvas.
	 */
	private Form createControlsForm()
	{
		Form form = new Form(getText(66));
		Canvas canvas = getGame();
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(getText(82));
		buffer.append(canvas.getKeyName(canvas.getKeyCode(Canvas.UP)));
		buffer.append("\n\n");
		buffer.append(getText(83));
		buffer.append(canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN)));
		buffer.append("\n\n");
		buffer.append(getText(80));
		buffer.append(canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)));
		buffer.append("\n\n");
		buffer.append(getText(81));
		buffer.append(canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT)));
		buffer.append("\n\n");
		buffer.append(getText(84));
		buffer.append(canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE)));
		buffer.append("\n\n");
		form.append(buffer.toString());
		
		showForm(form);
		return form;
	}

	private void showHelpDetail(int headerKey, int textKey, SpriteFrame sprite)
	{
		Image image = sprite.getImage();
		String menuHeader = getText(headerKey);

		String menuDetail = getText(textKey);

		// One detail form is reused for all three help lists. Only the title, image and text
		// change between uses.
		if (detailForm == null) {
			detailForm = new Form(menuHeader);
			detailImage = new ImageItem("", image, Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER, "");
			detailForm.append(detailImage);
			detailText = new StringItem(null, menuDetail);
			detailForm.append(detailText);
			showForm(detailForm);
		} else {
			detailForm.setTitle(menuHeader);
			detailImage.setImage(image);
			detailText.setText(menuDetail);
			showScreen(detailForm);
		}
	}

	/**
	 * Adding cancelCommand and this listener makes the form's BACK pass through commandAction and
	 * return to lastScreen.
	 */
	private void showForm(Form form)
	{
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		showScreen(form);
	}

	/**
	 * For example, (68, 11, 13) reads keys 11 to 23.
	 */
	private List createTextList(int headerKey, int firstItem, int itemCount)
	{
		String[] items = new String[itemCount];
		for (int i = 0; i < items.length; i++) {
			items[i] = getText(firstItem + i);
		}
		return createList(headerKey, items);
	}

	private List createList(int headerKey, String[] items)
	{
		// Lists are IMPLICIT, so choosing a row arrives as List.SELECT_COMMAND in commandAction.
		List list = new List(getText(headerKey), List.IMPLICIT, items, null);
		list.addCommand(cancelCommand);
		list.setCommandListener(this);
		showScreen(list);
		return list;
	}
}
