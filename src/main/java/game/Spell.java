/*
 * Spells live in engine.effects. Each frame, isFinished moves the spell, refreshes its frame and
 * runs tick, releasing the kind's slot when the spell ends. The static counters enforce the caps
 * in spawn, and resetCounts clears them.
 */
package game;

import java.util.Vector;

/**
 * A player-cast effect. Kind 0 is a rising projectile with at most 3 alive; kind 1 rises more
 * slowly with at most 1 alive; kind 2 is invisible and strikes a 3x3 block of cells over time.
 */
public final class Spell extends Sprite {
   private int kind;
   private int ticks;
   private int stepIndex;
   private static int fireballCount;
   private static int shieldCount;

   private Spell(int x, int y, int kind, int vy) {
      this.setPosition(x, y);
      this.kind = kind;
      this.vx = 0;
      this.vy = vy;
      this.initFrame();
   }

   public static void resetCounts() {
      fireballCount = 0;
      shieldCount = 0;
   }

   public static void spawn(int x, int y, int kind) {
      if (kind == 0) {
         if (fireballCount < 3) {
            ++fireballCount;
            engine.effects.addElement(new Spell(x, y, kind, -120));
         }
      } else if (kind == 1) {
         if (shieldCount < 1) {
            ++shieldCount;
            engine.effects.addElement(new Spell(x, y, kind, -60));
         }
      } else if (kind == 2) {
         Spell spell = new Spell(x, y, kind, 0);
         engine.effects.addElement(spell);
      }

   }

   private void initFrame() {
      this.frame = engine.mainSprites[55 + this.kind];
      this.updateBounds();
   }

   /**
    * Cells are 16 wide and 8 tall, so the point (40, 20) hits row 2, column 2. Kind 0 strikes with
    * power 1 and the others with Ball2.gateValue; a hit drops a small pickup.
    */
   private boolean hitTile(int x, int y) {
      int power = this.kind == 0 ? 1 : Ball2.gateValue;
      boolean hit = Ball2.interactWithTile(this, y / 8, x / 16, power);
      if (hit) {
         Pickup.spawnSmall(x, y);
      }

      return hit;
   }

   private boolean hitEnemies() {
      if (this.kind == 2) {
         return false;
      } else {
         Vector enemies = engine.enemies;

         // Walks backwards so removing an enemy does not skip the next one; kind 0 stops at its
         // first contact, while kind 1 keeps going.
         for(int i = enemies.size() - 1; i >= 0; --i) {
            Enemy enemy;
            if ((enemy = (Enemy)enemies.elementAt(i)).frame.collidesWithFrame(this.x, this.y, 0, enemy.frame, enemy.x, enemy.y, 0)) {
               if (enemy.onCollide(this)) {
                  enemies.removeElementAt(i);
               }

               if (this.kind == 0) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   private boolean tick() {
      int row;
      int col;
      int tileX;
      if (this.kind == 2) {
         // Strikes one cell every 200 ms of game time, row by row across 3 columns. It finishes
         // after the ninth, at stepIndex 9.
         this.ticks += timeStep;
         if (this.ticks < 200) {
            return false;
         } else {
            this.ticks -= 200;
            // Example: stepIndex 4 gives row 1, column 1, the cell at x + 16, y + 8. Only one cell
            // is struck per call, and surplus time carries over.
            row = this.stepIndex / 3;
            col = this.stepIndex % 3;
            tileX = this.x + col * 16;
            int tileY = this.y + row * 8;
            // A hit already drops a pickup inside hitTile, so each struck cell yields exactly one.
            if (!this.hitTile(tileX, tileY)) {
               Pickup.spawnSmall(tileX, tileY);
            }

            ++this.stepIndex;
            return this.stepIndex == 9;
         }
      } else if (this.top < -16) {
         return true;
      } else if (this.hitEnemies()) {
         return true;
      } else if (this.hitTile(this.x, this.y) && this.kind == 0) {
         return true;
      } else {
         return false;
      }
   }

   public void draw(DrawQueue queue) {
      if (this.kind != 2) {
         super.draw(queue);
      }

   }

   public boolean isFinished() {
      this.move();
      this.initFrame();
      boolean finished = this.tick();
      if (finished) {
         if (this.kind == 0) {
            --fireballCount;
         } else if (this.kind == 1) {
            --shieldCount;
         }
      }

      return finished;
   }
}
