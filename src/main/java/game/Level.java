/*
 * Reads one level from a resource and tracks a weighted count of the countable tiles left on its
 * grid. The constructor walks a header, skips earlier levels by their size prefixes and reads the
 * grid, colors and spawn settings. computeScore builds the count, and collectTile and breakTile
 * lower it while raising the player's score. Static helpers pack and unpack tile values by bit
 * fields.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public final class Level {
   public String title;
   public String author;
   public String notes;
   public int count;
   public int width;
   public int height;
   public short[] tiles;
   public int topColor;
   public int midColor;
   public int bottomColor;
   public byte maxEnemies;
   public short spawnInterval;
   private int format;

   /**
    * Each earlier level is skipped by its size: for level 2 it reads size 0, skips, reads size 1,
    * skips, then reads size 2 and continues into that chunk. I/O errors are rethrown as
    * RuntimeException.
    */
   public Level(String levelData, int levelIndex) {
      try {
         DataInputStream data = new DataInputStream(GameMidlet.openResource(levelData));
         data.readShort();
         this.format = data.readByte();
         data.readShort();
         this.title = data.readUTF();
         this.author = data.readUTF();
         this.notes = data.readUTF();
         short chunkSize = data.readShort();

         // skip the chunks of the preceding levels
         for(int remaining = levelIndex; remaining-- > 0; chunkSize = data.readShort()) {
            GameMidlet.readBytes(data, chunkSize);
         }

         data.readShort();
         this.width = data.readShort();
         this.height = data.readShort();
         // Stored row by row: the tile at (row,col) is tiles[col + row*8], as tileAt and setTile
         // assume.
         this.tiles = GameMidlet.readShorts(data, this.height * this.width);
         this.topColor = data.readInt();
         this.midColor = data.readInt();
         this.bottomColor = data.readInt();
         this.maxEnemies = data.readByte();
         this.spawnInterval = data.readShort();
         data.close();
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * Adds onto count without resetting it. Tiles 0, 17, 26 and 27 are skipped; the others weigh by
    * their low 6 bits (22 as 18, 23 as 6, 24 as 2, the rest as 1), so 86, which is 22 plus bit 6,
    * adds 18.
    */
   public void computeScore() {
      int length = this.tiles.length;

      for(int i = 0; i < length; ++i) {
         short tile = this.tiles[i];
         if (isCounted(tile)) {
            tile = (short)(tile & 63);
            if (tile == 22) {
               this.count += 18;
            } else if (tile == 23) {
               this.count += 6;
            } else if (tile == 24) {
               this.count += 2;
            } else {
               ++this.count;
            }
         }
      }

   }

   public static int packPair(int tile, int meta) {
      return tile | meta << 8;
   }

   public static int tileId(int pair) {
      return pair & 255;
   }

   public static int tileType(int pair) {
      return pair & 63;
   }

   public static int tileMeta(int pair) {
      return pair >> 8;
   }

   /**
    * Only the low 6 bits count; id 1 gives 3.
    */
   public static int tileSetOf(int id) {
      return 3 + (id & 63) - 1;
   }

   public static int sizeOf(int packed) {
      return (packed >> 6) + 1;
   }

   /**
    * sizeOf reverses this: packTile(5, 3) gives 5 | 2 << 6 = 133, and sizeOf(133) gives 2 + 1 = 3.
    */
   public static int packTile(int tile, int width) {
      return (tile & 63) | (width - 1) << 6;
   }

   private static boolean isCounted(int tile) {
      return tile != 0 && tile != 17 && tile != 26 && tile != 27;
   }

   public int getScore() {
      return this.count;
   }

   /**
    * Removes a single unit whatever the tile's weight.
    */
   public void collectTile(int tile) {
      if (isCounted(tile)) {
         Sprite.engine.player.score += 2;
         --this.count;
      }

   }

   /**
    * Uses the same weights as computeScore but skips the isCounted check, so it reduces the count
    * for any tile.
    */
   public void breakTile(int tile) {
      // Compares the raw value, so a tile with bits above the low 6 takes weight 1; tile 23 adds
      // 12 to the score and removes 6 from count.
      int count;
      if (tile == 22) {
         count = 18;
      } else if (tile == 23) {
         count = 6;
      } else if (tile == 24) {
         count = 2;
      } else {
         count = 1;
      }

      Sprite.engine.player.score += count * 2;
      this.count = this.count - count;
   }

   public int tileAt(int row, int col) {
      // Fixed at 16 rows of 8 whatever width and height say; positions out of range read as 0.
      return row >= 0 && row < 16 && col >= 0 && col < 8 ? this.tiles[col + row * 8] : 0;
   }

   /**
    * Unlike tileAt it does no range check, so an index past the array throws.
    */
   public void setTile(int tile, int row, int col) {
      this.tiles[col + row * 8] = (short)tile;
   }
}
