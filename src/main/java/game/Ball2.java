/*
 * Moves one ball each tick in fixed-point units, where a thousandth of a pixel is one unit, and
 * resolves its tile, wall, paddle and enemy contacts. isFinished sets the order: the effect timer,
 * the Y move, the vertical tile check, the X move, the horizontal tile check, then the walls, the
 * player and the enemies unless the ball is stuck. A stuck ball copies the player's fixed-point
 * movement instead of using its own velocity. The static hit cache is shared by all balls: the
 * vertical check fills it and the horizontal check that follows reads it, so one cell is not hit
 * twice in a tick.
 */
package game;

import java.util.Vector;

public final class Ball2 extends Sprite {
   /**
    * Power sentinel: as the power value, it lets type-17 tiles take damage instead of only
    * blocking, and it breaks types 22–24 instead of scattering them; effect mode 1 passes it.
    */
   public static int gateValue = 99;

   /**
    * Results for the left (A) and right (B) cells tested in the last vertical pass.
    */
   private static boolean hitFlagA, hitFlagB;

   /**
    * Row and column of those two cells, compared by the horizontal pass.
    */
   private static int cachedRowA, cachedColA, cachedRowB, cachedColB;

   /**
    * Kept in 0..2 by applyPowerUp; adds to tile damage and picks the frame.
    */
   private int powerLevel;
   /**
    * 0 is none, 1 comes from power-up 6 (tile and enemy hits do not bounce), 2 is forced while
    * powered.
    */
   private int effectMode;
   /**
    * Counts down by timeStep while an effect is active; at zero or below the effect ends.
    */
   private int effectTimer;
   public boolean stuck;
   /**
    * Ranges 0..2 and starts at 1; cases 2 and 15 step it with matching velocity scaling.
    */
   private short speedLevel = 1;
   /**
    * Set by a type-21 tile; makes paddle hits stick and forces effect 2 when no effect is active.
    */
   public boolean powered;

   /**
    * Pairs of column delta and row delta for up, down, left and right; the even index picks a
    * pair.
    */
   private static final byte[] dirDeltas = {
      0, -1,
      0, 1,
      -1, 0,
      1, 0
   };

   /**
    * Starts four pixels above the player, moving right and down.
    */
   public Ball2() {
      setPosition(engine.player.x, engine.player.y - 4);
      selectFrame();

      vx = 40;
      vy = 60;
   }

   /**
    * Copies position, power, effect and velocity; stuck, powered and speedLevel keep their
    * defaults.
    */
   public Ball2(Ball2 parent) {
      setPosition(parent.x, parent.y);
      selectFrame();
      powerLevel = parent.powerLevel;
      effectMode = parent.effectMode;
      effectTimer = parent.effectTimer;
      vx = parent.vx;
      vy = parent.vy;
   }

   /**
    * Saves the previous position so a tile hit can roll back X. For example, vx 40 with timeStep
    * 50 adds 2000 units, which is 2 pixels.
    */
   private void advanceX() {
      prevX = x;
      prevXFixed = xFixed;

      Sprite player = engine.player;
      if (stuck) {
         xFixed += player.xFixed - player.prevXFixed;
      } else {
         xFixed += vx * timeStep;
      }

      // Integer division drops the sub-pixel part, which stays in xFixed.
      x = xFixed / 1000;
      movedVx = vx;
   }

   private void advanceY() {
      prevY = y;
      prevYFixed = yFixed;

      Sprite player = engine.player;
      if (stuck) {
         yFixed += player.yFixed - player.prevYFixed;
      } else {
         yFixed += vy * timeStep;
      }

      y = yFixed / 1000;
      movedVy = vy;
   }

   /**
    * Each effect mode owns three frames, one per power level; effect 1 with power 2 gives index
    * 46+3+2=51.
    */
   private void selectFrame() {
      if (powered && effectMode == 0) {
         effectMode = 2;
      }

      int frameIndex = 46 + effectMode * 3 + powerLevel;
      frame = engine.mainSprites[frameIndex];
      updateBounds();
   }

   /**
    * Tests only the left, right and top walls; leaving through the bottom is handled in
    * isFinished. Flipping only when vx or vy still points outward keeps a ball that is still
    * outside from flipping back.
    */
   public boolean bounceOffWalls() {
      boolean bounced = false;

      if ((left - frame.hitOffsetX < 0 && vx < 0)
         || (left + width - 1 + frame.hitOffsetX > maxX && vx > 0)) {
         vx = -vx;
         bounced = true;
      }
      if (top - frame.hitOffsetY < 0 && vy < 0) {
         vy = -vy;
         bounced = true;
      }

      return bounced;
   }

   /**
    * Steps vx by 24 and clamps it to ±100; vx 90 forward gives 100, and vx -100 forward gives -76.
    */
   private void accelerate(boolean forward) {
      if (forward) {
         if (vx < 100) {
            vx = Math.min(vx + 24, 100);
         }
      } else if (vx > -100) {
         vx = Math.max(vx - 24, -100);
      }
   }

   /**
    * Acts only while the ball moves down. The bomb area is tested only when the paddle itself was
    * missed.
    */
   private void bounceOffPlayer() {
      if (vy <= 0) {
         return;
      }

      PlayerSprite player = engine.player;
      boolean hitPlayer = frame.collidesWith(x, y, 0, player.left, player.top,
         player.width, player.height);
      boolean hitBomb = false;

      if (player.bombing && !hitPlayer) {
         hitBomb = frame.collidesWith(x, y, 0, player.bombX, player.bombY,
            player.bombWidth, player.bombHeight);
      }

      if (hitPlayer || hitBomb) {
         Pickup.spawnLarge(left + width / 2, y + height / 2);
         vy = -vy;

         if (hitPlayer) {
            // Hits on the outer 4 pixels of the paddle send the ball outward: the left strip makes
            // vx negative, the right strip makes it positive.
            if (frame.collidesWith(x, y, 0, player.left, player.top, 4, player.height)) {
               if (vx > 0) {
                  vx = -vx;
               }
            } else if (frame.collidesWith(x, y, 0, player.left + player.width - 4,
               player.top, 4, player.height) && vx < 0) {
               vx = -vx;
            }
         }

         // Takes the player's direction from the last tick's move, falling back to pos and then
         // prevPos, and speeds the ball that way.
         if (player.x != player.prevX) {
            accelerate(player.x > player.prevX);
         } else if (player.x != player.pos) {
            accelerate(player.x > player.pos);
         } else if (player.x != player.prevPos) {
            accelerate(player.x > player.prevPos);
         }

         // Bomb hits never make the ball stick.
         if ((player.boosted || powered) && !hitBomb) {
            stuck = true;
         }

         return;
      }

      // Reached only without a paddle or bomb hit; a laser contact pushes vx toward the player's
      // x.
      if (player.laserOn) {
         if (frame.collidesWith(x, y, 0, player.laserX, player.laserY,
            player.laserWidth, player.laserHeight)) {
            accelerate(x < player.x);
         }
      }
   }

   /**
    * Flips one axis, chosen at random.
    */
   private void reverse() {
      if (engine.nextBoolean()) {
         vx = -vx;
      } else {
         vy = -vy;
      }
   }

   private void collideWithEnemies() {
      Vector enemies = engine.enemies;

      // Walking backwards keeps removals from skipping the next enemy.
      for (int i = enemies.size() - 1; i >= 0; i--) {
         Enemy enemy = (Enemy) enemies.elementAt(i);

         if (frame.collidesWithFrame(x, y, 0, enemy.frame, enemy.x, enemy.y, 0)) {
            if (enemy.onCollide(this)) {
               enemies.removeElementAt(i);
            }
            // In effect 1 the enemy still gets onCollide, but the ball keeps its course.
            if (effectMode != 1) {
               reverse();
               accelerate(engine.nextBoolean());
            }
         }
      }
   }

   /**
    * Returns whether the tile acts as a solid hit, damaging it by power. Empty cells return false.
    * Types 26 and 27 are one-way: solid only for downward or upward motion, with no damage.
    */
   public static boolean interactWithTile(Sprite sprite, int row, int col, int power) {
      Level level = engine.level;
      int tile = level.tileAt(row, col);

      if (tile == 0) {
         return false;
      }

      boolean scattered = false;

      int id = Level.tileId(tile);
      int type = Level.tileType(id);
      switch (type) {
         case 17:
            // A gate blocks without damage unless power is the sentinel.
            if (power != gateValue) {
               return true;
            }
            break;

         case 18:
            engine.player.handleEvent(13);
            break;

         case 20:
            engine.player.handleEvent(16);
            break;

         case 21:
            if (sprite instanceof Ball2) {
               ((Ball2) sprite).powered = true;
            }
            break;

         case 26:
            return sprite.vy > 0;

         case 27:
            return sprite.vy < 0;
      }

      // Size 3 hit with power 1 leaves 2, so the tile is repacked with size 2; power 99 destroys
      // any tile.
      int remaining = Level.sizeOf(id) - power;
      int newTile = 0;
      int meta = Level.tileMeta(tile);
      // Centre of the 16×8 cell.
      int pixelX = col * 16 + 8;
      int pixelY = row * 8 + 4;

      if (remaining <= 0) {
         if (type == 19) {
            Pickup.spawnSmall(pixelX, pixelY);
         }
         // Types 22–24 become type+1 here and also scatter copies elsewhere: two walk steps for 22
         // and 23, one for 24.
         if (type < 22 || type > 24) {
            level.collectTile(type);
         } else if (power == gateValue) {
            level.breakTile(type);
         } else {
            scatterTile(row, col, type + 1, type == 22 ? 2 : type == 23 ? 2 : 1);
            newTile = Level.packPair(type + 1, meta);
            scattered = true;
         }
         // A nonzero meta releases a Ball hazard with index meta-1, except when the tile
         // scattered.
         if (meta != 0 && !scattered) {
            Ball ball = new Ball(pixelX, pixelY, meta - 1);
            engine.hazards.addElement(ball);
         }
      } else {
         newTile = Level.packPair(Level.packTile(type, remaining), meta);
      }

      // Writes and redraws only when the cell changed.
      if (tile != newTile) {
         level.setTile(newTile, row, col);
         engine.levelRenderer.redrawCell(row, col);
      }

      // Type 19 casts a spell on every hit, not only on destruction.
      if (type == 19) {
         Spell.spawn(pixelX - 16, pixelY - 8, 2);
      }

      return true;
   }

   // Random-walks to an empty cell not covered by a ball and places the tile there.
   private static void scatterTile(int row, int col, int tile, int steps) {
      Level level = engine.level;
      int attempts = 0;

      int r = row, c = col;
      while (true) {
         // Even index 0, 2, 4 or 6 into dirDeltas.
         int dir = (engine.nextRandomInt() & 3) << 1;
         c += dirDeltas[dir];
         // A step off the 8×13 grid is undone, so the walk stays in place on that axis.
         if (c < 0) {
            c++;
         } else if (c == 8) {
            c--;
         }

         r += dirDeltas[dir + 1];
         if (r < 0) {
            r++;
         } else if (r == 13) {
            r--;
         }

         // The tiles array is row-major, 8 cells per row.
         if (level.tiles[c + r * 8] == 0) {
            Vector bullets = engine.bullets;
            int left = c * 16;
            int top = r * 8;

            int blocked = 0;
            int right = left + 16;
            int bottom = top + 8;
            // Rejects the cell when any sprite in engine.bullets overlaps its 16×8 rectangle.
            for (int k = 0; k < bullets.size(); k++) {
               Sprite b = (Sprite) bullets.elementAt(k);
               if (right > b.left && bottom > b.top
                     && left < b.left + b.width
                     && top < b.top + b.height) {
                  blocked = 1;
                  break;
               }
            }

            if (blocked == 0) {
               level.setTile(tile, r, c);
               engine.levelRenderer.redrawCell(r, c);
               break;
            }

            // A covered empty cell costs 5 attempts and any other step costs 1; past 20 the piece
            // is given up through breakTile.
            attempts += 4;
         }

         if (++attempts > 20) {
            level.breakTile(tile);
            break;
         }
      }

      // Each further step continues from where the last walk ended.
      if (--steps > 0) {
         scatterTile(r, c, tile, steps);
      }
   }

   /**
    * Tests only the leading edge. The vertical pass checks the left and right columns on the top
    * or bottom row; the horizontal pass checks one corner chosen by vx and movedVy.
    */
   private void checkTileCollision(boolean vertical) {
      if (stuck) {
         return;
      }

      int checkLeft = left;
      int checkTop = top;
      int checkRight = left + width - 1;
      int checkBottom = top + height - 1;

      if (vertical) {
         if (vy > 0) {
            checkTop = checkBottom;
         }
      } else {
         if (vx > 0) {
            checkLeft = checkRight;
         }
         if (movedVy > 0) {
            checkTop = checkBottom;
         }
      }

      boolean hit = false;

      TileRenderer levelRenderer = engine.levelRenderer;
      boolean cached = false;
      int row = checkTop / 8;
      int col = checkLeft / 16;

      if (vertical) {
         hitFlagA = false;
         cachedRowA = row;
         cachedColA = col;
      } else if (row == cachedRowA && col == cachedColA) {
         cached = true;
         hit = hitFlagA;
      } else if (row == cachedRowB && col == cachedColB) {
         cached = true;
         hit = hitFlagB;
      }

      // Normal power is 1 to 3.
      int power = (effectMode == 1) ? gateValue : powerLevel + 1;

      if (!cached && interactWithTile(this, row, col, power)) {
         hitFlagA = true;
         hit = true;
         Pickup.spawnLarge(checkLeft, checkTop);
      }

      if (vertical) {
         col = checkRight / 16;
         hitFlagB = false;
         cachedRowB = row;
         cachedColB = col;
         // A second column is tested only when the ball spans two columns.
         if (cachedColB != cachedColA) {
            if (interactWithTile(this, row, col, power)) {
               hitFlagB = true;
               hit = true;
               Pickup.spawnLarge(checkRight, checkTop);
            }
         }
      }

      // Flips the axis and restores the previous position on it; effect 1 passes through.
      if (hit && effectMode != 1) {
         if (vertical) {
            vy = -vy;
            yFixed = prevYFixed;
            y = prevY;
         } else {
            vx = -vx;
            xFixed = prevXFixed;
            x = prevX;
         }
      }
   }

   private void tickEffect() {
      if (effectMode != 0) {
         effectTimer -= timeStep;
         if (effectTimer <= 0) {
            effectMode = 0;
         }
      }
   }

   public void applyPowerUp(int powerUp) {
      switch (powerUp) {
         case 1:
            engine.player.lives++;
            if (powerLevel + 1 < 3) {
               powerLevel++;
            }
            break;

         case 2:
            engine.player.lives++;
            // Slowing is stepped: level 2 to 1 removes a fifth, level 1 to 0 a third, which undoes
            // each speed-up; level 0 stays unchanged.
            if (speedLevel == 2) {
               speedLevel = 1;
               vx -= vx / 5;
               vy -= vy / 5;
            } else if (speedLevel == 1) {
               speedLevel = 0;
               vx -= vx / 3;
               vy -= vy / 3;
            }
            break;

         case 6:
            engine.player.lives++;
            effectMode = 1;
            // Timer for the pass-through effect, counted down by tickEffect.
            effectTimer = 7000;
            break;

         case 14:
            if (powerLevel > 0) {
               powerLevel--;
            }
            break;

         case 15:
            // Speeding undoes the slowing steps: vx 40 at level 0 becomes 60, then 75 at level 2.
            if (speedLevel == 1) {
               speedLevel = 2;
               vx += vx / 4;
               vy += vy / 4;
            } else if (speedLevel == 0) {
               speedLevel = 1;
               vx += vx / 2;
               vy += vy / 2;
            }
            break;

         case 17:
            stuck = false;
            break;
      }
   }

   /**
    * Returns true only when a loose ball falls more than 64 pixels past maxY, so the caller can
    * drop it. The vertical pass runs first, so the horizontal check can read its cache.
    */
   @Override
   public boolean isFinished() {
      tickEffect();
      advanceY();
      selectFrame();

      if (!stuck && y + frame.frameHeight > maxY + 64) {
         return true;
      }

      checkTileCollision(true);
      advanceX();
      selectFrame();
      checkTileCollision(false);

      if (stuck) {
         return false;
      }

      bounceOffWalls();
      bounceOffPlayer();
      collideWithEnemies();

      return false;
   }
}
