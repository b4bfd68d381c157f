/*
 * Full-screen canvas that drives the game: run loops until stopped, calling updateGame and then
 * repainting through paintGame, paced by a millisecond step count. Key events from the event
 * callbacks collect in pending bit masks under keyLock and are latched once per loop pass, so each
 * update sees one snapshot. An optional splash runs first, and static view fields center a smaller
 * view for the clipping helpers. Static helpers draw a dithered gradient and tint a region through
 * direct pixel access.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas implements Runnable {
   private int frameInterval = 10;
   private int maxFrameTime = 100;
   private int timeCarry;
   private int frameStep = 0;
   /**
    * One bit per mapped key code; event callbacks write the pending masks, and latchInput copies
    * them into these once per pass.
    */
   private volatile long heldKeys;
   private volatile long pressedKeys;
   private volatile long pendingPressed;
   private volatile long pendingHeld;
   private volatile long pendingReleased;
   private volatile boolean hasKeyInput;
   private volatile boolean inputDirty;
   private volatile boolean frameReady;
   private volatile boolean frameRequested;
   /**
    * Static, so clipToView, clipRect and other classes read the view without a canvas; setViewSize
    * writes them.
    */
   public static boolean centered;
   public static boolean scaled;
   public static int viewWidth;
   public static int viewHeight;
   public static int offsetX;
   public static int offsetY;
   private volatile byte state;
   private volatile boolean flashRequested;
   private final Object stateLock = new Object();
   private final Object keyLock = new Object();
   private GameMidlet controller;
   private Image splashImage;
   private boolean splashStarted;
   private volatile int splashDuration;
   private boolean splashActive;
   private Random random;

   public int nextRandomInt() {
      return this.random.nextInt();
   }

   public boolean nextBoolean() {
      return (this.random.nextInt() & 1) != 0;
   }

   /**
    * Clearing the sign bit keeps the result from 0 to maxExclusive - 1; a maxExclusive of 0 throws
    * ArithmeticException.
    */
   public int nextBelow(int maxExclusive) {
      return (this.random.nextInt() & Integer.MAX_VALUE) % maxExclusive;
   }

   public GameCanvas(GameMidlet controller, int viewW, int viewH) {
      this.controller = controller;
      this.setViewSize(viewW, viewH);
      this.random = new Random();
   }

   /**
    * Sizes of zero or less mean the full canvas. The offsets center the view, so a 128 by 160 view
    * on a 176 by 208 canvas gets offsets 24 and 24.
    */
   public void setViewSize(int w, int h) {
      if (w <= 0) {
         w = this.getWidth();
      }

      if (h <= 0) {
         h = this.getHeight();
      }

      viewWidth = w;
      viewHeight = h;
      offsetX = (this.getWidth() - w) / 2;
      offsetY = (this.getHeight() - h) / 2;
      centered = (offsetX | offsetY) != 0;
      scaled = this.getWidth() != w || this.getHeight() != h;
   }

   public void stop() {
      this.setState((byte)2);
   }

   /**
    * Once the state is 2, no later call changes it, so show or hide notifications cannot undo
    * stop.
    */
   private void setState(byte newState) {
      synchronized(this.stateLock) {
         if (this.state != 2) {
            this.state = newState;
         }
      }
   }

   public void showNotify() {
      this.requestFrame();
      this.resetInput();
      this.setState((byte)1);
   }

   public void hideNotify() {
      this.setState((byte)0);
   }

   /**
    * Each running pass latches input, updates, latches the frame request and repaints, then sleeps
    * and derives the next step from the elapsed time. While hidden it idles in 100 ms sleeps; once
    * stopped it returns.
    */
   public final void run() {
      long lastTime = System.currentTimeMillis();

      while(this.state != 2) {
         if (this.splashActive) {
            this.runSplash();
         }

         this.random.nextInt();
         if (this.state == 1) {
            if (this.flashRequested) {
               DeviceControl.setLights(0, 100);
            }

            this.latchInput();
            this.updateGame();
            this.latchFrame();
            if (this.state == 1) {
               // A requested full frame repaints the whole canvas so paint can black out the
               // border; otherwise only the view area is repainted.
               if (!this.frameReady) {
                  this.repaint(offsetX, offsetY, viewWidth, viewHeight);
               } else {
                  this.repaint();
               }

               // Blocks until the pending paint has run, so this update's paint finishes before
               // the next update starts.
               this.serviceRepaints();
            } else if (this.state == 2) {
               return;
            }

            Thread.yield();
            // frameStep is the previous frame's step count; a step count of frameInterval (10) or
            // more means the frame ran slow, and the sleep is skipped to catch up.
            if (this.frameStep < this.frameInterval) {
               try {
                  Thread.sleep((long)this.frameInterval);
                  this.random.nextInt();
               } catch (InterruptedException e) {
               }
            }

            long now = System.currentTimeMillis();
            int elapsed = (int)(now - lastTime);
            // Capping at 100 ms keeps one stall from producing a huge step.
            if (elapsed > this.maxFrameTime) {
               elapsed = this.maxFrameTime;
            }

            // Each frame takes an eighth of the carried milliseconds, rounded up, and keeps the
            // rest, so the step follows the average frame time in ms and game time keeps pace
            // with the clock. Example: carry 0 and 21 ms gives 3 and a carry of 18.
            this.timeCarry += elapsed;
            this.frameStep = this.timeCarry / 8;
            if (this.timeCarry % 8 > 0) {
               ++this.frameStep;
            }

            this.timeCarry -= this.frameStep;
            lastTime = now;
            continue;
         }

         if (this.state == 2) {
            break;
         }

         // Idle branch: the time spent here is not counted, because lastTime and frameStep are
         // reset before the next running pass.
         try {
            this.random.nextInt();
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }

         lastTime = System.currentTimeMillis();
         this.frameStep = 0;
      }
   }

   /**
    * The timer starts at the first shown pass, which also calls onReady. The splash ends when the
    * duration has passed or any key was pressed since the last latch; the image is then released
    * and the menu shown.
    */
   private void runSplash() {
      long endTime = 0L;

      while(this.state != 2) {
         if (this.state == 1) {
            this.repaint();
            this.serviceRepaints();
            if (!this.splashStarted) {
               endTime = System.currentTimeMillis() + (long)this.splashDuration;
               this.splashStarted = true;
               this.controller.onReady();
            }

            this.latchInput();
            if (System.currentTimeMillis() > endTime || this.hasKeyInput()) {
               this.splashImage = null;
               this.splashActive = false;
               this.controller.showMenu();
               return;
            }
         }

         try {
            Thread.sleep(50L);
            this.random.nextInt();
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * When a full frame is pending and the view is smaller than the screen, the screen is blacked
    * out and painting is clipped to the view. Translating by the offsets lets paintGame draw in
    * view coordinates.
    */
   public final void paint(Graphics g) {
      if (this.splashActive) {
         this.paintSplash(g);
      } else {
         if (scaled && this.frameReady) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setClip(offsetX, offsetY, viewWidth, viewHeight);
         }

         g.translate(this.getOffsetX(), this.getOffsetY());
         this.paintGame(g);
      }
   }

   public void paintSplash(Graphics graphics) {
      Image image = this.splashImage;
      if (image != null) {
         int width = this.getWidth();
         int height = this.getHeight();
         graphics.setColor(0xFF000000);
         graphics.fillRect(0, 0, width, height);
         graphics.drawImage(image, (width - image.getWidth()) / 2, (height - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      }

   }

   public abstract void paintGame(Graphics g);

   /**
    * The rectangle starts at the origin, which is the view's corner once paint has translated by
    * the offsets.
    */
   public static void clipToView(Graphics g) {
      g.setClip(0, 0, viewWidth, viewHeight);
   }

   /**
    * When the view is centered, the rectangle is first trimmed to the view: x -4 with width 20
    * becomes x 0 with width 16, and y 150 with height 20 in a 160-high view keeps height 10.
    */
   public static void clipRect(Graphics g, int x, int y, int w, int h) {
      if (centered) {
         if (x < 0) {
            w += x;
            x = 0;
         }

         int overflow;
         if ((overflow = x + w - viewWidth) > 0) {
            w -= overflow;
         }

         if (y < 0) {
            h += y;
            y = 0;
         }

         if ((overflow = y + h - viewHeight) > 0) {
            h -= overflow;
         }
      }

      g.setClip(x, y, w, h);
   }

   public int getOffsetX() {
      return offsetX;
   }

   public int getOffsetY() {
      return offsetY;
   }

   /**
    * The pound key moves to bit 58, just past the digit keys 48 to 57, and every negative code
    * collapses to bit 0, so all such keys share one bit.
    */
   private final int mapKey(int keyCode) {
      int mapped = keyCode;
      if (keyCode == KEY_POUND) {
         mapped = 58;
      } else if (keyCode < 0) {
         mapped = 0;
      }

      return mapped;
   }

   public boolean isKeyHeld(int keyCode) {
      long mask = 1L << this.mapKey(keyCode);
      return (this.heldKeys & mask) != 0L;
   }

   public boolean isKeyPressed(int keyCode) {
      long mask = 1L << this.mapKey(keyCode);
      return (this.pressedKeys & mask) != 0L;
   }

   public boolean hasKeyInput() {
      return this.hasKeyInput;
   }

   public void resetInput() {
      synchronized(this.keyLock) {
         this.pendingPressed = 0L;
         this.pressedKeys = 0L;
         this.hasKeyInput = false;
         this.pendingHeld = 0L;
         this.heldKeys = 0L;
         this.pendingReleased = 0L;
      }
   }

   /**
    * Also clears a pending release, so a key pressed again before the next latch stays held.
    */
   private void pressKey(int keyCode) {
      long mask = 1L << this.mapKey(keyCode);
      synchronized(this.keyLock) {
         this.pendingPressed |= mask;
         this.pendingHeld |= mask;
         this.pendingReleased &= ~mask;
         this.inputDirty = true;
      }
   }

   /**
    * Only marks the release; the key stays in the pending hold until the next latch removes it.
    */
   private void releaseKey(int keyCode) {
      long mask = 1L << this.mapKey(keyCode);
      synchronized(this.keyLock) {
         this.pendingReleased |= mask;
      }
   }

   /**
    * pressedKeys gets the presses since the previous latch, and heldKeys gets the holds before
    * this latch's releases apply. A key tapped between two passes is therefore pressed and held
    * for one pass and gone the pass after.
    */
   private void latchInput() {
      synchronized(this.keyLock) {
         this.pressedKeys = this.pendingPressed;
         this.pendingPressed = 0L;
         this.heldKeys = this.pendingHeld;
         this.pendingHeld &= ~this.pendingReleased;
         this.hasKeyInput = this.inputDirty;
         this.inputDirty = false;
      }
   }

   public int getFrameStep() {
      return this.frameStep;
   }

   public abstract void updateGame();

   private final void handleKey(int keyCode, boolean pressed) {
      // -5 is mapped to FIRE before game-action translation. Other keys that have a game action are
      // stored under that action code.
      if (keyCode == -5) {
         keyCode = FIRE;
      } else {
         int gameAction = this.getGameAction(keyCode);
         if (gameAction != 0) {
            keyCode = gameAction;
         }
      }

      if (pressed) {
         this.pressKey(keyCode);
      } else {
         this.releaseKey(keyCode);
      }

   }

   /**
    * The soft keys -6 and -7 open the menu unless the splash is showing, and they are not recorded
    * as input.
    */
   public void keyPressed(int keyCode) {
      if (keyCode == -6 || keyCode == -7) {
         if (!this.splashActive) {
            this.controller.showMenu();
         }

         return;
      }

      this.handleKey(keyCode, true);
   }

   public void keyReleased(int keyCode) {
      this.handleKey(keyCode, false);
   }

   public void keyRepeated(int keyCode) {
   }

   public void pointerDragged(int x, int y) {
   }

   public void pointerPressed(int x, int y) {
   }

   public void pointerReleased(int x, int y) {
   }

   public boolean isFrameReady() {
      return this.frameReady;
   }

   public void requestFrame() {
      this.frameRequested = true;
   }

   /**
    * Moves a request into frameReady, which stays set until the next latch: through this pass's
    * paint and the next updateGame.
    */
   private void latchFrame() {
      this.frameReady = this.frameRequested;
      this.frameRequested = false;
   }

   public void showSplash(String splashPath, int durationMs) {
      this.splashActive = true;
      this.splashDuration = durationMs;
      this.splashImage = GameMidlet.loadImage(splashPath);
   }

   public void flushRepaint() {
      this.serviceRepaints();
   }

   private static int redOf(int rgb) {
      return rgb >> 16 & 255;
   }

   private static int greenOf(int rgb) {
      return rgb >> 8 & 255;
   }

   private static int blueOf(int rgb) {
      return rgb & 255;
   }

   private static short[] pixelRow;
   /**
    * Indexed by (col & 7) + (row & 7) * 8 and read with & 255 as an unsigned threshold.
    */
   private static byte[] ditherMatrix = new byte[]{0, -128, 32, -96, 8, -120, 40, -88, -64, 64, -32, 96, -56, 72, -24, 104, 48, -80, 16, -112, 56, -72, 24, -104, -16, 112, -48, 80, -8, 120, -40, 88, 12, -116, 44, -84, 4, -124, 36, -92, -52, 76, -20, 108, -60, 68, -28, 100, 60, -68, 28, -100, 52, -76, 20, -108, -4, 124, -36, 92, -12, 116, -44, 84};

   // Draws a vertical ordered-dither gradient into the image, then widens it by copying the image onto itself.
   public static void drawDithered(Image dst, int x, int y, int width, int height, int startColor, int endColor) {
      // Four bits per channel: step 16 is one output level, fracMask 15 is the part below it, and
      // colorMask 240 keeps the levels.
      int colorBits = 4;
      int lastRow = height - 1;
      int step = 1 << 8 - colorBits;
      int fracMask = step - 1;
      int colorMask = 255 & ~fracMask;
      int startRed = redOf(startColor) & colorMask;
      int startGreen = greenOf(startColor) & colorMask;
      int startBlue = blueOf(startColor) & colorMask;
      int endRed = redOf(endColor) & colorMask;
      int endGreen = greenOf(endColor) & colorMask;
      int endBlue = blueOf(endColor) & colorMask;
      int deltaRed = endRed - startRed;
      int deltaGreen = endGreen - startGreen;
      int deltaBlue = endBlue - startBlue;
      // Only up to 4 columns are computed; the copy loop at the end spreads them across the width.
      int patternWidth = Math.min(4, width);
      DirectGraphics dg = DirectUtils.getDirectGraphics(dst.getGraphics());
      if (pixelRow == null || pixelRow.length < patternWidth) {
         pixelRow = new short[patternWidth];
      }

      for(int row = 0; row < height; ++row) {
         // Linear blend per row between the two colors; lastRow is the divisor, so height must be
         // at least 2.
         int redBase = startRed + deltaRed * row / lastRow;
         int greenBase = startGreen + deltaGreen * row / lastRow;
         int blueBase = startBlue + deltaBlue * row / lastRow;
         int redLevel = redBase & fracMask;
         int greenLevel = greenBase & fracMask;
         int blueLevel = blueBase & fracMask;
         redBase -= redLevel;
         greenBase -= greenLevel;
         blueBase -= blueLevel;
         // Scales the remainder to 0 to 240 for the threshold test. Example: start red 0, end 240
         // and height 31 give row 1 a red of 8, so base 0 and level 128. That pixel gains one step
         // of 16 wherever its threshold is below 128.
         redLevel = (redLevel << 8) / step;
         greenLevel = (greenLevel << 8) / step;
         blueLevel = (blueLevel << 8) / step;

         for(int col = 0; col < patternWidth; ++col) {
            int threshold = ditherMatrix[(col & 7) + ((row & 7) << 3)] & 255;
            int red = redLevel > threshold ? step : 0;
            int green = greenLevel > threshold ? step : 0;
            int blue = blueLevel > threshold ? step : 0;
            red = redBase + red;
            green = greenBase + green;
            blue = blueBase + blue;
            red = red <= colorMask ? red : colorMask;
            green = green <= colorMask ? green : colorMask;
            blue = blue <= colorMask ? blue : colorMask;
            red &= 240;
            green &= 240;
            blue &= 240;
            // Packs into the 444 format: red in bits 8 to 11, green in bits 4 to 7 and blue in
            // bits 0 to 3.
            pixelRow[col] = (short)(red << 4 | green | blue >> 4);
         }

         dg.drawPixels(pixelRow, false, 0, patternWidth, x, y + row, patternWidth, 1, 0, 444);
      }

      // Copies the image onto itself, shifted right by the filled width, so each pass doubles the
      // filled span: 4, 8, 16, 32 columns until it reaches the width.
      int copyWidth = patternWidth;
      int copyX = copyWidth;

      while(copyX < width) {
         dg.drawImage(dst, copyX, 0, Graphics.TOP | Graphics.LEFT, 0);
         copyX += copyWidth;
         copyWidth += copyWidth;
      }
   }

   /**
    * Averages each pixel with the color per 444 channel, one row at a time, through a w-length
    * buffer made per call.
    */
   public static void tintRegion(Graphics graphics, int color, int x, int y, int w, int h) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
      short[] pixels = new short[w];

      for(int row = 0; row < h; ++row) {
         dg.getPixels(pixels, 0, w, x, y + row, w, 1, 444);
         // 0xEEE clears the low bit of each nibble, so the halved sum cannot carry
         // into the next channel.
         short tint = (short)(color & 0xEEE);

         for(int col = 0; col < w; ++col) {
            int blended = pixels[col] & 0xEEE;
            // Example: channel F with tint 0 gives (0 + E) >> 1 = 7.
            blended = tint + blended >> 1;
            pixels[col] = (short)blended;
         }

         dg.drawPixels(pixels, false, 0, w, x, y + row, w, 1, 0, 444);
      }

   }
}
