/*
 * Batches sprite draws for a frame and, in buffered mode, keeps where they landed so an image can
 * later be redrawn over those spots. Each list is a set of parallel arrays, with one frame and
 * three shorts per entry, grown by doubling. flush draws the live list and, when buffered, swaps
 * it into the deferred list. defer extends that list with plain rectangles, and flushDeferred
 * repaints and empties it. The next flush drops any deferred entries not yet repainted.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawQueue {
   private SpriteFrame[] queuedSprites;
   private short[] queuedCoords;
   private int queuedCount;
   private boolean buffered;
   private SpriteFrame[] deferredSprites;
   private short[] deferredCoords;
   private int deferredCount;

   /**
    * When buffered, the first list is swapped into the deferred slot and a fresh one is made for
    * queuing; otherwise the deferred arrays stay null.
    */
   public DrawQueue(boolean useBuffer) {
      this.grow(16);
      this.buffered = useBuffer;
      if (useBuffer) {
         this.swap();
         this.grow(16);
      }

   }

   private void grow(int newCapacity) {
      SpriteFrame[] sprites = new SpriteFrame[newCapacity];
      // Each entry takes three shorts: x, y, and a transform, or a packed size for defer entries.
      short[] coords = new short[newCapacity * 3];
      if (this.queuedCount > 0) {
         System.arraycopy(this.queuedSprites, 0, sprites, 0, this.queuedCount);
         System.arraycopy(this.queuedCoords, 0, coords, 0, this.queuedCount * 3);
      }

      this.queuedSprites = sprites;
      this.queuedCoords = coords;
   }

   private void swap() {
      SpriteFrame[] sprites = this.queuedSprites;
      this.queuedSprites = this.deferredSprites;
      this.deferredSprites = sprites;
      short[] coords = this.queuedCoords;
      this.queuedCoords = this.deferredCoords;
      this.deferredCoords = coords;
      int count = this.queuedCount;
      this.queuedCount = this.deferredCount;
      this.deferredCount = count;
   }

   private void ensureCapacity() {
      if (this.queuedCount == this.queuedSprites.length) {
         this.grow(this.queuedSprites.length * 2);
      }

   }

   public void queue(SpriteFrame frame, int x, int y, int transform) {
      this.ensureCapacity();
      this.queuedSprites[this.queuedCount] = frame;
      int offset = this.queuedCount * 3;
      this.queuedCoords[offset + 0] = (short)x;
      this.queuedCoords[offset + 1] = (short)y;
      this.queuedCoords[offset + 2] = (short)transform;
      ++this.queuedCount;
   }

   /**
    * grow copies only the live list, so the deferred list is swapped into the live slot to be
    * doubled and then swapped back; counts travel with their arrays.
    */
   private void growDeferred() {
      if (this.deferredCount == this.deferredSprites.length) {
         this.swap();
         this.grow(this.queuedSprites.length * 2);
         this.swap();
      }

   }

   /**
    * Stores a null frame and packs the size as width*256 + height. For example, 16 by 8 gives
    * 4104, which is read back as 4104 >> 8 = 16 and 4104 & 255 = 8, so height must fit in 8 bits.
    */
   public void defer(int x, int y, int width, int height) {
      this.growDeferred();
      this.deferredSprites[this.deferredCount] = null;
      int offset = this.deferredCount * 3;
      this.deferredCoords[offset + 0] = (short)x;
      this.deferredCoords[offset + 1] = (short)y;
      this.deferredCoords[offset + 2] = (short)((width << 8) + height);
      ++this.deferredCount;
   }

   public void clear() {
      this.queuedCount = 0;
      this.deferredCount = 0;
   }

   /**
    * Clipping to the view before and after keeps these frames and later drawing inside the view;
    * coordinates were cut to shorts when queued.
    */
   public void flush(Graphics graphics) {
      GameCanvas.clipToView(graphics);
      int i = 0;

      for(int offset = 0; i < this.queuedCount; ++i) {
         SpriteFrame frame = this.queuedSprites[i];
         short x = this.queuedCoords[offset++];
         short y = this.queuedCoords[offset++];
         short transform = this.queuedCoords[offset++];
         frame.drawFrame(graphics, x, y, transform);
      }

      GameCanvas.clipToView(graphics);
      if (this.buffered) {
         this.swap();
      }

      this.queuedCount = 0;
   }

   /**
    * Frame entries use the frame size, moved by its transform-dependent offset. The image is drawn
    * at the origin under each clip, so only that rectangle is repainted from it. Throws
    * IllegalStateException unless the queue was built buffered.
    */
   public void flushDeferred(Graphics graphics, Image image) {
      if (this.buffered) {
         int i = 0;
         int offset = 0;

         for(int count = this.deferredCount; i < count; ++i) {
            SpriteFrame frame = this.deferredSprites[i];
            int x = this.deferredCoords[offset++];
            int y = this.deferredCoords[offset++];
            short packed = this.deferredCoords[offset++];
            int width;
            int height;
            if (frame != null) {
               x += frame.getOffsetX(packed);
               y += frame.getOffsetY(packed);
               width = frame.frameWidth;
               height = frame.frameHeight;
            } else {
               width = packed >> 8;
               height = packed & 255;
            }

            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
         }

         GameCanvas.clipToView(graphics);
         this.deferredCount = 0;
      } else {
         throw new IllegalStateException();
      }
   }
}
