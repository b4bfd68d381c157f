/*
 * Short animations added to engine.pickups, each showing consecutive entries of engine.mainSprites
 * from its variant index: 34 for the small kind and 40 for the large, both with 6 frames and delay
 * 50. spawnLarge adds two identical pickups at the same point. isFinished ends when advanceFrame
 * reports true and otherwise refreshes the shown frame.
 */
package game;

public final class Pickup extends Sprite {
   private int variant;

   private Pickup(int x, int y, int variant, int frameCount, short delay) {
      this.x = x;
      this.y = y;
      this.variant = variant;
      this.frameCount = frameCount;
      this.frameDelay = delay;
      this.loadFrame();
   }

   public static void spawnSmall(int x, int y) {
      spawn(x, y, 0);
   }

   public static void spawnLarge(int x, int y) {
      spawn(x, y, 1);
      Pickup pickup = new Pickup(x, y, 40, 6, (short)50);
      engine.pickups.addElement(pickup);
   }

   private static void spawn(int x, int y, int kind) {
      int variant;
      int frames;
      int delay;
      if (kind == 0) {
         variant = 34;
         frames = 6;
         delay = 50;
      } else {
         variant = 40;
         frames = 6;
         delay = 50;
      }

      Pickup pickup = new Pickup(x, y, variant, frames, (short)delay);
      engine.pickups.addElement(pickup);
   }

   private void loadFrame() {
      this.frame = engine.mainSprites[this.variant + this.frameIndex];
   }

   public boolean isFinished() {
      if (this.advanceFrame()) {
         return true;
      } else {
         this.loadFrame();
         return false;
      }
   }
}
