/*
 * Keeps the level drawn in a 128×128 off-screen image and paints it to the screen. Each cell gets
 * a slice of a vertical gradient strip, then its tile art and overlays. A full redraw runs once
 * the map, the strip and the tile sets all exist, so setMap and setTileSets may come in either
 * order. Changed cells are redrawn one by one, and the matching screen area is deferred to the
 * board's layer.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {

   private GameScreen board;
   private Level map;
   private SpriteFrame[] tileSets;
   private Image buffer;
   private Graphics bufferGraphics;
   private SpriteFrame background;

   public TileRenderer(GameScreen board) {
      this.board = board;
      // 8 columns of 16 pixels and 16 rows of 8 pixels.
      buffer = Image.createImage(128, 128);
      bufferGraphics = buffer.getGraphics();
   }

   /**
    * Two 64-row dithered halves fade top to mid, then mid to bottom.
    */
   private void buildStrip(int topColor, int midColor, int bottomColor) {
      Image image = Image.createImage(16, 128);

      GameCanvas.drawDithered(image, 0, 0,
         16, 64, topColor, midColor);
      GameCanvas.drawDithered(image, 0, 64,
         16, 64, midColor, bottomColor);

      background = new SpriteFrame(image);
   }

   public void setMap(Level map) {
      this.map = map;
      buildStrip(map.topColor, map.midColor, map.bottomColor);
      rebuildIfReady();
   }

   public void setTileSets(SpriteFrame[] tileSets) {
      this.tileSets = tileSets;
      rebuildIfReady();
   }

   /**
    * Redraws the cell and its right, lower and diagonal neighbours, then defers an 18×10 area, two
    * pixels larger than one cell each way. redrawTile skips neighbours outside the grid.
    */
   public void redrawCell(int row, int col) {
      redrawTile(row, col);
      redrawTile(row, col + 1);
      redrawTile(row + 1, col);
      redrawTile(row + 1, col + 1);

      int dirtyX = col * 16;
      int dirtyY = row * 8;
      board.layer.defer(dirtyX, dirtyY, 18, 10);
   }

   public void paint(Graphics graphics, int x, int y) {
      GameCanvas.clipToView(graphics);
      graphics.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public Image getImage() {
      return buffer;
   }

   private void rebuildIfReady() {
      if (map == null || tileSets == null || background == null) {
         return;
      }
      redrawAll();
   }

   private void redrawAll() {
      for (int row = 0; row < 16; row++) {
         for (int col = 0; col < 8; col++) {
            redrawTile(row, col);
         }
      }
   }

   private void redrawTile(int row, int col) {
      if (row < 0 || row >= 16 || col < 0 || col >= 8) {
         return;
      }

      // Every cell gets its background; tile art is drawn only when the cell is not empty.
      int tile = map.tileAt(row, col);

      if (tile != 0) {
         int y = row * 8;
         int x = col * 16;

         drawBackground(tile, row, col);
         drawTileObjects(tile, x, y);
      } else {
         drawBackground(tile, row, col);
      }
   }

   private void drawBackground(int tile, int row, int col) {
      int y = row * 8;
      // Draws the strip slice for this row, then restores the view clip for later drawing.
      background.drawClipped(bufferGraphics, col * 16, y,
            0, 0, y, 0, -120);
      GameCanvas.clipToView(bufferGraphics);
   }

   /**
    * Layers the art: the set for the id, set 2 when meta is nonzero, then set 0 for size 2 or set
    * 1 for size 3 and up.
    */
   private void drawTileObjects(int tile, int x, int y) {
      int id = Level.tileId(tile);

      if (id != 0) {
         int tileSet = Level.tileSetOf(id);
         tileSets[tileSet].drawFrame(bufferGraphics, x, y, 0);
      }

      if (Level.tileMeta(tile) != 0) {
         tileSets[2].drawFrame(bufferGraphics, x, y, 0);
      }

      int size = Level.sizeOf(id);

      if (size > 1) {
         tileSets[(size == 2) ? 0 : 1].drawFrame(bufferGraphics, x, y, 0);
      }
   }
}
