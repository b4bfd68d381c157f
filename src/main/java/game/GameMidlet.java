/*
 * Base MIDlet that connects a game canvas and menu, both supplied by subclasses, to stored
 * settings, a high-score table and resource loading. startApp reads the sound, vibration and
 * notify flags from records 1 to 3. It also keeps the raw high-score bytes of record 4 until
 * initScores parses them, so initScores must run after startApp. A score entry goes from
 * recordScore to a name TextBox and then to saveEntry, which writes the table back to record 4 and
 * calls recordScore again to show the list. Each record access opens and closes the store around
 * it, and subclass slots start at record 5.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet extends MIDlet {
	/**
	 * Public so subclasses can set them; okCommand is attached to the name entry box when that box
	 * is first built.
	 */
	public Command okCommand, cancelCommand;
	// << Sound
	private Sound sound;
	
    /**
     * These start on. startApp overwrites them from records 1 to 3, where a byte that was never
     * written (0xFF) also reads as on.
     */
    private boolean soundEnabled = true, vibraEnabled = true, notifyEnabled = true;
	// >>
	
	private RecordStore rs = null;

	/**
	 * Number of subclass slots reachable through writeRecord and readRecord. Slot i lives in
	 * record i + 5, after the four internal records.
	 */
	private int recordCount;
    
    // << Current state
    private boolean active, threadStarted;
    /**
     * Guards startApp so the records are loaded only on the first start, not again each time
     * startApp runs.
     */
    private boolean started;
    /**
     * The store is named after the runtime class, so each concrete game subclass gets its own
     * store.
     */
    private String recordStoreName;
    // >>

    // << Highscore
    private String[] names;
    /**
     * These are parallel arrays passed in by initScores and edited in place by recordScore, whose
     * insertion keeps them ordered from highest score to lowest.
     */
    private int[] scores;
    
    private String title = "HighScores", namePrompt = "Enter your name";
    
    /**
     * Column widths for the score text; nameLength also caps the length of the name input.
     */
    private int nameLength, scoreLength;
    
    private MessageForm scr;
    private TextBox nameBox;
    /**
     * Raw bytes of record 4, held from startApp until initScores parses them. A single byte means
     * the placeholder, so no saved table is read.
     */
    private byte[] data;
    /**
     * Slot of the entry waiting for a name, or -1 when none is pending. buildScoreText marks this
     * slot with "=>" and then clears it.
     */
    private int index;
    /**
     * Cached list text that recordScore reuses when no new text was built.
     */
    private String text;
    // >>

    // << Record management
    public GameMidlet() {
        // No subclass slots, so only the four internal records are created.
        this(0);
    }

    public GameMidlet(int recordCount) {
        this.recordCount = recordCount;
        this.recordStoreName = getClass().getName();
    }

	public abstract GameCanvas getGame();
	public abstract List getMenu();

	public void startApp() {
        if (!started) {
			started = true;
			openRecords();
			// Each flag is on unless its stored byte is 0, so a fresh store, which holds 0xFF,
			// starts with everything enabled.
			this.soundEnabled = (fetchRecord(1)[0] != 0);
			this.vibraEnabled = (fetchRecord(2)[0] != 0);
			this.notifyEnabled = (fetchRecord(3)[0] != 0);
			
			data = fetchRecord(4);
			closeRecords();
        }
	}

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
    
    public void pauseApp() {
        // Only while a game is running: the menu replaces the canvas and any playing sound is
        // stopped.
        if (active) {
        	showMenu();
            stopSound();
        }
    }
    
    public void showScreen(Displayable scr) {
		Display.getDisplay(this).setCurrent(scr);
    }

    public void destroyApp(boolean unconditional) {
        // Called from quit as well as by the platform; it stops the game canvas and the sound.
        getGame().stop();
        stopSound();
    }

    public void quit() {
        destroyApp(false);
        // A MIDlet that ends itself must call notifyDestroyed, and the platform does not call
        // destroyApp in that case, so quit calls destroyApp first.
        notifyDestroyed();
    }
    
    public void showMenu() {
        showScreen(getMenu());
    }

    /** Starts the background thread with the game engine */
    public void play() {
    	startGameLoop();
    }

    private void startGameLoop() {
    	// The canvas runs as a Runnable on one thread, which is started only once. Later calls
    	// only bring the canvas back to the screen.
    	if (!threadStarted) {
    		threadStarted = true;
            GameCanvas g = getGame();
            new Thread(g).start();
    	}
        showScreen(getGame());
    }

    public void showSplash(String splashPath, int durationMs) {
    	// The splash is handed to the canvas before the loop starts and the canvas is shown.
    	getGame().showSplash(splashPath, durationMs);
    	startGameLoop();
    }
    
	public MessageForm showAlert(String title, String text, Displayable nextScreen) {
        MessageForm alert = new MessageForm(this, title, text, nextScreen);
	    showScreen(alert);
	    return alert;
	}
	
	// << High score list
	public void initScores(String[] names, int nameLength, int[] scores, int scoreLength) {
	    this.names = names;
	    this.scores = scores;
	    
	    // data holds pairs of a UTF name and an int score, as written by saveEntry. A read error
	    // leaves the remaining entries at the values passed in.
	    if (data != null && data.length > 1) {
    	    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
    	    try {
        	    for (int i = 0; i < names.length; i++) {
        	        names[i] = input.readUTF();
        	        scores[i] = input.readInt();
        	    }
    	    } catch (IOException e) { }
    	    // Cleared so that a later initScores call keeps the in-memory table instead of going
    	    // back to the stored one.
    	    data = null;
	    }

	    this.nameLength = nameLength;
	    this.scoreLength = scoreLength;
	}

	public boolean isHighScore(int value) {
	    // A tie with the lowest entry counts as a high score, matching the >= in recordScore.
	    return value >= scores[scores.length - 1];
	}
	
	public void recordScore(String title, String prompt, int value) {
		this.index = -1;

	    boolean gotSlot = false;
	    // The value goes into the first slot whose score it reaches; lower entries shift down and
	    // the last one drops off. Example: scores {500, 300, 100} with value 300 become {500, 300,
	    // 300}, the new entry sits at index 1 and 100 is gone.
	    for (int i = 0; i < scores.length; i++) {
	        if (value >= scores[i]) {
	            gotSlot = true;
	            for (int j = scores.length - 1; j > i; j--) {
	                scores[j] = scores[j - 1];
	                names[j] = names[j - 1];
	            }
	            index = i;
	            scores[i] = value;
	            names[i] = "";
	            break;
	        }
	    }

	    if (title != null) {
	        this.title = title;
	    }
	    if (prompt != null) {
	        this.namePrompt = prompt;
	    }

	    // A placed score opens the name box, and saveEntry later fills in the name. Otherwise the
	    // list is shown; this includes saveEntry's call with -1 when every stored score is 0 or
	    // more.
	    if (gotSlot) {
	        // The box is built once with the prompt current at that time, then reused for later
	        // entries.
	        if (nameBox == null) {
        	    MessageForm listener = new MessageForm(this, 1);
        	    nameBox = new TextBox(namePrompt, "", nameLength, TextField.ANY);
        		nameBox.addCommand(okCommand);
        		nameBox.setCommandListener(listener);
	        }
    	    showScreen(nameBox);
	    } else {
	        if (scr == null) {
		        // The text is built here only when there is none yet. After a name entry it comes,
		        // with the new entry flagged, from the buildScoreText call in saveEntry.
		        if (text == null) {
		            buildScoreText();
		        }
	            scr = new MessageForm(this, this.title, text, null);
	        } else {
	            // A reused form gets the latest text, which saveEntry has just rebuilt.
	            scr.textItem.setText(text);
	        }
	        showScreen(scr);
	    }
	}
	
	private void buildScoreText() {
        // Initial capacity is sized for one line per entry; the StringBuffer grows if the text is
        // longer.
        StringBuffer b = new StringBuffer(names.length * (3 + nameLength + 1 + scoreLength + 1) + 1);
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            String score;

            b.append(i + 1);
            b.append(index != i ? ". " : "=>");
            b.append(name);
            
            score = Integer.toString(scores[i]);
            int len = name.length() + score.length();
            // Padding makes the name plus the score fill nameLength + scoreLength + 1 columns,
            // which right-aligns the scores. With nameLength 3 and scoreLength 4, "ABC" and 120
            // get two spaces: 3 + 2 + 3 = 8. Text that is already longer gets no padding.
            for (int j = len; j < nameLength + scoreLength + 1; j++) {
                b.append(' ');
            }
            b.append(score);
            b.append('\n');
        }
        
	    // Clearing index means the arrow marks the new entry only in this one build.
	    index = -1;
        text = b.toString();
	}
	
	public void saveEntry() {
	    if (index != -1) {
	        // Names are upper-cased and newlines become spaces, so each entry stays on its own
	        // line of the list.
	        char[] name = nameBox.getString().toCharArray();
	        for (int i = 0; i < name.length; i++) {
	            char c = name[i];
	            if (Character.isLowerCase(c)) {
	                c = Character.toUpperCase(c);
	            } else if (c == '\n') {
	                c = ' ';
	            }
	            name[i] = c;
	        }
	        names[index] = new String(name);
	        ByteArrayOutputStream output = new ByteArrayOutputStream();
	        DataOutputStream output2 = new DataOutputStream(output);
	        try {
	    	    for (int i = 0; i < names.length; i++) {
                    output2.writeUTF(names[i]);
                    output2.writeInt(scores[i]);
                }
	        } catch (IOException e) { }
	        // Slot -1 maps to record 4, where startApp reads the table back.
	        writeRecord(-1, output.toByteArray());
	        buildScoreText();
	        // A null title and prompt keep the current ones. With -1, no slot is found while all
	        // scores are non-negative, so this only shows the list built just above.
	        recordScore(null, null, -1);
	    }
	}
	// >>
	
	/** Does nothing here; subclasses may override. */
	public void onReady() { }

	
	private void openRecords() {
		try {
			if (rs == null) { 
				// The store is created if absent. Missing records up to recordCount + 4 are added
				// as single 0xFF bytes, because setRecord only works on record IDs that exist, and
				// IDs start at 1.
				rs = RecordStore.openRecordStore(recordStoreName, true);
				int numRecords = recordCount + 4;
				numRecords -= rs.getNumRecords();
				if (numRecords > 0) {
				    byte[] templateData = {(byte) 0xFF};
				    for (int i = 0; i < numRecords; i++) {
				        rs.addRecord(templateData, 0, 1);
				    }				    
				}
			}
		} catch (Exception e) {
		}
	}
	
	private void closeRecords() {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) { }
			rs = null;
		}
	}
	
	private void checkRecordIndex(int index) {
		// Only the upper bound is checked. Negative indexes reach the internal records: -4 to -1
		// map to records 1 to 4, which hold the settings and the score table.
		if (index >= recordCount) {
			throw new RuntimeException("Invalid Record index:" + index);
		}
	}
	
	/** Write a record into the given slot */
	public void writeRecord(int index, byte[] data) {
		checkRecordIndex(index);
		openRecords();
		// Each access opens and closes the store, so the store is not left open between calls.
		storeRecord(index + 5, data);
		closeRecords();
	}
	
	/** Read a record from the given slot */
	public byte[] readRecord(int index) {
		checkRecordIndex(index);
		openRecords();
		byte[] r = fetchRecord(index + 5);
		closeRecords();
		return r;
	}
	
	/** Write a single byte into the given slot */
	public void writeRecordByte(int index, byte b) {
		byte[] data = new byte[1];
		data[0] = b;
		writeRecord(index, data);
	}
	
	/** Read a single byte from the given slot */
	public byte readRecordByte(int index) {
		// A slot that was never written holds the placeholder, which is returned here as (byte)
		// -1.
		return readRecord(index)[0];
	}
	
	private void storeRecord(int num, byte[] data) {
		try {
			if (rs != null) {
				rs.setRecord(num, data, 0, data.length);
			}
		} catch (Exception e) { }
	}
	
	private byte[] fetchRecord(int num) {
		try {
			if (rs != null) {
				byte[] r = rs.getRecord(num);
				if (r != null) {
					return r;
				}
			}
		} catch (Exception e) { }
		// Any failure, or a closed store, gives the same one-byte 0xFF placeholder that
		// openRecords writes.
		byte[] b = new byte[1];
		b[0] = (byte) 0xFF;
		return b;
	}
	// >>
	
	// << In-app settings
	public void setSoundEnabled(boolean value) {
	    if (soundEnabled != value) {
	        // Sound is stopped while the flag is still on, because stopSound does nothing once it
	        // is off.
	        if (soundEnabled) {
	            stopSound();
	        }
	        soundEnabled = value;
	        // Index -4 maps to record 1, which startApp reads back.
	        writeRecordByte(-4, soundEnabled ? (byte) 1 : (byte) 0);
	    }
	}

	public void setVibraEnabled(boolean value) {
	    if (vibraEnabled != value) {
	        // Stopped while the flag is still on, since stopVibrate does nothing once it is off.
	        if (!value) {
	            stopVibrate();
	        }
	        vibraEnabled = value;
	        // Index -3 maps to record 2.
	        writeRecordByte(-3, vibraEnabled ? (byte) 1 : (byte) 0);
	    }
	}
	
	public void setNotifyEnabled(boolean value) {
	    if (notifyEnabled != value) {
	        notifyEnabled = value;
	        // Index -2 maps to record 3.
	        writeRecordByte(-2, notifyEnabled ? (byte) 1 : (byte) 0);
	    }
	}

	public boolean isSoundEnabled() {
	    return soundEnabled;
	}
	
	public boolean isVibraEnabled() {
	    return vibraEnabled;
	}
	
	public boolean isNotifyEnabled() {
	    return notifyEnabled;
	}
	// >>	
	
	// << Feedback support
    /** Activate vibra for the given time */
    public void vibrate(int strength, long duration) {
        try {
            if (vibraEnabled) {
                try {
                    // Any Throwable from the vibration call is swallowed here, so a vibration
                    // problem does not reach the game.
                    DeviceControl.startVibra(strength, duration);
                } catch (Throwable t) { }
            } 
    	} catch (IllegalArgumentException e) {
    		setVibraEnabled(false);
    	}
    }
	
	/** Stop any started vibra effects */
	public void stopVibrate() {
		try {
            if (vibraEnabled) {
                try {
                    DeviceControl.stopVibra();
                } catch (Throwable t) { }
            } 
    	} catch (IllegalArgumentException e) {
    		setVibraEnabled(false);
    	}
	}
	
	public void stopSound() {
		if (soundEnabled) {
			if (sound != null) {
                sound.stop();
               	// The reference is dropped after stopping, so a later call with no new sound does
               	// nothing.
               	sound = null;
			}
		}
	}
	// >>
	
    // << Class methods
    private static String res = "";
    private static String[] texts;
    
    private static String[] loadTexts() {
        try {
            // The file holds a short count followed by that many UTF strings. Any failure gives an
            // empty array, so getText then returns "" for every index.
            DataInputStream input = new DataInputStream(openResource("/texts.utf"));
            final String[] result = new String[input.readShort()];
            for (int i = 0; i < result.length; i++) {
                result[i] = input.readUTF();
            }
            input.close();
            return result;
        } catch (Throwable t) {
            return new String[0];
        }
    }

    public static String getText(int index) {
        if (texts == null) {
            // Texts are loaded on first use and cached in the static field afterwards.
            texts = loadTexts();
        }
        return index < texts.length ? texts[index] : "";
    }

    private static SpriteFrame[] readSprites(DataInputStream input, Image img, int spriteCount) throws IOException {
        // Each serialized frame takes 10 bytes
        byte[] data = readBytes(input, spriteCount * 10);

        final SpriteFrame[] result = new SpriteFrame[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            // Each frame reads its 10 bytes from offset i * 10 of the shared buffer.
            result[i] = new SpriteFrame(data, i * 10, img);
        }
        return result;
    }

	public static void readFully(InputStream input, byte[] buffer) throws IOException {
		int sum = 0;
		while (true) {
			// The loop repeats because read may return fewer bytes than asked for. It stops when
			// the buffer is full or the stream ends.
			int len = input.read(buffer, sum, buffer.length - sum);
			sum += len;
			if (len == -1 || sum >= buffer.length) {
				break;
			}
		}
	}
	
	/** Loads sprites from the given resource */
	public static SpriteFrame[] loadSprites(String resource) {
        try {
            InputStream i = openResource(resource);
            DataInputStream d = new DataInputStream(i);
            // The file holds a UTF image name relative to the JAR root, then a format byte. Format
            // 1 means a block of (short + 2) bytes is skipped, followed by a short frame count;
            // any other format has a one-byte count. Then come 10 bytes per frame.
            String imgName = "/" + d.readUTF();
            int spriteCount;
            if (d.readByte() == 1) {
                readBytes(d, d.readShort() + 2);
                spriteCount = d.readShort();
            } else {
                spriteCount = d.readByte();
            }

            Image img = loadImage(imgName);
            SpriteFrame[] sprites = readSprites(d, img, spriteCount);
            
            d.close();
            return sprites;
        } catch (IOException e) {
            // IO errors are rethrown as unchecked exceptions, so a bad sprite file stops loading
            // outright.
            throw new RuntimeException(e.getMessage());
        }
	}

    public static byte[] readBytes(InputStream input, int byteCount) throws IOException {
        byte[] result = new byte[byteCount];
        readFully(input, result);
        return result;
    }
    
    public static short[] readShorts(DataInputStream input, int shortCount) throws IOException {
        short[] result = new short[shortCount];
        for (int i = 0; i < shortCount; i++) {
            result[i] = input.readShort();
        }
        return result;
    }

    /** Attempts to open a resource for reading. Throws exception on failure. */
	public static InputStream openResource(String name) {
		// A missing resource throws here instead of returning null, so callers never receive a
		// null stream.
		InputStream result = res.getClass().getResourceAsStream(name);
		if (result != null) {
			return result;
		} else {
			String message = "Resource not found: " + name;
			throw new RuntimeException(message);
		}
	}
    
	public static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (IOException e) { }
        // A read error and a null image both end in the same exception, which names the image.
        if (img == null) {
            throw new RuntimeException("Image not found: " + name);
        }
        return img;
	}
	// >>
}
